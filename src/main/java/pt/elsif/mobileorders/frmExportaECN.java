/*
 * Shows the local orders and receipts with their export state, lets the user tick rows, and sends
 * competitor prices, pending customer visits and the ticked rows through ECN, marking what was
 * sent with 'S' in the database. backgroundtask fills m_tabela on a worker thread, or reuses the
 * list restored from the saved instance state, then attaches an ExportaECNAdapter and shows the
 * pending counts. EnviaMovimentos runs EnviaMovs in the background and then refreshes the list and
 * counts. m_tabela is the shared state: the adapter, the select-all menu items, instance saving
 * and the export all read or change the same ExportaECN objects, so the load must finish before
 * any of them can act.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Activity whose list rows are backed by m_tabela and whose export work runs in the two AsyncTask
 * subclasses below.
 */
public class frmExportaECN extends Activity {

	/**
	 * One list row, either an order (Tipo "E") or a receipt (Tipo "R"); it is Serializable so the
	 * whole list, including user selections, can be put into the instance-state Bundle.
	 */
	private static class ExportaECN implements Serializable{

		public String Data;
		public String Cliente;
		public String Contribuinte;
		public String Tipo;
	
		public String NomeCliente;

		public String Numero;
		public String RecTipo;

	
		public String ObsGeral;
		/**
		 * 1 when the user has ticked the row for export; set from the toggle, the select-all menu
		 * items, or 0 on load.
		 */
		public int Enviar;
		/**
		 * 1 when the database flag was 'S' at load time, or after a successful export in this
		 * session; drives the green background.
		 */
		public int Enviado;
		public String PagaComo;

	}
	
	/**
	 * Adapter over the shared ExportaECN list; it holds the same list object as m_tabela, so
	 * changing an element and calling notifyDataSetChanged is enough to redraw.
	 */
	public class ExportaECNAdapter extends BaseAdapter{
		
		private ArrayList<ExportaECN> elements;
		private Context c;
		
		
	      public ExportaECNAdapter(Context c, ArrayList<ExportaECN> Historico){
	          super();
	          this.elements = Historico;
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

	   /**
	    * The position doubles as the id, since rows have no stable key of their own.
	    */
	   @Override
	   public long getItemId(int id) {
	      return id;
	   }

	   public void Remove(int id) {
		   notifyDataSetChanged();
	   }

	   /**
	    * Builds or refreshes one row and wires its toggle straight to the row object, so a tap
	    * changes Enviar without any further lookup.
	    */
	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) {
	       View rowLayout = convertView;
	       
	       final ExportaECN exp = elements.get(position);
	             
            // A recycled view is reused as is, so every field below must be set on each call or it
            // would keep the previous row's values.
            if (convertView == null) {
	            LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            if (bigscr)
	            	rowLayout = vi.inflate(R.layout.frmexportaecncols_tab, null);
	            else
	            	rowLayout = vi.inflate(R.layout.frmexportaecncols, null);
            }
	       
            final ToggleButton checkEnviado = (ToggleButton) rowLayout.findViewById(R.id.exportaecncols_toggleenviar);
            TableRow tr = (TableRow) rowLayout.findViewById(R.id.exportaecncols_tablerow);

            // The toggle's on and off texts are the same, so its label always shows export state
            // while its checked state shows only the selection.
            if (exp.Enviado==1) {
				checkEnviado.setTextOn("Exported"); 
				checkEnviado.setTextOff("Exported"); 
				tr.setBackgroundColor(Color.GREEN);
			} else {
				checkEnviado.setTextOn("Not exported"); 
				checkEnviado.setTextOff("Not exported"); 
				tr.setBackgroundColor(Color.BLACK);
			}

            checkEnviado.setChecked(exp.Enviar==1);
            
            // A new listener replaces the one left on a recycled view, binding the toggle to this
            // position's object.
            checkEnviado.setOnClickListener(new OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				if (checkEnviado.isChecked())
    					exp.Enviar=1;
    				else
    					exp.Enviar=0;
    			}
            	
            });

            TextView tv_data = (TextView) rowLayout.findViewById(R.id.exportaecncols_data);
            tv_data.setText(Funcoes.gData(exp.Data));

