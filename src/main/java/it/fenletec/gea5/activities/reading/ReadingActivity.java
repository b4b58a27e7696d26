/*
 * Pages through the meter readings held in the shared ReadingContext, showing each one in a
 * fragment from ReadingContentPageAdapter and saving the current reading before the user moves
 * away or leaves. onCreate fills ReadingContext.letture and sets the pager on the start page. Each
 * settled page change saves the page being left, then loads the new fragment; reaching the first
 * or last page asks ReadingLoader for more readings, and loadingCompleted refreshes the adapter.
 * ReadingContext's static fields (letture, currentPosition, currentLetturaIdx,
 * currentContentFragment) are state shared with the fragments and the editing screens this
 * activity opens. Every save goes through saveCurrentLettura, whose result depends on flags of the
 * reading's appalto.
 */
package it.fenletec.gea5.activities.reading;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager.widget.ViewPager;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.reading.camera.CameraActivity;
import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.gea5.common.AlertHelper;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.Mode609;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingLoader;
import it.fenletec.gea5.custom_view.SwipeViewPager;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.PuntoErogazione;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as the listener for the edit popup menu, pager page changes, swipe-past-edge checks from
 * SwipeViewPager, ReadingLoader completion, and the save button.
 */
public class ReadingActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener, ViewPager.OnPageChangeListener, SwipeViewPager.OnSwipeOutListener, ReadingLoader.OnLoadingCompletedListener, View.OnClickListener {
    public SwipeViewPager viewPager;
    private ReadingContentPageAdapter contentPager;
    private ImageButton mButtonSave;
    public boolean isSearchReading = false;
    private TextView mTextBarSatellites;
    private ReadingLoader readingLoader;
    /**
     * The external NFC app's result comes back with this code to onActivityResult, which forwards
     * it to the current content fragment.
     */
    private static final int CRYPTO_NFC_REQUEST_CODE = 5101; // qualunque sia l'importante che sia diverso da 0
    /**
     * Pager index of the shown page: read from the intent, clamped in onCreate, updated by each
     * onPageSelected, and written back to ReadingContext in onResume.
     */
    private int mPosition = 0;
    int pagerPosition;
    /**
     * Stays true until the adapter is set and the first page chosen, so no page selection during
     * setup triggers edge loading in onPageSelected.
     */
    private boolean isInitializing = true;
    /** Whether the last saveCurrentLettura skipped the save, as the appalto's offuscamento_campi_609 asks. */
    private boolean saveSkipped;
    /** The readings of this screen's pager: a sub-meter's screen puts its own in ReadingContext. */
    private List<Lettura> letture;
    /**
     * Pattern for esito_contatto, used by getDateWithHour; onCreate builds its own formatter with
     * the same pattern.
     */
    private static final SimpleDateFormat ESITO_CONTATTO_FORMAT = new SimpleDateFormat("dd/MM/yyyy-HH:mm");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reading);
        Log.d("VIEWPAGER-READINGACT","ON CREATE");

        // The pager sends vetoable swipes past its ends to onSwipeOutLeft/Right and settled pages
        // to onPageSelected.
        viewPager = (SwipeViewPager)findViewById(R.id.readingContentPager);
        viewPager.setOnSwipeOutListener(this);
        viewPager.addOnPageChangeListener(this);

        // limit the number of pages maintained
        viewPager.setOffscreenPageLimit(1);

        contentPager = new ReadingContentPageAdapter(getSupportFragmentManager());

        // POSITION_LIST is the start page (default 0); MODE_NAVIGATION is passed only to the
        // fallback single-reading query below.
        mPosition = getIntent().getIntExtra("POSITION_LIST", 0);
        isSearchReading = getIntent().getBooleanExtra("READING_SEARCH", false);
        boolean mode_navigation = getIntent().getBooleanExtra("MODE_NAVIGATION", false);

        // contenitore satelliti
        mTextBarSatellites = findViewById(R.id.readingBarSats);

        // pulsante salva
        mButtonSave = findViewById(R.id.readingContentBtnSave);
        mButtonSave.setOnClickListener(this);

        // The loader works in the current reading mode and reports back to loadingCompleted on
        // this activity.
        readingLoader = new ReadingLoader(this, this, ReadingContext.readingModeType);


        // Published before the list is checked so that getCurrentLettura and the fragments see the
        // requested start index.
        ReadingContext.currentPosition = mPosition;

        // With no readings in the context a warning toast is shown and one reading is fetched from
        // the DAO; if that also gives nothing, the else branch finishes the activity.
        if (ReadingContext.letture == null || ReadingContext.letture.size() == 0){
            Toast.makeText(getApplicationContext(), R.string.reading_warning_search_no_data , Toast.LENGTH_LONG).show();
            ReadingContext.letture = ReadingsDAO.getSingolaLettura(mode_navigation);
        }

        if (ReadingContext.letture != null && !ReadingContext.letture.isEmpty()) {
            // This screen keeps its own reference to the list so onResume can put it back after a
            // sub-meter screen replaces ReadingContext.letture.
            letture = ReadingContext.letture;
            // An out-of-range start index falls back to the first page: POSITION_LIST 7 with 5
            // readings opens page 0.
            if (mPosition < 0 || mPosition >= ReadingContext.letture.size()) {
                mPosition = 0;
                ReadingContext.currentPosition = 0;
            }


            Log.d("LOG_READING_CONTENT", "++ updateLockScreen +++***AsyncLoad  mPosition=" + mPosition + " pagerPosition=" + pagerPosition);

            // The jump to mPosition has no animation, and isInitializing becomes false only after
            // it, so reaching an edge page here does not start a ReadingLoader load.
            contentPager.notifyDataSetChanged();
            viewPager.setAdapter(contentPager);
            viewPager.setCurrentItem(mPosition, false);

            updateSatellitesStat();

            UIHelper.hideLoading();

            isInitializing = false;

            // When the appalto requires date-time sync and the device is not synchronizing
            // automatically, a warning appears on open; onClick refuses to save under the same
            // condition.
            if (ReadingContext.getCurrentLettura() != null) {
                Appalto appalto = CommonsDAO.getAppaltoById(ReadingContext.getCurrentLettura().appalto_id);
                if (appalto.has_to_datetime_sync != null && appalto.has_to_datetime_sync > 0 && !UtilityHelper.isDateTimeSynchronizing(this)) {
                    String msg = getString(R.string.alert_date_time_synchro_message);

                    UIHelper.showWarningAlert(this, msg);
                }
            }

            // SHOW DIALOG INFORMAZIONI LETTURA
            Lettura currentReading = ReadingContext.letture.get(ReadingContext.currentPosition);
            try {
                Appalto appalto = CommonsDAO.getAppaltoById(ReadingContext.getCurrentLettura().appalto_id);
                // The earliest-date notice applies only to appalti with legge_609 or legge_218,
                // when BuildConfig.mode609 is not the excluded Mode609 constant, and the reading
                // has an acc other than "A" or empty and a utente not containing "CESSATO". Any
                // exception in this block, parse failures included, is only printed.
                if((appalto.legge_609 == 1 || appalto.legge_218 == 1) && BuildConfig.mode609 != Mode609.A2A && !currentReading.acc.equals("A") && !currentReading.acc.equals("") && !currentReading.utente.contains("CESSATO")) {
                    Calendar now =Calendar.getInstance();
                    // In mode 4 the earliest time is 48 hours after esito_contatto, but never
                    // before midnight of data_fine. Contact on day D at 10:00 gives c = D+2 at
                    // 10:00; with data_fine D+4 the notice names D+4, and with data_fine D+1 it
                    // names D+2 at 10:00. Either notice appears only while now is still earlier.
                    if(currentReading.modalita_preavviso == 4){
                        // An empty esito_contatto shows no notice in mode 4.
                        if(!currentReading.esito_contatto.isEmpty()){
                            try {
                                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy-HH:mm");
                                Date d = dateFormatter.parse(currentReading.esito_contatto);
                                Calendar c = Calendar.getInstance();
                                c.setTimeInMillis(d.getTime() + 172800000);
                                //Timestamp in millisecondi, 172800000 equivale ai millisecondi in 2 giorni, ovvero 48 ore


                                dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                                // data_fine is expected as year-month-day and is cut to midnight
                                // so the comparisons use the start of that day.
                                Date d2 = dateFormatter.parse(currentReading.data_fine);
                                Calendar data_fine_lettura = Calendar.getInstance();
                                data_fine_lettura.setTimeInMillis(d2.getTime());
                                data_fine_lettura.set(Calendar.HOUR_OF_DAY, 0);
                                data_fine_lettura.set(Calendar.MINUTE, 0);
                                data_fine_lettura.set(Calendar.SECOND, 0);
                                data_fine_lettura.set(Calendar.MILLISECOND, 0);

                                if(c.before(data_fine_lettura)){
                                    if (now.before(data_fine_lettura)) {
                                        java.text.DateFormat dataFormat = android.text.format.DateFormat.getDateFormat(this);
                                        UIHelper.showMessage(this, "Avviso",
                                                "Questa lettura può essere fatta dal " + dataFormat.format(new Date(data_fine_lettura.getTimeInMillis())));
                                    }
                                }else {
                                    if(now.before(c)){
                                        java.text.DateFormat dataFormat = android.text.format.DateFormat.getDateFormat(this);
                                        java.text.DateFormat oraFormat = android.text.format.DateFormat.getTimeFormat(this);
                                        UIHelper.showMessage(this, "Avviso",
                                                "Questa lettura può essere fatta dal " + dataFormat.format(new Date(c.getTimeInMillis())) + " alle ore " + oraFormat.format(new Date(c.getTimeInMillis())));
                                    }
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    } else {
                        // Every mode other than 4 and 5 gets the notice; mode 5 gets none. getDate
                        // keeps the current time of day, so the outer check compares now with
                        // data_fine at the present clock time, and the inner one compares after
                        // cutting to midnight.
                        if(currentReading.modalita_preavviso != 5) {
                            Calendar data_fine_lettura = getDate(currentReading.data_fine);
                            if (now.before(data_fine_lettura)) {
                                data_fine_lettura.set(Calendar.HOUR_OF_DAY, 0);
                                data_fine_lettura.set(Calendar.MINUTE, 0);
                                data_fine_lettura.set(Calendar.SECOND, 0);
                                data_fine_lettura.set(Calendar.MILLISECOND, 0);
                                if (now.before(data_fine_lettura)) {
                                    if(currentReading.modalita_preavviso != 4) { // quando preavviso = 4 lo faccio già sopra
                                        java.text.DateFormat dataFormat = android.text.format.DateFormat.getDateFormat(this);
                                        UIHelper.showMessage(this, "Avviso",
                                                "Questa lettura può essere fatta dal " + dataFormat.format(new Date(data_fine_lettura.getTimeInMillis())));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        else
            finish();
    }

    /**
     * Builds a Calendar on data_fine's day with the hour and minute of esito_contatto; if
     * esito_contatto does not parse, the hour and minute stay 0. Seconds and milliseconds keep the
     * current clock values. data_fine must hold three dash-separated integers or a parse or index
     * exception escapes to the caller.
     */
    private Calendar getDateWithHour(Lettura currentReading){
        Calendar c = null;

        String[] split = currentReading.data_fine.split("-");
        int year = Integer.parseInt(split[0]);
        int month = Integer.parseInt(split[1]);
        int day = Integer.parseInt(split[2]);
        int hour = 0;
        int minute = 0;

        try {
            Date d = ESITO_CONTATTO_FORMAT.parse(currentReading.esito_contatto);
            c = Calendar.getInstance();
            c.setTimeInMillis(d.getTime());
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        // Calendar months start at 0, so a data_fine month of 03 becomes MONTH 2.
        c.set(Calendar.MONTH, month-1);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);

        return c;
    }

    /**
     * Splits a year-month-day string into today's Calendar, keeping the current time of day;
     * malformed input throws, and the onCreate caller catches it.
     */
    private Calendar getDate(String str_date){
        Calendar c;

        String[] split = str_date.split("-");
        int year = Integer.parseInt(split[0]);
        int month = Integer.parseInt(split[1]);
        int day = Integer.parseInt(split[2]);

        c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month-1);
        c.set(Calendar.DAY_OF_MONTH, day);

        return c;
    }


    @Override
    protected void onResume() {
        // The check is on reference identity, not content: any other list object in the context is
        // replaced by this screen's list, and the position is restored with it.
        super.onResume();
        // Back from a sub-meter's screen (DefalchiActivity puts its list in the context), the
        // pager shows its own readings again.
        if (letture != null && ReadingContext.letture != letture) {
            ReadingContext.letture = letture;
            ReadingContext.currentPosition = mPosition;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the satellite count from the shared GPS helper; refreshed on open and on each attempt
     * to swipe past an end.
     */
    private void updateSatellitesStat() {
        if (mTextBarSatellites != null && AppContext.gpsHelper != null)
            mTextBarSatellites.setText(getString(R.string.satellites_stat, "" + AppContext.gpsHelper.getSatellitesCount()));
    }

    /**
     * Builds the edit popup for the current reading, with items shown or hidden by the appalto's
     * flags; any exception, such as a missing current reading, is reported through logException as
     * an alert.
     */
    public void readingBtnEditClick(View view) {
        try {
            Appalto appalto = CommonsDAO.getAppaltoById(ReadingContext.getCurrentLettura().appalto_id);

            PopupMenu popup = new PopupMenu(this, view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_reading_edit, popup.getMenu());

            // disattivo la lettura con NFC Tag se non ho l'app CryptoNFC
            try {
                // getApplicationInfo throws NameNotFoundException when the package is absent,
                // which hides the write-tag item.
                getPackageManager().getApplicationInfo("com.idnova.cryptonfc", 0);
                popup.getMenu().findItem(R.id.readingMenuWriteTag).setVisible(true);
            } catch (PackageManager.NameNotFoundException e) {
                popup.getMenu().findItem(R.id.readingMenuWriteTag).setVisible(false);
            }

            // nascondo menu alert se non ho alert
            popup.getMenu().findItem(R.id.editAppaltoAlert).setVisible(appalto.alert_id != null && appalto.alert_id != 0);

            // nascondo menu note ente se prevista nascondita
            popup.getMenu().findItem(R.id.readingMenuEditNoteEnte).setVisible(appalto.hide_edit_ente == null || appalto.hide_edit_ente == 0);

            // nascondo l'opzione per la modifica dell'ubicazione presa
            popup.getMenu().findItem(R.id.readingMenuEditUbicazione).setVisible(!(appalto.hide_edit_ubicazione != null && appalto.hide_edit_ubicazione != 0));


            // setto l'handler per l'evento click
            popup.setOnMenuItemClickListener(this);

            // visualizzo il menu
            popup.show();
        } catch (Exception e) {
            logException(e, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Opens the camera screen with the previewonly extra set.
     */
    public void readingBtnCameraClick(View view) {
        try {
            Intent cameraActivity = new Intent(this, CameraActivity.class);
            cameraActivity.putExtra("previewonly", true);
            this.startActivity(cameraActivity);
        } catch (Exception e) {
            logException(e, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Leaves only when saveCurrentLettura returns true; a save skipped by the appalto returns
     * false, so this button stays on the screen, unlike back navigation.
     */
    public void readingBtnMenuClick(View view) {
        boolean saved = saveCurrentLettura();

        if (saved)
            finish();
    }


    /**
     * Every result, including the NFC app's request code, is passed to the current content
     * fragment; the activity handles none of them itself.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("LOG_CUSTOM_LOAD", "++ updateLockScreen +++***onActivityResult " + requestCode + " mPosition=" + mPosition + " pagerPosition=" + pagerPosition);

        GeaApplication.log.info("PHOTO CHAIN [1] ReadingActivity req=" + requestCode + " resultCode=" + resultCode + " dataNull=" + (data == null) + " currentContentFragmentNull=" + (ReadingContext.currentContentFragment == null));

        try {
            if (ReadingContext.currentContentFragment != null)
                ReadingContext.currentContentFragment.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            logException(e, UIHelper.MessageTypes.Alert);
        }
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Readings in state "LET" refuse every edit with an unlock warning, and the click is left
        // unconsumed.
        if (ReadingContext.getCurrentLettura() != null && "LET".equals(ReadingContext.getCurrentLettura().stato)) {
            UIHelper.showWarningAlert(this, getResources().getString(R.string.alert_unlock_before_modify));
            return false;
        }

        if (item.getItemId() == R.id.readingMenuEditNewNota) {
            showCreateNota();
            return true;
        } else if (item.getItemId() == R.id.readingMenuEditNoteEnte) {
            showEditNotaEnte();
            return true;
        } else if (item.getItemId() == R.id.readingMenuEditMatricola) {
            showEditMatricola();
            return true;
        } else if (item.getItemId() == R.id.readingMenuEditAddress) {
            showEditAddress();
            return true;
        } else if (item.getItemId() == R.id.readingMenuEditUtente) {
            showEditUtente();
            return true;
        } else if (item.getItemId() == R.id.readingMenuEditUbicazione) {
            showAddNotaUbicazione();
            return true;
        } else if (item.getItemId() == R.id.readingMenuWriteTag) {
            writeTag();
            return true;
        } else if (item.getItemId() == R.id.readingNewExtraReading) {
            extraReading();
            return true;
        } else if (item.getItemId() == R.id.showSummary) {
            showSummary();
            return true;
        }
        else if (item.getItemId() == R.id.editAppaltoAlert) {
            editAppaltoAlert();
            return true;
        }

        return false;
    }

    /**
     * Save button handler: a missing date-time sync blocks saving with a warning. The button is
     * disabled while the fragment's save handler runs, and a "LET" reading re-enables it without
     * saving.
     */
    @Override
    public void onClick(View view) {
        Appalto appalto = CommonsDAO.getAppaltoById(ReadingContext.getCurrentLettura().appalto_id);

        if (appalto.has_to_datetime_sync != null && appalto.has_to_datetime_sync > 0 && !UtilityHelper.isDateTimeSynchronizing(this)) {
            String msg = getString(R.string.alert_date_time_synchro_message);

            UIHelper.showWarningAlert(this, msg);
            return;
        }

        mButtonSave.setEnabled(false);

        if (ReadingContext.getCurrentLettura() != null && "LET".equals(ReadingContext.getCurrentLettura().stato)) {
            mButtonSave.setEnabled(true);
            return;
        }

        if (ReadingContext.currentContentFragment != null)
            ReadingContext.currentContentFragment.readingContentBtnSaveClick(view);

        mButtonSave.setEnabled(true);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    /**
     * Only logs the scroll state.
     */
    @Override
    public void onPageScrollStateChanged(int i) {
        Log.d("LOG_PAGER_READINGS", "READING ACTIVITY the pager is scrolling with state= " + i);
    }

    /**
     * Order matters here: the reading is saved while currentLetturaIdx still holds the page being
     * left, then the index moves to the new page and its fragment loads. Selecting the page
     * already at currentLetturaIdx skips the save.
     */
    @Override
    public void onPageSelected(int position) {
        Log.d("LOG_PAGER_READINGS", "READING ACTIVITY ONPAGE SELECTED " + position);

        mPosition = position;

        // GPS updates are registered again if they were stopped, so each newly shown reading has
        // position data.
        if (AppContext.gpsHelper != null && !AppContext.gpsHelper.isRegisteredForUpdates())
            AppContext.gpsHelper.registerForUpdates();

        try {
            if (!(position == ReadingContext.currentLetturaIdx))
                saveCurrentLettura();

            ReadingContext.currentLetturaIdx = position;

            if (ReadingContext.currentContentFragment != null)
                ReadingContext.currentContentFragment.loadFragment();
        } catch (Exception e) {
            logException(e, UIHelper.MessageTypes.Alert);
        }

        // After setup, with more than one reading, landing on page 0 loads more readings in the
        // TOP direction and landing on the last page loads more in the BOTTOM direction; a single
        // reading never triggers loading.
        if (!isInitializing && ReadingContext.letture.size() > 1 && (position == 0 || position == ReadingContext.letture.size() - 1)) {
            UtilityHelper.GeaLog(getApplicationContext(), "LOG_READING_CONTENT", "++++++++++**READING ACTIVITY**************");
            UtilityHelper.GeaLog(getApplicationContext(), "LOG_READING_CONTENT", "LOAD NEW DATAS " + ReadingContext.letture.size());

            readingLoader.load((position == 0 ? ReadingLoader.Direction.TOP : ReadingLoader.Direction.BOTTOM), ReadingContext.letture);
        }
    }

    /**
     * Does nothing unless newCurrentIdx is positive. For TOP the pager moves without animation to
     * newCurrentIdx, the index the loader reports for the current reading; for BOTTOM the position
     * stays where it was.
     */
    @Override
    public void loadingCompleted(ReadingLoader.Direction direction, int newCurrentIdx) {
        if (newCurrentIdx > 0) {
            contentPager.notifyDataSetChanged();

            if (direction == ReadingLoader.Direction.TOP)
                viewPager.setCurrentItem(newCurrentIdx, false);

            Log.d("LOG_CUSTOM_LOAD", "READING  viewPager.setCurrentItem total= " + viewPager.getChildCount());
            Log.d("LOG_CUSTOM_LOAD", "READING  viewPager.setCurrentItem current= " + viewPager.getCurrentItem());
        }
    }



    /**
     * The result goes back to SwipeViewPager: true when the reading is "LET" or the fragment has
     * no modified data, false when it has unsaved changes or no fragment exists. onSwipeOutLeft
     * applies the same rule.
     */
    @Override
    public boolean onSwipeOutRight() {
        // aggiorno la barra dei satelliti
        updateSatellitesStat();

        if (ReadingContext.currentContentFragment != null &&  ReadingContext.getCurrentLettura() != null && ReadingContext.getCurrentLettura().stato.equals("LET"))
            return true;

        if (ReadingContext.currentContentFragment != null)
            return !ReadingContext.currentContentFragment.hasModifiedData();

        return false;
    }

    @Override
    public boolean onSwipeOutLeft() {
        // aggiorno la barra dei satelliti
        updateSatellitesStat();

        if (ReadingContext.currentContentFragment != null && ReadingContext.getCurrentLettura() != null && ReadingContext.getCurrentLettura().stato.equals("LET"))
            return true;

        if (ReadingContext.currentContentFragment != null)
            return !ReadingContext.currentContentFragment.hasModifiedData();

        return false;
    }

    /**
     * The entity is saved first, then the page's own save runs; the activity leaves only when that
     * save returns true or was skipped by the appalto. Before leaving,
     * ReadingContext.currentPosition is set to the index ReadingsDAO gives for the current reading
     * in the current mode.
     */
    @Override
    public void onBackPressed() {
        if (ReadingContext.getCurrentLettura() != null)
            ReadingContext.getCurrentLettura().save();

        // The activity stays open when the page's save fails or waits for the summary, so unsaved
        // data is not lost; a save that the appalto skips leaves.
        if (!saveCurrentLettura() && !saveSkipped)
            return;

        if (viewPager != null)
            ReadingContext.currentPosition = ReadingsDAO.indexForReading(ReadingContext.readingModeType, ReadingContext.getCurrentLettura());

        super.onBackPressed();
    }




    /**
     * The extra-reading screen receives the current reading's ente_id and lettura_id.
     */
    private void extraReading() {
        Intent i = new Intent(this, ExtraReadingActivity.class);
        i.putExtra("ente_id", ReadingContext.getCurrentLettura().ente_id);
        i.putExtra("lettura_id", ReadingContext.getCurrentLettura().lettura_id);

        startActivity(i);
    }

    private void showSummary() {
        Intent i = new Intent(this, ReadingSummaryActivity.class);

        startActivity(i);
    }
    /**
     * Opens the alert of the current reading's appalto through the support fragment manager.
     */
    private void editAppaltoAlert() {
        Appalto appalto = CommonsDAO.getAppaltoById(ReadingContext.getCurrentLettura().appalto_id);
        AlertHelper.openAppaltoAlert(appalto, getSupportFragmentManager(), null);
    }

    /**
     * A new note is edited on field "nota", with no default field and no second field.
     */
    private void showCreateNota() {
        showEditActivity("nota", "", false, null, null, false);
    }

    /**
     * Appalti with censimento_dettaglio_ubicazione equal to 1 open the place-code screen for the
     * current index; others edit "ubicazione_nuova" in the generic editor. With no current reading
     * nothing opens.
     */
    private void showAddNotaUbicazione() {
        if (ReadingContext.getCurrentLettura() != null) {
            Appalto a = CommonsDAO.getAppaltoById(ReadingContext.getCurrentLettura().appalto_id);
            if (a != null && a.censimento_dettaglio_ubicazione == 1) {
                try {
                    Intent i = new Intent(this, ReadingPlaceCodeActivity.class);
                    i.putExtra("p_lettura_idx", ReadingContext.currentLetturaIdx);

                    startActivity(i);
                } catch (Exception e) {
                    logException(e, UIHelper.MessageTypes.Alert);
                }
            }
            else {
                showEditActivity("ubicazione_nuova", "", false, null, null, false);
            }
        }
    }

    /**
     * The corrector serial field is offered only when the reading already has a non-empty
     * matricola_correttore.
     */
    private void showEditMatricola() {
        String[] fieldList;
        if (ReadingContext.getCurrentLettura() != null && !JavaHelper.isNullOrEmpty(ReadingContext.getCurrentLettura().matricola_correttore))
            fieldList = new String[]{"matricola_nuova", "matricola_correttore_nuova"};
        else
            fieldList = new String[]{"matricola_nuova"};

        showEditActivity(fieldList);
    }

    /**
     * The new ente notes start from "note", with the ignore-if-equal-to-default flag set.
     */
    private void showEditNotaEnte() {
        showEditActivity("note_nuove", "note", true, null, null, false);
    }

    private void showEditUtente() {
        String[] fieldList = {"utente_nuovo"};

        showEditActivity(fieldList);
    }

    private void showEditAddress() {
        String[] fieldList = {"comune_nuovo", "localita_nuova", "indirizzo_nuovo", "civico_nuovo", "barrato_nuovo", "scala_nuova", "piano_nuovo", "interno_nuovo"};

        showEditActivity(fieldList);
    }

    /**
     * Single-field form of the editor: the second-field extras are added only when
     * p_sourceFieldName2 is non-null, and every caller in this class passes null.
     */
    private void showEditActivity(String p_sourceFieldName, String p_sourceFieldNameDefault, boolean p_sourceFieldIgnoreIfEqualsDefault, String p_sourceFieldName2, String p_sourceFieldNameDefault2, boolean p_sourceFieldIgnoreIfEqualsDefault2) {
        try {
            Intent i = new Intent(this, ReadingEditActivity.class);
            i.putExtra("p_field_name", p_sourceFieldName);
            i.putExtra("p_lettura_idx", ReadingContext.currentLetturaIdx);
            i.putExtra("p_field_name_default", p_sourceFieldNameDefault);
            i.putExtra("p_field_ignore_if_equals_default", p_sourceFieldIgnoreIfEqualsDefault);

            if (p_sourceFieldName2 != null) {
                i.putExtra("p_field_name_second", p_sourceFieldName2);
                i.putExtra("p_field_name_default_second", p_sourceFieldNameDefault2);
                i.putExtra("p_field_ignore_if_equals_default_second", p_sourceFieldIgnoreIfEqualsDefault2);
            }

            startActivity(i);
        } catch (Exception e) {
            logException(e, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Multi-field form: the editor gets the whole field-name array plus the current reading index.
     */
    private void showEditActivity(String[] p_sourceFieldArray) {
        try {
            Intent i = new Intent(this, ReadingEditActivity.class);
            i.putExtra("p_field_array", p_sourceFieldArray);
            i.putExtra("p_lettura_idx", ReadingContext.currentLetturaIdx);

            startActivity(i);
        } catch (Exception e) {
            logException(e, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Two lookups must succeed before writing: a configuration for the reading's ente and
     * fornitura, and a punto erogazione linked to its matricola; either failing shows the same
     * toast. Punto erogazione id 42 is written as {'detachment_number': '42'}.
     */
    private void writeTag() {
        // Verifico che esista una configurazione per ente e fornitura
        if (PreseDAO.getConfgurazioneByEnteAndFornitura(ReadingContext.getCurrentLettura().ente_id, ReadingContext.getCurrentLettura().fornitura) == null) {
            Toast.makeText(this, "Impossibile trovare il codice da scrivere nel TAG", Toast.LENGTH_SHORT).show();
            return;
        }

        PuntoErogazione pe = PreseDAO.getPuntoErogazioneByCampoCollegato(ReadingContext.getCurrentLettura().matricola);

        if (pe == null) {
            Toast.makeText(this, "Impossibile trovare il codice da scrivere nel TAG", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = getPackageManager().getLaunchIntentForPackage("com.idnova.cryptonfc");
        if (intent != null) {
            String toWrite = String.format("{'detachment_number': '%s'}", pe.punto_erogazione_id);

            GeaApplication.log.info("WRITE_NFC Writing ({}) in NFC TAG.", toWrite);

            intent.putExtra("ACTION_TYPE", "ACTION_TYPE_WRITE");
            intent.putExtra("DATA_TO_WRITE", toWrite);

            // Clears any flags the launch intent carries, so the NFC app is started as a plain
            // activity for result.
            intent.setFlags(0);

            startActivityForResult(intent, CRYPTO_NFC_REQUEST_CODE);
        }
        else {
            Toast.makeText(this, "App CryptoNfc non installata sul terminale.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when the fragment saved, the reading is "LET", or no fragment exists. It
     * returns false on the appalto's skip (also setting saveSkipped), on a failed fragment save,
     * or on an exception. saveSkipped is reset on each call so onBackPressed reads the latest
     * outcome.
     */
    private boolean saveCurrentLettura() {
        saveSkipped = false;
        // Salto il salvataggio se l'appalto prevede l'offuscamento dei campi 609 e la lettura ha acc 'A'
        try {
            Appalto appalto = CommonsDAO.getAppaltoById(ReadingContext.getCurrentLettura().appalto_id);
            if(appalto.offuscamento_campi_609 != null && appalto.offuscamento_campi_609 == 1 && ReadingContext.getCurrentLettura().acc.equals("A")){
                Log.d("SAVING READING", "saveCurrentFragment() skipped: lettura.acc.equals(\"A\") && appalto.offuscamento_campi_609 == 1");
                saveSkipped = true;
                return false;
            }
        }catch (Exception e){
            // A failure while checking the skip rule is only logged, and the normal save still
            // runs.
            Log.e("SAVING READING", "saveCurrentFragment() " + e.getMessage());
        }

        Log.d("LOG_READING_CONTENT", "++++++++++***saveCurrentLettura ");

        // A "LET" reading counts as saved without calling the fragment.
        if (ReadingContext.currentContentFragment != null && ReadingContext.currentContentFragment.lettura.stato.equals("LET")) {
            Log.d("LOG_READING_CONTENT", "++++++++++***lettura already let ");

            return true;
        }

        try {
            if (ReadingContext.currentContentFragment != null){
                Appalto appalto = CommonsDAO.getAppaltoById(ReadingContext.getCurrentLettura().appalto_id);
                // When ribadisci_foto_609 is set and the save succeeds, the contact outcome and
                // photos are then copied to readings at the same address.
                if(appalto.ribadisci_foto_609 == 1) {
                    if (!ReadingContext.currentContentFragment.saveLettura())
                        return false;
                    // Copying runs only after a successful save, so the other readings get the
                    // values just stored.
                    duplicateCartello();
                    return true;
                }
                return ReadingContext.currentContentFragment.saveLettura();
            }
        } catch (Exception e) {
            logException(e, UIHelper.MessageTypes.Alert);
            return false;
        }

        return true;
    }

    /**
     * For each reading that CommonsDAO reports at the current reading's address and whose
     * lettura_id_cartello_copy is non-zero, copies the contact outcome, both photos with their
     * flags, CRC and names, foto_rilevate and cartelloToSend, then saves each one through
     * ReadingsDAO. Readings with a zero copy id are left untouched.
     */
    private void duplicateCartello(){
        Lettura currentLettura = ReadingContext.getCurrentLettura();

        for(Lettura lettura: CommonsDAO.getLettureByCommonAddress(currentLettura)){
            if(lettura.lettura_id_cartello_copy != 0){  // se ha valorizzato lettura_id_cartello_copy
                lettura.esito_contatto = currentLettura.esito_contatto;

                lettura.flag_foto_1 = currentLettura.flag_foto_1;
                lettura.flag_foto_2 = currentLettura.flag_foto_2;
                lettura.foto_1 = currentLettura.foto_1;
                lettura.foto_2 = currentLettura.foto_2;
                lettura.foto_1_crc = currentLettura.foto_1_crc;
                lettura.foto_2_crc = currentLettura.foto_2_crc;
                lettura.foto_1_name = currentLettura.foto_1_name;
                lettura.foto_2_name = currentLettura.foto_2_name;
                lettura.foto_rilevate = currentLettura.foto_rilevate;

                lettura.cartelloToSend = currentLettura.cartelloToSend;

                ReadingsDAO.saveLettura(lettura);
            }
        }
    }

}
