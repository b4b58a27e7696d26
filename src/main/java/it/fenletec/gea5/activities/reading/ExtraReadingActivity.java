/*
 * Collects one LetturaExtra record from a form, up to three photos and a few configuration-driven
 * fragments, then validates it, stores it and closes. onCreate works out the contract, loads the
 * Ente and an optional source Lettura from the intent extras, creates a fresh LetturaExtra and
 * pre-fills its address fields. initView then binds the widgets and adds the fragments, which all
 * share that same LetturaExtra instance. Camera buttons launch Camera2Activity, and
 * onActivityResult fills the matching photo slot. The save button runs validateLettura, then
 * saveLettura, and only if both succeed leaves the screen.
 */
package it.fenletec.gea5.activities.reading;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.camera.Camera2Activity;
import it.fenletec.gea5.activities.reading.camera.PhotoPreviewActivity;
import it.fenletec.gea5.activities.reading.content.ReadingExtraContentCensimentoFragment;
import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.LetturaFoto;

import java.util.ArrayList;
import java.util.List;

public class ExtraReadingActivity extends AppCompatActivity {

    /**
     * Loaded from the ENTE_ID extra; onCreate and initView read ente.ente_id without a null check,
     * so callers must always supply that extra.
     */
    private Ente ente;
    /**
     * Contract whose extra_num_foto sets the minimum photo count in validateLettura; it stays null
     * when no ente id could be found, and then no minimum applies.
     */
    private Appalto mContract;
    /**
     * Optional source reading from the LETTURA_ID extra, used only to pre-fill address fields of
     * the new record.
     */
    private Lettura lettura;
    /**
     * The record being built; it is passed by reference to every added fragment, so their saved
     * values and this activity's field copies end up in the same object.
     */
    private LetturaExtra letturaExtra;
    /**
     * Intent extra keys that callers use to pass the database ids read in onCreate.
     */
    public static final String ENTE_ID = "ente_id";
    public static final String LETTURA_ID = "lettura_id";
    /**
     * Only field 1 of the five number fields feeds civico and is required; fields 2 to 4 map to
     * scala, interno and piano, while field 5 is bound but never read.
     */
    private EditText mEditTextLettura, mEditTextMatricola, mEditTextCalibro, mEditTextMensola, mEditTextCity, mEditTextCap, mEditTextAddress, mEditTextCifreContatore, mEditTextIsolato, mEditTextNumber1, mEditTextNumber2, mEditTextNumber3, mEditTextNumber4, mEditTextNumber5, mEditTextMessage;

    private ImageButton mButtonPhoto1Take, mButtonPhoto2Take, mButtonPhoto3Take;
    private ImageButton mButtonPhoto1View, mButtonPhoto2View, mButtonPhoto3View;
    private ImageButton mButtonPhoto1Delete, mButtonPhoto2Delete, mButtonPhoto3Delete;

