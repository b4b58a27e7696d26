package it.fenletec.gea5.activities.reading;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import it.fenletec.gea5.activities.reading.content.ReadingContentFragment;
import it.fenletec.gea5.common.reading.ReadingContext;

/**
 * One ReadingContentFragment per reading of ReadingContext.letture.
 */
public class ReadingContentPageAdapter extends FragmentStatePagerAdapter {
    private ReadingContentFragment primaryFragment;

    public ReadingContentPageAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return ReadingContentFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return ReadingContext.letture == null ? 0 : ReadingContext.letture.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // readings can be put in front of the list, so every page is rebuilt on a change
        return POSITION_NONE;
    }

    /** The page shown; it becomes ReadingContext.currentContentFragment in loadFragment once the page change is saved. */
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        primaryFragment = (ReadingContentFragment) object;
    }

    public ReadingContentFragment getPrimaryFragment() {
        return primaryFragment;
    }
}
