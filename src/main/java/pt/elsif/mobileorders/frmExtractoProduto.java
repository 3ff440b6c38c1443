/*
 * Lists a customer's product movement lines, optionally limited to one product code passed in the
 * extras. onCreate chooses the layout, colours the headers and reads the required customer and the
 * optional "produto". It then calls RefreshExtrato, which starts the load task. In the background
 * the task looks up the product description and builds a query on MovProduto joined to Produtos,
 * binding parameters that grow with the filter. It negates some stock quantities and fills
 * m_elements. onPostExecute attaches the adapter and labels the selection.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmExtractoProduto extends Activity{
	
	private Cliente mcli;
	/**
	 * An empty mpro means no product filter; mprodesc is filled by the background lookup and read
	 * in onPostExecute.
	 */
	private String mpro = "";
	private String mprodesc = "";
	private TextView lblCli;
	private TextView lblProSel;
	private ListView lvwExtractoPro;
	private ArrayList<DocMovPro> m_elements;
	private ExtractoProAdapter madapter;
	private Context mctx;
	private boolean bigscr=false;
	
	
	/**
	 * One product movement line; Quant already has the sign from AfectaStk, while price, bonus and
	 * discounts are kept as stored.
	 */
	private class DocMovPro{
    	public String Data = "";
    	public String Tipo = "";
    	public String Numero = "";
    	public String ProdutoCod = "";
    	public String ProdutoDesc = "";
    	public double Quant = 0;
    	public double Preco = 0;
    	public double Bonus = 0;
    	public double Desc1 = 0;
    	public double Desc2 = 0;
    	public double Desc3 = 0;

        public DocMovPro(String iData, String iTipo, String iNumero, String iProdutoCod, String iProdutoDesc, double iQuant, double iPreco, double iBonus, double iDesc1, double iDesc2, double iDesc3) {
    		Data = iData;
    		Tipo = iTipo;
        	Numero = iNumero;
        	ProdutoCod = iProdutoCod;
        	ProdutoDesc = iProdutoDesc;
        	Quant = iQuant;
        	Preco = iPreco;
        	Bonus = iBonus;
        	Desc1 = iDesc1;
        	Desc2 = iDesc2;
        	Desc3 = iDesc3;
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bigscr=Funcoes.IsBigDisplay(this);
		if (bigscr){
			setContentView(R.layout.frmextractoproduto_tab);
		}
		else{
			setContentView(R.layout.frmextractoproduto);
		}
		setTitle("Product Account Statement");
		mctx=this;
		
		// Some of these headers may exist in only one layout; SetCorCab ignores the nulls.
		TextView t; 
		t=(TextView)findViewById(R.id.lvwextpro_cabdata);
		SetCorCab(t);
		t=(TextView)findViewById(R.id.lvwextpro_cabtipo);
		SetCorCab(t);
		t=(TextView)findViewById(R.id.lvwextpro_cabnum);
		SetCorCab(t);
		t=(TextView)findViewById(R.id.lvwextpro_cabquant);
		SetCorCab(t);
		t=(TextView)findViewById(R.id.lvwextpro_cabpreco);
		SetCorCab(t);
		t=(TextView)findViewById(R.id.lvwextpro_cabbonus);
		SetCorCab(t);
		t=(TextView)findViewById(R.id.lvwextpro_cabdescproduto);
		SetCorCab(t);
		t=(TextView)findViewById(R.id.lvwextpro_cabdesc1);
		SetCorCab(t);
		t=(TextView)findViewById(R.id.lvwextpro_cabdesc2);
		SetCorCab(t);
		t=(TextView)findViewById(R.id.lvwextpro_cabdesc3);
		SetCorCab(t);
		t=(TextView)findViewById(R.id.lvwextpro_cabproduto);
		SetCorCab(t);


		lblCli=(TextView)findViewById(R.id.lblExtProCli);
		lblProSel=(TextView)findViewById(R.id.lblExtProSelProd);
		lvwExtractoPro=(ListView)findViewById(R.id.lvwextractopro);

		Bundle b=getIntent().getExtras();

		if(b.containsKey("cliente"))
			mcli=(Cliente)b.getSerializable("cliente");
		else{
			finish();
			return;
		}

		// mpro is reset so that a missing "produto" extra means every product of the customer is
		// listed.
		mpro = "";
		if (b.containsKey("produto"))
			mpro = b.getString("produto");

		lblCli.setText(mcli.Codigo + "\r\n" + mcli.Descricao);
		RefreshExtrato();
	}

	/**
	 * Each call starts a fresh task that replaces madapter and m_elements with newly loaded data.
	 */
	private void RefreshExtrato(){
		new LoadExtractoClass().execute((Void) null);
	}
	
	/**
	 * These overrides only call the Activity versions, so the screen adds no menu items or saved
	 * state of its own.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void SetCorCab(TextView cab){
		if (cab!=null){
			cab.setBackgroundColor(Color.LTGRAY);
			cab.setTextColor(Color.BLACK);
		}
	}
	
	private class ExtractoProAdapter extends BaseAdapter{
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
			View rowLayout = convertView;
			DocMovPro t = m_elements.get(position);
			// Rows are inflated only when the list offers no recycled view to refill.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(bigscr){
					rowLayout = vi.inflate(R.layout.frmextractoprodutolista_tab, null);
				}
				else{
					rowLayout = vi.inflate(R.layout.frmextractoprodutolista, null);
				}
			}

			TextView tvData=(TextView)rowLayout.findViewById(R.id.lvwextpro_data);
			tvData.setText(Funcoes.gData(t.Data));
			TextView tvTipo=(TextView)rowLayout.findViewById(R.id.lvwextpro_tipo);
			// The type column shows just the first three characters of Tipo, for example "FAT"
			// from "FATURA".
			tvTipo.setText(t.Tipo.substring(0, 3));
			TextView tvNum=(TextView)rowLayout.findViewById(R.id.lvwextpro_num);
			tvNum.setText(t.Numero);
			TextView tvQty=(TextView)rowLayout.findViewById(R.id.lvwextpro_quant);
			tvQty.setText(Funcoes.FDNum(t.Quant, MainMod.Config_DecimaisQuantidade));
			TextView tvPreco=(TextView)rowLayout.findViewById(R.id.lvwextpro_preco);
			tvPreco.setText(Funcoes.FDNum(t.Preco, MainMod.Config_DecimaisPreco));
			TextView tvBonus=(TextView)rowLayout.findViewById(R.id.lvwextpro_bonus);
			// Bonus is shown with no decimals, while quantity, price and discounts use their own
			// configured decimal counts.
			tvBonus.setText(Funcoes.FDNum(t.Bonus, 0));
			// The product description and code views are null-checked because the row layout in
			// use may not contain them.
			TextView tvPro=(TextView)rowLayout.findViewById(R.id.lvwextpro_descproduto);
			if (tvPro != null)
				tvPro.setText(t.ProdutoDesc);
			TextView tvDesc1=(TextView)rowLayout.findViewById(R.id.lvwextpro_desc1);
			tvDesc1.setText(Funcoes.FDNum(t.Desc1, MainMod.Config_DecimaisGeral));
			TextView tvDesc2=(TextView)rowLayout.findViewById(R.id.lvwextpro_desc2);
			tvDesc2.setText(Funcoes.FDNum(t.Desc2, MainMod.Config_DecimaisGeral));
			TextView tvDesc3=(TextView)rowLayout.findViewById(R.id.lvwextpro_desc3);
			tvDesc3.setText(Funcoes.FDNum(t.Desc3, MainMod.Config_DecimaisGeral));
			TextView tvProCod=(TextView)rowLayout.findViewById(R.id.lvwextpro_produto);
			if (tvProCod!=null)
				tvProCod.setText(t.ProdutoCod);

			return rowLayout;
		}
	}
	
	private class LoadExtractoClass extends AsyncTask<Void, Void, Void>{
		private ProgressDialog pgdial;
		@Override protected Void doInBackground(Void... params) {
			LoadExtracto();
			return null;
		}

		@Override protected void onPostExecute(Void result) {
			lvwExtractoPro.setAdapter(madapter);
			pgdial.dismiss();
			// With a filter the label reads like "Widget (P01)"; if the code had no row in
			// Produtos, mprodesc stays "" and only " (P01)" follows.
			if (!"".equals(mpro))
				lblProSel.setText(mprodesc + " (" + mpro + ")");
			else
				lblProSel.setText("All Products");
			super.onPostExecute(result);
		}

		@Override protected void onPreExecute() {
			pgdial = ProgressDialog.show(mctx,"Please stand by...", "Loading Documents", true);
			super.onPreExecute();
		}

		private void LoadExtracto(){
			madapter=new ExtractoProAdapter();
			m_elements=new ArrayList<DocMovPro>();
			DB_Empresa db=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
			try {
				db.open();
			    // Looks up the description of the filter product; with no filter or no match no
			    // row comes back and mprodesc keeps its value.
			    Cursor curpro = db.Database().rawQuery("Select Descricao from Produtos Where Codigo=?", new String[]{mpro});
		        if (curpro.moveToNext()){
		        	mprodesc = curpro.getString(curpro.getColumnIndex("Descricao"));
		        }
				curpro.close();
				
				// Holds the bound values in the order of the ? placeholders: customer first, then
				// the product when filtered, e.g. [customer, "P01"].
				ArrayList<String> where = new ArrayList<String>();
				
				// The left outer join keeps movements whose product is missing from Produtos, and
				// IfNull gives those an empty description instead of null.
				String sql = "SELECT MovProduto.Data, MovProduto.Tipo, MovProduto.Numero, MovProduto.Produto, IfNull(Produtos.Descricao,'') as ProdutoDesc, MovProduto.AfectaStk, MovProduto.Quantidade, MovProduto.Preco, MovProduto.Desconto1, MovProduto.Desconto2, MovProduto.Desconto3, MovProduto.Bonus from MovProduto";
				sql += " Left Outer Join Produtos on Produtos.Codigo = MovProduto.Produto";
				sql += " Where MovProduto.Cliente =? ";

				where.add(mcli.Codigo);
				// Optional filter on a single product
				if(mpro.trim().length() > 0){
					// The filter is added only when mpro has non-blank characters, so a code of
					// spaces lists all products.
					sql += " and MovProduto.Produto=?";
					where.add(mpro);
				}
				
				sql += "Order By MovProduto.Data, MovProduto.Tipo, MovProduto.Numero ";
				
				String[] WhereS = where.toArray(new String[where.size()]);
				
				Cursor cur = db.Database().rawQuery(sql,WhereS);
				while (cur.moveToNext()){
					double quant = cur.getDouble(cur.getColumnIndex("Quantidade"));
		        	String afecta = cur.getString(cur.getColumnIndex("AfectaStk"));
		        	// Movements of kind "S-" or "E+" are shown negative: quantity 5 with AfectaStk
		        	// "S-" appears as -5.
		        	if (afecta.equals("S-") || afecta.equals("E+")){
		        		quant = quant*-1;
		        	}
		        	
		        	DocMovPro doc = new DocMovPro(cur.getString(cur.getColumnIndex("Data")),cur.getString(cur.getColumnIndex("Tipo")),
		        									cur.getString(cur.getColumnIndex("Numero")),cur.getString(cur.getColumnIndex("Produto")),
		        									cur.getString(cur.getColumnIndex("ProdutoDesc")),
		        									quant,cur.getDouble(cur.getColumnIndex("Preco")),
		        									cur.getDouble(cur.getColumnIndex("Bonus")),cur.getDouble(cur.getColumnIndex("Desconto1")),
		        									cur.getDouble(cur.getColumnIndex("Desconto2")),cur.getDouble(cur.getColumnIndex("Desconto3")));
		        	m_elements.add(doc);
		        }
		        cur.close();
		        db.close();
			}
			catch (SQLiteException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}   	 
		}
	}
}
