/*
 * Walks frmInventario's counting flow: the filter screen, which the activity opens on start or
 * through its filter button, picks the warehouse and location. The letter screens then narrow the
 * products, and each screen's result is handed back by hand to the one that started it. Counts are
 * changed with a row's plus and minus buttons and read back from ProdutosInventario. Other cases
 * cover the manual code search, a location with no products, and validating an empty code with the
 * scanner flag set at start.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** Inventory counts through the filters and the product selection in inventory mode. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    @Test
    public void countsProductsPickedByLetterUnderWarehouseAndLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.importedCompany(app);
        frmMenu menu = Robolectric.buildActivity(frmMenu.class).setup().get();
        menu.findViewById(R.id.mnu_butInventario).performClick();
        frmInventario inv = Robolectric.buildActivity(frmInventario.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // Warehouse at position 0 (001) and location F1, chosen on the filter screen the activity
        // opened on start.
        filters(inv, 0, "F1");

        inv.findViewById(R.id.inventario_butSelProdutos).performClick();
        Intent toAz = shadowOf(inv).getNextStartedActivity();
        frmProdutosAZ az = Robolectric.buildActivity(frmProdutosAZ.class, toAz).setup().get();
        // "B" and then "BA" narrow the products by their leading letters, which leaves two
        // products.
        TestSupport.view(az, "B").performClick();
        Intent toAazz = shadowOf(az).getNextStartedActivity();
        frmProdutosAAZZ aazz = Robolectric.buildActivity(frmProdutosAAZZ.class, toAazz).setup().get();
        TestSupport.view(aazz, "BA").performClick();
        // Results go back innermost first, so the letter screen forwards its result only after
        // receiving the second screen's.
        shadowOf(az).receiveResult(toAazz, Activity.RESULT_OK, shadowOf(aazz).getResultIntent());
        shadowOf(inv).receiveResult(toAz, Activity.RESULT_OK, shadowOf(az).getResultIntent());

        ListView lvw = inv.findViewById(R.id.inventario_lvwProdutos);
        // The product list is filled asynchronously, so the test polls until an adapter has been
        // set.
        TestSupport.waitFor(() -> lvw.getAdapter() != null);
        assertEquals(2, lvw.getAdapter().getCount());
        View row = lvw.getAdapter().getView(0, null, lvw);
        assertEquals("P005", ((TextView) row.findViewById(R.id.invlista_txtcodigo)).getText().toString());
        // Plus twice and minus once leaves 1.0, and only rows with a non-zero quantity are
        // selected, so exactly this row shows: P005 in warehouse 001 at F1, lot L2401.
        row.findViewById(R.id.invlista_butMais).performClick();
        row.findViewById(R.id.invlista_butMais).performClick();
        row.findViewById(R.id.invlista_butMenos).performClick();
        assertEquals("P005 001 F1 L2401 1.0", TestSupport.rows(MainMod.DB_EmpresaNameInv,
                "Select Produto||' '||Armazem||' '||Localizacao||' '||Lote||' '||Quantidade from ProdutosInventario Where Quantidade<>0"));
        // the count's dialog, dismissed with the back key, opens again on the next touch
        View quantidade = row.findViewById(R.id.invlista_evalQuantidade);
        // A single ACTION_DOWN event opens the count dialog; the obtain arguments are down time,
        // event time, action, x, y and meta state.
        quantidade.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // cancel is what the back key does to a dialog.
        first.cancel();
        // Lets the cancel handling queued on the main looper run before the next touch.
        ShadowLooper.idleMainLooper();
        quantidade.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A new dialog instance shows the field opens its dialog again after a cancel.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void manualCodeSearchAndFiltersWithNoProducts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.importedCompany(app);
        // Started directly rather than from the menu; the filter screen still opens on start.
        frmInventario inv = Robolectric.buildActivity(frmInventario.class).setup().get();
        // Position 1 picks warehouse 002, and the location is the entry whose key is "".
        filters(inv, 1, "");
        inv.findViewById(R.id.inventario_butSelProdutos).performClick();
        Intent toAz = shadowOf(inv).getNextStartedActivity();
        frmProdutosAZ az = Robolectric.buildActivity(frmProdutosAZ.class, toAz).setup().get();
        // The first ImageButton in the letter screen's window opens the manual code search.
        TestSupport.views(az.getWindow().getDecorView(), v -> v instanceof ImageButton, new ArrayList<>()).get(0).performClick();
        Intent toMan = shadowOf(az).getNextStartedActivity();
        frmProdutosPesquisaManual man = Robolectric.buildActivity(frmProdutosPesquisaManual.class, toMan).setup().get();
        ((EditText) man.findViewById(R.id.editProdutosPesquisaManual_Codigo)).setText("P001");
        man.findViewById(R.id.butProdutosPesquisaManual_Pesquisar).performClick();
        shadowOf(az).receiveResult(toMan, Activity.RESULT_OK, shadowOf(man).getResultIntent());
        shadowOf(inv).receiveResult(toAz, Activity.RESULT_OK, shadowOf(az).getResultIntent());
        ListView lvw = inv.findViewById(R.id.inventario_lvwProdutos);
        TestSupport.waitFor(() -> lvw.getAdapter() != null);
        // P001 is in warehouse 001 at A1 and in 002 at N1: only the chosen warehouse's row is counted
        assertEquals(1, lvw.getAdapter().getCount());
        assertEquals("N1", ((TextView) lvw.getAdapter().getView(0, null, lvw).findViewById(R.id.invlista_lblLocalizacao)).getText().toString());

        // warehouse 002 has nothing at location A1: the selection closes and the count screen says so
        filters(inv, 1, "A1");
        inv.findViewById(R.id.inventario_butSelProdutos).performClick();
        toAz = shadowOf(inv).getNextStartedActivity();
        az = Robolectric.buildActivity(frmProdutosAZ.class, toAz).setup().get();
        // With no products matching the filters, the letter screen ends itself at once with
        // RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(az).getResultCode());
        shadowOf(inv).receiveResult(toAz, shadowOf(az).getResultCode(), null);
        assertEquals("No products found matching your criteria!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void validatingAnEmptyCodeBeforeAnyCountShowsAnEmptyList() throws Exception {
        TestSupport.importedCompany(RuntimeEnvironment.getApplication());
        // The scanner flag is set only while the screen starts and cleared right after.
        MainMod.RecScanner = 1;
        frmInventario inv = Robolectric.buildActivity(frmInventario.class).setup().get();
        MainMod.RecScanner = 0;
        // Validating with an empty code before any count still sets an adapter, one with zero
        // rows.
        inv.findViewById(R.id.inventario_butValidar).performClick();
        ListView lvw = inv.findViewById(R.id.inventario_lvwProdutos);
        TestSupport.waitFor(() -> lvw.getAdapter() != null);
        assertEquals(0, lvw.getAdapter().getCount());
    }

    /** Picks the warehouse by position and the location by name on the filter screen frmInventario opened. */
    private static void filters(frmInventario inv, int armazem, String loc) {
        // getNextStartedActivity returns null when nothing is queued; in that case the filter
        // button is pressed to open the screen.
        Intent i = shadowOf(inv).getNextStartedActivity();
        if (i == null) {
            inv.findViewById(R.id.inventario_butFiltros).performClick();
            i = shadowOf(inv).getNextStartedActivity();
        }
        frmInventarioFiltros f = Robolectric.buildActivity(frmInventarioFiltros.class, i).setup().get();
        Esel e = f.findViewById(R.id.invsel_eselArmazem);
        // The warehouse is chosen by its position in the selector.
        e.setSelection(armazem);
        e = f.findViewById(R.id.invsel_eselLocalizacao);
        // The location is matched by its key in chaves; with no match the selection stays as it
        // was, and with repeated keys the last match wins.
        for (int p = 0; p < e.getCount(); p++) if (loc.equals(e.chaves.get(p))) e.setSelection(p);
        // Runs the tasks the selections posted before Select is pressed.
        ShadowLooper.idleMainLooper();
        f.findViewById(R.id.invsel_butSeleccionar).performClick();
        // Hands the filter screen's result back to frmInventario as RESULT_OK.
        shadowOf(inv).receiveResult(i, Activity.RESULT_OK, shadowOf(f).getResultIntent());
    }
}
