/*
 * Drives the receipts screens of customer C001 the way a user does and checks the lines, balances
 * and numbers they write to the company database. abre opens the receipts list from the menu, novo
 * starts a receipt and lets the app assign a value, fim opens the closing screen, and grava saves.
 * Each screen's result is passed back by hand: end screen, then the entry screen, then the list.
 * This works because these helpers share the fields recs and toIns. Each test starts from a
 * freshly imported company, so the open documents and balances are the same every time.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Receipts of C001 (open by due date: FAT 101 150, NCR 003 credit 20, FAT 115 30). */
@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest {
    /**
     * A row with no credit gives an empty third column, so it ends in a bare space, as in
     * "FAT00000115 20 ".
     */
    private static final String LINHAS = "Select DocTipo||DocNum, DocValor, CreditoTipo||CreditoNum from RecibosLin";
    /**
     * The receipts list; abre replaces it, so it shows rows written since the last opening.
     */
    private frmRecibos recs;
    /**
     * The intent that started the current entry screen; grava hands the entry screen's result back
     * to recs under it.
     */
    private Intent toIns;

    @Before
    public void setUp() throws Exception {
        // Every test needs the imported documents of C001, so the company is rebuilt before each
        // one.
        TestSupport.importedCompany(RuntimeEnvironment.getApplication());
        abre();
    }

    @Test
    public void receiptWithACreditOverTwoDebitsIsSavedListedAndDeleted() throws Exception {
        // Auto-assigning 10 pays 10 of FAT 101, the earliest due.
        frmRecibosIns ins = novo(10);
        ListView lv = ins.findViewById(R.id.lvwrecibosinsdoc);
        // Row 2 is FAT 115 and row 1 is NCR 003, so FAT 115 is paid before the credit is applied.
        lv.getChildAt(2).findViewById(R.id.lvwrecibosins_butpag).performClick();
        lv.getChildAt(1).findViewById(R.id.lvwrecibosins_butpag).performClick();
        grava(ins);
        assertEquals(1, ((ListView) recs.findViewById(R.id.lvwrecibos)).getAdapter().getCount());
        // The credit of 20 is split 10 to FAT 101 and 10 to FAT 115, and the other 20 of FAT 115
        // is paid with no credit.
        assertEquals("FAT00000101 10 NCR00000003|FAT00000115 10 NCR00000003|FAT00000115 20 ", TestSupport.rows(MainMod.DB_EmpresaName, LINHAS));
        // 150 − 10 = 140 left on FAT 101, while FAT 115 (30 − 10 − 20) and the credit are used up.
        assertEquals("140|0|0", saldos());
        eliminar();
        TestSupport.ok();
        assertEquals(0, ((ListView) recs.findViewById(R.id.lvwrecibos)).getAdapter().getCount());
        // The leading empty part is the now empty RecibosLin, and every balance is back to its
        // starting value.
        assertEquals("|150|30|20", TestSupport.rows(MainMod.DB_EmpresaName, LINHAS) + "|" + saldos());
    }

    @Test
    public void autoPaysByDueDateNumbersFollowADraftComesBackAndFlagsHold() throws Exception {
        frmRecibosIns ins = novo(170);
        ListView lv = ins.findViewById(R.id.lvwrecibosinsdoc);
        // 170 covers FAT 101 fully (150) and 20 of FAT 115's 30, and the credit row stays at 0.
        assertEquals("150.0 0.0 20.0 ", valores(lv));
        // A new automatic value asks for confirmation; after OK it replaces the earlier assignment
        // rather than adding to it, leaving only 10 on FAT 101.
        auto(ins, 10);
        TestSupport.ok();
        assertEquals("10.0 0.0 0.0 ", valores(lv));
        grava(ins);
        ins = novo(10);
        // With changing numbers turned off, the closing screen must lock both the number field and
        // the next-number button.
        MainMod.Config_AlteraNumerosRecibos = "N";
        frmRecibosEnd end = fim(ins);
        assertFalse(end.findViewById(R.id.txtRecEndNumRec).isEnabled() || end.findViewById(R.id.butRecEndProxNum).isEnabled());
        assertEquals("00000012", ((TextView) end.findViewById(R.id.txtRecEndNumRec)).getText().toString());
        ((Esel) end.findViewById(R.id.eselRecEndTipoRec)).setSelection(1);
        ((Esel) end.findViewById(R.id.eselRecEndPagaComo)).setSelection(2);
        // Idling runs the work the selections post, such as refreshing the number for the new
        // type, before the screen is left.
        ShadowLooper.idleMainLooper();
        end.onBackPressed();
        // Going back returns a draft to the entry screen; reopening must show what was chosen, not
        // the defaults.
        shadowOf(ins).receiveResult(end.getIntent(), shadowOf(end).getResultCode(), shadowOf(end).getResultIntent());
        end = fim(ins);
        // The keys of the chosen receipt type and payment, and the number shown for that type.
        assertEquals("RE1 1 00000001", ((Esel) end.findViewById(R.id.eselRecEndTipoRec)).GetChave() + " "
                + ((Esel) end.findViewById(R.id.eselRecEndPagaComo)).GetChave() + " " + ((TextView) end.findViewById(R.id.txtRecEndNumRec)).getText());

        MainMod.Config_EliminaRecibos = "N";
        // The dialog seen before the long press; if it is still the latest afterwards, no delete
        // menu appeared.
        AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
        eliminar();
        assertEquals(antes, ShadowAlertDialog.getLatestAlertDialog());
        MainMod.Config_EliminaRecibos = "S";
        // Only receipts not yet sent may be deleted; abre reloads the list so it sees the flag.
        TestSupport.exec(MainMod.DB_EmpresaName, "Update Recibos Set EnviadoSQL='S'");
        abre();
        eliminar();
        assertEquals("Can't delete a receipt that was already sent!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void numberFieldTakesTextAndAFailedSaveIsNotReturnedAsSaved() throws Exception {
        frmRecibosIns ins = novo(10);
        EditText num = fim(ins).findViewById(R.id.txtRecEndNumRec);
        // The field's input type is checked after a touch, so a change made on touch would be
        // caught too.
        num.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(InputType.TYPE_CLASS_TEXT, num.getInputType() & InputType.TYPE_MASK_CLASS);

        // The trigger makes any line insert fail, so saving fails part-way.
        TestSupport.exec(MainMod.DB_EmpresaName, "Create Trigger falha Before Insert On RecibosLin Begin Select Raise(Abort, 'disk full'); End");
        grava(ins);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ins).getResultCode());
        // No receipt header is left either, so a failure in the lines must undo the whole receipt.
        assertEquals("0", TestSupport.query(MainMod.DB_EmpresaName, "Select Count(*) from Recibos"));
    }

    private void abre() {
        frmMenu menu = Robolectric.buildActivity(frmMenu.class).setup().get();
        menu.findViewById(R.id.mnu_butRecibos).performClick();
        // The menu's receipts button starts the list; it is built from that intent so it gets the
        // same extras.
        recs = Robolectric.buildActivity(frmRecibos.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /** New receipt for C001 as frmClientesAZ returns it, a value assigned automatically. */
    private frmRecibosIns novo(double valor) throws Exception {
        // Menu item 0 starts a new receipt by asking frmClientesAZ for a customer in receipts
        // mode.
        shadowOf(recs).clickMenuItem(0);
        Intent toAZ = shadowOf(recs).getNextStartedActivity();
        assertTrue(toAZ.getBooleanExtra("recibos", false));
        Cliente cli = new Cliente();
        cli.Codigo = "C001";
        shadowOf(recs).receiveResult(toAZ, Activity.RESULT_OK, new Intent().putExtra("cliente", cli));
        toIns = shadowOf(recs).getNextStartedActivity();
        frmRecibosIns ins = Robolectric.buildActivity(frmRecibosIns.class, toIns).setup().get();
        // The open documents load asynchronously, so the value is assigned only once the list has
        // an adapter.
        TestSupport.waitFor(() -> ((ListView) ins.findViewById(R.id.lvwrecibosinsdoc)).getAdapter() != null);
        auto(ins, valor);
        return ins;
    }

    private static void auto(frmRecibosIns ins, double valor) {
        ((Valor) ins.findViewById(R.id.evalRecInsAtribAuto)).setValor(valor);
        ins.findViewById(R.id.butRecInsAtribAuto).performClick();
        // Runs the assignment and shows any confirmation it raises.
        ShadowLooper.idleMainLooper();
    }

    private static frmRecibosEnd fim(frmRecibosIns ins) {
        // Menu item 2 of the entry screen opens the closing screen.
        shadowOf(ins).clickMenuItem(2);
        frmRecibosEnd end = Robolectric.buildActivity(frmRecibosEnd.class, shadowOf(ins).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return end;
    }

    private void grava(frmRecibosIns ins) {
        frmRecibosEnd end = fim(ins);
        shadowOf(end).clickMenuItem(1);
        // The entry screen must get the end screen's result first, since only then does it set its
        // own result for the list.
        shadowOf(ins).receiveResult(end.getIntent(), shadowOf(end).getResultCode(), shadowOf(end).getResultIntent());
        shadowOf(recs).receiveResult(toIns, shadowOf(ins).getResultCode(), shadowOf(ins).getResultIntent());
    }

    /** Long press on the first receipt; "Delete receipt" when the menu has it. */
    private void eliminar() {
        AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
        ShadowLooper.idleMainLooper();
        ((ListView) recs.findViewById(R.id.lvwrecibos)).getChildAt(0).performLongClick();
        // Item 0 is clicked only when a new menu dialog appeared, so a forbidden delete clicks
        // nothing.
        if (ShadowAlertDialog.getLatestAlertDialog() != antes) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
    }

    private static String valores(ListView lv) {
        String s = "";
        // Doubles print with one decimal, as in "150.0", and each value is followed by a space.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) s += ((DocAtribRecibos) lv.getAdapter().getItem(i)).Valor + " ";
        return s;
    }

    /** Open balances of FAT 101, FAT 115 and NCR 003. */
    private static String saldos() {
        return TestSupport.rows(MainMod.DB_EmpresaName, "Select SaldoDoc from MovCliente Where Cliente='C001' and Tipo not like 'REC%'");
    }
}
