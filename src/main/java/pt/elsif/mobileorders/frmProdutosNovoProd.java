/*
 * Shows a form for creating a new product and inserts it into the Produtos table of the company
 * database. onCreate picks a layout by screen size, wires the fields, fills the selector lists
 * from existing products through LoadEsels and restores any saved form state. The save button runs
 * SaveDados, which requires a description, makes or checks the product code with ExisteCodigo, and
 * inserts the row. On success the activity finishes with RESULT_OK and the code under the
 * "produto" extra. A long press on an empty code field starts a barcode scan, whose result comes
 * back through onActivityResult.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.UUID;

public class frmProdutosNovoProd extends Activity {

    /**
     * Set once in onCreate from Funcoes.IsBigDisplay; it chooses between the tablet layout and the
     * normal layout.
     */
    private boolean isBigDisplay;
    /**
     * Holds this activity so the anonymous listeners can use it as a Context, and cast it back to
     * Activity for the scanner.
     */
    private Context mctx;

    private EditText txtCodigo;
    private EditText txtDescricao;
    private Esel eselGrupo;
    private Esel eselFamilia;
    private Esel eselSubfamilia;
    private Esel eselUnidade;
    private Esel eselIvaIncluido;
    private Valor evalTaxaIva;
    private Valor evalPrecoVenda1;
    private Valor evalPrecoVenda2;
    private Valor evalPrecoVenda3;
    private Valor evalPrecoVenda4;
    private Valor evalPrecoVenda5;
    private Valor evalPrecoVenda6;
    private Valor evalPrecoVenda7;
    private Valor evalDesconto1;
    private Valor evalDesconto2;
    private Valor evalDesconto3;
    private Valor evalUltPrecoCompra;
    private Valor evalUltPrecoCusto;
    private Valor evalPrecoMedioCusto;
    private Valor evalQtyConverteEtiquetas;
    private Valor evalValorImposto;
    /**
     * Scrolled to the top before an alert about a missing description or a duplicate code, so the
     * field that gets focus is in view.
     */
    private ScrollView scroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isBigDisplay = Funcoes.IsBigDisplay(this);
        mctx = this;
        //-----------------------------------------------------------------------------------------------
        if (isBigDisplay) {
            // Both layouts must define every novoprod_ id looked up below, because each view is
            // used without a null check.
            setContentView(R.layout.frmprodutosnovoprod_tab);
        } else {
            setContentView(R.layout.frmprodutosnovoprod);
        }
        //-----------------------------------------------------------------------------------------------
        txtCodigo = findViewById(R.id.novoprod_txtCodigo);

        //Permitir o uso do Scanner para ler o código.
        txtCodigo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The scan only starts when the field is blank after trimming, so a typed code is
                // never overwritten by a long press.
                if (txtCodigo.getText().toString().trim().length() == 0) {
                    IntentIntegrator scanIntegrator = new IntentIntegrator((Activity) mctx);
                    scanIntegrator.initiateScan();
                }
                // Returning false leaves the long press unconsumed, so the EditText still runs its
                // own long-press handling.
                return false;
            }
        });

        //-----------------------------------------------------------------------------------------------
        txtDescricao = findViewById(R.id.novoprod_txtDescricao);
        eselGrupo = findViewById(R.id.novoprod_eselGrupo);
        eselFamilia = findViewById(R.id.novoprod_eselFamilia);
        eselSubfamilia = findViewById(R.id.novoprod_eselSubfamilia);
        eselUnidade = findViewById(R.id.novoprod_eselUnidade);
        eselIvaIncluido = findViewById(R.id.novoprod_eselIvaIncluido);
        evalTaxaIva = findViewById(R.id.novoprod_evalTaxaIva);
        evalPrecoVenda1 = findViewById(R.id.novoprod_evalPrecoVenda1);
        evalPrecoVenda2 = findViewById(R.id.novoprod_evalPrecoVenda2);
        evalPrecoVenda3 = findViewById(R.id.novoprod_evalPrecoVenda3);
        evalPrecoVenda4 = findViewById(R.id.novoprod_evalPrecoVenda4);
        evalPrecoVenda5 = findViewById(R.id.novoprod_evalPrecoVenda5);
        evalPrecoVenda6 = findViewById(R.id.novoprod_evalPrecoVenda6);
        evalPrecoVenda7 = findViewById(R.id.novoprod_evalPrecoVenda7);
        evalDesconto1 = findViewById(R.id.novoprod_evalDesconto1);
        evalDesconto2 = findViewById(R.id.novoprod_evalDesconto2);
        evalDesconto3 = findViewById(R.id.novoprod_evalDesconto3);
        evalUltPrecoCompra = findViewById(R.id.novoprod_evalUltPrecoCompra);
        evalUltPrecoCusto = findViewById(R.id.novoprod_evalUltPrecoCusto);
        evalPrecoMedioCusto = findViewById(R.id.novoprod_evalPrecoMedioCusto);
        evalQtyConverteEtiquetas = findViewById(R.id.novoprod_evalQtyConverteEtiquetas);
        evalValorImposto = findViewById(R.id.novoprod_evalValorImposto);
        scroll = findViewById(R.id.novoprod_sv);
        //-----------------------------------------------------------------------------------------------
        ImageButton butGravar = findViewById(R.id.novoprod_butGravar);
        butGravar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // All checks and the database write happen in SaveDados; the button does nothing
                // else.
                SaveDados();
            }
        });

        butGravar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false after the toast, so the long press is not marked as handled.
                Toast.makeText(mctx, "Acknowledge the product creation.", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        //-----------------------------------------------------------------------------------------------
        evalDesconto1.setNumDec(MainMod.Config_DecimaisGeral);
        evalDesconto2.setNumDec(MainMod.Config_DecimaisGeral);
        evalDesconto3.setNumDec(MainMod.Config_DecimaisGeral);

        evalPrecoVenda1.setNumDec(MainMod.Config_DecimaisPreco);
        evalPrecoVenda2.setNumDec(MainMod.Config_DecimaisPreco);
        evalPrecoVenda3.setNumDec(MainMod.Config_DecimaisPreco);
        evalPrecoVenda4.setNumDec(MainMod.Config_DecimaisPreco);
        evalPrecoVenda5.setNumDec(MainMod.Config_DecimaisPreco);
        evalPrecoVenda6.setNumDec(MainMod.Config_DecimaisPreco);
        evalPrecoVenda7.setNumDec(MainMod.Config_DecimaisPreco);

        evalUltPrecoCompra.setNumDec(MainMod.Config_DecimaisPreco);
        evalUltPrecoCusto.setNumDec(MainMod.Config_DecimaisPreco);
        evalPrecoMedioCusto.setNumDec(MainMod.Config_DecimaisPreco);

        evalQtyConverteEtiquetas.setNumDec(MainMod.Config_DecimaisQuantidade);
        evalValorImposto.setNumDec(MainMod.Config_DecimaisGeral);

        //-----------------------------------------------------------------------------------------------
        LoadEsels();

        //-----------------------------------------------------------------------------------------------
        if (savedInstanceState != null) {
            // The check is made only on "codigo", which onSaveInstanceState always writes together
            // with every other key read here.
            if (savedInstanceState.containsKey("codigo")) {
                txtCodigo.setText(savedInstanceState.getString("codigo"));
                txtDescricao.setText(savedInstanceState.getString("descricao"));
                eselGrupo.SetChave(savedInstanceState.getString("grupo"));
                eselFamilia.SetChave(savedInstanceState.getString("familia"));
                eselSubfamilia.SetChave(savedInstanceState.getString("subfamilia"));
                eselUnidade.SetChave(savedInstanceState.getString("unidade"));
                eselIvaIncluido.SetChave(savedInstanceState.getString("ivaincluido"));
                evalTaxaIva.setValor(savedInstanceState.getDouble("taxaiva"));
                evalPrecoVenda1.setValor(savedInstanceState.getDouble("precovenda1"));
                evalPrecoVenda2.setValor(savedInstanceState.getDouble("precovenda2"));
                evalPrecoVenda3.setValor(savedInstanceState.getDouble("precovenda3"));
                evalPrecoVenda4.setValor(savedInstanceState.getDouble("precovenda4"));
                evalPrecoVenda5.setValor(savedInstanceState.getDouble("precovenda5"));
                evalPrecoVenda6.setValor(savedInstanceState.getDouble("precovenda6"));
                evalPrecoVenda7.setValor(savedInstanceState.getDouble("precovenda7"));
                evalDesconto1.setValor(savedInstanceState.getDouble("desconto1"));
                evalDesconto2.setValor(savedInstanceState.getDouble("desconto2"));
                evalDesconto3.setValor(savedInstanceState.getDouble("desconto3"));
                evalUltPrecoCompra.setValor(savedInstanceState.getDouble("ultprecocompra"));
                evalUltPrecoCusto.setValor(savedInstanceState.getDouble("ultprecocusto"));
                evalPrecoMedioCusto.setValor(savedInstanceState.getDouble("precomediocusto"));
                evalQtyConverteEtiquetas.setValor(savedInstanceState.getDouble("qtyconverteetiquetas"));
                evalValorImposto.setValor(savedInstanceState.getDouble("valorimposto"));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // parseActivityResult returns null for results that did not come from the scanner, and
            // then the fields are left as they are.
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanningResult != null) {
                String scanContent = scanningResult.getContents();
                txtCodigo.setText(scanContent);
                // Focus moves to the description, which is the next value SaveDados requires.
                txtDescricao.requestFocus();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The parent handler is called after the scan handling in every case, and also after an
        // exception has been caught and printed.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts Produtos rows whose Codigo equals the given value and returns true when the count is
     * not zero. The code is passed as a bound argument to the query.
     */
    private boolean ExisteCodigo(DB_Empresa dbe, String Codigo) {
        // Starts as true, so if the query throws, the code is reported as already in use.
        boolean Ret = true;
        try {
            Cursor ccod = dbe.Database().rawQuery("Select Count(NumRegisto) as Contagem from Produtos Where Codigo=?", new String[]{Codigo});
            // A COUNT query always yields one row, so this branch normally runs and sets the
            // result from that count.
            if (ccod.moveToNext()) {
                Ret = (ccod.getLong(ccod.getColumnIndex("Contagem")) != 0);
            }
            ccod.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return Ret;
    }

    /**
     * Validates the form, settles the product code, inserts the row and returns the code to the
     * caller. Each path closes the database it opens here, whether it ends in an alert, an early
     * return, an error or a finish.
     */
    private void SaveDados() {
        DB_Empresa dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
        dbe.open();
        String codigo = txtCodigo.getText().toString().trim();
        String descricao = txtDescricao.getText().toString().trim();

        // A description is required; the code may be left blank, because a code is generated below
        // when it is.
        if (descricao.length() == 0) {
            dbe.close();
            scroll.fullScroll(ScrollView.FOCUS_UP);
            txtDescricao.requestFocus();
            Alert alt = new Alert(mctx);
            alt.ShowInfoAlert("Attention:", "Can't save the product without it's description!", "Ok").show();
        } else {
            // A blank code gets a generated one. Each try takes a random UUID, removes its four
            // dashes to get 32 hex characters, keeps the first 15 and upper-cases them. For
            // example a1b2c3d4-e5f6-4a7b-8c9d-0e1f2a3b4c5d gives A1B2C3D4E5F64A7.
            if (codigo.trim().length() == 0) {
                boolean ctrl;
                do {
                    ctrl = true;
                    String serial = UUID.randomUUID().toString();
                    serial = serial.replace("-", "");
                    serial = serial.substring(0, 15).toUpperCase();
                    // A serial that begins with 123456 is rejected and another is drawn.
                    if (serial.startsWith("123456")) {
                        ctrl = false;
                    }

                    // A serial already used by a product is also rejected, so the loop ends only
                    // with a code that passed both checks.
                    if (ExisteCodigo(dbe, serial)) {
                        ctrl = false;
                    }

                    // The value is assigned on every try, but the loop only exits after a try that
                    // passed, so codigo ends as the accepted serial.
                    codigo = serial;

                } while (!ctrl);
            } else {
                // A typed code is checked twice: once in the form Funcoes.Zerar gives with 15, and
                // once exactly as typed. Either match blocks the save.
                if (ExisteCodigo(dbe, Funcoes.Zerar(codigo, 15))) {
                    dbe.close();
                    scroll.fullScroll(ScrollView.FOCUS_UP);
                    txtCodigo.requestFocus();
                    Alert alt = new Alert(mctx);
                    alt.ShowInfoAlert("Attention:", "This code already exists!", "Ok").show();
                    return;
                } else {
                    // Reached only when the Zerar form is free, so this second check catches a
                    // code that is stored exactly as it was typed.
                    if (ExisteCodigo(dbe, codigo)) {
                        dbe.close();
                        scroll.fullScroll(ScrollView.FOCUS_UP);
                        txtCodigo.requestFocus();
                        Alert alt = new Alert(mctx);
                        alt.ShowInfoAlert("Attention:", "This code already exists!", "Ok").show();
                        return;
                    }
                }
            }

            try {
                //-----------------------------------------------------------------------------------------------
                String grupo = eselGrupo.GetChave();
                // A blank key is stored as it is, without a text part.
                if (grupo.trim().length() > 0) {
                    grupo = grupo.concat(" ");
                    grupo = grupo.concat(eselGrupo.GetTexto());
                }
                //-------------------------------------------
                String familia = eselFamilia.GetChave();
                if (familia.trim().length() > 0) {
                    familia = familia.concat(" ");
                    familia = familia.concat(eselFamilia.GetTexto());
                }
                //-------------------------------------------
                String subfamilia = eselSubfamilia.GetChave();
                if (subfamilia.trim().length() > 0) {
                    subfamilia = subfamilia.concat(" ");
                    subfamilia = subfamilia.concat(eselSubfamilia.GetTexto());
                }
                //-------------------------------------------
                String situacao = "";
                //-------------------------------------------
                String unidade = eselUnidade.GetChave();

                //-----------------------------------------------------------------------------------------------
                ContentValues cv = new ContentValues();
                cv.put("Codigo", codigo);
                cv.put("Descricao", descricao);
                cv.put("Grupo", grupo);
                cv.put("Familia", familia);
                cv.put("SubFamilia", subfamilia);
                cv.put("Situacao", situacao);
                cv.put("Unidade", unidade);
                cv.put("TaxaIva", evalTaxaIva.getValor());
                cv.put("IvaIncluido", eselIvaIncluido.GetChave());
                cv.put("PrecoVenda1", evalPrecoVenda1.getValor());
                cv.put("PrecoVenda2", evalPrecoVenda2.getValor());
                cv.put("PrecoVenda3", evalPrecoVenda3.getValor());
                cv.put("PrecoVenda4", evalPrecoVenda4.getValor());
                cv.put("PrecoVenda5", evalPrecoVenda5.getValor());
                cv.put("PrecoVenda6", evalPrecoVenda6.getValor());
                cv.put("PrecoVenda7", evalPrecoVenda7.getValor());
                cv.put("Desconto1", evalDesconto1.getValor());
                cv.put("Desconto2", evalDesconto2.getValor());
                cv.put("Desconto3", evalDesconto3.getValor());
                // Lote is always written as 0 for a product made here.
                cv.put("Lote", 0);
                cv.put("UltPrecoCompra", evalUltPrecoCompra.getValor());
                cv.put("UltPrecoCusto", evalUltPrecoCusto.getValor());
                cv.put("PrecoMedioCusto", evalPrecoMedioCusto.getValor());
                cv.put("QtyConverteEtiquetas", evalQtyConverteEtiquetas.getValor());
                cv.put("ValorImposto", evalValorImposto.getValor());
                // ParaCriar is set to 1 on rows created here. LoadEsels reads only rows with
                // ParaCriar=0, so values typed on a new product do not show up in the selector
                // lists.
                cv.put("ParaCriar", 1);

                dbe.Insert("Produtos", cv);
                //-----------------------------------------------------------------------------------------------

            } catch (Exception ex) {
                // A failed insert returns no result, so the screen stays open with what was typed.
                ex.printStackTrace();
                dbe.close();
                Alert alt = new Alert(mctx);
                alt.ShowInfoAlert("Attention:", "Can't save the product!", "Ok").show();
                return;
            }
            // The database is closed before the result is set and the activity finishes.
            dbe.close();
            Intent ret = new Intent();
            Bundle bun = new Bundle();
            // The caller gets the final code, which may be the generated serial rather than
            // anything the user typed.
            bun.putString("produto", codigo);
            ret.putExtras(bun);
            setResult(RESULT_OK, ret);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Guarda o estado
        super.onSaveInstanceState(outState);
        //-----------------------------------------------------------------------------------------------
        outState.putString("codigo", txtCodigo.getText().toString());
        outState.putString("descricao", txtDescricao.getText().toString());
        outState.putString("grupo", eselGrupo.GetChave());
        outState.putString("familia", eselFamilia.GetChave());
        outState.putString("subfamilia", eselSubfamilia.GetChave());
        outState.putString("unidade", eselUnidade.GetChave());
        outState.putString("ivaincluido", eselIvaIncluido.GetChave());
        outState.putDouble("taxaiva", evalTaxaIva.getValor());
        outState.putDouble("precovenda1", evalPrecoVenda1.getValor());
        outState.putDouble("precovenda2", evalPrecoVenda2.getValor());
        outState.putDouble("precovenda3", evalPrecoVenda3.getValor());
        outState.putDouble("precovenda4", evalPrecoVenda4.getValor());
        outState.putDouble("precovenda5", evalPrecoVenda5.getValor());
        outState.putDouble("precovenda6", evalPrecoVenda6.getValor());
        outState.putDouble("precovenda7", evalPrecoVenda7.getValor());
        outState.putDouble("desconto1", evalDesconto1.getValor());
        outState.putDouble("desconto2", evalDesconto2.getValor());
        outState.putDouble("desconto3", evalDesconto3.getValor());
        outState.putDouble("ultprecocompra", evalUltPrecoCompra.getValor());
        outState.putDouble("ultprecocusto", evalUltPrecoCusto.getValor());
        outState.putDouble("precomediocusto", evalPrecoMedioCusto.getValor());
        outState.putDouble("qtyconverteetiquetas", evalQtyConverteEtiquetas.getValor());
        outState.putDouble("valorimposto", evalValorImposto.getValor());
    }

    // -----------------------------------------------------------------------------------------------
    private void LoadEsels() {
        StringBuilder templista = new StringBuilder();
        DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
        db.open();
        //-----------------------------------------------------
        templista.append(":Not set;");
        try {
            // Distinct non-empty groups, sorted by the stored value. The empty args array is given
            // because the query has no placeholders.
            Cursor cgrup = db.Database().rawQuery("Select Distinct Grupo from Produtos Where Grupo <> '' and ParaCriar=0 Order By Grupo", new String[]{});
            while (cgrup.moveToNext()) {
                String reg = cgrup.getString(cgrup.getColumnIndex("Grupo"));
                // A stored group such as "A01 Drinks" gives the pair A01:Drinks. The first three
                // characters are the key, index 3 is skipped as the space SaveDados writes, and
                // the rest is the text.
                templista.append(reg.substring(0, 3));
                templista.append(":");
                templista.append(reg.substring(4));
                templista.append(";");
            }
            cgrup.close();
            eselGrupo.SetLista(templista.toString());
        } catch (Exception ignored) {
        }
        //-----------------------------------------------------
        templista = new StringBuilder();
        templista.append(":Not set;");
        // Families are read the same way as groups, split into a three-character key and the text
        // from index 4 onward.
        Cursor cfam = db.Database().rawQuery("Select Distinct Familia from Produtos Where Familia <> '' and ParaCriar=0 Order By Familia", new String[]{});
        while (cfam.moveToNext()) {
            String reg = cfam.getString(cfam.getColumnIndex("Familia"));
            templista.append(reg.substring(0, 3));
            templista.append(":");
            templista.append(reg.substring(4));
            templista.append(";");
        }
        cfam.close();
        eselFamilia.SetLista(templista.toString());
        //-----------------------------------------------------
        templista = new StringBuilder();
        templista.append(":Not set;");
        // Subfamilies use the same key and text split as groups and families.
        Cursor csubfam = db.Database().rawQuery("Select Distinct SubFamilia from Produtos Where SubFamilia <> '' and ParaCriar=0 Order By SubFamilia", new String[]{});
        while (csubfam.moveToNext()) {
            String reg = csubfam.getString(csubfam.getColumnIndex("SubFamilia"));
            templista.append(reg.substring(0, 3));
            templista.append(":");
            templista.append(reg.substring(4));
            templista.append(";");
        }
        csubfam.close();
        eselSubfamilia.SetLista(templista.toString());
        //-----------------------------------------------------
        templista = new StringBuilder();
        templista.append(":Not set;");
        // Situation values are used whole as both key and text, with no split at index 3.
        Cursor csit = db.Database().rawQuery("Select Distinct Situacao from Produtos Where Situacao <> '' and ParaCriar=0 Order By Situacao", new String[]{});
        while (csit.moveToNext()) {
            String reg = csit.getString(csit.getColumnIndex("Situacao"));
            templista.append(reg);
            templista.append(":");
            templista.append(reg);
            templista.append(";");
        }
        csit.close();
        //-----------------------------------------------------
        templista = new StringBuilder();
        templista.append(":Not set;");
        // Unit values are used whole as both key and text. That is why SaveDados stores the unit
        // key alone.
        Cursor cuni = db.Database().rawQuery("Select Distinct Unidade from Produtos Where Unidade <> '' and ParaCriar=0 Order By Unidade", new String[]{});
        while (cuni.moveToNext()) {
            String reg = cuni.getString(cuni.getColumnIndex("Unidade"));
            templista.append(reg);
            templista.append(":");
            templista.append(reg);
            templista.append(";");
        }
        cuni.close();
        eselUnidade.SetLista(templista.toString());

        // The tax-included selector takes its fixed list from MainMod.Lista_NaoSim rather than
        // from the database.
        eselIvaIncluido.SetLista(MainMod.Lista_NaoSim);
        //-----------------------------------------------------
        db.close();
    }
}
