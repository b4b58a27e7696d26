/*
 * Hosts a single CustomReadingCensimentoPositionFragment for the reading whose index comes in the
 * launching intent, and lets the user save or discard it. onCreate adds the fragment under the tag
 * "CS", and the save handler finds it again by that same tag, so the two must stay in step. If
 * saving throws, the error is logged and the activity stays open.
 */
package it.fenletec.gea5.activities.reading;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;

public class ReadingPlaceCodeActivity extends BaseActivity {
    public static final String ARG_LETTURA_IDX = "p_lettura_idx";
    private int letturaIdx;

    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reading_edit_code);

        if (getIntent().getExtras() != null) {

            //get params
            letturaIdx = getIntent().getIntExtra(ARG_LETTURA_IDX, 0);
            // Only on first creation: after a recreation the fragment manager restores the
            // fragment itself, so adding it again would stack a second copy.
            if (savedInstanceState == null) {

                CustomReadingCensimentoPositionFragment fragment =
                        CustomReadingCensimentoPositionFragment.newInstance(letturaIdx);

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.readingEditMainContainer, fragment, "CS")
                        .commit();
            }
        }

        LogHelper.logActivityNavigation(ReadingPlaceCodeActivity.class);
    }

    public void readingEditBtnSaveClick(View view)
    {
        try {
            // take the fragment and save the parameters

                Fragment f = getSupportFragmentManager().findFragmentByTag("CS");
                if (f!=null) {
                    ((CustomReadingCensimentoPositionFragment)f).saveCurrentFragment();
                }

            finish();
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    public void readingEditBtnCancelClick(View view)
    {
        finish();
    }
}
