/*
 * Builds the reading-filter screen: setControls copies the current values in AppContext.Filters
 * into toggle buttons and dialog-backed buttons, and installs listeners, some of which write
 * choices back at once. The supply, periodicity and accessibility toggles are found by resource
 * name from the ids FiltersDAO returns, and their state is saved to AppContext.Filters and
 * AppContext.OldFilters only when filtersModify runs. The sort order comes back from
 * ReadingSortActivity through onActivityResult. Notice dates, date/time and terminal load are
 * picked in AlertDialogs whose handlers refresh the button captions through the populate methods.
 */
package it.fenletec.gea5.activities.reading.navigation.geo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.reading.ReadingSortActivity;
import it.fenletec.gea5.adapter.FilterExpandableListAdapter;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.FiltersDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.CaricoTerminale;
import it.fenletec.gea5.db.entities.ListboxItemWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
* Gestione finestra di selezione dei filtri sulle letture
*/

public class ActivityNavFilters extends BaseActivity {

  /**
   * Scratch list reused by setControls and filtersModify, reassigned in turn to the supply,
   * periodicity and accessibility entries from FiltersDAO; only the last assignment survives.
   */
  private List<ListboxItemWrapper> entities;

  /**
   * Each pair is kept mutually exclusive by its listeners, but their state reaches
   * AppContext.Filters only in filtersModify.
   */
  private ToggleButton toggleButtonAvvisiRilasciati, toggleButtonAvvisiDaRilasciare;
  private ToggleButton toggleButtonCiviciDispari, toggleButtonCiviciPari;
  private ToggleButton toggleButtonIncludiAccessibili, toggleButtonOldestReading;

  private Button buttonOrdinamento, mButtonAvvisi, mButtonDatetime, mButtonCarichi;

  /**
   * Held in a field so the child-click and "without expiration" listeners built before the dialog
   * exists can dismiss it later; it is assigned before show, so it is set by the time they fire.
   */
  private AlertDialog mAlertFilterDatetime;
  /**
   * Date keys to time entries, loaded once in setControls; keyListDatetime is rebuilt on each
   * opening and maps a group position back to its key.
   */
  private Map<String, List<String>> mapDatetime;
  private List<String> keyListDatetime;

