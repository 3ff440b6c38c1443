/*
 * Lets the user choose which of one client's open documents a receipt settles and how much of
 * each, then writes the receipt to the local database. onCreate reads the client from the intent
 * extras, then starts LoadDocumentos, which fills m_recs either from saved instance state or from
 * MovCliente. The list adapter, the auto-assign button, the menu and the result of the edit screen
 * all change the same m_recs objects, and CalculaTotalRecibo is called after each change to
 * refresh the net total label. Finishing opens frmRecibosEnd, and its result leads to GravaRecibo,
 * which writes Recibos, RecibosLin and MovCliente balances in one transaction and closes the
 * screen.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.Serializable;
import java.util.ArrayList;

public class frmRecibosIns extends Activity
{
	/**
	 * These ids are passed to menu.add in onCreateOptionsMenu and compared in
	 * onOptionsItemSelected, so both places depend on these three values staying distinct.
	 */
	private static int mnu_Restart = 0;
	private static int mnu_SelTodos = 1;
	private static int mnu_EndRec = 2;

	private Context mctx;
	private ListView lvwDocs;
	private DocAtribRecibosAdapter m_adapter;
	private Button butAtribAuto;
	private Valor evalAtribAuto;
	private TextView lblRecInsTotProc;
	private TextView lblCodCli;
	private TextView lblDescCli;
	
	private String m_clicod = "";
	private String m_clidesc = "";
	
	/**
	 * Working list of documents: Valor is the amount assigned to the receipt, Pagamento marks the
	 * document as selected, Saldo is its open balance and Sinal is +1 for debits and -1 for
	 * credits. The adapter holds this same list, so edits appear on screen after
	 * notifyDataSetChanged.
	 */
	private ArrayList<DocAtribRecibos> m_recs;
	/**
	 * Set only when onCreate finds a list in the saved state; when it is non-null, LoadDocumentos
	 * uses it instead of querying the database.
	 */
	private ArrayList<DocAtribRecibos> m_savedrecs;
	
	/**
	 * Selects the tablet layouts for the screen and for each row, and the larger restart icon.
	 */
	private boolean bigscr;

	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bigscr = Funcoes.IsBigDisplay(frmRecibosIns.this);
		if (bigscr){
			setContentView(R.layout.frmrecibosins_tab);
		}else{
			setContentView(R.layout.frmrecibosins);
		}
		setTitle("Receipt Insertion");
		
		mctx = this;
		
		TextView t;
		t = (TextView)findViewById(R.id.lvwrecibosins_cabpaga);
		SetCorCab(t);
		t = (TextView)findViewById(R.id.lvwrecibosins_cabvalores);
		SetCorCab(t);
		t = (TextView)findViewById(R.id.lvwrecibosins_cabprop);
		SetCorCab(t);
		t = (TextView)findViewById(R.id.lvwrecibosins_cabtipo);
		SetCorCab(t);
		t = (TextView)findViewById(R.id.lvwrecibosins_cabnumero);
		SetCorCab(t);
		t = (TextView)findViewById(R.id.lvwrecibosins_cabdtvenc);
		SetCorCab(t);
		t = (TextView)findViewById(R.id.lvwrecibosins_cabdtemi);
		SetCorCab(t);
		
		lblRecInsTotProc = (TextView)findViewById(R.id.lblRecInsTotProc);
		evalAtribAuto = (Valor)findViewById(R.id.evalRecInsAtribAuto);
		evalAtribAuto.SetInputTypeToNull();
		lblCodCli = (TextView)findViewById(R.id.lblRecInsCodCli);
		lblDescCli = (TextView)findViewById(R.id.lblRecInsDescCli);
		lvwDocs = (ListView)findViewById(R.id.lvwrecibosinsdoc);
		butAtribAuto = (Button)findViewById(R.id.butRecInsAtribAuto);

		// The launching intent must carry extras; cli_cod is the client used by the query and
		// written on every receipt row.
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("cli_cod"))
		{
			m_clicod = extras.getString("cli_cod");
		}
		if (extras.containsKey("cli_desc"))
		{
			m_clidesc = extras.getString("cli_desc");
		}
		
		// Auto-assign shows a toast and does nothing else when the typed value is 0. When
		// something is already assigned, it asks first and then clears every assignment before
		// distributing, so the typed value replaces the earlier amounts rather than adding to
		// them.
		butAtribAuto.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Besides returning the net total, this call also refreshes the total label.
				double totatrib = CalculaTotalRecibo();
				double valatrib = evalAtribAuto.getValor();
				
				if (valatrib == 0)
					Toast.makeText(mctx, "No value was set!", Toast.LENGTH_SHORT).show();
				else
				{
					if (totatrib != 0)
					{
						Alert a = new Alert(mctx);
						a.setOnRetAlertListener(new Alert.RetAlertListener()
						{
							public void RetAlert(Context ctx, int Button, String chave, String itemtexto, String listaselecteditems)
							{
								if (Button == Alert.Button1)
								{
									ResetRecibos();
									AtribuiValor();
									CalculaTotalRecibo();
								}
							}
						});
						
						a.ShowOkCancelAlert("Values are already assigned!", "Should you continue, the assigned documents will be ignored!");
					}
					else
					{
						AtribuiValor();
						CalculaTotalRecibo();
					}
				}
			}
		});
		
		evalAtribAuto.setValor(0);
		lblCodCli.setText(m_clicod);
		lblDescCli.setText(m_clidesc);
		m_savedrecs = null;
		
		// On a first launch savedInstanceState is null, so containsKey throws and the outer catch
		// leaves m_savedrecs null, which makes the loader query the database.
		try
		{
			if (savedInstanceState.containsKey("recsel"))
			{ 
				Serializable savedrecs = savedInstanceState.getSerializable("recsel");
				try
				{ 
					m_savedrecs = (ArrayList)savedrecs;
				}
				catch (ClassCastException cce) {}
			}
		}catch(Exception ee){}
		
		// Loading runs in the background; m_recs and m_adapter stay null until onPostExecute, so
		// nothing that uses them can run before then.
		new LoadDocumentos().execute("");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		
		
		// The end screen may return without data; the try then leaves bun null and nothing
		// happens. A "Cancel" key closes this screen as well.
		if (requestCode == MainMod.FRMRECIBOSEND)
		{
			Bundle bun = null;
			try{bun = data.getExtras();} catch(Exception e){}
			
			if (bun != null)
			{
				if (bun.containsKey("Cancel"))
				{
					finish();
				}
				else
				{
					boolean back = false;
					
					String tipo = "";
					String numero = "";
					String fpaga = "";
					String observa = "";
					
					if (bun.containsKey("back_key"))
						back = bun.getBoolean("back_key");
					
					tipo = bun.getString("rec_tipo");
					numero = bun.getString("rec_numero");
					fpaga = bun.getString("rec_fpaga");
					observa = bun.getString("rec_obs");
					
					// With back_key set, the header fields are stored in this screen's own intent
					// extras, and back_key is reset to false. They are then copied into the bundle
					// sent when Finish Receipt is chosen again, so the end screen can show them
					// once more.
					if (!back)
						GravaRecibo(tipo, numero, fpaga, observa);
					else
					{
						// Guardo os dados do recibo no intent desta janela
						Bundle saco = new Bundle(getIntent().getExtras());
						saco.putString("rec_tipo", tipo);
						saco.putString("rec_numero", numero);
						saco.putString("rec_fpaga", fpaga);
						saco.putString("rec_obs", observa);
						saco.putBoolean("back_key", false);
						getIntent().putExtras(saco);
					}
				}
			}
		}
		else if (requestCode == MainMod.FRMRECIBOSEDIT)
		{
			// The edited document comes back as a deserialized copy, so it is matched to the list
			// by NumRegisto, and only Valor and Pagamento are copied back.
			if (resultCode == RESULT_OK)
			{
				Bundle b = data.getExtras();
				DocAtribRecibos alt = null;
				try
				{
					alt = (DocAtribRecibos)b.getSerializable("docret");
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Toast.makeText(mctx, e.getMessage(), Toast.LENGTH_SHORT).show();
					return;
				}
				
				for (DocAtribRecibos doc : m_recs)
				{
					if (doc.NumRegisto == alt.NumRegisto)
					{
						doc.Valor = alt.Valor;
						doc.Pagamento = alt.Pagamento;
						m_adapter.notifyDataSetChanged();
						CalculaTotalRecibo();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Writes one receipt header, then pairs credits against debits, then writes the remaining
	 * debit amounts. Each line lowers the matching MovCliente SaldoDoc. The commit happens only
	 * when the header insert returned a positive row id and no line insert returned -1.
	 */
	private void GravaRecibo(String Tipo, String Numero, String Fpaga, String Observacoes)
	{
		DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		db.open();
		boolean gravado = false;
		
		try
		{
			db.Database().beginTransaction();
			
			ContentValues ins = new ContentValues();
			ins.put("Cliente", m_clicod);
			ins.put("Data", Funcoes.getCurrentDateAMD());
			ins.put("Hora", Funcoes.getCurrentTime());
			ins.put("Tipo", Tipo);
			ins.put("Numero", Numero);
			// The net total must be taken here, before the passes below reduce the Valor fields,
			// so the header keeps the full debits-minus-credits amount.
			ins.put("Valor", CalculaTotalRecibo());
			ins.put("PagaComo", Fpaga);
			ins.put("EnviadoECN", "N");
			ins.put("EnviadoSQL", "N");
			ins.put("Observacoes", Observacoes);
			long retRec = db.Database().insert("Recibos", "", ins);
			
			// Agora os Créditos
			for (int i=0; i<m_recs.size(); i++)
			{
				DocAtribRecibos docNC = m_recs.get(i);
				
				// Só considero os créditos
				if (docNC.Pagamento && docNC.Sinal < 0)
				{
					for (int c=0; c<m_recs.size(); c++)
					{
						DocAtribRecibos docFT = m_recs.get(c);
						
						// Só considero os débitos com valor por pagar
						if (docFT.Pagamento && docFT.Sinal == 1 && docFT.Valor != 0)
						{
							double valinsert = 0;
							// Example: a credit with Valor 30 against a debit with Valor 50 gives
							// valinsert 30, the credit drops to 0, the debit keeps 20 for later,
							// and the loop moves to the next credit.
							if (docNC.Valor >= docFT.Valor)
							{
								// NC pays all FT
								valinsert = docFT.Valor;
								docNC.Valor -= docFT.Valor;
							}
							else
							{
								// NC does not pay all FT
								valinsert = docNC.Valor;
								docNC.Valor = 0;
							}

							ContentValues insLinhas = new ContentValues();
							insLinhas.put("Cliente", m_clicod);
							insLinhas.put("ReciboTipo", Tipo);
							insLinhas.put("ReciboNum", Numero);
							// Tipo must be at least three characters long; only its first three
							// characters are stored.
							insLinhas.put("DocTipo", docFT.Tipo.substring(0, 3));
							insLinhas.put("DocNum", docFT.Numero);
							insLinhas.put("DocData", docFT.DtEmi);
							insLinhas.put("DocValor", valinsert);
							insLinhas.put("CreditoTipo", docNC.Tipo.substring(0, 3));
							insLinhas.put("CreditoNum", docNC.Numero);
							insLinhas.put("CreditoData", docNC.DtEmi);
							long ret = db.Database().insert("RecibosLin", "", insLinhas);
							
							if (ret < 0)
								retRec = -1;
								
							ContentValues upMovCli;
							upMovCli = new ContentValues();
							// The stored balance is Saldo minus this line. Saldo is then lowered
							// in memory as well, so a later pairing or the debit pass computes
							// from the reduced balance.
							upMovCli.put("SaldoDoc", docNC.Saldo-valinsert);
							int nupdats;
							nupdats = db.Database().update("MovCliente", upMovCli, "NumRegisto=?", new String[] {String.valueOf(docNC.NumRegisto)});
							
							if (nupdats < 0)
								retRec = -1;

							upMovCli = new ContentValues();
							upMovCli.put("SaldoDoc", docFT.Saldo-valinsert);
							nupdats = db.Database().update("MovCliente", upMovCli, "NumRegisto=?", new String[] {String.valueOf(docFT.NumRegisto)});

							if (nupdats < 0)
								retRec = -1;

							docNC.Saldo -= valinsert;
							docFT.Saldo -= valinsert;
							docFT.Valor -= valinsert;
							m_recs.set(i, docNC);
							m_recs.set(c, docFT);
							
							// Once a credit is used up, the loop stops searching debits for it.
							if (docNC.Valor == 0)
								break;
							
						}
					}
				}
			}

			// Depois os Débitos
			for (int i=0; i<m_recs.size(); i++)
			{
				DocAtribRecibos doc = m_recs.get(i);
				
				if (doc.Pagamento && doc.Valor != 0)
				{
					ContentValues insLinhas = new ContentValues();
					insLinhas.put("Cliente", m_clicod);
					insLinhas.put("ReciboTipo", Tipo);
					insLinhas.put("ReciboNum", Numero);
					insLinhas.put("DocTipo", doc.Tipo.substring(0, 3));
					insLinhas.put("DocNum", doc.Numero);
					insLinhas.put("DocData", doc.DtEmi);
					insLinhas.put("DocValor", doc.Valor);
					insLinhas.put("CreditoTipo", "");
					insLinhas.put("CreditoNum", "");
					insLinhas.put("CreditoData", "");
					long ret = db.Database().insert("RecibosLin", "", insLinhas);
					
					if (ret < 0)
						retRec = -1;
					
					ContentValues upMovCli;
					upMovCli = new ContentValues();
					upMovCli.put("SaldoDoc", doc.Saldo-doc.Valor);
					int nupdats;
					nupdats = db.Database().update("MovCliente", upMovCli, "NumRegisto=?", new String[] {String.valueOf(doc.NumRegisto)});
					
					if (nupdats < 0)
					retRec = -1;
				}
			}

			// retRec is the header row id, or -1 after any failed write. Without
			// setTransactionSuccessful, endTransaction rolls back everything written above.
			if (retRec > 0)
			{
				db.Database().setTransactionSuccessful();
				gravado = true;
			}
			else
				Toast.makeText(mctx, "The receipt could not be saved!", Toast.LENGTH_LONG).show();
		}
		catch(SQLiteException ex)
		{
			Toast.makeText(mctx, ex.getMessage(), Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
		
		// The screen closes either way; RESULT_OK only when the transaction was committed.
		db.Database().endTransaction();
		db.close();
		setResult(gravado ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Restart clears every assignment after the user confirms.
		if (item.getItemId() == mnu_Restart)
		{
			Alert a = new Alert(mctx);
			a.setOnRetAlertListener(new Alert.RetAlertListener()
			{
				public void RetAlert(Context ctx, int Button, String chave, String itemtexto, String listaselecteditems)
				{
					if (Button == Alert.Button1)
					{
						ResetRecibos();
					}
				}
			});
			a.ShowOkCancelAlert("Question", "Do you wish to restart the assignement?");
		}
		else if (item.getItemId() == mnu_SelTodos)
		{
			// Assign all fills only unselected documents with their full balance; documents
			// already selected keep the amount they have.
			for (DocAtribRecibos doc : m_recs)
			{
				if (!doc.Pagamento)
				{
					doc.Valor = doc.Saldo;
					doc.Pagamento = true;
				}
			}
			
			m_adapter.notifyDataSetChanged();
			CalculaTotalRecibo();
		}
		else if (item.getItemId() == mnu_EndRec)
		{
			// A receipt with a net total of zero or less is refused, for example when the selected
			// credits are equal to or greater than the selected debits.
			if (CalculaTotalRecibo() <= 0)
			{
				Alert a = new Alert(mctx);
				a.ShowInfoAlert("Attention:", "Cannot finish a receipt with a zero or less than zero total!", "Ok");
			}
			else
			{
				Intent intent = new Intent(mctx, frmRecibosEnd.class);
				// The current intent extras, including any header fields stored by an earlier
				// return, travel with the serialized list to the end screen.
				Bundle saco = new Bundle(getIntent().getExtras());
				saco.putSerializable("listarecs", m_recs);
				intent.putExtras(saco);
				startActivityForResult(intent, MainMod.FRMRECIBOSEND);

			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem mnu = menu.add(0, frmRecibosIns.mnu_Restart, 1, "Restart Assignement");
		if (bigscr){mnu.setIcon(R.drawable.recycle_64);}else{mnu.setIcon(R.drawable.recycle_48);}
		mnu = menu.add(0, frmRecibosIns.mnu_SelTodos, 2, "Assign all");
		mnu.setIcon(R.drawable.scroll_replace_48);
		mnu = menu.add(0, frmRecibosIns.mnu_EndRec, 3, "Finish Receipt");
		mnu.setIcon(R.drawable.save_as_48);

		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Fills m_recs off the UI thread, then binds the adapter and computes the total on the UI
	 * thread. The progress dialog is created in onPreExecute and dismissed in onPostExecute.
	 */
	private class LoadDocumentos extends AsyncTask<String, Void, String>
	{
		private ProgressDialog pgdial;
		
		@Override
		protected String doInBackground(String... params)
		{
			if (m_savedrecs != null)
				m_recs = m_savedrecs;
			else
				LoadLista();
			
			return null;
		}
		 
	    @Override
	    protected void onPostExecute(String result)
	    {
	    	try
	    	{
		    	m_adapter = new DocAtribRecibosAdapter(mctx, m_recs);
		    	lvwDocs.setAdapter(m_adapter);
		    	
		    	CalculaTotalRecibo();
		    	pgdial.dismiss();
	    	}catch(Exception ee){}
	    	
	        super.onPostExecute(result);
	    }
	    
	    @Override
	    protected void onPreExecute()
	    {
	    	pgdial = ProgressDialog.show(frmRecibosIns.this, "Please stand by...","Loading documents for assignement!",true);
	    	super.onPreExecute();
	    }
	}
	
	/**
	 * Walks the list in query order, that is by due date, and skips credits. Each debit's balance
	 * is paid in full while the value lasts, and the last one reached is paid partly. Example: 100
	 * over debits with balances 60 and 70 gives 60 and 40. The loop stops at the first debit it
	 * meets once the value is 0.
	 */
	private void AtribuiValor()
	{
		// Atribuo valor automaticamente
		double valatrib = evalAtribAuto.getValor();
		for (DocAtribRecibos doc : m_recs)
		{
			double saldodoc = doc.Saldo;

			if (doc.Sinal > 0)
			{
				if (valatrib > 0)
				{
					if (saldodoc <= valatrib)
					{
						doc.Pagamento = true;
						doc.Valor = saldodoc;
						valatrib -= saldodoc;
					}
					else if (saldodoc > valatrib)
					{
						doc.Pagamento = true;
						doc.Valor = valatrib;
						valatrib = 0;
					}
				}
				else
					break;
			}
		}
		m_adapter.notifyDataSetChanged();
		// Fica pronto para o prox. lançamento
		evalAtribAuto.setValor(0);
		CalculaTotalRecibo();
	}
	
	/**
	 * Unselects every document and zeroes its amount; balances stay as they are.
	 */
	private void ResetRecibos()
	{
		// Limpa tudo
		for (DocAtribRecibos rec : m_recs)
		{
			rec.Pagamento = false;
			rec.Valor = 0;
		}
		m_adapter.notifyDataSetChanged();
		CalculaTotalRecibo();
	}
	
	/**
	 * Net total is the sum of Valor times Sinal, so credits subtract. Example: a debit of 50 and a
	 * credit of 30 give 20.
	 */
	private double CalculaTotalRecibo()
	{
		double valtot = 0;
		for (DocAtribRecibos doc : m_recs)
		{
			valtot += doc.Valor*doc.Sinal;
		}
		lblRecInsTotProc.setText(Funcoes.FDNum(valtot, MainMod.Config_DecimaisGeral));
		return valtot;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saving the list lets the assigned amounts survive the activity being recreated; onCreate
		// reads it back under the same key.
		outState.putSerializable("recsel", m_recs);
	}

	/**
	 * Tolerates null because a header view may not exist in the layout that was loaded.
	 */
	private void SetCorCab(TextView cab)
	{
		if (cab != null)
		{
			cab.setBackgroundColor(Color.LTGRAY);
			cab.setTextColor(Color.BLACK);
		}
	}
	
	/**
	 * Loads the client's documents with an open balance whose Afecta is D+, C+ or D-, leaving out
	 * opening-balance rows, sorted by due date, type and number. Every document starts unselected
	 * with amount 0. Any exception is printed, which can leave the list partly filled.
	 */
	private void LoadLista()
	{
		m_recs = new ArrayList<DocAtribRecibos>();
		DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		db.open();
		try
		{
			int sinal;
			String afecta;
			String sql = "Select 0 as C, 1 as Sinal, Tipo, Numero, SaldoDoc, TotalDoc, Data, DataVenc, Afecta, NumRegisto from MovCliente Where Cliente=? and SaldoDoc>0 and (Afecta='D+' or Afecta='C+' or Afecta='D-') and tipo<>'Saldo Inicial' order by datavenc,Tipo,Numero";
			Cursor curDoc = db.Database().rawQuery(sql, new String[] {m_clicod});
			while (curDoc.moveToNext())
			{
				sinal = 1;
				afecta = curDoc.getString(curDoc.getColumnIndex("Afecta"));
				// C+ and D- documents reduce what the client owes, so they get Sinal -1 and are
				// treated as credits everywhere else.
				if (afecta.equals("C+")||afecta.equals("D-"))
					sinal = -1;
				
				m_recs.add(new DocAtribRecibos(false,
											   0,
											   curDoc.getDouble(curDoc.getColumnIndex("SaldoDoc")),
									   		   curDoc.getString(curDoc.getColumnIndex("Tipo")),
									   		   curDoc.getString(curDoc.getColumnIndex("Numero")),
									   		   curDoc.getString(curDoc.getColumnIndex("DataVenc")),
									   		   curDoc.getString(curDoc.getColumnIndex("Data")),
									   		   curDoc.getDouble(curDoc.getColumnIndex("TotalDoc")),
									   		   curDoc.getString(curDoc.getColumnIndex("Afecta")),
									   		   sinal,
									   		   curDoc.getLong(curDoc.getColumnIndex("NumRegisto"))));
			}
			curDoc.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		db.close();
	}
	
	/**
	 * Works directly on m_recs rather than on a copy, so toggles in a row change the same objects
	 * that GravaRecibo later writes.
	 */
	public class DocAtribRecibosAdapter extends BaseAdapter
	{
		private Context m_ctx;
		private ArrayList<DocAtribRecibos> m_elements;
		
		public DocAtribRecibosAdapter(Context ctx, ArrayList<DocAtribRecibos> elements)
		{
			m_ctx = ctx;
			m_elements = elements;
		}
		
		public int getCount()
		{
			return m_elements.size();
		}

		public Object getItem(int position)
		{
			return m_elements.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			View rowLayout = convertView;
			
			final DocAtribRecibos t = m_elements.get(position);

			// Recycled rows are reused, so every value, listener and colour below must be set
			// again on each call.
			if (convertView == null)
			{
				LayoutInflater vi = (LayoutInflater)m_ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (bigscr){
					rowLayout = vi.inflate(R.layout.frmrecibosinslista_tab, null);
				}else{
					rowLayout = vi.inflate(R.layout.frmrecibosinslista, null);
				}
				rowLayout.setId(position);
			}
			
			// Row taps are given a listener that does nothing.
			rowLayout.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v){}
			});
			
			ToggleButton tog_pag = (ToggleButton)rowLayout.findViewById(R.id.lvwrecibosins_butpag);
			tog_pag.setChecked(t.Pagamento);
			tog_pag.setOnClickListener(new View.OnClickListener()
			{
				// Checking a row assigns its full balance and unchecking sets 0. The value label
				// is updated in place through the toggle's parent instead of refreshing the whole
				// list; if that lookup fails, the model is already changed but the label and the
				// total are not refreshed.
				public void onClick(View v)
				{
					ToggleButton tog = (ToggleButton)v;
					boolean isChecked = tog.isChecked();
					double valatrib = 0;
					
					if (isChecked)
					{
						valatrib = m_elements.get(position).Saldo;
					}
					
					m_elements.get(position).Valor = valatrib;
					m_elements.get(position).Pagamento = isChecked;
					
					ViewParent parent = v.getParent();
					try
					{
						View par = (View)parent;
				    	TextView valor = (TextView)par.findViewById(R.id.lvwrecibosins_valor);
				    	valor.setText(Funcoes.FDNum(valatrib, MainMod.Config_DecimaisGeral));

				    	CalculaTotalRecibo();
					}
					catch(Exception e)
					{
						// Não existe o par... Sair sem aplicar...
					}
				}
			});
			
			TextView tv_totdoc = (TextView)rowLayout.findViewById(R.id.lvwrecibosins_totdoc);
			tv_totdoc.setText(Funcoes.FDNum(t.TotDoc, MainMod.Config_DecimaisGeral));
			TextView tv_saldo = (TextView)rowLayout.findViewById(R.id.lvwrecibosins_saldo);
			tv_saldo.setText(Funcoes.FDNum(t.Saldo, MainMod.Config_DecimaisGeral));
			TextView tv_valor = (TextView)rowLayout.findViewById(R.id.lvwrecibosins_valor);
			tv_valor.setText(Funcoes.FDNum(t.Valor, MainMod.Config_DecimaisGeral));
			TextView tv_tipo = (TextView)rowLayout.findViewById(R.id.lvwrecibosins_tipo);
			tv_tipo.setText(t.Tipo);
			TextView tv_numero = (TextView)rowLayout.findViewById(R.id.lvwrecibosins_numero);
			tv_numero.setText(t.Numero);
			TextView tv_dtvenc = (TextView)rowLayout.findViewById(R.id.lvwrecibosins_dtvenc);
			tv_dtvenc.setText(Funcoes.gData(t.DtVenc));
			TextView tv_dtemi = (TextView)rowLayout.findViewById(R.id.lvwrecibosins_dtemi);
			tv_dtemi.setText(Funcoes.gData(t.DtEmi));
			
			// Opens the edit screen with this row's document serialized; the result comes back to
			// onActivityResult and is matched there by NumRegisto.
			ImageButton but = (ImageButton)rowLayout.findViewById(R.id.lvwrecibosins_butalt);
			but.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
			    	Bundle saco = new Bundle();
			    	saco.putSerializable("item", t);
			    	saco.putString("clicod", m_clicod);
			    	saco.putString("clidesc", m_clidesc);
			    	Intent recedit = new Intent(mctx, frmRecibosEdit.class);
			    	recedit.putExtras(saco);
			    	startActivityForResult(recedit, MainMod.FRMRECIBOSEDIT);
				}
			});
			
			LinearLayout lo = null;
			try
			{
				lo = (LinearLayout)rowLayout;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			if (lo != null)
			{
				int colordef = Color.LTGRAY;
				
				// Credit amounts are shown in red and all others in light grey. Both branches are
				// needed because a recycled row may still carry the other colour.
				if (t.Sinal < 0)
				{
					if (tv_totdoc.getCurrentTextColor() != Color.RED)
					{
						tv_totdoc.setTextColor(Color.RED);
						tv_saldo.setTextColor(Color.RED);
						tv_valor.setTextColor(Color.RED);
					}
				}
				else
				{
					if (tv_totdoc.getCurrentTextColor() != colordef)
					{
						tv_totdoc.setTextColor(colordef);
						tv_saldo.setTextColor(colordef);
						tv_valor.setTextColor(colordef);
					}
				}
			}
			return rowLayout;
		}
	}
}
