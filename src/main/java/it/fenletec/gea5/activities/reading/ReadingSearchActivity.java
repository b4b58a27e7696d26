/*
 * Collects reading search criteria, stores them in the shared AppContext.Filters.searchParams
 * object and shows the results in a FragmentSearchLetture added over the form. onCreate refills
 * the form from criteria left by an earlier search, or creates an empty params object, so the
 * search handler can always write into it. A non-empty progressive code goes through
 * searchProgressiveOrder, which also records the current reading in ReadingContext. Any other
 * search keeps its result fragment in mFrag, which is reloaded on resume. Back navigation resets
 * the shared criteria.
 */
package it.fenletec.gea5.activities.reading;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingSearchParams;
import it.fenletec.gea5.db.CommonsDAO;

public class ReadingSearchActivity extends BaseActivity {

    public static final String ARG_SEARCH_PARAMS = "p_params";
    public static final String RESULT_SEARCH_PARAMS = "res_params";
    private ReadingSearchParams searchParams;
    private TextView pdrLabel;
    private FragmentSearchLetture mFrag;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reading_search);

        pdrLabel = (TextView) findViewById(R.id.labelPDR);

        // The label is set only when a current reading exists; otherwise the layout's own text
        // stays.
        if (ReadingContext.getCurrentLettura()!=null) {
            pdrLabel.setText(CommonsDAO.getPDRLabelByAppaltoId(ReadingContext.getCurrentLettura().appalto_id));
        }
        // Reusing the shared object keeps the previous criteria visible when the screen is opened
        // again; the else branch makes sure the field is non-null before the search handler writes
        // into it.
        if (AppContext.Filters.searchParams!=null) {
            searchParams = AppContext.Filters.searchParams;
            editTextSetString(R.id.readingSearchTxtNominativo, searchParams.nominativo);
            editTextSetString(R.id.readingSearchTxtCodiceUtente, searchParams.codiceUtente);
            editTextSetString(R.id.readingSearchTxtPDR, searchParams.pdr);
            editTextSetString(R.id.readingSearchTxtMatricola, searchParams.matricola);
            editTextSetString(R.id.readingSearchTxtProgressiveCode, searchParams.progressiveOrder);
        } else {
            AppContext.Filters.searchParams = new ReadingSearchParams();
        }


        UIHelper.focusAndKeyboard(this, R.id.readingSearchTxtNominativo);
    }

    public void readingSearchBtnSearchClick(View view)
    {
        try {

            UtilityHelper.LogStep(ReadingSearchActivity.this, "GEA_STEP","LETTURE_RICERCA" + "RICERCA ESEGUITA");

            Intent i = new Intent();
            Bundle b = new Bundle();

            // The form values overwrite the shared criteria in place, so anything reading
            // AppContext.Filters.searchParams sees the new search before any result is returned.
            AppContext.Filters.searchParams.nominativo = editTextGetAsString(R.id.readingSearchTxtNominativo);
            AppContext.Filters.searchParams.codiceUtente = editTextGetAsString(R.id.readingSearchTxtCodiceUtente);
            AppContext.Filters.searchParams.pdr = editTextGetAsString(R.id.readingSearchTxtPDR);
            AppContext.Filters.searchParams.matricola = editTextGetAsString(R.id.readingSearchTxtMatricola);
            AppContext.Filters.searchParams.progressiveOrder = editTextGetAsString(R.id.readingSearchTxtProgressiveCode);

            UtilityHelper.LogStep(ReadingSearchActivity.this, "GEA_STEP","LETTURE_RICERCA" + "RICERCA ESEGUITA con i seguenti paramtri: NOMINATIVO=" + AppContext.Filters.searchParams.nominativo + " COD.UTENTE= " +
                    AppContext.Filters.searchParams.codiceUtente + " PDR= " +
            AppContext.Filters.searchParams.pdr + " MATRICOLA= " +
                    AppContext.Filters.searchParams.matricola + " PROGRESSIVO= " + AppContext.Filters.searchParams.progressiveOrder);

            //if the progressive order is set, search by it
            if (AppContext.Filters.searchParams.progressiveOrder!=null && !AppContext.Filters.searchParams.progressiveOrder.isEmpty())
            {

                    // This branch is chosen on the progressive code alone, whatever the other
                    // fields hold: a progressive "12" plus a filled name still goes here.
                    searchProgressiveOrder();

            }
            else
            {

                    // The result intent carries the same criteria object under
                    // RESULT_SEARCH_PARAMS, but the activity is not finished; the results appear
                    // on this screen.
                    b.putSerializable(RESULT_SEARCH_PARAMS, AppContext.Filters.searchParams);
                    i.putExtras(b);
                    setResult(RESULT_OK, i);
                    UIHelper.forceCloseKeyboard(this);

                    mFrag = FragmentSearchLetture.newInstance();
                    // this display a search result list under the keyboard
                    mFrag.isSearchActivity = true;
                    // Added to the back stack, so a back press removes the list before leaving the
                    // form. commitAllowingStateLoss lets the commit go through even after the
                    // state has been saved.
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.search_container, mFrag,"extra")
                            .addToBackStack(null)
                            .commitAllowingStateLoss();

            }

        } catch (Exception ex) {
            Log.e("ReadingSearchActivity", "Reading search error", ex);
        }
    }

    private void searchProgressiveOrder() {
        try {
            Log.d("GEA_LOG_DEBUG", "READING PROGRESS.ORDER SEARCH " + AppContext.Filters.searchParams.progressiveOrder);
            Intent i = new Intent();
            Bundle b = new Bundle();
            b.putSerializable(RESULT_SEARCH_PARAMS, AppContext.Filters.searchParams);
            i.putExtras(b);
            setResult(RESULT_OK, i);
            UIHelper.forceCloseKeyboard(this);


            // remember the reading shown before the search
            ReadingContext.beforeTheSearchReading = ReadingContext.getCurrentLettura();

              // Unlike the other branch, the fragment is kept in ReadingContext.searchFragment
              // rather than in mFrag. onBackPressed checks that field to tell this path apart, and
              // onResume does not reload it.
              ReadingContext.searchFragment = FragmentSearchLetture.newInstance();
              getSupportFragmentManager().beginTransaction()
                          .add(R.id.search_container, ReadingContext.searchFragment,"extra")
                          .addToBackStack(null)
                          .commitAllowingStateLoss();

        } catch (Exception ex) {
            Log.e("ReadingSearchActivity", "Reading search error", ex);
        }
    }

    public void readingSearchBtnClearClick(View view)
    {
        UtilityHelper.LogStep(ReadingSearchActivity.this, "GEA_STEP","LETTURE_RICERCA" + "PARAMETRI PULITI");
        editTextSetString(R.id.readingSearchTxtNominativo, null);
        editTextSetString(R.id.readingSearchTxtCodiceUtente, null);
        editTextSetString(R.id.readingSearchTxtPDR, null);
        editTextSetString(R.id.readingSearchTxtProgressiveCode, null);
        editTextSetString(R.id.readingSearchTxtMatricola, null);

        // A fresh object replaces the shared one, so the next search starts from empty criteria
        // and not just from empty fields.
        AppContext.Filters.searchParams = new ReadingSearchParams();
    }

    @Override
    public void onBackPressed() {
        UtilityHelper.LogStep(ReadingSearchActivity.this, "GEA_STEP","LETTURE_RICERCA" + "ONBACKPRESSED");

        super.onBackPressed();

        // Leaving the screen drops the stored criteria, so the next visit starts with blank
        // fields.
        AppContext.Filters.searchParams = new ReadingSearchParams();
        // La lista torna a quella di prima
        if (ReadingContext.searchFragment!=null) {
            ReadingContext.searchFragment = null;
            AppContext.Filters.searchParams.matricola = "";
            AppContext.Filters.searchParams.progressiveOrder = "";
            if (ReadingContext.getCurrentLettura()!=null && ReadingContext.beforeTheSearchReading!=null &&
                    (ReadingContext.getCurrentLettura().lettura_id!=ReadingContext.beforeTheSearchReading.lettura_id) ){
            }

            super.onBackPressed();
        }
        else {
            // With no progressive-code search recorded, the shared list position goes back to the
            // start.
            ReadingContext.currentPosition = 0;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onResume () {
        super.onResume();
        // Refreshes the list shown by the last plain search each time the activity resumes; before
        // any such search mFrag is null and nothing happens.
        if(mFrag!=null){
            mFrag.reloadFragment();
        }
    }
}
