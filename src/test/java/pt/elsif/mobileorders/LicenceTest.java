/*
 * Opens the menu for a company, builds its options menu in a RoboMenu, and picks the items at
 * positions 1 and 2 in turn. Each must end in the licence server's refusal alert, with no activity
 * started.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Import and Export of the menu ask the licence server, which refuses this device. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @Test
    public void importAndExportAreRefusedByTheLicenceCheck() throws Exception {
        TestSupport.company(RuntimeEnvironment.getApplication());
        frmMenu menu = Robolectric.buildActivity(frmMenu.class).setup().get();
        RoboMenu items = new RoboMenu(menu);
        menu.onCreateOptionsMenu(items);
        for (int i = 1; i <= 2; i++) {
            // Clears the previous item's alert so the wait sees only the alert for this item.
            ShadowAlertDialog.reset();
            menu.onOptionsItemSelected(items.getItem(i)); // "Data Import", then "Data Export"
            // The check runs asynchronously behind a progress dialog, so the wait skips that
            // dialog and stops at the first other alert.
            TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
            AlertDialog al = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Licensing failure", Shadows.shadowOf(al).getTitle());
            assertEquals("This device is not registered: the licence server refused it.", Shadows.shadowOf(al).getMessage());
            // After the refusal, neither item may have started an activity.
            assertNull(Shadows.shadowOf(menu).getNextStartedActivity());
        }
    }
}
