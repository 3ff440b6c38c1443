/*
 * Shows Empresa rows, each giving a SQL server and a database, after loading them on a background
 * thread behind a progress dialog. onCreate attaches an adapter to an empty list, starts a thread
 * that runs getEmpresas, then shows the dialog. getEmpresas builds two fixed entries, waits five
 * seconds and posts returnRes to the UI thread. returnRes copies the entries into the adapter and
 * dismisses the dialog. onDestroy clears the dialog field, and returnRes checks that field, so a
 * load that finishes after destruction changes nothing.
 */
package pt.elsif.mobileorders;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmLista3 extends ListActivity {
   
	private EmpresaAdapter m_adapter;
    private Runnable viewEmpresas;
    
    private ProgressDialog m_ProgressDialog = null;
    /**
     * Written on the background thread by getEmpresas and read later on the UI thread by
     * returnRes.
     */
    private ArrayList<Empresa> m_empresas = null;
    
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.lista3);
	        m_empresas = new ArrayList<Empresa>();
	        
	        // The adapter keeps this first list. getEmpresas later replaces m_empresas with a new
	        // list, so rows reach the adapter only through add() in returnRes.
	        this.m_adapter = new EmpresaAdapter(this, R.layout.selempresascols, m_empresas);
	        setListAdapter(this.m_adapter);
	        
	        viewEmpresas = new Runnable()
	         {
	                public void run() 
	                {
	                    getEmpresas();
	                }
	          };
	          
	
	// The dialog is shown right after the thread starts. The load reaches the UI only through
	// returnRes, which is posted after the five-second pause.
	Thread thread =  new Thread(null, viewEmpresas, "MagentoBackground");
	 thread.start();
	 m_ProgressDialog = ProgressDialog.show(frmLista3.this,    
	            "Please wait...", "Retrieving data ...", true);
	}
	  
	 	private Runnable returnRes = new Runnable() 
	    {
	        @Override
			public void run() 
	        {
	            // A null dialog means the screen was destroyed during the load.
	            if (m_ProgressDialog == null)
	                return;
	            if(m_empresas != null && m_empresas.size() > 0){
	                m_adapter.notifyDataSetChanged();
	                // Entries reach the list only through add(). The closing notifyDataSetChanged
	                // also runs when there were no entries.
	                for(int i=0;i<m_empresas.size();i++)
	                m_adapter.add(m_empresas.get(i));
	            }
	            m_ProgressDialog.dismiss();
	            m_adapter.notifyDataSetChanged();
	           
	        }
	    };
	
	 @Override
	protected void onDestroy() {
	        // Dismissed and nulled here, so a returnRes that runs after destruction returns early
	        // instead of using the dialog.
	        m_ProgressDialog.dismiss();
	        m_ProgressDialog = null;
	        super.onDestroy();
	 }

	 private void getEmpresas()
	 {
		 try
		 {
			    // A fresh list is built here, so the adapter's own list stays unchanged until
			    // returnRes copies these entries in.
			    m_empresas = new ArrayList<Empresa>();
	            Empresa o1 = new Empresa();
	            o1.setSQLDatabase("SF services");
	            o1.setSQLServer("Pending");
	            Empresa o2 = new Empresa();
	            o2.setSQLDatabase("2222SF services");
	            o2.setSQLServer("asdcsdaPending");
	            
	            m_empresas.add(o1);
	            m_empresas.add(o2);
	            // Any exception, including an interrupt during this pause, is caught and ignored,
	            // so returnRes is posted on every path.
	            Thread.sleep(5000);
		 } catch (Exception e) 
		 {
		 }
	            runOnUiThread(returnRes);
	    }
	 
	 /**
	  * Binds each Empresa to a selempresascols row, reading from the list that was passed at
	  * construction.
	  */
	 private class EmpresaAdapter extends ArrayAdapter<Empresa> 
	    {
	    	private ArrayList<Empresa> items;

	        public EmpresaAdapter(Context context, int textViewResourceId, ArrayList<Empresa> items) 
	        {
	                super(context, textViewResourceId, items);
	                this.items = items;
	        }
	        
	        @Override
			public View getView(int position, View convertView, ViewGroup parent) 
	        {
	                // Reuses a recycled row when the ListView supplies one and inflates
	                // selempresascols only otherwise. For the first fixed entry, the row reads SQL
	                // Server: Pending and Database: SF services. Each child view is null-checked,
	                // so a row layout that lacks one still shows the rest.
	                View v = convertView;
	                if (v == null) 
	                {
	                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                    v = vi.inflate(R.layout.selempresascols, null);
	                }
	                Empresa o = items.get(position);
	                if (o != null) 
	                {
	                        TextView tt = (TextView) v.findViewById(R.id.toptext);
	                        TextView bt = (TextView) v.findViewById(R.id.bottomtext);
	                        ImageView im = (ImageView) v.findViewById(R.id.icon);
	                        if (tt != null)
	                            tt.setText("SQL Server: " + o.getSQLServer());
	                        if(bt != null)
	                            bt.setText("Database: " + o.getSQLDatabase());
	                        if(im != null)                         
	                        	im.setImageResource(R.drawable.camera);
	                }
	                return v;
	        }
	}
}
