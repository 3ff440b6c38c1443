/*
 * Checks the three scopes of frmDatasEntrega by opening it on one of C001's order lines, picking a
 * day in its date dialog, choosing a radio option and applying. Each application is checked twice:
 * in the option and date the screen returns, and in the Movimentos dates of both customers. C002's
 * line is there as one that no option may change.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Delivery dates (frmDatasEntrega), its three choices. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryDatesTest {
    /**
     * Robolectric's application context, used for the company setup, for EncomendasIO and for
     * building the intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setsTheDateOfOneLineOfTheUndatedLinesAndOfAllLinesOfTheCustomer() throws Exception {
        TestSupport.importedCompany(app);
        EncomendasIO io = new EncomendasIO(app);
        // Three lines for C001 and one for C002, as customer, product and quantity.
        io.ActualizaEncomenda("C001", "P001", 1);
        io.ActualizaEncomenda("C001", "P003", 2);
        io.ActualizaEncomenda("C001", "P004", 3);
        io.ActualizaEncomenda("C002", "P003", 4);
        // frmProdutosLista stores a line's missing date as ""
        io.ActualizaDataEntregaEncomenda("C001", "P003", "", "1");

        // Option 1 dates only the chosen P001 line; P003 keeps its "" and P004 stays NULL, both
        // shown empty through ifnull.
        apply("P001", 1, R.id.radioDatasEntrega_ProdSel, 1);
        assertEquals("2025-06-01||/", dates());
        // Option 3 fills the undated lines: both the "" of P003 and the NULL of P004 count as
        // undated, while P001 keeps day 1.
        apply("P003", 2, R.id.radioDatasEntrega_ProdSemdata, 3);
        assertEquals("2025-06-01|2025-06-02|2025-06-02/", dates());
        // Option 2 overwrites every C001 line, dated or not, and C002's line after the "/" stays
        // empty.
        apply("P004", 3, R.id.radioDatasEntrega_ProdTodos, 2);
        assertEquals("2025-06-03|2025-06-03|2025-06-03/", dates());
    }

    /** On C001's line of produto: picks 2025-06-dia, the choice, applies; checks what goes back. */
    private void apply(String produto, int dia, int escolha, int op) {
        // Only the customer code and the line's NumRegisto are filled in before they go to the
        // screen as extras.
        Cliente cli = new Cliente();
        cli.Codigo = "C001";
        EncomendaLinha lin = new EncomendaLinha();
        // The line is identified to the screen by its NumRegisto, read here from Movimentos by
        // customer and product.
        lin.NumRegisto = Integer.parseInt(TestSupport.rows(MainMod.DB_EmpresaName, "Select NumRegisto from Movimentos Where Cliente='C001' and Produto=?", produto));
        Intent in = new Intent(app, frmDatasEntrega.class).putExtra("cliente", cli).putExtra("encomendalinha", lin);
        frmDatasEntrega act = Robolectric.buildActivity(frmDatasEntrega.class, in).setup().get();
        act.findViewById(R.id.edataDatasEntrega_Data).performClick();
        DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, so 5 is the sixth month, which matches the
        // "06" in the expected text.
        dlg.updateDate(2025, 5, dia);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's queued tasks so the date set by the dialog reaches the screen
        // before the option is clicked.
        ShadowLooper.idleMainLooper();
        act.findViewById(escolha).performClick();
        act.findViewById(R.id.butDatasEntrega_Aplicar).performClick();
        Intent res = shadowOf(act).getResultIntent();
        // The single "0" put before dia only holds for days 1 to 9; for the second call, op 3 and
        // dia 2 must come back together.
        assertEquals(op + " 2025-06-0" + dia, res.getIntExtra("dataentrega_op", 0) + " " + res.getStringExtra("dataentrega"));
    }

    /** C001's delivery dates by product, then "/" and C002's. */
    private String dates() {
        // Rows come joined by "|" in product order, so the positions stand for P001, P003 and
        // P004.
        return TestSupport.rows(MainMod.DB_EmpresaName, "Select ifnull(DataEntrega,'') from Movimentos Where Cliente='C001' Order by Produto")
                + "/" + TestSupport.rows(MainMod.DB_EmpresaName, "Select ifnull(DataEntrega,'') from Movimentos Where Cliente='C002'");
    }
}
