package it.fenletec.gea5.activities.reading;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.reading.content.ReadingContentCensimentoFragment;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;

/**
 * Edits one or more fields of the reading at index letturaIdx, each in its own
 * ReadingContentCensimentoFragment inside readingEditMainContainer. Save asks every fragment to
 * store its value and then closes the screen.
 */
public class ReadingEditActivity extends BaseActivity {


    public static final String ARG_LETTURA_IDX = "p_lettura_idx";
    public static final String ARG_FIELD_NAME = "p_field_name";
    public static final String ARG_FIELD_IGNORE_IF_EQUALS_DEFAULT = "p_field_ignore_if_equals_default";
    public static final String ARG_FIELD_NAME_DEFAULT = "p_field_name_default";

    public static final String ARG_FIELD_NAME_SECOND = "p_field_name_second";
    public static final String ARG_FIELD_NAME_DEFAULT_SECOND = "p_field_name_default_second";
    public static final String ARG_FIELD_IGNORE_IF_EQUALS_DEFAULT_SECOND = "p_field_ignore_if_equals_default_second";

    /**
     * When this array extra is present and non-empty it wins: one fragment is added per key,
     * tagged with the key itself, and the single and second field extras are not used.
     */
    public static final String ARG_FIELD_ARRAY = "p_field_array";
    private int letturaIdx;
    private String fieldName, fieldNameDefault;
    private String fieldName2, fieldNameDefault2;
    private String[] mArrayFields;


    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_reading_edit);

        // Without any extras no fragment is added and the screen stays empty.
        if (getIntent().getExtras() != null) {

            //get params
            letturaIdx = getIntent().getIntExtra(ARG_LETTURA_IDX, 0);

            // prepare the array of the fields to be specified in the array mode
            if (getIntent().hasExtra(ARG_FIELD_ARRAY)) {
                mArrayFields = getIntent().getStringArrayExtra(ARG_FIELD_ARRAY);
            }

            // this is the field name to be set
            if (getIntent().hasExtra(ARG_FIELD_NAME)) {
                fieldName = getIntent().getStringExtra(ARG_FIELD_NAME);
            }

            // specified the field name default
            if (getIntent().hasExtra(ARG_FIELD_NAME_DEFAULT)) {
                fieldNameDefault = getIntent().getStringExtra(ARG_FIELD_NAME_DEFAULT);
            }

            // the second field name
            if (getIntent().hasExtra(ARG_FIELD_NAME_SECOND)) {
                fieldName2 = getIntent().getStringExtra(ARG_FIELD_NAME_SECOND);
            }

            // set the default value of the second field
            if (getIntent().hasExtra(ARG_FIELD_NAME_DEFAULT_SECOND)) {
                fieldNameDefault2 = getIntent().getStringExtra(ARG_FIELD_NAME_DEFAULT_SECOND);
            }

            // Fragments are added only on first creation. After recreation the fragment manager
            // restores them with their tags, so adding them again would duplicate them.
            if (savedInstanceState == null) {

                // if the field list is !null do this
                if (mArrayFields != null && mArrayFields.length > 0) {
                    for(String key : mArrayFields) {
                        // Array-mode fields get an empty default, and every one of them requests
                        // focus.
                        ReadingConfigViewCensimento lCfg = new ReadingConfigViewCensimento(key, false, "");
                        lCfg.IsFocusRequested = true;

                        ReadingContentCensimentoFragment fragment = ReadingContentCensimentoFragment.newInstance(letturaIdx, lCfg);

                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.readingEditMainContainer, fragment, key)
                                .commit();
                    }
                }
                // if the fields list is null use the single field (and the optional second one)
                else {

                    // fieldName stays null if its extra was absent, and it is passed on as it is.
                    ReadingConfigViewCensimento lCfg = new ReadingConfigViewCensimento(fieldName, false, fieldNameDefault);
                    lCfg.IsFocusRequested = true;
                    // Here we can specify if ignore to write the value
                    // when it is equal to the default value.
                    lCfg.ignoreIfEqualsDefault = getIntent().getBooleanExtra(ARG_FIELD_IGNORE_IF_EQUALS_DEFAULT, false);


                    // The tags "CS" and "CS2" are what readingEditBtnSaveClick looks up, so they
                    // must stay in sync with it.
                    ReadingContentCensimentoFragment fragment = ReadingContentCensimentoFragment.newInstance(letturaIdx, lCfg);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.readingEditMainContainer, fragment, "CS")
                            .commit();

                    // the second reading in the same action
                     if (fieldName2!=null){
                         ReadingConfigViewCensimento lCfg2 = new ReadingConfigViewCensimento(fieldName2, false, fieldNameDefault2);
                         // Only the first field requests focus.
                         lCfg2.IsFocusRequested = false;
                         // Here we can specify if ignore to write the value
                         // when it is equal to the default value.
                         lCfg2.ignoreIfEqualsDefault = getIntent().getBooleanExtra(ARG_FIELD_IGNORE_IF_EQUALS_DEFAULT_SECOND, false);

                         ReadingContentCensimentoFragment fragmentLectura2 = ReadingContentCensimentoFragment.newInstance(letturaIdx, lCfg2);
                         getSupportFragmentManager().beginTransaction()
                                 .add(R.id.readingEditMainContainer, fragmentLectura2, "CS2")
                                 .commit();
                     }
                }
            }

        }

        LogHelper.logActivityNavigation(ReadingEditActivity.class);
    }

    /**
     * Uses the same mArrayFields test as onCreate to choose between key tags and "CS"/"CS2", so
     * both modes find the fragments they created. Missing fragments are skipped. If a save throws,
     * later fragments are not saved, the error is shown as an alert, and the activity stays open.
     */
    public void readingEditBtnSaveClick(View view)
    {
        try {
            // take all the fragments and save the parameters
            if (mArrayFields!=null && mArrayFields.length>0) {
                for(String key: mArrayFields) {
                    Fragment f = getSupportFragmentManager().findFragmentByTag(key);
                    if (f!=null) {
                        ((ReadingContentCensimentoFragment)f).saveCurrentFragment();
                    }
                }
            }
            else {
                Fragment f = getSupportFragmentManager().findFragmentByTag("CS");
                if (f!=null) {
                    ((ReadingContentCensimentoFragment)f).saveCurrentFragment();
                }

                // the second reading in the same action
                f = getSupportFragmentManager().findFragmentByTag("CS2");
                if (f!=null) {
                    ((ReadingContentCensimentoFragment)f).saveCurrentFragment();
                }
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
