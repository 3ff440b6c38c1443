/*
 * Tests picking products for an order. It covers the letter path from the order screen, the other
 * list modes, manual search, new products, list prices and discounts driven by settings, and
 * barcode scanning. orderForC001 starts an order screen with C001 chosen. cliente builds a bare
 * customer, mode builds a list intent for one list type, and codes reads a list's product codes.
 * lines joins a customer's Movimentos rows into one comparable string, which LineEditTest also
 * uses. Each test starts from the imported company data through setUp.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Pick products for the order. */
@RunWith(RobolectricTestRunner.class)
public class ProductPickTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.importedCompany(RuntimeEnvironment.getApplication());
    }

    @Test
    public void letterPathAddsALineToMovimentos() throws Exception {
        frmEncomendas enc = orderForC001();
        enc.findViewById(R.id.butencomendas_AZ).performClick();
        Intent toAZ = shadowOf(enc).getNextStartedActivity();
        // Each screen on the letter path is built from the intent the previous click recorded:
        // letter A, then the pair AZ, then the product list.
        frmProdutosAZ az = Robolectric.buildActivity(frmProdutosAZ.class, toAZ).setup().get();
        TestSupport.view(az, "A").performClick();
        frmProdutosAAZZ aazz = Robolectric.buildActivity(frmProdutosAAZZ.class, shadowOf(az).getNextStartedActivity()).setup().get();
        TestSupport.view(aazz, "AZ").performClick();
        ListView lv = TestSupport.list(shadowOf(aazz).getNextStartedActivity());
        View row = lv.getAdapter().getView(0, null, lv);
        // The list shows 4.99 for P002, but the line saved below takes 4.49, the price the
        // discount table gives C001 for P002.
        assertEquals("4.99\u20AC", ((TextView) row.findViewById(R.id.produtoslista_preco)).getText().toString());
        row.findViewById(R.id.produtoslista_mais).performClick();
        row.findViewById(R.id.produtoslista_mais).performClick();
        // Two plus clicks give a single line of quantity 2, not two lines.
        assertEquals("P002 2.0 4.49 5.0 S  null", lines("C001"));
        shadowOf(enc).receiveResult(toAZ, Activity.RESULT_CANCELED, null);
        // After returning from the product pick, the order button is enabled because the order now
        // has a line.
        assertTrue(enc.findViewById(R.id.butencomendas_encomenda).isEnabled());
    }

    @Test
    public void otherModesListTheirProducts() throws Exception {
        Cliente c = cliente("C001", "1");
        // P003 is ordered just before the lists open, and the PE list then holds P003 alone.
        new EncomendasIO(RuntimeEnvironment.getApplication()).ActualizaEncomenda("C001", "P003", 1);
        assertEquals("[P002]", codes(TestSupport.list(mode("PP", c))));
        assertEquals("[P001, P002, P004]", codes(TestSupport.list(mode("PC", c))));
        assertEquals("[P003]", codes(TestSupport.list(mode("PE", c))));

        frmProdutosAZ az = Robolectric.buildActivity(frmProdutosAZ.class, new Intent().putExtra("cliente", c)).setup().get();
        // The buttons are taken by position among the ImageButtons under the decor view: index 4
        // opens the manual search and index 5 the new product screen.
        List<View> bs = TestSupport.views(az.getWindow().getDecorView(), v -> v instanceof ImageButton, new ArrayList<>());
        bs.get(4).performClick();
        Intent toPesq = shadowOf(az).getNextStartedActivity();
        Activity pesq = Robolectric.buildActivity(frmProdutosPesquisaManual.class, toPesq).setup().get();
        ((TextView) pesq.findViewById(R.id.editProdutosPesquisaManual_Descricao)).setText("ba");
        pesq.findViewById(R.id.butProdutosPesquisaManual_Pesquisar).performClick();
        // The search result is passed back by hand, and the list it leads to holds only P005 for
        // the text ba.
        shadowOf(az).receiveResult(toPesq, shadowOf(pesq).getResultCode(), shadowOf(pesq).getResultIntent());
        assertEquals("[P005]", codes(TestSupport.list(shadowOf(az).getNextStartedActivity())));

        bs.get(5).performClick();
        Intent toNovo = shadowOf(az).getNextStartedActivity();
        Activity novo = Robolectric.buildActivity(frmProdutosNovoProd.class, toNovo).setup().get();
        ((TextView) novo.findViewById(R.id.novoprod_txtCodigo)).setText("P100");
        ((TextView) novo.findViewById(R.id.novoprod_txtDescricao)).setText("Queijo Fresco");
        novo.findViewById(R.id.novoprod_butGravar).performClick();
        shadowOf(az).receiveResult(toNovo, shadowOf(novo).getResultCode(), shadowOf(novo).getResultIntent());
        // The new product P100 is the only entry in the list opened after it is saved.
        assertEquals("[P100]", codes(TestSupport.list(shadowOf(az).getNextStartedActivity())));
        // P100 has no group, family or subfamily: the search still opens, with the keyed groups only
        Esel grupos = Robolectric.buildActivity(frmProdutosPesquisaManual.class, toPesq).setup().get().findViewById(R.id.eselProdutosPesquisar_Grupo);
        assertEquals("[Todos, BEBIDAS, MERCEARIA, CONGELADOS]", grupos.Textos.toString());
    }

    @Test
    public void listPricesAndDiscountsFollowTheSettings() throws Exception {
        MainMod.Config_TipoPreco = "P";
        MainMod.Config_Preco = "2";
        MainMod.Config_TipoDesconto = "P";
        MainMod.Config_Desconto1 = "2";
        MainMod.Config_Desconto2 = "1";
        // Product P002's Desconto2 is set to 3 so that the shown discounts can be told apart.
        TestSupport.exec(MainMod.DB_EmpresaName, "Update Produtos Set Desconto2=3 Where Codigo='P002'");
        ListView lv = TestSupport.list(new Intent(RuntimeEnvironment.getApplication(), frmProdutosLista.class).putExtra("tipolista", "P").putExtra("letra", "Az"));
        View row = lv.getAdapter().getView(0, null, lv);
        // The first discount column shows 3.00%, the value just written to Desconto2, which
        // matches Config_Desconto1 = 2. The price shows 4.79 with Config_Preco = 2.
        assertEquals("4.79\u20AC 3.00% 2.00%", ((TextView) row.findViewById(R.id.produtoslista_preco)).getText() + " "
                + ((TextView) row.findViewById(R.id.produtoslista_d1)).getText() + " " + ((TextView) row.findViewById(R.id.produtoslista_d2)).getText());
    }

    @Test
    public void cancelledScanKeepsTheManualSearchOpenAndNewProductKeepsDiscountsOnRotation() throws Exception {
        Activity pesq = Robolectric.buildActivity(frmProdutosPesquisaManual.class, new Intent().putExtra("cliente", cliente("C001", "1"))).setup().get();
        ResolveInfo zxing = new ResolveInfo();
        zxing.activityInfo = new ActivityInfo();
        zxing.activityInfo.packageName = "com.google.zxing.client.android";
        // Registering an activity for the zxing SCAN intent lets the long click start the scan for
        // a result.
        shadowOf(pesq.getPackageManager()).addResolveInfoForIntent(new Intent(zxing.activityInfo.packageName + ".SCAN").addCategory(Intent.CATEGORY_DEFAULT), zxing);
        pesq.findViewById(R.id.editProdutosPesquisaManual_Codigo).performLongClick();
        shadowOf(pesq).receiveResult(shadowOf(pesq).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled scan leaves the manual search open.
        assertFalse(pesq.isFinishing());

        ActivityController<frmProdutosNovoProd> novo = Robolectric.buildActivity(frmProdutosNovoProd.class).setup();
        ((Valor) novo.get().findViewById(R.id.novoprod_evalDesconto1)).setValor(7.5);
        // Recreating the screen stands for a rotation, and the 7.5 discount set before it must
        // still be saved with the product.
        novo.recreate();
        ((TextView) novo.get().findViewById(R.id.novoprod_txtCodigo)).setText("P101");
        ((TextView) novo.get().findViewById(R.id.novoprod_txtDescricao)).setText("Queijo Curado");
        novo.get().findViewById(R.id.novoprod_butGravar).performClick();
        assertEquals("7.5", TestSupport.query(MainMod.DB_EmpresaName, "Select Desconto1 from Produtos Where Codigo='P101'"));
    }

    @Test
    public void scannedCodeAddsALine() throws Exception {
        // RecScanner is set only around the click that opens the product pick, and is set back to
        // 0 once that intent has been recorded.
        MainMod.RecScanner = 1;
        frmEncomendas enc = orderForC001();
        enc.findViewById(R.id.butencomendas_AZ).performClick();
        MainMod.RecScanner = 0;
        frmProdutosScanner sc = Robolectric.buildActivity(frmProdutosScanner.class, shadowOf(enc).getNextStartedActivity()).setup().get();
        TestSupport.waitFor(() -> ((ListView) sc.findViewById(R.id.prodscanner_lvwEncomenda)).getAdapter() != null);
        ResolveInfo zxing = new ResolveInfo();
        zxing.activityInfo = new ActivityInfo();
        zxing.activityInfo.packageName = "com.google.zxing.client.android";
        shadowOf(sc.getPackageManager()).addResolveInfoForIntent(new Intent(zxing.activityInfo.packageName + ".SCAN").addCategory(Intent.CATEGORY_DEFAULT), zxing);
        sc.findViewById(R.id.prodscanner_txtProduto).performLongClick();
        ShadowActivity.IntentForResult scan = shadowOf(sc).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // The scan result is passed back with the zxing extras SCAN_RESULT and SCAN_RESULT_FORMAT.
        shadowOf(sc).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "P004").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        assertEquals("Bolacha Maria 200g", ((TextView) sc.findViewById(R.id.prodscanner_lblProdutoDesc)).getText().toString());
        // The scanned P004 adds one line with quantity 1, price 0.89, discount 5 and promo N.
        assertEquals("P004 1.0 0.89 5.0 N  null", lines("C001"));
        // The test waits for the dialog shown during the scan to close before going on.
        TestSupport.waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        // a code that matches no product adds no line
        ((TextView) sc.findViewById(R.id.prodscanner_txtProduto)).setText("ZZZ");
        sc.findViewById(R.id.prodscanner_butValidar).performClick();
        assertEquals("Product not found!", ((TextView) sc.findViewById(R.id.prodscanner_lblProdutoDesc)).getText().toString());
        assertEquals("P004 1.0 0.89 5.0 N  null", lines("C001"));

        // a row of the scanner opened for editing, then a line saved in the product list: row 2 there is no row here
        ListView lv = sc.findViewById(R.id.prodscanner_lvwEncomenda);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.produtosscanner_editar).performClick();
        EncomendaLinha other = new EncomendaLinha();
        other.Produto = "P001";
        // ColPos 2 points past the scanner's single row, and saving this other line must leave the
        // scanner list at one row.
        other.ColPos = 2;
        Activity ed = Robolectric.buildActivity(frmProdutosListaEditar.class, new Intent().putExtra("cliente", cliente("C001", "1")).putExtra("encomendalinha", other)).setup().get();
        ed.findViewById(R.id.butGravar).performClick();
        // Idling the main looper lets any update posted by the save reach the scanner list before
        // it is counted.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(1, lv.getAdapter().getCount());

        // the row edited to quantity 0 leaves the list and the order
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.produtosscanner_editar).performClick();
        Activity zero = Robolectric.buildActivity(frmProdutosListaEditar.class, shadowOf(sc).getNextStartedActivity()).setup().get();
        ((Valor) zero.findViewById(R.id.evalQuantidade)).setValor(0);
        zero.findViewById(R.id.butGravar).performClick();
        TestSupport.waitFor(() -> lv.getChildCount() == 0);
        // Editing the quantity to 0 removes the row from the scanner list and deletes the line, so
        // lines returns an empty string.
        assertEquals("", lines("C001"));
    }

    private static frmEncomendas orderForC001() {
        frmEncomendas enc = Robolectric.buildActivity(frmEncomendas.class).setup().get();
        enc.findViewById(R.id.butencomendas_cliente).performClick();
        // Choosing the customer is simulated by passing the customer screen an OK result that
        // carries C001 on price list 1.
        shadowOf(enc).receiveResult(shadowOf(enc).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("cliente", cliente("C001", "1")));
        return enc;
    }

    /**
     * Builds a customer with only a code and a price list, which is all the screens under test
     * read from it here.
     */
    static Cliente cliente(String codigo, String precario) {
        Cliente c = new Cliente();
        c.Codigo = codigo;
        c.Precario = precario;
        return c;
    }

    private static Intent mode(String tipolista, Cliente c) {
        // An empty letter is passed, so the list is selected by its list type alone.
        return new Intent(RuntimeEnvironment.getApplication(), frmProdutosLista.class).putExtra("tipolista", tipolista).putExtra("letra", "").putExtra("cliente", c);
    }

    private static String codes(ListView lv) {
        List<String> r = new ArrayList<>();
        // Reads the product codes in adapter order, so the expected lists depend on the order the
        // list sorts them in.
        for (int p = 0; p < lv.getAdapter().getCount(); p++) r.add(((Produto) lv.getAdapter().getItem(p)).getCodigo());
        return r.toString();
    }

    /** The customer's lines in Movimentos: product, quantity, price, discount 1, promo, note, delivery date. */
    static String lines(String cli) {
        DB_Empresa db = new DB_Empresa(RuntimeEnvironment.getApplication(), MainMod.DB_EmpresaName);
        db.open();
        // Rows come back in NumRegisto order, which is the order they were inserted. A NULL text
        // column prints as null and a NULL number as 0.0.
        Cursor c = db.Database().rawQuery("select Produto, Quantidade, Preco, Desconto1, Promo, Obs, DataEntrega from Movimentos where Cliente=? order by NumRegisto", new String[]{cli});
        StringBuilder s = new StringBuilder();
        while (c.moveToNext())
            s.append(s.length() == 0 ? "" : "; ").append(c.getString(0) + " " + c.getDouble(1) + " " + c.getDouble(2) + " " + c.getDouble(3) + " " + c.getString(4) + " " + c.getString(5) + " " + c.getString(6));
        c.close();
        db.close();
        return s.toString();
    }
}