  /**
   * Reacts only to the negative (cancel) button of the date/time dialog: both end values become
   * empty strings, which populateDatetimeButton treats as no filter, so the button goes back to
   * grey with its default caption.
   */
  public DialogInterface.OnClickListener mDialogFilterClickListener = (dialog, which) -> {
    if (which == DialogInterface.BUTTON_NEGATIVE) {
      AppContext.Filters.mDateEnd = "";
      AppContext.Filters.mTimeEnd = "";
      populateDatetimeButton();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before setControls, because every findViewById there depends on it.
    setContentView(R.layout.activity_nav_filters);
    Log.d("GEA_LOG_DEBUG", "CREATING FILTERS VIEW");

    setControls();
  }

  void setControls() {
    // disabilito tutti i filtri per la fornitura (lo faccio sempre anche se in realtà
    // attiverò solo quelli che esistono, tanto non avrà effetto
    findViewById(R.id.filtersForG).setEnabled(false);
    findViewById(R.id.filtersForE).setEnabled(false);
    findViewById(R.id.filtersForA).setEnabled(false);
    findViewById(R.id.filtersForT).setEnabled(false);
    findViewById(R.id.filtersForC).setEnabled(false);
    findViewById(R.id.filtersForR).setEnabled(false);

    // Each supply id is turned into a view id by name, e.g. id "E" becomes filtersForE;
    // getIdentifier returns 0 when no such view exists, so the resource > 0 check skips ids
    // without a button.
    entities = FiltersDAO.getFornitura();
    int cnt = 0;
    if (entities.size() > 0) {
      for (ListboxItemWrapper lk : entities) {
        int resource = getResources().getIdentifier("filtersFor" + lk.getId(), "id", getPackageName());
        if (resource > 0) {
          ToggleButton toggleButton = (ToggleButton) findViewById(resource);
          // When no selection has been saved yet the list is null and the toggle keeps its layout
          // default checked state; it is enabled either way.
          if (AppContext.Filters.fornituraIds != null) {
            if (AppContext.Filters.fornituraIds.contains(lk.getId())) {
              toggleButton.setChecked(true);
            } else {
              toggleButton.setChecked(false);
            }
          }
          toggleButton.setEnabled(true);
          cnt++;
        }
      }
      // With exactly one supply type on the device, its toggle is locked in its current state,
      // since there is nothing else to choose; with zero matches all six stay disabled.
      if (cnt == 1) {
        // disabilito automaticamente il filtro
        for (ListboxItemWrapper lk : entities) {
          int resource = getResources().getIdentifier("filtersFor" + lk.getId(), "id", getPackageName());
          if (resource > 0) {
            ToggleButton toggleButton = (ToggleButton) findViewById(resource);
            toggleButton.setEnabled(false);
          }
        }
      }
    }

    // disabilito tutti i filtri per la periodicità (lo faccio sempre anche se in realtà
    // attiverò solo quelli che esistono, tanto non avrà effetto
    findViewById(R.id.filtersPerE).setEnabled(false);
    findViewById(R.id.filtersPerM).setEnabled(false);
    findViewById(R.id.filtersPerS).setEnabled(false);
    findViewById(R.id.filtersPerC).setEnabled(false);
    findViewById(R.id.filtersPerO).setEnabled(false);

    // Same steps as the supply block, with the filtersPer prefix and
    // AppContext.Filters.periodicitaIds.
    entities = FiltersDAO.getPeriodicita();
    cnt = 0;
    if (entities.size() > 0) {
      for (ListboxItemWrapper lk : entities) {
        int resource = getResources().getIdentifier("filtersPer" + lk.getId(), "id", getPackageName());
        if (resource > 0) {
          ToggleButton toggleButton = (ToggleButton) findViewById(resource);
          if (AppContext.Filters.periodicitaIds != null) {
            if (AppContext.Filters.periodicitaIds.contains(lk.getId())) {
              toggleButton.setChecked(true);
            } else {
              toggleButton.setChecked(false);
            }
          }
          toggleButton.setEnabled(true);
          cnt++;
        }
      }
      if (cnt == 1) {
        // disabilito automaticamente il filtro
        for (ListboxItemWrapper lk : entities) {
          int resource = getResources().getIdentifier("filtersPer" + lk.getId(), "id", getPackageName());
          if (resource > 0) {
            ToggleButton toggleButton = (ToggleButton) findViewById(resource);
            toggleButton.setEnabled(false);
          }
        }
      }
    }

    // disabilito tutti i filtri per la accessibilità (lo faccio sempre anche se in realtà
    // attiverò solo quelli che esistono, tanto non avrà effetto
    findViewById(R.id.filtersAccA).setEnabled(false);
    findViewById(R.id.filtersAccN).setEnabled(false);
    findViewById(R.id.filtersAccP).setEnabled(false);

    // Same steps again for accessibility, with the filtersAcc prefix and
    // AppContext.Filters.accessibilitaIds.
    entities = FiltersDAO.getAccessibilita();
    cnt = 0;
    if (entities.size() > 0) {
      for (ListboxItemWrapper lk : entities) {
        int resource = getResources().getIdentifier("filtersAcc" + lk.getId(), "id", getPackageName());
        if (resource > 0) {
          ToggleButton toggleButton = (ToggleButton) findViewById(resource);
          if (AppContext.Filters.accessibilitaIds != null) {
            if (AppContext.Filters.accessibilitaIds.contains(lk.getId())) {
              toggleButton.setChecked(true);
            } else {
              toggleButton.setChecked(false);
            }
          }
          toggleButton.setEnabled(true);
          cnt++;
        }
      }
      if (cnt == 1) {
        // disabilito automaticamente il filtro
        for (ListboxItemWrapper lk : entities) {
          int resource = getResources().getIdentifier("filtersAcc" + lk.getId(), "id", getPackageName());
          if (resource > 0) {
            ToggleButton toggleButton = (ToggleButton) findViewById(resource);
            toggleButton.setEnabled(false);
          }
        }
      }
    }

    buttonOrdinamento = (Button) findViewById(R.id.filtersOrdinamento);
    // Sets the caption from the sortType already stored, before any new choice comes back.
    setButtonOrdinamentoCaption();

    buttonOrdinamento.setOnClickListener(v -> {
      try {
        Log.d("GEA_LOG_DEBUG", "READING FILTERS--> ORDER");
        Intent intent = new Intent(this, ReadingSortActivity.class);
        // richiesta del tipo di ordinamento
        startActivityForResult(intent, 50003);
      } catch (Exception e) {
        Log.e("ORDINAMENTO", "Errore finestra ordinamento " + e);
      }
    });

    toggleButtonOldestReading = (ToggleButton) findViewById(R.id.filtersOldestReading);
    // This toggle is loaded from showAppointments and its listener writes showAppointments, while
    // filtersModify copies the same toggle into oldestReading.
    toggleButtonOldestReading.setChecked(AppContext.Filters.showAppointments);

    toggleButtonOldestReading.setOnCheckedChangeListener((buttonView, isChecked) -> AppContext.Filters.showAppointments = isChecked);

    toggleButtonIncludiAccessibili = (ToggleButton) findViewById(R.id.filtersIncludiSenzaScadenza);
    toggleButtonIncludiAccessibili.setChecked(AppContext.Filters.includiAccessibili);

    toggleButtonIncludiAccessibili.setOnCheckedChangeListener((buttonView, isChecked) -> AppContext.Filters.includiAccessibili = isChecked);

    // sostituzioni
    ToggleButton toggleButtonSost = (ToggleButton) findViewById(R.id.filtersPerSostituzioni);
    toggleButtonSost.setChecked(AppContext.Filters.showSostituzioni);

    toggleButtonSost.setOnCheckedChangeListener((buttonView, isChecked) -> AppContext.Filters.showSostituzioni = isChecked);

    // applica anche alle letture non trattate ?
    ToggleButton toggleButtonNtrtt = (ToggleButton) findViewById(R.id.filtersNonTrattati);
    toggleButtonNtrtt.setChecked(AppContext.Filters.mostraNonTrattati);

    toggleButtonNtrtt.setOnCheckedChangeListener((buttonView, isChecked) -> AppContext.Filters.mostraNonTrattati = isChecked);


    // applica anche a prima lettura già fatta
    ToggleButton toggleButtonFirstDone = (ToggleButton) findViewById(R.id.filtersFirstDone);
    toggleButtonFirstDone.setChecked(AppContext.Filters.showFirstReadingDone);

    toggleButtonFirstDone.setOnCheckedChangeListener((buttonView, isChecked) -> AppContext.Filters.showFirstReadingDone = isChecked);

    // applica anche a letture fuori piano
    ToggleButton toggleButtonOutPlan = (ToggleButton) findViewById(R.id.filtersOutPlan);
    toggleButtonOutPlan.setChecked(AppContext.Filters.showOutOfPlan);

    toggleButtonOutPlan.setOnCheckedChangeListener((buttonView, isChecked) -> AppContext.Filters.showOutOfPlan = isChecked);

    ToggleButton toggleButtonRadio = (ToggleButton) findViewById(R.id.filtersRadio);
    ToggleButton toggleButtonNoRadio = (ToggleButton) findViewById(R.id.filtersNoRadio);
    toggleButtonRadio.setChecked(AppContext.Filters.showRadioCode);

    // Checking one radio toggle unchecks the other and clears its flag; that setChecked(false)
    // also fires the other listener with false, which writes false again. Unchecking only clears
    // this toggle's own flag, so both may end up off.
    toggleButtonRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
      AppContext.Filters.showRadioCode = isChecked;
      if (isChecked) {
        toggleButtonNoRadio.setChecked(!isChecked);
        AppContext.Filters.showNoRadioCode = !isChecked;
      }
    });