    /**
     * One slot per photo button row; null means the slot is empty. onActivityResult fills a slot,
     * a delete click clears it, and validation and saving read all three.
     */
    private LetturaFoto mPhoto1;
    private LetturaFoto mPhoto2;
    private LetturaFoto mPhoto3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_new_lettura);
        Log.d("GEA_LOG_DEBUG", "EXTRA_READING");
        int enteId = 0;
        // The contract's ente id comes from the first entry of the shared reading list, falling
        // back to the current reading; when neither gives a positive id, mContract stays null.
        if (ReadingContext.listReadings != null && ReadingContext.listReadings.size() > 0) {
            enteId = ReadingContext.listReadings.get(0).ente_id;
        } else if (ReadingContext.getCurrentLettura() != null) {
            enteId = ReadingContext.getCurrentLettura().ente_id;
        }
        if (enteId > 0) {
            mContract = CommonsDAO.getAppaltoByEnteId(enteId);
        }
        Intent intent = getIntent();
        // Missing extras leave ente or lettura null; only lettura is null-checked below.
        if (intent.hasExtra(ENTE_ID)) {
            int enteIdExtra = intent.getIntExtra(ENTE_ID, 0);
            ente = Ente.load(Ente.class, enteIdExtra);
        }
        if (intent.hasExtra(LETTURA_ID)) {
            int letturaId = intent.getIntExtra(LETTURA_ID, 0);
            lettura = Lettura.load(Lettura.class, letturaId);
        }
        // A new, unsaved record on each creation; lettura_extra_id stays 0 until the first photo
        // arrives, and acc starts empty before the acc fragment can fill it.
        letturaExtra = new LetturaExtra();
        letturaExtra.ente_id = ente.ente_id;
        letturaExtra.acc = "";
        // Each address value is copied only when present and non-empty, so a blank source field
        // leaves the new record's field at its default.
        if (lettura != null) {
            if (lettura.codice_utente > 0) {
                letturaExtra.codice_utente = lettura.codice_utente;
            }
            if (lettura.indirizzo != null && !lettura.indirizzo.isEmpty()) {
                letturaExtra.indirizzo = lettura.indirizzo;
            }
            if (lettura.civico != null && !lettura.civico.isEmpty()) {
                letturaExtra.civico = lettura.civico;
            }
            if (lettura.localita != null && !lettura.localita.isEmpty()) {
                letturaExtra.localita = lettura.localita;
            }
            if (lettura.cap != null && !lettura.cap.isEmpty()) {
                letturaExtra.cap = lettura.cap;
            }
        }
        initView();
        // Puts the cursor on the reading field and opens the keyboard, while the message field's
        // IME action becomes Done because it is the last field typed in.
        mEditTextLettura.requestFocus();
        UIHelper.focusAndKeyboard(this, mEditTextLettura);
        mEditTextMessage.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    private void initView() {
        // The casts assume fragment_new_lettura provides every one of these ids; a missing view
        // would fail on the next use, not here.
        mEditTextLettura = (EditText) findViewById(R.id.content_lettura_value);
        mEditTextMatricola = (EditText) findViewById(R.id.content_matricola_value);
        mEditTextCalibro = (EditText) findViewById(R.id.content_calibro_value);
        mEditTextMensola = (EditText) findViewById(R.id.content_mensola_value);
        mEditTextCity = (EditText) findViewById(R.id.content_localita_value);
        mEditTextCap = (EditText) findViewById(R.id.content_cap_value);
        mEditTextAddress = (EditText) findViewById(R.id.content_address_value);
        mEditTextCifreContatore = (EditText) findViewById(R.id.content_cifre_value);
        mEditTextIsolato = (EditText) findViewById(R.id.content_isolato);
        mEditTextNumber1 = (EditText) findViewById(R.id.content_number_value_1);
        mEditTextNumber2 = (EditText) findViewById(R.id.content_number_value_2);
        mEditTextNumber3 = (EditText) findViewById(R.id.content_number_value_3);
        mEditTextNumber4 = (EditText) findViewById(R.id.content_number_value_4);
        mEditTextNumber5 = (EditText) findViewById(R.id.content_number_value_5);
        mEditTextMessage = (EditText) findViewById(R.id.content_message_value);
        // Mirrors onCreate's pre-fill into the widgets; civico goes into the first number field,
        // which saveLettura later reads back as civico.
        if (letturaExtra.indirizzo != null && !letturaExtra.indirizzo.isEmpty()) {
            mEditTextAddress.setText(letturaExtra.indirizzo);
        }
        if (letturaExtra.civico != null && !letturaExtra.civico.isEmpty()) {
            mEditTextNumber1.setText(letturaExtra.civico);
        }
        if (letturaExtra.localita != null && !letturaExtra.localita.isEmpty()) {
            mEditTextCity.setText(letturaExtra.localita);
        }
        if (letturaExtra.cap != null && !letturaExtra.cap.isEmpty()) {
            mEditTextCap.setText(letturaExtra.cap);
        }
        // setPhotoListener must run first because updatePhotoViewControls uses the button fields
        // it assigns; with all slots empty, every view and delete button starts hidden.
        setPhotoListener();
        updatePhotoViewControls();
        //aggiungo le classi per i dati assenti in readings
        ReadingConfigViewCensimento accViewConf = new ReadingConfigViewCensimento();
        // The acc fragment is always added and marked required; the locazione and marca fragments
        // are added only when the cache holds spinner entries for this ente, so an ente with no
        // entries never asks for them.
        accViewConf.Label = "acc";
        accViewConf.IsRequired = true;
        accViewConf.FieldName = "acc_nuova";
        ReadingExtraContentCensimentoFragment accView = ReadingExtraContentCensimentoFragment.newInstance(accViewConf);
        accView.lettura = letturaExtra;
        // Each add is its own committed transaction into the same container, so the fragments
        // appear in the order acc, locazione, marca.
        this.getSupportFragmentManager().beginTransaction().add(R.id.readingExtraContentContainer, accView).commit();
        if (!ReadingDataCache.getLocazioniForSpinner(ente.ente_id, "NO_DATA").isEmpty()) {
            ReadingConfigViewCensimento locViewConf = new ReadingConfigViewCensimento();
            locViewConf.Label = "locazione";
            locViewConf.IsRequired = true;
            locViewConf.FieldName = "locazione_nuova";
            ReadingExtraContentCensimentoFragment locView = ReadingExtraContentCensimentoFragment.newInstance(locViewConf);
            locView.lettura = letturaExtra;
            this.getSupportFragmentManager().beginTransaction().add(R.id.readingExtraContentContainer, locView).commit();
        }
        // The catalog category for marca comes from the field properties of marca_nuova, looked up
        // through this activity as context.
        if (!ReadingDataCache.getCataloghiForSpinner(ente.ente_id, ReadingHelper.getFieldProperties(this, "marca_nuova").CataloghiCategoria).isEmpty()) {
            ReadingConfigViewCensimento marViewConf = new ReadingConfigViewCensimento();
            marViewConf.Label = "marca";
            marViewConf.IsRequired = true;
            marViewConf.FieldName = "marca_nuova";
            ReadingExtraContentCensimentoFragment marView = ReadingExtraContentCensimentoFragment.newInstance(marViewConf);
            marView.lettura = letturaExtra;
            this.getSupportFragmentManager().beginTransaction().add(R.id.readingExtraContentContainer, marView).commit();
        }

        ImageButton saveButton = (ImageButton) findViewById(R.id.content_save);
        saveButton.setOnClickListener(mSaveListener);
    }

    /**
     * Copies every form value into letturaExtra, adds job ids, GPS position, photos and a
     * timestamp, then stores the record. It returns false without saving when no photo slot is
     * filled, and returns false after an alert when anything throws; true means
     * ReadingsDAO.saveLetturaExtra finished.
     */
    public boolean saveLettura() {
        try {
            letturaExtra.lettura = mEditTextLettura.getText().toString();
            letturaExtra.matricola = mEditTextMatricola.getText().toString();
            letturaExtra.portata = mEditTextCalibro.getText().toString();
            // Mensola and isolato share one column joined by a pipe, for example "M2" and "B"
            // become "M2|B", and two empty fields give "|".
            letturaExtra.extra = mEditTextMensola.getText().toString() + "|" + mEditTextIsolato.getText().toString();
            letturaExtra.localita = mEditTextCity.getText().toString();
            letturaExtra.cap = mEditTextCap.getText().toString();
            letturaExtra.indirizzo = mEditTextAddress.getText().toString();
            // Class is the calibre with one leading "G" removed, for example "G4" becomes "4",
            // while "15" stays "15".
            letturaExtra.classe = (mEditTextCalibro.getText().toString() == null ? "" : (mEditTextCalibro.getText().toString().startsWith("G") ? mEditTextCalibro.getText().toString().substring(1) : mEditTextCalibro.getText().toString()));
            letturaExtra.cifre = mEditTextCifreContatore.getText().toString();
            letturaExtra.civico = mEditTextNumber1.getText().toString();
            letturaExtra.scala = mEditTextNumber2.getText().toString();
            letturaExtra.interno = mEditTextNumber3.getText().toString();
            letturaExtra.piano = mEditTextNumber4.getText().toString();
            letturaExtra.nota = mEditTextMessage.getText().toString();
            // The terminal number comes from the logged-in reader held in AppContext, so a reader
            // must be set before saving.
            letturaExtra.terminale = AppContext.Letturista.letturista_numero;
            // Job, contract, progressive and sequence ids are taken from the current reading only
            // when one exists; otherwise they keep their defaults.
            if (ReadingContext.getCurrentLettura() != null) {
                letturaExtra.lavorazione_id = ReadingContext.getCurrentLettura().lavorazione_id;
                letturaExtra.appalto_id = ReadingContext.getCurrentLettura().appalto_id;
                letturaExtra.progressivo = ReadingContext.getCurrentLettura().progressivo;
                letturaExtra.sequenza = ReadingContext.getCurrentLettura().sequenza;
            }
            //gps
            if (letturaExtra.latitudine == null || letturaExtra.latitudine.length() == 0) {
                // Coordinates are taken only while latitudine is empty, so a save repeated after a
                // failure keeps the position from the first attempt; longitudine is set alongside
                // and is not checked separately.
                letturaExtra.latitudine = String.valueOf(AppContext.gpsHelper.getLatitude());
                letturaExtra.longitudine = String.valueOf(AppContext.gpsHelper.getLongitude());
            }
            // With no photo in any slot nothing is stored and no message is shown here, so the
            // caller simply stays on the form.
            if (mPhoto1 == null && mPhoto2 == null && mPhoto3 == null) {
                return false;
            } else {
                if (letturaExtra.Fotos == null) {
                    letturaExtra.Fotos = new ArrayList<LetturaFoto>();
                }
                // A save retried after a failure starts from an empty list, not from the last try's.
                letturaExtra.Fotos.clear();
                // Photos are added in slot order 1, 2, 3, and each filled slot also sets its own
                // flag_foto field to 1.
                if (mPhoto1 != null) {
                    letturaExtra.Fotos.add(mPhoto1);
                    letturaExtra.flag_foto_1 = 1;
                }
                if (mPhoto2 != null) {
                    letturaExtra.Fotos.add(mPhoto2);
                    letturaExtra.flag_foto_2 = 1;
                }
                if (mPhoto3 != null) {
                    letturaExtra.Fotos.add(mPhoto3);
                    letturaExtra.flag_foto_3 = 1;
                }
            }
            // Date and time are stamped at save time, not when the form was opened.
            letturaExtra.data_lettura = JavaHelper.getDateAsString();
            letturaExtra.ora_lettura = JavaHelper.getCurrentTimeString();
            ReadingsDAO.saveLetturaExtra(letturaExtra);
            return true;
        } catch (Exception exc) {
            logException(exc, UIHelper.MessageTypes.Alert);
            return false;
        }
    }

    /**
     * Checks run in a fixed order: reading, matricola, calibre, place, cap, address, first number,
     * digit count, photo count, then the fragments. The first failure shows its own warning and
     * returns false, so the user sees one problem at a time; an exception also gives false.
     */
    private boolean validateLettura() {
        try {
            if (JavaHelper.isNullOrEmpty(mEditTextLettura.getText().toString())) {
                UIHelper.showWarningAlert(this, getString(R.string.reading_error_no_reading));
                return false;
            }
            if (JavaHelper.isNullOrEmpty(mEditTextMatricola.getText().toString())) {
                UIHelper.showWarningAlert(this, getString(R.string.reading_error_no_matricola));
                return false;
            }
            if (JavaHelper.isNullOrEmpty(mEditTextCalibro.getText().toString())) {
                UIHelper.showWarningAlert(this, getString(R.string.reading_error_no_calibro));
                return false;
            }
            if (JavaHelper.isNullOrEmpty(mEditTextCity.getText().toString())) {
                UIHelper.showWarningAlert(this, getString(R.string.reading_error_no_place));
                return false;
            }
            if (JavaHelper.isNullOrEmpty(mEditTextCap.getText().toString())) {
                UIHelper.showWarningAlert(this, getString(R.string.reading_error_no_cap));
                return false;
            }
            if (JavaHelper.isNullOrEmpty(mEditTextAddress.getText().toString())) {
                UIHelper.showWarningAlert(this, getString(R.string.reading_error_no_address));
                return false;
            }
            if (JavaHelper.isNullOrEmpty(mEditTextNumber1.getText().toString())) {
                UIHelper.showWarningAlert(this, getString(R.string.reading_error_no_number));
                return false;
            }
            // Digit count is optional, but when filled it may have at most three characters, for
            // example "123" passes and "1234" fails.
            if (!JavaHelper.isNullOrEmpty(mEditTextCifreContatore.getText().toString()) && mEditTextCifreContatore.getText().toString().length() > 3) {
                UIHelper.showWarningAlert(this, getString(R.string.reading_error_cifre_contatore));
                return false;
            }
            //Numero foto obbligatorie
            int tFotos = 0;
            if (mPhoto1 != null) {
                tFotos++;
            }
            if (mPhoto2 != null) {
                tFotos++;
            }
            if (mPhoto3 != null) {
                tFotos++;
            }
            // For example, a contract requiring 2 photos with only slot 3 filled gives tFotos 1,
            // so the alert is shown.
            if (mContract != null && mContract.extra_num_foto > tFotos) {
                UIHelper.showWarningAlert(this, getString(R.string.reading_error_no_photo));
                return false;
            }
            //eseguo la validazione di ogni fragment lettura che ha questo dato generato da una configurazione
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            // Every ReadingExtraBaseFragment first saves its input into the shared record and then
            // validates it; the loop stops at the first invalid one, so later fragments are not
            // saved on that attempt.
            for (Fragment singleFragment : fragmentList) {
                if (singleFragment instanceof ReadingExtraBaseFragment) {
                    ((ReadingExtraBaseFragment) singleFragment).saveCurrentFragment();
                    if (((ReadingExtraBaseFragment) singleFragment).validateData() == false) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception exc) {
            logException(exc, UIHelper.MessageTypes.Alert);
        }
        return false;
    }

    /**
     * Closes the screen only after validation and storage both succeed; any failure leaves the
     * form open with its data so the user can correct it and press save again.
     */
    public void saveAndConfirmLettura() {
        try {
            if (validateLettura() == false) {
                return;
            }
            //eseguo il salvataggio finale
            if (!saveLettura()) {
                return;
            }
            GeaApplication.log.info("GEA_LOG_DEBUG EXTRA done , save lettura done");
            // Logging happens only after the record is stored, so it reflects the final values,
            // including date, time and photos.
            LogHelper.logLetturaExtra(letturaExtra);
            //chiude l'activity
            onBackPressed();
        } catch (Exception exc) {
            logException(exc, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Save button handler; all its work happens in saveAndConfirmLettura.
     */
    private View.OnClickListener mSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveAndConfirmLettura();
        }
    };

    /**
     * Each photo row is its own included layout, so the buttons are looked up inside their row;
     * slot 1 uses unsuffixed ids while slots 2 and 3 use ids ending in 2 and 3. All nine buttons
     * share one listener that dispatches by id.
     */
    private void setPhotoListener() {
        LinearLayout layoutPhoto1 = (LinearLayout) findViewById(R.id.layout_content_photo_1);
        LinearLayout layoutPhoto2 = (LinearLayout) findViewById(R.id.layout_content_photo_2);
        LinearLayout layoutPhoto3 = (LinearLayout) findViewById(R.id.layout_content_photo_3);
        mButtonPhoto1Take = (ImageButton) layoutPhoto1.findViewById(R.id.contentReadPhotoBtnCamera);
        mButtonPhoto1View = (ImageButton) layoutPhoto1.findViewById(R.id.contentReadPhotoBtnView);
        mButtonPhoto1Delete = (ImageButton) layoutPhoto1.findViewById(R.id.contentReadPhotoBtnDelete);
        mButtonPhoto2Take = (ImageButton) layoutPhoto2.findViewById(R.id.contentReadPhotoBtnCamera2);
        mButtonPhoto2View = (ImageButton) layoutPhoto2.findViewById(R.id.contentReadPhotoBtnView2);
        mButtonPhoto2Delete = (ImageButton) layoutPhoto2.findViewById(R.id.contentReadPhotoBtnDelete2);
        mButtonPhoto3Take = (ImageButton) layoutPhoto3.findViewById(R.id.contentReadPhotoBtnCamera3);
        mButtonPhoto3View = (ImageButton) layoutPhoto3.findViewById(R.id.contentReadPhotoBtnView3);
        mButtonPhoto3Delete = (ImageButton) layoutPhoto3.findViewById(R.id.contentReadPhotoBtnDelete3);
        mButtonPhoto1Take.setOnClickListener(mPhotoClickListener);
        mButtonPhoto1View.setOnClickListener(mPhotoClickListener);
        mButtonPhoto1Delete.setOnClickListener(mPhotoClickListener);
        mButtonPhoto2Take.setOnClickListener(mPhotoClickListener);
        mButtonPhoto2View.setOnClickListener(mPhotoClickListener);
        mButtonPhoto2Delete.setOnClickListener(mPhotoClickListener);
        mButtonPhoto3Take.setOnClickListener(mPhotoClickListener);
        mButtonPhoto3View.setOnClickListener(mPhotoClickListener);
        mButtonPhoto3Delete.setOnClickListener(mPhotoClickListener);
    }

    /**
     * View and delete buttons are shown only for filled slots; the take buttons are not changed
     * here and stay available for every slot.
     */
    private void updatePhotoViewControls() {
        mButtonPhoto1View.setVisibility(mPhoto1 != null ? View.VISIBLE : View.GONE);
        mButtonPhoto1Delete.setVisibility(mPhoto1 != null ? View.VISIBLE : View.GONE);
        mButtonPhoto2View.setVisibility(mPhoto2 != null ? View.VISIBLE : View.GONE);
        mButtonPhoto2Delete.setVisibility(mPhoto2 != null ? View.VISIBLE : View.GONE);
        mButtonPhoto3View.setVisibility(mPhoto3 != null ? View.VISIBLE : View.GONE);
        mButtonPhoto3Delete.setVisibility(mPhoto3 != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Dispatch compares the clicked id with each button's id: view buttons are checked first, then
     * delete, then take, so an id that matched none of the nine would be ignored.
     */
    private View.OnClickListener mPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View viewClicked) {
            if (viewClicked.getId() == mButtonPhoto1View.getId() || viewClicked.getId() == mButtonPhoto2View.getId() || viewClicked.getId() == mButtonPhoto3View.getId()) {
                photoBtnViewClick(viewClicked);
            } else if (viewClicked.getId() == mButtonPhoto1Delete.getId() || viewClicked.getId() == mButtonPhoto2Delete.getId() || viewClicked.getId() == mButtonPhoto3Delete.getId()) {
                photoBtnDeleteClick(viewClicked);
            } else if (viewClicked.getId() == mButtonPhoto1Take.getId() || viewClicked.getId() == mButtonPhoto2Take.getId() || viewClicked.getId() == mButtonPhoto3Take.getId()) {
                photoBtnCameraClick(viewClicked);
            }
        }
    };

    /**
     * Deleting only clears the in-memory slot and refreshes the buttons; this method does not
     * touch the photo file.
     */
    private void photoBtnDeleteClick(View viewClicked) {
        try {
            if (viewClicked.getId() == mButtonPhoto1Delete.getId()) {
                mPhoto1 = null;
            } else if (viewClicked.getId() == mButtonPhoto2Delete.getId()) {
                mPhoto2 = null;
            } else if (viewClicked.getId() == mButtonPhoto3Delete.getId()) {
                mPhoto3 = null;
            }
            updatePhotoViewControls();
        } catch (Exception exc) {
            logException(exc, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Opens the preview for the slot's stored file path; a click on an empty slot does nothing.
     */
    private void photoBtnViewClick(View viewClicked) {
        try {
            LetturaFoto currentPhoto = null;
            if (viewClicked.getId() == mButtonPhoto1View.getId()) {
                currentPhoto = mPhoto1;
            } else if (viewClicked.getId() == mButtonPhoto2View.getId()) {
                currentPhoto = mPhoto2;
            } else if (viewClicked.getId() == mButtonPhoto3View.getId()) {
                currentPhoto = mPhoto3;
            }
            if (currentPhoto != null) {
                Intent photoPreviewIntent = new Intent(this, PhotoPreviewActivity.class);
                photoPreviewIntent.putExtra("title", "");
                photoPreviewIntent.putExtra("filepath", currentPhoto.percorso_file);
                startActivity(photoPreviewIntent);
            }
        } catch (Exception exc) {
            logException(exc, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * The matricola must be filled before a photo can be taken, because both the camera title and
     * the file name are built from it.
     */
    private void photoBtnCameraClick(View viewClicked) {
        if (JavaHelper.isNullOrEmpty(mEditTextMatricola.getText().toString())) {
            UIHelper.showWarningAlert(this, getString(R.string.reading_error_no_matricola_before_photo));
            return;
        }
        try {
            // Maps the pressed button to slot 1, 2 or 3; the index travels to the camera as
            // callerid and comes back in the result, telling onActivityResult which slot to fill.
            int indiceFoto = 0;
            if (viewClicked.getId() == mButtonPhoto1Take.getId()) {
                indiceFoto = 1;
            } else if (viewClicked.getId() == mButtonPhoto2Take.getId()) {
                indiceFoto = 2;
            } else if (viewClicked.getId() == mButtonPhoto3Take.getId()) {
                indiceFoto = 3;
            }
            // Stored on the record before the file name is built, so getPhotoFileNameExtra sees
            // the current matricola.
            letturaExtra.matricola = mEditTextMatricola.getText().toString();
            Intent intent = new Intent(this, Camera2Activity.class);
            Log.d("LOG_READING_CONTENT", "PHOTO BUTTON CLICKED");
            intent.putExtra("previewonly", false);
            // For example, matricola "A123" and slot 2 give the title "extra_lettureA123_2".
            intent.putExtra("title", "extra_letture" + letturaExtra.matricola + "_" + indiceFoto);
            intent.putExtra("photores", 0);
            intent.putExtra("callerid", indiceFoto);
            intent.putExtra("filename", ReadingHelper.getPhotoFileNameExtra(letturaExtra, indiceFoto));
            intent.putExtra("addtimestampoverlay", true);
            // The request code must match the value checked in onActivityResult, otherwise the
            // returned photo would be ignored.
            startActivityForResult(intent, 48001);
        } catch (Exception exc) {
            logException(exc, UIHelper.MessageTypes.Alert);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Only handles successful results from the camera request that carry data; cancelled or
        // empty results leave every slot unchanged.
        if (requestCode == 48001 && result != null && resultCode == Activity.RESULT_OK) {
            try {
                String filePath = result.getStringExtra("filePath");
                // A missing callerid gives 0, which matches no case in the switch below, so the
                // photo is checked but put in no slot.
                int indiceFoto = result.getIntExtra("callerid", 0);
                // photos of 5 KB or less are treated as failed shots
                if (UtilityHelper.checkExistsFile(this, filePath) && UtilityHelper.getSizeFile(this, filePath) > 5120L) {
                    LetturaFoto newPhoto = new LetturaFoto();
                    //foto id
                    newPhoto.foto_id = System.currentTimeMillis();
                    // The record gets its id on the first accepted photo and keeps it, so every
                    // photo of this record points to the same lettura_id; the int cast keeps only
                    // the low 32 bits of the millisecond time, so the value can be negative.
                    if (letturaExtra.lettura_extra_id == 0) {
                        letturaExtra.lettura_extra_id = (int) System.currentTimeMillis();
                    }
                    newPhoto.lettura_id = letturaExtra.lettura_extra_id;
                    newPhoto.nome_file = result.getStringExtra("fileName");
                    newPhoto.percorso_file = result.getStringExtra("filePath");
                    Log.d("GEA_LOG_DEBUG", "photo saved, path " + newPhoto.percorso_file + " and name= " + newPhoto.nome_file);
                    newPhoto.indice_foto = indiceFoto;
                    // A new photo replaces whatever the slot held before, so retaking a shot
                    // overwrites the previous one.
                    switch (indiceFoto) {
                        case 1:
                            mPhoto1 = newPhoto;
                            break;
                        case 2:
                            mPhoto2 = newPhoto;
                            break;
                        case 3:
                            mPhoto3 = newPhoto;
                            break;
                    }
                    updatePhotoViewControls();
                }
                else {
                    // Missing or too-small files leave the slot as it was and ask the user to take
                    // the photo again.
                    UIHelper.showMessage(this, getResources().getString(R.string.alert_photo_redo_title), getResources().getString(R.string.alert_photo_redo_text));
                }
            } catch (Exception exc) {
                logException(exc, UIHelper.MessageTypes.Alert);
            }
        }
    }

    protected void logException(Exception exc) {
        logException(exc, UIHelper.MessageTypes.None);
    }

    /**
     * Both overloads pass this activity as context to UIHelper.logException, and the type decides
     * which message kind goes with the logged exception.
     */
    protected void logException(Exception exc, UIHelper.MessageTypes type) {
        UIHelper.logException(this, exc, type);
    }

}
