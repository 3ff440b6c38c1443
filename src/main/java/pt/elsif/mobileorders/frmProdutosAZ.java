/*
 * Builds a scrolling grid of image buttons and letter buttons that route the user to product
 * lists. onCreate reads the customer and the inventory filters from the extras, then LoadAZ fills
 * the grid from the company or inventory database, using the distinct first letters of product
 * descriptions. Every button starts a child activity for a result. onActivityResult sends manual
 * search and new product results on to frmProdutosLista, and passes any other OK result back to
 * the caller and closes. In inventory mode an empty letter list ends the screen at once with
 * RESULT_FIRST_USER.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Product picker: buttons for the frmProdutosLista modes (all, promotion, customer's, ordered),
 * manual search and a new product, then one button per initial letter of the products, which
 * opens frmProdutosAAZZ. In inventory mode (GetBaseIntentInv) the letters come from
 * ProdutosInventario under the given filters and a "where" filter goes back to the caller
 * (RESULT_FIRST_USER when no product matches).
 */
public class frmProdutosAZ extends Activity {
    private Context ctx;
    private TableLayout mvgrelha;
    private TableRow mrow;
    /**
     * Count of buttons in the current row mrow, reset to 0 whenever AddBotao starts a new row.
     */
    private int mconta;
    /**
     * Buttons per row, computed in LoadAZ from butWidth; it must be set before the first AddBotao
     * call, or the first row starts with a limit of 0.
     */
    private int totporcol;
    private int butWidth;
    private int butHeight;
    /**
     * Chooses the 64-pixel images, the larger button size and the larger letter text.
     */
    private boolean bigscr;
    private Cliente m_cliente;

    /**
     * True only when the extras carry inventario=true, as GetBaseIntentInv sets; it switches the
     * database, the letter query, the buttons shown and where results go.
     */
    private boolean minventario;
    /**
     * Inventory filters default to empty and are handed unchanged to frmProdutosAAZZ.FiltrosInv
     * and frmProdutosAAZZ.GetBaseIntentInv.
     */
    private String marm = "";
    private String mloc = "";
    private String mgrup = "";
    private String mfam = "";
    private String msubfam = "";

