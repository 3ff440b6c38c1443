/*
 * Records a visit for customer C001 from the order screen and checks both the stored row and the
 * visits history. A visit for C002 is inserted beforehand, so the count shows whether the history
 * lists every customer's visits or only the selected customer's.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Record a visit and see the history, from the order screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class VisitsTest {

    @Test
    public void visitIsStoredAndHistoryListsTheCustomersVisits() throws Exception {
        TestSupport.importedCompany(RuntimeEnvironment.getApplication());
        // With no customer chosen, the history lists all visits, so this one row gives the count
        // of 1.
        TestSupport.exec(MainMod.DB_EmpresaName, "Insert into Visitas (Cliente) Values ('C002')");
        frmEncomendas enc = Robolectric.buildActivity(frmEncomendas.class).setup().get();
        assertEquals("All customers 1", historico(enc));

        enc.findViewById(R.id.butencomendas_cliente).performClick();
        Cliente cli = new Cliente();
        cli.Codigo = "C001";
        cli.Descricao = "Alfa Mercearia, Lda";
        // The customer button's next started activity is the customer picker; returning C001 to it
        // selects that customer.
        shadowOf(enc).receiveResult(shadowOf(enc).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("cliente", cli));
        // Menu item 0 records the visit, and the alert it raises is confirmed by ok.
        shadowOf(enc).clickMenuItem(0);
        TestSupport.ok();
        DB_Empresa db = new DB_Empresa(enc, MainMod.DB_EmpresaName);
        db.open();
        // Conta counts matching rows, so exactly one unsent visit dated today for C001 and seller
        // V01 must exist.
        assertEquals(1, db.Conta("Visitas", "Cliente=? and Vendedor=? and Data=? and EnviadoECN=?", new String[]{"C001", "V01", Funcoes.getCurrentDateAMD(), "N"}));
        db.close();
        // With C001 chosen, the heading names the customer and the list holds only its visit,
        // leaving out C002's.
        assertEquals("C001 - Alfa Mercearia, Lda 1", historico(enc));
    }

    /** Opens the visits history: its heading and the number of visits listed. */
    private static String historico(frmEncomendas enc) {
        // Menu item 1 opens the history for whichever customer the order screen holds.
        shadowOf(enc).clickMenuItem(1);
        frmVisitasLista vis = Robolectric.buildActivity(frmVisitasLista.class, shadowOf(enc).getNextStartedActivity()).setup().get();
        ListView lv = vis.findViewById(R.id.listView1);
        // Heading and row count joined by a space, as the assertions compare them.
        return ((TextView) vis.findViewById(R.id.visitashist_clientecab)).getText() + " " + lv.getAdapter().getCount();
    }
}
