/*
 * Seeds one of each pending kind (a two-line order, a receipt settling two documents, a visit and
 * a competitor price), opens frmExportaECN and checks that its list survives a save and restore
 * through a Parcel. The export is first cancelled, then run with all entries selected. Afterwards
 * every source row must carry EnviadoECN='S', and the state file at EcnImportTest.STATE must list
 * a received upload of each of the four kinds.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.TreeSet;

/** ECN export of pending orders, receipts, visits and competitor prices (frmExportaECN). */
@RunWith(RobolectricTestRunner.class)
public class EcnExportTest {

    @Test
    public void sendsTheSelectedEntriesAndMarksThemSent() throws Exception {
        TestSupport.importedCompany(RuntimeEnvironment.getApplication());
        // ECN's visit and price records hold the seller code in 2 characters: the sample V01 has 3.
        MainMod.Vendedor = "01";
        String emp = MainMod.DB_EmpresaName;
        TestSupport.exec(emp, "Insert into Movimentos (Cliente,Produto,Data,Hora,Quantidade,Preco) values ('C001','P001','2024-05-02','10:00:00',2,0.5),('C001','P002','2024-05-02','10:01:00',1,4.99)");
        TestSupport.exec(emp, "Insert into Recibos (Cliente,Data,Hora,Tipo,Numero,Valor,PagaComo) values ('C002','2024-05-02','11:00:00','REC','00000011',100,'1')");
        TestSupport.exec(emp, "Insert into RecibosLin (Cliente,ReciboTipo,ReciboNum,DocTipo,DocNum,DocData,DocValor) values ('C002','REC','00000011','FT','1','2024-04-01',60),('C002','REC','00000011','FT','2','2024-04-02',40)");
        TestSupport.exec(emp, "Insert into Visitas (Data,Hora,Vendedor,Cliente,Guid) values ('2024-05-02','09:00','01','C001','v1')");
        TestSupport.exec(emp, "Insert into Concorrencia (Data,Produto,Concorrente,Preco,Guid) values ('2024-05-02','P001','Rival',0.45,'c1')");
        // Removing the state file makes the export start with no received uploads, so the later
        // check sees only this run's.
        Files.deleteIfExists(EcnImportTest.STATE);

        ActivityController<frmExportaECN> ctl = Robolectric.buildActivity(frmExportaECN.class).setup();
        ListView loaded = ctl.get().findViewById(R.id.listView1);
        // The list is filled asynchronously, so the test polls until an adapter has been set.
        TestSupport.waitFor(() -> loaded.getAdapter() != null);
        // the list survives being saved, as on rotation or going to the background
        Bundle saved = new Bundle();
        ctl.saveInstanceState(saved);
        // Writing the saved bundle to a Parcel and reading it back checks that every saved value
        // can be parcelled, as a real restore needs; setDataPosition(0) rewinds before reading.
        Parcel p = Parcel.obtain();
        saved.writeToParcel(p, 0);
        p.setDataPosition(0);
        // The test's class loader lets readBundle resolve the app's own Parcelable types.
        frmExportaECN act = Robolectric.buildActivity(frmExportaECN.class).setup(p.readBundle(getClass().getClassLoader())).get();
        ListView list = act.findViewById(R.id.listView1);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        // These counts are read from the restored activity, so they show that the saved state
        // carried the list and its totals.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1 competitors records", ((TextView) act.findViewById(R.id.exportaecn_totprecosconc)).getText().toString());
        assertEquals("1 customer visits", ((TextView) act.findViewById(R.id.exportaecn_totvisitas)).getText().toString());
        // RoboMenu collects the items that onCreateOptionsMenu adds, so they can be fetched by id:
        // 1 exports and 2 selects all.
        RoboMenu menu = new RoboMenu(act);
        act.onCreateOptionsMenu(menu);

        act.onOptionsItemSelected(menu.findItem(1)); // Export Entries
        // Cancelling the confirmation must not start the export: the latest dialog stays the
        // question and not a progress dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Cancel
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        act.onOptionsItemSelected(menu.findItem(2)); // Select All
        // With every row now selected, this export sends all the entries.
        act.onOptionsItemSelected(menu.findItem(1));
        TestSupport.ok();
        // The export has finished once its progress dialog is no longer showing.
        TestSupport.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The visit total drops to zero because the sent visit no longer counts as pending.
        assertEquals("0 customer visits", ((TextView) act.findViewById(R.id.exportaecn_totvisitas)).getText().toString());
        assertEquals("S|S", TestSupport.rows(emp, "Select EnviadoECN from Movimentos"));
        // The three tables hold one row each, so their cross join yields exactly one row.
        assertEquals("S S S", TestSupport.rows(emp, "Select r.EnviadoECN||' '||v.EnviadoECN||' '||c.EnviadoECN from Recibos r, Visitas v, Concorrencia c"));
        TreeSet<String> ops = new TreeSet<>();
        // Each upload is recorded as an object with "op" and "filename"; the uploaded files sit in
        // a "received" directory beside the state file.
        JSONArray received = new org.json.JSONObject(Files.readString(EcnImportTest.STATE)).getJSONArray("received");
        for (int i = 0; i < received.length(); i++) {
            ops.add(received.getJSONObject(i).getString("op"));
            // The receipt's file ends in its total, 100.0, which equals the 60 and 40 of its two
            // documents.
            if (received.getJSONObject(i).getString("op").equals("ReciboCliente")) // the trailer's total is the receipt's
                assertTrue(Files.readString(EcnImportTest.STATE.resolveSibling("received").resolve(received.getJSONObject(i).getString("filename"))).endsWith(" 100.0"));
        }
        // The TreeSet sorts and drops repeats, so the check ignores upload order and how many
        // files each kind produced.
        assertEquals("[EncomendaVend, PrecosConcorrencia, ReciboCliente, VisitasClientesPDA]", ops.toString());
    }
}
