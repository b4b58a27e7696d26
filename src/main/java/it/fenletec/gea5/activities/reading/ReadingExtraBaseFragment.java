package it.fenletec.gea5.activities.reading;

import androidx.fragment.app.Fragment;

import it.fenletec.gea5.db.entities.LetturaExtra;

/**
 * A part of ExtraReadingActivity's form that writes into the extra reading and checks it.
 */
public abstract class ReadingExtraBaseFragment extends Fragment {
    public LetturaExtra lettura;

    public abstract void saveCurrentFragment();

    public abstract boolean validateData();
}
