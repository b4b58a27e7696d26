/*
 * Lets the user choose the order of the readings list and hands it back as an integer code. On
 * creation, the option matching the current AppContext.Filters.sortType is marked as selected.
 * Each sort button calls confirmSortType with a fixed code from 0 to 9, which returns that code to
 * the caller under RESULT_SORT_TYPE and closes the screen. The activity never writes
 * AppContext.Filters.sortType itself, so storing the choice is up to the caller.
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
import it.fenletec.gea5.common.LogHelper;

public class ReadingSortActivity extends BaseActivity {
    public static final String RESULT_SORT_TYPE = "res_sort_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reading_sort);
        Log.d("GEA_LOG_DEBUG","READING SORT ORDER ACTIVITY");
        // Must run after setContentView, because it looks up the option views by id.
        selectTheSortMode();
        LogHelper.logActivityNavigation(ReadingSortActivity.class);
    }

    /**
     * Closing without setResult leaves the result as cancelled, so the caller receives no sort
     * code and keeps its current order.
     */
    public void readingSortBtnCancelClick(View view)
    {
        finish();
    }

    public void readingSortBtnSortSequenzaClick(View view)
    {
        confirmSortType(0);
    }

    public void readingSortBtnSortIndirizzoClick(View view)
    {
        confirmSortType(1);
    }

    public void readingSortBtnSortVieUfficioClick(View view)
    {
        confirmSortType(2);
    }

    public void readingSortBtnSortGiroLetturistaClick(View view)
    {
        confirmSortType(3);
    }

    public void readingSortBtnSortZonaLibroPaginaClick(View view)
    {
        confirmSortType(4);
    }

    public void readingSortBtnSortProgressive(View view)
    {
        confirmSortType(5);
    }

    public void readingSortBtnSortAppuntamento(View view)
    {
        confirmSortType(6);
    }

    public void readingSortBtnSortCaricoGiro(View view)
    {
        confirmSortType(7);
    }

    public void readingSortBtnSortZonaLibroPaginaIstruzione(View view)
    {
        confirmSortType(8);
    }

    public void readingSortBtnSortProgressivoCaricoZonaLibroPaginaIstruzione(View view)
    {
        confirmSortType(9);
    }



    /**
     * Codes must match the case values in selectTheSortMode: the address button sends 1, and case
     * 1 highlights sort_address the next time the screen opens, if the caller has stored the
     * value.
     */
    public void confirmSortType(int sortType)
    {
        try {
            Log.d("GEA_LOG_DEBUG", "READING SORT ORDER--> CONFIRM SORTTYPE="+sortType);
            Intent i = new Intent();
            Bundle b = new Bundle();
            b.putInt(RESULT_SORT_TYPE, sortType);
            i.putExtras(b);
            // The result is set before finish, so it is delivered to the caller when the screen
            // closes.
            setResult(RESULT_OK, i);

            finish();
        } catch (Exception ex) {
            Log.e("ReadingSortActivity", "Error", ex);
        }
    }

    private void selectTheSortMode() {
        // Only codes 0 to 9 have a case; any other stored value leaves every option unselected.
        switch (AppContext.Filters.sortType)
        {
            case 0:
                ((TextView) findViewById(R.id.sort_sequenza)).setSelected(true);
                break;
            case 1:
                ((TextView) findViewById(R.id.sort_address)).setSelected(true);
                break;
            case 2:
                ((TextView) findViewById(R.id.sort_office)).setSelected(true);
                break;
            case 3:
                ((TextView) findViewById(R.id.sort_reader)).setSelected(true);
                break;
            case 4:
                ((TextView) findViewById(R.id.sort_zone)).setSelected(true);
                break;
            case 5:
                ((TextView) findViewById(R.id.sort_progressive)).setSelected(true);
                break;
            case 6:
                ((TextView) findViewById(R.id.sort_appuntamento)).setSelected(true);
                break;
            case 7:
                ((TextView) findViewById(R.id.sort_carico_giro)).setSelected(true);
                break;
            case 8:
                ((TextView) findViewById(R.id.sort_zona_libro_pagina_istr)).setSelected(true);
                break;
            case 9:
                ((TextView) findViewById(R.id.sort_progressivo_carico_zona_libro_pagina_istr)).setSelected(true);
                break;
        }
    }
}
