/*
 * Shows one client's order lines in a list and lets the user add products to it by typing a code,
 * scanning a barcode or picking from an A to Z list. onCreate reads the client from the launching
 * intent and starts LoadProdutos. LoadProdutos reads the client's Movimentos rows joined to
 * Produtos on a worker thread, then swaps them into mrecs and binds the adapter. actProduto looks
 * a code up in Produtos and either marks the matching line in mrecs or writes a new entry through
 * EncomendasIO and appends it. Row buttons change quantity, unit and details, writing each change
 * through EncomendasIO and updating mrecs in place.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

/**
 * Expects a Serializable Cliente under "cliente", as getBaseIntent supplies. Without one the list
 * stays empty, and actProduto only shows the product description or the not-found message.
 */
public class frmProdutosScanner extends Activity {
	ImageButton butValidate;
	/**
	 * Set once in onCreate from Funcoes.IsBigDisplay. It picks the tablet or phone layout for both
	 * the screen and each list row.
	 */
	private boolean isBigDisplay = false;
	private Context mctx;
	private Cliente mcliente;
	private EditText txtProduto;
	private TextView lblProdutoDesc;
	private ListView lvwEncomenda;
	/**
	 * Order lines shown by the adapter. It is null until the first LoadProdutos finishes and is
	 * replaced by a new list on each reload. Row positions index into it, so Select flags and
	 * in-place edits act on this exact list.
	 */
	private ArrayList<EncomendaLinha> mrecs;
	/**
	 * Created in the first onPostExecute and reused on later reloads, so its receiver is
	 * registered once. onBackPressed unregisters it.
	 */
	private ProdutosScannerAdapter madapter;
	
	/**
	 * Builds the intent that opens this screen for a client, packing it under the "cliente" key
	 * that onCreate reads back.
	 */
	public static Intent getBaseIntent(Context ctx, Cliente cli)
	{
		Intent ret = new Intent(ctx,frmProdutosScanner.class);
		Bundle bun = new Bundle();
		bun.putSerializable("cliente", cli);
		ret.putExtras(bun);
		return ret;
	}
	