    // Intent to open the product selection from the Inventario
    public static Intent GetBaseIntentInv(Context ctx, String Armazem, String Localizacao, String Grupo, String Familia, String SubFamilia) {
        // The filters travel as extras under the same keys that onCreate reads back.
        Intent ret = new Intent(ctx, frmProdutosAZ.class);
        Bundle saco = new Bundle();
        saco.putBoolean("inventario", true);
        saco.putString("armazem", Armazem);
        saco.putString("localizacao", Localizacao);
        saco.putString("grupo", Grupo);
        saco.putString("familia", Familia);
        saco.putString("subfamilia", SubFamilia);
        ret.putExtras(saco);
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        setTitle("Product Selection");

        bigscr = Funcoes.IsBigDisplay(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // m_cliente stays null when no cliente extra is given, as with GetBaseIntentInv, and
            // is passed on to the child screens as it is.
            m_cliente = (Cliente) extras.getSerializable("cliente");
            if (extras.containsKey("inventario")) minventario = extras.getBoolean("inventario");
            if (extras.containsKey("armazem")) marm = extras.getString("armazem");
            if (extras.containsKey("localizacao")) mloc = extras.getString("localizacao");
            if (extras.containsKey("grupo")) mgrup = extras.getString("grupo");
            if (extras.containsKey("familia")) mfam = extras.getString("familia");
            if (extras.containsKey("subfamilia")) msubfam = extras.getString("subfamilia");
        }

        LinearLayout lo = new LinearLayout(this);
        lo.setOrientation(LinearLayout.VERTICAL);
        addContentView(lo, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ScrollView sv = new ScrollView(ctx);
        sv.setVerticalScrollBarEnabled(true);
        // The ScrollView holds the table, so a grid taller than the screen can be scrolled.
        addContentView(sv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mvgrelha = new TableLayout(ctx);
        mvgrelha.setGravity(Gravity.CENTER);
        mvgrelha.setPadding(0, 30, 0, 30);
        sv.addView(mvgrelha);

        LoadAZ();
    }

    // Adds a button to the grid, starting a new row once the current one holds totporcol.
    private void AddBotao(View v, boolean novalinha) {
        // A null mrow covers the very first button, and novalinha forces a new row even when the
        // current one has room. With totporcol 4 and six buttons, the rows hold 4 and 2.
        if (novalinha || mrow == null || mconta >= totporcol) {
            mrow = new TableRow(ctx);
            mvgrelha.addView(mrow);
            mconta = 0;
        }
        mrow.addView(v);
        mconta++;
    }

    /**
     * Ebotao paints the contentDescription over the image, and a long press shows the same text as
     * a toast; returning false reports the long press as not consumed.
     */
    private ImageButton CriaBotao(int img48, int img64, final String dica) {
        ImageButton b = new Ebotao(ctx);
        b.setContentDescription(dica);
        b.setImageResource(bigscr ? img64 : img48);
        b.setMinimumHeight(butHeight);
        b.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(ctx, dica, Toast.LENGTH_LONG).show();
                return false;
            }
        });
        return b;
    }

    /**
     * The list opens with an empty letter, so tipolista alone (P, PP, PC or PE) tells
     * frmProdutosLista what to show.
     */
    private void AddBotaoLista(int img48, int img64, String dica, final String tipolista) {
        ImageButton b = CriaBotao(img48, img64, dica);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ctx, frmProdutosLista.class);
                Bundle saco = new Bundle();
                saco.putString("tipolista", tipolista);
                saco.putString("letra", "");
                saco.putSerializable("cliente", m_cliente);
                i.putExtras(saco);
                startActivityForResult(i, MainMod.FRMPRODUTOSLISTA);
            }
        });
        AddBotao(b, false);
    }

    private void LoadAZ() {
        try {
            // The sizes are chosen first because totporcol is computed from butWidth.
            if (bigscr) {
                butWidth = 100; butHeight = 80;
            } else {
                butWidth = 91; butHeight = 91;
            }
            totporcol = Funcoes.getTotBotoesPorCol((Activity) ctx, butWidth);

            DB_Empresa dbe;
            Cursor c;
            if (!minventario) {
                AddBotaoLista(R.drawable.star_blue_48, R.drawable.star_blue_64, "All products", "P");
                AddBotaoLista(R.drawable.star_yellow_48, R.drawable.star_yellow_64, "Products on promotion", "PP");
                AddBotaoLista(R.drawable.users_48, R.drawable.users_64, "Products assigned to the customer", "PC");
                AddBotaoLista(R.drawable.shopping_cart_48, R.drawable.shopping_cart_64, "Ordered products", "PE");

                dbe = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
                dbe.open();
                // The letters come out upper-cased and distinct. A description that starts with a
                // digit or a symbol gets its own button for that character.
                c = dbe.Database().rawQuery("select distinct Upper(substr(descricao,1,1)) as letra from produtos Order by descricao;", null);
            } else {
                dbe = new DB_Empresa(ctx, MainMod.DB_EmpresaNameInv);
                dbe.open();
                ArrayList<String> pars = new ArrayList<String>();
                // FiltrosInv returns the condition text and adds its values to pars;
                // ArrayList2Array turns pars into the selection arguments, so the two must stay in
                // step.
                String stat = "select distinct upper(substr(produtodescricao,1,1)) as letra from produtosinventario where "
                        + frmProdutosAAZZ.FiltrosInv(pars, marm, mloc, mgrup, mfam, msubfam);
                c = dbe.Database().rawQuery(stat + "Order by produtodescricao", Funcoes.ArrayList2Array(pars));
            }

            // Manual search is offered in both modes and is told which mode it serves through the
            // inventario extra.
            ImageButton butPesqManual = CriaBotao(R.drawable.find_text_48, R.drawable.find_text_64, "Manual product search");
            butPesqManual.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ctx, frmProdutosPesquisaManual.class);
                    i.putExtra("inventario", minventario);
                    startActivityForResult(i, MainMod.FRMPRODUTOSPESQUISA_MANUAL);
                }
            });
            AddBotao(butPesqManual, false);

            // Creating a product is offered only outside inventory mode.
            if (!minventario) {
                ImageButton butNovo = CriaBotao(R.drawable.note_add_48, R.drawable.note_add_64, "New product");
                butNovo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityForResult(new Intent(ctx, frmProdutosNovoProd.class), MainMod.FRMPRODUTOSNOVOPROD);
                    }
                });
                AddBotao(butNovo, false);
            }

            // True only for the first letter, so the letters begin on a fresh row below the action
            // buttons.
            boolean novalinha = true;
            while (c.moveToNext()) {
                Button bAZ = new Button(ctx);
                bAZ.setText(c.getString(c.getColumnIndex("letra")));
                bAZ.setHeight(butHeight);
                bAZ.setWidth(butWidth);
                if (bigscr) bAZ.setTextSize(36);
                bAZ.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Toast.makeText(ctx, "Display products whose description begins with the corresponding character", Toast.LENGTH_LONG).show();
                        return false;
                    }
                });
                bAZ.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The letter is read back from the pressed button's text, so one listener
                        // body serves every letter.
                        String letra = ((Button) arg0).getText().toString();
                        Intent i;
                        if (!minventario) {
                            i = new Intent(ctx, frmProdutosAAZZ.class);
                            Bundle saco = new Bundle();
                            saco.putString("letra", letra);
                            saco.putSerializable("cliente", m_cliente);
                            i.putExtras(saco);
                        } else {
                            // In inventory mode the filters go along with the letter, so
                            // frmProdutosAAZZ can narrow ProdutosInventario the same way.
                            i = frmProdutosAAZZ.GetBaseIntentInv(ctx, marm, mloc, mgrup, mfam, msubfam, letra);
                        }
                        startActivityForResult(i, MainMod.FRMPRODUTOSAAZZ);
                    }
                });
                AddBotao(bAZ, novalinha);
                novalinha = false;
            }
            // frmInventario tells the user that nothing matches its filters.
            if (minventario && c.getCount() == 0) {
                // The check runs after the loop, which added no buttons for zero rows. finish()
                // only schedules the close, so c and dbe are still closed below.
                setResult(RESULT_FIRST_USER);
                finish();
            }
            c.close();
            dbe.close();
        } catch (Exception ex) {
            // Any exception while building the grid is shown in an alert, and the screen stays
            // open with whatever buttons were already added.
            new Alert(ctx).ShowInfoAlert("ERROR", ex.getMessage(), "OK");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child leaves this screen open, so the user can pick again.
        if (resultCode != RESULT_OK)
            return;
        // In inventory mode a manual search result is not shown here; it falls to the last branch
        // and goes back to the caller.
        if (requestCode == MainMod.FRMPRODUTOSPESQUISA_MANUAL && !minventario) {
            // The search filters (letra "Manual") go on to the list with the customer.
            Intent i = new Intent(ctx, frmProdutosLista.class);
            // The search's own extras are reused, so data must carry extras; the customer is added
            // to them before the list opens.
            Bundle saco = data.getExtras();
            saco.putSerializable("cliente", m_cliente);
            i.putExtras(saco);
            startActivityForResult(i, MainMod.FRMPRODUTOSLISTA);
        } else if (requestCode == MainMod.FRMPRODUTOSNOVOPROD) {
            // frmProdutosNovoProd returns the code as "produto"; the list reads it as "codigo".
            Intent i = new Intent(ctx, frmProdutosLista.class);
            Bundle saco = new Bundle();
            saco.putString("letra", "NOVO");
            saco.putString("tipolista", "Manual");
            saco.putString("codigo", data.getStringExtra("produto"));
            saco.putSerializable("cliente", m_cliente);
            i.putExtras(saco);
            startActivityForResult(i, MainMod.FRMPRODUTOSLISTA);
        } else {
            // Passa "para trás" o resultado (the inventory "where" filter among them).
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
