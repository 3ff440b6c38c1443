/*
 * Runs an inventory count screen that lists rows of ProdutosInventario from the inventory company
 * database and lets each row's quantity be changed and written back. The warehouse, location,
 * group, family and subfamily filters are chosen in frmInventarioFiltros and kept in activity
 * fields. CriaSQL and CriaFiltros turn those filters, or a typed or scanned product code, into
 * extra SQL conditions appended to a base query. backgroundtask loads the matching rows into
 * m_tabela off the UI thread, then rebuilds InventarioAdapter on the UI thread. Results from the
 * filter screen, the product picker and the barcode scanner all arrive through onActivityResult.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

public class frmInventario extends Activity {


	ListView m_listview;
	private Context m_ctx;
	private InventarioAdapter m_adapter;
	/**
	 * Chooses between the tablet and phone layouts, both for the screen and for each list row.
	 */
	private boolean bigscr;

    String Resultado;

    ImageButton butValidarScanner;

	/**
	 * LoadTabela replaces this list with a new object rather than clearing it, so the adapter must
	 * be rebuilt after each load to show the new rows.
	 */
	ArrayList<Inventario> m_tabela = new ArrayList<Inventario>();

	private EditText txtProduto;

	/**
	 * An empty string means no condition for that field, because CriaFiltros skips empty values.
	 */
	private String m_armazem = "";
	private String m_localizacao = "";
	private String m_grupo = "";
	private String m_familia = "";
	private String m_subfamilia = "";


	/**
	 * params[0] is the SQL suffix to append, and params[1] is "S" or "N". With "S" the query runs
	 * even when the code box is empty.
	 */
	private class backgroundtask extends AsyncTask<String,Void,String> {

		private final ProgressDialog dialog = new ProgressDialog(frmInventario.this);

		protected void onPreExecute() {
			dialog.setMessage("Please stand by...");
			dialog.show();
			super.onPreExecute();
		}

	
		protected String doInBackground(String... params) {
			// Runs on the background thread and writes m_tabela, which onPostExecute then reads on
			// the UI thread.
			LoadTabela(params[0], params[1]);
			return null;
		}

	
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			dialog.dismiss();

			Resultado = result;

			// A new adapter is needed because LoadTabela swapped m_tabela for a fresh list, so the
			// old adapter still points at the previous one.
			m_adapter = new InventarioAdapter(m_ctx, m_tabela);
			m_listview.setAdapter(m_adapter);

            // txtProduto stays null when the scanner area was removed, which happens when
            // RecScanner is 0. Otherwise clearing and refocusing the box readies it for the next
            // code.
            if (txtProduto != null) {
                txtProduto.setText("");
                txtProduto.requestFocus();
            }
		}

		private void LoadTabela(String SQL, String saltacod) {
			DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaNameInv);
			try {
                // Because || short-circuits, txtProduto is read only when saltacod is not "S", so
                // picker loads still work when txtProduto is null. With "N" and an empty box,
                // nothing is queried and m_tabela keeps its previous rows.
                if ((saltacod.equals("S")) || (txtProduto.getText().toString().trim().length() != 0)) {
                    m_tabela = new ArrayList<Inventario>();
                    db.open();
                    // "NumRegisto=NumRegisto" is always true so the filters can be appended with " and ..."
                    Cursor c = db.Database().rawQuery("Select * from ProdutosInventario Where NumRegisto=NumRegisto " + SQL, null);
                    // An empty result leaves m_tabela as the new empty list, so the view then
                    // shows no rows.
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                        do {

                            Inventario inv = new Inventario();

                            inv.NumRegisto = c.getInt(c.getColumnIndex("NumRegisto"));
                            inv.Produto = c.getString(c.getColumnIndex("Produto"));
                            inv.ProdutoDescricao = c.getString(c.getColumnIndex("ProdutoDescricao"));
                            inv.Quantidade = c.getDouble(c.getColumnIndex("Quantidade"));
                            inv.Localizacao = c.getString(c.getColumnIndex("Localizacao"));
                            inv.Lote = c.getString(c.getColumnIndex("Lote"));
                            inv.Estacao = c.getString(c.getColumnIndex("Estacao"));
                            inv.Sexo = c.getString(c.getColumnIndex("Sexo"));
                            inv.Referencia = c.getString(c.getColumnIndex("Referencia"));
                            inv.Modelo = c.getString(c.getColumnIndex("Modelo"));
                            inv.Cor = c.getString(c.getColumnIndex("Cor"));
                            inv.Tamanho = c.getString(c.getColumnIndex("Tamanho"));
                            inv.Comprimento = c.getString(c.getColumnIndex("Comprimento"));
                            inv.Fornecedor = c.getString(c.getColumnIndex("Fornecedor"));
                            m_tabela.add(inv);
                        } while (c.moveToNext());
                    }
                    c.close();
                }
			}
			catch (Exception e ) {
                // Any rows added before the failure stay in m_tabela and are still shown in
                // onPostExecute.
                e.printStackTrace();
            }
			finally {
				// The database is closed whether the load succeeded, failed or was skipped.
				db.close();
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		m_ctx = this;

		bigscr = Funcoes.IsBigDisplay(this);

		if (bigscr) {
			setContentView(R.layout.frminventario_tab);
		} else {
			setContentView(R.layout.frminventario);
		}

		m_listview = (ListView) findViewById(R.id.inventario_lvwProdutos);

		Funcoes.SetCorCab(frmInventario.this, R.id.inv_cabproduto);
		Funcoes.SetCorCab(frmInventario.this, R.id.inv_cabref1);
		Funcoes.SetCorCab(frmInventario.this, R.id.inv_cabref2);
		Funcoes.SetCorCab(frmInventario.this, R.id.inv_cabarm);
		Funcoes.SetCorCab(frmInventario.this, R.id.inv_cabfor);

		setTitle("Product Count");

        LinearLayout lo = (LinearLayout) findViewById(R.id.inventario_loScanner);

        // With RecScanner at 0 the scanner controls are dropped, so butValidarScanner and
        // txtProduto remain null for the life of the activity.
        if (MainMod.RecScanner == 0) {
            lo.removeAllViews();
        } else {

            butValidarScanner = (ImageButton) findViewById(R.id.inventario_butValidar);
            butValidarScanner.setOnClickListener(new ImageButton.OnClickListener() {
                public void onClick(View view) {

                    // Uses "N", so pressing validate with an empty code box reloads nothing.
                    new backgroundtask().execute(CriaSQL(), "N");

                }
            });
            butValidarScanner.setOnLongClickListener(new ImageButton.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Toast.makeText(m_ctx, "Validate the inserted code.", Toast.LENGTH_LONG).show();
                    // Returning false leaves the long press unconsumed, so releasing the button
                    // can still fire the click handler.
                    return false;
                }
            });

            txtProduto = (EditText) findViewById(R.id.inventario_txtCodigo);
            // TYPE_NULL keeps the soft keyboard closed while key events from a hardware keyboard
            // or scanner still arrive. The first touch switches the box to normal text input.
            txtProduto.setInputType(InputType.TYPE_NULL);

            txtProduto.setOnTouchListener(new EditText.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent me) {
                    // Only the first touch while input is off is consumed, and it switches the
                    // input type. Later touches return false and get default handling.
                    if (txtProduto.isEnabled() && (txtProduto.getInputType() == InputType.TYPE_NULL)) {
                        txtProduto.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        return true;
                    } else
                        return false;
                }
            });
            txtProduto.setOnKeyListener(new EditText.OnKeyListener() {
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    // Only the key code is checked. Returning false lets the EditText still
                    // process the key itself.
                    if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        new backgroundtask().execute(CriaSQL(), "N");
                    }
                    return false;
                }
            });
            txtProduto.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    // Leaving the box also starts a search, so a code is validated when focus
                    // moves elsewhere.
                    if (!hasFocus) {
                        new backgroundtask().execute(CriaSQL(), "N");
                    }
                }
            });
            txtProduto.setOnLongClickListener(new EditText.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    // A long press on an empty box launches the ZXing scan. The scanned text comes
                    // back through onActivityResult.
                    if (txtProduto.getText().toString().trim().length() == 0) {
                        IntentIntegrator scanIntegrator = new IntentIntegrator((Activity) m_ctx);
                        scanIntegrator.initiateScan();
                    }
                    return false;
                }
            });
        }

		ImageButton butFiltros = (ImageButton) findViewById(R.id.inventario_butFiltros);
		butFiltros.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View view) {

				Intent i = new Intent(m_ctx, frmInventarioFiltros.class);
				Bundle saco = new Bundle();

				// The current filters are passed so the filter screen opens with them preselected.
				saco.putString("armazem", m_armazem);
				saco.putString("localizacao", m_localizacao);
				saco.putString("grupo", m_grupo);
				saco.putString("familia", m_familia);
				saco.putString("subfamilia", m_subfamilia);

				i.putExtras(saco);

				startActivityForResult(i, MainMod.FRMINVENTARIOFILTROS);

			}
		});
		butFiltros.setOnLongClickListener(new ImageButton.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Toast.makeText(m_ctx, "Product search terms", Toast.LENGTH_LONG).show();
				return false;
			}
		});

        ImageButton butSelProdutos = (ImageButton) findViewById(R.id.inventario_butSelProdutos);
        butSelProdutos.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View view) {

                // The product picker is opened with the current filters and returns a "where"
                // fragment in its result.
                Intent i = frmProdutosAZ.GetBaseIntentInv(m_ctx, m_armazem, m_localizacao, m_grupo, m_familia, m_subfamilia);
                startActivityForResult(i, MainMod.FRMPRODUTOSAZ);

            }
        });
        butSelProdutos.setOnLongClickListener(new ImageButton.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(m_ctx, "Search existing products matching the selected criteria.", Toast.LENGTH_LONG).show();
                return false;
            }
        });

		// m_armazem is still empty at this point, so the filter screen opens as soon as the
		// activity is created.
		if (m_armazem.length() == 0) {

			Intent i = new Intent(m_ctx, frmInventarioFiltros.class);
			Bundle saco = new Bundle();

			saco.putString("armazem", m_armazem);
			saco.putString("localizacao", m_localizacao);
			saco.putString("grupo", m_grupo);
			saco.putString("familia", m_familia);
			saco.putString("subfamilia", m_subfamilia);

			i.putExtras(saco);

			startActivityForResult(i, MainMod.FRMINVENTARIOFILTROS);
		}

	}


	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

        try {
            // parseActivityResult returns null for request codes other than the scan's, so filter
            // and picker results pass on to the checks below.
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data );
            if (scanningResult != null) {
                String scanContent = scanningResult.getContents();

                txtProduto.setText(scanContent);
                txtProduto.requestFocus();

                // Clicking validate runs the same "N" search used for a typed code, searching for
                // the scanned code.
                butValidarScanner.performClick();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

		if (resultCode == RESULT_OK) {

			if (requestCode == MainMod.FRMINVENTARIOFILTROS) {

				// Only the stored filters change here. The list is not reloaded until the next
				// search.
				m_armazem = data.getExtras().getString("armazem");
				m_localizacao = data.getExtras().getString("localizacao");
				m_grupo =  data.getExtras().getString("grupo");
				m_familia =  data.getExtras().getString("familia");
				m_subfamilia =  data.getExtras().getString("subfamilia");
			}

			if (requestCode == MainMod.FRMPRODUTOSAZ) {

                String where = data.getExtras().getString("where");
                // The picker's fragment is appended after the filter conditions. For example,
                // warehouse A1 gives " and Armazem='A1'" followed by the where text. "S" forces
                // the load even though the code box may be empty.
                new backgroundtask().execute(CriaFiltros() + where, "S");

            }

		}
        // The picker signals through RESULT_FIRST_USER that nothing matched.
        if (resultCode == RESULT_FIRST_USER) {

            if (requestCode == MainMod.FRMPRODUTOSAZ) {

                new Alert(m_ctx).ShowInfoAlert("Attention!", "No products found matching your criteria!", "OK").show();

            }
        }

	}


	// Builds the extra conditions for the product query: the typed code if any, otherwise the selected filters
	private String CriaSQL() {

		StringBuilder ret = new StringBuilder();

		EditText txtCodigo = (EditText) findViewById(R.id.inventario_txtCodigo);
		// Carriage returns and line feeds, which a scanner may add to a code, are stripped before
		// matching.
		String codigo = txtCodigo.getText().toString().replace("\r", "").replace("\n", "");

		if (codigo.length() > 0) {
			// The % wildcards on both sides make this a partial match, so "123" also matches
			// "A1234".
			ret.append(" and Produto like '%" + Funcoes.ReplacePelicula(codigo) + "%' ");
		} else {
			// The filters apply only when no code is given. A typed code searches across all
			// warehouses and groups.
			ret.append(CriaFiltros());
		}

		return ret.toString();
	}

	// The selected warehouse, location, group, family and subfamily as extra conditions
	private String CriaFiltros() {

		StringBuilder ret = new StringBuilder();
		if (!m_armazem.equals("")) {
			// Single quotes are doubled to keep the SQL literal intact, so O'Neil becomes
			// 'O''Neil'.
			ret.append(" and Armazem='").append(m_armazem.replace("'", "''")).append("'");
		}
		if (!m_localizacao.equals("")) {
			ret.append(" and Localizacao='").append(m_localizacao.replace("'", "''")).append("'");
		}
		if (!m_grupo.equals("")) {
			ret.append(" and Grupo='").append(m_grupo.replace("'", "''")).append("'");
		}
		if (!m_familia.equals("")) {
			ret.append(" and familia='").append(m_familia.replace("'", "''")).append("'");
		}
		if (!m_subfamilia.equals("")) {
			ret.append(" and subfamilia='").append(m_subfamilia.replace("'", "''")).append("'");
		}

		return ret.toString();
	}


	/**
	 * Holds one loaded row. The adapter changes Quantidade in memory and writes the same value to
	 * the database, keeping the two in step.
	 */
	private class Inventario {

		int NumRegisto;
        String Produto;
        String ProdutoDescricao;
        double Quantidade;
        String Localizacao;
        String Lote;
        String Estacao;
        String Sexo;
        String Referencia;
        String Modelo;
        String Cor;
        String Tamanho;
        String Comprimento;
        String Fornecedor;
	}

	public class InventarioAdapter extends BaseAdapter {

		private ArrayList<Inventario> elements;
		private Context c;

		public InventarioAdapter(Context c, ArrayList<Inventario> Inventario) {
			this.elements = Inventario;
			this.c = c;
		}

		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public Object getItem(int position) {
			return elements.get(position);
		}

		@Override
		public long getItemId(int id) {
			// The list position doubles as the item id.
			return id;
		}

		public void Remove(int id) {
			notifyDataSetChanged();
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row view is reused, but every field and listener is rebound for the
			// current item. This stops a recycled row from editing the record it showed before.
			View rowLayout = convertView;
			final Inventario t = elements.get(position);

			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				if (bigscr) { 
					rowLayout = vi.inflate(R.layout.frminventariolista_tab, null);
				}
				else {
					rowLayout = vi.inflate(R.layout.frminventariolista, null);
				}
			} 

			TextView tv_produto = (TextView) rowLayout.findViewById(R.id.invlista_txtcodigo);
			tv_produto.setText(t.Produto);
            TextView tv_produtodescricao = (TextView) rowLayout.findViewById(R.id.invlista_txtDescricao);
            tv_produtodescricao.setText(t.ProdutoDescricao);
			// The field is disabled for direct typing. Its alert callback delivers the new value,
			// which is stored in memory and in the database, and the list is then redrawn.
			Valor tv_quantidade = (Valor) rowLayout.findViewById(R.id.invlista_evalQuantidade);
            tv_quantidade.setEnabled(false);
            tv_quantidade.setEditOnAlert(true);
            tv_quantidade.setValor(t.Quantidade);
            tv_quantidade.setOnValorAlertListener(new Valor.onValorAlertListener() {
                @Override
                public void onValorAlert(double value) {
                    t.Quantidade = value;
					ActualizaRegisto(t.NumRegisto, value);
					notifyDataSetChanged();
                }
            });
            TextView tv_localizacao = (TextView) rowLayout.findViewById(R.id.invlista_lblLocalizacao);
            tv_localizacao.setText(t.Localizacao);
            TextView tv_lote = (TextView) rowLayout.findViewById(R.id.invlista_lblLote);
            tv_lote.setText(t.Lote);
            TextView tv_estacao = (TextView) rowLayout.findViewById(R.id.invlista_lblEstacao);
            tv_estacao.setText(t.Estacao);
            TextView tv_sexo = (TextView) rowLayout.findViewById(R.id.invlista_lblSexo);
            tv_sexo.setText(t.Sexo);
            TextView tv_referencia = (TextView) rowLayout.findViewById(R.id.invlista_lblReferencia);
            tv_referencia.setText(t.Referencia);
            TextView tv_modelo = (TextView) rowLayout.findViewById(R.id.invlista_lblModelo);
            tv_modelo.setText(t.Modelo);
            TextView tv_cor = (TextView) rowLayout.findViewById(R.id.invlista_lblCor);
            tv_cor.setText(t.Cor);
            TextView tv_tamanho = (TextView) rowLayout.findViewById(R.id.invlista_lblTamanho);
            tv_tamanho.setText(t.Tamanho);
            TextView tv_comprimento = (TextView) rowLayout.findViewById(R.id.invlista_lblComprimento);
            tv_comprimento.setText(t.Comprimento);
            TextView tv_fornecedor = (TextView) rowLayout.findViewById(R.id.invlista_lblFornecedor);
            tv_fornecedor.setText(t.Fornecedor);

            ImageButton butMais = (ImageButton) rowLayout.findViewById(R.id.invlista_butMais);
            butMais.setOnClickListener(new ImageButton.OnClickListener() {
                public void onClick(View view) {

                    // There is no upper limit on increments. Each tap stores the new total
                    // immediately.
                    double q = t.Quantidade + 1;
                    t.Quantidade = q;

                    ActualizaRegisto(t.NumRegisto, q);
                    notifyDataSetChanged();

                }
            });
            ImageButton butMenos = (ImageButton) rowLayout.findViewById(R.id.invlista_butMenos);
            butMenos.setOnClickListener(new ImageButton.OnClickListener() {
                public void onClick(View view) {

                    double q = t.Quantidade - 1;
                    // A decrement that would go below zero is ignored. For example, 0.5 minus 1
                    // gives -0.5, so the quantity stays 0.5.
                    if (q>=0) {
                        t.Quantidade = q;
                        ActualizaRegisto(t.NumRegisto, q);
                        notifyDataSetChanged();
                    }

                }
            });

			return rowLayout;
		}

        /**
         * Opens a separate database connection for each change and updates only the quantity
         * column of the row identified by numregisto.
         */
        private void ActualizaRegisto(int numregisto, double quantidade) {

            try {
                DB_Empresa db = new DB_Empresa(m_ctx, MainMod.DB_EmpresaNameInv);
                db.open();
                ContentValues cv = new ContentValues();
                cv.put("quantidade", quantidade);
                db.Update("ProdutosInventario", cv, numregisto);
                db.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
	}
}
