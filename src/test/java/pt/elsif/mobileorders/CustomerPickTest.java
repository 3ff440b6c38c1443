/*
 * Drives the customer pick from the order screen through the letter index and the filtered list,
 * then hands each activity's result back by hand to the one that started it, since each screen is
 * built on its own here. A second part blanks one customer's group and family and checks that the
 * manual search screen still opens and builds its family choices.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.assertEquals;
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

import java.util.ArrayList;

/** Pick a customer for the order. */
@RunWith(RobolectricTestRunner.class)
public class CustomerPickTest {

    @Test
    public void letterListReturnsTheCustomerToTheOrder() throws Exception {
        TestSupport.importedCompany(RuntimeEnvironment.getApplication());
        frmEncomendas enc = Robolectric.buildActivity(frmEncomendas.class).setup().get();
        enc.findViewById(R.id.butencomendas_cliente).performClick();
        // The request is kept so the letter screen's answer can later be delivered against this
        // same intent.
        Intent toAZ = shadowOf(enc).getNextStartedActivity();
        frmClientesAZ az = Robolectric.buildActivity(frmClientesAZ.class, toAZ).setup().get();
        TestSupport.view(az, "B").performClick();
        Intent toLista = shadowOf(az).getNextStartedActivity();
        // The list screen is reached only through its ListView, so the activity itself is
        // recovered from the view's context on the next line.
        ListView lv = TestSupport.list(toLista);
        Activity lista = (Activity) lv.getContext();
        // Only one customer of the imported sample is listed under the letter B.
        assertEquals(1, lv.getAdapter().getCount());
        lv.performItemClick(null, 0, 0);
        // Results go back innermost first: the letter screen's result is read only after the
        // list's result has reached it.
        shadowOf(az).receiveResult(toLista, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
        shadowOf(enc).receiveResult(toAZ, shadowOf(az).getResultCode(), shadowOf(az).getResultIntent());
        assertEquals("C002\nBeta Supermercados, SA", ((TextView) enc.findViewById(R.id.encomendasprodutoslblCliente)).getText().toString());

        // C003 with no group and no family: the search still opens, with the keyed values only
        TestSupport.exec(MainMod.DB_EmpresaName, "Update Clientes Set Grupo='', Familia=NULL Where Codigo=?", "C003");
        // The search button is found among all views of the window by its content description, and
        // the first match is clicked.
        TestSupport.views(az.getWindow().getDecorView(), v -> "Manual customer search".equals(String.valueOf(v.getContentDescription())), new ArrayList<>()).get(0).performClick();
        frmClientesPesquisa pesq = Robolectric.buildActivity(frmClientesPesquisa.class, shadowOf(az).getNextStartedActivity()).setup().get();
        // Textos holds the family selector's labels: "Todas" and the two families found, with no
        // entry added for C003's NULL family.
        assertEquals("[Todas, MERCEARIAS, SUPERMERCADOS]", ((Esel) pesq.findViewById(R.id.eselClientesPesquisar_Fam)).Textos.toString());
    }
}
