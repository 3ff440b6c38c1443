/*
 * Lists the notes stored in the ConcorrenciaObs table and lets the user delete one through a
 * long-press menu. onCreate chooses a phone or tablet layout, colours the header and starts
 * backgroundtask. That task loads m_tabela on a worker thread, then binds
 * ConcorrentesObsListaAdapter to the list on the UI thread. A confirmed delete removes the note
 * from the table by NumRegisto and then from m_tabela, which the adapter displays directly.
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

public class frmConcorrentesObsLista extends Activity {

	/**
	 * Chosen in onCreate and reused in getView, so row and screen layouts match.
	 */
	private boolean bigscr;
	ListView m_listview;
	Context ctx;
	String Resultado;
	/**
	 * Index of the long-pressed row, stored when the menu is built; -1 before any long-press.
	 */
	private int m_lastitemsel=-1;
	private static final int CMNU_ELIMINAR = 11;
	private ConcorrentesObsListaAdapter m_adapter;
	/**
	 * The same list object the adapter shows, so removing from it and notifying updates the
	 * screen.
	 */
	ArrayList<Observacao> m_tabela;
	/**
	 * Note captured at menu selection, so the confirmation deletes that note's NumRegisto.
	 */
	private Observacao ob;
	boolean m_eliminou=false;
	
	// On Create.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ctx = this;

		bigscr=Funcoes.IsBigDisplay(this);
		if (bigscr) 
			setContentView(R.layout.frmconcorrentesobslista_tab);
		else
			setContentView(R.layout.frmconcorrentesobslista);

		this.setTitle("Notes List");

		m_listview = (ListView) findViewById(R.id.listView1);

		// Create Context Menu.
		m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// For example, pressing the fifth note stores 4, and the same index later selects
				// and removes it.
				m_lastitemsel=info.position;
				menu.setHeaderTitle("Available Options");
				menu.add(CMNU_ELIMINAR,CMNU_ELIMINAR, 0,"Delete note?");
			}

		});	

		
		// Color Header
		TextView t=(TextView) findViewById(R.id.concorrentesobslista_cabobs);
		t.setBackgroundColor(Color.LTGRAY);
		t.setTextColor(Color.BLACK);
		
		// Execute Background tasks.
		backgroundtask BgTask=new backgroundtask();
		// Until onPostExecute runs, m_tabela and m_adapter are null.
		BgTask.execute();
	
	
	}

	// Select Option.
	public boolean onContextItemSelected(MenuItem item) {
		ob=m_tabela.get(m_lastitemsel);
		if (item.getItemId() == CMNU_ELIMINAR) {
			Alert al=new Alert(ctx);		
			al.ShowOkCancelAlert("Question:","Do you wish to delete the selected Record?");
			al.setOnRetAlertListener(new Alert.RetAlertListener() {
				@Override
				public void RetAlert(Context ctx, int Button,String chave,String itemtexto,String listaselecteditems) {
					// Only Alert.Button1 deletes; cancelling changes nothing.
					if (Button==Alert.Button1) {
						DB_Empresa db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);			
						db.open();
						StringBuilder sql=new StringBuilder();
						sql.append("Delete from ConcorrenciaObs Where NumRegisto=?");
						// The note is matched by its record number, passed as a bound parameter.
						db.Database().execSQL(sql.toString(),new String[]{String.valueOf(ob.NumRegisto)}); 
						db.close();
						// Removed after the database delete, at the same index that supplied ob.
						m_tabela.remove(m_lastitemsel);
						m_eliminou=true;
						// Lets the activity that opened this screen know the notes changed.
						setResult(RESULT_OK);
						m_adapter.notifyDataSetChanged(); 
					}
				}
			});
		}
		return super.onContextItemSelected(item);
	}	


	// Parse Table.
	public class ConcorrentesObsListaAdapter extends BaseAdapter {
		private ArrayList<Observacao> elements;
		private Context c;

		// Construtor
		public ConcorrentesObsListaAdapter(Context c,ArrayList<Observacao> Observacoes) {
			elements=Observacoes;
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
			// Returns the position, not the note's NumRegisto.
			return id;
		}
		// Refresh the list.
		public void Remove(int id) {
			// Redraw only; the id argument is ignored.
			notifyDataSetChanged();
		}
		// Fill Columns.
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowLayout = convertView;
			Observacao t = elements.get(position);
			// A recycled row is reused and only its text is reset.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr) 
					rowLayout = vi.inflate(R.layout.concorrentesobslistacols_tab, null);
				else
					rowLayout = vi.inflate(R.layout.concorrentesobslistacols, null);				
			}
			// Observacao.
			TextView tv_observacao = (TextView) rowLayout.findViewById(R.id.concorrentesobslistacol_observa);
			// The Observacao field is filled from the Observa column in LoadTabela.
			tv_observacao.setText(t.Observacao);  
			return rowLayout;
		}
	}


	// Async. Background Task.
	private class backgroundtask extends AsyncTask<String,Void,String> 
	{
		// Progress Dialog.
		private final ProgressDialog dialog =	new ProgressDialog(frmConcorrentesObsLista.this);

		@Override
		// Pre Execute.
		protected void onPreExecute() {
			// Shown on the UI thread while loading runs.
			dialog.setMessage("Please stand by...");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		// Background Task.
		protected String doInBackground(String... params) {
			// Runs on a worker thread; the task result is always null.
			LoadTabela();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			Resultado=result;
			// Built once loading is done so the adapter sees the filled list.
			m_adapter = new ConcorrentesObsListaAdapter(ctx,m_tabela);
			m_listview.setAdapter(m_adapter);
		}	

		// Load Data.
		// ----------------------------------------------------------------------------------------
		private void LoadTabela() {
			// Declared before the try so the finally block can close it after a failure.
			DB_Empresa db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
			try {
				db.open();
				StringBuilder sql=new StringBuilder();
				sql.append("Select * from ConcorrenciaObs ");
				// Notes are sorted by their text.
				sql.append("order by Observa");
				Cursor c=db.Database().rawQuery(sql.toString(),null); 
				// A fresh list on each load; with no rows the list stays empty.
				m_tabela=new ArrayList<Observacao>();
				if ((c!=null) && (c.getCount()>0)) {
					c.moveToFirst();
					do {
						Observacao obs=new Observacao();
						obs.Observacao=c.getString(c.getColumnIndex("Observa"));
						obs.NumRegisto=c.getInt(c.getColumnIndex("NumRegisto"));
						m_tabela.add(obs);
					} while(c.moveToNext());
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on failure, so the database is always closed.
				db.close();
			}
		}

	}
	
}
