/*
 * Seeds the company databases with one of each exported record, all tagged with a unique marker,
 * calls frmMenu's private ExportData by reflection, and checks that the rows arrive in erp.db and
 * are cleared locally. The marker keeps the head-office counts to this run's rows, since erp.db is
 * shared with other tests. Afterwards the menu's last-export text and order total must show the
 * change.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

/** The menu's export (frmMenu), started from behind the licence check (which always refuses). */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Test
    public void exportStoresTheDataAtHeadOfficeAndClearsItLocally() throws Exception {
        TestSupport.importedCompany(RuntimeEnvironment.getApplication());
        // nanoTime makes the marker differ from run to run.
        String t = "T" + System.nanoTime(), emp = "emp1.db", erp = "stubs/run/erp.db";
        // an order of two lines, a receipt, a visit, a competitor price and an inventory count
        TestSupport.exec(emp, "Insert Into Movimentos (Cliente, Produto, Data, Quantidade, Preco, Obs) Values "
                + "('C001', 'P001', '2025-03-01', 12, 0.5, ?1), ('C001', 'P002', '2025-03-01', 3, 4.99, ?1)", t);
        TestSupport.exec(emp, "Insert Into Recibos (Cliente, Tipo, Numero, Valor, Observacoes) Values ('C001', 'REC', '00000001', 50, ?)", t);
        TestSupport.exec(emp, "Insert Into Visitas (Data, Cliente, Guid) Values ('2025-03-01', 'C001', ?)", t);
        TestSupport.exec(emp, "Insert Into Concorrencia (Produto, Concorrente, Preco, Guid) Values ('P001', 'Concorrente Sul', 0.45, ?)", t);
        // The inventory count lives in its own database, Invemp1.db.
        TestSupport.exec("Invemp1.db", "Update ProdutosInventario Set Quantidade=7, Referencia=? Where Produto='P001'", t);

        frmMenu menu = Robolectric.buildActivity(frmMenu.class).setup().get();
        TextView orders = menu.findViewById(R.id.mnu_text_totEncomendas);
        // The gross total 21.21 is 12 × 0.5 plus 3 × 4.99, that is 6 plus 14.97.
        assertTrue(orders.getText().toString(), orders.getText().toString().startsWith("Placed Orders: 1\r\n(Gross Total: 21.21)"));
        // ExportData is private and reached by reflection, bypassing the menu item's path.
        Method export = frmMenu.class.getDeclaredMethod("ExportData");
        export.setAccessible(true);
        export.invoke(menu);
        assertEquals("Data export", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        try {
            assertEquals("Export Completed!", TestSupport.okThenMessage());
            // The five counts follow the order of the subqueries: order lines under seller V01,
            // then receipts, visits, prices and inventory counts.
            assertEquals("2 1 1 1 2", TestSupport.query(erp, "Select (Select count(*) from Movimentos Where Obs=?1 and Vendedor='V01') || ' ' || "
                    + "(Select count(*) from Recibos Where Observacoes=?1) || ' ' || (Select count(*) from Visitas Where Guid=?1) || ' ' || "
                    + "(Select count(*) from Concorrencia Where Guid=?1) || ' ' || (Select count(*) from ContagensInventario Where Referencia=?1 and Quantidade=7)", t));
        } finally {
            // The finally block runs even when an assertion fails, so this receipt never stays
            // pending and never blocks the import that refuses while unprocessed receipts exist.
            TestSupport.exec(erp, "Update Recibos Set Processado='S' Where Vendedor=?", "V01"); // head office processes the receipt
        }
        // Orders, visits and prices are deleted locally; receipts stay, and group_concat of the
        // distinct EnviadoSQL values yields a single S only when every receipt is marked.
        assertEquals("0 0 0 S", TestSupport.query(emp, "Select (Select count(*) from Movimentos) || ' ' || (Select count(*) from Visitas) || ' ' || "
                + "(Select count(*) from Concorrencia) || ' ' || (Select group_concat(distinct EnviadoSQL) from Recibos)"));
        // Only the leading "20" of the stamp is checked.
        assertTrue(((TextView) menu.findViewById(R.id.mnu_text_ultExport)).getText().toString().startsWith("Last Export : 20"));
        assertTrue(orders.getText().toString().startsWith("Placed Orders: 0"));
    }
}
