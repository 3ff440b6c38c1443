/*
 * Tests the main menu in two states. After a company import, the labels show the company, seller,
 * last import and order count, and the order, receipts and objectives buttons are enabled. With no
 * company, the order button is disabled and a welcome alert appears whose OK starts company
 * maintenance.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void showsCompanyTotalsAndEnablesButtonsAfterImport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.importedCompany(app);
        // The menu is built only after the import, so everything it shows comes from the imported
        // company.
        frmMenu menu = Robolectric.buildActivity(frmMenu.class).setup().get();
        String info = ((TextView) menu.findViewById(R.id.mnu_lblInfo)).getText().toString();
        // The label text is passed as the failure message so that a mismatch shows what was
        // actually displayed.
        assertTrue(info, info.startsWith("Demo\r\nSeller(V01)"));
        assertTrue(((TextView) menu.findViewById(R.id.mnu_text_ultImport)).getText().toString().startsWith("Last Import : "));
        assertTrue(((TextView) menu.findViewById(R.id.mnu_text_totEncomendas)).getText().toString().startsWith("Placed Orders: 0"));
        assertTrue(menu.findViewById(R.id.mnu_butEncomenda).isEnabled());
        assertTrue(menu.findViewById(R.id.mnu_butRecibos).isEnabled());
        assertTrue(menu.findViewById(R.id.mnu_butObjectivos).isEnabled());
    }

    @Test
    public void withNoCompanyTheWelcomeAlertLeadsToCompanyMaintenance() throws Exception {
        // Clearing all data leaves no company for the menu to load.
        TestSupport.clean();
        frmMenu menu = Robolectric.buildActivity(frmMenu.class).setup().get();
        assertFalse(menu.findViewById(R.id.mnu_butEncomenda).isEnabled());
        ShadowAlertDialog alert = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Welcome to Mobile Orders", alert.getTitle());
        // Confirming the alert only records the started intent on the menu's shadow, and the next
        // line reads that intent's target.
        TestSupport.ok();
        assertEquals(frmSelEmpresa.class.getName(), Shadows.shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
