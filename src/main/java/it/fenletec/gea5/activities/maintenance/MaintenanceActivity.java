/*
 * Maintenance menu: sends logs through LogSenderService, empties the main database tables, opens
 * the information screen and sends readings again. Emptying the database runs as two chained
 * dialogs: yes in the first opens a password dialog. Only a password equal to
 * UtilityHelper.getSecurityPassword() clears the tables, logs a SVUOTA_DATABASE action and shows a
 * done message. The send-old-readings row is wired through mClickListener, which logs a
 * RIMANDA_LETTURE_GIA_TRASMESSE action and then runs a RegisterTask inside a TasksProgressDialog.
 */
package it.fenletec.gea5.activities.maintenance;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.information.InformationActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.custom_view.TasksProgressDialog;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.logger.ActionType;
import it.fenletec.gea5.rest.tasks.BaseTask;
import it.fenletec.gea5.rest.tasks.LoggerVersionAppTask;
import it.fenletec.gea5.rest.tasks.RegisterTask;
import it.fenletec.gea5.services.LogSenderService;

import java.util.ArrayList;
import java.util.List;

public class MaintenanceActivity extends BaseActivity {

    private LinearLayout mLayoutButtonSendOldReadings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maintenance);

        mLayoutButtonSendOldReadings = findViewById(R.id.maintenance_layout_send_old_readings);
        mLayoutButtonSendOldReadings.setOnClickListener(mClickListener);

	    // LOGGA NAVIGAZIONE
	    LogHelper.logActivityNavigation(MaintenanceActivity.class);
    }

    public void maintenanceBtnSendLogsClick(View v){

		// The running check keeps a second log sender from starting. startForegroundService lets
		// the service start while the app is in the background on newer Android versions, and the
		// service then has to put itself in the foreground.
		if (LogSenderService.isRunning()) {
			Toast.makeText(this, "L'invio dei log è già in corso.", Toast.LENGTH_SHORT).show();
		} else {
			Intent svc = new Intent(this, LogSenderService.class);
			ContextCompat.startForegroundService(this, svc);
		}
    }

    public void maintenanceEmptyDbClick(View v){
        // First step of emptying the database: the yes button here only opens the password dialog,
        // and nothing is deleted yet.
        UtilityHelper.createAlertDialogOk(
	            this,
                R.string.std_alert_empty_db,
                R.string.std_alert_empty_db_message,
                true,
                false)

                .setPositiveButton(R.string.std_yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        openAlertPasswordDialog();
                    }
                })

                .show();
    }

    /**
     * A failure to start the information screen is logged and shown as an alert, and the activity
     * keeps running.
     */
    public void maintenanceBtnInfoClick(View v){
        try {
            startActivity(new Intent(this, InformationActivity.class));
        } catch (Exception ex) {
	    	logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    public void maintenanceBtnCancelClick(View v){
        finish();
    }

    /**
     * Open alertDialog for Password check
     */
    private void openAlertPasswordDialog() {

        // The field is built in code and attached as the dialog view. It is final so the OK
        // listener can read the typed text. The password input type masks the characters, and the
        // length filter stops entry at 12 characters.
        final EditText mAlertEditText = new EditText(getApplicationContext());
	    mAlertEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    mAlertEditText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(12) });
	    mAlertEditText.setGravity(Gravity.CENTER);

        // The 30dp left and right padding is converted to pixels and keeps the password field away
        // from the dialog edges.
        UtilityHelper.createAlertDialogOk(
		        this,
                R.string.std_alert_password_title,
                R.string.std_alert_password_message,
                true,
                false)

                .setView(mAlertEditText, UtilityHelper.dpToPx(30), 0, UtilityHelper.dpToPx(30), 0)

                .setPositiveButton(R.string.std_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A mismatch with the security password only shows the error message and
                        // clears nothing.
                        if (mAlertEditText.getText().toString()
                                .equals(UtilityHelper.getSecurityPassword())) {

	                    	// The step is recorded before the tables are cleared, so it is logged
	                    	// even if the clearing fails.
	                    	UtilityHelper.LogStep(MaintenanceActivity.this, "GEA_STEP", "MANUTENZIONE_DETTAGLIO: SVUOTA DATABASE");

                            // Pulisce il database
                            CommonsDAO.clearMainTables();

							// A failure while logging the version action is only printed. The
							// tables are already cleared by then, and the done message below is
							// still shown.
							try {
								LoggerVersionAppTask loggerVersionAppTask = new LoggerVersionAppTask(MaintenanceActivity.this.getApplicationContext(),
										"ripristina_dati", "Upload App Version...",
										ActionType.SVUOTA_DATABASE,
										Integer.toString(AppContext.Letturista.letturista_numero));
								loggerVersionAppTask.doWork();
							} catch (Exception ex) {
								ex.printStackTrace();
							}

                            UtilityHelper.createAlertDialogOk(
		                            MaintenanceActivity.this,
                                    R.string.std_alert_empty_db,
                                    R.string.std_alert_empty_db_done_message,
                                    false,
                                    false)

                                    .show();
                        } else {

                            UtilityHelper.createAlertDialogOk(
                                    MaintenanceActivity.this,
                                    R.string.std_alert_empty_db,
                                    R.string.std_alert_empty_db_error_message,
                                    false,
                                    false)

                                    .show();
                        }
                    }
                })
                .setNegativeButton(R.string.std_cancel, new DialogInterface.OnClickListener() {
                    // Cancel adds no work of its own, and the dialog closes on the button press.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

    }

    /**
     * Registered in onCreate only for the send-old-readings row. The id check means any other view
     * given this listener does nothing.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.maintenance_layout_send_old_readings) {

	            UtilityHelper.LogStep(MaintenanceActivity.this, "GEA_STEP", "MANUTENZIONE_DETTAGLIO: RIMANDA LETTURE PER FOTO");

                // Logging failures are printed and swallowed, so the upload below still starts.
                try {
					LoggerVersionAppTask loggerVersionAppTask = new LoggerVersionAppTask(MaintenanceActivity.this.getApplicationContext(),
									"ripristina_dati", "Upload App Version...",
									ActionType.RIMANDA_LETTURE_GIA_TRASMESSE,
									Integer.toString(AppContext.Letturista.letturista_numero));
					loggerVersionAppTask.doWork();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// The progress dialog takes a list of tasks. Here the list holds the single
				// RegisterTask for the letture-upload operation, and the dialog is added to the
				// fragment manager with the tag tasksProgressDialog.
				List<BaseTask> tasks = new ArrayList<>();

                // Crea Register Task
                RegisterTask registerTask = new RegisterTask(
                        MaintenanceActivity.this,
                        "letture-upload",
                        "Invio letture…",
                        true,
                        true);
                tasks.add(registerTask);

                TasksProgressDialog dialog = new TasksProgressDialog();
                dialog.setTasks(tasks);
                dialog.show(getSupportFragmentManager(), "tasksProgressDialog");
            }
        }
    };
}
