/*
 * Tests the order review screen and order printing. One test edits a line, deletes another,
 * attaches a general note and prints. The others cover the printer on its own, a delivery date
 * applied to undated lines, and totals rounding. openOrder builds the same three-line order of
 * C001 for the review tests, and editRow opens the line editor from a row. The 900dp height
 * qualifier gives the list room to lay out every row, which getChildAt and getChildCount depend
 * on. Printed output goes to the file named by a system property, which the tests read back.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** Review and print an order (frmEncomendaLista, TotaisEncomenda, ZPrinterLib). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class OrderReviewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void editsDeletesAddsGeneralNoteAndPrintsTheOrder() throws Exception {
        frmEncomendaLista act = openOrder();
        ListView lv = act.findViewById(R.id.listView1);
        // Row 0 is P001, as the query on Produto='P001' below confirms.
        frmProdutosListaEditar ed = editRow(act, lv, 0);
        ((Valor) ed.findViewById(R.id.evalQuantidade)).setValor(12);
        ed.findViewById(R.id.butGravar).performClick();
        // The query returns Quantidade as text, so the wait compares it with the string 12.
        TestSupport.waitFor(() -> "12".equals(TestSupport.query(MainMod.DB_EmpresaName, "Select Quantidade from Movimentos Where Produto='P001'")));

        // minus at quantity 1 asks, and OK deletes the line
        lv.getChildAt(1).findViewById(R.id.encomendalistacols_menos).performClick();
        TestSupport.ok();
        TestSupport.waitFor(() -> lv.getChildCount() == 2);
        // Of the three lines, only P001 and P004 are left in Movimentos.
        assertEquals("2", TestSupport.query(MainMod.DB_EmpresaName, "Select count(*) from Movimentos"));

        // Menu item 0 opens the general notes list, and its first note is picked and passed back
        // by hand.
        shadowOf(act).clickMenuItem(0);
        Intent started = shadowOf(act).getNextStartedActivity();
        frmObsGeralLista obs = Robolectric.buildActivity(frmObsGeralLista.class, started).setup().get();
        TestSupport.waitFor(() -> obs.m_listview.getAdapter() != null);
        obs.m_listview.performItemClick(null, 0, 0);
        shadowOf(act).receiveResult(started, Activity.RESULT_OK, shadowOf(obs).getResultIntent());
        // The picked general note is stored in ObsGeral on the order's lines, here checked on
        // P004.
        assertEquals("Entregar de manha", TestSupport.query(MainMod.DB_EmpresaName, "Select ObsGeral from Movimentos Where Produto='P004'"));

        File out = File.createTempFile("order", ".prn");
        // The printer output is written to this temporary file, which the test reads once it is no
        // longer empty.
        System.setProperty("zebra.standin.out", out.getPath());
        // Bluetooth is switched on so the print path can go ahead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // Clearing earlier alerts, such as the delete confirmation, makes the wait below see only
        // the dialog that printing opens.
        ShadowAlertDialog.reset();
        shadowOf(act).clickMenuItem(1);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        TestSupport.ok();
        TestSupport.waitFor(() -> out.length() > 0);
        // Runs of whitespace collapse to one space, so column padding does not affect the matches.
        String printed = new String(Files.readAllBytes(out.toPath())).replaceAll("\\s+", " ");
        assertTrue(printed, printed.contains("Alfa Mercearia, Lda"));
        assertTrue(printed, printed.contains("Agua Mineral 1.5L 12.00 0.50 5+2+0"));
        assertTrue(printed, printed.contains("Bolacha Maria 200g 24.00 0.89 5+2+0"));
        // P001 12x0.50 + 0.24 eco tax, less 0.30+0.114, VAT 6%; P004 24x0.89 less 1.068+0.40584, VAT 23%
        assertTrue(printed, printed.contains("Gross Total: 27.60 Discounts: 1.88 Tax Amout: 4.92 Document Total: 30.64"));
    }

    @Test
    public void printsAFullWidthRightAlignedLineAndAnImageOnTheZebra() throws Exception {
        File out = File.createTempFile("image", ".prn");
        System.setProperty("zebra.standin.out", out.getPath());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ZPrinterLib zprinter = new ZPrinterLib(act, ZPrinterLib.modZebraMZ320);
        boolean[] ready = {false};
        // The listener writes to a one-element array because a lambda can only capture effectively
        // final locals.
        zprinter.setOnPrinterReadyListener((code, address) -> ready[0] = true);
        // The printer starts asynchronously, and the test prints only after the ready listener has
        // fired.
        zprinter.StartPrinter(act, "00:00:00:00:00:01", 1);
        TestSupport.waitFor(() -> ready[0]);
        // The line is built from getPrintCols, and the output must then hold a run of 48 '='
        // characters.
        zprinter.R(Funcoes.getString("=", zprinter.getPrintCols()));
        // Printing a small 8 by 1 bitmap is enough for the output to carry the image command text
        // checked below.
        zprinter.PrintImage(Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888), 0);
        String printed = new String(Files.readAllBytes(out.toPath()));
        assertTrue(printed, printed.contains(Funcoes.getString("=", 48)));
        assertTrue(printed, printed.contains("EG 1 1 0 0 00"));
    }

    @Test
    public void dateForUndatedLinesFromTheLineEditorShowsOnEveryUndatedRow() throws Exception {
        frmEncomendaLista act = openOrder();
        ListView lv = act.findViewById(R.id.listView1);
        frmProdutosListaEditar ed = editRow(act, lv, 0);
        ed.findViewById(R.id.butDatasEntrega).performClick();
        Intent started = shadowOf(ed).getNextStartedActivity();
        frmDatasEntrega de = Robolectric.buildActivity(frmDatasEntrega.class, started).setup().get();
        ((Edata) de.findViewById(R.id.edataDatasEntrega_Data)).setDataAMD("2025-06-02");
        // This option applies the date only to lines that have none.
        de.findViewById(R.id.radioDatasEntrega_ProdSemdata).performClick();
        de.findViewById(R.id.butDatasEntrega_Aplicar).performClick();
        shadowOf(ed).receiveResult(started, Activity.RESULT_OK, shadowOf(de).getResultIntent());
        ed.findViewById(R.id.butGravar).performClick();
        String dia = Funcoes.gData("2025-06-02");
        // P003's date was stored empty, P001's and P004's are null
        TestSupport.waitFor(() -> (dia + dia + dia).equals(dataEntrega(lv, 0) + dataEntrega(lv, 1) + dataEntrega(lv, 2)));
    }

    @Test
    public void totalsRoundHalfUpOnTheDecimalValue() throws Exception {
        TestSupport.importedCompany(app);
        new EncomendasIO(app).ActualizaEncomenda("C001", "P001", 10);
        // The customer's ArreDescLin is set to 3 before the totals are computed.
        TestSupport.exec(MainMod.DB_EmpresaName, "Update Clientes Set ArreDescLin=3 Where Codigo='C001'");
        // 10 x 0.50 less 5% then 2%: 0.25 + 0.095 = 0.345, half up 0.35; VAT 6% of 5.00 + 0.20 - 0.35
        TotaisEncomenda tot = new TotaisEncomenda(app, MainMod.DB_EmpresaName, "C001");
        // TotalGeral is 5.00 + 0.20 - 0.35 + 0.29 = 5.14. A delta of 0 requires the exact rounded
        // values, so 0.345 must become 0.35, not 0.34.
        assertEquals(0.35, tot.TotalDescontos, 0);
        assertEquals(0.29, tot.TotalIva, 0);
        assertEquals(5.14, tot.TotalGeral, 0);
    }

    /** Order of C001: P001 x10, P003 x1 (date stored empty, as frmProdutosLista does), P004 x24. */
    private frmEncomendaLista openOrder() throws Exception {
        TestSupport.importedCompany(app);
        Robolectric.buildActivity(frmMenu.class).setup();
        EncomendasIO io = new EncomendasIO(app);
        io.ActualizaEncomenda("C001", "P001", 10);
        io.ActualizaEncomenda("C001", "P003", 1);
        io.ActualizaEncomenda("C001", "P004", 24);
        // P003's delivery date is stored as an empty string rather than left NULL, which the date
        // test relies on.
        io.ActualizaDataEntregaEncomenda("C001", "P003", "", "1");
        Cliente cli = new Cliente();
        cli.Codigo = "C001";
        frmEncomendaLista act = Robolectric.buildActivity(frmEncomendaLista.class,
                new Intent(app, frmEncomendaLista.class).putExtra("cliente", cli)).setup().get();
        ListView lv = act.findViewById(R.id.listView1);
        // The wait is for three laid-out child rows, not just the adapter, because the tests click
        // views through getChildAt.
        TestSupport.waitFor(() -> lv.getAdapter() != null && lv.getChildCount() == 3);
        return act;
    }

    private static frmProdutosListaEditar editRow(frmEncomendaLista act, ListView lv, int row) {
        lv.getChildAt(row).findViewById(R.id.encomendalistacols_editar).performClick();
        // The edit click only records the intent, and the editor is built from it so it gets the
        // row's line and customer.
        return Robolectric.buildActivity(frmProdutosListaEditar.class, shadowOf(act).getNextStartedActivity()).setup().get();
    }

    private static String dataEntrega(ListView lv, int row) {
        // Reads the delivery date text shown in a laid-out row.
        return ((TextView) lv.getChildAt(row).findViewById(R.id.encomendalistacols_dataentrega)).getText().toString();
    }
}
