/*
 * Robolectric tests of company maintenance and the frmConfig settings screen, driving the
 * activities directly and checking the Configura table through TestSupport.query. The first test
 * walks from frmMenu to frmSelEmpresa and back, passing results along by hand with receiveResult;
 * the second checks frmConfig's validation, its refusal of a duplicate, the active-row flags and a
 * printer setting shared by all companies; the third checks a whole-number field. The helpers pick
 * menu items by title, long-press list rows, open frmConfig from the intent an activity started,
 * fill its connection fields and hand a save's result back.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Company maintenance and company settings. */
@RunWith(RobolectricTestRunner.class)
public class CompanyTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void maintenanceFromTheMenuAddsEditsActivatesAndDeletes() throws Exception {
        TestSupport.importedCompany(app); // "Demo" (V01), active, imported
        frmMenu menu = Robolectric.buildActivity(frmMenu.class).setup().get();
        pick(menu, "Company maintenance");
        Intent selIntent = shadowOf(menu).getNextStartedActivity();
        frmSelEmpresa sel = Robolectric.buildActivity(frmSelEmpresa.class, selIntent).setup().get();
        ListView list = sel.findViewById(R.id.selempresas_lvwEmpresas);
        pick(sel, "New company");
        save(sel, fill(config(sel, "N"), "erp", "V02"));
        ShadowLooper.idleMainLooper();
        // The new row has no company name, so the second row shows server.database, here
        // "erp.DEMO".
        assertEquals("erp.DEMO", ((TextView) list.getChildAt(1).findViewById(R.id.toptext)).getText().toString());
        // "01,10" row by row: the imported company now has Activo=0, LastActivo=1 and the new one
        // Activo=1, LastActivo=0.
        assertEquals("01,10", TestSupport.query(MainMod.DB_ConfigName, "Select group_concat(Activo || LastActivo) from Configura"));

        // Tapping the second row opens frmConfig in mode A for the V02 row, and saving changes its
        // server in place.
        shadowOf(list).performItemClick(1);
        save(sel, fill(config(sel, "A"), "erp2", "V02"));
        assertEquals("erp2", TestSupport.query(MainMod.DB_ConfigName, "Select SQLServer from Configura Where Vendedor='V02'"));

        // contextItem works on the first row, the imported V01 company, which is made active again
        // here and then deleted.
        contextItem(list, "Make active company");
        assertEquals("V01", TestSupport.query(MainMod.DB_ConfigName, "Select Vendedor from Configura Where Activo=1"));
        contextItem(list, "Delete company");
        // Confirms the deletion; only V02 is left, and it is no longer active.
        TestSupport.ok();
        assertEquals("V02", TestSupport.query(MainMod.DB_ConfigName, "Select group_concat(Vendedor) from Configura"));

