/*
 * Robolectric tests of copying databases to and from external storage. A long press on frmMenu's
 * Orders button copies the config, company and inventory databases. The tests check the target
 * folder, the file sizes and count, a folder that cannot be created being reported by toast, and a
 * restore from a missing backup leaving the live file unchanged.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** A long press on the Orders button copies the databases to external storage. */
@RunWith(RobolectricTestRunner.class)
public class CopyDatabasesTest {

    @Test
    public void longPressOnOrdersCopiesConfigCompanyAndInventoryDatabases() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.importedCompany(app);
        frmMenu menu = Robolectric.buildActivity(frmMenu.class).setup().get();
        menu.findViewById(R.id.mnu_butEncomenda).performLongClick();

        // the copies go to the app's own folder on external storage, not to the shared one
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(""), "external_sd/mobileorders").exists());
        // The expected folder is under getExternalFilesDir, the app's own external directory.
        File dir = new File(app.getExternalFilesDir(null), "external_sd/mobileorders");
        // Each pair is the name in the databases folder, then the copy's name; only the config
        // database gains a .db suffix.
        String[][] copies = {{"WEncoMovelConfig", "WEncoMovelConfig.db"}, {"emp1.db", "emp1.db"}, {"Invemp1.db", "Invemp1.db"}};
        for (String[] c : copies) {
            File from = new File(TestSupport.DBDIR + c[0]), to = new File(dir, c[1]);
            assertTrue(to.getPath(), to.exists());
            // Equal length shows the whole file was copied.
            assertEquals(from.length(), to.length());
        }
        // Exactly three files: nothing else is written to the folder.
        assertEquals(3, dir.list().length);
    }

    @Test
    public void aCopyThatCannotBeWrittenIsReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.importedCompany(app);
        // A plain file takes the name external_sd, so the folder cannot be created and the config
        // database's copy is reported with "Not a directory".
        new File(app.getExternalFilesDir(null), "external_sd").createNewFile(); // the folder can't be made
        frmMenu menu = Robolectric.buildActivity(frmMenu.class).setup().get();
        menu.findViewById(R.id.mnu_butEncomenda).performLongClick();
        assertTrue(ShadowToast.showedToast(MainMod.DB_ConfigName + ": Not a directory"));
    }

    @Test
    public void restoreWithoutABackupKeepsTheLiveDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.importedCompany(app);
        File live = new File(TestSupport.DBDIR + MainMod.DB_EmpresaName);
        long size = live.length();
        // No backup exists in that folder, so the restore must fail without touching the live
        // database.
        Funcoes.CopiaDBFromSDCard(app, MainMod.DB_EmpresaName, "external_sd/mobileorders", true);
        assertEquals(size, live.length());
        // The toast carries the file error, ending with "(No such file or directory)".
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("(No such file or directory)"));
    }
}
