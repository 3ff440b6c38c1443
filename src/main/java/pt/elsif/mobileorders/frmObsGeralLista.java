/*
 * Shows the saved notes of one type, taken from the "tipoobs" extra, in a list and returns the
 * tapped note's text to the caller. On create, a background task reads the Observacoes rows of
 * that type, ordered by text, into m_tabela and then builds the adapter. The adapter reads
 * m_tabela directly, so each add or remove on that list is followed by notifyDataSetChanged. The
 * options menu opens the insert screen, and its result is inserted into the table and appended to
 * the list. A context menu deletes the long-pressed row from both the table and the list after the
 * user confirms.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmObsGeralLista extends Activity {
	Context 			ctx;
	String 				Resultado;
	ListView 			m_listview;
	/**
	 * Rows backing the list, shared by the adapter, the click handlers and the insert and delete
	 * paths; each load replaces the whole list with a new one.
	 */
	ArrayList<Observacao> 	m_tabela;
	private ObsGeralListaAdapter	m_adapter;
	
	private static final int MNU_ADDOBS = 0;
	private static final int CMNU_ELIMINAR = 11;

    /**
     * Position captured when the context menu opens and read later by the delete confirmation;
     * stays -1 until a context menu has been shown.
     */
    private int                 m_lastitemsel = -1;	
    private boolean				bigscr=false;
    /**
     * Note type from the caller: "G" selects the general-notes title and any other value the
     * line-notes title; it is also the load filter and the type stored on inserted rows.
     */
    String						m_tipoobs = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        
	     // Check for big Screen Support
	     bigscr = Funcoes.IsBigDisplay(this);
	     
        if (bigscr)
        	setContentView(R.layout.frmobsgerallista_tab);
        else
        	setContentView(R.layout.frmobsgerallista);

		// A missing extras bundle or "tipoobs" key makes this line or the equals call below throw,
		// so callers must always pass the type.
		m_tipoobs = getIntent().getExtras().getString("tipoobs");
        if (m_tipoobs.equals("G"))
        	setTitle("Order general notes");
        else
        	setTitle("Line notes");

        m_listview = ((ListView)this.findViewById(R.id.listView1));
        m_listview.setSelected(true); 
        m_listview.setItemsCanFocus(true);

        m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent myIntent = new Intent();
				
	            Bundle saco = new Bundle();
	            // The position indexes m_tabela directly, because getCount and getItem mirror that
	            // list one to one.
	            saco.putString("obs", m_tabela.get(position).Observacao);
	            myIntent.putExtras(saco);
	            
			    setResult(RESULT_OK, myIntent);
				finish();
			}
        });
        
        m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
        	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // Stored here because the confirmation callback runs after the menu closes and has
                // no other way to know which row was pressed.
                m_lastitemsel = info.position;
                menu.setHeaderTitle("Available Options");
                menu.add(CMNU_ELIMINAR,  CMNU_ELIMINAR, 0, "Delete note");
        	}});

        // Loads off the UI thread; the list has no adapter until onPostExecute runs.
        new backgroundtask().execute(m_tipoobs);		
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuItem mnu = menu.add(Menu.FIRST, MNU_ADDOBS,  Menu.NONE, "New note");     // Add a new note
    	if (bigscr)
            mnu.setIcon(R.drawable.note_add_64);
    	else
            mnu.setIcon(R.drawable.note_add_48);
    	
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case MNU_ADDOBS:{
            	Intent s = new Intent(ctx, frmObsGeralListaIns.class); 
            	Bundle saco = new Bundle();
            	saco.putString("tipoobs","G");
                s.putExtras(saco);
            	// The typed note comes back through onActivityResult under this same request code.
            	startActivityForResult(s, MainMod.FRMOBSGERALLISTAINS);
            	break;}
           default:{
                ret = false;
        	   break;}
        }
        
        return ret;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 super.onActivityResult(requestCode, resultCode, data); 
    	 
    	 if ((requestCode == MainMod.FRMOBSGERALLISTAINS) && (resultCode == RESULT_OK)) {

    		// The insert screen has already passed this text through ReplacePelicula, so only the
    		// type is processed here.
    		String Obs = data.getExtras().getString("obs");
    		
        	DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
        	db.open();
	    	ContentValues cv = new ContentValues();
	    	cv.put("obs",Obs); 
	    	cv.put("tipo",Funcoes.ReplacePelicula(m_tipoobs));
	    	// The returned row id becomes NumRegisto, so a later delete can target this row
	    	// without reloading the list.
	    	long recno = db.Insert("Observacoes", cv);
	    	Observacao OObs = new Observacao();
    		OObs.Observacao = Obs;
    		OObs.NumRegisto = (int) recno;
    		// Appended at the end, so the new note sits out of the load's Obs order until the
    		// screen is reopened.
    		m_tabela.add(OObs);
	    	db.close();
    			 
	    	 m_adapter.notifyDataSetChanged();
    	 }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
			case CMNU_ELIMINAR: {
		     	Alert  al = new Alert(ctx);
		    	al.ShowOkCancelAlert("Question:", "Do you acknowledge the selected record deletion?");
		    	al.setOnRetAlertListener(new Alert.RetAlertListener() {
		    		public void RetAlert(Context ctx, int Button, String chave, String itemtexto, String listaselecteditems) {
		    			if (Button == Alert.Button1) {
		    				
		    				// Reads the position saved when the menu opened; removing at that same
		    				// index below keeps memory and table in step.
		    				Observacao ob = m_tabela.get(m_lastitemsel);
		    				
		    				DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		    				db.open();
		    				StringBuilder sql = new StringBuilder();
		    				sql.append("Delete from Observacoes Where NumRegisto=?");
		    				// Deletes by NumRegisto, the key read in LoadTabela or returned by the
		    				// insert.
		    				db.Database().execSQL(sql.toString(), new String[]{String.valueOf(ob.NumRegisto)});
		    				db.close();

		    				m_tabela.remove(m_lastitemsel);
		    				
		    				m_adapter.notifyDataSetChanged();
		    			}
		    		}
		    	});
				break;
			}
    	}
        // Every item, including the delete, also falls through to the default handling.
        return super.onContextItemSelected(item);
    }

    /********************************************************
    	ADAPTER
    ********************************************************/        
    public class ObsGeralListaAdapter extends BaseAdapter {

		public int getCount() {
			return m_tabela.size();
		}

		public Object getItem(int position) {
			return m_tabela.get(position);
		}

		public long getItemId(int id) {
			// The position doubles as the id, since rows carry no separate adapter id.
			return id;
		}

		public void Remove(int id) {
			notifyDataSetChanged();
		}
		
		// create a new View for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowLayout = convertView;
			
			Observacao t = m_tabela.get(position);
			
            // A recycled row view is reused as is, and only its text is replaced below.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
                if (bigscr)
                	rowLayout = vi.inflate(R.layout.obsgerallistacols_tab, null);
                else
                	rowLayout = vi.inflate(R.layout.obsgerallistacols, null);
            }
            
    		TextView	tv_obs = (TextView)rowLayout.findViewById(R.id.obsgerallista_obs); 

    		tv_obs.setText(t.Observacao);            
            return rowLayout;
		}
	}    
    /**
     * Runs LoadTabela on a worker thread behind a progress dialog, then attaches a new adapter on
     * the UI thread once m_tabela is filled.
     */
    private class backgroundtask extends AsyncTask<String, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(frmObsGeralLista.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Please stand by...");
			dialog.show();
			super.onPreExecute();
		}

		protected String doInBackground(String... params) {
			LoadTabela(params[0]);
			return null;
        }

         protected void onPostExecute(String result) {
             super.onPostExecute(result);
            dialog.dismiss();
     		Resultado = result;
     		// The adapter is created only here, after m_tabela exists, so notifications before
     		// this point have no adapter to reach.
     		m_adapter = new ObsGeralListaAdapter();
     		m_listview.setAdapter(m_adapter);
         }
     	 private void LoadTabela(String tipoobs) {
     		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
     		try {
             	db.open();
     			StringBuilder sql = new StringBuilder();
     			// The type is bound as a parameter and the rows come back sorted by note text.
     			sql.append("Select * from Observacoes where tipo=? Order by Obs;");
     			Cursor c = db.Database().rawQuery(sql.toString(), new String[]{tipoobs});
     	    	m_tabela = new ArrayList<Observacao>();
     	    	
     	    	// With no matching rows, m_tabela stays an empty list and the screen shows no
     	    	// entries.
     	    	if (c != null) {
     	            if (c.getCount() > 0) {
     	            	c.moveToFirst();
     	       			do{
     	       				Observacao o = new Observacao();
     	       				// Values are read by column name, so the table must keep the Obs and
     	       				// NumRegisto columns.
     	       				o.Observacao =c.getString(c.getColumnIndex("Obs"));
     	       				o.NumRegisto =c.getInt(c.getColumnIndex("NumRegisto"));
     	       				m_tabela.add(o);
     	       			} while(c.moveToNext());
     	       		} 
     	            c.close();
     			}
     		} catch (Exception e){
     			e.printStackTrace();
     		} finally {
     			db.close();
     		}
    	}
    }

}
