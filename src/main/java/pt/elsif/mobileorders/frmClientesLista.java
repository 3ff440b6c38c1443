/*
 * Lists the customers that match a filter taken from the launching Intent and returns the one the
 * user taps. onCreate reads the extras, decides whether to restrict the list to customers with
 * orders or with receipts, and starts backgroundtask. Its doInBackground builds one of three SQL
 * queries in LoadTabela and fills m_tabela off the UI thread, then onPostExecute wraps m_tabela in
 * a ClientesListaAdapter on the UI thread. A tap on a row puts that Cliente into the result Intent
 * as the Serializable extra "cliente", sets RESULT_OK and closes the activity.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmClientesLista extends Activity {
    ListView m_listview;
    /**
     * Rows read by LoadTabela; the adapter and the item-click handler index into this same list,
     * so list positions match row positions.
     */
    ArrayList<Cliente> m_tabela;
    private ClientesListaAdapter m_adapter;
    String Resultado;
    Context ctx;
    /**
     * Set from the "clientesencomendas" extra; when true, LoadTabela lists only customers found in
     * Movimentos and ignores the letter filter.
     */
    boolean SoClientesComEncomendas=false;
    /**
     * Set from the "clientesrecibos" extra; when true and the orders flag is false, customers are
     * taken from Recibos instead.
     */
    boolean SoClientesComRecibos=false;
    private boolean bigscr;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        bigscr = Funcoes.IsBigDisplay(this);
        
        ctx = this;
        // Big displays get the tablet layouts, both for this screen and for each row inflated in
        // the adapter.
        if(bigscr){
        	setContentView(R.layout.frmclienteslista_tab);	
        }else{
        	setContentView(R.layout.frmclienteslista);
        }
        TextView t;
        t = (TextView)findViewById(R.id.clienteslista1_cabcodigo);
        t.setBackgroundColor(Color.LTGRAY);
        t.setTextColor(Color.BLACK);
        TextView t1;
        t1 = (TextView)findViewById(R.id.clienteslista1_cabdescricao);
        t1.setBackgroundColor(Color.LTGRAY);
        t1.setTextColor(Color.BLACK);
        TextView t2;
        t2 = (TextView)findViewById(R.id.clienteslista1_cabmorada);
        t2.setBackgroundColor(Color.LTGRAY);
        t2.setTextColor(Color.BLACK);
        
        // Titulo do Ecran
        setTitle("Customer Selection");
        
        Bundle b = getIntent().getExtras();
        // getString returns null for keys the caller did not send; letter buttons send only letra
        // and a flag, so the search fields are null and LoadTabela skips them.
        String letra = b.getString("letra");
        String codigo = b.getString("codigo");
        String descricao = b.getString("descricao");
        String codpostal = b.getString("codpostal");
        String grupo = b.getString("Grupo");
        String familia = b.getString("Familia");
        String subfamilia = b.getString("SubFamilia");
        
        // "manual" marks a call from the manual search form; it is cleared so no name prefix
        // applies, and both flags stay false.
        if(letra.equals("manual")){
        	letra="";
        }else{
	        try{		
	        	// A missing key makes getString return null and equals throw, which the empty
	        	// catch swallows, leaving the flag false.
	        	if(b.getString("clientesencomendas").equals("S")){
	        		SoClientesComEncomendas=true;
	        	}
	        }catch(Exception ee){}
	        try{
	        	if(b.getString("clientesrecibos").equals("S")){
	        		SoClientesComRecibos=true;
	        	}
	        }catch(Exception ee){}
        }
        
    	m_listview = (ListView) findViewById(R.id.listView1);

    	m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 	    		 public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
 	    			// arg2 is the tapped row's position, which is also its index in m_tabela
 	    			// because the adapter is built over that list.
 	    			Cliente cli = m_tabela.get(arg2);
 	    			
 	    			Intent myIntent = new Intent();
 	    			Bundle saco = new Bundle();
 	    			saco.putSerializable("cliente", cli);
 	    			myIntent.putExtras(saco);

 	    			 
 	    			 // Passa "para trás" o resultado. 
			         // Penultimo "degrau" da "escala".
 	    			 setResult(RESULT_OK, myIntent);
 	    			 finish(); 
 	    		 }
 	    	});
 	    	
 		// The arguments go in the fixed order that doInBackground unpacks: letra, codigo,
 		// descricao, codpostal, grupo, familia, subfamilia.
 		new backgroundtask().execute(letra,codigo,descricao,codpostal,grupo,familia,subfamilia);
    }
    
    // Classe que dá forma ao BaseAdapter da ListView
    public class ClientesListaAdapter extends BaseAdapter {
		private ArrayList<Cliente> elements;
	    private Context c;

	    public ClientesListaAdapter(Context c, ArrayList<Cliente> Clientes) {
	      elements = Clientes;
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
	      // The position doubles as the item id.
	      return id;
	    }

	    public void Remove(int id){
	    	notifyDataSetChanged();
	    }
	    

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	      View rowLayout = convertView;
	      Cliente t = elements.get(position);

	      // A recycled row already has the right layout, so inflation happens only for new rows;
	      // the three text views are refilled every time.
	      if (convertView == null) {
	    	  LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	    	  if(bigscr){
	    		  rowLayout = vi.inflate(R.layout.clienteslistacol_tab, null);
	    	  }else{
	    		  rowLayout = vi.inflate(R.layout.clienteslistacol, null);
	    	  }
	      }
	      
	      TextView tv_codigo = (TextView)rowLayout.findViewById(R.id.clienteslista1_codigo);	
	      tv_codigo.setText(t.getCodigo());
	      TextView tv_descricao = (TextView)rowLayout.findViewById(R.id.clienteslista1_descricao);
	      tv_descricao.setText(t.getDescricao());
	      TextView tv_morada = (TextView)rowLayout.findViewById(R.id.clienteslista1_morada);	
	      // The morada cell is filled with the customer's locality.
	      tv_morada.setText(t.getLocalidade());
	      return rowLayout;
	    }
	    
    }
    
    private class backgroundtask extends AsyncTask<String, Void, String> {
    	/**
    	 * Owned by the activity; it is shown before the query starts and dismissed once the rows
    	 * are ready.
    	 */
    	private final ProgressDialog dialog = new ProgressDialog(frmClientesLista.this);

    	@Override
    	protected void onPreExecute() {
    		dialog.setMessage("Please stand by...");
    		dialog.show();
    		super.onPreExecute();
        }

    	// Running in the background
    	// Put all slow functions here
    	@Override
    	protected String doInBackground(final String... args) {
    		String letra = args[0];
    		String codigo = args[1];
    		String descricao = args[2];
    		String codpostal = args[3];
    		String grupo = args[4];
    		String familia = args[5];
    		String subfamilia = args[6];
    		LoadTabela(letra,codigo,descricao,codpostal,grupo,familia,subfamilia);
    		// No result value is produced, so Resultado always becomes null; the rows travel
    		// through the shared m_tabela field instead.
    		return null;
    	}

    	@Override
    	protected void onPostExecute(String result) {
    		super.onPostExecute(result);
    		dialog.dismiss();
    		Resultado = result;
    		// Transferir a informação para o ListView.
    		m_adapter = new ClientesListaAdapter(ctx,m_tabela);
    		m_listview.setAdapter(m_adapter);
    	}
		
		private void LoadTabela(String letra,String codigo,String descricao,String codpostal,String grupo,String familia,String subfamilia){
    		try{
    			DB_Empresa db = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
    			db.open();
    			// andSQL collects one "and ... like ?" clause per non-blank filter, and listargs
    			// collects the matching value in the same order, so each placeholder binds to its
    			// own value.
    			StringBuilder andSQL = new StringBuilder();
    			StringBuilder sql = new StringBuilder();		
    		
    			ArrayList<String> listargs = new ArrayList<String>();
        	
    			// Filtro pela letra inicial, exceto na lista de clientes com encomendas.
    			if(!SoClientesComEncomendas){
    				if(letra.trim().length()>0){
    					// The letter is a prefix match: letra "B" becomes "B%", which matches any
    					// name starting with B.
    					listargs.add(letra+"%");
    					andSQL.append(" and Clientes.Descricao like ? ");
    				}
    			}
    			if(descricao!=null){
		    		if(descricao.trim().length()>0){
		    			// The other filters match anywhere in the field: descricao "sil" becomes
		    			// "%sil%".
		    			listargs.add("%"+descricao+"%");
		    			andSQL.append(" and Clientes.Descricao like ? ");
		    		}
    			}
    			if(codigo!=null){
		    		if(codigo.trim().length()>0){
		    			listargs.add("%"+codigo+"%");
		    			andSQL.append(" and Clientes.Codigo like ? ");
		    		}
    			}
    			if(codpostal!=null){
		    		if(codpostal.trim().length()>0){
		    			listargs.add("%"+codpostal+"%");
		    			andSQL.append(" and Clientes.CodigoPostal like ? ");
		    		}
    			}
    			if(grupo!=null){
		    		if(grupo.trim().length()>0){
		    			listargs.add("%"+grupo+"%");
		    			andSQL.append(" and Clientes.Grupo like ? ");
		    		}
    			}
    			if(familia!=null){
		    		if(familia.trim().length()>0){
		    			listargs.add("%"+familia+"%");
		    			andSQL.append(" and Clientes.Familia like ? ");
		    		}
    			}
    			if(subfamilia!=null){
		    		if(subfamilia.trim().length()>0){
		    			listargs.add("%"+subfamilia+"%");
		    			andSQL.append(" and Clientes.SubFamilia like ? ");
		    		}
    			}
		    		
    			Cursor c = null;
    			// Orders mode returns one row per distinct customer that appears in Movimentos,
    			// joined to Clientes for the name, price list and discounts.
    			if(SoClientesComEncomendas){
    				sql.append(" Select DISTINCT Cliente as Codigo,Clientes.Descricao,Clientes.Situacao,Clientes.Morada, Clientes.Localidade, ");
    	    		sql.append(" Clientes.Precario,Clientes.Desconto1,Clientes.Desconto2,Clientes.Desconto3 ");    	    		
    	    		sql.append(" from Movimentos ");
    	    		sql.append(" Inner Join Clientes on Movimentos.Cliente=Clientes.Codigo ");
    	    		// Customers with a blank code are excluded in every mode.
    	    		sql.append(" Where Clientes.Codigo<>'' ");
    				sql.append(andSQL.toString());
    				sql.append(" ORDER BY Clientes.Descricao");  	    		

    				c = db.Database().rawQuery(sql.toString(),null);
    			}else if(SoClientesComRecibos){
    				sql.append("Select DISTINCT Cliente as Codigo,Clientes.Descricao,Clientes.Situacao,Clientes.Morada, Clientes.Localidade, ");
    				sql.append("Clientes.Precario,Clientes.Desconto1,Clientes.Desconto2,Clientes.Desconto3 ");
    				sql.append("from Recibos ");
    				sql.append("Inner Join Clientes on Clientes.Codigo = Recibos.Cliente ");
    				sql.append("Where Clientes.Codigo<>''");
    				sql.append(andSQL.toString());
    				sql.append(" ORDER BY Clientes.Descricao");
    				
    				c = db.Database().rawQuery(sql.toString(),null);
    			}else{
    				// The default mode reads Clientes directly and binds listargs to the
    				// placeholders. Every branch must return Codigo, Descricao, Morada, Precario,
    				// Desconto1 to 3 and Localidade, because the loop below reads them by column
    				// name.
    				sql.append("Select rowid _id,NumRegisto,Codigo,Descricao,Morada,Precario,Desconto1,Desconto2,Desconto3, Clientes.Localidade ");
    	    		sql.append(" from clientes ");
    				sql.append(" where Clientes.Codigo<>'' ");    				
    				sql.append(andSQL.toString());
    				sql.append(" Order by Descricao;");
    				String[] arg = Funcoes.ArrayList2Array(listargs);
    				c = db.Database().rawQuery(sql.toString(),arg);
    			}
		    		
    			// A fresh list is built on each run; when the cursor has no rows, m_tabela stays
    			// empty and the ListView shows nothing.
    			m_tabela = new ArrayList<Cliente>();
		    		
    			if(c!=null){
		    		if(c.getCount()>0){
		    			c.moveToFirst();
		    			do{
		    				Cliente cli = new Cliente(); 
		    				cli.setCodigo(c.getString(c.getColumnIndex("Codigo")));
		    				cli.setDescricao(c.getString(c.getColumnIndex("Descricao")));
		    				cli.setMorada(c.getString(c.getColumnIndex("Morada")));
		    				cli.setPrecario(c.getString(c.getColumnIndex("Precario")));
		    				cli.setDesconto1(c.getDouble(c.getColumnIndex("Desconto1")));
		    				cli.setDesconto2(c.getDouble(c.getColumnIndex("Desconto2")));
		    				cli.setDesconto3(c.getDouble(c.getColumnIndex("Desconto3")));
		    				cli.setLocalidade(c.getString(c.getColumnIndex("Localidade")));
		    				m_tabela.add(cli);
		    			}while(c.moveToNext());
		    			
		    		}
		    		c.close();
    			}	
		    	
    			db.close();
		    		
    		}catch(Exception ex){
    			// Errors are only printed; onPostExecute still runs afterwards, dismisses the
    			// dialog and builds the adapter over m_tabela.
    			ex.printStackTrace();
    		}
    	}
    }
}
