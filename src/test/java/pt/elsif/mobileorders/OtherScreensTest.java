/*
 * Tests screens that no other screen starts. Each one must be declared in the manifest and must
 * not finish as soon as it is set up. With one company added, frmLista shows the configuration
 * database first and frmLista3 loads two rows. Destroying frmLista3 during its load must leave no
 * dialog showing.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Screens nothing in the app starts are declared and open when started. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    @Test
    public void declaredScreensOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.clean();
        TestSupport.addCompany(app, 0);
        for (Class<? extends Activity> c : Arrays.asList(frmLista.class, frmLista3.class, frmExporta.class, frmInventarioListaProd.class)) {
            // PackageManager.getActivityInfo throws NameNotFoundException for an activity that is
            // not declared, which fails the test.
            app.getPackageManager().getActivityInfo(new ComponentName(app, c), 0);
            assertFalse(c.getName(), Robolectric.buildActivity(c).setup().get().isFinishing());
        }
        // frmLista lists the database files; frmLista3 its two sample rows after the load
        frmLista lista = Robolectric.buildActivity(frmLista.class).setup().get();
        // The list has no id here, so it is reached by position: the content view's first child,
        // and then that child's first child.
        ListView files = (ListView) ((ViewGroup) ((ViewGroup) lista.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(MainMod.DB_ConfigName, files.getAdapter().getItem(0));
        frmLista3 lista3 = Robolectric.buildActivity(frmLista3.class).setup().get();
        TestSupport.waitFor(() -> lista3.getListAdapter().getCount() == 2);
        // Each row is an Empresa, and the first one reports Pending as its SQL server.
        assertEquals("Pending", ((Empresa) lista3.getListAdapter().getItem(0)).getSQLServer());
        // Destroying the screen while it is still loading must not leave its dialog showing.
        Robolectric.buildActivity(frmLista3.class).setup().destroy(); // left during the load
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