            TextView tv_cliente = (TextView) rowLayout.findViewById(R.id.exportaecncols_cliente);
            tv_cliente.setText(exp.Cliente + "-" + exp.NomeCliente);

            TextView tv_Tipo = (TextView) rowLayout.findViewById(R.id.exportaecncols_tipo);
            // Any type other than "E" is shown as a receipt.
            tv_Tipo.setText(exp.Tipo.equals("E") ? "Enc" : "Rec");

            TextView tv_Numero = (TextView) rowLayout.findViewById(R.id.exportaecncols_numero);
            tv_Numero.setText(exp.Numero);

            return rowLayout;
		    }
		}
	
	
	/**
	 * Menu ids are offsets from Menu.FIRST and are matched back in onOptionsItemSelected.
	 */
	private static int mnu_Enviar = Menu.FIRST;
	private static int mnu_LigarTodos = Menu.FIRST+1;
	private static int mnu_DesligarTodos = Menu.FIRST+2;

	Activity FormBase;
	/**
	 * Current rows; replaced by each load and written to the instance-state Bundle under "recsel".
	 */
	ArrayList<ExportaECN> m_tabela;
	/**
	 * Rows restored from a previous instance; when not null, the loader uses them instead of
	 * querying the database.
	 */
	ArrayList<ExportaECN> m_savedrecs;
	
	ListView m_listview ;
	TextView tv_TotPrecos;
	TextView tv_TotVisitas;
	CheckBox checkVerEnviados;
	Context ctx;
	private ExportaECNAdapter m_adapter;
	/**
	 * Chosen once in onCreate; picks the tablet layouts for both the screen and each row.
	 */
	private boolean bigscr;
	
	String Resultado;
	boolean m_eliminou=false;
	  
	
    /**
     * Sets up the screen, restores any saved rows, then starts the first load using the current
     * state of the show-exported checkbox.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	
        super.onCreate(savedInstanceState);
        
        ctx = this;
        
		bigscr = Funcoes.IsBigDisplay(this);
		FormBase = this;

        if (bigscr) 
        	setContentView(R.layout.frmexportaecn_tab);
        else
           	setContentView(R.layout.frmexportaecn);

        this.setTitle("Data Export using ECN");
      
        m_listview = (ListView) findViewById(R.id.listView1); 
		
		TextView cab = (TextView) findViewById(R.id.exportaecn_enviadocab);
		cab.setBackgroundColor(Color.LTGRAY);
		cab.setTextColor(Color.BLACK);
		cab = (TextView) findViewById(R.id.exportaecn_datacab);
		cab.setBackgroundColor(Color.LTGRAY);
		cab.setTextColor(Color.BLACK);
		cab = (TextView) findViewById(R.id.exportaecn_clientecab);
		cab.setBackgroundColor(Color.LTGRAY);
		cab.setTextColor(Color.BLACK);
		cab = (TextView) findViewById(R.id.exportaecn_tipocab);
		cab.setBackgroundColor(Color.LTGRAY);
		cab.setTextColor(Color.BLACK);
		cab = (TextView) findViewById(R.id.exportaecn_numerocab);
		cab.setBackgroundColor(Color.LTGRAY);
		cab.setTextColor(Color.BLACK);
		
		tv_TotPrecos = (TextView) findViewById(R.id.exportaecn_totprecosconc);
		tv_TotVisitas = (TextView) findViewById(R.id.exportaecn_totvisitas);

		checkVerEnviados = (CheckBox) findViewById(R.id.exportaecn_verenviados);
		// Toggling the checkbox reloads the list so exported rows are shown or hidden.
		checkVerEnviados.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new backgroundtask().execute(checkVerEnviados.isChecked());
			}
		});

		m_savedrecs = null;
		// On a first start savedInstanceState is null, so containsKey throws and the outer catch
		// leaves m_savedrecs null, which makes the loader query the database.
		try {
			if (savedInstanceState.containsKey("recsel")) {
				final Serializable savedrecs = savedInstanceState.getSerializable("recsel");
				if (savedrecs != null) {
					try {
						m_savedrecs = (ArrayList<ExportaECN>)savedrecs;
					} catch (ClassCastException e) {
					}

				}
			}
		} catch (Exception e) {
		}

		new backgroundtask().execute(checkVerEnviados.isChecked());

    }
	
	/**
	 * Saving m_tabela keeps the user's ticks across recreation, for example a rotation.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("recsel", m_tabela);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, mnu_Enviar, 1, "Export Entries").setIcon(R.drawable.pda_out_48);
		menu.add(0, mnu_LigarTodos, 2, "Select All").setIcon(R.drawable.checkbox_true_48);
		menu.add(0, mnu_DesligarTodos, 3, "Unselect all").setIcon(R.drawable.checkbox_false_48);
		return(super.onCreateOptionsMenu(menu));
	}
	
	/**
	 * Select all and unselect all change every loaded row, then redraw through the adapter.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == mnu_Enviar) 
			ExportaECN(); 
		else if (item.getItemId() == mnu_LigarTodos) {
			for (ExportaECN exp : m_tabela)
				exp.Enviar=1;
			m_adapter.notifyDataSetChanged();
		} else if (item.getItemId() == mnu_DesligarTodos) {
			for (ExportaECN exp : m_tabela)
				exp.Enviar=0;
			m_adapter.notifyDataSetChanged();
		} else if (item.getItemId() == 99) {
		}

		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Counts visits whose EnviadoECN differs from 'S'; under SQL rules a NULL flag does not match
	 * <> and is not counted.
	 */
	private long ContaVisitas() {
		final DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		long n = db.Conta("Visitas", "EnviadoECN<>?", new String[] {"S"});
		db.close();
		return n;
	}

	/**
	 * Same count as ContaVisitas, for the competitor price table.
	 */
	private long ContaPrecos() {
		final DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		long n = db.Conta("concorrencia", "EnviadoECN<>?", new String[] {"S"});
		db.close();
		return n;
	}

	/**
	 * Asks for confirmation; only the first button (Button1) starts the export task.
	 */
	private void ExportaECN() {
		final Alert al = new Alert(ctx);
		
		al.ShowOkCancelAlert("ECN Import", "Do you acknowledge the export?").show();
		al.setOnRetAlertListener(new Alert.RetAlertListener() {
			
			@Override
			public void RetAlert(Context ctx, int Button, String chave, String itemtexto, String listaselecteditems) {
				if (Button == Alert.Button1) {
					new EnviaMovimentos().execute();
				}
			}
		});

	}
	
	/**
	 * Runs EnviaMovs off the UI thread behind a progress dialog, then redraws rows and recounts
	 * the pending records.
	 */
	private class EnviaMovimentos extends AsyncTask<String, Void, String> {

		private final ProgressDialog dialog = new ProgressDialog(frmExportaECN.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Please stand by...");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(final String... params) {
			EnviaMovs();
			return null;
		}

		/**
		 * The redraw shows rows marked Enviado during the export with a green background.
		 */
		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
				    m_adapter.notifyDataSetChanged();
					tv_TotPrecos.setText(ContaPrecos() +" competitors recors");
					tv_TotVisitas.setText(ContaVisitas()+" customer visits");
				}
			});
			Resultado = result;
		}

	}

    /**
     * Sends data in three stages sharing one ECN object and one open database: competitor prices,
     * pending visits of the current seller, then each ticked order or receipt. Each stage marks
     * rows 'S' only when its ECN call returns true, so failed items stay pending for a later run.
     */
    private void EnviaMovs() {
    	final ECN ecn = new ECN();
    	final DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
    	// Competitor prices are processed before any visit, order or receipt; once sent, all of
    	// them are flagged 'S'.
    	if (ecn.ProcessaPrecosConcorrencia(FormBase, MainMod.CodEcnVendedor, "", "", "", MainMod.Config_Fornecedor_CodigoECN, MainMod.Config_Fornecedor_Contribuinte, Funcoes.getCurrentDateAMD(), "", "")) {
			ContentValues cv = new ContentValues();
			cv.put("EnviadoECN", "S");
			db.Update("Concorrencia", cv, "EnviadoECN<>?", "S");
    	}
		// Visits are sent oldest first by date and time; each success is marked by its NumRegisto
		// so only that record changes.
		final Cursor c = db.Database().rawQuery("Select * from Visitas Where EnviadoECN<>'S' and Vendedor=? ORDER By Data,Hora", new String[] {MainMod.Vendedor});
		if (c != null) {
			while (c.moveToNext()) {
		    	String cliente = c.getString(c.getColumnIndex("Cliente"));
		    	String data = c.getString(c.getColumnIndex("Data"));
		    	String hora = c.getString(c.getColumnIndex("Hora"));
		    	int numreg = c.getInt(c.getColumnIndex("NumRegisto"));
		    	if (ecn.ProcessaVisitaCliente(FormBase, MainMod.CodEcnVendedor, cliente, "", "", MainMod.Config_Fornecedor_CodigoECN, MainMod.Config_Fornecedor_Contribuinte, data, hora, "",MainMod.Vendedor)) {
					ContentValues cv = new ContentValues();
					cv.put("EnviadoEcn", "S");
					db.Update("Visitas", cv, "NumRegisto=?", String.valueOf(numreg));
		    	}
			}
			c.close();
		}
    	
		// Only rows with Enviar 1 are sent; rows already exported but ticked again are sent again.
		for (final ExportaECN enc : m_tabela) {
			if (enc.Enviar==1) {
				if(enc.Tipo.equals("E")) {
					// One list row stands for every order line of a client on a date, so a success
					// marks all still-unsent Movimentos rows with that client and date.
					if (ecn.ProcessaEncomendaVendedores(FormBase,"utilizador", MainMod.CodEcnVendedor, "N", enc.Cliente, enc.Contribuinte, enc.NomeCliente, MainMod.Config_Fornecedor_CodigoECN, MainMod.Config_Fornecedor_Contribuinte, enc.Data, Funcoes.getCurrentDate("HH:mm"), enc.ObsGeral))
					{
						try {
							ContentValues cv = new ContentValues();
							cv.put("EnviadoECN", "S");
							db.Update("Movimentos", cv, "EnviadoECN=? and cliente=? and data=?", "N", enc.Cliente, enc.Data);
							enc.Enviado = 1;
						} catch (Exception e) {
							e.printStackTrace();
						}
					} 
				} else {
					if (ecn.ProcessaReciboCliente(FormBase, "utilizador", MainMod.CodEcnVendedor, "N", enc.Cliente, enc.Contribuinte, enc.NomeCliente, MainMod.Config_Fornecedor_CodigoECN, MainMod.Config_Fornecedor_Contribuinte, enc.Data, Funcoes.getCurrentDate("HH:mm"), enc.ObsGeral, enc.RecTipo, enc.Numero, enc.PagaComo))
					{
						try {
							ContentValues cv = new ContentValues();
							cv.put("EnviadoECN", "S");
							// Receipts are matched by client, receipt type and number; Enviado
							// becomes 1 only if the update did not throw.
							db.Update("Recibos", cv, "EnviadoECN=? and cliente=? and tipo=? and numero=?", "N", enc.Cliente, enc.RecTipo, enc.Numero);
							enc.Enviado = 1;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		db.close();
			
    }
	
	/**
	 * Loads the list on a worker thread; params[0] tells whether already exported rows are
	 * included.
	 */
	private class backgroundtask extends AsyncTask<Boolean, Void, String> {

	      private final ProgressDialog dialog = new ProgressDialog(frmExportaECN.this);

	    @Override
	    protected void onPreExecute() {
	      dialog.setMessage("Please stand by...");
	      dialog.show();
		   super.onPreExecute();
	    }

	    @Override
	    protected String doInBackground(final Boolean... params) {
	    	// A restored list takes precedence over the database, so the checkbox value is not
	    	// used in that case.
	    	if (m_savedrecs!=null)
	    		m_tabela = m_savedrecs;
	    	else
	    		LoadTabela(params[0]);
			return null;
	    }

	    @Override
	    protected void onPostExecute(final String result) {
		   super.onPostExecute(result);
	      dialog.dismiss();
	      Resultado = result;
		  // A new adapter is attached on each load because m_tabela is a new list object each
		  // time.
		  m_adapter = new ExportaECNAdapter(ctx, m_tabela);
		  m_listview.setAdapter(m_adapter);
		  tv_TotPrecos.setText(ContaPrecos() +" competitors records");
		  tv_TotVisitas.setText(ContaVisitas()+" customer visits");
	    }

		/**
		 * Fills m_tabela with orders first, then receipts; any exception is printed and leaves the
		 * list with whatever rows were already added.
		 */
		private void LoadTabela(Boolean verenviados) {
			try {
				final DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
				db.open();
				
				// encomendas
				StringBuilder sql = new StringBuilder();
				// DISTINCT collapses order lines that share the flag, client, date, notes and
				// client details into one row; for example three lines of client 10 on the same
				// date with the same notes give one "Enc" row.
				sql.append("Select distinct enviadoecn as enviado,0 as enviar,'E' as Tipo,movimentos.cliente,");
				sql.append("movimentos.data,movimentos.obsgeral,clientes.descricao as nomecliente,");
				sql.append("clientes.contribuinte as contribuinte ");
				sql.append("from movimentos ");
				sql.append("inner join clientes on movimentos.cliente=clientes.codigo ");
				sql.append("order by enviadoecn,cliente,data");
				final Cursor c = db.Database().rawQuery(sql.toString(), null);
				m_tabela = new ArrayList<ExportaECN>();
				ExportaECN v;
				if (c!=null && c.getCount()>0) {
					while (c.moveToNext()) {
						v = new ExportaECN();
						v.Data = c.getString(c.getColumnIndex("Data"));
						// Exported rows ('S') get Enviado 1 when verenviados is true and are
						// skipped otherwise; any other flag value means not exported.
						if (c.getString(c.getColumnIndex("enviado")).equals("S"))
							if (verenviados)
								v.Enviado=1;
							else
								continue;
						else
							v.Enviado=0;
						v.Cliente = c.getString(c.getColumnIndex("Cliente"));
						v.NomeCliente = c.getString(c.getColumnIndex("nomecliente"));
						v.Tipo = c.getString(c.getColumnIndex("Tipo"));
						v.Contribuinte = c.getString(c.getColumnIndex("contribuinte"));
						v.ObsGeral = c.getString(c.getColumnIndex("ObsGeral"));
						v.Numero = "";
						m_tabela.add(v);
					}
				}
		
				// recibos 
				sql = new StringBuilder();
				// Receipts keep their own type and number in RecTipo and Numero, which the export
				// uses to find the receipt row again.
				sql.append(" Select Recibos.PagaComo,enviadoecn as enviado,0 as enviar,'R' as Tipo,");
				sql.append(" Tipo as RecTipo,Numero,Recibos.cliente,Recibos.data,");
				sql.append(" Recibos.Observacoes as obsgeral,clientes.descricao as nomecliente,");
				sql.append(" clientes.contribuinte as contribuinte ");
				sql.append(" from recibos ");
				sql.append(" inner join clientes on recibos.cliente=clientes.codigo ");
				// Only receipts whose enviadosql column is 'N' are listed.
				sql.append(" where enviadosql='N' ");
				sql.append(" order by enviadoecn,cliente,data");
			final Cursor c1 = db.Database().rawQuery(sql.toString(), null);
				if (c1!=null && c1.getCount()>0) {
					while (c1.moveToNext()) {
						v = new ExportaECN();
						v.Data = c1.getString(c1.getColumnIndex("Data"));
						if (c1.getString(c1.getColumnIndex("enviado")).equals("S"))
							if (verenviados)
								v.Enviado=1;
							else
								continue;
						else
							v.Enviado=0;
						v.Cliente = c1.getString(c1.getColumnIndex("Cliente"));
						v.NomeCliente = c1.getString(c1.getColumnIndex("nomecliente"));
						v.Tipo = c1.getString(c1.getColumnIndex("Tipo"));
						v.Numero = c1.getString(c1.getColumnIndex("Numero"));
						v.Contribuinte = c1.getString(c1.getColumnIndex("contribuinte"));
						v.ObsGeral = c1.getString(c1.getColumnIndex("obsgeral"));
						v.PagaComo = c1.getString(c1.getColumnIndex("PagaComo"));
						v.RecTipo = c1.getString(c1.getColumnIndex("RecTipo"));
						m_tabela.add(v);
					}
				}
			
				db.close();
	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	   }

}
