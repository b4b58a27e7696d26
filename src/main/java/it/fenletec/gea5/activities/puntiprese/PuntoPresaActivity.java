/*
 * Edits one punto presa, either a new one or one loaded by the "punto_presa_id" extra, under a
 * ConfigurazioneCensimentoPrese whose fornitura, "A" or "G", picks the layout and the extra
 * fields. onCreate builds the screen from the entity and its photo folder. The barcode, map and
 * camera buttons start activities whose results come back through onActivityResult and fill the
 * code field, the coordinates or the photo list. onSaveButtonClicked runs checkErrors, copies the
 * widgets into the entity, saves it and the optional FormFragment, and for a new presa opens
 * PuntoErogazioneActivity. Deletion only marks rows with a timestamp and the modified flag, and
 * leaving with back deletes the photos taken during this visit.
 */
package it.fenletec.gea5.activities.puntiprese;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.form.FormFragment;
import it.fenletec.gea5.activities.map.MapActivity;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.activities.reading.camera.Camera2Activity;
import it.fenletec.gea5.adapter.PhotosRecyclerAdapter;
import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.imager.ImagerScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PuntoPresaActivity extends BaseActivity implements
        ImagerScanner.ImagerScannerListener {
    private static final String TAG = PuntoPresaActivity.class.toString();

    /**
     * Intent extra holding the row id of the ConfigurazioneCensimentoPrese to load; a missing
     * extra falls back to 0.
     */
    public static final String PARAM_CONFIGURAZIONE = "configurazione";
    private PuntoPresa presa;
    /**
     * Photos shot during this visit. onBackPressed deletes them so an abandoned edit leaves no new
     * files, while saving keeps them in the folder.
     */
    private List<File> newPhotos = new ArrayList<>();
    /**
     * Folder whose files make up the photo list: onCreate reads it, checkErrors counts it, and
     * saving a new presa renames it.
     */
    private File photosFolder;
    private String photosFolderName;
    /**
     * Created only when the configuration names a form with a positive id; null otherwise, and
     * each use checks for that.
     */
    private FormFragment formFragment;
    private ConfigurazioneCensimentoPrese configurazione;
    /**
     * True when no punto_presa_id extra was given; after saving, a new presa continues to
     * PuntoErogazioneActivity.
     */
    private boolean isNew;

    private EditText codicePresaText;
    private EditText noteText;
    private Spinner diametroSpinner;
    private Spinner dispositivoSpinner;
    private Switch dielettricoSwitch;
    private TextView photosError;
    private TextView gpsError;
    private PhotosRecyclerAdapter photosAdapter;
    private Switch riapposizioneSwitch;
    /**
     * Created only for fornitura "A"; null under "G", so lifecycle and key handling check it
     * first.
     */
    private ImagerScanner imagerScanner;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configurazione = ConfigurazioneCensimentoPrese.load(ConfigurazioneCensimentoPrese.class, getIntent().getLongExtra(PARAM_CONFIGURAZIONE, 0));

        // Any fornitura other than A or G shows a toast and returns before any view or entity is
        // set up.
        switch (configurazione.fornitura) {
            case "A":
                setContentView(R.layout.activity_punto_presa_a);
                break;
            case "G":
                setContentView(R.layout.activity_punto_presa_g);
                break;
            default:
                Toast.makeText(this, "Impossibile trovare la fornitura richiesta.", Toast.LENGTH_SHORT).show();
                return;
        }

        // An existing presa is looked up by the extra's string id; otherwise a blank one is built
        // from the configuration, and isNew records which case applied.
        if (getIntent().hasExtra("punto_presa_id")) {
            presa = PreseDAO.getPuntoPresaById(getIntent().getStringExtra("punto_presa_id"));
            isNew = false;
        } else {
            presa = new PuntoPresa(configurazione);
            isNew = true;
        }

        photosFolderName = presa.getPhotosFolderName();
        // The folder is created if absent, so listFiles below has a directory to read.
        photosFolder = AppContext.StorageEngine.createDirectoryIfNotExist(this, photosFolderName);

        codicePresaText = findViewById(R.id.codicePresaText);
        codicePresaText.setText(presa.punto_presa_id);
        codicePresaText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing clears any error that checkErrors set on this field.
                codicePresaText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        noteText = findViewById(R.id.noteText);
        photosError = findViewById(R.id.photosError);
        gpsError = findViewById(R.id.gpsError);
        riapposizioneSwitch = findViewById(R.id.riapposizioneSwitch);
        riapposizioneSwitch.setChecked(presa.riapposizione);

        // Subdirectories are skipped so only files appear as photos; for an existing presa these
        // are the photos saved earlier.
        List<File> photos = new ArrayList<>();
        for (File f : photosFolder.listFiles()) {
            if (!f.isDirectory())
                photos.add(f);
        }
        RecyclerView photosRecyclerView = findViewById(R.id.photosRecyclerView);
        photosRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        photosAdapter = new PhotosRecyclerAdapter(photos, false);
        photosRecyclerView.setAdapter(photosAdapter);

        // A non-null id means the presa already has its code: the code can't be edited, the notes
        // are shown and deletion is offered.
        if (presa.punto_presa_id != null) {
            codicePresaText.setEnabled(false);
            noteText.setText(presa.note);
            findViewById(R.id.deleteButton).setVisibility(View.VISIBLE);

            // se in modifica e fornitura A blocco barcode
            if (configurazione.fornitura.equals("A")) {
                findViewById(R.id.barCodeButton).setEnabled(false);
            }
        }

        switch (configurazione.fornitura) {
            case "G":
                // Diameter choices are the catalogue rows with ente_id 0 and nome_campo
                // 'diametro'.
                List<Catalogo> listaCatalogo =
                        new Select()
                                .from(Catalogo.class)
                                .where("ente_id = 0")
                                .and("nome_campo = 'diametro'")
                                .execute();

                // The first, empty entry stands for no device; as index 0 it is the spinner's
                // default.
                final String[] dispositivo = new String[]{
                        "",
                        "Stabilizzatore",
                        "Riduttore",
                        "Apparecchio non identificato"
                };

                diametroSpinner = findViewById(R.id.diametroSpinner);
                dispositivoSpinner = findViewById(R.id.dispositivoSpinner);
                dielettricoSwitch = findViewById(R.id.dielettricoSwitch);

                ArrayAdapter<Catalogo> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item, listaCatalogo);
                diametroSpinner.setAdapter(adapter);
                // Selects the catalogue row whose id matches the saved one; with no match the
                // spinner stays on its first item.
                if (presa.catalogo_id != null) {
                    for (int i = 0; i < listaCatalogo.size(); i++) {
                        if (listaCatalogo.get(i).catalogo_id == presa.catalogo_id) {
                            diametroSpinner.setSelection(i);
                            break;
                        }
                    }
                }
                dispositivoSpinner.setAdapter(new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item, dispositivo));
                // Finds the saved device text among the choices, e.g. "Riduttore" selects index 2;
                // a value not in the list leaves the default.
                for (int i = 0; i < dispositivo.length; i++) {
                    if ((dispositivo[i] == null && presa.dispositivo == null)
                            ||
                            (dispositivo[i] != null &&
                                    dispositivo[i].equals(presa.dispositivo))) {
                        dispositivoSpinner.setSelection(i);
                        break;
                    }
                }
                dielettricoSwitch.setChecked(presa.dielettrico);

                break;
            case "A":
                // Under fornitura A a hardware scanner can fill the code; its reads arrive through
                // scannerResult.
                imagerScanner = new ImagerScanner(this, this);
                break;
        }

        // A form is embedded only for a positive punto_presa_form_id; the fragment gets the
        // presa's row id, its code and the form's id.
        if (configurazione.punto_presa_form_id != null && configurazione.punto_presa_form_id > 0) {
            formFragment = FormFragment.newInstance(presa.getId(), presa.punto_presa_id,
                    PuntoPresa.class, configurazione.ente_id,
                    CommonsDAO.getForm(configurazione.punto_presa_form_id).getId(), false);
            getSupportFragmentManager().beginTransaction().add(R.id.formContainer, formFragment).commit();
        }

        LogHelper.logActivityNavigation(PuntoPresaActivity.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code pairs with one start call in this class: 40001 for the barcode, 40002
        // for the map, 48001 for the camera.
        switch (requestCode) {
            case 40001:
                if (resultCode == RESULT_OK) {
                    // Puts the scanned text into the code field; it is still validated on save
                    // like typed input.
                    codicePresaText.setText(data.getStringExtra(QrCodeActivity.RESULT));
                }
                break;
            case 40002:
                if (resultCode == RESULT_OK) {
                    // Missing extras fall back to 0, which checkErrors treats as no position when
                    // manual GPS is required.
                    presa.latitudine = data.getDoubleExtra(MapActivity.ARG_TARGET_LATITUDE, 0);
                    presa.longitudine = data.getDoubleExtra(MapActivity.ARG_TARGET_LONGITUDE, 0);
                }
                break;
            case 48001:
                if (resultCode == RESULT_OK) {
                    File newPhoto = new File(data.getStringExtra(Camera2Activity.RESULT_FILE_PATH));
                    // tracciamo la foto come nuova e la aggiungiamo all'elenco
                    newPhotos.add(newPhoto);
                    // The adapter's item count drives the six-photo cap in onPhotoButtonClicked.
                    photosAdapter.add(newPhoto);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Only photos taken during this visit are removed; photos that were already in the folder
        // stay.
        for (File f : newPhotos)
            f.delete();
        super.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back on key release goes through onBackPressed so new photos are deleted; other keys go
        // to the scanner, and without one the event is not consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return imagerScanner != null && imagerScanner.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (imagerScanner != null)
            imagerScanner.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (imagerScanner != null)
            imagerScanner.onPause();
    }

    public void onBarCodeButtonClicked(View v) {
        Intent intent = new Intent(this, QrCodeActivity.class);
        startActivityForResult(intent, 40001);
    }

    public void onBackButtonClicked(View view) {
        onBackPressed();
    }

    public void onDeleteButtonClicked(View view) {
        // A presa can't be deleted while any of its punti erogazione has campo_collegato set; the
        // first such one shows an error and stops the deletion.
        final List<PuntoErogazione> puntiErogazione = PreseDAO.getPuntiErogazioneByPresaId(presa.punto_presa_id, null, false);
        for (PuntoErogazione pe : puntiErogazione) {
            if (pe.campo_collegato != null) {
                new AlertDialog.Builder(this)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage("Impossibile eliminare questo punto presa: " +
                                "alcuni dei suoi punti di erogazione sono già stati associati " +
                                "al corrispettivo contatore.")
                        .show();
                return;
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage("Sei sicuro di voler eliminare questo punto presa e tutti i suoi punti di erogazione?")
                .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                    // One timestamp is shared by the presa and all its punti erogazione, so the
                    // deletion is recorded as a single moment; modificato marks each row for sync.
                    Date dataOraCancellazione = new Date();
                    for (PuntoErogazione pe : puntiErogazione) {
                        // segniamo la cancellazione + da sincronizzare
                        pe.data_ora_cancellazione = dataOraCancellazione;
                        pe.modificato = true;
                        pe.save();
                    }

                    presa.data_ora_cancellazione = dataOraCancellazione;
                    presa.modificato = true;
                    presa.save();

                    Log.d(TAG, "Eliminazione punto presa con id: " + presa.punto_presa_id);

                    dialog.dismiss();
                    // Finishes without setResult, so the caller receives the default canceled
                    // result.
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> dialog.dismiss()).show();
    }

    public void onGpsButtonClicked(View view) {
        gpsError.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(this, MapActivity.class);
        // Non-zero saved coordinates are passed so the map opens on them; a 0 in either one leaves
        // the map without a target.
        if (presa != null && presa.latitudine != 0 && presa.longitudine != 0) {
            intent.putExtra(MapActivity.ARG_TARGET_LATITUDE, presa.latitudine);
            intent.putExtra(MapActivity.ARG_TARGET_LONGITUDE, presa.longitudine);
        }
        startActivityForResult(intent, 40002);
    }

    public void onPhotoButtonClicked(View view) {
        // Six photos at most, counting both those already saved and those just shot.
        if (photosAdapter.getItemCount() >= 6) {
            photosError.setVisibility(View.VISIBLE);
            photosError.setText("Hai raggiunto il numero massimo di foto disponibili.");
            return;
        }
        photosError.setVisibility(View.INVISIBLE);
        Intent cameraIntent = new Intent(this, Camera2Activity.class);
        // The extras ask the camera for a timestamp overlay and name the folder to write the photo
        // into.
        cameraIntent.putExtra(Camera2Activity.APPLY_TIMESTAMP_OVERLAY, true);
        cameraIntent.putExtra(Camera2Activity.PARAM_FOLDER, photosFolderName);
        startActivityForResult(cameraIntent, 48001);
    }

    public void onSaveButtonClicked(View view) {
        // Any failed check keeps the screen open with its errors shown.
        boolean error = checkErrors();

        if (error)
            return;

        // Only a presa without a code takes it from the field; an existing one keeps its code.
        if (JavaHelper.isNullOrEmpty(presa.punto_presa_id)) {
            presa.punto_presa_id = codicePresaText.getText().toString();
            // The folder is renamed after the code is assigned, so getPhotosFolderName is computed
            // on the updated presa.
            photosFolder.renameTo(AppContext.StorageEngine.getExternalDirectory(this,
                    presa.getPhotosFolderName()));

            // sostituisce l'eventuale presa già presente con lo stesso codice
            PuntoPresa presaEsistente = PreseDAO
                    .getPuntoPresaById(codicePresaText.getText().toString());
            // checkErrors has already rejected a code held by a presa that isn't cancelled, so any
            // row found here has a deletion time and is removed before the new one is saved.
            if (presaEsistente != null) {
                presaEsistente.delete();
            }

            LogHelper.logPuntoPresa(presa);
            GeaApplication.log.info(TAG + " Salvataggio nuovo punto presa con id: " + presa.punto_presa_id);
        }
        // Only fornitura G has these widgets; under A they stay null and are skipped.
        switch (configurazione.fornitura) {
            case "G":
                presa.dielettrico = dielettricoSwitch.isChecked();
                presa.dispositivo = (String) dispositivoSpinner.getSelectedItem();
                presa.catalogo_id = ((Catalogo) diametroSpinner.getSelectedItem()).catalogo_id;
                break;
        }

        // The save time and the device GPS fix are taken at every save, separately from the map
        // coordinates in latitudine and longitudine.
        presa.data_ora = new Date();
        presa.gps_accuratezza = AppContext.gpsHelper.getAccuracy();
        presa.gps_altitudine = AppContext.gpsHelper.getAltitude();
        presa.gps_latitudine = AppContext.gpsHelper.getLatitude();
        presa.gps_longitudine = AppContext.gpsHelper.getLongitude();
        presa.modificato = true;
        // Blank notes are stored as null rather than as whitespace.
        presa.note = noteText.getText().toString().trim().isEmpty() ? null : noteText.getText().toString().trim();
        presa.riapposizione = riapposizioneSwitch.isChecked();
        presa.save();

        // The form is saved after the presa and linked by its code, which for a new presa is only
        // known at this point.
        if (formFragment != null) {
            formFragment.setExternalEntityId(presa.punto_presa_id);
            formFragment.saveCurrentFragment();
        }

        // A new presa goes on to entering its punti erogazione, while this activity still finishes
        // with RESULT_OK.
        if (isNew) {
            Intent intent = new Intent(this, PuntoErogazioneActivity.class);
            intent.putExtra("punto_presa_id", presa.punto_presa_id);
            startActivity(intent);
        }

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Returns true when any check fails. All groups run so every error shows at once, but within
     * the code checks only the first failure is reported.
     */
    private boolean checkErrors() {
        boolean error = false;

        // Code checks apply only while the presa has no code, in this order: empty, used by a
        // presa that isn't cancelled, unknown fascetta when flag_fascette is set, and no full
        // match of regola_punto_presa_id as a regular expression.
        if (JavaHelper.isNullOrEmpty(presa.punto_presa_id)) {
            String userEnteredCode = codicePresaText.getText().toString();
            PuntoPresa presaEsistente = PreseDAO.getPuntoPresaById(userEnteredCode);
            if (userEnteredCode.isEmpty()) {
                codicePresaText.setError("Questo campo è obbligatorio.");
                error = true;
            } else if (presaEsistente != null && presaEsistente.data_ora_cancellazione == null) {
                codicePresaText.setError("Esiste già una presa con questo codice.");
                error = true;
            } else if (configurazione.flag_fascette && !PreseDAO.isFascettaAvailable(userEnteredCode, "P")) {
                codicePresaText.setError("Codice fascetta non riconosciuto.");
                error = true;
            } else if (!JavaHelper.isNullOrEmpty(configurazione.regola_punto_presa_id) &&
                    !codicePresaText.getText().toString().matches(configurazione.regola_punto_presa_id)) {
                codicePresaText.setError("Formato campo non corretto.");
                error = true;
            }
        }

        // With manual GPS required, a 0 in either coordinate counts as missing.
        if (configurazione.flag_gps_manuale &&
                (presa.latitudine == 0 || presa.longitudine == 0)) {
            gpsError.setVisibility(View.VISIBLE);
            gpsError.setText("La posizione GPS è obbligatoria");
            error = true;
        }

        // Counts every entry in the folder, so photos just shot count too; e.g. with
        // foto_punto_presa 2 and one file, the save is blocked.
        final File[] photos = photosFolder.listFiles();
        if (photos.length < configurazione.foto_punto_presa) {
            photosError.setVisibility(View.VISIBLE);
            photosError.setText(String.format("Sono necessarie almeno %d foto.", configurazione.foto_punto_presa));
            error = true;
        }

        // The form's own validation can also block saving.
        if (formFragment != null) {
            if (!formFragment.validateData()) {
                error = true;
            }
        }

        return error;
    }

    @Override
    public void scannerStarted(boolean success) {
    }

    @Override
    public void scannerStopped(boolean success) {
    }

    @Override
    public void scannerResult(String type, String symbology, final String barcode) {
        // A scanned code is used only while the presa has no code, and it is posted to the UI
        // thread before it touches the field.
        if (presa.punto_presa_id == null) {
            runOnUiThread(() -> codicePresaText.setText(barcode));
        }
    }
}
