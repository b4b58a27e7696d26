package it.fenletec.gea5.survey;

import androidx.appcompat.app.AlertDialog;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.maintenance.MaintenanceActivity;
import it.fenletec.gea5.db.entities.PuntoPresa;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdminEmptyDbTest {

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void emptyWithPassword(MaintenanceActivity activity, String password) {
        TestDevice.press(activity.getWindow().getDecorView(), activity.getString(R.string.maintenanceEmpytDb));
        TestDevice.press(latest().getWindow().getDecorView(), activity.getString(R.string.std_yes));
        shadowOf(getMainLooper()).idle();
        AlertDialog passwordDialog = latest();
        AdminTestSupport.findEditText(passwordDialog.getWindow().getDecorView()).setText(password);
        TestDevice.press(passwordDialog.getWindow().getDecorView(), activity.getString(R.string.std_ok));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void databaseIsEmptiedOnlyWithTheSecurityPassword() {
        AdminTestSupport.activatedDevice(null);
        SurveyTestSupport.presa("PP100");
        MaintenanceActivity activity = Robolectric.buildActivity(MaintenanceActivity.class).setup().get();

        emptyWithPassword(activity, "0000");
        assertEquals(1, new Select().from(PuntoPresa.class).count());

        emptyWithPassword(activity, AdminTestSupport.SECURITY_PASSWORD);
        assertEquals(0, new Select().from(PuntoPresa.class).count());
    }
}
