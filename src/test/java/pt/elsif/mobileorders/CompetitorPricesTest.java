/*
 * Robolectric test of recording a competitor price for an order line's product. open builds
 * frmPrecosConcorrenciaIns with an empty Cliente and a P001 line; the test checks both pickers,
 * saves a price, checks the Concorrencia row and the note and competitor counts, then opens the
 * history from a fresh screen.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Competitor prices (frmPrecosConcorrenciaIns, frmConcorrentesLista, ObsLista, Hist). */
@RunWith(RobolectricTestRunner.class)
public class CompetitorPricesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void recordsAPriceOfAPickedCompetitorWithANewNoteAndListsItInTheHistory() throws Exception {
        TestSupport.importedCompany(app);
        frmPrecosConcorrenciaIns act = open();
        act.findViewById(R.id.butprecosconcorrencia_concorrentes).performClick();
        // Each picker button starts a list activity; the imported data has two competitors and two
        // notes.
        assertEquals(2, TestSupport.list(shadowOf(act).getNextStartedActivity()).getCount());
        act.findViewById(R.id.butprecosconcorrencia_obs).performClick();
        assertEquals(2, TestSupport.list(shadowOf(act).getNextStartedActivity()).getCount());

        ((Esel) act.findViewById(R.id.eselprecosconcorrencia_concorrente)).setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals("Concorrente Sul", ((EditText) act.findViewById(R.id.editprecosconcorrencia_concorrente)).getText().toString());
        ((EditText) act.findViewById(R.id.editprecosconcorrencia_observacoes)).setText("Campanha");
        ((Valor) act.findViewById(R.id.evalprecosconcorrencia_preco)).setValor(0.45);
        act.findViewById(R.id.butprecosconcorrencia_gravar).performClick();
        assertTrue(act.isFinishing());
        // The row holds product, competitor, note, price, EnviadoECN "N" and today's date in
        // Funcoes' AMD form.
        assertEquals("P001|Concorrente Sul|Campanha|0.45|N|" + Funcoes.getCurrentDateAMD(),
                TestSupport.query(MainMod.DB_EmpresaName, "Select Produto||'|'||Concorrente||'|'||Observa||'|'||Preco||'|'||EnviadoECN||'|'||Data from Concorrencia"));
        // "3 2": the typed note "Campanha" was new, so notes went from two to three, while the
        // picked competitor already existed and stays at two.
        assertEquals("3 2", TestSupport.query(MainMod.DB_EmpresaName, "Select (Select count(*) from ConcorrenciaObs)||' '||count(*) from ConcorrenciaConc"));

        act = open();
        act.findViewById(R.id.butprecosconcorrencia_hist).performClick();
        ListView hist = TestSupport.list(shadowOf(act).getNextStartedActivity());
        // The history list fills after setup, so the test waits until every row has a view.
        TestSupport.waitFor(() -> hist.getChildCount() == hist.getCount());
        assertEquals(1, hist.getCount());
        // The history names the product by the description carried on the order line.
        assertEquals("Agua Mineral 1.5L", ((TextView) hist.getChildAt(0).findViewById(R.id.concorrenteshistcol_Produto)).getText().toString());
    }

    private frmPrecosConcorrenciaIns open() {
        EncomendaLinha lin = new EncomendaLinha();
        lin.Produto = "P001";
        lin.ProdutoDescricao = "Agua Mineral 1.5L";
        // Both extras are passed; an empty Cliente is enough for this screen.
        Intent in = new Intent(app, frmPrecosConcorrenciaIns.class).putExtra("cliente", new Cliente()).putExtra("encomendalinha", lin);
        return Robolectric.buildActivity(frmPrecosConcorrenciaIns.class, in).setup().get();
    }
}
