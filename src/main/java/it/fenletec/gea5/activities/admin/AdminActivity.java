/*
 * An admin screen that checks the REST server can be reached before it offers a full data resync,
 * then runs the resync as one ordered list of tasks inside a TasksProgressDialog. After that
 * dialog closes, the tracker job, the GPS registration and the app update check are run again.
 * Changing the terminal number and opening the query screen both go through a password dialog. The
 * id of the tapped button is stored in mButtonChosen, and the listener callback onButtonPositive
 * later reads it to pick the action.
 */
package it.fenletec.gea5.activities.admin;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.message.MessagesActivity;
import it.fenletec.gea5.activities.query.QueryActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.TrackerHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UpdateHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.custom_view.TasksProgressDialog;
import it.fenletec.gea5.logger.ActionType;
import it.fenletec.gea5.rest.tasks.AbortedTask;
import it.fenletec.gea5.rest.tasks.AlertTask;
import it.fenletec.gea5.rest.tasks.AppaltiTask;
import it.fenletec.gea5.rest.tasks.BaseTask;
import it.fenletec.gea5.rest.tasks.CarichiTerminaliTask;
import it.fenletec.gea5.rest.tasks.CataloghiTask;
import it.fenletec.gea5.rest.tasks.CategorieCataloghiTask;
import it.fenletec.gea5.rest.tasks.ClearTask;
import it.fenletec.gea5.rest.tasks.ConfigurazioniCensimentoPreseTask;
import it.fenletec.gea5.rest.tasks.ConfigurazioniTask;
import it.fenletec.gea5.rest.tasks.ContatoriTask;
import it.fenletec.gea5.rest.tasks.DiagnosticheTask;
import it.fenletec.gea5.rest.tasks.EntiTask;
import it.fenletec.gea5.rest.tasks.FascetteTask;
import it.fenletec.gea5.rest.tasks.FcmTokenTask;
import it.fenletec.gea5.rest.tasks.FormTask;
import it.fenletec.gea5.rest.tasks.LavorazioniTask;
import it.fenletec.gea5.rest.tasks.LettureExtraTask;
import it.fenletec.gea5.rest.tasks.LettureTask;
import it.fenletec.gea5.rest.tasks.LetturistaTask;
import it.fenletec.gea5.rest.tasks.LocazioniTask;
import it.fenletec.gea5.rest.tasks.LoggerVersionAppTask;
import it.fenletec.gea5.rest.tasks.MagazzinoConsumabiliTask;
import it.fenletec.gea5.rest.tasks.MagazzinoTask;
import it.fenletec.gea5.rest.tasks.MessaggiTask;
import it.fenletec.gea5.rest.tasks.NumeroTerminaleTask;
import it.fenletec.gea5.rest.tasks.OperazioniTask;
import it.fenletec.gea5.rest.tasks.PuntiPresaTask;
import it.fenletec.gea5.rest.tasks.RegisterTask;
import it.fenletec.gea5.rest.tasks.SegnalazioniTask;
import it.fenletec.gea5.rest.tasks.SnifferTask;
import it.fenletec.gea5.rest.tasks.SottoSegnalazioniTask;
import it.fenletec.gea5.rest.tasks.SystemTask;
import it.fenletec.gea5.rest.tasks.TipiRilevazioneTask;
import it.fenletec.gea5.rest.tasks.UpdateMagazzinoTask;
import it.fenletec.gea5.rest.tasks.UploadAttivitaTask;
import it.fenletec.gea5.rest.tasks.UploadPuntiPresaTask;
import it.fenletec.gea5.rest.tasks.status.CompletedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements AlertDialogListener so that the password dialog built by UtilityHelper can call back
 * into this activity. Only the positive callback does anything, and what it does depends on
 * mButtonChosen.
 */
public class AdminActivity extends BaseActivity implements UtilityHelper.AlertDialogListener {

    /**
     * A new executor is created on each checkSyncAdmin call and shut down right after its single
     * probe job is queued, so it runs exactly that one job.
     */
    private ExecutorService executorService;
    private Handler mainHandler;
    /**
     * The probe's progress dialog, shared by the UI thread that shows it and the background job
     * that dismisses it on every outcome.
     */
    private ProgressDialog progressDialog;