    toggleButtonNoRadio.setChecked(AppContext.Filters.showNoRadioCode);

    toggleButtonNoRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
      AppContext.Filters.showNoRadioCode = isChecked;
      if (isChecked) {
        toggleButtonRadio.setChecked(!isChecked);
        AppContext.Filters.showRadioCode = !isChecked;
      }
    });

    ToggleButton toggleButtonOnlyRead = (ToggleButton) findViewById(R.id.filtersOnlyRead);
    toggleButtonOnlyRead.setChecked(AppContext.Filters.showOnlyRead);

    toggleButtonOnlyRead.setOnCheckedChangeListener((buttonView, isChecked) -> AppContext.Filters.showOnlyRead = isChecked);

    toggleButtonAvvisiRilasciati = (ToggleButton) findViewById(R.id.filtersAvvisiRilasciati);
    toggleButtonAvvisiDaRilasciare = (ToggleButton) findViewById(R.id.filtersAvvisiDaRilasciare);
    toggleButtonAvvisiRilasciati.setEnabled(true);
    toggleButtonAvvisiDaRilasciare.setEnabled(true);
    toggleButtonAvvisiRilasciati.setChecked(AppContext.Filters.avvisiRilasciati);
    toggleButtonAvvisiDaRilasciare.setChecked(AppContext.Filters.avvisiDaRilasciare);

    // Mutual exclusion only in the UI: checking one unchecks the other; nothing is written to
    // AppContext.Filters here.
    toggleButtonAvvisiRilasciati.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (isChecked) {
        toggleButtonAvvisiDaRilasciare.setChecked(!isChecked);
      }
    });

    toggleButtonAvvisiDaRilasciare.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (isChecked) {
        toggleButtonAvvisiRilasciati.setChecked(!isChecked);
      }
    });

    toggleButtonCiviciPari = (ToggleButton) findViewById(R.id.filtersCiviciPari);
    toggleButtonCiviciDispari = (ToggleButton) findViewById(R.id.filtersCiviciDispari);
    toggleButtonCiviciDispari.setEnabled(true);
    toggleButtonCiviciPari.setEnabled(true);

    toggleButtonCiviciDispari.setChecked(AppContext.Filters.civiciDispari);
    toggleButtonCiviciPari.setChecked(AppContext.Filters.civiciPari);

    // Same UI-only exclusion for odd and even street numbers; both may be off, and the values are
    // stored in filtersModify.
    toggleButtonCiviciDispari.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (isChecked) {
        toggleButtonCiviciPari.setChecked(!isChecked);
      }
    });

    toggleButtonCiviciPari.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (isChecked) {
        toggleButtonCiviciDispari.setChecked(!isChecked);
      }
    });

    mButtonAvvisi = findViewById(R.id.filtersAvvisi);
    populateAvvisiButton();
    mButtonAvvisi.setOnClickListener(view -> {
      // Read on each click, so the choices reflect the current data.
      List<Date> limitiAvviso = ReadingsDAO.getLimitiAvviso();
      if (limitiAvviso.isEmpty()) {
        Toast.makeText(this, "Nessun valore disponibile per la filtrazione", Toast.LENGTH_SHORT).show();
        return;
      }

      // Each date is shown in the device's short date format, and the index of an item equals the
      // index into limitiAvviso.
      String[] items = new String[limitiAvviso.size()];
      for (int i = 0; i < limitiAvviso.size(); i++) {
        items[i] = DateFormat.getDateFormat(this).format(limitiAvviso.get(i));
      }

      CheckBox checkBox = new CheckBox(this);
      checkBox.setText("Includi senza limite");
      checkBox.setTextColor(Color.parseColor("#8AFFFFFF"));
      checkBox.setPadding(0, UtilityHelper.dpToPx(8), 0, UtilityHelper.dpToPx(8));

      // The list has no listener and -1 means nothing is preselected; the selection is read only
      // when OK is pressed.
      AlertDialog dialog = new AlertDialog.Builder(this)
              .setTitle("Mostra avvisi entro il")
              .setSingleChoiceItems(items, -1, null)
              .setView(checkBox)
              .setNegativeButton("Rimuovi filtro", (dialogInterface, i) -> {
                AppContext.Filters.avvisoDate = null;
                AppContext.Filters.avvisiWithoutDate = false;
                dialogInterface.dismiss();
                populateAvvisiButton();
              })
              .create();
      // The positive button is added after create so its lambda can reach dialog.getListView();
      // the dialog variable must already exist when the lambda is built.
      dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
              (dialogInterface, i) -> {
                final int which = dialog.getListView().getCheckedItemPosition();
                // Pressing OK without picking a date closes the dialog and leaves the previous
                // filter unchanged, including the checkbox value.
                if (which == ListView.INVALID_POSITION) {
                  dialogInterface.dismiss();
                  return;
                }
                // The check box is read together with the date, so "Includi senza limite" has no
                // effect unless a date is chosen.
                AppContext.Filters.avvisoDate = limitiAvviso.get(which);
                AppContext.Filters.avvisiWithoutDate = checkBox.isChecked();
                dialogInterface.dismiss();
                populateAvvisiButton();
              });
      dialog.show();
    });



    mButtonDatetime = findViewById(R.id.filtersDatetime);
    populateDatetimeButton();
    // Loaded once when the screen is built; dates added later appear only after the screen is
    // created again.
    mapDatetime = CommonsDAO.getReadingDatetime();
    mButtonDatetime.setOnClickListener(view -> {
      try {
        Log.d("GEA_LOG_DEBUG", "READING FILTERS--> DATETIME");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_filter_datetime);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.alert_dialog_filter_datetime, null);

        View withoutExpirationButton = dialogView.findViewById(R.id.without_expiration_button);
        withoutExpirationButton.setOnClickListener(v -> {
          // Fixed marker string that populateDatetimeButton compares against to show the
          // no-expiration caption; mTimeEnd is null in this case.
          AppContext.Filters.mDateEnd = "endDateWithoutExpiration";
          AppContext.Filters.mTimeEnd = null;
          populateDatetimeButton();
          mAlertFilterDatetime.dismiss();
        });

        ExpandableListView listExpandable = dialogView.findViewById(R.id.dialog_list);
        keyListDatetime = new ArrayList<>();
        keyListDatetime.addAll(mapDatetime.keySet());
        // Keys are compared as plain strings, so groups appear in text order, not by parsed date.
        Collections.sort(keyListDatetime, (dt1, dt2) -> dt1.compareTo(dt2));

        // Days with no time entries get the "all day" label added in place to the shared map's
        // list, so it persists across openings; the list is no longer empty after that, so the
        // label is added only once. Null lists are left alone.
        for (String key : keyListDatetime) {
          List<String> list = mapDatetime.get(key);
          if (list != null && list.size() == 0) {
            list.add(getString(R.string.filter_all_day));
          }
        }

        ExpandableListAdapter expandableListAdapter = new FilterExpandableListAdapter(this, keyListDatetime, mapDatetime);
        listExpandable.setAdapter(expandableListAdapter);
        listExpandable.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listExpandable.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
          String date = keyListDatetime.get(groupPosition);
          AppContext.Filters.mDateEnd = date;
          // The stored time is the text of the clicked child, which may be the "all day" label
          // added above.
          AppContext.Filters.mTimeEnd = mapDatetime.get(AppContext.Filters.mDateEnd).get(childPosition);
          parent.setItemChecked(childPosition, true);
          if (mAlertFilterDatetime != null) {
            mAlertFilterDatetime.dismiss();
          }
          populateDatetimeButton();
          return true;
        });

        // Cancel is handled by mDialogFilterClickListener, which clears the date filter.
        builder.setView(dialogView)
                .setNegativeButton(R.string.std_cancel, mDialogFilterClickListener);

        mAlertFilterDatetime = builder.create();
        mAlertFilterDatetime.show();
      } catch (Exception ex) {
        Log.e("ORDINAMENTO", "Errore finestra ordinamento " + ex);
      }
    });

    // Loaded once and captured by the click listener, so the dialog always offers the list from
    // screen creation.
    final List<CaricoTerminale> carichi = CommonsDAO.getCarichi();
    mButtonCarichi = findViewById(R.id.filtersCarichi);
    populateCarichiButton();
    mButtonCarichi.setOnClickListener(view -> {
      if (carichi.isEmpty()) {
        Toast.makeText(this, "Nessun carico disponibile per la filtrazione", Toast.LENGTH_SHORT).show();
        return;
      }

      // The list shows each load through its toString, the same text populateCarichiButton uses
      // for the caption.
      new AlertDialog.Builder(this)
              .setTitle("Seleziona carico da filtrare")
              .setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, carichi),
                      (dialog, which) -> {
                        AppContext.Filters.caricoTerminale = carichi.get(which);
                        dialog.dismiss();
                        populateCarichiButton();
                      })
              .setPositiveButton("Rimuovi filtro", (dialog1, which) -> {
                AppContext.Filters.caricoTerminale = null;
                dialog1.dismiss();
                populateCarichiButton();
              })
              .show();
    });

    Button buttonRemove = findViewById(R.id.filtersRemove);
    buttonRemove.setOnClickListener(view -> {
      Log.d("GEA_LOG_DEBUG", "READING FILTERS ALL REMOVED");
      UtilityHelper.LogStep(this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: FILTRI RIMOSSI");
      // Clears everything and returns RESULT_OK without running filtersModify, so the toggle
      // states on screen are not saved.
      AppContext.Filters.clearAll();
      setResult(RESULT_OK);
      finish();
    });
  }

  /**
   * Light background and a caption such as "Avvisi entro il <date>", plus " (+ senza limite)" when
   * undated notices are included, mark an active filter; grey with the default string means none.
   */
  private void populateAvvisiButton() {
    if (AppContext.Filters.avvisoDate != null) {
      String text = "Avvisi entro il " + DateFormat.getDateFormat(this).format(AppContext.Filters.avvisoDate);
      if (AppContext.Filters.avvisiWithoutDate) {
        text += " (+ senza limite)";
      }
      mButtonAvvisi.setBackgroundColor(getResources().getColor(R.color.toggleLight));
      mButtonAvvisi.setText(text);
    } else {
      mButtonAvvisi.setBackgroundColor(getResources().getColor(R.color.darkGrey));
      mButtonAvvisi.setText(R.string.filter_avvisi);
    }
  }

  /**
   * Three cases: the no-expiration marker shows its fixed string, any other non-empty date shows
   * "date time", and an empty or null date shows the grey default.
   */
  private void populateDatetimeButton() {
    if (!JavaHelper.isNullOrEmpty(AppContext.Filters.mDateEnd)) {
      mButtonDatetime.setBackgroundColor(getResources().getColor(R.color.toggleLight));
      if (AppContext.Filters.mDateEnd.equals("endDateWithoutExpiration")) {
        mButtonDatetime.setText(R.string.filter_datetime_no_expiration);
      } else {
        mButtonDatetime.setText(AppContext.Filters.mDateEnd + " " + AppContext.Filters.mTimeEnd);
      }
    } else {
      mButtonDatetime.setBackgroundColor(getResources().getColor(R.color.darkGrey));
      mButtonDatetime.setText(R.string.filter_datetime);
    }
  }

  /**
   * Light background with the load's toString when a load is selected, otherwise grey with the
   * default caption.
   */
  private void populateCarichiButton() {
    if (AppContext.Filters.caricoTerminale != null) {
      mButtonCarichi.setBackgroundColor(getResources().getColor(R.color.toggleLight));
      mButtonCarichi.setText(AppContext.Filters.caricoTerminale.toString());
    } else {
      mButtonCarichi.setBackgroundColor(getResources().getColor(R.color.darkGrey));
      mButtonCarichi.setText(R.string.filter_carichi);
    }
  }

  /**
   * The button is light by default and grey only for sortType 0, the sequence order. For example,
   * sortType 4 gives the sort label, a space and the zone string on a light background; a value
   * outside 0–9 keeps the sequence text on a light background.
   */
  public void setButtonOrdinamentoCaption() {
    Resources res = getResources();
    String
    ordTxt = res.getString(R.string.sort_reading) + " " + res.getString(R.string.lettura_sort_sequenza);
    buttonOrdinamento.setBackgroundColor(getResources().getColor(R.color.toggleLight));
    switch (AppContext.Filters.sortType) {
    case 0:
      ordTxt = res.getString(R.string.sort_reading) + " " + res.getString(R.string.lettura_sort_sequenza);
      buttonOrdinamento.setBackgroundColor(getResources().getColor(R.color.darkGrey));
      break;
    case 1:
      ordTxt = res.getString(R.string.sort_reading) + " " + res.getString(R.string.lettura_sort_indirizzo);
      break;
    case 2:
      ordTxt = res.getString(R.string.sort_reading) + " " + res.getString(R.string.lettura_sort_vie);
      break;
    case 3:
      ordTxt = res.getString(R.string.sort_reading) + " " + res.getString(R.string.lettura_sort_giro);
      break;
    case 4:
      ordTxt = res.getString(R.string.sort_reading) + " " + res.getString(R.string.lettura_sort_zona);
      break;
    case 5:
      ordTxt = res.getString(R.string.sort_reading) + " " + res.getString(R.string.lettura_progressive);
      break;
    case 6:
      ordTxt = res.getString(R.string.sort_reading) + " " + res.getString(R.string.lettura_sort_appuntamento);
      break;
    case 7:
      ordTxt = res.getString(R.string.sort_reading) + " " + res.getString(R.string.lettura_sort_carico_giro);
      break;
    case 8:
      ordTxt = res.getString(R.string.sort_reading) + " " + res.getString(R.string.lettura_sort_zona_libro_pag_istr);
      break;
    case 9:
      ordTxt = res.getString(R.string.sort_reading) + " " + res.getString(R.string.lettura_sort_prog_carico_zona_libro_pag_istr);
      break;

    }
    buttonOrdinamento.setText(ordTxt);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      // Only request 50003 is started from this screen. Any result other than RESULT_OK, such as
      // leaving the sort screen with back, keeps the previous order.
      AppContext.Filters.sortType = data.getExtras().getInt("res_sort_type");
      setButtonOrdinamentoCaption();

      Log.i("ORDINAMENTO", "Ordine selezionato=" + AppContext.Filters.sortType);
    }
  }

  /**
   * Sets RESULT_OK, saves the toggles, then closes. If filtersModify throws, the error is logged
   * and finish is not reached, so the screen stays open.
   */
  public void filtersBtnReturn(View v) {
    try {
      setResult(RESULT_OK);
      filtersModify(v);
      finish();
    } catch (Exception ex) {
      Log.e("FENLETEC", "Errore finish " + ex);
    }
  }

  // salva nei filtri lo stato dei pulsanti selezionati
  public void filtersModify(View v) {
    Log.d("GEA_LOG_DEBUG", "READING FILTERS--> CALLED FROM APPLY");
    UtilityHelper.LogStep(this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: FILTRI APPLICATI");

    // Rebuilds each id list from scratch by rereading FiltersDAO and keeping only the ids whose
    // toggle exists and is checked; with none checked the result is an empty list, not null.
    entities = FiltersDAO.getFornitura();
    List<String> lstFornituraId = new ArrayList<String>();
    if (entities.size() > 0) {
      for (ListboxItemWrapper lk : entities) {
        int resource = getResources().getIdentifier("filtersFor" + lk.getId(), "id", getPackageName());
        if (resource > 0) {
          ToggleButton toggleButton = (ToggleButton) findViewById(resource);
          if (toggleButton.isChecked()) {
            lstFornituraId.add(lk.getId());
          }
        }
      }
    }
    // Filters and OldFilters receive the same list instance, so a later change through one is seen
    // through the other.
    AppContext.Filters.fornituraIds = lstFornituraId;
    AppContext.OldFilters.fornituraIds = lstFornituraId;

    entities = FiltersDAO.getPeriodicita();
    List<String> lstPeriodicitaId = new ArrayList<String>();
    if (entities.size() > 0) {
      for (ListboxItemWrapper lk : entities) {
        int resource = getResources().getIdentifier("filtersPer" + lk.getId(), "id", getPackageName());
        if (resource > 0) {
          ToggleButton toggleButton = (ToggleButton) findViewById(resource);
          if (toggleButton.isChecked()) {
            lstPeriodicitaId.add(lk.getId());
          }
        }
      }
    }
    AppContext.Filters.periodicitaIds = lstPeriodicitaId;
    AppContext.OldFilters.periodicitaIds = lstPeriodicitaId;

    entities = FiltersDAO.getAccessibilita();
    List<String> lstAccessibilitaId = new ArrayList<String>();
    if (entities.size() > 0) {
      for (ListboxItemWrapper lk : entities) {
        int resource = getResources().getIdentifier("filtersAcc" + lk.getId(), "id", getPackageName());
        if (resource > 0) {
          ToggleButton toggleButton = (ToggleButton) findViewById(resource);
          if (toggleButton.isChecked()) {
            lstAccessibilitaId.add(lk.getId());
          }
        }
      }
    }
    AppContext.Filters.accessibilitaIds = lstAccessibilitaId;
    AppContext.OldFilters.accessibilitaIds = lstAccessibilitaId;

    // Odd/even street numbers go to both Filters and OldFilters; the fields below are written to
    // Filters only.
    AppContext.OldFilters.civiciDispari  = toggleButtonCiviciDispari.isChecked();
    AppContext.OldFilters.civiciPari  = toggleButtonCiviciPari.isChecked();

    AppContext.Filters.civiciDispari  = toggleButtonCiviciDispari.isChecked();
    AppContext.Filters.civiciPari  = toggleButtonCiviciPari.isChecked();

    AppContext.Filters.avvisiDaRilasciare  = toggleButtonAvvisiDaRilasciare.isChecked();
    AppContext.Filters.avvisiRilasciati  = toggleButtonAvvisiRilasciati.isChecked();

    AppContext.Filters.includiAccessibili  = toggleButtonIncludiAccessibili.isChecked();

    // This reads the toggle that setControls loaded from showAppointments.
    AppContext.Filters.oldestReading  = toggleButtonOldestReading.isChecked();
  }
}
