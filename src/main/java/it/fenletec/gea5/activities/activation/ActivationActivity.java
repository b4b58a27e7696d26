/*
 * Activates this device in a fixed chain: activate() checks three fields, signs in to Firebase
 * with the build's configured account, and reads the companyCodes document whose id is the typed
 * activation code. The stored Dispositivo built from that document is then loaded into
 * AppContext.Dispositivo, and AuthenticatorTask checks the user's credentials through RestClient.
 * On success, activationOnClientSide() calls the activation endpoint on that Dispositivo's
 * rest_server, keeps the first returned Letturista as the only stored one, and ends with
 * RESULT_OK. The order matters, because the REST step reads AppContext.Dispositivo, which only the
 * Firestore step fills in. Every failure path hides the loading indicator and sets
 * pref_first_activation to false.
 */
package it.fenletec.gea5.activities.activation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.rest.ActivationService;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.entities.ApiResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class ActivationActivity extends BaseActivity {

    Logger log = LoggerFactory.getLogger(ActivationActivity.class);

    private EditText usernameEditText;
    private EditText passwordEditText;
    private EditText activationCodeEditText;

    /**
     * Used only to timestamp the START, CALL START, CALL END and END debug lines, to the
     * millisecond, so each step's duration can be read from the log.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    // =======================================================
    // ACTIVITY LIFECYCLE
    // =======================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.activity_activation_complete);

        activationCodeEditText = findViewById(R.id.activation_code_edittext);
        usernameEditText = findViewById(R.id.username_edittext);
        passwordEditText = findViewById(R.id.password_edittext);

        // Add text change watchers to reset error messages
        addTextWatcher(activationCodeEditText);
        // Each watcher clears its own field's error as soon as the text changes, so the "required"
        // marks set by activate() go away while typing.
        addTextWatcher(usernameEditText);
        addTextWatcher(passwordEditText);

        // Enter or D-pad centre on the password field starts activation only when the activation
        // code is non-empty; returning true consumes the key-down even when nothing starts.
        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Unlike the button, an empty activation code here starts nothing and marks no
                    // field as missing.
                    if (activationCodeEditText.getText().length() > 0) {
                        activate();
                    }
                    return true;
                }
                return false;
            }
        });

        // Fill activation info
        textViewSetString(R.id.activationTxtUID, AppContext.DeviceUUID);
        // Before the first successful activation AppContext.Dispositivo can be null, so a
        // placeholder is shown instead of an id.
        if (AppContext.Dispositivo != null) {
            textViewSetString(R.id.activationTxtDispositivoId, String.valueOf(AppContext.Dispositivo.dispositivo_id));
        } else {
            textViewSetString(R.id.activationTxtDispositivoId, "???");
        }

        LogHelper.logActivityNavigation(ActivationActivity.class);
    }

    // =======================================================
    // EVENTS
    // =======================================================

    private void addTextWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only clears the error; the text itself is left untouched.
                editText.setError(null);
            }
        });
    }

    /**
     * Left empty so the back key cannot leave the screen; the activity closes only through
     * finish() in showActivationMessage().
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    // =======================================================
    // BUTTONS
    // =======================================================

    /**
     * Called when activate button is clicked.
     *
     * @param view The view object that originated the event.
     */
    public void onActivateButtonClicked(View view) {
        // The button and the Enter key share the same validation and flow.
        activate();
    }

    // =======================================================
    // METHODS
    // =======================================================

    // Authenticates the user, then activates the device on success
    private class AuthenticatorTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Read on the UI thread in onPreExecute, so doInBackground never touches the views.
         */
        private String username;
        private String password;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            username = usernameEditText.getText().toString();
            password = passwordEditText.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return RestClient.authenticate(ActivationActivity.this, username, password);
        }

        @Override
        protected void onPostExecute(Boolean authOk) {
            super.onPostExecute(authOk);
            // A null result is treated like false, which avoids unboxing a null Boolean.
            if (authOk != null && authOk) {
                // On success the loading indicator stays up; the REST callbacks in
                // activationOnClientSide() hide it.
                activationOnClientSide();
            } else {
                Toast.makeText(ActivationActivity.this, "Username o password errati.", Toast.LENGTH_LONG).show();
                hideLoading();
            }
        }
    }

    private void showActivationMessage(String pincode) {
        // With a pin, the result is set and the activity finishes only after the user dismisses
        // the dialog; with a null or empty pin, it finishes at once. Both paths return RESULT_OK
        // with an empty Intent.
        if (!JavaHelper.isNullOrEmpty(pincode)) {
            String message = getString(R.string.activate_msg_success, pincode);
            showMessage("", message, android.R.drawable.ic_dialog_info,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setResult(Activity.RESULT_OK, new Intent());
                            finish();
                        }
                    });
        } else {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
    }

    public void activate() {
        // All three checks run before returning, so every empty field gets its own error at the
        // same time.
        boolean errore = false;

        // Verify that fields are correctly filled
        if (activationCodeEditText.getText().length() == 0) {
            errore = true;
            activationCodeEditText.setError("Questo campo è obbligatorio");
        }
        if (usernameEditText.getText().length() == 0) {
            errore = true;
            usernameEditText.setError("Questo campo è obbligatorio");
        }
        if (passwordEditText.getText().length() == 0) {
            errore = true;
            passwordEditText.setError("Questo campo è obbligatorio");
        }
        if (errore) return;

        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        showLoading(getString(R.string.activate_checking_message));

        // Get activation params from Firebase Firestore
        final String companyCode = activationCodeEditText.getText().toString();
        // Saved before any network call, so the typed code stays in preferences even when
        // activation later fails.
        UtilityHelper.saveToPreferences(this, "PREF_KEY_COMPANY_CODE", companyCode);

        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        FirebaseAuth.getInstance()
                .signInWithEmailAndPassword(BuildConfig.GEA_FIREBASE_USER, BuildConfig.GEA_FIREBASE_PASS)
                .addOnCompleteListener(authTask -> {
                    // A failed sign-in ends the flow here; Firestore is never queried.
                    if (!authTask.isSuccessful()) {
                        log.error("{} Firebase sign-in error {}", getClass().getSimpleName(),
                                authTask.getException() != null ? authTask.getException().getMessage() : "null");
                        onActivationFailed(getString(R.string.activate_send_code_failed));
                        return;
                    }
                    // The activation code is used verbatim as the document id.
                    FirebaseFirestore.getInstance()
                            .collection("companyCodes")
                            .document(companyCode)
                            .get()
                            .addOnSuccessListener(snapshot -> {
                                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                                // A missing document gives the same message as a failed sign-in.
                                if (snapshot == null || !snapshot.exists()) {
                                    log.debug("{} companyCode non trovato: {}", getClass().getSimpleName(), companyCode);
                                    onActivationFailed(getString(R.string.activate_send_code_failed));
                                    return;
                                }
                                // Fields absent from the document fall back to the defaults in
                                // asInt; a document with no id yields dispositivo_id 0, and 0 is
                                // then the id reloaded below.
                                Dispositivo dispositivo = dispositivoFromSnapshot(snapshot);
                                CommonsDAO.createOrUpdateDispositivo(dispositivo);
                                // The stored row is reloaded by id and published globally;
                                // activationOnClientSide() later takes rest_server from this
                                // object.
                                AppContext.Dispositivo = Dispositivo.load(Dispositivo.class, dispositivo.dispositivo_id);
                                // The thread-pool executor runs this task in parallel with any
                                // other AsyncTasks instead of queuing it behind them; the empty
                                // Void array fills the varargs.
                                new AuthenticatorTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                            })
                            .addOnFailureListener(e -> {
                                log.error("{} Firestore read error {}", getClass().getSimpleName(), e.getMessage());
                                onActivationFailed(getString(R.string.activate_send_failed) + "\n" + e.getMessage());
                            });
                });
    }

    /**
     * Handle failures coming from the Firebase Auth / Firestore branch of the
     * activation flow.
     */
    private void onActivationFailed(String reason) {
        // Covers only the Firebase and Firestore failures; the company code saved earlier stays in
        // preferences.
        hideLoading();
        UtilityHelper.saveToPreferences(this, "pref_first_activation", false);
        UIHelper.showWarningAlert(this, reason);
    }

    /**
     * Build a fully-populated Dispositivo entity from a Firestore document snapshot.
     */
    private Dispositivo dispositivoFromSnapshot(DocumentSnapshot s) {
        // Firestore returns null for absent fields: string fields stay null, and numeric ones get
        // the default given to asInt.
        Dispositivo d = new Dispositivo();
        d.dispositivo_id       = asInt(s.getLong("id"), 0);
        // The uid comes from this device, not from the document.
        d.uid                  = AppContext.DeviceUUID;
        // attivo defaults to 1, unlike the other numeric fields, so a document without it still
        // marks the device active.
        d.attivo               = asInt(s.getLong("attivo"), 1);
        d.note                 = s.getString("note");
        d.pin_sblocco          = s.getString("pin_sblocco");
        d.azienda_id           = asInt(s.getLong("azienda_id"), 0);
        d.azienda_desc         = s.getString("azienda_desc");
        d.sede_id              = asInt(s.getLong("sede_id"), 0);
        d.sede_desc            = s.getString("sede_desc");
        d.rest_server          = s.getString("rest_server");
        d.ftp_server           = s.getString("ftp_server");
        d.crash_report_server  = s.getString("crash_report_server");
        d.update_server        = s.getString("update_server");
        d.activation_server    = s.getString("activation_server");
        d.vpn                  = asInt(s.getLong("vpn"), 0);
        d.oauth2_flag          = asInt(s.getLong("oauth2_flag"), 0);
        d.oauth2_client        = s.getString("oauth2_client");
        d.oauth2_client_id     = s.getString("oauth2_client_id");
        d.oauth2_client_secret = s.getString("oauth2_client_secret");
        return d;
    }

    private static int asInt(Long v, int def) {
        // Keeps only the low 32 bits of the long, so 4294967297L becomes 1, while null gives def.
        return v != null ? v.intValue() : def;
    }

    /**
     * Activate device with this uid and get letturista info.
     */
    private void activationOnClientSide() {
        // Catches exceptions thrown while building the service or enqueueing the call, such as a
        // null AppContext.Dispositivo; errors after enqueue arrive through onFailure instead.
        try {
            log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

            // Init REST service
            ActivationService activationService = RestClient.getServiceLog(this, AppContext.Dispositivo.rest_server, ActivationService.class, true);

            // Make REST call async
            log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            Call<ApiResponse<List<Letturista>>> call = activationService.activateDeviceClient();
            call.enqueue(new Callback<ApiResponse<List<Letturista>>>() {
                @EverythingIsNonNull
                @Override
                public void onResponse(Call<ApiResponse<List<Letturista>>> call, Response<ApiResponse<List<Letturista>>> response) {
                    log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                    log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                    // Ripristina activity al termine della chiamata
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();

                            // Gets the data from the response
                            ApiResponse<List<Letturista>> data = response.body();

                            // Check response
                            if (response.isSuccessful() && data != null && data.data != null && !data.data.isEmpty()) {
                                Letturista letturista = data.data.get(0);
                                Toast.makeText(ActivationActivity.this, getString(R.string.activate_send_success), Toast.LENGTH_LONG).show();
                                // Set to true only here; every other outcome stores false.
                                UtilityHelper.saveToPreferences(ActivationActivity.this, "pref_first_activation", true);

                                // Delete previous USER Info
                                CommonsDAO.clearTable(Letturista.class);

                                // Persists new USER Info
                                CommonsDAO.createOrUpdate(letturista);
                                AppContext.Letturista = letturista;

                                // Show pin code if present
                                showActivationMessage(letturista.pin_sblocco);
                            } else {
                                // The activity stays open here, so the user can try again with the
                                // same or different input.
                                GeaApplication.log.info("ActivationActivity Error in activation: {}", response.toString());
                                UIHelper.showWarningAlert(ActivationActivity.this, getString(R.string.activate_send_code_failed));
                                UtilityHelper.saveToPreferences(ActivationActivity.this, "pref_first_activation", false);
                            }

                            log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                        }
                    });

                }

                @EverythingIsNonNull
                @Override
                public void onFailure(Call<ApiResponse<List<Letturista>>> call, Throwable t) {
                    // A network or conversion failure shows a short toast rather than the warning
                    // alert used for a bad response.
                    log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                    log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());

                    // Ripristina activity al termine della chiamata
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();

                            UtilityHelper.saveToPreferences(ActivationActivity.this, "pref_first_activation", false);
                            GeaApplication.log.info("GEA_LOG_DEBUG Error activateDevice in activateBtnResendActivationClick: {}", t.getMessage());
                            Toast.makeText(ActivationActivity.this, getString(R.string.activate_send_failed), Toast.LENGTH_LONG).show();
                        }
                    });

                    // Logged from the callback thread, so it may appear before the posted Runnable
                    // has run.
                    log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                }
            });

        } catch (Exception err) {
            logException(err, UIHelper.MessageTypes.Alert);
            hideLoading();
        }
    }
}
