/*
 * Shows a scrollable list of products that a salesperson can add to a customer's order, with
 * price, three discounts, quantity, unit and notes per row. onCreate reads the intent extras and,
 * when a customer is given, reloads that customer's saved order. It then runs backgroundtask,
 * whose doInBackground picks one loader by list type; the loader rebuilds m_tabela from DB_Empresa
 * and overlays values from matching order lines. onPostExecute binds ProdutosListaAdapter to that
 * list. The adapter saves quantity and unit changes through EncomendasIO, opens
 * frmProdutosListaEditar, and gets the edited line back through a broadcast receiver that finish
 * and onBackPressed unregister.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class frmProdutosLista extends Activity {

	/**
	 * Stays null until backgroundtask.onPostExecute runs, which is why finish and onBackPressed
	 * check it before unregistering.
	 */
	private ProdutosListaAdapter m_adapter;
	/**
	 * Each loader replaces this list from the worker thread, and the adapter is then built on the
	 * UI thread over this same list object.
	 */
	ArrayList<Produto> m_tabela;
	Context ctx;
	String Resultado;
	ListView m_listview;
	Cliente m_cliente;
	/**
	 * Chooses the tablet layouts both for the activity and for every list row in getView.
	 */
	private boolean bigscr;
	Activity m_formbase;
	Encomenda m_encomenda;
	String m_tipolista="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx=this;
		bigscr=Funcoes.IsBigDisplay(this);
		m_formbase=this;

		if (bigscr == true)
		{
			setContentView(R.layout.frmprodutoslista_tab);
		}
		else
		{
			setContentView(R.layout.frmprodutoslista);
		}

		// Must run after setContentView, because it looks up the header views of the layout just
		// set.
		PintaCabecalho();

		// Callers must supply the "letra" extra, since it is dereferenced below without a null
		// check.
		Bundle b=getIntent().getExtras();
		String letra = b.getString("letra");
		m_tipolista = b.getString("tipolista");
		m_cliente= (Cliente) getIntent().getSerializableExtra("cliente");
		m_encomenda= (Encomenda) getIntent().getSerializableExtra("encomenda");
		m_listview = (ListView) findViewById(R.id.listView1);
		// With a customer, the order loaded from storage replaces any "encomenda" extra, so row
		// overlays reflect the saved order.
		if (m_cliente != null) {
			EncomendasIO e = new EncomendasIO(ctx);
			m_encomenda = e.LoadEncomenda(m_cliente.getCodigo());
		}
		
		// A list type other than these five leaves the activity's default title.
		if (m_tipolista != null) {
			if (m_tipolista.equals("P")== true) {
				setTitle ("Product Selection");
			}else if (m_tipolista.equals("PP")== true) {
				setTitle ("Promotion Product Selection");
			}else if (m_tipolista.equals("PC")== true) {
				setTitle ("Customer Assigned Product Selection");
			}else if (m_tipolista.equals("PE")== true) {
				setTitle ("Ordered Products Selection");
			}else if (m_tipolista.equals("Manual")== true) {
				setTitle ("Manual Product Selection");
			}
		}

		// "Manual" forwards all five filter extras; "NOVO" forwards only codigo, so e.g. codigo
		// "123" ends in CarregaProdutos("", "123", "", "", "", "") and a single filter codigo like
		// '%123%'.
		if (letra.equals("Manual"))
		{
				String codigo = b.getString("codigo");
				String descricao = b.getString("descricao");
				String grupo = b.getString("grupo");
				String familia = b.getString("familia");
				String subfamilia = b.getString("subfamilia");
				new backgroundtask().execute(letra,"Manual",codigo, descricao,grupo,familia,subfamilia);
		}
		else if (letra.equals("NOVO"))
		{
			String codigo = b.getString("codigo");
			new backgroundtask().execute(letra,"Manual",codigo, "","","","");
		}
		else
		{
			// Any other letra is a starting-letter filter passed with the list type; only the "P"
			// loader uses the letter.
			new backgroundtask().execute(letra,m_tipolista);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// super.finish() comes first; unregistering afterwards still stops the receiver before the
		// activity is destroyed.
		if (m_adapter != null) m_adapter.UnregisterRec();
	}

	@Override
	public void onBackPressed() {
		// Default back handling finishes the activity, which already unregisters in finish; the
		// second call relies on UnregisterRec swallowing the failure.
		super.onBackPressed();
		if (m_adapter != null) m_adapter.UnregisterRec();
		setResult(RESULT_CANCELED);
	}

	/**
	 * Shows a progress dialog, runs one loader off the UI thread, then builds the adapter on the
	 * UI thread once m_tabela is filled.
	 */
	private class backgroundtask extends AsyncTask<String, Void, String> {

		private final ProgressDialog dialog = new ProgressDialog(frmProdutosLista.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Please stand by...");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			// params[1] is the list type and params[0] the letter; params[2] to params[6] exist
			// only on the "Manual" path.
			String TL = params[1];

			if (TL.equals("P")== true)
			{
				CarregaProdutos(params[0],"","","","","");
			}
			else if (TL.equals("PP")== true)
			{
				// With a customer, promotions are limited to that customer's discount rows;
				// without one, any customer's rows for the warehouse qualify.
				if (m_cliente != null)
					CarregaProdutosPromocao("",true);
				else
					CarregaProdutosPromocao("",false);
			}
			else if (TL.equals("PC")== true)
			{
				CarregaProdutosCliente();
			}
			else if (TL.equals("PE")== true)
			{
				CarregaProdutosSoMovimento();
			}
			else if (TL.equals("Manual")== true)
			{
				// The letter is dropped here, so manual searches use only the substring filters.
				CarregaProdutos("",params[2], params[3],params[4],params[5],params[6]);
			}
			// Always null, so Resultado is always set to null.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			Resultado = result;
			
			// The unit choices that the unit cell in each row steps through.
			ArrayList<String> listaunidades=Funcoes.Lista2ArrayList(" ;UN;KG;Liters;Meters;Boxes;");
			
			// Building the adapter registers its receiver and copies order notes onto the
			// products, and this happens on every load.
			m_adapter = new ProdutosListaAdapter(ctx,m_tabela,m_encomenda,listaunidades);
			m_listview.setAdapter(m_adapter);
		}

		/**
		 * Uses LEFT OUTER JOIN so products without a current discount row still appear, with Promo
		 * null. Values are bound in placeholder order: warehouse, optional customer, two dates,
		 * then the filters. E.g. customer C1, letras "A", descricao "bolt" gives [warehouse, "C1",
		 * today, today, "A%", "%bolt%"].
		 */
		private void CarregaProdutos(String letras,String codigo, String descricao, String grupo, String familia, String subfamilia)
		{
			try
			{
				// The new list is assigned before any database work, so a failure below leaves
				// m_tabela empty or partly filled rather than null.
				m_tabela = new ArrayList<Produto>();
				DB_Empresa db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
				db.open();
				// Start and end share today's date, so a discount row matches when its range
				// covers today or when both of its dates are empty.
				String di=Funcoes.getCurrentDateAMD(); // data inicio de validade da tab
				String df=di; //Data fim de validade da tab
				String codigocliente="";
				if (m_cliente != null) codigocliente=m_cliente.getCodigo();

				ArrayList<String> args = new ArrayList<String>();
				args.add(MainMod.Config_Armazem);
				
				StringBuilder sql = new StringBuilder();
				sql.append("Select distinct Codigo,Descricao, Situacao, TabDescontos.Produto as Promo,");  
				sql.append(SQLPreco());
				sql.append(",");
				sql.append(SQLDescontos());
				sql.append(" FROM Produtos ");
				sql.append(" LEFT OUTER JOIN TabDescontos on (TabDescontos.Produto=Produtos.Codigo and TabDescontos.Armazem=? "); 
				if (m_cliente != null) {
					sql.append(" and TabDescontos.Cliente=?");
					args.add(codigocliente);
				}
				sql.append(" and ((TabDescontos.DataInicial='' and TabDescontos.DataFinal='') or (TabDescontos.DataInicial<=? and TabDescontos.DataFinal>=?))) ");
				args.add(di);
				args.add(df);
				// Always-true base condition that lets every optional filter begin with " and";
				// rows whose Descricao is NULL do not satisfy it.
				sql.append(" Where descricao=descricao ");

				// Only the letter filter is a prefix match; codigo, descricao, grupo, familia and
				// subfamilia match anywhere in the text.
				if (letras.length() >0) {
					sql.append(" and descricao like ? ");
					args.add(letras+"%");
				}
				if (codigo.length() > 0) {
					sql.append(" and codigo like ? ");
					args.add("%"+codigo+"%");
				}
				if (descricao.length() > 0) {
					sql.append(" and descricao like ? ");
					args.add("%"+descricao+"%");
				}
				if (grupo.length() > 0) {
					sql.append(" and grupo like ? ");
					args.add("%"+grupo+"%");
				}
				if (familia.length() > 0) {
					sql.append(" and familia like ? ");
					args.add("%"+familia+"%");
				}
				if (subfamilia.length() > 0) {
					sql.append(" and subfamilia like ? ");
					args.add("%"+subfamilia+"%");
				}
				sql.append(" order by Descricao");

				String[] arg=Funcoes.ArrayList2Array(args);

				Cursor c = db.Database().rawQuery(sql.toString(),arg);
				if (c != null) {
					if (c.getCount() > 0) {
						c.moveToFirst();
						do {

							Produto o1 = new Produto();
							o1.setCodigo(c.getString(c.getColumnIndex("Codigo")));
							o1.setDescricao(c.getString(c.getColumnIndex("Descricao")));
							// Preco and PrecoImposto come from the SQLPreco fragment and the
							// discounts from SQLDescontos, so they depend on the MainMod price and
							// discount settings.
							o1.settempPreco(c.getDouble(c.getColumnIndex("Preco")));
							o1.settempPrecoImposto(c.getDouble(c.getColumnIndex("PrecoImposto")));
							o1.setD1(c.getDouble(c.getColumnIndex("Desconto1")));
							o1.setD2(c.getDouble(c.getColumnIndex("Desconto2")));
							o1.setD3(c.getDouble(c.getColumnIndex("Desconto3")));
							o1.setSituacao(c.getString(c.getColumnIndex("Situacao")));
							// A product already on the order shows its saved quantity, discounts,
							// delivery date, note and prices instead of the table defaults.
							if (m_encomenda != null)
							{
								EncomendaLinha penc=m_encomenda.Find(o1.getCodigo());
								if (penc != null)
								{
									o1.setQuantidade(penc.Quantidade);
									o1.setD1(penc.Desconto1);
									o1.setD2(penc.Desconto2);
									o1.setD3(penc.Desconto3);
									o1.setDataEntrega(penc.DataEntrega);
									o1.setObsLinha(penc.Obs);
									o1.settempPreco(penc.Preco);
									o1.settempPrecoImposto(penc.PrecoImposto);
								}
							}
							m_tabela.add(o1);
							
						} while (c.moveToNext());
					}
					c.close();
				}
				db.close();

			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Loads only the products assigned to the customer in ClienteProdutos. Price and discount
	 * columns are not selected, so they stay at Produto's defaults unless an order line overlays
	 * them. With no customer the code bound is "", matching only rows with an empty Cliente, and
	 * errors are swallowed silently.
	 */
	private void CarregaProdutosCliente()
	{
		try
		{
			m_tabela = new ArrayList<Produto>();
			//Preencher a tabela
			DB_Empresa db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
			db.open();
			String codigocliente="";
			if (m_cliente != null) codigocliente=m_cliente.getCodigo();
			String[] arg = {codigocliente};
			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT Produto as Codigo,Produtos.Descricao,Produtos.Situacao"); 
			sql.append(" FROM ClienteProdutos");
			sql.append(" INNER JOIN Produtos on ClienteProdutos.Produto=Produtos.Codigo ");
			sql.append(" WHERE ClienteProdutos.Cliente=?");
			sql.append(" ORDER BY Produtos.Descricao");
			Cursor c = db.Database().rawQuery(sql.toString(),arg);
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {

						Produto o1 = new Produto();
						o1.setCodigo(c.getString(c.getColumnIndex("Codigo")));
						o1.setDescricao(c.getString(c.getColumnIndex("Descricao")));
						o1.setSituacao(c.getString(c.getColumnIndex("Situacao")));
						if (m_encomenda != null)
						{
							EncomendaLinha penc=m_encomenda.Find(o1.getCodigo());
							if (penc != null)
							{
								o1.setQuantidade(penc.Quantidade);
								o1.setD1(penc.Desconto1);
								o1.setD2(penc.Desconto2);
								o1.setD3(penc.Desconto3);
								o1.setDataEntrega(penc.DataEntrega);
								o1.setObsLinha(penc.Obs);
								o1.settempPreco(penc.Preco);
								o1.settempPrecoImposto(penc.PrecoImposto);


							}
						}
						m_tabela.add(o1);


					} while (c.moveToNext());
				}
				c.close();

			}
			db.close();
		} catch (Exception e) {}
	}

	/**
	 * Loads the products that appear in Movimentos for the customer. The query has no DISTINCT, so
	 * a product with several movement rows is listed several times. Prices come only from
	 * order-line overlays, and errors are swallowed silently.
	 */
	private void CarregaProdutosSoMovimento()
	{
		try
		{
			m_tabela = new ArrayList<Produto>();
			//Preencher a tabela
			DB_Empresa db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
			db.open();
			String codigocliente="";
			if (m_cliente != null) codigocliente=m_cliente.getCodigo();
			String[] arg = {codigocliente};
			StringBuilder sql = new StringBuilder();
			sql.append("Select Movimentos.Produto as Codigo,Produtos.Descricao,Produtos.Situacao from Movimentos   ");
			sql.append("INNER JOIN Produtos on Movimentos.Produto=Produtos.Codigo ");
			sql.append("Where Movimentos.Cliente=?");
			sql.append(" ORDER BY Produtos.Descricao");
			Cursor c = db.Database().rawQuery(sql.toString(),arg);
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						Produto o1 = new Produto();
						o1.setCodigo(c.getString(c.getColumnIndex("Codigo")));
						o1.setDescricao(c.getString(c.getColumnIndex("Descricao")));
						o1.setSituacao(c.getString(c.getColumnIndex("Situacao")));
						if (m_encomenda != null)
						{
							EncomendaLinha penc=m_encomenda.Find(o1.getCodigo());
							if (penc != null)
							{
								o1.setQuantidade(penc.Quantidade);
								o1.setD1(penc.Desconto1);
								o1.setD2(penc.Desconto2);
								o1.setD3(penc.Desconto3);
								o1.setDataEntrega(penc.DataEntrega);
								o1.setObsLinha(penc.Obs);
								o1.settempPreco(penc.Preco);
								o1.settempPrecoImposto(penc.PrecoImposto);
							}
						}
						m_tabela.add(o1);
					} while (c.moveToNext());
				}
				c.close();

			}
			db.close();
		} catch (Exception e) {}
	}


	/**
	 * Uses INNER JOIN, so only products with a discount row for the warehouse and a date range
	 * covering today are returned. sqlfiltro is appended as written after the WHERE clause and
	 * needs a leading " and"; the only caller passes "". Prices are not selected here.
	 */
	private void CarregaProdutosPromocao(String sqlfiltro, boolean comcliente) {
		try
		{
			m_tabela = new ArrayList<Produto>();
			DB_Empresa db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
			db.open();
			String di=Funcoes.getCurrentDateAMD();
			String df=di;  //data vem em formato visual AMD

			String codigocliente="";
			if (m_cliente != null) codigocliente=m_cliente.getCodigo();
			// The warehouse appears twice because the join tests Armazem against two placeholders;
			// with a customer, its code is bound between the warehouse values and the dates, which
			// gives five values instead of four.
			String[] arg = {MainMod.Config_Armazem,MainMod.Config_Armazem,di,df};
			if (comcliente) arg = new String[] {MainMod.Config_Armazem,MainMod.Config_Armazem,codigocliente,di,df};
			StringBuilder sql = new StringBuilder();
			sql.append("select DISTINCT Codigo,Descricao,Situacao,TabDescontos.Produto as promo  ");
			sql.append("from Produtos ");
			sql.append("Inner Join TabDescontos on (TabDescontos.Produto=Produtos.Codigo and TabDescontos.Armazem=? ");
			sql.append("and TabDescontos.Armazem=? ");
			if (comcliente) sql.append("and TabDescontos.Cliente=? ");
			sql.append("and ((TabDescontos.DataInicial='' and TabDescontos.DataFinal='') or (TabDescontos.DataInicial<=? and TabDescontos.DataFinal>=?))) ");

			sql.append("WHERE descricao=descricao ");
			sql.append(sqlfiltro);
			sql.append(" ORDER BY descricao");
			Cursor c = db.Database().rawQuery(sql.toString(),arg);
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {

						Produto o1 = new Produto();
						o1.setCodigo(c.getString(c.getColumnIndex("Codigo")));
						o1.setDescricao(c.getString(c.getColumnIndex("Descricao")));
						o1.setSituacao(c.getString(c.getColumnIndex("Situacao")));
						if (m_encomenda != null)
						{
							EncomendaLinha penc=m_encomenda.Find(o1.getCodigo());
							if (penc != null)
							{
								o1.setQuantidade(penc.Quantidade);
								o1.setD1(penc.Desconto1);
								o1.setD2(penc.Desconto2);
								o1.setD3(penc.Desconto3);
								o1.setDataEntrega(penc.DataEntrega);
								o1.setObsLinha(penc.Obs);
								o1.settempPreco(penc.Preco);
								o1.settempPrecoImposto(penc.PrecoImposto);


							}
						}
						m_tabela.add(o1);
						
					} while (c.moveToNext());
				}
				c.close();

			}
			db.close();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Returns the select fragment for Preco and PrecoImposto; both default to 0. PrecoImposto is
	 * the chosen price plus ValorImposto, e.g. PrecoVenda3 10.00 + ValorImposto 2.30 = 12.30. "C"
	 * takes the customer's Precario tier, "P" the Config_Preco tier. "C" with no customer, or a
	 * tier outside "1".."7", keeps the zeros.
	 */
	private String SQLPreco()
	{
		String ret = " 0 as Preco, 0 as PrecoImposto ";
		if (MainMod.Config_TipoPreco.equals("C"))
		{
			if (m_cliente != null)
			{
				if (m_cliente.Precario.equals("1")) {
					ret=" PrecoVenda1 as Preco,PrecoVenda1+ValorImposto as PrecoImposto ";
				}else if (m_cliente.Precario.equals("2")) {
					ret=" PrecoVenda2 as Preco,PrecoVenda2+ValorImposto as PrecoImposto ";
				}else if (m_cliente.Precario.equals("3")) {
					ret=" PrecoVenda3 as Preco,PrecoVenda3+ValorImposto as PrecoImposto ";
				}else if (m_cliente.Precario.equals("4")) {
					ret=" PrecoVenda4 as Preco,PrecoVenda4+ValorImposto as PrecoImposto ";
				}else if (m_cliente.Precario.equals("5")) {
					ret=" PrecoVenda5 as Preco,PrecoVenda5+ValorImposto as PrecoImposto ";
				}else if (m_cliente.Precario.equals("6")) {
					ret=" PrecoVenda6 as Preco,PrecoVenda6+ValorImposto as PrecoImposto ";
				}else if (m_cliente.Precario.equals("7")) {
					ret=" PrecoVenda7 as Preco,PrecoVenda7+ValorImposto as PrecoImposto ";
				}
			}
		}
		else
		{
				// A Config_TipoPreco other than "C" or "P" also keeps the zero columns.
				if (MainMod.Config_TipoPreco.equals("P"))
				{
					if (MainMod.Config_Preco.equals("1")) {
						ret=" PrecoVenda1 as Preco ,PrecoVenda1+ValorImposto as PrecoImposto ";
					}else if (MainMod.Config_Preco.equals("2")) {
						ret=" PrecoVenda2 as Preco ,PrecoVenda2+ValorImposto as PrecoImposto ";
					}else if (MainMod.Config_Preco.equals("3")) {
						ret=" PrecoVenda3 as Preco ,PrecoVenda3+ValorImposto as PrecoImposto ";
					}else if (MainMod.Config_Preco.equals("4")) {
						ret=" PrecoVenda4 as Preco ,PrecoVenda4+ValorImposto as PrecoImposto ";
					}else if (MainMod.Config_Preco.equals("5")) {
						ret=" PrecoVenda5 as Preco ,PrecoVenda5+ValorImposto as PrecoImposto ";
					}else if (MainMod.Config_Preco.equals("6")) {
						ret=" PrecoVenda6 as Preco ,PrecoVenda6+ValorImposto as PrecoImposto ";
					}else if (MainMod.Config_Preco.equals("7")) {
						ret=" PrecoVenda7 as Preco ,PrecoVenda7+ValorImposto as PrecoImposto ";
					}
				}
		}
		return ret;
	}



	/**
	 * Returns three select expressions aliased Desconto1 to Desconto3. "D", or any type other than
	 * "P" and "C", yields zeros. "P" builds product column names, e.g. Config_Desconto1 "2" gives
	 * "Desconto2 as Desconto1". "C" writes the customer's stored discount values into the SQL as
	 * literals; a setting outside "1" to "3" leaves that column at zero.
	 */
	private String SQLDescontos()
	{
		String ret1=" 0 as Desconto1";
		String ret2=" 0 as Desconto2";
		String ret3=" 0 as Desconto3";

		if (MainMod.Config_TipoDesconto.equals("D"))
		{
			return ret1+","+ret2+","+ret3;
		}

		if (MainMod.Config_TipoDesconto.equals("P"))
		{
			ret1="Desconto"+MainMod.Config_Desconto1+" as Desconto1";
			ret2="Desconto"+MainMod.Config_Desconto2+" as Desconto2";
			ret3="Desconto"+MainMod.Config_Desconto3+" as Desconto3";
		}

		if (MainMod.Config_TipoDesconto.equals("C"))
		{
			if (m_cliente != null)
			{

				if (MainMod.Config_Desconto1.equals("1")) ret1=m_cliente.Desconto1+" as Desconto1";
				if (MainMod.Config_Desconto1.equals("2")) ret1=m_cliente.Desconto2+" as Desconto1";
				if (MainMod.Config_Desconto1.equals("3")) ret1=m_cliente.Desconto3+" as Desconto1";

				if (MainMod.Config_Desconto2.equals("1")) ret2=m_cliente.Desconto1+" as Desconto2";
				if (MainMod.Config_Desconto2.equals("2")) ret2=m_cliente.Desconto2+" as Desconto2";
				if (MainMod.Config_Desconto2.equals("3")) ret2=m_cliente.Desconto3+" as Desconto2";

				if (MainMod.Config_Desconto3.equals("1")) ret3=m_cliente.Desconto1+" as Desconto3";
				if (MainMod.Config_Desconto3.equals("2")) ret3=m_cliente.Desconto2+" as Desconto3";
				if (MainMod.Config_Desconto3.equals("3")) ret3=m_cliente.Desconto3+" as Desconto3";
			}
			else
			{
				//descontos a zeros
				ret1="0 as Desconto1";
				ret2="0 as Desconto2";
				ret3="0 as Desconto3";
			}
		}
		return ret1+","+ret2+","+ret3;
	}



	/**
	 * Holds the same list object as m_tabela, so row edits change the Produto objects that the
	 * loaders produced. Its m_encomenda shadows the activity's field, but onPostExecute passes
	 * that same field in.
	 */
	private class ProdutosListaAdapter extends BaseAdapter {
		private ArrayList<String> m_listaUnidades;
		Encomenda m_encomenda;
		private ArrayList<Produto> elements;
		private Context c;
		Receiver rec;

		public ProdutosListaAdapter(Context c, ArrayList<Produto> Produtos,Encomenda encomenda, ArrayList<String> listaunidades) {
			m_listaUnidades=listaunidades;
			m_encomenda=encomenda;
			elements = Produtos;
			this.c=c;

			IntentFilter filter = new IntentFilter("pt.elsif.wencodroid.produtoslistaeditar");
			rec=new Receiver();
			// From API 33 the receiver is not exported; below it the signature permission of the
			// manifest keeps out other apps. Either way it receives only broadcasts from this app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				c.registerReceiver(rec, filter, Context.RECEIVER_NOT_EXPORTED);
			else
				c.registerReceiver(rec, filter, "pt.elsif.mobileorders.permission.LINE_EDIT", null);
			// Runs once, after the elements are set, so every product that has an order line
			// starts with that line's note.
			SincronizaObs();
		}

		/**
		 * Swallows the failure of unregistering twice, which happens when onBackPressed and finish
		 * both call this.
		 */
		public void UnregisterRec()
		{
			try
			{c.unregisterReceiver(rec);}
			catch (Exception ex) {}
		}

		@Override
		public int getCount() { return elements.size(); }

		@Override
		public Object getItem(int position) { return elements.get(position); }

		/**
		 * Item ids are simply the row positions.
		 */
		@Override
		public long getItemId(int id) { return id; }

		/**
		 * Rows may be recycled from other products, so every text and every listener is set again
		 * on each call. The final t and colpos tie the handlers to this row's product and
		 * position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int colpos=position;
			View rowLayout = convertView;
			final Produto t = elements.get(position);

			if (null == convertView) {
				LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if (bigscr == true)
				{
					rowLayout  = vi.inflate(R.layout.encomendasprodutoslistacolunas_tab, null);
				}
				else
				{
					rowLayout = vi.inflate(R.layout.encomendasprodutoslistacolunas, null);
				}
			}

			final  TextView tv_codigo  = (TextView)   rowLayout.findViewById(R.id.produtoslista_codigo);
			tv_codigo.setText(t.getCodigo());

			final  TextView tv_descricao  = (TextView)   rowLayout.findViewById(R.id.produtoslista_descricao);
			tv_descricao.setText(t.getDescricao());

			final  TextView tv_preco  = (TextView)   rowLayout.findViewById(R.id.produtoslista_preco);
			tv_preco.setTextSize(20);
			// Both prices are rounded to Config_DecimaisPreco places and shown with a euro sign;
			// the discounts use Config_DecimaisGeral places.
			tv_preco.setText(Funcoes.FDNum(t.gettempPreco(),MainMod.Config_DecimaisPreco)+"\u20AC");


			final  TextView tv_precoImposto = (TextView)   rowLayout.findViewById(R.id.produtoslista_precoImposto);
			tv_precoImposto.setTextSize(20);
			tv_precoImposto.setText(Funcoes.FDNum(t.gettempPrecoImposto(),MainMod.Config_DecimaisPreco)+"\u20AC");
		
			final  TextView tv_d1  = (TextView)   rowLayout.findViewById(R.id.produtoslista_d1);
			tv_d1.setText(Funcoes.FDNum(t.getD1(),MainMod.Config_DecimaisGeral)+"%");

			final  TextView tv_d2  = (TextView)   rowLayout.findViewById(R.id.produtoslista_d2);
			tv_d2.setText(Funcoes.FDNum(t.getD2(),MainMod.Config_DecimaisGeral)+"%");

			final  TextView tv_d3  = (TextView)   rowLayout.findViewById(R.id.produtoslista_d3);
			tv_d3.setText(Funcoes.FDNum(t.getD3(),MainMod.Config_DecimaisGeral)+"%");

			final TextView tv_Quantidade = (TextView) rowLayout.findViewById(R.id.produtoslista_quantidade);
			tv_Quantidade.setTextColor(Color.YELLOW);
			tv_Quantidade.setTextSize(20);
			tv_Quantidade.setText(Funcoes.FDNum(t.getQuantidade(),MainMod.Config_DecimaisQuantidade));

			final  TextView tv_obs   = (TextView)   rowLayout.findViewById(R.id.produtoslista_obs);
			tv_obs.setText(t.getObsLinha());

			final TextView tv_unidades = (TextView) rowLayout.findViewById(R.id.produtoslista_unidades);
			tv_unidades.setBackgroundColor(Color.LTGRAY);
			tv_unidades.setTextColor(Color.RED);
			tv_unidades.setHeight(32);

			// Stores "" back into the product so the unit click handler and later calls never see
			// null.
			if (t.Unidade == null) t.Unidade="";
			tv_unidades.setText(t.Unidade);
			// INVISIBLE rather than GONE keeps the cell's space, so the columns stay aligned
			// without a customer.
			if (m_cliente==null) tv_unidades.setVisibility(View.INVISIBLE);

			tv_unidades.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Steps to the next unit in the list. An empty unit counts as position -1, so
					// the first click picks entry 0. With n entries, a click at position n-1
					// switches to "unidades" with position -1, and the next click returns to entry
					// 0.
					if ((m_cliente != null)&&(t.getQuantidade() !=0 )) //se nao existe encomenda nao efectuar nenhuma alteracao.
					{
						int unidadepos=t.UnidadePos;
						String unidade=t.Unidade;
						if (unidade == null) unidade="";
						if (unidade.length() == 0) unidadepos=-1;

						unidadepos++;
						if (m_listaUnidades.size() > unidadepos)
						{
							unidade= m_listaUnidades.get(unidadepos);
							tv_unidades.setText(unidade);
							t.UnidadePos=unidadepos;
							t.Unidade=unidade;
						}
						else
						{
							unidade= "unidades";
							unidadepos=-1;
							tv_unidades.setText(unidade);
							t.UnidadePos=unidadepos;
							t.Unidade=unidade;
						}
						EncomendasIO enc=new EncomendasIO(c);
						// The chosen unit and its position are saved per customer and product
						// right after each click.
						enc.ActualizaUNIEncomenda(m_cliente.getCodigo(),t.getCodigo(),unidadepos,unidade);

					}
				}
			}); 

			ImageButton butEdit = (ImageButton) rowLayout.findViewById(R.id.produtoslista_editar);
			butEdit.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					Toast.makeText(c, "Edit product data in order", Toast.LENGTH_LONG).show();
					// Returning false leaves the long press unconsumed, so the edit tap also runs
					// when the finger lifts.
					return false;
				}
			});

			butEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final Context ctx=view.getContext();
					// Each edit tap replaces the receiver's single listener, so a reply is applied
					// by the most recently tapped row. Its ColPos is checked against the list
					// bounds before anything is written.
					rec.setOnReciveListener(new Receiver.onDataReceived()
					{
						@Override
						public void onReceived(Intent i)
						{
							if (m_cliente != null) //se nao existe encomenda nao efectuar nenhuma alteracao. 
							{
								EncomendaLinha encomenda =(EncomendaLinha) i.getSerializableExtra("encomendalinha");
								if ((encomenda == null)||(encomenda.ColPos < 0)||(encomenda.ColPos >= elements.size())) return;

								EncomendasIO enc=new EncomendasIO(ctx);
								// Saves the edited quantity, price and discounts, then the note,
								// then the delivery date, as three separate updates for the same
								// customer and product.
								enc.ActualizaEncomendaManual(m_cliente.getCodigo(),encomenda.Produto,encomenda.Quantidade,encomenda.Preco,encomenda.Desconto1,encomenda.Desconto2,encomenda.Desconto3);
								enc.ActualizaOBSEncomenda(m_cliente.getCodigo(),encomenda.Produto,encomenda.Obs);
								enc.ActualizaDataEntregaEncomenda(m_cliente.getCodigo(),encomenda.Produto,encomenda.DataEntrega,"1");

								elements.get(encomenda.ColPos).setQuantidade(encomenda.Quantidade);
								elements.get(encomenda.ColPos).setDataEntrega(encomenda.DataEntrega);
								elements.get(encomenda.ColPos).settempPreco(encomenda.Preco);
								elements.get(encomenda.ColPos).setD1(encomenda.Desconto1);
								elements.get(encomenda.ColPos).setD2(encomenda.Desconto2);
								elements.get(encomenda.ColPos).setD3(encomenda.Desconto3);
								elements.get(encomenda.ColPos).setObsLinha(encomenda.Obs);

								t.setQuantidade(encomenda.Quantidade);
								t.setD1(encomenda.Desconto1);
								t.setD2(encomenda.Desconto2);
								t.setD3(encomenda.Desconto3);
								t.settempPreco(encomenda.Preco);

								tv_Quantidade.setText(Funcoes.FDNum(t.getQuantidade(),MainMod.Config_DecimaisQuantidade));
								tv_obs.setText(encomenda.Obs);
							}
						}
					});

					// Builds the order line sent to the editor, with ColPos used to find this row
					// again when the edited line comes back.
					Intent i =new Intent(ctx,frmProdutosListaEditar.class);
					Bundle saco = new Bundle();
					EncomendaLinha linha = new EncomendaLinha();
					linha.Produto=t.getCodigo();
					linha.ProdutoDescricao=t.getDescricao();
					linha.Quantidade=t.getQuantidade();
					linha.ColPos= colpos;
					linha.Promo="N";

					linha.Promocao="";
					double temppreco=0;
					double tempdesc1=0;
					double tempdesc2=0;
					double tempdesc3=0;
					if (m_cliente != null) 
					{
						// Looks up the discount table for this customer, product, warehouse and
						// today; a hit marks the line as a promotion. Its price and discounts act
						// as fallbacks for a product not yet ordered.
						VerTabDescontos vtabdesc=new VerTabDescontos(ctx,MainMod.DB_EmpresaName,m_cliente.getCodigo(),t.getCodigo(),MainMod.Config_Armazem,Funcoes.getCurrentDateAMD());
						if (vtabdesc.Encontrou.equals("S"))
						{
							try
							{
								linha.Promo="S";
								linha.Promocao=vtabdesc.PrecoValor;
							} 
							catch (Exception ex)
							{
							}
						}

						temppreco=vtabdesc.Preco;
						tempdesc1=vtabdesc.Desc1;
						tempdesc2=vtabdesc.Desc2;
						tempdesc3=vtabdesc.Desc3;
					}

					// For a product already ordered, a Movimentos row with Proveniencia "E"
					// supplies the saved values; if none exists, the row's current values are
					// used.
					if (linha.Quantidade != 0)
					{
						DB_Empresa db=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
						try
						{
							db.open();
							Cursor mov=db.Database().rawQuery("Select Preco, Desconto1, Desconto2, Desconto3, Obs, DataEntrega from Movimentos Where Proveniencia=? and Cliente=? and Produto=?", new String[] {"E",m_cliente.getCodigo(),t.getCodigo()});
							if (mov.moveToNext())
							{
								linha.Desconto1=mov.getDouble(mov.getColumnIndex("Desconto1"));
								linha.Desconto2=mov.getDouble(mov.getColumnIndex("Desconto2"));
								linha.Desconto3=mov.getDouble(mov.getColumnIndex("Desconto3"));
								linha.Preco=mov.getDouble(mov.getColumnIndex("Preco"));
								linha.Obs=mov.getString(mov.getColumnIndex("Obs"));
								linha.DataEntrega=mov.getString(mov.getColumnIndex("DataEntrega"));
							}
							else
							{
								linha.Desconto1=t.getD1();
								linha.Desconto2=t.getD2();
								linha.Desconto3=t.getD3();
								linha.Preco=t.gettempPreco();
								linha.Obs=t.getObsLinha();
								linha.DataEntrega=t.getDataEntrega();
							}
							mov.close();
							db.close();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							try{ db.close(); }catch (Exception ex1){ };
						}

					}
					else
					{
						linha.Desconto1=t.getD1();
						linha.Desconto2=t.getD2();
						linha.Desconto3=t.getD3();
						linha.Preco=t.gettempPreco();
						// Each value falls back to the discount table only when the row's value is
						// zero. E.g. a row price of 0 with a table price of 4.5 sends 4.5, while a
						// row D1 of 10 keeps 10.
						if ((linha.Preco == 0)&&(linha.Quantidade == 0))  linha.Preco=temppreco;
						if ((linha.Desconto1 == 0)&&(linha.Quantidade == 0)) linha.Desconto1=tempdesc1;
						if ((linha.Desconto2 == 0)&&(linha.Quantidade == 0)) linha.Desconto2=tempdesc2;
						if ((linha.Desconto3 == 0)&&(linha.Quantidade == 0)) linha.Desconto3=tempdesc3;
						linha.Obs=t.getObsLinha();
						linha.DataEntrega=t.getDataEntrega();
					}
					// FormOrigem tells the editor that it was opened from this product list.
					saco.putSerializable("encomendalinha",linha);
					saco.putSerializable("cliente",m_cliente);
					saco.putString("FormOrigem","Produtos");
					i.putExtras(saco); 
					ctx.startActivity(i);
				}
			});

			ImageButton butMais = (ImageButton) rowLayout.findViewById(R.id.produtoslista_mais);

			butMais.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					Toast.makeText(c, "Increase by 1 the ordered quantity of the product", Toast.LENGTH_LONG).show();
					return false;
				}
			});

			butMais.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Situacao "0" blocks ordering, with an alert instead of a change.
					if (t.getSituacao().equals("0"))
					{
						new Alert(c).ShowInfoAlert("Attention", "Inactive Product!\nCan't Order" ,"Ok").show();
					}
					else
					{
						t.setQuantidade(t.getQuantidade()+1);
						tv_Quantidade.setText(Funcoes.FDNum(t.getQuantidade(),MainMod.Config_DecimaisQuantidade));
						EncomendasIO enc=new EncomendasIO(c);
						// Saves the new quantity at once, then mirrors it into the in-memory order
						// line if one exists, so later overlays from m_encomenda agree.
						enc.ActualizaEncomenda(m_cliente.getCodigo(),t.getCodigo(),t.getQuantidade());

						if (m_encomenda != null)
						{
							EncomendaLinha el=m_encomenda.Find(t.getCodigo());
							if (el != null)
							{
								el.Quantidade=t.getQuantidade();
							}
						}
					}
				}
			});

			ImageButton butMenos = (ImageButton) rowLayout.findViewById(R.id.produtoslista_menos);
			butMenos.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					Toast.makeText(c, "Decrease by 1 the ordered quantity of the product", Toast.LENGTH_LONG).show();

					return false;
				}
			});

			butMenos.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (t.getSituacao().equals("0"))
					{
						new Alert(c).ShowInfoAlert("Attention", "Inactive Product!\nCan't Order" ,"Ok").show();
					}
					else
					{
						// Never goes below zero; a quantity of 0.5 is not greater than 1, so it
						// drops straight to 0.
						if (t.getQuantidade() > 0)
						{
							if (t.getQuantidade() > 1)
							{
								t.setQuantidade(t.getQuantidade()-1);
							}
							else
							{
								t.setQuantidade(0);
							}
							tv_Quantidade.setText(Funcoes.FDNum(t.getQuantidade(),MainMod.Config_DecimaisQuantidade));
							EncomendasIO enc=new EncomendasIO(c);
							enc.ActualizaEncomenda(m_cliente.getCodigo(),t.getCodigo(),t.getQuantidade());

							if (m_encomenda != null)
							{
								EncomendaLinha el=m_encomenda.Find(t.getCodigo());
								if (el != null)
								{
									el.Quantidade=t.getQuantidade();
								}
							}
						}
					}
				}
			});

			// Without a customer both buttons are disabled, which is what keeps m_cliente non-null
			// inside their click handlers.
			butMenos.setEnabled(m_cliente!=null);
			butMais.setEnabled(m_cliente!=null);

			return rowLayout;
		}

		/**
		 * Only copies notes; quantities and prices come from the loaders' overlays.
		 */
		private void SincronizaObs()
		{ //verificar se há obs para cada produto na lista
			if (m_encomenda != null)
			{
				for (Produto p : elements) {
					EncomendaLinha linha=m_encomenda.Find(p.getCodigo());
					if (linha != null)
					{
						p.setObsLinha(linha.Obs);
					}
				}
			}
		}

	}
	
	/**
	 * Both activity layouts must contain all eight header ids, since each lookup is used without a
	 * null check.
	 */
	private void PintaCabecalho()
	{
		TextView t=(TextView) findViewById(R.id.produtoslista_cabcodigo);
		t.setBackgroundColor(Color.LTGRAY);
		t.setTextColor(Color.BLACK);
		TextView t1=(TextView) findViewById(R.id.produtoslista_cabdescricao);
		t1.setBackgroundColor(Color.LTGRAY);
		t1.setTextColor(Color.BLACK);
		TextView t2=(TextView) findViewById(R.id.produtoslista_cabd1);
		t2.setBackgroundColor(Color.LTGRAY);
		t2.setTextColor(Color.BLACK);
		TextView t3=(TextView) findViewById(R.id.produtoslista_cabd2);
		t3.setBackgroundColor(Color.LTGRAY);
		t3.setTextColor(Color.BLACK);	
		TextView t4=(TextView) findViewById(R.id.produtoslista_cabd3);
		t4.setBackgroundColor(Color.LTGRAY);
		t4.setTextColor(Color.BLACK);
		TextView t5=(TextView) findViewById(R.id.produtoslista_cabpreco);
		t5.setBackgroundColor(Color.LTGRAY);
		t5.setTextColor(Color.BLACK);
		TextView t6=(TextView) findViewById(R.id.produtoslista_cabprecoimposto);
		t6.setBackgroundColor(Color.LTGRAY);
		t6.setTextColor(Color.BLACK);
		
		TextView t7=(TextView) findViewById(R.id.produtoslista_cabobs);
		t7.setBackgroundColor(Color.LTGRAY);
		t7.setTextColor(Color.BLACK);
	}

}
