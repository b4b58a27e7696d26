/*
 * Shows a read-only information screen. It lists the device uid, the app version name, the
 * addresses and users of the REST, FTP, crash-report and update servers, and the dispositivo id
 * plus the Letturista number and name held in AppContext.
 */
package it.fenletec.gea5.activities.information;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.ServerAddress;

public class InformationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_information);

        ((TextView) findViewById(R.id.infoDeviceIdLabel)).setText(AppContext.Dispositivo.uid);
        ((TextView) findViewById(R.id.infoAppVersionLabel)).setText(BuildConfig.VERSION_NAME);

        ((TextView) findViewById(R.id.infoServerLabel)).setText(ServerAddress.Rest.getServerAddress());
		((TextView) findViewById(R.id.infoFtpServerLabel)).setText(ServerAddress.Ftp.getServerAddress());
		((TextView) findViewById(R.id.infoUsernameLabel)).setText(ServerAddress.Ftp.getUser());
        ((TextView) findViewById(R.id.infoCrashReportServer)).setText(ServerAddress.CrashReport.getServerAddress());
        ((TextView) findViewById(R.id.infoCrashReportUsernameLabel)).setText(ServerAddress.CrashReport.getUser());
        ((TextView) findViewById(R.id.infoUpdateServer)).setText(ServerAddress.Update.getServerAddress());

        ((TextView) findViewById(R.id.infoDispositivoId)).setText(String.valueOf(AppContext.Dispositivo.dispositivo_id));
        ((TextView) findViewById(R.id.infoTerminale)).setText(String.valueOf(AppContext.Letturista.letturista_numero));
        ((TextView) findViewById(R.id.infoLetturista)).setText(AppContext.Letturista.letturista_nome);

	    // LOGGA NAVIGAZIONE
	    LogHelper.logActivityNavigation(InformationActivity.class);
    }

    /**
     * Closes the screen without setting a result, which returns to whichever activity opened it.
     */
    public void informationBtnCancelClick(View v){
        finish();
    }


}
