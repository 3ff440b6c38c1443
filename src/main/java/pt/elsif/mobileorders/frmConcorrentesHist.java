/*
 * Shows the competitor price entries stored in the company database as a list and lets the user
 * delete one through a long-press menu. onCreate picks a phone or tablet layout, colours the
 * column headers and starts backgroundtask. That task reads the joined rows into m_tabela on a
 * worker thread, then binds ConcorrentesHistAdapter to the list on the UI thread. When a delete is
 * confirmed, the row goes from the Concorrencia table first and then from m_tabela, and the
 * adapter redraws from that same shared list.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmConcorrentesHist extends Activity {

	/**
	 * Set once in onCreate; the screen layout and every row layout use it, so the _tab variants
	 * are always used together.
	 */
	boolean bigscr;
	ListView m_listview;
	Context ctx;
	String Resultado;

	/**
	 * Position of the row last long-pressed, saved while the context menu is built and read when
	 * the option is chosen and again when the delete is confirmed; -1 until the first long-press.
	 */
	private int m_lastitemsel=-1;
	private static final int CMNU_ELIMINAR = 11;
	private ConcorrentesHistAdapter m_adapter;
	/**
	 * Built by the background task and handed to the adapter by reference, so removing an entry
	 * here and calling notifyDataSetChanged changes what the list shows.
	 */
	ArrayList<ConcorrentesHist> m_tabela;
	/**
	 * Captured when the menu option is chosen, so the confirmation callback, which runs later,
	 * deletes that entry's NumRegisto.
	 */
	private ConcorrentesHist ob;
	/**
	 * Set to true after a confirmed delete.
	 */
	boolean m_eliminou=false;
	
	// On Create.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bigscr=Funcoes.IsBigDisplay(this);
		
		ctx = this;

		if (bigscr) 
			setContentView(R.layout.frmconcorrenteshist_tab);
		else
			setContentView(R.layout.frmconcorrenteshist);

		this.setTitle("Competitors Entries");

		m_listview = (ListView) findViewById(R.id.listView1);

		// Create Context Menu.
		m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// For example, long-pressing the third visible row gives position 2, which later
				// selects m_tabela.get(2).
				m_lastitemsel=info.position;
				menu.setHeaderTitle("Available Options");
				menu.add(CMNU_ELIMINAR, CMNU_ELIMINAR, 0, "Delete Record");
			}

		});	

		// Color Header
		TextView t=(TextView) findViewById(R.id.concorrenteshist_cabCodigo);
		t.setBackgroundColor(Color.LTGRAY);
		t.setTextColor(Color.BLACK);
		TextView tCabConcorrente=(TextView) findViewById(R.id.concorrenteshist_cabConcorrente);
		tCabConcorrente.setBackgroundColor(Color.LTGRAY);
		tCabConcorrente.setTextColor(Color.BLACK);
		TextView tCabData=(TextView) findViewById(R.id.concorrenteshist_cabData);
		tCabData.setBackgroundColor(Color.LTGRAY);
		tCabData.setTextColor(Color.BLACK);
		TextView tCabPReco=(TextView) findViewById(R.id.concorrenteshist_cabPReco);
		tCabPReco.setBackgroundColor(Color.LTGRAY);
		tCabPReco.setTextColor(Color.BLACK);
		TextView tCabProduto=(TextView) findViewById(R.id.concorrenteshist_cabProduto);
		tCabProduto.setBackgroundColor(Color.LTGRAY);
		tCabProduto.setTextColor(Color.BLACK);
		
		// Execute Background tasks.
		backgroundtask BgTask=new backgroundtask();
		// Loading runs off the UI thread, so m_tabela and m_adapter stay null until onPostExecute
		// runs.
		BgTask.execute();

	}	

	// Select Option.
	public boolean onContextItemSelected(MenuItem item) {
		// Reads the entry at the saved position before the item id is checked.
		ob=m_tabela.get(m_lastitemsel);
		if (item.getItemId() == CMNU_ELIMINAR) {
			Alert al=new Alert(ctx);		
			al.ShowOkCancelAlert("Question:","Do you confirm the selected record deletion?");
			al.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context ctx, int Button,String chave,String itemtexto,String listaselecteditems) {
					// Only Alert.Button1 deletes; any other button leaves both the database and
					// the list unchanged.
					if (Button==Alert.Button1) {
						DB_Empresa db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);			
						db.open();
						StringBuilder sql=new StringBuilder();
						sql.append("Delete from Concorrencia Where NumRegisto=?");
						// NumRegisto is passed as a bound parameter, e.g. 57 becomes the string
						// "57" matched against the column.
						db.Database().execSQL(sql.toString(),new String[]{String.valueOf(ob.NumRegisto)}); 
						db.close();
						// Removed from the list only after the database delete, at the same
						// position that supplied ob, so the rows shown stay in step with the
						// table.
						m_tabela.remove(m_lastitemsel);
						m_eliminou=true;
						// Tells the activity that started this screen that data changed when it
						// finishes.
						setResult(RESULT_OK);
						m_adapter.notifyDataSetChanged(); 
					}
				}
			});
		}

		return super.onContextItemSelected(item);
	}	


	// Parse Table.
	public class ConcorrentesHistAdapter extends BaseAdapter {
		/**
		 * This is the same list object as m_tabela, not a copy.
		 */
		private ArrayList<ConcorrentesHist> elements;
		private Context c;

		// Construtor
		public ConcorrentesHistAdapter(Context c,ArrayList<ConcorrentesHist> Historico) {
			elements=Historico;
			this.c=c;
		}
		@Override
		// Number of Records.
		public int getCount() {
			return elements.size();
		}
		@Override
		// Current Item in Parse Table.
		public Object getItem(int position) {
			return elements.get(position);
		}
		@Override
		// ID.
		public long getItemId(int id) {
			// Returns the row position itself, not NumRegisto.
			return id;
		}
		// Refresh the list.
		public void Remove(int id) {
			// Ignores id and only redraws; the caller must already have changed the list.
			notifyDataSetChanged();
		}
		// Fill Columns.
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowLayout = convertView;
			ConcorrentesHist t = elements.get(position);
			// A recycled row keeps its inflated layout and only has its text replaced below.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr) 
					rowLayout = vi.inflate(R.layout.concorrenteshistcols_tab, null);
				else
					rowLayout = vi.inflate(R.layout.concorrenteshistcols, null);				
			}
			// Codigo (Produto).
			TextView tv_codigo = (TextView) rowLayout.findViewById(R.id.concorrenteshistcol_Codigo);
			// The code column shows the product code, while the description from the join goes in
			// the Produto column further down.
			tv_codigo.setText(t.Produto);
			// Concorrente.
			TextView tv_concorrente = (TextView) rowLayout.findViewById(R.id.concorrenteshistcol_Concorrente);
			tv_concorrente.setText(t.Concorrente);  
			// Data.
			TextView tv_data = (TextView) rowLayout.findViewById(R.id.concorrenteshistcol_Data);
			tv_data.setText(Funcoes.gData(t.Data));  
			// Preco.
			TextView tv_preco = (TextView) rowLayout.findViewById(R.id.concorrenteshistcol_PReco);
			// Uses the decimal places set in MainMod.Config_DecimaisPreco.
			tv_preco.setText(Funcoes.FDNum(t.PReco,MainMod.Config_DecimaisPreco));  
			// Produto.
			TextView tv_produto = (TextView) rowLayout.findViewById(R.id.concorrenteshistcol_Produto);
			tv_produto.setText(t.ProdutoDescricao); 
			return rowLayout;
		}
	}


	// Async. Background Task.
	private class backgroundtask extends AsyncTask<String,Void,String> 
	{
		// Progress Dialog.
		private final ProgressDialog dialog =	new ProgressDialog(frmConcorrentesHist.this);

		@Override
		// Pre Execute.
		protected void onPreExecute() {
			// Runs on the UI thread before loading starts, so the dialog appears at once.
			dialog.setMessage("Please stand by...");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		// Background Task.
		protected String doInBackground(String... params) {
			// Runs on a worker thread; the returned value is always null.
			LoadTabela();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// Resultado therefore always receives null.
			Resultado=result;
			m_adapter = new ConcorrentesHistAdapter(ctx,m_tabela);
			m_listview.setAdapter(m_adapter);
		}	

		// Load Data.
		// ----------------------------------------------------------------------------------------
		private void LoadTabela() {
			try {
				DB_Empresa db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);			
				db.open();
				StringBuilder sql=new StringBuilder();
				// The inner join lists only entries whose Produto matches a Produtos.Codigo,
				// ordered by Data and then by Concorrente.
				sql.append("Select Concorrencia.*,Produtos.Descricao as ProdutoDescricao from Concorrencia ");
				sql.append("Inner Join Produtos on Produtos.Codigo=Concorrencia.Produto ");
				sql.append("order by Data,Concorrente");
				Cursor c=db.Database().rawQuery(sql.toString(),null); 
				// A new list is made on each load, so the adapter built afterwards sees only this
				// query's rows.
				m_tabela=new ArrayList<ConcorrentesHist>();
				// An empty result leaves an empty list, and the screen shows no rows.
				if ((c!=null) && (c.getCount()>0)) {
					c.moveToFirst();
					do {
						ConcorrentesHist conc=new ConcorrentesHist();
						conc.Concorrente=c.getString(c.getColumnIndex("Concorrente"));
						conc.NumRegisto=c.getInt(c.getColumnIndex("NumRegisto"));
						conc.Data=c.getString(c.getColumnIndex("Data"));
						conc.Observa=c.getString(c.getColumnIndex("Observa"));
						conc.Produto=c.getString(c.getColumnIndex("Produto"));
						conc.ProdutoDescricao=c.getString(c.getColumnIndex("ProdutoDescricao"));
						// The Preco column is stored in the PReco field that getView formats.
						conc.PReco=c.getDouble(c.getColumnIndex("Preco"));
						m_tabela.add(conc);
					} while(c.moveToNext());
				}
				c.close();
				db.close();
			} catch (Exception e) {
				// On any failure the stack trace is printed and the list keeps whatever was loaded
				// up to that point.
				e.printStackTrace();
			}	
		}

	}
	
	
	
}
