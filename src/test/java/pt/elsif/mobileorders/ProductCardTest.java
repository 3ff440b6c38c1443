/*
 * Tests the product card, product statement and product picture, each opened from the line editor
 * of C001/P001 and built from the intent the editor records. The card shows per-warehouse and
 * total stock, the statement lists one invoice movement as outgoing, and a picture missing from
 * the image database is fetched and then shown.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Product card, statement and picture, from the order line screen of C001/P001. */
@RunWith(RobolectricTestRunner.class)
public class ProductCardTest {

    @Test
    public void lineScreenShowsCardStatementAndFetchesAMissingPicture() throws Exception {
        TestSupport.importedCompany(RuntimeEnvironment.getApplication());
        Cliente cli = new Cliente();
        cli.Codigo = "C001";
        cli.Precario = "1";
        EncomendaLinha linha = new EncomendaLinha();
        linha.Produto = "P001";
        Intent in = new Intent().putExtra("cliente", cli).putExtra("encomendalinha", linha);
        // a stock row with no lot shows its count alone
        TestSupport.exec(MainMod.DB_EmpresaName, "Update ArmazensExistencia Set Lote=NULL Where Produto=? and Armazem=?", "P001", "002");
        frmProdutosListaEditar ed = Robolectric.buildActivity(frmProdutosListaEditar.class, in).setup().get();
        ed.findViewById(R.id.butFichaProduto).performClick();
        // The card's text is gathered from every view under the tab host and compared as one
        // string.
        String card = TestSupport.texts(Robolectric.buildActivity(frmFichaPro.class, shadowOf(ed).getNextStartedActivity()).setup().get().findViewById(R.id.tab));
        assertTrue(card, card.contains("Situation   Active Sales Unit   UN "));
        // The total is the sum over the two warehouses, 400 + 100 = 500. Warehouse 002 shows its
        // count with no lot because its lot was cleared above.
        assertTrue(card, card.contains("Warehouse count (001)   400.00 Warehouse count (002)   100.00 Total count:   500.00 "));

        ed.findViewById(R.id.butExtractoProduto).performClick();
        frmExtractoProduto ext = Robolectric.buildActivity(frmExtractoProduto.class, shadowOf(ed).getNextStartedActivity()).setup().get();
        ListView lv = ext.findViewById(R.id.lvwextractopro);
        TestSupport.waitFor(() -> lv.getAdapter() != null);
        // The statement lists one movement for P001.
        assertEquals(1, lv.getAdapter().getCount());
        // the invoice takes the stock out (S-): its quantity shows as outgoing
        assertEquals("01/10/2025 FAT 00000101 P001 Agua Mineral 1.5L -100.00 0.50 0 5.00 0.00 0.00 ", TestSupport.texts(lv.getAdapter().getView(0, null, lv)));
        // Opened with only the produto extra and no customer, the statement finishes at once.
        assertTrue(Robolectric.buildActivity(frmExtractoProduto.class, new Intent().putExtra("produto", "P001")).setup().get().isFinishing());

        // Removing the stored picture forces the picture screen to fetch it.
        TestSupport.exec(MainMod.DB_EmpresaNameImg, "Delete from ImagensProdutos Where Codigo=?", "P001");
        ed.findViewById(R.id.butImagemProduto).performClick();
        ImageView iv = Robolectric.buildActivity(frmProdutosImagem.class, shadowOf(ed).getNextStartedActivity()).setup().get().findViewById(R.id.imgImagem);
        TestSupport.waitFor(() -> iv.getDrawable() != null); // shown from the row the fetch stored
    }
}
