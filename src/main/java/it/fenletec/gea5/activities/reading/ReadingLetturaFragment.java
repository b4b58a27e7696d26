package it.fenletec.gea5.activities.reading;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A page bound to the reading at an index of ReadingContext.letture, the index being passed as
 * argument "p_lettura_idx".
 */
public abstract class ReadingLetturaFragment extends Fragment {
    private static final String ARG_LETTURA_IDX = "p_lettura_idx";

    /** Gives the fragment the arguments that hold letturaIdx. */
    protected static <F extends ReadingLetturaFragment> F withLetturaIdx(F fragment, int letturaIdx) {
        Bundle args = new Bundle();
        args.putInt(ARG_LETTURA_IDX, letturaIdx);
        fragment.setArguments(args);
        return fragment;
    }

    protected int getLetturaIdx() {
        return requireArguments().getInt(ARG_LETTURA_IDX);
    }
}
