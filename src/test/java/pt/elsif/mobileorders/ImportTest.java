/*
 * Runs frmImporta for a company set up by TestSupport.company: first a full import including
 * inventory, then three refusals. The successful import is started the way the menu starts it,
 * through startActivityForResult with MainMod.FRMIMPORTA. Handing RESULT_CANCELED back afterwards
 * makes frmMenu show the company and enable its buttons. Each refusal changes one input: a wrong
 * SQL password, a pending receipt at head office, or an unknown seller.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Direct import in frmImporta, started as the menu starts it once the licence check passes. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    @Test
    public void directImportFillsTheDatabasesAndTheMenuShowsTheCompany() throws Exception {
        TestSupport.company(RuntimeEnvironment.getApplication());
        // Receipts left at head office by earlier exports would block the import.
        TestSupport.exec("stubs/run/erp.db", "Update Recibos Set Processado='S' Where Vendedor='V01'"); // head office processed earlier exports
        frmMenu menu = Robolectric.buildActivity(frmMenu.class).setup().get();
        // Ordering stays disabled until a company has been imported.
        assertFalse(menu.findViewById(R.id.mnu_butEncomenda).isEnabled());
        menu.startActivityForResult(new Intent(menu, frmImporta.class), MainMod.FRMIMPORTA);
        Intent req = shadowOf(menu).getNextStartedActivity();
        frmImporta imp = Robolectric.buildActivity(frmImporta.class, req).setup().get();
        CheckBox img = imp.findViewById(R.id.frmimporta_chkImportaImg);
        assertTrue(img.isChecked() && !img.isEnabled()); // no images database yet: it comes with the import
        // The click ticks the inventory option, so Invemp1.db is filled as well.
        imp.findViewById(R.id.frmimporta_chkImportaInv).performClick();
        assertEquals("Import Completed", importa(imp));

        assertEquals("3", TestSupport.query("emp1.db", "Select count(*) from Clientes"));
        assertTrue(TestSupport.query("emp1.db", "Select UltimaImportacao from Config").startsWith("20"));
        assertEquals("7", TestSupport.query("Invemp1.db", "Select count(*) from ProdutosInventario"));
        // The product image for P001 arrives with the import.
        assertEquals("1", TestSupport.query("Imgemp1.db", "Select count(*) from ImagensProdutos Where Codigo='P001'"));
        assertEquals("Demo Distribuicao, Lda", TestSupport.query(MainMod.DB_ConfigName, "Select NomeEmpresa from Configura"));

        // Even RESULT_CANCELED is enough for the menu to refresh its labels and buttons.
        shadowOf(menu).receiveResult(req, Activity.RESULT_CANCELED, null);
        assertEquals("Demo Distribuicao, Lda\r\nSeller(V01)", ((TextView) menu.findViewById(R.id.mnu_lblInfo)).getText().toString());
        assertTrue(menu.findViewById(R.id.mnu_butEncomenda).isEnabled());
        assertTrue(menu.findViewById(R.id.mnu_butInventario).isEnabled());
    }

    @Test
    public void importIsRefusedOnBadLoginPendingReceiptsOrUnknownSeller() throws Exception {
        TestSupport.company(RuntimeEnvironment.getApplication());
        // The import uses MainMod's password, so this wrong value yields the credentials message.
        MainMod.SQLPassword = "wrong";
        assertEquals("Please check yout SQL server credentials (Database, Login and Password).", importa(start()));
        MainMod.SQLPassword = "demo";
        // An unprocessed V01 receipt at head office blocks the import; the finally block deletes
        // it so later imports can proceed.
        TestSupport.exec("stubs/run/erp.db", "Insert Into Recibos (Vendedor, Numero, Processado) Values ('V01', 'PENDING', 'N')");
        try {
            assertEquals("Can't import while unprocessed receipts exist on headquarters!", importa(start()));
        } finally {
            TestSupport.exec("stubs/run/erp.db", "Delete From Recibos Where Numero='PENDING'");
        }
        MainMod.Vendedor = "V09"; // the server's exp_ answer is shown without its prefix
        assertEquals("An error has occurred while importing data from the server\r\nSeller \"V09\" does not exist in the company database.!", importa(start()));
    }

    private static frmImporta start() {
        // Built without an intent, since the refusals need no menu behind them.
        return Robolectric.buildActivity(frmImporta.class).setup().get();
    }

    /** Presses Import, confirms, and returns the message of the alert that ends the import. */
    private static String importa(frmImporta imp) throws Exception {
        imp.findViewById(R.id.but_frmImporta_Importar).performClick();
        return TestSupport.okThenMessage();
    }
}
