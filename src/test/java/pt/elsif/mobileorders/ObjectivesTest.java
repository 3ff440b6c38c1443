/*
 * Tests the objectives screen, opened from the main menu after three products are ordered for C001
 * today. It checks the share of objectives in each progress colour and the list size. It also
 * checks that switching the red filter off hides the red objective, stays off in a new instance of
 * the screen, and can be switched back on.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Objectives with their progress, colour filters kept through SaveSettings. */
@RunWith(RobolectricTestRunner.class)
public class ObjectivesTest {

    @Test
    public void progressFromOrderedQuantitiesAndColourFilterKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.importedCompany(app);
        // ordered today: P001 reaches its 200 exactly, P004 passes its 50, P002 has objective 0
        EncomendasIO io = new EncomendasIO(app);
        io.ActualizaEncomenda("C001", "P001", 200);
        io.ActualizaEncomenda("C001", "P004", 60);
        io.ActualizaEncomenda("C001", "P002", 5);
        frmMenu menu = Robolectric.buildActivity(frmMenu.class).setup().get();
        // The screen is opened through the menu button so its intent carries whatever the menu
        // passes.
        menu.findViewById(R.id.mnu_butObjectivos).performClick();
        Intent i = shadowOf(menu).getNextStartedActivity();

        frmObjectivos obj = Robolectric.buildActivity(frmObjectivos.class, i).setup().get();
        TextView red = obj.findViewById(R.id.lblobj_red);
        // The labels are filled after loading, so the test waits until the red label has text.
        TestSupport.waitFor(() -> red.getText().length() > 0);
        // There are three objectives, one each in red, green and blue, so each share is 1 of 3 and
        // shows as 33 %. The four shares add to 99, not 100.
        assertEquals("33 % Not initiated", red.getText().toString());
        assertEquals("0 % initiated", ((TextView) obj.findViewById(R.id.lblobj_yellow)).getText().toString());
        assertEquals("33 % Fulfilled", ((TextView) obj.findViewById(R.id.lblobj_green)).getText().toString());
        assertEquals("33 % Surpassed", ((TextView) obj.findViewById(R.id.lblobj_blue)).getText().toString());
        ListView lvw = obj.findViewById(R.id.lvwobj);
        assertEquals(3, lvw.getAdapter().getCount());

        // switching red off hides P002, and the choice holds for the next opening
        shadowOf(obj).clickMenuItem(0);
        // The filter is applied to the open list at once, dropping P002 from 3 rows to 2.
        assertEquals(2, lvw.getAdapter().getCount());
        // A new screen built from the same intent also shows 2 rows, so the filter choice was
        // saved, not only held by the first instance.
        frmObjectivos again = Robolectric.buildActivity(frmObjectivos.class, i).setup().get();
        ListView lvw2 = again.findViewById(R.id.lvwobj);
        TestSupport.waitFor(() -> lvw2.getAdapter() != null);
        assertEquals(2, lvw2.getAdapter().getCount());
        shadowOf(again).clickMenuItem(0);
        // Switching red back on in the new screen restores all three rows.
        assertEquals(3, lvw2.getAdapter().getCount());
    }
}
