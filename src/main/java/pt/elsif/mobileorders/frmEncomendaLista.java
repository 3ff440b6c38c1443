/*
 * Shows one customer's order lines in an editable list and prints the order through ZPrinterLib.
 * onCreate reads the customer from the launching intent and loads the saved printer settings. It
 * then starts backgroundtask, which fills m_tabela from the company database and builds
 * EncomendaListaAdapter over that shared list. Row buttons write each change through EncomendasIO,
 * edit the matching m_tabela entry in place, and drop the row when the write call returns 1. The
 * Print menu item calls StartPrinter, whose ready callback runs ImprimeClass, which reads the
 * order from the database again to lay out the printout.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class frmEncomendaLista extends Activity {
	/**
	 * Menu item ids; Menu.NONE is 0, so these are 0 and 1, matched again in onOptionsItemSelected.
	 */
	private static final int MNU_OBSGERAL = Menu.NONE + 0;
	private static final int MNU_IMPENCOME = Menu.NONE + 1;
	
	/**
	 * Null until backgroundtask finishes loading, hence the null checks in finish and
	 * onBackPressed.
	 */
	private EncomendaListaAdapter m_adapter;
	/**
	 * Order lines built by LoadEncomenda on a worker thread, then edited in place by the adapter's
	 * row handlers; a row's position equals its index here.
	 */
	ArrayList<EncomendaLinha> m_tabela;
	ListView m_listview;
	Cliente m_cliente;
	Context ctx;
	
	/**
	 * True on large displays; selects the _tab layouts both for the screen and for each row in
	 * getView.
	 */
	private boolean bigscr;
	
	/**
	 * Address of the last printer used, read from the "zprinter" setting and saved back by
	 * ImprimeEncomenda once a printer has been chosen.
	 */
	private String m_printeraddr = "";
	/**
	 * Model passed to ZPrinterLib; stays 0 when the "model" setting is missing or is not a whole
	 * number.
	 */
	private int m_printermodel = 0;
	private ZPrinterLib zprinter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.bigscr = Funcoes.IsBigDisplay(this);
		ctx = this;
		if (this.bigscr) {
			setContentView(R.layout.frmencomendalista_tab);
		} else {
			setContentView(R.layout.frmencomendalista);
		}
		
		setTitle("Customer Order");
		
		// Must follow setContentView, because it looks up header views in whichever layout was
		// chosen.
		PintaCabecalho();
		
		// The customer has to be in the launching intent; its code keys the load query started at
		// the end of onCreate.
		m_cliente = (Cliente) getIntent().getSerializableExtra("cliente");
		m_listview = (ListView) findViewById(R.id.listView1);
		
		m_printeraddr = SaveSettings.getStringSetting(ctx, "zprinter", "");
		m_printermodel = 0;
		// Integer.valueOf throws on text such as "abc", and the catch then keeps model 0.
		try {
			m_printermodel = Integer.valueOf(SaveSettings.getStringSetting(ctx, "model", "0"));
		} catch (Exception e) {
			m_printermodel = 0;
		}
		//Cria uma referencia para o ZPrinterLib
		SetZPrinter();
		
		
		// Loads off the UI thread; the adapter is created only in onPostExecute, after m_tabela
		// has been assigned.
		new backgroundtask().execute(m_cliente.getCodigo());
		
	}
	
	@Override
	public void finish() {
		super.finish();
		// super.onBackPressed normally ends in finish(), so unregistering can run twice;
		// UnregisterRec's catch absorbs the second call.
		if (m_adapter != null) m_adapter.UnregisterRec();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (m_adapter != null) m_adapter.UnregisterRec();
	}
	
	/**
	 * Creates the printer helper and its ready callback: an empty returned address only shows a
	 * retry toast, otherwise the address is kept and printing starts in ImprimeClass.
	 */
	private void SetZPrinter() {
		zprinter = new ZPrinterLib(ctx, m_printermodel);
		zprinter.setOnPrinterReadyListener(new ZPrinterLib.onPrinterReadyListener() {
			
			@Override
			public void onPrinterReady(int RequestCode, String SelPrinterAddr) {
				if (SelPrinterAddr.trim().length()==0) {
					Toast.makeText(ctx, "Please try again later!", Toast.LENGTH_SHORT).show();
				} else {
					m_printeraddr = SelPrinterAddr;
					new ImprimeClass().execute();
				}
			}
		});
	}
	
	/**
	 * Runs ImprimeEncomenda off the UI thread behind an indeterminate progress dialog;
	 * doInBackground catches every exception, so onPostExecute still runs and dismisses the
	 * dialog.
	 */
	private class ImprimeClass extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pgPrint;
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pgPrint.dismiss();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgPrint = ProgressDialog.show(ctx, "Please stand by...", "Printing", true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				ImprimeEncomenda();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Saves the printer address first, then reads the order again from the database rather than
	 * from m_tabela, joining customer and product data and keeping only rows with Proveniencia
	 * 'E'. The first row supplies the customer block and the date, and each row then becomes one
	 * product line. With no matching rows nothing is written, but Show is still called at the end.
	 */
	private void ImprimeEncomenda () {
		SaveSettings.setStringSetting(ctx, "zprinter", m_printeraddr);
		
		DB_Empresa db1 = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		try {
			db1.open();
			String sql = 
					"Select Movimentos.Cliente, Clientes.Deferencia, Clientes.Descricao as ClienteDesc, Clientes.Morada, Clientes.Localidade, Clientes.CodigoPostal, Clientes.Contribuinte, Movimentos.Data, Movimentos.Produto, Produtos.Descricao as ProdutoDesc, Movimentos.Quantidade, Movimentos.Preco, Movimentos.Desconto1, Movimentos.Desconto2, Movimentos.Desconto3 " +
					"from Movimentos Inner Join Clientes on Clientes.Codigo = Movimentos.Cliente Inner Join Produtos on Produtos.Codigo = Movimentos.Produto " +
					"Where Movimentos.Proveniencia='E' and Movimentos.Cliente=?";
			Cursor cur = db1.Database().rawQuery(sql, new String[] { m_cliente.Codigo });
			//Imprime a encomenda
			if (cur.moveToNext()) {
				zprinter.PFont(ZPrinterLib.ZFONT_Warwick_P4, 1);
				
				zprinter.SetBold(2);
				zprinter.L(MainMod.EmpresaCab1);
				zprinter.NewLine();
				zprinter.PFont(ZPrinterLib.ZFONT_Warwick_P4, 0);
				zprinter.SetBold(0);
				zprinter.NewLine();
				// Each extra company header line is printed only if it has non-blank text, so
				// blank settings leave no empty lines.
				if (MainMod.EmpresaCab2.trim().length()>0) {
					zprinter.L("  "+MainMod.EmpresaCab2);
					zprinter.NewLine();
				}
				if (MainMod.EmpresaCab3.trim().length()>0) {
					zprinter.L("  "+MainMod.EmpresaCab3);
					zprinter.NewLine();
				}
				if (MainMod.EmpresaCab4.trim().length()>0) {
					zprinter.L("  "+MainMod.EmpresaCab4);
					zprinter.NewLine();
				}
				if (MainMod.EmpresaCab5.trim().length()>0) {
					zprinter.L("  "+MainMod.EmpresaCab5);
					zprinter.NewLine();
				}
				if (MainMod.EmpresaCab6.trim().length()>0) {
					zprinter.L("  "+MainMod.EmpresaCab6);
					zprinter.NewLine();
				}
				zprinter.NewLine();
				
				// The customer block is taken from the first row; every row has the same customer
				// because of the Cliente filter.
				zprinter.L("  "+cur.getString(cur.getColumnIndex("Deferencia")));
				zprinter.NewLine();
				zprinter.L("  "+cur.getString(cur.getColumnIndex("ClienteDesc")));
				zprinter.NewLine();
				zprinter.L("  "+cur.getString(cur.getColumnIndex("Morada")));
				zprinter.NewLine();
				zprinter.L("  "+cur.getString(cur.getColumnIndex("Localidade")));
				zprinter.NewLine();			
				zprinter.L("  "+cur.getString(cur.getColumnIndex("CodigoPostal")));
				zprinter.NewLine();
				zprinter.NewLine();
				
				zprinter.SetBold(2);
				zprinter.C("<< Order note >>");
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.SetBold(0);
				zprinter.L(" Order Date:"+Funcoes.gData(cur.getString(cur.getColumnIndex("Data"))));
				zprinter.R("(Seller:"+MainMod.Vendedor+")");
				zprinter.NewLine();
				zprinter.NewLine();
				
				zprinter.SetBold(2);
				zprinter.L(Funcoes.getString("=", zprinter.getPrintCols()));
				zprinter.NewLine();
				// With setting 0 the product and quantity share one line; any other value adds
				// price and discounts, with the product on its own line and the figures on the
				// next.
				if (MainMod.ImprimePrecoDescontoEncomenda==0) {
					zprinter.L("Product");
					zprinter.R("Quantity");
				} else {
					zprinter.L("Product");					
					// The positions passed are the width minus 25, the width minus 10, and the
					// width itself; with 48 columns that gives 23, 38 and 48.
					zprinter.R("Quantity", zprinter.getPrintCols()-25);
					zprinter.R("Price", zprinter.getPrintCols()-10);
					zprinter.R("Discounts", zprinter.getPrintCols());
				}
				zprinter.NewLine();
				zprinter.L(Funcoes.getString("=", zprinter.getPrintCols()));
				
				while (!cur.isAfterLast()) {
					zprinter.NewLine();
					zprinter.SetBold(0);
					if (MainMod.ImprimePrecoDescontoEncomenda==0) {
						zprinter.L(cur.getString(cur.getColumnIndex("ProdutoDesc")));
						zprinter.R(Funcoes.FDNum(cur.getDouble(cur.getColumnIndex("Quantidade")), MainMod.Config_DecimaisQuantidade));
					} else {
						zprinter.L(cur.getString(cur.getColumnIndex("ProdutoDesc")));
						zprinter.NewLine();
						zprinter.R(Funcoes.FDNum(cur.getDouble(cur.getColumnIndex("Quantidade")), MainMod.Config_DecimaisQuantidade), zprinter.getPrintCols()-25);
						zprinter.R(Funcoes.FDNum(cur.getDouble(cur.getColumnIndex("Preco")), MainMod.Config_DecimaisPreco), zprinter.getPrintCols()-10);
						// The three discounts print as their stored text joined by plus signs, so
						// 10, 5 and 0 give "10+5+0".
						String descontosprint = cur.getString(cur.getColumnIndex("Desconto1")).concat("+");
						descontosprint = descontosprint.concat(cur.getString(cur.getColumnIndex("Desconto2"))).concat("+");
						descontosprint = descontosprint.concat(cur.getString(cur.getColumnIndex("Desconto3")));
						zprinter.R(descontosprint, zprinter.getPrintCols());
					}
					// Moving past the last row makes isAfterLast true and ends the loop.
					cur.moveToNext();
				}
				
				zprinter.NewLine();
				zprinter.SetBold(2);
				zprinter.L(Funcoes.getString("=", zprinter.getPrintCols()));
				//Totais
				zprinter.NewLine();
				// Totals print only when this setting is exactly 1; TotaisEncomenda is built for
				// the same customer and company database.
				if (MainMod.ImprimeTotaisEncomenda==1) {
					TotaisEncomenda tot = new TotaisEncomenda(ctx, MainMod.DB_EmpresaName, m_cliente.Codigo);
					zprinter.NewLine();
					zprinter.SetBold(0);
					zprinter.L("Gross Total:", 10);
					zprinter.R(Funcoes.FDNum(tot.TotalIliq, MainMod.Config_DecimaisGeral));
					zprinter.NewLine();
					zprinter.L("Discounts:", 10);
					zprinter.R(Funcoes.FDNum(tot.TotalDescontos, MainMod.Config_DecimaisGeral));
					zprinter.NewLine();
					zprinter.L("Tax Amout:", 10);
					zprinter.R(Funcoes.FDNum(tot.TotalIva, MainMod.Config_DecimaisGeral));
					zprinter.NewLine();
					zprinter.L("Document Total:", 10);
					zprinter.R(Funcoes.FDNum(tot.TotalGeral, MainMod.Config_DecimaisGeral));
				}
				zprinter.NewLine();
				zprinter.NewLine();
				
				//Assinaturas
				zprinter.C("Seller", 0, (zprinter.getPrintCols()-2) / 2);
				zprinter.C("Customer", (zprinter.getPrintCols()-2) / 2, zprinter.getPrintCols());
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.C(Funcoes.getString("_", 15), 0, (zprinter.getPrintCols()-2) / 2);
				zprinter.C(Funcoes.getString("_", 15), (zprinter.getPrintCols()-2) / 2, zprinter.getPrintCols());
				zprinter.NewLine();
				zprinter.NewLine();
				
				zprinter.SetBold(0);
				zprinter.L("Computer processed");
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();
				zprinter.NewLine();
			}
			cur.close();
			
			db1.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sends the built page whether or not the query succeeded.
		zprinter.Show();
	}
	
	/**
	 * Gives the header cells a grey background and black text so they stand apart from the rows.
	 */
	private void PintaCabecalho () {
		TextView t = (TextView)findViewById(R.id.encomendalista_cabcodigo);
		t.setBackgroundColor(Color.LTGRAY);
		t.setTextColor(Color.BLACK);
		
		t = (TextView)findViewById(R.id.encomendalista_cabdescricao);
		t.setBackgroundColor(Color.LTGRAY);
		t.setTextColor(Color.BLACK);
		
		t = (TextView)findViewById(R.id.encomendalista_cabd1);
		t.setBackgroundColor(Color.LTGRAY);
		t.setTextColor(Color.BLACK);
		
		t = (TextView)findViewById(R.id.encomendalista_cabd2);
		t.setBackgroundColor(Color.LTGRAY);
		t.setTextColor(Color.BLACK);
		
		t = (TextView)findViewById(R.id.encomendalista_cabd3);
		t.setBackgroundColor(Color.LTGRAY);
		t.setTextColor(Color.BLACK);
		
		t = (TextView)findViewById(R.id.encomendalista_cabpreco);
		t.setBackgroundColor(Color.LTGRAY);
		t.setTextColor(Color.BLACK);
		
		t = (TextView)findViewById(R.id.encomendalista_cabobs);
		t.setBackgroundColor(Color.LTGRAY);
		t.setTextColor(Color.BLACK);
		
		t = (TextView)findViewById(R.id.encomendalista_cabdataentrega);
		t.setBackgroundColor(Color.LTGRAY);
		t.setTextColor(Color.BLACK);
		
		
	}
	
	/**
	 * Adapter over the outer m_tabela. Each row's buttons write through EncomendasIO and edit the
	 * matching list entry, and a single receiver shared by all rows carries results back from the
	 * edit screen.
	 */
	public class EncomendaListaAdapter extends BaseAdapter {
		private Cliente m_cliente;
		private Context c;
		private ArrayList<String> m_listaUnidades;
		Receiver rec;
		
		public EncomendaListaAdapter(Context c, Cliente cliente, ArrayList<String> listaUnidades) {
			m_cliente = cliente;
			this.c = c;
			m_listaUnidades = listaUnidades;
			
			// Registered once per adapter and shared by every row. From Android 13 the exported
			// flag is mandatory; not exported (below 13, the manifest's signature permission)
			// means only this app's broadcasts reach it.
			IntentFilter filter = new IntentFilter("pt.elsif.wencodroid.produtoslistaeditar");
			rec = new Receiver();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				c.registerReceiver(rec, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				c.registerReceiver(rec, filter, "pt.elsif.mobileorders.permission.LINE_EDIT", null);
			}
		}
		
		/**
		 * Swallows the exception raised when the receiver is no longer registered, so repeated
		 * calls do no harm.
		 */
		public void UnregisterRec () {
			try {
				c.unregisterReceiver(rec);
			} catch (Exception ex) {}
		}
		
		@Override
		public int getCount() {
			return m_tabela.size();
		}

		@Override
		public Object getItem(int position) {
			return m_tabela.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		public void Remove(int id) {
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Captured by the row listeners; getView sets fresh listeners on each bind, so a
			// reused row's handlers see the position of its latest bind.
			final int colpos = position;
			// The list entry itself, not a copy, so the handlers below change m_tabela directly.
			final EncomendaLinha t=m_tabela.get(position);
			View rowLayout = convertView;    
			if (rowLayout == null) {
				LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
				if (bigscr) {
					rowLayout = vi.inflate(R.layout.encomendalistacols_tab, null);
				} else {
					rowLayout = vi.inflate(R.layout.encomendalistacols, null);
				}
			}
			// Stored on the line before it is sent to the edit screen, so the returned line's
			// ColPos tells the receiver which list entry to update.
			t.ColPos = position;
			
			TextView tv_codigo = (TextView)rowLayout.findViewById(R.id.encomendalistacols_codigo);
			tv_codigo.setText(t.Produto);
			
			TextView tv_descricao = (TextView)rowLayout.findViewById(R.id.encomendalistacols_descricao);
			tv_descricao.setText(t.ProdutoDescricao);
			
			final TextView tv_preco = (TextView)rowLayout.findViewById(R.id.encomendalistacols_preco);
			tv_preco.setTextSize(20);
			tv_preco.setText(Funcoes.FDNum(t.Preco, MainMod.Config_DecimaisPreco)+"\u20AC");
			
			final TextView tv_d1 = (TextView)rowLayout.findViewById(R.id.encomendalistacols_d1);
			tv_d1.setText(Funcoes.FDNum(t.Desconto1, 2)+"%");
			
			final TextView tv_d2 = (TextView)rowLayout.findViewById(R.id.encomendalistacols_d2);
			tv_d2.setText(Funcoes.FDNum(t.Desconto2, 2)+"%");
			
			final TextView tv_d3 = (TextView)rowLayout.findViewById(R.id.encomendalistacols_d3);
			tv_d3.setText(Funcoes.FDNum(t.Desconto3, 2)+"%");
			
			final TextView tv_Quantidade = (TextView)rowLayout.findViewById(R.id.encomendalistacols_quantidade);
			tv_Quantidade.setTextColor(Color.YELLOW);
			tv_Quantidade.setTextSize(20);
			tv_Quantidade.setText(Funcoes.FDNum(t.Quantidade, MainMod.Config_DecimaisQuantidade));
			
			final TextView tv_obs = (TextView)rowLayout.findViewById(R.id.encomendalistacols_obs);
			tv_obs.setText(t.Obs);
			
			final TextView tv_dataentrega = (TextView)rowLayout.findViewById(R.id.encomendalistacols_dataentrega);
			tv_dataentrega.setText(Funcoes.gData(t.DataEntrega));
			
			final TextView tv_unidades = (TextView)rowLayout.findViewById(R.id.encomendalistacols_unidades);
			tv_unidades.setBackgroundColor(Color.LTGRAY);
			tv_unidades.setTextColor(Color.RED);
			tv_unidades.setHeight(32);
			// A null unit is shown as empty, and the click handler then treats it as having no
			// unit.
			if (t.Unidade==null) t.Unidade = "";
			tv_unidades.setText(t.Unidade);
			// Tapping cycles the unit through m_listaUnidades and saves the position and text;
			// taps are ignored while the quantity is 0. With three entries and position 1, a tap
			// selects entry 2; the next tap finds 3 > 3 false and resets to -1 with the text
			// "unidades"; the tap after that starts again at entry 0. An empty unit forces
			// position -1, so the first tap picks entry 0.
			tv_unidades.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (t.Quantidade==0) return;
					int unidadepos = t.UnidadePos;
					String unidade = t.Unidade;
					if (unidade==null) unidade = "";
					if (unidade.length()==0) {
						unidadepos=-1;
					}
					
					String text = "";
					if (m_listaUnidades.size()>(unidadepos+1)) {
						unidadepos++;
						text = m_listaUnidades.get(unidadepos);
						tv_unidades.setText(text);
						t.UnidadePos = unidadepos;
						t.Unidade = text;
					} else {
						unidadepos = -1;
						text = "unidades";
						tv_unidades.setText(text);
						t.UnidadePos = unidadepos;
						t.Unidade = text;
					}
					EncomendasIO enc = new EncomendasIO(c);
					enc.ActualizaUNIEncomenda(m_cliente.getCodigo(), t.Produto, unidadepos, text);
				}
			});
			
			ImageButton butEdit = (ImageButton)rowLayout.findViewById(R.id.encomendalistacols_editar);
			// Long press only shows a hint; returning false leaves the press unconsumed, so
			// Android also runs the click handler on release.
			butEdit.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					Toast.makeText(c, "Edit product data in order", Toast.LENGTH_LONG).show();
					return false;
				}
			});
			// Replaces the shared receiver's listener on every tap, so only the row tapped last
			// handles the next result; it then opens the editor with that line and the customer.
			butEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					final Context ctx=arg0.getContext();
					rec.setOnReciveListener(new Receiver.onDataReceived() {
						
						@Override
						public void onReceived(Intent i) {
							// A missing or unreadable "gravou" counts as 0, and any value other
							// than 1 leaves everything unchanged.
							int gravou =0;
							try {
								gravou = i.getIntExtra("gravou", 0);
							} catch (Exception e) {
								gravou = 0;
							}
							if (gravou==1) {
								EncomendaLinha encomenda=(EncomendaLinha) i.getSerializableExtra("encomendalinha");
								EncomendasIO enc = new EncomendasIO(ctx);
								// Writes quantity, price and discounts, then the note; a return of
								// 1 means the line must leave the list, which is handled after the
								// field copies below.
								int refresh = enc.ActualizaEncomendaManual(m_cliente.getCodigo(), encomenda.Produto, encomenda.Quantidade, encomenda.Preco, encomenda.Desconto1, encomenda.Desconto2, encomenda.Desconto3);
								enc.ActualizaOBSEncomenda(m_cliente.getCodigo(), encomenda.Produto, encomenda.Obs);
								m_tabela.get(encomenda.ColPos).Quantidade = encomenda.Quantidade;
								m_tabela.get(encomenda.ColPos).Desconto1 = encomenda.Desconto1;
								m_tabela.get(encomenda.ColPos).Desconto2 = encomenda.Desconto2;
								m_tabela.get(encomenda.ColPos).Desconto3 = encomenda.Desconto3;
								m_tabela.get(encomenda.ColPos).Preco = encomenda.Preco;
								m_tabela.get(encomenda.ColPos).Obs = encomenda.Obs;
								tv_Quantidade.setText(Funcoes.FDNum(encomenda.Quantidade, MainMod.Config_DecimaisQuantidade));
								tv_preco.setText(Funcoes.FDNum(encomenda.Preco, MainMod.Config_DecimaisPreco)+"\u20AC");
								tv_d1.setText(Funcoes.FDNum(encomenda.Desconto1, 2)+"%");
								tv_d2.setText(Funcoes.FDNum(encomenda.Desconto2, 2)+"%");
								tv_d3.setText(Funcoes.FDNum(encomenda.Desconto3, 2)+"%");
								
								tv_dataentrega.setText(Funcoes.gData(encomenda.DataEntrega));
								tv_obs.setText(encomenda.Obs);
								// Delivery date option: 1 updates only this row, 2 overwrites
								// every row, 3 fills only rows whose date is null or empty; any
								// other value changes no stored date, although this row's view
								// already shows the new one.
								int dataentrega_op = i.getExtras().getInt("dataentrega_op");
								if (dataentrega_op==1) {
									//Só a actual
									m_tabela.get(colpos).DataEntrega = encomenda.DataEntrega;
								} else if (dataentrega_op==2) {
									//Todas
									for (EncomendaLinha lin : m_tabela) {
										lin.DataEntrega = encomenda.DataEntrega;
									}
								} else if (dataentrega_op==3) {
									for (EncomendaLinha lin : m_tabela) {
										if (lin.DataEntrega==null || lin.DataEntrega.length()==0) lin.DataEntrega = encomenda.DataEntrega;
									}
								}
								
								// The row is removed only after the field updates, so the indexes
								// used above are still valid; notifyDataSetChanged then rebinds
								// every row.
								if (refresh==1) {
									m_tabela.remove(colpos);
								}
								notifyDataSetChanged();
								
							}
						}
					});
					Intent i = new Intent(ctx, frmProdutosListaEditar.class);
					Bundle saco = new Bundle();
					// Read at tap time, so the editor gets the current values, including earlier
					// +/- changes.
					EncomendaLinha lin=m_tabela.get(colpos);
					saco.putString("FormOrigem", "Encomenda");
					saco.putSerializable("encomendalinha", lin);
					saco.putSerializable("cliente", m_cliente);
					
					
					i.putExtras(saco);
					ctx.startActivity(i);
				}
			});
			
			ImageButton butMais = (ImageButton)rowLayout.findViewById(R.id.encomendalistacols_mais);
			// As with the edit button, a long press also performs the click, so it adds 1 as well.
			butMais.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					Toast.makeText(c, "Increase by 1 the ordered quantity of the product", Toast.LENGTH_LONG).show();
					return false;
				}
			});
			// Adds 1 and writes the new quantity; a return of 1 from the write removes the row.
			butMais.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					t.Quantidade=t.Quantidade + 1;
					tv_Quantidade.setText(Funcoes.FDNum(t.Quantidade, MainMod.Config_DecimaisQuantidade));
					EncomendasIO enc = new EncomendasIO(c);
					if (enc.ActualizaEncomenda(m_cliente.getCodigo(), t.Produto, t.Quantidade)==1) {
						m_tabela.remove(colpos);
						notifyDataSetChanged();
					}
				}
			});
			
			ImageButton butMenos = (ImageButton)rowLayout.findViewById(R.id.encomendalistacols_menos);
			butMenos.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					Toast.makeText(c, "Decrease by 1 the ordered quantity of the product", Toast.LENGTH_LONG).show();
					return false;
				}
			});
			// Above 1 the quantity just drops by 1. At 1, or at any value between 0 and 1 such as
			// 0.5, a dialog asks before setting it to 0. At 0 nothing happens. Only the first
			// dialog button zeroes and writes the line.
			butMenos.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (t.Quantidade > 0) {
						if (t.Quantidade > 1) {
							t.Quantidade=t.Quantidade - 1;
							tv_Quantidade.setText(Funcoes.FDNum(t.Quantidade, MainMod.Config_DecimaisQuantidade));
							EncomendasIO enc = new EncomendasIO(c);
							if (enc.ActualizaEncomenda(m_cliente.getCodigo(), t.Produto, t.Quantidade)==1) {
								m_tabela.remove(colpos);
								notifyDataSetChanged();
							}
						} else {
							Alert al=new Alert(ctx);
							al.ShowOkCancelAlert("Zero quantity:", "Do you wish to delete this line?");
							al.setOnRetAlertListener(new Alert.RetAlertListener() {
								
								@Override
								public void RetAlert(Context ctx, int Button, String chave,
										String itemtexto, String listaselecteditems) {
									if (Button==Alert.Button1) {
										t.Quantidade=0;
										tv_Quantidade.setText(Funcoes.FDNum(t.Quantidade, MainMod.Config_DecimaisQuantidade));
										EncomendasIO enc = new EncomendasIO(c);
										int refresh = enc.ActualizaEncomenda(m_cliente.getCodigo(), t.Produto, t.Quantidade);
										if (refresh==1) {
											m_tabela.remove(colpos);
											notifyDataSetChanged();
										}
									}
								}
							});
						}
					}
				}
			});
			
			// Without a customer the +/- buttons are disabled.
			butMenos.setEnabled(m_cliente != null);
			butMais.setEnabled(m_cliente != null);
			
			return rowLayout;
		}
	}
	
	/**
	 * Loads the order lines on a worker thread, then builds the adapter back on the UI thread,
	 * where list views must be touched.
	 */
	private class backgroundtask extends AsyncTask<String, Void, String> {
		
		/**
		 * Built with the activity as its context, because a dialog needs an activity window.
		 */
		private final ProgressDialog dialog = new ProgressDialog(frmEncomendaLista.this);
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage("Please stand by...");
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			LoadEncomenda(arg0[0]);
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();

			// Unit choices that the unit cell cycles through, in tap order.
			ArrayList<String> listaunidades = Funcoes.Lista2ArrayList(" ;UN;KG;Liters;Meters;Boxes;");
			m_adapter = new EncomendaListaAdapter(ctx, m_cliente, listaunidades);
			m_listview.setAdapter(m_adapter);

		}
		
		/**
		 * Reads every Movimentos row for the customer, joined to its product description and
		 * ordered by it, into a fresh m_tabela; unlike printing, no Proveniencia filter is
		 * applied. An empty result gives an empty list, and an exception partway leaves the rows
		 * added so far.
		 */
		private void LoadEncomenda(String cliente) {
			try {
				DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		    	db.open();		    	
				StringBuilder sql = new StringBuilder();
				sql.append("Select  Movimentos.*,  Produtos.Descricao as ProdutoDescricao ");
				sql.append("from Movimentos ");
				sql.append("INNER JOIN Produtos on Produtos.Codigo=Movimentos.Produto ");
				sql.append("where Cliente=? Order by Produtos.Descricao ;");
		    	String[] arg = new String[] { cliente };
		    	Cursor c = db.Database().rawQuery(sql.toString(), arg);
		    	m_tabela = new ArrayList<EncomendaLinha>();
		    	// A count above 0 guarantees moveToFirst lands on a row, so the do-while reads at
		    	// least one.
		    	if (c != null && c.getCount()>0) {
		    		c.moveToFirst();
		    		do {
		    			EncomendaLinha enc = new EncomendaLinha();
		    			enc.NumRegisto=c.getInt(c.getColumnIndex("NumRegisto"));
		    			enc.Proveniencia=c.getInt(c.getColumnIndex("Proveniencia"));
		    			enc.Cliente=c.getString(c.getColumnIndex("Cliente"));
		    			enc.Produto=c.getString(c.getColumnIndex("Produto"));
		    			enc.ProdutoDescricao=c.getString(c.getColumnIndex("ProdutoDescricao"));
		    			enc.Data=c.getString(c.getColumnIndex("Data"));
		    			enc.Hora=c.getString(c.getColumnIndex("Hora"));
		    			enc.Quantidade=c.getDouble(c.getColumnIndex("Quantidade"));
		    			enc.Preco=c.getDouble(c.getColumnIndex("Preco"));
		    			enc.Desconto1=c.getDouble(c.getColumnIndex("Desconto1"));
		    			enc.Desconto2=c.getDouble(c.getColumnIndex("Desconto2"));
		    			enc.Desconto3=c.getDouble(c.getColumnIndex("Desconto3"));
		    			enc.Promo=c.getString(c.getColumnIndex("Promo"));
		    			enc.Obs=c.getString(c.getColumnIndex("Obs"));
		    			enc.ObsGeral=c.getString(c.getColumnIndex("ObsGeral"));
		    			enc.EnviadoECN=c.getString(c.getColumnIndex("EnviadoECN"));
		    			enc.UnidadePos=c.getInt(c.getColumnIndex("UnidadePos"));
		    			enc.Unidade=c.getString(c.getColumnIndex("Unidade"));
		    			enc.DataEntrega=c.getString(c.getColumnIndex("DataEntrega"));
		    			enc.Promocao=c.getString(c.getColumnIndex("Promocao"));
		    			m_tabela.add(enc);
		    		} while (c.moveToNext());
		    	}
		    	c.close();
		    	db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.FIRST, MNU_OBSGERAL, Menu.NONE, "General Notes").setIcon(R.drawable.edit_48);
		menu.add(Menu.FIRST, MNU_IMPENCOME,  Menu.NONE, "Print Order").setIcon(R.drawable.printer_48);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MNU_OBSGERAL:
			Intent s = new Intent(ctx, frmObsGeralLista.class);
			Bundle saco = new Bundle();
			saco.putString("tipoobs", "G");
			s.putExtras(saco);
			startActivityForResult(s, MainMod.FRMOBSGERALLISTA);
			break;
		case MNU_IMPENCOME:
			// Starts from the saved address with request code 0; ZPrinterLib then calls
			// onPrinterReady with the chosen address, and that call starts the printing.
			zprinter.StartPrinter((Activity)ctx, m_printeraddr, 0);
			break;
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the general-notes screen is applied.
		if ((requestCode==MainMod.FRMOBSGERALLISTA) && (resultCode==Activity.RESULT_OK)) {
			String obs = data.getExtras().getString("obs");
			DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
			db.open();
			ContentValues cv = new ContentValues();
			cv.put("ObsGeral", obs);
			// Writes the returned note into ObsGeral on every movement row of this customer.
			db.Database().update("movimentos", cv, "cliente=?" , new String[] { m_cliente.getCodigo()});
			db.close();
			
		}
	}
	
}
