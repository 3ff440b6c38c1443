/*
 * Tests the line notes list and its insert screen. A note typed and saved on the insert screen is
 * passed back as a result, grows the list from 2 to 3, and is still there when the list opens
 * again. Picking it returns it to the caller with the apostrophe stored as a backtick.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notes (frmObsGeralLista, frmObsGeralListaIns). */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void addsALineNoteThatTheListKeepsAndReturnsWhenPicked() throws Exception {
        TestSupport.importedCompany(app);
        frmObsGeralLista act = open(2);
        // Menu item 0 starts the insert screen, which is then built from the recorded intent.
        shadowOf(act).clickMenuItem(0);
        Intent started = shadowOf(act).getNextStartedActivity();
        frmObsGeralListaIns ins = Robolectric.buildActivity(frmObsGeralListaIns.class, started).setup().get();
        ((EditText) ins.findViewById(R.id.editObsGeralInsObservacao)).setText("Caixa d'ovos");
        ins.findViewById(R.id.butObsGeralInsGravar).performClick();
        // Robolectric does not deliver results between activities, so the insert screen's result
        // intent is passed to the list by hand.
        shadowOf(act).receiveResult(started, Activity.RESULT_OK, shadowOf(ins).getResultIntent());
        assertEquals(3, act.m_listview.getAdapter().getCount());

        // A fresh list also shows 3 notes, so the note was stored and was not only added to the
        // first adapter.
        act = open(3);
        act.m_listview.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // The note was typed with an apostrophe and comes back with a backtick in its place.
        assertEquals("Caixa d`ovos", shadowOf(act).getResultIntent().getStringExtra("obs"));
    }

    /** The line notes list, loaded with its notes. */
    private frmObsGeralLista open(int notes) throws Exception {
        frmObsGeralLista act = Robolectric.buildActivity(frmObsGeralLista.class,
                new Intent(app, frmObsGeralLista.class).putExtra("tipoobs", "L")).setup().get();
        // The adapter is set only after loading finishes, so the count is checked after waiting
        // for it.
        TestSupport.waitFor(() -> act.m_listview.getAdapter() != null);
        assertEquals(notes, act.m_listview.getAdapter().getCount());
        return act;
    }
}
