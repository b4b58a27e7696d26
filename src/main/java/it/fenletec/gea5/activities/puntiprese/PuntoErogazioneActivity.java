/*
 * Shows an editing screen that either loads an existing punto erogazione by the
 * "punto_erogazione_id" extra or builds a new one for the punto presa named by "punto_presa_id".
 * It then picks a layout from the configuration's fornitura ("A" or "G") and fills the fields, a
 * photo grid read from the record's folder, an optional form fragment and a hardware barcode
 * scanner. Because fornitura decides which views exist, onCreate, checkErrors, save and
 * scannerResult all branch on it the same way: the spinners are set only for "G". Saving runs
 * onSaveButtonClicked, then checkErrors, then an optional confirmation, then save, which stores
 * the record and the form and then either offers another new entry or returns RESULT_OK. Photos
 * taken in this session are tracked so that leaving through back deletes them.
 */
package it.fenletec.gea5.activities.puntiprese;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Range;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.form.FormFragment;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.activities.reading.camera.Camera2Activity;
import it.fenletec.gea5.adapter.PhotosRecyclerAdapter;
import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.imager.ImagerScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Implements the scanner listener so that hardware scans reach scannerResult; onResume, onPause
 * and onKeyUp forward the lifecycle and keys to the scanner.
 */
public class PuntoErogazioneActivity extends BaseActivity implements ImagerScanner.ImagerScannerListener {

    /**
     * Request code for scanning the campo collegato. The other two results use the literal codes
     * 40001 (code scan) and 48001 (camera).
     */
    private final static int REQ_BARCODE_CAMPO_COLLEGATO = 1;

    private ImagerScanner imagerScanner;

    /**
     * campoCollegatoText is assigned only when the configuration shows the linked field, so every
     * use of it is guarded by mostra_campo_collegamento.
     */
    private EditText codiceErogazioneText, campoCollegatoText, noteText;
    /**
     * These spinners are assigned only for fornitura "G" and stay null otherwise, which is why the
     * continue dialog in save checks them for null.
     */
    private Spinner tipoSpinner, rigaSpinner, colonnaSpinner;
    private TextView photosError, rigaColonnaError;
    private PhotosRecyclerAdapter photosAdapter;
    private Switch riapposizioneSwitch;
    /**
     * Stays null when the configuration has no form, and each use checks for null.
     */
    private FormFragment formFragment;


    /**
     * Photos captured during this visit. onBackPressed deletes them so an abandoned edit leaves no
     * new files; photos that were already in the folder are not tracked here.
     */
    private List<File> newPhotos = new ArrayList<>();

    private PuntoErogazione erogazione;
    private ConfigurazioneCensimentoPrese configurazione;
    private String photosFolderName;
    /**
     * Created in onCreate from the record's folder name. For a new record, save renames it to the
     * folder name computed after the code has been assigned.
     */
    private File photosFolder;
    /**
     * Decides how save ends: with a dialog that offers another new record, or with RESULT_OK and
     * finish.
     */
    private boolean isNew;

    private static final String TAG = PuntoErogazioneActivity.class.toString();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        PuntoPresa puntoPresa;


        // An id extra means an edit. Without it, a new record is built for the given punto presa.
        if (getIntent().hasExtra("punto_erogazione_id")) {

            erogazione = PreseDAO.getPuntoErogazioneById(getIntent().getStringExtra("punto_erogazione_id"));
            puntoPresa = PreseDAO.getPuntoPresaById(erogazione.punto_presa_id);
            configurazione = PreseDAO.getConfgurazioneByEnteAndFornitura(puntoPresa.ente_id, puntoPresa.fornitura);

            isNew = false;

        } else {

            puntoPresa = PreseDAO.getPuntoPresaById(getIntent().getStringExtra("punto_presa_id"));
            configurazione = PreseDAO.getConfgurazioneByEnteAndFornitura(puntoPresa.ente_id, puntoPresa.fornitura);
            // The new record is built from its punto presa and the configuration for that ente and
            // fornitura.
            erogazione = new PuntoErogazione(puntoPresa, configurazione);

            isNew = true;
        }

        photosFolderName = erogazione.getPhotosFolderName();
        photosFolder = AppContext.StorageEngine.createDirectoryIfNotExist(this, photosFolderName);

