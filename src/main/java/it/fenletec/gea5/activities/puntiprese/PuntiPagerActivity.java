/*
 * Shows two swipeable pages, one of take points (presa) and one of delivery points (erogazione),
 * filtered by the active configuration chosen in the spinner and by the search text. Both the
 * spinner choice and every edit of the search text are pushed to both fragments. Picking a presa
 * on the first page hands it to the erogazione fragment and moves to the second page. The floating
 * button opens a create screen that depends on the current page. A scanned QR result fills the
 * search box, and the chosen sort order is saved to shared preferences before both fragments are
 * refreshed.
 */
package it.fenletec.gea5.activities.puntiprese;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.util.ArrayList;
import java.util.List;

public class PuntiPagerActivity extends FragmentActivity
        implements PuntiPresaFragment.OnListFragmentInteractionListener, PuntiErogazioneFragment.OnListFragmentInteractionListener {

    private PuntiPresaFragment puntiPresaFragment;
    private PuntiErogazioneFragment puntiErogazioneFragment;
    private List<Fragment> pages;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * This field is assigned only by the spinner listener. The floating button and the presa edit
     * handler read its id from here.
     */
    private ConfigurazioneCensimentoPrese configurazione;
    private ViewPager viewPager;
    /**
     * Holds the index last reported by onPageSelected and starts at 0 to match the pager's first
     * page. The floating button uses it to decide which screen to open.
     */
    private int currentPage = 0;
    private EditText searchText;
    private SharedPreferencesStorage sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prese_pager);

        // The same storage instance is given to both fragments and used by the sort dialog, so a
        // sort type saved in the dialog is read by the fragments when they refresh.
        sharedPreferences = new SharedPreferencesStorage(this, getPackageName()+"_preferences_crypt");

        // At least one active configuration must exist, because element 0 seeds both fragments.
        final List<SpinnerItem> spinnerItems = getSpinnerItems();

        pages = new ArrayList<>();
        // Both fragments start with the first configuration, which is the item the spinner shows
        // at position 0.
        puntiPresaFragment = PuntiPresaFragment.newInstance(spinnerItems.get(0).configurazione, sharedPreferences);
        puntiErogazioneFragment = PuntiErogazioneFragment.newInstance(spinnerItems.get(0).configurazione, sharedPreferences);
        pages.add(puntiPresaFragment);
        pages.add(puntiErogazioneFragment);

        FloatingActionButton fab = findViewById(R.id.fab);
        viewPager   = findViewById(R.id.pager_id);
        searchText = findViewById(R.id.searchText);
        Spinner enteFornituraSpinner = findViewById(R.id.enteFornituraSpinner);

        // The adapter gets its own call to getSpinnerItems. The listener indexes the earlier
        // spinnerItems list by position, and this works because both queries use the same
        // ordering.
        ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, getSpinnerItems());
        enteFornituraSpinner.setAdapter(dataAdapter);
        enteFornituraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                configurazione = spinnerItems.get(position).configurazione;
                puntiPresaFragment.setConfigurazione(configurazione);
                puntiErogazioneFragment.setConfigurazione(configurazione);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change passes the whole current text to both fragments, so both pages stay
                // filtered by the same string.
                puntiPresaFragment.setSearchString(s.toString());
                puntiErogazioneFragment.setSearchString(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            public CharSequence getPageTitle(int position) {
                // The title is chosen by comparing the page's fragment by identity with the two
                // fragment fields. Page 0 holds the presa fragment and page 1 holds the erogazione
                // fragment.
                if (puntiPresaFragment == this.getItem(position)) {
                    return "Punti Presa";
                } else if(puntiErogazioneFragment == this.getItem(position)) {
                    return "Punti Erogazione";
                }
                return "Punti Mistero";
            };
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        };

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;

                // Returning to the presa page clears the presa previously requested by the
                // erogazione page.
                if (position == 0) { // punti presa
                    puntiErogazioneFragment.request(null);
                }

                // Adding an erogazione needs a presa id. For that reason the button is hidden on
                // page 1 while no presa has been requested.
                if (position == 1 && puntiErogazioneFragment.getRequested() == null) {
                    fab.hide();
                } else {
                    fab.show();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The adapter is set after the page listener is registered.
        viewPager.setAdapter(pagerAdapter);

        fab.setOnClickListener((view) -> {
            if (puntiPresaFragment == pagerAdapter.getItem(currentPage)) { // punti presa page selected
                    Intent i = new Intent(PuntiPagerActivity.this, PuntoPresaActivity.class);
                    i.putExtra(PuntoPresaActivity.PARAM_CONFIGURAZIONE, configurazione.getId());
                    startActivity(i);
            }
            if(puntiErogazioneFragment == pagerAdapter.getItem(currentPage)) {
                    Intent i = new Intent(PuntiPagerActivity.this, PuntoErogazioneActivity.class);
                    // This path expects getRequested() to be set, because the button is hidden on
                    // page 1 when no presa was requested.
                    i.putExtra("punto_presa_id", puntiErogazioneFragment.getRequested().punto_presa_id);
                    startActivity(i);
            }
        });

        LogHelper.logActivityNavigation(PuntiPagerActivity.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // This code matches the request code used when the QR scanner is opened. Setting the
            // text fires the TextWatcher, which filters both pages by the scanned value.
            case 40001:
                if (resultCode == Activity.RESULT_OK) {
                    searchText.setText(data.getStringExtra(QrCodeActivity.RESULT));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSelected(PuntoPresa presa) {
        // The presa is requested before the page is switched. That way, when the change to page 1
        // is reported, the button check finds a requested presa and keeps the button visible.
        puntiErogazioneFragment.request(presa);
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onRequestModification(PuntoPresa presa) {
        // Editing an existing presa passes both its id and the id of the currently selected
        // configuration.
        Intent i = new Intent(PuntiPagerActivity.this, PuntoPresaActivity.class);
        i.putExtra("punto_presa_id", presa.punto_presa_id);
        i.putExtra(PuntoPresaActivity.PARAM_CONFIGURAZIONE, configurazione.getId());
        startActivity(i);
    }

    @Override
    public void onRequestModification(PuntoErogazione erogazione) {
        // Editing an erogazione passes only its own id.
        Intent i = new Intent(PuntiPagerActivity.this, PuntoErogazioneActivity.class);
        i.putExtra("punto_erogazione_id", erogazione.punto_erogazione_id);
        startActivity(i);
    }

    @Override
    public void onSelected(PuntoErogazione erogazione) {
        // not applicable
    }

    public void onSearchPresaOrErogazioneButtonClicked(View v) {
        // The scanned result comes back through onActivityResult under code 40001.
        Intent i = new Intent(PuntiPagerActivity.this, QrCodeActivity.class);
        startActivityForResult(i, 40001);
    }

    public void onFiltersButtonClicked(View v) {
        new AlertDialog.Builder(this)
                .setTitle("Ordina per:")
                .setItems(
                        new CharSequence[] {
                                "Codice",
                                "Data di creazione"
                        },
                        (dialog, item) -> {
                            // Item 0 is Codice and item 1 is Data di creazione. The index is
                            // stored under preseSortType, and both fragments refresh to apply it.
                            sharedPreferences.set("preseSortType", item);

                            puntiPresaFragment.refresh();
                            puntiErogazioneFragment.refresh();

                            dialog.dismiss();
        }).show();
    }

    private List<SpinnerItem> getSpinnerItems() {
        List<SpinnerItem> list = new ArrayList<>();
        // Active configurations are joined with their ente and ordered by ente description, then
        // by fornitura. That order fixes the spinner positions.
        From query = new Select().from(ConfigurazioneCensimentoPrese.class).as("c").join(Ente.class).as("e")
                .on("c.ente_id = e.ente_id")
                .where("c.attiva = ?", true)
                .orderBy("e.ente_descrizione, c.fornitura");
        List<ConfigurazioneCensimentoPrese> cfgs = query.execute();
        for(ConfigurazioneCensimentoPrese c : cfgs) {
            SpinnerItem item = new SpinnerItem();
            item.configurazione = c;
            // The ente name is loaded by id, which means one extra lookup for each configuration
            // row.
            item.ente_nome = Ente.load(Ente.class, c.ente_id).ente_descrizione;
            item.fornitura_descrizione = ReadingHelper.getDictionaryFornitura(c.fornitura);
            list.add(item);
        }
        return list;
    }

    /**
     * Pairs a configuration with its display texts. The ArrayAdapter shows toString, which gives
     * "ente - fornitura".
     */
    private static class SpinnerItem {
        private ConfigurazioneCensimentoPrese configurazione;
        private String ente_nome;
        private String fornitura_descrizione;

        @NonNull
        @Override
        public String toString() {
            return ente_nome+" - "+fornitura_descrizione;
        }
    }

}