        // the deleted company was the active one: the menu offers none of its data
        shadowOf(menu).receiveResult(selIntent, shadowOf(sel).getResultCode(), null);
        assertTrue(((TextView) menu.findViewById(R.id.mnu_lblInfo)).getText().toString().startsWith("No company records"));
        assertFalse(menu.findViewById(R.id.mnu_butEncomenda).isEnabled());
        assertFalse(menu.findViewById(R.id.mnu_butInventario).isEnabled());
    }

    @Test
    public void settingsAreValidatedUniqueAndSavedAsTheOnlyActiveRow() throws Exception {
        TestSupport.clean();
        TestSupport.addCompany(app, 0); // erp / DEMO / V01
        frmConfig conf = Robolectric.buildActivity(frmConfig.class, frmConfig.GetBaseIntent(app, "N", 0)).setup().get();
        pick(fill(conf, "", "V01"), "Save");
        // An empty SQL Server is refused with a toast before anything is written.
        assertEquals("Can't save without stating the SQL Server!", ShadowToast.getTextOfLatestToast());
        pick(fill(conf, "erp", "V01"), "Save");
        // Same server, database and seller as the existing row: an "Attention:" alert, and the
        // table still has one row.
        assertEquals("Attention:", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("1", TestSupport.query(MainMod.DB_ConfigName, "Select count(*) from Configura"));

        ((Esel) fill(conf, "erp", "V02").findViewById(R.id.conf_eselModeloImpressora)).SetChave("1");
        ShadowLooper.idleMainLooper();
        pick(conf, "Save");
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        // The earlier row keeps LastActivo=1, and the new row is the only one with Activo=1.
        assertEquals("V01:0:1,V02:1:0", TestSupport.query(MainMod.DB_ConfigName, "Select group_concat(Vendedor || ':' || Activo || ':' || LastActivo) from Configura"));
        // the printer model is a device setting: it shows again on the next company
        conf = Robolectric.buildActivity(frmConfig.class, frmConfig.GetBaseIntent(app, "A", 1)).setup().get();
        // Pending main-looper work runs before the printer key is read.
        ShadowLooper.idleMainLooper();
        assertEquals("1", ((Esel) conf.findViewById(R.id.conf_eselModeloImpressora)).GetChave());
    }

    @Test
    public void daysOfObjectivesUnlockedAgainTakeOnlyWholeNumbers() throws Exception {
        TestSupport.clean();
        frmConfig conf = Robolectric.buildActivity(frmConfig.class, frmConfig.GetBaseIntent(app, "N", 0)).setup().get();
        Inteiro dias = conf.findViewById(R.id.conf_eintDiasHistObjectivos);
        // The field is disabled and enabled again, as when it is unlocked, before its input type
        // is reset.
        dias.setEnabled(false);
        dias.setEnabled(true);
        dias.ResetInputType();
        dias.requestFocus();
        dias.setText("");
        // the keys 1 . 5 typed into the field
        for (int k : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5})
            dias.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
        // The period key adds nothing, so typing 1 . 5 reads as 15, not 1.5.
        assertEquals(15, dias.getValor());
    }

    /**
     * Rebuilds the activity's options menu on a RoboMenu and selects every item with the given
     * title; a title that is not there does nothing.
     */
    private static void pick(Activity a, String title) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(title)) a.onOptionsItemSelected(menu.getItem(i));
    }

    /** Long-presses the first row and picks an item of its context menu. */
    private static void contextItem(ListView list, String title) {
        // Idling first lets the list lay out its rows, so getChildAt(0) exists.
        ShadowLooper.idleMainLooper();
        list.getChildAt(0).performLongClick();
        // The context menu appears as an AlertDialog whose list items are the MenuItems, matched
        // here by title.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++)
            if (((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle().equals(title)) shadowOf(menu).clickOnItem(i);
        ShadowLooper.idleMainLooper();
    }

    private static frmConfig config(Activity from, String modo) {
        // peek leaves the intent queued, so save can still take it with getNextStartedActivity as
        // the request for the returned result.
        Intent i = shadowOf(from).peekNextStartedActivity();
        assertEquals(modo, i.getStringExtra("modo"));
        return Robolectric.buildActivity(frmConfig.class, i).setup().get();
    }

    private static frmConfig fill(frmConfig conf, String server, String seller) {
        // Values line up with the ids by index; the company name field is not touched.
        String[] v = {TestSupport.SERVER, server, "DEMO", "sa", seller};
        int[] ids = {R.id.conf_txtServerAddress, R.id.conf_txtSQLServer, R.id.conf_txtSQLDatabase, R.id.conf_txtSQLLogin, R.id.conf_txtVendedor};
        for (int i = 0; i < ids.length; i++) ((EditText) conf.findViewById(ids[i])).setText(v[i]);
        return conf;
    }

    /** Saves frmConfig and hands its result back to the maintenance screen. */
    private static void save(frmSelEmpresa sel, frmConfig conf) {
        pick(conf, "Save");
        // Checks that the save succeeded and closed the screen before its result code is
        // forwarded.
        assertTrue(conf.isFinishing());
        shadowOf(sel).receiveResult(shadowOf(sel).getNextStartedActivity(), shadowOf(conf).getResultCode(), null);
    }
}
