/*
 * Switches the imported company to ECN import, both in Configura and in MainMod's field, seeds or
 * deletes the JSON state file at STATE, and presses Import on frmImporta. The state's "sellers"
 * entry 1001 is read back after each step to see how far the exchange got. The three cases are a
 * fresh request followed by a full import, an already imported file turned into a new request, and
 * an empty tables file that fails and leaves the data unchanged.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;

/** ECN import (frmImporta with the company's ImportaDadosECN=1). */
@RunWith(RobolectricTestRunner.class)
public class EcnImportTest {

    /**
     * The directory comes from MO_STUB_STATE when that is set, otherwise "stubs/run";
     * EcnExportTest reads the same file.
     */
    static final Path STATE = Path.of(System.getenv().getOrDefault("MO_STUB_STATE", "stubs/run"), "ecn.json");

    @Test
    public void requestsAnUpdateThenImportsTheTablesFile() throws Exception {
        // With no state file, the first Import ends in a question; after it is answered "last"
        // reads 5021.
        frmImporta act = ecnCompany(null);
        importa(act);
        alert("Question:").getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Yes"
        TestSupport.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("5021", seller().getString("last"));

        // The second Import finds the tables file and loads it.
        importa(act);
        assertEquals("Finished!", String.valueOf(Shadows.shadowOf(alert("Message:")).getMessage()));
        // Credit limit and first discount per customer, as the tables file gives them.
        assertEquals("C001 5000.0 5.0|C002 20000.0 10.0|C003 500.0 0.0", TestSupport.rows(MainMod.DB_EmpresaName, "Select Codigo||' '||LimiteCredito||' '||Desconto1 from Clientes order by Codigo"));
        assertEquals("C001P001|C001P002|C001P004|C002P003|C002P005", TestSupport.rows(MainMod.DB_EmpresaName, "Select Cliente||Produto from ClienteProdutos order by 1"));
        // UltimaImportacaoECN takes the state's "date" with its "T" replaced by a space, and
        // receipt numbering is reset: both flags become S and UltNumeroRec1 becomes zeros.
        assertEquals("S S 00000000 " + seller().getString("date").replace("T", " "),
                TestSupport.rows(MainMod.DB_EmpresaName, "Select EliminaRecibos||' '||AlteraNumerosRecibos||' '||UltNumeroRec1||' '||UltimaImportacaoECN from Config"));
    }

    @Test
    public void alreadyImportedFileLeadsToANewRequestInstead() throws Exception {
        // The stored import time is later than any file date, so the file counts as already
        // imported.
        frmImporta act = ecnCompany("{\"counter\": 0, \"received\": [], \"sellers\": {\"1001\": {\"last\": \"5021\", \"requested\": \"2000-01-01T00:00:00\"}}}",
                "Update Config set UltimaImportacaoECN='2999-01-01 00:00:00'");
        importa(act);
        alert("This file was already imported:").getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "No"
        // After "No", "last" reads 5014; the answer to the following question sets it back to
        // 5021.
        assertEquals("5014", seller().getString("last"));
        alert("Question:").getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Yes"
        TestSupport.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("5021", seller().getString("last"));
        // No import ran, so the stored import time is unchanged.
        assertEquals("2999-01-01 00:00:00", TestSupport.rows(MainMod.DB_EmpresaName, "Select UltimaImportacaoECN from Config"));
    }

    @Test
    public void noTablesFileFromEcnFailsTheImport() throws Exception {
        // The "file" entry is empty, so no tables arrive and the import stops with an error.
        frmImporta act = ecnCompany("{\"counter\": 0, \"received\": [], \"sellers\": {\"1001\": {\"last\": \"5014\", \"date\": \"2999-01-01T00:00:00\", \"file\": \"\"}}}");
        importa(act);
        assertEquals("ECN sent no tables", String.valueOf(Shadows.shadowOf(alert("Import failed:")).getMessage()));
        // Clientes keeps the 3 rows from the earlier import.
        assertEquals("3", TestSupport.rows(MainMod.DB_EmpresaName, "Select count(*) from Clientes"));
    }

    /** The imported company V01 switched to ECN import, with the stand-in's state and the company database set as given. */
    private static frmImporta ecnCompany(String ecnState, String... sql) throws Exception {
        TestSupport.importedCompany(RuntimeEnvironment.getApplication());
        // The flag is set both in Configura and in MainMod's field, so the two agree when
        // frmImporta starts.
        TestSupport.exec(MainMod.DB_ConfigName, "Update Configura set ImportaDadosECN=1");
        MainMod.ImportaDadosECN = 1;
        for (String s : sql) TestSupport.exec(MainMod.DB_EmpresaName, s);
        // A null state removes the file, so the exchange starts from nothing.
        if (ecnState == null) Files.deleteIfExists(STATE);
        else Files.writeString(STATE, ecnState);
        frmImporta act = Robolectric.buildActivity(frmImporta.class).setup().get();
        // Picks the ECN source on the import screen before Import is pressed.
        act.findViewById(R.id.frmimporta_ecn).performClick();
        return act;
    }

    private static void importa(frmImporta act) {
        act.findViewById(R.id.but_frmImporta_Importar).performClick();
        TestSupport.ok();
    }

    /** Waits for the next alert (not a progress dialog) and checks its title. */
    static AlertDialog alert(String title) throws InterruptedException {
        ShadowLooper.idleMainLooper(); // the dialog just answered closes
        // ProgressDialog is a subclass of AlertDialog, so progress dialogs are skipped until a
        // real alert is showing.
        TestSupport.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d.isShowing() && !(d instanceof ProgressDialog);
        });
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message is the failure text, so a wrong title also shows what the dialog
        // said.
        assertEquals(String.valueOf(Shadows.shadowOf(d).getMessage()), title, String.valueOf(Shadows.shadowOf(d).getTitle()));
        return d;
    }

    private static JSONObject seller() throws Exception {
        // The file is read again on each call, so it reflects everything written since the last
        // read.
        return new JSONObject(Files.readString(STATE)).getJSONObject("sellers").getJSONObject("1001");
    }
}
