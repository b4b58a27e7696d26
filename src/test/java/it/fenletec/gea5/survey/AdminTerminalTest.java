/*
 * Checks that two admin actions, changing the terminal number and opening the query screen, are
 * reached only through the security password dialog. Each test starts from a device activated
 * against the rule's local server. The new terminal number is stored only after that server has
 * it, so the test polls the database instead of asserting at once.
 */
package it.fenletec.gea5.survey;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.admin.AdminActivity;
import it.fenletec.gea5.activities.query.QueryActivity;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdminTerminalTest {

    @Rule
    public TestDevice.Server server = new TestDevice.Server();

    @Before
    public void setUp() {
        AdminTestSupport.activatedDevice(server.url());
    }

    /** Types text into the password field of the latest dialog and presses OK. */
    private static void answerPassword(String password) {
        // The latest dialog is the password prompt that the button click just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AdminTestSupport.findEditText(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the OK click posted, such as dismissing the dialog or
        // opening the next one.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void newTerminalNumberIsStoredBehindThePassword() throws Exception {
        AdminActivity activity = Robolectric.buildActivity(AdminActivity.class).setup().get();

        activity.findViewById(R.id.admin_changeterminal).performClick();
        // "0000" differs from SECURITY_PASSWORD, so it counts as wrong.
        answerPassword("0000");
        // a wrong password opens nothing
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The latest dialog is still the password prompt, now dismissed, and no number picker
        // followed it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.admin_changeterminal).performClick();
        answerPassword(AdminTestSupport.SECURITY_PASSWORD);
        // After the right password, a second dialog with its own EditText asks for the number.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        AdminTestSupport.findEditText(picker.getWindow().getDecorView()).setText("34");
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the task stores the number once the server has it
        TestDevice.waitFor(() -> {
            Letturista stored = CommonsDAO.getLetturista();
            // The null check keeps the poll from failing while no letturista can be read yet.
            return stored != null && stored.letturista_numero == 34;
        });
    }

    @Test
    public void queryScreenOpensBehindThePassword() {
        AdminActivity activity = Robolectric.buildActivity(AdminActivity.class).setup().get();

        activity.findViewById(R.id.admin_query).performClick();
        answerPassword(AdminTestSupport.SECURITY_PASSWORD);

        // The started intent's component shows that the right password leads to QueryActivity.
        assertEquals(QueryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
