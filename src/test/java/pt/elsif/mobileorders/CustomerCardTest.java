/*
 * Robolectric test of the customer card and account statement opened from frmEncomendas. It picks
 * customer C001 by returning it as the customer picker's result, then uses menu items 2 and 3 to
 * start frmFichaCli and frmExtractoCli from the intents the order screen fired, and compares their
 * visible texts.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

/** Customer card and account statement, from the order screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class CustomerCardTest {

    @Test
    public void orderMenuShowsCardAndStatementWithBalance() throws Exception {
        TestSupport.importedCompany(RuntimeEnvironment.getApplication());
        frmEncomendas enc = Robolectric.buildActivity(frmEncomendas.class).setup().get();
        enc.findViewById(R.id.butencomendas_cliente).performClick();
        Cliente cli = new Cliente();
        cli.Codigo = "C001";
        // Only Codigo is set; the card fills in the rest from the company database.
        shadowOf(enc).receiveResult(shadowOf(enc).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("cliente", cli));
        shadowOf(enc).clickMenuItem(2);
        String card = TestSupport.texts(Robolectric.buildActivity(frmFichaCli.class, shadowOf(enc).getNextStartedActivity()).setup().get().findViewById(R.id.tab));
        // The card's balance, 160.00, must match the statement checked below.
        assertTrue(card, card.startsWith("Código   C001 Descrição   Alfa Mercearia, Lda Situação   Active ") && card.endsWith("Saldo   160.00 "));

        shadowOf(enc).clickMenuItem(3);
        frmExtractoCli ext = Robolectric.buildActivity(frmExtractoCli.class, shadowOf(enc).getNextStartedActivity()).setup().get();
        ListView lv = ext.findViewById(R.id.lvwextractocli);
        // The statement's adapter is set after setup returns, so the test polls for it.
        TestSupport.waitFor(() -> lv.getAdapter() != null);
        String rows = "";
        // Each row's views are built straight from the adapter and joined with ";".
        for (int i = 0; i < lv.getAdapter().getCount(); i++) rows += TestSupport.texts(lv.getAdapter().getView(i, null, lv)) + ";";
        // The last column adds up to the balance: 150.00 + 30.00 - 20.00 - 0.00 = 160.00, the
        // value checked next.
        assertEquals("01/10/2025 FAT   Fatura 00000101 150.00 150.00 ;02/05/2025 FAT   Fatura 00000115 80.00 30.00 ;"
                + "02/12/2025 NCR   Nota de Credito 00000003 -20.00 -20.00 ;02/20/2025 REC   Recibo 00000007 -50.00 -0.00 ;", rows);
        assertEquals("160.00", ((TextView) ext.findViewById(R.id.lblExtractoSaldo)).getText().toString());
    }
}