        // imposta il contenuto della vista in base al tipo di fornitura
        switch (configurazione.fornitura) {

            case "A":
                setContentView(R.layout.activity_punto_erogazione_a);
                break;

            case "G":
                setContentView(R.layout.activity_punto_erogazione_g);
                break;

            // Only "A" and "G" have a layout. Any other value closes the screen before the views
            // and the imager are set up.
            default:
                Toast.makeText(this, "Impossibile trovare la fornitura richiesta.", Toast.LENGTH_SHORT).show();
                // Returning here is required: without a matching layout, the findViewById calls
                // below would find no views.
                finish();
                return;
        }

        // se il campo collegato non va mostrato la vista viene nascosta
        if (!configurazione.mostra_campo_collegamento)
            findViewById(R.id.campoCollegaotContainer).setVisibility(View.GONE);
        else {

            TextView campoCollegatoLabel = findViewById(R.id.campoCollegatoLabel);
            campoCollegatoLabel.setText(configurazione.campo_collegamento + ":");

            campoCollegatoText = findViewById(R.id.campoCollegatoText);
            campoCollegatoText.setText(erogazione.campo_collegato);
            campoCollegatoText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Typing into the field clears any error that checkErrors set on it.
                    campoCollegatoText.setError(null);

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        }

        EditText codicePresaText = findViewById(R.id.codicePresaText);
        codicePresaText.setText(erogazione.punto_presa_id);