    /**
     * The view id of the last button that needs the password, either admin_changeterminal or
     * admin_query. onButtonPositive reads it when the dialog reports its positive button.
     */
    private int mButtonChosen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);
        LogHelper.logActivityNavigation(AdminActivity.class);
    }

    void showMessageDialog(String errorContent) {
        UIHelper.showWarningAlert(this, errorContent);
    }


    /**
     * The dialog cannot be cancelled, so the user cannot leave it while the probe runs. The probe
     * job itself closes it on success, on a non-200 code and on an exception.
     */
    private void startLoadingOperationWithProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Controllo comunicazione con i servizi...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    /**
     * The view is passed on to adminBtnSyncRefreshClick unchanged. Only an HTTP 200 from
     * rest_server opens the resync confirmation. Any other code or any IOException shows the
     * unreachable warning instead.
     */
    public void checkSyncAdmin(View view) {
        executorService = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        startLoadingOperationWithProgressDialog();


        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Perform the network request on a background thread
                try {
                    // A malformed address makes new URL throw MalformedURLException, which is an
                    // IOException, so it also ends in the catch branch below.
                    URL url = new URL(AppContext.Dispositivo.rest_server);
                    // Wrapping the connection with FirebasePerfUrlConnection.instrument lets
                    // Firebase Performance Monitoring record the request. The cast to
                    // HttpURLConnection assumes an http or https address.
                    HttpURLConnection httpURLConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    // 3000 ms (3 s) limits how long opening the connection, and then waiting for
                    // the answer, may take.
                    httpURLConnection.setConnectTimeout(3000); // Timeout in milliseconds
                    httpURLConnection.setReadTimeout(3000);
                    httpURLConnection.connect();

                    // getResponseCode blocks until the status line arrives or the read timeout
                    // expires. A timeout throws SocketTimeoutException, an IOException, so it
                    // shows the warning.
                    int responseCode = httpURLConnection.getResponseCode();
                    // Only the status code is needed, so the connection is released as soon as it
                    // has been read.
                    httpURLConnection.disconnect();
                    // Only exactly 200 counts as reachable. For example, a 204 or a 404 both take
                    // the else branch and show the warning.
                    if (responseCode == 200) {
                        progressDialog.dismiss();
                        // Dialogs must be created on the UI thread, so the confirmation is posted
                        // there from the background job.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adminBtnSyncRefreshClick(view);
                            }
                        });
                    }else {
                        AdminActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                // The message includes the configured address so the user can see
                                // which server was tried.
                                showMessageDialog("Server non raggiungibile.\nIndirizzo: " + AppContext.Dispositivo.rest_server);

                            }
                        });

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    AdminActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            showMessageDialog("Server non raggiungibile.\nIndirizzo: " + AppContext.Dispositivo.rest_server);

                        }
                    });

                }
            }
        });
        // shutdown does not cancel the job that is already queued. It only refuses new jobs, so
        // the probe still runs and the thread ends afterwards.
        executorService.shutdown();

    }

    public void adminBtnSyncRefreshClick(View view) {
        // The dialog is built with an OK-style helper. Its positive and negative buttons are then
        // replaced below by Yes and No handlers.
        AlertDialog ad = UtilityHelper.createAlertDialogOk(this,R.string.main_menu_refresh, R.string.alert_refresh_message, true, false).show();

        ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.std_yes), (dialogInterface, i) -> {
            // The app version is logged with the reader number, when one is loaded, before any
            // sync work starts.
            if (AppContext.Letturista != null)
                new LoggerVersionAppTask(getApplicationContext(),"ripristina_dati", "Upload App Version...", ActionType.RIPRISTINA_DATI, Integer.toString(AppContext.Letturista.letturista_numero)).doWork();
            UtilityHelper.LogStep(this,"GEA_STEP","AMMINISTRAZIONE_DETTAGLIORIPRISTINO DATI");
            // Each task gets a key and a progress label. The list keeps the upload tasks ahead of
            // ClearTask and the download tasks after it, and TasksProgressDialog receives them in
            // exactly this order.
            List<BaseTask> task = new ArrayList<>();
            task.add(new FcmTokenTask(this, "fcm_token", "Invio token FCM…"));
            task.add(new AbortedTask(this, "aborted-reading", "Controllo letture annullate", true));
            task.add(new RegisterTask(this, "letture-upload", "Invio letture…", false, true));
            task.add(new LettureExtraTask(this,"letture-extra-upload","Invio letture extra…"));
            task.add(new SnifferTask(this, "sniffer-upload", "Invio Sniffer..."));

            task.add(new UploadPuntiPresaTask(this, "prese", "Invio prese…"));
            task.add(new UploadAttivitaTask(this, "attivita", "Invio attività…"));
            task.add(new UpdateMagazzinoTask(this, "update-magazzino", "Invio informazioni magazzino…"));
            task.add(new ClearTask(this, "clear", "Pulizia database…"));
            task.add(new LetturistaTask(this, "letturista", "Download letturista…"));
            task.add(new AppaltiTask(this, "appalti", "Download appalti…"));
            task.add(new CataloghiTask(this, "cataloghi", "Download cataloghi…"));
            task.add(new CategorieCataloghiTask(this, "categorie_cataloghi", "Download categorie cataloghi…"));
            task.add(new ConfigurazioniTask(this, "configurazioni", "Download configurazioni…"));
            task.add(new ConfigurazioniCensimentoPreseTask(this, "configurazioni_censimento_prese", "Download configurazioni censimento prese…"));
            task.add(new ContatoriTask(this, "contatori", "Download contatori…"));
            task.add(new DiagnosticheTask(this, "diagnostiche", "Download diagnostiche…"));
            task.add(new EntiTask(this, "enti", "Download enti…"));
            task.add(new FascetteTask(this, "fascette", "Download fascette…"));
            task.add(new LavorazioniTask(this, "lavorazioni", "Download lavorazioni…"));
            task.add(new LocazioniTask(this, "locazioni", "Download locazioni…"));
            task.add(new MagazzinoTask(this, "magazzino", "Download magazzino…"));
            task.add(new MagazzinoConsumabiliTask(this, "magazzino-consumabili", "Download magazzino consumabili…"));
            task.add(new MessaggiTask(this, "messaggi", "Download messaggi…"));
            task.add(new OperazioniTask(this, "operazioni", "Download operazioni…"));
            task.add(new PuntiPresaTask(this, "punti_presa", "Download punti_presa…"));
            task.add(new SegnalazioniTask(this, "segnalazioni", "Download segnalazioni…"));
            task.add(new SottoSegnalazioniTask(this, "sotto_segnalazioni", "Download sotto segnalazioni…"));
            task.add(new SystemTask(this, "system", "Download dati di sistema…"));
            task.add(new TipiRilevazioneTask(this, "tipi_rilevazione", "Download tipi rilevazione…"));
            task.add(new CarichiTerminaliTask(this, "carichi_terminali", "Download carichi…"));
            task.add(new FormTask(this, "form", "Download form…"));
            task.add(new AlertTask(this, "alert", "Download alert…"));
            task.add(new LettureTask(this, "letture", "Download letture…", true));

            TasksProgressDialog dialog = new TasksProgressDialog();
            dialog.setTasks(task);
            dialog.show(getSupportFragmentManager(), "tasksProgressDialog");
            // This runs only once the tasks dialog is dismissed, so the tracker check, the GPS
            // re-registration and the update check see the freshly synced data.
            dialog.setOnDismissListener((dial) -> {
                TrackerHelper.checkAndLaunchTrackerJob(this);

                // riregistro aggiornamenti GPS
                AppContext.gpsHelper.unregisterForUpdates();
                AppContext.gpsHelper.registerForUpdates();

                // Aggiornamento app
                UpdateHelper updateHelper = new UpdateHelper(this);
                updateHelper.update();
            });
        });

        // No simply closes the confirmation, and no task is built.
        ad.setButton(DialogInterface.BUTTON_NEGATIVE, this.getResources().getString(R.string.std_no), (dialogInterface, i) -> dialogInterface.dismiss());
        // The confirmation is shown again after its buttons are set, so the Yes and No labels and
        // handlers are the ones on screen.
        ad.show();
    }

    /**
     * Mostra i messaggi.
     */
    public void adminBtnMessagesClick(View v) {
        // A failure to start MessagesActivity is reported through logException as an alert instead
        // of crashing the screen.
        try {
            Intent intent = new Intent(this, MessagesActivity.class);
            startActivity(intent);
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    public void adminBtnCancelClick(View v) {
        finish();
    }

    public void adminBtnChangeTerminalNumber(View view) {
        try {
            // The id must be stored before the password dialog opens, because onButtonPositive
            // uses it to decide what to do once the password step ends.
            mButtonChosen = view.getId();
            UtilityHelper.createPasswordAlertDialog(this,this).show();
           } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    public void adminBtnQuery(View v) {
        try {
            mButtonChosen = v.getId();
            UtilityHelper.createPasswordAlertDialog(this,this).show();
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    @Override
    public void onButtonPositive() {
        // Any other id does nothing, so only the two password-protected buttons have an effect.
        if (mButtonChosen == R.id.admin_changeterminal)
            createAlertChangeTerminal();
        else if (mButtonChosen == R.id.admin_query)
            startActivity(new Intent(this, QueryActivity.class));
    }

    @Override
    public void onButtonNegative() {
    }

    @Override
    public void onButtonNeutral() {
    }

    /**
     * Looks through the children of parent for an EditText and returns it when found. It returns
     * null if the loop finds none.
     */
    private EditText findInput(ViewGroup parent) {
        EditText input = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);

            if (view instanceof ViewGroup) {
                findInput((ViewGroup) view);
            } else if (view instanceof EditText) {
                return (EditText) view;
            }
        }

        return input;
    }

    private void createAlertChangeTerminal() {
        // The picker allows values from 0 to 1000 and starts at the current reader number.
        // AppContext.Letturista must therefore be loaded before this dialog opens.
        NumberPicker numberPicker = new NumberPicker(this);
        numberPicker.setMaxValue(1000);
        numberPicker.setMinValue(0);
        numberPicker.setValue(AppContext.Letturista.letturista_numero);

        // The EditText inside the NumberPicker is what the OK handler reads. It is used without a
        // null check, so findInput must find it.
        final EditText input = findInput(numberPicker);
        // Setting the raw input type to numbers brings up a numeric keyboard when the user types a
        // value instead of scrolling.
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(50, 50);
        RelativeLayout.LayoutParams pickerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(containerParams);
        rl.addView(numberPicker, pickerParams);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.alert_change_terminal_number));
        dialog.setView(rl);
        // The dialog cannot be cancelled, so only OK or Cancel close it.
        dialog.setCancelable(false).setPositiveButton(this.getResources().getString(R.string.std_ok), (dialogInterface, i) -> {
                    // An empty field sends nothing and the dialog just closes. Otherwise the typed
                    // text is parsed, for example "42" becomes 42 and is sent as the new terminal
                    // number.
                    if (input.getText() != null && !input.getText().toString().equals("")) {
                        ProgressDialog progress = new ProgressDialog(this);
                        progress.setMessage("Invio cambio numero terminale…");
                        progress.show();

                        NumeroTerminaleTask task = new NumeroTerminaleTask(this, "numero_terminale", "Cambio numero terminale", Integer.parseInt(input.getText().toString()));
                        // The listener reacts only to a CompletedStatus. It closes the progress
                        // dialog, then shows sync_success if the status is also a
                        // SuccessfulStatus, and sync_upload_fail if not.
                        task.setStatusChangedListener((t, s) -> {
                            if (s instanceof CompletedStatus) {
                                progress.dismiss();
                                new AlertDialog.Builder(this)
                                        .setTitle("Trasmissione")
                                        .setMessage((s instanceof SuccessfulStatus ? R.string.sync_success : R.string.sync_upload_fail))
                                        .show();
                            }
                        });
                        // The listener is attached before doWork, so the status changes that
                        // doWork triggers reach it.
                        task.doWork();
                    }
                }).setNegativeButton(this.getResources().getString(R.string.std_cancel),
                (dialogInterface, i) -> dialogInterface.cancel());
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        // Focus is moved to the picker's text field after the dialog is shown, so the number can
        // be typed right away.
        input.requestFocus();

    }

}
