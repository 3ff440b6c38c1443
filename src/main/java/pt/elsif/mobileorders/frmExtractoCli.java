/*
 * Shows one customer's account movements as a list, with the balance total in a label. onCreate
 * picks a tablet or phone layout and greys the header cells. It then reads the serialized customer
 * from the intent extras and starts LoadExtractoClass. The task's background step queries
 * MovCliente for that customer, flips the sign of some movement kinds, fills m_elements and adds
 * up the balance. onPostExecute then attaches the adapter, which reads that same m_elements, and
 * shows the formatted total.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmExtractoCli extends Activity{
	
	private Cliente mcli;
	private TextView lblCli;
	private TextView lblSaldo;
	private ListView lvwExtractoCli;
	private ArrayList<DocCC> m_elements;
    private ExtractoCliAdapter madapter;
    private Context mctx;
    private boolean bigscr=false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
     super.onCreate(savedInstanceState);
     // bigscr chooses both the screen layout here and the row layout in getView, so header and
     // rows always come from the matching pair.
     bigscr=Funcoes.IsBigDisplay(this);
  	 if (bigscr){
  		setContentView(R.layout.frmextractocli_tab);
  	 }
  	 else{
  		setContentView(R.layout.frmextractocli);
  	 }
     setTitle("Customer Account Statement");
     mctx=this;
  	 
  	// SetCorCab skips null views, so a header cell that exists in only one of the two layouts is
  	// simply not coloured.
  	TextView t=(TextView)findViewById(R.id.lvwextracto_cabdata); 
  	SetCorCab(t);
  	t=(TextView)findViewById(R.id.lvwextracto_cabtipo);
  	SetCorCab(t);
  	t=(TextView)findViewById(R.id.lvwextracto_cabnum);
  	SetCorCab(t);
  	t=(TextView)findViewById(R.id.lvwextracto_cabsaldo);
  	SetCorCab(t);
  	t=(TextView)findViewById(R.id.lvwextracto_cabtotdoc);
  	SetCorCab(t);
  	t=(TextView)findViewById(R.id.lvwextracto_cabtipodesc);
  	SetCorCab(t);
  	
  	
  	lblCli=(TextView)findViewById(R.id.lblExtractoDescCli);
  	lblSaldo=(TextView)findViewById(R.id.lblExtractoSaldo);
  	lvwExtractoCli=(ListView)findViewById(R.id.lvwextractocli);
  	
    
	// A customer is required: without the "cliente" extra the activity closes before any query is
	// started.
	Bundle b=getIntent().getExtras();
	
	if(b.containsKey("cliente"))
		mcli=(Cliente)b.getSerializable("cliente");
	else{
		finish();
		return;
	}
	lblCli.setText(mcli.Codigo + "\r\n" + mcli.Descricao);
	
    // The query runs off the UI thread; the progress dialog opened in onPreExecute stays up until
    // onPostExecute attaches the results.
    new LoadExtractoClass().execute((Void) null);
}
    
    private void SetCorCab(TextView cab){
    	if (cab!=null){
    		cab.setBackgroundColor(Color.LTGRAY);
    		cab.setTextColor(Color.BLACK);
    	}
    }
    
    /**
     * One account movement row; TotalDoc and Saldo already carry the sign applied in LoadExtracto,
     * so the adapter only formats them.
     */
    private class DocCC{
    	public String Data = "";
    	public String Tipo = "";
    	public String Numero = "";
    	public double TotalDoc = 0;
    	public double Saldo = 0;

        public DocCC(String iData, String iTipo, String iNumero, Double iTotalDoc, Double iSaldo) {
    		Data=iData;
        	Tipo=iTipo;
        	Numero=iNumero;
        	TotalDoc=iTotalDoc;
        	Saldo=iSaldo;
        }
    }
    
    private class ExtractoCliAdapter extends BaseAdapter{
    	public int getCount() {
			return m_elements.size();
		}
    	public Object getItem(int arg0) {
			return m_elements.get(arg0);
		}
		public long getItemId(int arg0) {
			return arg0;
		}

    	public View getView(int position, View convertView, ViewGroup parent) {
		    // Recycled row views are reused as they are and only inflated when none is given, so
		    // the id set below is the position at first inflation.
		    View rowLayout = convertView;
			DocCC t = m_elements.get(position);
		    if (convertView == null) {
		        LayoutInflater vi = (LayoutInflater)mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        if(bigscr){
		        	rowLayout = vi.inflate(R.layout.frmextractoclilista_tab, null);
		        }
		        else{
		        	rowLayout = vi.inflate(R.layout.frmextractoclilista, null);
		        }
		    	rowLayout.setId(position);
		    }
		   
		    TextView tvData= (TextView)rowLayout.findViewById(R.id.extratocliitem_data);
		    tvData.setText(Funcoes.gData(t.Data));

		    TextView tvTipo= (TextView)rowLayout.findViewById(R.id.extratocliitem_tipo);
		    String texto;
		    // Tipo is split at its first dash: for "FT-Invoice" the type column shows "FT" and the
		    // description column "Invoice"; without a dash the type column shows "SI" and the
		    // description shows the whole Tipo.
		    if(t.Tipo.contains("-"))
		    {
		    	int index = t.Tipo.indexOf("-");
		    	texto = t.Tipo.substring(0, index);
		    }
		    else{
		    	texto = "SI";
		    }
		    tvTipo.setText(texto);

		    TextView tvNumero = (TextView)rowLayout.findViewById(R.id.extratocliitem_num);
		    tvNumero.setText(t.Numero);

		    TextView tvTotDoc = (TextView)rowLayout.findViewById(R.id.extratocliitem_totdoc);
		    tvTotDoc.setText(Funcoes.FDNum(t.TotalDoc,MainMod.Config_DecimaisGeral));

			TextView tvSaldo = (TextView)rowLayout.findViewById(R.id.extratocliitem_saldo);
		    tvSaldo.setText(Funcoes.FDNum(t.Saldo,MainMod.Config_DecimaisGeral));

		    TextView tvTipoDesc= (TextView)rowLayout.findViewById(R.id.extratocliitem_tipodesc);
			// Same dash test as above, this time keeping the text after the dash for the
			// description column.
			if(t.Tipo.contains("-"))
		    {
		    	int index = t.Tipo.indexOf("-");
		    	texto = t.Tipo.substring(index+1);
		    }
		    else{
		    	texto = t.Tipo;
		    }
		    tvTipoDesc.setText(texto);
		    
		    return rowLayout;
		}
    }
    
    private class LoadExtractoClass extends AsyncTask<Void, Void, Void>{
    	private ProgressDialog pgdial;
    	private String saldo = "";
	    @Override protected Void doInBackground(Void... params) {
	        LoadExtracto();
	        return null;
	    }

	    @Override protected void onPostExecute(Void result) {
	        lvwExtractoCli.setAdapter(madapter);
	        lblSaldo.setText(saldo);
	        pgdial.dismiss();
	        super.onPostExecute(result);
	    }

	    @Override protected void onPreExecute() {
            pgdial = ProgressDialog.show(mctx,"Please stand by...", "Loading Documents", true);
	        super.onPreExecute();
	    }

	    private void LoadExtracto(){
			// Adapter and list are recreated on each load; if the query throws, the list stays
			// empty and saldo stays "", leaving the balance label blank.
			madapter=new ExtractoCliAdapter();
			m_elements=new ArrayList<DocCC>();
	    	DB_Empresa db=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
	    	Cursor cur = null;
	    	try {
	    		double saldocli = 0.0;
	    		
	    		db.open();
	    	    cur = db.Database().rawQuery("Select MovCliente.Data, MovCliente.Tipo, MovCliente.Numero, MovCliente.Afecta, MovCliente.TotalDoc, MovCliente.SaldoDoc from MovCliente Where Cliente=? Order By MovCliente.Data, MovCliente.Tipo, MovCliente.Numero",new String[]{mcli.Codigo});
		        while (cur.moveToNext()){
		        	double tempvalor = cur.getDouble(cur.getColumnIndex("TotalDoc"));
		        	double tempsaldo = cur.getDouble(cur.getColumnIndex("SaldoDoc"));
		        	String afecta = cur.getString(cur.getColumnIndex("Afecta"));
		        	// These movement kinds count against the balance
		        	if (afecta.equals("D-") || afecta.equals("C+") || afecta.equals("S-")){
		        		// Both amounts are negated so each row shows the same sign that goes into
		        		// the total; for example Afecta "C+" with SaldoDoc 50 shows -50 and
		        		// subtracts 50.
		        		tempvalor = tempvalor*-1;
		        		tempsaldo = tempsaldo*-1;
		        	}
		        	
		        	// The total sums outstanding amounts (SaldoDoc), not document totals: rows
		        	// with signed balances +100 and -30 give 70.
		        	saldocli += tempsaldo;
		        	DocCC doc = new DocCC(cur.getString(cur.getColumnIndex("Data")),cur.getString(cur.getColumnIndex("Tipo")),cur.getString(cur.getColumnIndex("Numero")),tempvalor,tempsaldo);
		        	m_elements.add(doc);
		        }
	    		saldo = Funcoes.FDNum(saldocli, MainMod.Config_DecimaisGeral);

	    	}
	        catch (SQLiteException e) {
	        	e.printStackTrace();
	        } 
	        catch (Exception e) {
	            e.printStackTrace();
	        }
	        finally {
	        	// Cursor and database are closed whether or not the query threw.
	        	if (cur != null) cur.close();
	        	db.close();
	        }
	    }
    }
}