        codiceErogazioneText = findViewById(R.id.codiceErogazioneText);
        codiceErogazioneText.setText(erogazione.punto_erogazione_id);
        codiceErogazioneText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing here
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clear the error message when the user types something in the field
                codiceErogazioneText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing here
            }
        });

        noteText = findViewById(R.id.noteText);
        photosError = findViewById(R.id.photosError);
        riapposizioneSwitch = findViewById(R.id.riapposizioneSwitch);
        riapposizioneSwitch.setChecked(erogazione.riapposizione);

        ImageButton barcodeButton = findViewById(R.id.barCodeButton);

        RecyclerView photosRecyclerView = findViewById(R.id.photosRecyclerView);
        photosRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // Copied into an ArrayList, because the list from Arrays.asList has a fixed size and the
        // adapter later adds taken photos to it.
        photosAdapter = new PhotosRecyclerAdapter(new ArrayList<>(Arrays.asList(photosFolder.listFiles())), false);
        photosRecyclerView.setAdapter(photosAdapter);

        // Once the record has a code, the code can no longer be edited and deletion becomes
        // available.
        if (erogazione.punto_erogazione_id != null) {

            codiceErogazioneText.setEnabled(false);
            noteText.setText(erogazione.note);

            findViewById(R.id.deleteButton).setVisibility(View.VISIBLE);

            // per la fornitura A disabilita il pulsante del barcode
            if (puntoPresa.fornitura.equals("A")) {
                // For fornitura "A", scanning a new code is also disabled. scannerResult likewise
                // ignores scans when a code is already set.
                barcodeButton.setEnabled(false);
            }

        }

        // gli spinner di tipo, riga e colonna esistono solo per la fornitura G
        if(configurazione.fornitura.equals("G")) {

            // The position in this array is stored 1-based as tipo by save and restored with tipo
            // - 1. For example, "PDR + Raccordo" at position 1 is stored as 2.
            final String[] types = new String[]{"PDR + Contatore", "PDR + Raccordo", "Predisposizione + Tappo", "Manicotto tappato"};
            tipoSpinner = findViewById(R.id.tipoSpinner);
            tipoSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, types));

            if(configurazione.mostra_campo_collegamento){

                ImageButton campoCollegatoBarCodeButton = findViewById(R.id.campoCollegatoBarCodeButton);
                // The listener is attached before the saved type is selected, so a restored type
                // also enables or clears the linked field.
                tipoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // Only position 0 keeps the linked field and its scan button active. Any
                        // other type empties the field, and save then stores null for it.
                        if (position == 0) {
                            campoCollegatoBarCodeButton.setEnabled(true);
                            campoCollegatoText.setEnabled(true);
                        }
                        else {
                            campoCollegatoBarCodeButton.setEnabled(false);
                            campoCollegatoText.setEnabled(false);
                            campoCollegatoText.setText(null);
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            // seleziona la tipologia di collegamento
            if(erogazione.tipo != null)
                tipoSpinner.setSelection(erogazione.tipo - 1);

            rigaColonnaError = findViewById(R.id.rigaColonnaError);

            // imposta il contenuto degli spinner per la scelta di riga e colonna (da -50 a 50)
            Set<Integer> rangeSet = ContiguousSet.create(Range.closed(-50, 50), DiscreteDomain.integers());
            List<Integer> indicesList = new ArrayList<>(rangeSet);

            colonnaSpinner = findViewById(R.id.colonnaSpinner);
            colonnaSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, indicesList));
            colonnaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    rigaColonnaError.setVisibility(View.GONE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Extras passed by the "continue" dialog in save carry the previous row and column
            // forward and take precedence over the stored values.
            if(getIntent().hasExtra("colonna"))
                colonnaSpinner.setSelection(indicesList.indexOf(getIntent().getIntExtra("colonna", 0)));
            else {
                if (erogazione.colonna != null)
                    colonnaSpinner.setSelection(indicesList.indexOf(erogazione.colonna));
                else
                    colonnaSpinner.setSelection(50);
            }

            rigaSpinner = findViewById(R.id.rigaSpinner);
            rigaSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, indicesList));
            rigaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    rigaColonnaError.setVisibility(View.GONE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            if(getIntent().hasExtra("riga"))
                rigaSpinner.setSelection(indicesList.indexOf(getIntent().getIntExtra("riga", 0)));
            else {
                if (erogazione.riga != null)
                    rigaSpinner.setSelection(indicesList.indexOf(erogazione.riga));
                else
                    rigaSpinner.setSelection(50);
            }

        }

        // se esiste un modulo associato viene recuperato tramite lo specifico fragment
        if (configurazione.punto_erogazione_form_id != null && configurazione.punto_erogazione_form_id > 0) {

            // The form fragment is keyed by the entity id and the current code, which is still
            // unset for a new record until save updates it.
            formFragment = FormFragment.newInstance(erogazione.getId(), erogazione.punto_erogazione_id, PuntoErogazione.class, configurazione.ente_id, CommonsDAO.getForm(configurazione.punto_erogazione_form_id).getId(), false);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.formContainer, formFragment).commit();

        }

        // Created last, so a screen closed by the default branch above never builds a scanner.
        imagerScanner = new ImagerScanner(this, this);

        LogHelper.logActivityNavigation(PuntoErogazioneActivity.class);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // Result of onBarCodeButtonClicked: the scanned text fills the code field.
            case 40001:
                if (resultCode == RESULT_OK)
                    codiceErogazioneText.setText(data.getStringExtra(QrCodeActivity.RESULT));
                break;

            case REQ_BARCODE_CAMPO_COLLEGATO:
                if (resultCode == RESULT_OK)
                    campoCollegatoText.setText(data.getStringExtra(QrCodeActivity.RESULT));
                break;

            // Camera2Activity returns the path of the saved photo. The file is recorded for
            // cleanup on back and shown in the grid right away.
            case 48001:
                if (resultCode == RESULT_OK) {

                    File photoFile = new File(data.getStringExtra(Camera2Activity.RESULT_FILE_PATH));

                    newPhotos.add(photoFile);
                    photosAdapter.add(photoFile);

                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }

    @Override
    public void onBackPressed() {

        // Removes only the photos taken in this visit. Save ends with finish(), which skips this,
        // so photos taken before a save are kept.
        for (File photo : newPhotos)
            photo.delete();

        super.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The back key goes through onBackPressed so the photo cleanup runs. Every other key is
        // handed to the scanner, whose return value decides whether the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }

        return imagerScanner.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        imagerScanner.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        imagerScanner.onPause();
    }

    public void onBarCodeButtonClicked(View view) {

        Intent barCodeIntent = new Intent(this, QrCodeActivity.class);
        startActivityForResult(barCodeIntent, 40001);

    }

    public void onCampoCollegatoBarCodeButtonClicked(View view) {

        Intent barCodeIntent = new Intent(this, QrCodeActivity.class);
        startActivityForResult(barCodeIntent, REQ_BARCODE_CAMPO_COLLEGATO);

    }

    public void onBackButtonClicked(View view) {
        onBackPressed();
    }

    public void onDeleteButtonClicked(View view) {

        new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage("Sei sicuro di voler eliminare questo punto di erogazione?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {

                    // The delete is soft: the row is kept with a deletion time and marked
                    // modified. checkErrors treats such a row's code as free again.
                    erogazione.data_ora_cancellazione = new Date();
                    erogazione.modificato = true;

                    erogazione.save();

                    Log.d(TAG, "Eliminazione punto di erogazione con id: "+erogazione.punto_erogazione_id);

                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    public void onPhotoButtonClicked(View view) {

        // The limit of six counts everything in the grid, including photos that were already in
        // the folder before this visit.
        if (photosAdapter.getItemCount() >= 6) {
            photosError.setVisibility(View.VISIBLE);
            photosError.setText("Hai raggiunto il numero massimo di foto disponibili.");
        } else {

            // INVISIBLE rather than GONE keeps the space of the error line in the layout.
            photosError.setVisibility(View.INVISIBLE);

            Intent cameraIntent = new Intent(this, Camera2Activity.class);
            cameraIntent.putExtra(Camera2Activity.APPLY_TIMESTAMP_OVERLAY, true);
            cameraIntent.putExtra(Camera2Activity.PARAM_FOLDER, photosFolderName);

            startActivityForResult(cameraIntent, 48001);
        }

    }

    public void onSaveButtonClicked(View view) {

        if (checkErrors())
            return;

        String campoCollegatoValue = null;

        if(configurazione.mostra_campo_collegamento)
            campoCollegatoValue = campoCollegatoText.getText().toString();

        // The column name comes from the configuration and is joined into the where clause, while
        // the value is bound as a parameter. An empty value, or one found in some Lettura row,
        // saves at once. An unknown value first asks the user to confirm it.
        if (JavaHelper.isNullOrEmpty(campoCollegatoValue) ||
                new Select().from(Lettura.class).where(configurazione.campo_collegamento+" = ?", campoCollegatoValue).exists()) {

            save();

        } else {

            // An effectively final copy is needed so that the dialog lambda can capture the value.
            String finalCampoCollegatoValue = campoCollegatoValue;
            new AlertDialog.Builder(this)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(String.format("Hai inserito il seguente valore di %s: %s.\nNe confermi la correttezza?", configurazione.campo_collegamento, finalCampoCollegatoValue))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        save();
                        dialog.dismiss();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .show();
        }

    }

    /**
     * Returns true if any check failed. No check returns early, so every error is shown at the
     * same time.
     */
    private boolean checkErrors() {

        boolean hasError = false;

        // The code is checked only while the record has none, that is, for a new entry.
        if (JavaHelper.isNullOrEmpty(erogazione.punto_erogazione_id)) {

            String id = codiceErogazioneText.getText().toString();
            PuntoErogazione found = PreseDAO.getPuntoErogazioneById(id);

            // Only the first failing rule sets a message: empty, then taken by a record that is
            // not deleted, then an unknown fascetta when fascette are enabled, then a mismatch
            // with the configured pattern.
            if (id.isEmpty()) {

                hasError = true;
                codiceErogazioneText.setError("Questo campo \u00e8 obbligatorio.");

            } else if (found != null && found.data_ora_cancellazione == null) {

                hasError = true;
                codiceErogazioneText.setError("Esiste gi\u00e0 un punto di erogazione con questo codice.");

            } else if (configurazione.flag_fascette && !PreseDAO.isFascettaAvailable(id, "E")) {

                hasError = true;
                codiceErogazioneText.setError("Codice fascetta non riconosciuto.");

            } else if (!JavaHelper.isNullOrEmpty(configurazione.regola_punto_erogazione_id) &&
                    !codiceErogazioneText.getText().toString().matches(configurazione.regola_punto_erogazione_id)) {

                hasError = true;
                codiceErogazioneText.setError("Formato campo non corretto.");

            }

        }

        switch (configurazione.fornitura) {

            case "G":

                // For "G", the linked field is required only when it is shown and the type at
                // position 0 is selected.
                if(configurazione.mostra_campo_collegamento && tipoSpinner.getSelectedItemPosition() == 0)
                    if(campoCollegatoText.getText().length() == 0) {
                        hasError = true;
                        campoCollegatoText.setError("Questo campo \u00e8 obbligatorio.");
                    }

                // verifica che non esista un'altra erogazione con la stessa riga e colonna
                if (PreseDAO.existsErogazioneWithSameRigaAndColonna(erogazione, (Integer) rigaSpinner.getSelectedItem(), (Integer) colonnaSpinner.getSelectedItem())) {

                    hasError = true;
                    rigaColonnaError.setVisibility(View.VISIBLE);

                }
                break;
        }

        // Counts the files on disk in the photo folder, so both earlier photos and photos from
        // this visit count toward the configured minimum.
        if (photosFolder.listFiles().length < configurazione.foto_punto_erogazione) {

            hasError = true;
            photosError.setVisibility(View.VISIBLE);
            photosError.setText(String.format("Sono necessarie almeno %d foto.", configurazione.foto_punto_erogazione));
        }

        // se esiste la variabile che contiene il fragment del form effettua il controllo
        if (formFragment != null && !formFragment.validateData())
            hasError = true;

        return hasError;
    }

    /**
     * Runs only after checkErrors has passed and the user has confirmed any unknown linked value.
     * It writes the view values into the entity, saves it, then saves the form under the final
     * code.
     */
    private void save() {

        if (JavaHelper.isNullOrEmpty(erogazione.punto_erogazione_id)) {

            // Assigning the code may change the folder name, so the photo folder is renamed right
            // after the code is set.
            erogazione.punto_erogazione_id = codiceErogazioneText.getText().toString();
            photosFolder.renameTo(AppContext.StorageEngine.getExternalDirectory(this, erogazione.getPhotosFolderName()));

            // delete existing Punto Erogazione if user overrides it
            PuntoErogazione foundErogazione = PreseDAO.getPuntoErogazioneById(codiceErogazioneText.getText().toString());
            if (foundErogazione != null)
                foundErogazione.delete();

            GeaApplication.log.info(TAG+" Salvataggio nuovo punto di erogazione con id: "+erogazione.punto_erogazione_id);
        }

        switch (configurazione.fornitura) {

            case "G":

                // Stored 1-based, matching the tipo - 1 used when the screen is opened.
                erogazione.tipo                 = tipoSpinner.getSelectedItemPosition() + 1;
                erogazione.colonna              = (Integer) colonnaSpinner.getSelectedItem();
                erogazione.riga                 = (Integer) rigaSpinner.getSelectedItem();
                break;
        }

        if(configurazione.mostra_campo_collegamento)
            erogazione.campo_collegato      = JavaHelper.isNullOrEmpty(campoCollegatoText.getText().toString()) ? null : campoCollegatoText.getText().toString().trim();

        erogazione.data_ora = new Date();
        erogazione.modificato = true;
        // Blank notes become null, and other notes are stored trimmed.
        erogazione.note                 = !noteText.getText().toString().trim().isEmpty() ? noteText.getText().toString().trim() : null;
        erogazione.riapposizione        = riapposizioneSwitch.isChecked();
        erogazione.save();

        // ora possiamo cambiare l'object id del valore impostato a null in fase di inizializzazione del fragment
        if (formFragment != null) {
            formFragment.setExternalEntityId(erogazione.punto_erogazione_id);
            formFragment.saveCurrentFragment();
        }

        LogHelper.logPuntoErogazione(erogazione);

        // For a new record, the dialog cannot be dismissed without a choice. Choosing OK opens a
        // fresh screen for the same punto presa, carrying the current row and column forward.
        if (isNew) {

            new AlertDialog.Builder(this)
                    .setTitle("Continuare?")
                    .setMessage("Desideri censire un altro punto di erogazione?")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();

                        Intent intent = new Intent(this, PuntoErogazioneActivity.class);
                        intent.putExtra("punto_presa_id", erogazione.punto_presa_id);

                        // The null checks are needed because the spinners exist only for fornitura
                        // "G".
                        if(colonnaSpinner != null)
                            intent.putExtra("colonna", (int) colonnaSpinner.getSelectedItem());

                        if(rigaSpinner != null)
                            intent.putExtra("riga", (int) rigaSpinner.getSelectedItem());

                        startActivity(intent);

                        finish();

                    })
                    .setNegativeButton(android.R.string.no, (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    })
                    .show();

        } else {
            // Edits report RESULT_OK to the caller and close the screen.
            setResult(RESULT_OK);
            finish();
        }

    }

    @Override
    public void scannerStarted(boolean result) {

    }

    @Override
    public void scannerStopped(boolean result) {

    }

    /**
     * The value is applied through runOnUiThread, because it updates views. For "A" it fills the
     * code only while the record has none. For "G" it fills only the linked field, when that field
     * is shown and type position 0 is selected.
     */
    @Override
    public void scannerResult(String type, String symbology, String value) {

        switch (configurazione.fornitura) {

            case "A":

                if (erogazione.punto_erogazione_id == null) {
                    runOnUiThread(() -> codiceErogazioneText.setText(value));
                }
                break;

            case "G":

                if(configurazione.mostra_campo_collegamento && tipoSpinner.getSelectedItemPosition() == 0)
                    runOnUiThread(() -> campoCollegatoText.setText(value));

                break;

        }

    }

}
