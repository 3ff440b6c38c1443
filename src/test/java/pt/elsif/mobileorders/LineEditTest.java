/*
 * Tests the order line editor and the lookups behind it: saving an edited line, which fields the
 * settings unlock, reading a price back under a German locale, discount table and bonus tier
 * lookups, and quantity updates next to lines already sent. Each test starts from the imported
 * company data through setUp, so every expected string depends on that data. Saved lines are read
 * back with ProductPickTest.lines, which joins product, quantity, price, first discount, promo,
 * note and delivery date for one customer.
 */
package pt.elsif.mobileorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** Edit an order line. */
@RunWith(RobolectricTestRunner.class)
public class LineEditTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the same imported prices, discount rows
        // and bonus tiers that the expected strings depend on.
        TestSupport.importedCompany(app);
    }

    @Test
    public void editorSavesTheLineToMovimentos() throws Exception {
        EncomendasIO io = new EncomendasIO(app);
        io.ActualizaEncomenda("C002", "P001", 2);
        // The product list opens for customer C002 on price list 2, with one line of P001 already
        // ordered so that row 0 has something to edit.
        Intent toLista = new Intent(app, frmProdutosLista.class).putExtra("tipolista", "P").putExtra("letra", "Ag").putExtra("cliente", ProductPickTest.cliente("C002", "2"));
        ListView lv = TestSupport.list(toLista);
        // the date set on all the customer's lines from another line's editor, once the list is up
        io.ActualizaDataEntregaEncomenda("C002", "P003", "2030-01-31", "T");
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.produtoslista_editar).performClick();
        // The click only records the intent on the list activity's shadow, and the editor is built
        // from that same intent so it receives the line and customer extras the list put there.
        Intent toEdit = shadowOf((Activity) lv.getContext()).getNextStartedActivity();
        frmProdutosListaEditar ed = Robolectric.buildActivity(frmProdutosListaEditar.class, toEdit).setup().get();
        // The price field is expected to be locked for this line, which the next test contrasts
        // with an empty line of C001.
        assertFalse(ed.findViewById(R.id.evalPreco).isEnabled());
        ((Valor) ed.findViewById(R.id.evalQuantidade)).setValor(12);
        ed.findViewById(R.id.butObsLinha).performClick();
        // The note screen's answer is fed back by hand as an OK result carrying obs Urgente, the
        // same extra the notes list returns when a note is picked.
        shadowOf(ed).receiveResult(shadowOf(ed).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("obs", "Urgente"));
        ed.findViewById(R.id.butGravar).performClick();
        // Idling the main looper runs the work posted by the save before Movimentos is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Quantity 12 comes from the editor, price 0.45, discount 10 and promo S match what
        // VerTabDescontos gives for C002/P001 below, and the note is Urgente. The date is the one
        // written after the list loaded, so the save must not overwrite it with the line the list
        // held.
        assertEquals("P001 12.0 0.45 10.0 S Urgente 2030-01-31", ProductPickTest.lines("C002"));
    }

    @Test
    public void alteraPrecosAndAlteraDescontosUnlockPriceAndDiscounts() {
        // Only the discount switch is turned off here, so the expected result is an editable price
        // on an empty C001 line with the first discount still locked.
        MainMod.Config_AlteraDescontos = "0";
        Intent i = new Intent().putExtra("encomendalinha", new EncomendaLinha()).putExtra("cliente", ProductPickTest.cliente("C001", "1"));
        Activity ed = Robolectric.buildActivity(frmProdutosListaEditar.class, i).setup().get();
        assertTrue(ed.findViewById(R.id.evalPreco).isEnabled());
        assertFalse(ed.findViewById(R.id.evalD1).isEnabled());
    }

    @Test
    public void aPriceLeftUnderADotGroupingLocaleKeepsItsValue() {
        Locale locale = Locale.getDefault();
        // The German locale writes 1234.5 with a dot for grouping and a comma for decimals, so
        // parsing the shown text is where the value could change. The finally block restores the
        // previous default so later tests run under it again.
        Locale.setDefault(Locale.GERMANY);
        try {
            EncomendaLinha linha = new EncomendaLinha();
            linha.Preco = 1234.5;
            Intent i = new Intent().putExtra("encomendalinha", linha).putExtra("cliente", ProductPickTest.cliente("C001", "1"));
            Activity ed = Robolectric.buildActivity(frmProdutosListaEditar.class, i).setup().get();
            Valor preco = ed.findViewById(R.id.evalPreco);
            // Focusing the price and then another field is the round trip the first assertion
            // checks: leaving the field must leave 1234.5 in place.
            preco.requestFocus();
            ed.findViewById(R.id.editObservacoes).requestFocus();
            assertEquals(1234.5, preco.getValor(), 0);
            // a change listener that reads the value while the field has focus
            preco.setOnValorChangedListener(v -> ((Valor) v).getValor());
            preco.requestFocus();
            assertEquals(1234.5, preco.getValor(), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void discountTablesAndBonusTiers() {
        // The two C003/P003 rows overlap on dates, and the second starts later and ends earlier.
        // The expected 0.95 shows that the narrower row wins over 1.00.
        TestSupport.exec(MainMod.DB_EmpresaName, "insert into TabDescontos (Cliente, Produto, Armazem, DataInicial, DataFinal, PrecoDesc, PrecoDigit) values"
                + " ('C003', 'P003', '001', '2020-01-01', '2099-12-31', 'P', 1.00), ('C003', 'P003', '001', '2025-01-01', '2098-12-31', 'P', 0.95)");
        // This C002/P002 row has no dates and only sets PrecoDesc D and DescPro S.
        TestSupport.exec(MainMod.DB_EmpresaName, "insert into TabDescontos (Cliente, Produto, Armazem, PrecoDesc, DescPro) values ('C002', 'P002', '001', 'D', 'S')");
        // Each string is Encontrou, PrecoValor, Preco, Desc1 and Desc2. For C001/P003 nothing is
        // found, so PrecoValor is empty and shows as two spaces.
        assertEquals("S P 4.49 5.0 2.0", tab("C001", "P002"));
        assertEquals("S D 0.45 10.0 0.0", tab("C002", "P001"));
        assertEquals("S P 0.95 0.0 0.0", tab("C003", "P003"));
        assertEquals("S D 4.79 2.0 0.0", tab("C002", "P002"));
        assertEquals("N  1.19 5.0 2.0", tab("C001", "P003"));
        String d = Funcoes.getCurrentDateAMD(), bonus = "";
        // For C001/P004 the imported tiers give a bonus of 0 at 23, 2 at both 24 and 47, and 5 at
        // 48. The last value, for C002 at 48, is 0.
        for (double q : new double[]{23, 24, 47, 48}) bonus += new GetBonus(app, MainMod.DB_EmpresaName, "C001", "P004", "001", d, q).Bonus + " ";
        assertEquals("0.0 2.0 2.0 5.0 0.0", bonus + new GetBonus(app, MainMod.DB_EmpresaName, "C002", "P004", "001", d, 48).Bonus);
        // a narrower dated rule with no formula flag takes its tiers, not the wider rule's cumulative formula
        TestSupport.exec(MainMod.DB_EmpresaName, "insert into Bonus (Codigo, Cliente, Produto, Armazem, DataInicial, DataFinal, FormulaAcumulativa, FormulaPatamar) values"
                + " ('B002', 'C003', 'P004', '001', '2020-01-01', '2099-12-31', 'S', 'N'), ('B003', 'C003', 'P004', '001', '2025-01-01', '2098-12-31', 'N', 'N')");
        // Only the narrower rule B003 gets a tier, 10 to 19 giving 1, so quantity 15 falls inside
        // it.
        TestSupport.exec(MainMod.DB_EmpresaName, "insert into BonusPatamares (Codigo, LimiteMinimo, LimiteMaximo, BonusQuantidade) values ('B003', 10, 19, 1)");
        GetBonus narrower = new GetBonus(app, MainMod.DB_EmpresaName, "C003", "P004", "001", d, 15);
        assertEquals("B003 1.0", narrower.CodigoBonus + " " + narrower.Bonus);
    }

    @Test
    public void quantityChangesLeaveSentLinesAlone() {
        // This line is already marked as sent (EnviadoECN S) for the same customer and product
        // that the updates below change.
        TestSupport.exec(MainMod.DB_EmpresaName, "insert into Movimentos (EnviadoECN, Cliente, Produto, Quantidade) values ('S', 'C001', 'P001', 5)");
        EncomendasIO io = new EncomendasIO(app);
        // Setting 1 and then 3 leaves a single new unsent line of 3 beside the sent one, so the
        // second call updates that line instead of adding another. Columns the insert left NULL
        // read back as 0.0 for numbers and as null for the date.
        io.ActualizaEncomenda("C001", "P001", 1);
        io.ActualizaEncomenda("C001", "P001", 3);
        assertEquals("P001 5.0 0.0 0.0 N  null; P001 3.0 0.5 5.0 N  null", ProductPickTest.lines("C001"));
        // A quantity of 0 removes the unsent line, the call returns 1, and the sent line of 5
        // stays.
        assertEquals(1, io.ActualizaEncomenda("C001", "P001", 0));
        assertEquals("P001 5.0 0.0 0.0 N  null", ProductPickTest.lines("C001"));
    }

    private String tab(String cli, String pro) {
        // Runs the lookup for warehouse 001 on today's date, so only dated rows whose range covers
        // today can match.
        VerTabDescontos v = new VerTabDescontos(app, MainMod.DB_EmpresaName, cli, pro, "001", Funcoes.getCurrentDateAMD());
        return v.Encontrou + " " + v.PrecoValor + " " + v.Preco + " " + v.Desc1 + " " + v.Desc2;
    }
}