	/**
	 * Picks the layout, colours the column headers, wires the product field and buttons, reads the
	 * client and starts the first load. The client is read before refreshListview because
	 * LoadProdutos reads mcliente on its worker thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isBigDisplay=Funcoes.IsBigDisplay(this);
		
		mctx = this;
		
		if (isBigDisplay)
		{		
			setContentView(R.layout.frmprodutosscanner_tab);
			
		} else {
			
			setContentView(R.layout.frmprodutosscanner);
		}
		
		Funcoes.SetCorCab(this,R.id.prodscanner_cabcodigo);
		Funcoes.SetCorCab(this,R.id.prodscanner_cabd1);
		Funcoes.SetCorCab(this,R.id.prodscanner_cabd2);
		Funcoes.SetCorCab(this,R.id.prodscanner_cabd3);
		Funcoes.SetCorCab(this,R.id.prodscanner_cabdataentrega);
		Funcoes.SetCorCab(this,R.id.prodscanner_cabdescricao);
		Funcoes.SetCorCab(this,R.id.prodscanner_cabobs);
		Funcoes.SetCorCab(this,R.id.prodscanner_cabpreco);
		
			// The product field reaches actProduto in four ways: the Enter key, losing focus, the
			// validate button, and a scan started by a long press, which ends in a programmatic
			// click on that button.
			txtProduto = (EditText)findViewById(R.id.prodscanner_txtProduto);
			lblProdutoDesc=(TextView)findViewById(R.id.prodscanner_lblProdutoDesc);
			lvwEncomenda=(ListView)findViewById(R.id.prodscanner_lvwEncomenda);

			// Olhar para tecla "ENTER"
			txtProduto.setOnKeyListener(new View.OnKeyListener(){

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Enter key. Returning false lets the key keep its normal handling.
					if(keyCode == KeyEvent.KEYCODE_ENTER) 
						actProduto(); 
					return false;
				}
			});
			
			// Olhar se perde o focus
			txtProduto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Leaving the field also validates, so a typed code is processed even if the
					// user just taps elsewhere. actProduto clears the field, so a later pass finds
					// it empty and does nothing.
					if (!hasFocus)
						 actProduto();
				}
			});
			
			// Teclado desactivado; ao tocar, activa o teclado
			txtProduto.setInputType(InputType.TYPE_NULL);
			// TYPE_NULL keeps the soft keyboard closed. The first touch switches to plain text
			// without suggestions and consumes that touch; later touches return false and get the
			// default handling.
			txtProduto.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret=false; 
					if (txtProduto.isEnabled())
					{
						if (txtProduto.getInputType()==InputType.TYPE_NULL)
						{
							txtProduto.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
							ret=true;
						}
					}
					return ret;
				}
			});
			
			// Scan de codigos
			txtProduto.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// A scan starts only when the field is empty, so a long press on typed text
					// keeps the field's default long-press behaviour. The scan result arrives in
					// onActivityResult.
					if (txtProduto.getText().toString().trim().length()==0)
					{
						//capturar codigo de barras
						IntentIntegrator scanIntegrator = new IntentIntegrator((Activity)mctx);
						scanIntegrator.initiateScan();
					}
					return false;
				}
			});
				
		// Validar
		butValidate = (ImageButton)findViewById(R.id.prodscanner_butValidar);
		butValidate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				actProduto();
			}
		});
		butValidate.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mctx,"Validate the inserted Code", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		
		// Procurar Produto
		ImageButton butProduto = (ImageButton)findViewById(R.id.prodscanner_butProduto);
		// Opens the A to Z product list for the current client. When that screen returns,
		// onActivityResult reloads the list.
		butProduto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//mostar lista de produtos por "A a Z"
				Intent i = new Intent(mctx,frmProdutosAZ.class);
				Bundle saco = new Bundle();
				saco.putSerializable("cliente", mcliente);
				i.putExtras(saco);
				startActivityForResult(i, MainMod.FRMPRODUTOSAZ);
				
			}
		});
		butProduto.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mctx,"A to Z Product Search", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		
		// cliente
		Intent intent = getIntent();
		// A missing extras bundle or a missing key leaves mcliente null.
		Bundle saco = intent.getExtras();
		if (saco!=null)
		{
			if (saco.containsKey("cliente"))
				mcliente=(Cliente)saco.getSerializable("cliente");
		}
		
		refreshListview();
	}

	/**
	 * Handles both scanner results and returns from frmProdutosAZ. parseActivityResult returns
	 * null for request codes that are not the scanner's, so only scans fill the field and press
	 * validate. A cancelled scan gives null contents, which leaves the field empty, so validation
	 * does nothing. Exceptions are printed and ignored so that the full reload at the end always
	 * runs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		try
		{
			IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode,resultCode,data);
			if (scanningResult != null) {
				String scanContent = scanningResult.getContents();
				txtProduto.setText(scanContent);
				txtProduto.requestFocus();
				butValidate.performClick();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		refreshListview();
	}

	/**
	 * The adapter registers its receiver on this activity's context, so leaving with Back
	 * unregisters it after super has finished the activity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (madapter!=null)
		{
			madapter.UnregisterRec();
		}
	}
	
	//--------------------------------------------------------------
	// refresh lista ----------------------------------------------
	//--------------------------------------------------------------
	
	private void refreshListview()
	{
		new LoadProdutos().execute();
	}

	//limpa a selecção de todas as linhas da encomenda [Select=0]
	private void ClearSel()
	{
		for (EncomendaLinha e:mrecs)
		{
			e.Select=0;
		}
		
	}
	//--------------------------------------------------------------
	// Actualizar produto -----------------------------------------
	//--------------------------------------------------------------
	private void actProduto()
	{
		// alterar para titulo do produto caso seja da encomenda
			String procod = txtProduto.getText().toString();
			// Line breaks, such as those from an Enter key press, would otherwise become part of
			// the LIKE pattern.
			procod=procod.replace("\r", "");
			procod=procod.replace("\n", "");
			String profind="";			
			if (procod.trim().length()!=0)
			{
				DB_Empresa db =  new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				db.open();
				// The code is wrapped in % on both sides, so typing 45 matches a product coded
				// 12345 as well as one coded 4500, whichever the query returns first.
				Cursor cProd = db.Database().rawQuery("Select Codigo, Descricao from Produtos Where Codigo Like ?", new String[] {"%" +procod+ "%"});
				if (cProd.moveToNext())
				{
					profind=cProd.getString(cProd.getColumnIndex("Codigo"));
					lblProdutoDesc.setTextColor(Color.GREEN);
					lblProdutoDesc.setText(cProd.getString(cProd.getColumnIndex("Descricao")));
					
				} else {
					lblProdutoDesc.setTextColor(Color.RED);
					lblProdutoDesc.setText("Product not found!");
				}
				cProd.close();
				// Cleared before the order handling. The focus-loss listener therefore finds
				// nothing left to validate.
				txtProduto.setText("");
				
				//se existe cliente e o produto foi encontrado, entao prossegue
				if (mcliente!=null && profind.length()!=0)
				{
					//verifica se é um produto e define o encomendalina[Selected=0 ou 1]
					ClearSel();
					// Compares exactly with the code that came from Produtos. The first line for
					// that product is marked and scrolled to, and the method returns without
					// writing to the order.
					for (int i=0;i<mrecs.size();i++)							
					{
						EncomendaLinha enc = mrecs.get(i);
						if (enc.Produto.equals(profind))
						{
							//posicao do produto da linha da encomenda
							mrecs.get(i).Select=1;
							lvwEncomenda.setSelection(i);
							madapter.notifyDataSetChanged();
							db.close();
							return;
						}
					}
					
					//nao encontrou no recs
					EncomendasIO enc= new EncomendasIO(mctx);
					// Passes quantity 1.0 for this client and product to
					// EncomendasIO.ActualizaEncomenda. The query below then reads the stored row,
					// so the appended line carries the database values such as NumRegisto and
					// price.
					enc.ActualizaEncomenda(mcliente.getCodigo(), profind, 1.0);
					
					EncomendaLinha linha;
					StringBuilder sql = new StringBuilder();
					sql.append("Select  Movimentos.*,  Produtos.Descricao as ProdutoDescricao ");
					sql.append("from Movimentos ");
					sql.append("INNER JOIN Produtos on Produtos.Codigo=Movimentos.Produto ");
					sql.append("where Movimentos.Cliente=? and Movimentos.Produto=?");
					Cursor c = db.Database().rawQuery(sql.toString(), new String[] {mcliente.getCodigo(),profind});
					// Only the first row for this client and product is read. If the write left
					// none, nothing is appended and the list is unchanged.
					if (c.moveToNext())
					{
						linha = new EncomendaLinha();	

						linha.NumRegisto=c.getInt(c.getColumnIndex("NumRegisto"));
						linha.Proveniencia=c.getInt(c.getColumnIndex("Proveniencia"));
						linha.Cliente=c.getString(c.getColumnIndex("Cliente"));
						linha.Produto=c.getString(c.getColumnIndex("Produto"));
						linha.ProdutoDescricao=c.getString(c.getColumnIndex("ProdutoDescricao"));
						linha.Data=c.getString(c.getColumnIndex("Data"));
						linha.Hora=c.getString(c.getColumnIndex("Hora"));
						linha.Quantidade=c.getDouble(c.getColumnIndex("Quantidade"));
						linha.Preco=c.getDouble(c.getColumnIndex("Preco"));
						linha.Desconto1=c.getDouble(c.getColumnIndex("Desconto1"));
						linha.Desconto2=c.getDouble(c.getColumnIndex("Desconto2"));
						linha.Desconto3=c.getDouble(c.getColumnIndex("Desconto3"));
						linha.Promo=c.getString(c.getColumnIndex("Promo"));
						linha.Obs=c.getString(c.getColumnIndex("Obs"));
						linha.ObsGeral=c.getString(c.getColumnIndex("ObsGeral"));
						linha.EnviadoECN=c.getString(c.getColumnIndex("EnviadoECN"));
						linha.UnidadePos=c.getInt(c.getColumnIndex("UnidadePos"));
						linha.Unidade=c.getString(c.getColumnIndex("Unidade"));
						linha.DataEntrega=c.getString(c.getColumnIndex("DataEntrega"));
						linha.Promocao=c.getString(c.getColumnIndex("Promocao"));
						linha.Select=1;

						// Appended at the end, outside the description order LoadProdutos uses,
						// until the next reload sorts it in.
						mrecs.add(linha);						
						madapter.notifyDataSetChanged();
						
						// Positions the list at the second-to-last line so the new last line is in
						// view. For example, with 5 lines the new one is index 4 and the list
						// moves to index 3. With a single line no scroll happens.
						if (mrecs.size()>1)
						{
							lvwEncomenda.setSelection(mrecs.size()-2);
						}
					
					}
					c.close();
					db.close();
				} else {
					db.close();
				}
			}
	}

	/**
	 * doInBackground runs on a worker thread, while onPreExecute and onPostExecute run on the UI
	 * thread. The dialog and the swap of mrecs therefore happen only on the UI thread.
	 */
	private class LoadProdutos extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog pgdial;
		private ArrayList<EncomendaLinha> loaded;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A iniciar caixa de dialogo
			pgdial = ProgressDialog.show(mctx, "Please stand by...", "Loading Order", true);
		}

		@Override
		protected Void doInBackground(Void... params) {

			EncomendaLinha enc;
			// A fresh list replaces the old one, so every Select flag is reset on each reload.
			// Without a client the list stays empty. It is filled apart and handed to the list
			// in onPostExecute, so the list on screen never changes under the UI thread.
			loaded = new ArrayList<EncomendaLinha>();

			if (mcliente != null) {
				DB_Empresa db =  new DB_Empresa(mctx, MainMod.DB_EmpresaName);
				db.open();
				try
				{
					StringBuilder sql = new StringBuilder();
					sql.append("Select  Movimentos.*,  Produtos.Descricao as ProdutoDescricao ");
					sql.append("from Movimentos ");
					sql.append("INNER JOIN Produtos on Produtos.Codigo=Movimentos.Produto ");
					// Ordered by product description. This is the order rows keep until actProduto
					// appends a new line at the end.
					sql.append("where Cliente=? Order by Produtos.Descricao ;");
					String[] arg = new String[] {mcliente.Codigo};
					Cursor c = db.Database().rawQuery(sql.toString(), arg);
					while (c.moveToNext())
					{
						enc = new EncomendaLinha();				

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

						loaded.add(enc);						
					}
					c.close();
				}
				catch (Exception ex) { ex.printStackTrace(); }
				db.close();
			}

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {			
			super.onPostExecute(result);
			// Swapping the list and then setting the adapter again makes the ListView re-read
			// getCount and every row from the new list.
			mrecs = loaded;
			if(madapter == null) {
				madapter = new ProdutosScannerAdapter();
			}
			lvwEncomenda.setAdapter(madapter);

			pgdial.dismiss();
		}
	}

	//--------------------------------------------------------------
	// ProdutosScannerAdapter -------------------------------------
	//--------------------------------------------------------------
	private class ProdutosScannerAdapter extends BaseAdapter
	{
		/**
		 * Units the unit cell cycles through. UnidadePos stores the index of the current one.
		 */
		private ArrayList<String> m_listaunidades; //ArrayList usado somente para as unidades
		private Receiver rec;

		public ProdutosScannerAdapter()
		{
			// Carregar as listas das unidades
			m_listaunidades = Funcoes.Lista2ArrayList(" ;UN;KG;Liters;Meters;Boxes;");			
			//Registar recebimento na lista após ter feito alteração na encomenda
			IntentFilter filter = new IntentFilter("pt.elsif.wencodroid.produtoslistaeditar");
			rec = new Receiver();
			// From Android 13 the receiver is registered as not exported, before it with the
			// manifest's signature permission, so only broadcasts from this app reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				mctx.registerReceiver(rec, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mctx.registerReceiver(rec, filter, "pt.elsif.mobileorders.permission.LINE_EDIT", null);
			}

		}

		/**
		 * unregisterReceiver throws IllegalArgumentException for a receiver that is not
		 * registered; it is swallowed here, so a repeated call is harmless.
		 */
		public void UnregisterRec()
		{
			try
			{
				mctx.unregisterReceiver(rec);
			} catch (Exception e) {}
		}

		public int getCount() {
			return mrecs.size();
		}

		public Object getItem(int position) {
			return mrecs.get(position);
		}

		public long getItemId(int position) {
			return mrecs.get(position).NumRegisto;
		}
		
		/**
		 * Rows are reused: the layout is inflated only when convertView is null, but every field,
		 * listener and the background are set again on each call. A recycled row therefore never
		 * keeps an old line's values or handlers. The listeners capture colpos and t for this
		 * binding only.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final int colpos=position;
			final EncomendaLinha t = mrecs.get(position);
			
			View rowLayout = convertView;
			if (convertView ==null)
			{
				LayoutInflater vi = (LayoutInflater)mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
				
				if (isBigDisplay)
					rowLayout = vi.inflate(R.layout.frmprodutosscannerlista_tab, null);
				else
					rowLayout = vi.inflate(R.layout.frmprodutosscannerlista, null);
				
				// The id is set only on inflation, so a recycled row keeps the NumRegisto of the
				// line it was first created for.
				rowLayout.setId(t.NumRegisto);
			}

			// B1- Codigo 
			TextView tv_codigo = (TextView)rowLayout.findViewById(R.id.produtosscanner_codigo);
			tv_codigo.setText(t.Produto);

			// B2- Descricao
			TextView tv_descricao = (TextView)rowLayout.findViewById(R.id.produtosscanner_descricao);
			tv_descricao.setText(t.ProdutoDescricao);

			// B3- Preco
			final TextView tv_preco = (TextView)rowLayout.findViewById(R.id.produtosscanner_preco);
			tv_preco.setTextSize(20);
			tv_preco.setText("$"+Funcoes.FDNum(t.Preco, MainMod.Config_DecimaisPreco));

			// D1
			final TextView tv_d1 = (TextView)rowLayout.findViewById(R.id.produtosscanner_d1);
			tv_d1.setText(Funcoes.FDNum(t.Desconto1, 2)+"%");

			// D2
			final TextView tv_d2 = (TextView)rowLayout.findViewById(R.id.produtosscanner_d2);
			tv_d2.setText(Funcoes.FDNum(t.Desconto2, 2)+"%");

			// D3
			final TextView tv_d3 = (TextView)rowLayout.findViewById(R.id.produtosscanner_d3);
			tv_d3.setText(Funcoes.FDNum(t.Desconto3, 2)+"%");

			// B6-Quantidade
			final TextView tv_Quantidade = (TextView)rowLayout.findViewById(R.id.produtosscanner_quantidade);
			tv_Quantidade.setTextColor(Color.YELLOW);
			tv_Quantidade.setTextSize(20);
			tv_Quantidade.setText(Funcoes.FDNum(t.Quantidade, MainMod.Config_DecimaisQuantidade));

			// B6- OBS
			final TextView tv_obs = (TextView)rowLayout.findViewById(R.id.produtosscanner_obs);
			tv_obs.setText(t.Obs);

			// B7-Data Entrega
			final TextView tv_dataentrega=(TextView)rowLayout.findViewById(R.id.produtosscanner_dataentrega);
			tv_dataentrega.setText(Funcoes.gData(t.DataEntrega));

			// B8 - unidades 
			final TextView tv_unidades = (TextView)rowLayout.findViewById(R.id.produtosscanner_unidades);
			tv_unidades.setBackgroundColor(Color.LTGRAY);
			tv_unidades.setTextColor(Color.RED);
			tv_unidades.setHeight(32);
			// A null unit is stored back as empty, so the click handler below treats it as no
			// unit.
			if (t.Unidade==null) t.Unidade="";
			tv_unidades.setText(t.Unidade);
			// Only lines with a non-zero quantity change unit. An empty unit starts at index 0;
			// otherwise the index goes up by one. Past the end of the list the unit becomes
			// "unidades" with index -1, so the next click starts again at 0. For example,
			// UnidadePos 2 becomes 3 and takes entry 3 if the list has more than 3 entries. The
			// new index and text are saved with ActualizaUNIEncomenda.
			tv_unidades.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//tratar qualquer produto que tenha uma quantidade diferente de zero
					if (t.Quantidade!=0)
					{
						int unidadepos = t.UnidadePos;
						String unidade = t.Unidade;
						if (unidade==null) unidade="";
						if (unidade.length()==0) unidadepos=-1;
						unidadepos++;
						if (m_listaunidades.size()>unidadepos)
						{
							unidade = m_listaunidades.get(unidadepos);
							tv_unidades.setText(unidade);
							t.UnidadePos=unidadepos;
							t.Unidade=unidade;
						}
						else
						{
							unidadepos=-1;
							unidade="unidades";
							tv_unidades.setText(unidade);
							t.UnidadePos=unidadepos;							
							t.Unidade=unidade;
						}
						//actualizar db
						EncomendasIO enc = new EncomendasIO(mctx);
						enc.ActualizaUNIEncomenda(mcliente.getCodigo(), t.Produto, unidadepos,unidade);
					}
				}
			});

			// B9- Editar registo
			ImageButton butEdit = (ImageButton)rowLayout.findViewById(R.id.produtosscanner_editar);
			butEdit.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Toast.makeText(mctx,"Edit product details", Toast.LENGTH_SHORT).show();
					return false;
				}
			});
			butEdit.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					//definir contexto para executar startactivity
					final Context ctx= v.getContext();

					//Registar recebimento na lista após ter feito alteração na encomenda
					rec.setOnReciveListener(new Receiver.onDataReceived() {

						@Override
						public void onReceived(Intent i) {
							// A chegar do ecrã de edicao
							EncomendaLinha encomenda = (EncomendaLinha) i.getSerializableExtra("encomendalinha");
							// The edited line must come back with a ColPos inside mrecs; anything
							// else is ignored before any write.
							if ((encomenda == null)||(encomenda.ColPos < 0)||(encomenda.ColPos >= mrecs.size())) return;

							// Primeiro trata da encomenda e depois trata da lista
							EncomendasIO enc = new EncomendasIO(ctx);
							int refresh = enc.ActualizaEncomendaManual(mcliente.getCodigo(),encomenda.Produto,
									encomenda.Quantidade,encomenda.Preco,encomenda.Desconto1,encomenda.Desconto2,
									encomenda.Desconto3);
							enc.ActualizaOBSEncomenda(mcliente.getCodigo(), encomenda.Produto,encomenda.Obs);

							//recarregar registo na lista
							mrecs.get(encomenda.ColPos).Quantidade=encomenda.Quantidade;
							mrecs.get(encomenda.ColPos).Desconto1=encomenda.Desconto1;
							mrecs.get(encomenda.ColPos).Desconto2=encomenda.Desconto2;
							mrecs.get(encomenda.ColPos).Desconto3=encomenda.Desconto3;
							mrecs.get(encomenda.ColPos).Preco=encomenda.Preco;
							mrecs.get(encomenda.ColPos).Obs=encomenda.Obs;

							tv_Quantidade.setText(Funcoes.FDNum(encomenda.Quantidade, MainMod.Config_DecimaisQuantidade)); //quantidade
							tv_preco.setText(Funcoes.FDNum(encomenda.Preco, MainMod.Config_DecimaisPreco)+"\u20AC"); //preco
							tv_d1.setText(Funcoes.FDNum(encomenda.Desconto1, 2)+"%");//desconto1
							tv_d2.setText(Funcoes.FDNum(encomenda.Desconto2, 2)+"%");//desconto2
							tv_d3.setText(Funcoes.FDNum(encomenda.Desconto3, 2)+"%");//desconto3
							tv_dataentrega.setText(Funcoes.gData(encomenda.DataEntrega)); //entrega
							tv_obs.setText(encomenda.Obs); //obs

							// 1 sets the delivery date on the pressed row's line only, 2 on every
							// line, and 3 only on lines with no date yet. Any other value leaves
							// dates alone. These changes live only in memory; other rows show them
							// when notifyDataSetChanged redraws the list.
							int dataentrega_op=i.getExtras().getInt("dataentrega_op");
							if (dataentrega_op==1)
							{
								//racalcular data de entrega por item
								mrecs.get(colpos).DataEntrega=encomenda.DataEntrega; 				

							} else if (dataentrega_op==2) {
								//tudo vai ser alterado
								for (EncomendaLinha lin:mrecs)
								{
									lin.DataEntrega=encomenda.DataEntrega;
								}

							} else if (dataentrega_op==3) {
								for (EncomendaLinha lin:mrecs)
								{
									if (lin.DataEntrega==null || lin.DataEntrega.length()==0)
										lin.DataEntrega=encomenda.DataEntrega;
								}
							}

							if (refresh==1) //apagou este registo
							{
								mrecs.remove(colpos);
							}
							notifyDataSetChanged();
						}
					});

					// Started with startActivity, not for a result, so the edit comes back through
					// the receiver listener set above and not through onActivityResult.
					Intent i = new Intent(ctx, frmProdutosListaEditar.class);
					Bundle saco = new Bundle();
					saco.putString("FormOrigem", "Encomenda"); //quando vier do frmprodutoslistaeditar, saber origem
					saco.putSerializable("encomendalinha", t);
					saco.putSerializable("cliente", mcliente);
					i.putExtras(saco);
					ctx.startActivity(i);
				}
			});

			// B10 PRODUTO + 1
			ImageButton butMais = (ImageButton)rowLayout.findViewById(R.id.produtosscanner_mais);
			butMais.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					Toast.makeText(mctx,"Increase by 1 the ordered quantity of the product",Toast.LENGTH_SHORT).show();
					return false;
				}
			});
			butMais.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Memory and the display change before the write. If ActualizaEncomenda
					// returns 1, the line is dropped from the list.
					t.Quantidade=t.Quantidade+1;
					tv_Quantidade.setText(Funcoes.FDNum(t.Quantidade, MainMod.Config_DecimaisQuantidade));
					EncomendasIO enc = new EncomendasIO(mctx);
					if (enc.ActualizaEncomenda(mcliente.getCodigo(),t.Produto,t.Quantidade)==1)
					{ 
						mrecs.remove(colpos);
						notifyDataSetChanged();
					}
				}
			});

			// B11 PRODUTO - 1
			ImageButton butMenos = (ImageButton)rowLayout.findViewById(R.id.produtosscanner_menos);
			butMenos.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					Toast.makeText(mctx,"Decrease by 1 the ordered quantity of the product",Toast.LENGTH_LONG).show();
					return false;
				}
			});
			butMenos.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					//tratar qualquer produto que tenha uma quantidade ainda superior a zero
					if (t.Quantidade>0){
						if (t.Quantidade>1)
						{
							t.Quantidade=t.Quantidade-1;
							tv_Quantidade.setText(Funcoes.FDNum(t.Quantidade, MainMod.Config_DecimaisQuantidade));
							//actualizar db
							EncomendasIO enc = new EncomendasIO(mctx);
							if (enc.ActualizaEncomenda(mcliente.getCodigo(),t.Produto,t.Quantidade)==1)
							{
								//remover da lista
								mrecs.remove(colpos);
								notifyDataSetChanged();
							}
						} else {
							//validacao...
							Alert al = new Alert(mctx);
							al.ShowOkCancelAlert("Zero quantity:", "Do you wish to delete this line?");
							al.setOnRetAlertListener(new Alert.RetAlertListener() {
								
								@Override
								public void RetAlert(Context ctx, int Button, String chave, String itemtexto,
										String listaselecteditems) {
									// Only Button1 deletes; any other answer leaves the line and
									// the database untouched.
									if (Button==Alert.Button1) {
										//Apagar registo
										t.Quantidade=0;
										tv_Quantidade.setText(Funcoes.FDNum(t.Quantidade, MainMod.Config_DecimaisQuantidade));
										//actualizar db
										EncomendasIO enc = new EncomendasIO(mctx);
										int refresh = enc.ActualizaEncomenda(mcliente.getCodigo(),t.Produto,t.Quantidade);
										if (refresh==1)
										{
											mrecs.remove(colpos);
											notifyDataSetChanged();
										}												
									}
								}
							});
						}
					}
				}
			});

			// Actualizar fundo
			if (t.Select==1)
			{
				rowLayout.setBackgroundColor(Color.BLUE);
			} else {
				rowLayout.setBackgroundColor(Color.TRANSPARENT);
			}

			return rowLayout;
		}
		
	}

}
