/*
 * Shows one product's record, optionally priced for a customer. onCreate reads a Serializable
 * Cliente, a product code and a quantity from the intent extras, picks a layout by display size
 * and calls LoadFichaPro. LoadFichaPro reads the Produtos row. When a customer code is present, it
 * asks VerTabDescontos and GetBonus for that customer's price, discounts and bonus. It then shows
 * the price list chosen by SQLPreco, the discounts mapped by SQLDescontos and per-warehouse stock
 * from ListaArmExist. m_cliente is read by both SQLPreco and SQLDescontos, so it must be set
 * before LoadFichaPro runs.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class frmFichaPro extends Activity {
	private TableLayout tab;
	private Bundle m_saco;
	/**
	 * Customer passed in the extras, or null when none was sent; it decides the price list and the
	 * customer discount mapping.
	 */
	private Cliente m_cliente;
	private boolean bigscr=false;
    /**
     * This activity, kept as the context handed to the price, bonus and stock lookups.
     */
    private Context ctx;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        bigscr = Funcoes.IsBigDisplay(this);
        
        ctx = this;
        
        m_saco = getIntent().getExtras();
        // Requires the intent to carry extras; a missing "cliente" entry only yields null, which
        // is handled below.
        m_cliente = (Cliente) m_saco.getSerializable("cliente"); 

        
        if(bigscr)
			setContentView(R.layout.frmfichapro_tab);
		else
			setContentView(R.layout.frmfichapro);
        
        tab = (TableLayout)findViewById(R.id.tab);
        
        String pro = m_saco.getString("produto");
        // Bundle.getDouble returns 0.0 when the key is absent; the value is passed only to
        // GetBonus.
        double quant = m_saco.getDouble("quantidade");
        String cli;
		// Without a customer the code is empty, which skips the customer price and bonus lookups.
		if(m_cliente==null)	
			cli ="";
		else			
			cli = m_cliente.getCodigo();

        LoadFichaPro(pro, cli, quant);
    }
    
    private void LoadFichaPro(String Produto, String Cliente, double quantidade) {
    	// Clearing first means a repeated load replaces the rows instead of appending to them.
    	tab.removeAllViews();
		DB_Empresa db = new DB_Empresa(getApplicationContext(), MainMod.DB_EmpresaName);
        db.open();

		String select ="SELECT * from Produtos Where Codigo=?";

		Cursor cur;
		// A failed query returns early and leaves the table empty.
		try{cur = db.Database().rawQuery(select,new String[] {Produto});
		}catch(Exception e){return;
		}

		if(cur.getCount()!=0 && cur.moveToFirst()){

		String codigo = cur.getString(cur.getColumnIndex("Codigo"));

        addRows(tab, "Code", codigo);
        addRows(tab, "Description", cur.getString(cur.getColumnIndex("Descricao")));
        addRows(tab, "Group", cur.getString(cur.getColumnIndex("Grupo")));
        addRows(tab, "Family", cur.getString(cur.getColumnIndex("Familia")));
        addRows(tab, "Subfamily", cur.getString(cur.getColumnIndex("SubFamilia")));
        
        // Today's date from Funcoes.getCurrentDateAMD is handed to both customer lookups.
        String data = Funcoes.getCurrentDateAMD();

        //Obtem Preco
        double preco = 0;
        double desc1 = 0;
        double desc2 = 0;
        double desc3 = 0;
        double bonus = 0;
        String encontrou = "";
        if(Cliente.length()>0){
        	VerTabDescontos tabd = new VerTabDescontos(ctx,MainMod.DB_EmpresaName,Cliente,Produto, MainMod.Config_Armazem, data);
	        preco = tabd.Preco;
	        desc1  = tabd.Desc1;
	        desc2 = tabd.Desc2;
	        desc3 = tabd.Desc3;
	        encontrou = tabd.Encontrou;
	        bonus = new GetBonus(ctx,MainMod.DB_EmpresaName,Cliente,Produto, MainMod.Config_Armazem, data,quantidade).Bonus;
        	// The Promotion row appears only when VerTabDescontos sets Encontrou to "S".
        	if(encontrou.equals("S")){
		        String lpromo = "";
		        // Discounts are expected to fill from the first. For example, price 10 with
		        // discounts 5, 2 and 0 takes the third test and prints the formatted price
		        // followed by "  Disc: 5.0% + 2.0%". A pattern such as desc1 of 0 with desc2
		        // non-zero matches none of the four tests, so the row shows an empty value.
		        if(desc1==0 && desc2==0 && desc3==0){
		            lpromo = "$" + Funcoes.FDNum(preco, MainMod.Config_DecimaisPreco);
		        }
		        if(desc1!=0 && desc2==0 && desc3==0){
		            lpromo = "$" + Funcoes.FDNum(preco, MainMod.Config_DecimaisPreco) + "  Disc: " + desc1 + "%";
		        }
		        if(desc1!=0 && desc2!=0 && desc3==0){
		            lpromo = "$" + Funcoes.FDNum(preco, MainMod.Config_DecimaisPreco) + "  Disc: " + desc1 + "% + " + desc2 + "%";
		        }
		        if(desc1!=0 && desc2!=0 && desc3!=0){
		            lpromo = "$" + Funcoes.FDNum(preco, MainMod.Config_DecimaisPreco) + "  Disc: " + desc1 + "% + " + desc2 + "% +" + desc3 + "%";
		        }
	            addRows(tab, "Promotion", lpromo );
        	}  
        }
        // The bonus stays 0 without a customer, so this row needs a customer and a positive
        // GetBonus result.
        if(bonus>0) addRows(tab, "Bonus", Funcoes.FDNum(bonus, MainMod.Config_DecimaisQuantidade) );
		// The "1".equals form also treats a null Situacao as Inactive.
		addRows(tab, "Situation", ("1".equals(cur.getString(cur.getColumnIndex("Situacao"))) ? "Active" : "Inactive") );
		addRows(tab, "Sales Unit", cur.getString(cur.getColumnIndex("Unidade")) );
		addRows(tab, "Sales Tax:", Funcoes.FDNum(cur.getDouble(cur.getColumnIndex("TaxaIva")),2) );
	  
		// mp is the price list from 1 to 7 chosen by SQLPreco, or 0. Each PrecoVenda row below
		// needs both a non-zero price and its own list number. For example, mp 3 with PrecoVenda3
		// of 4.5 shows only "Sales Price 3:", and mp 0 shows none.
		int mp = SQLPreco();
		double pv1 = cur.getDouble(cur.getColumnIndex("PrecoVenda1"));
		double pv2 = cur.getDouble(cur.getColumnIndex("PrecoVenda2"));
		double pv3 = cur.getDouble(cur.getColumnIndex("PrecoVenda3"));
		double pv4 = cur.getDouble(cur.getColumnIndex("PrecoVenda4"));
		double pv5 = cur.getDouble(cur.getColumnIndex("PrecoVenda5"));
		double pv6 = cur.getDouble(cur.getColumnIndex("PrecoVenda6"));
		double pv7 = cur.getDouble(cur.getColumnIndex("PrecoVenda7"));
		double upcompra = cur.getDouble(cur.getColumnIndex("UltPrecoCompra"));
		double upcusto = cur.getDouble(cur.getColumnIndex("UltPrecoCusto"));
		double pmc = cur.getDouble(cur.getColumnIndex("PrecoMedioCusto"));
		double d1 = cur.getDouble(cur.getColumnIndex("Desconto1"));
		double d2 = cur.getDouble(cur.getColumnIndex("Desconto2"));
		double d3 = cur.getDouble(cur.getColumnIndex("Desconto3"));
		double quantconverteetiq = cur.getDouble(cur.getColumnIndex("QtyConverteEtiquetas"));
		String lote = cur.getString(cur.getColumnIndex("Lote"));
		double existencia = cur.getDouble(cur.getColumnIndex("Existencia"));
		double valorimposto = cur.getDouble(cur.getColumnIndex("ValorImposto"));
		
		//Mostra Preço
		if(pv1 != 0) if(mp == 1) addRows(tab, "Sales Price 1:", Funcoes.FDNum(pv1, MainMod.Config_DecimaisPreco) );
		if(pv2 != 0) if(mp == 2) addRows(tab, "Sales Price 2:", Funcoes.FDNum(pv2, MainMod.Config_DecimaisPreco) );
		if(pv3 != 0) if(mp == 3) addRows(tab, "Sales Price 3:", Funcoes.FDNum(pv3, MainMod.Config_DecimaisPreco) );
		if(pv4 != 0) if(mp == 4) addRows(tab, "Sales Price 4:", Funcoes.FDNum(pv4, MainMod.Config_DecimaisPreco) );
		if(pv5 != 0) if(mp == 5) addRows(tab, "Sales Price 5:", Funcoes.FDNum(pv5, MainMod.Config_DecimaisPreco) );
		if(pv6 != 0) if(mp == 6) addRows(tab, "Sales Price 6:", Funcoes.FDNum(pv6, MainMod.Config_DecimaisPreco) );
		if(pv7 != 0) if(mp == 7) addRows(tab, "Sales Price 7:", Funcoes.FDNum(pv7, MainMod.Config_DecimaisPreco) );
		if(upcompra != 0) addRows(tab, "Last Purchase Price:", Funcoes.FDNum(upcompra, MainMod.Config_DecimaisPreco) );
		if(upcusto != 0) addRows(tab, "Last Cost Price:", Funcoes.FDNum(upcusto, MainMod.Config_DecimaisPreco) );
		if(pmc != 0) addRows(tab, "Avg. Cost Price:", Funcoes.FDNum(pmc, MainMod.Config_DecimaisPreco) );
        
		// Rearranges the product's three discounts, or substitutes the customer's, according to
		// configuration; only non-zero results get a row.
		SQLDescontos descontos = new SQLDescontos(d1, d2, d3);
		if(descontos.d1!=0) addRows(tab, "Discount 1:", Funcoes.FDNum(descontos.d1, 2) );
		if(descontos.d2!=0) addRows(tab, "Discount 2:", Funcoes.FDNum(descontos.d2, 2) );
		if(descontos.d3!=0) addRows(tab, "Discount 3:", Funcoes.FDNum(descontos.d3, 2) );
		// Printed with Java's default double text, so 12 shows as "12.0".
		if(quantconverteetiq!=0) addRows(tab, "Label Unit Conversion:", quantconverteetiq+"" );
		// Only "1" shows Yes; a null or other Lote value shows No.
		addRows(tab, "Lot Control:", "1".equals(lote) ? "Yes" : "No" );
		 
		
		// One row per warehouse, manufacture date, expiry date and lot group, in the order
		// ListaArmExist returns them.
		ArrayList<ArmazemExistencia> ListaArmExist = ListaArmExist(codigo);
		String mostra;
		for(ArmazemExistencia ae : ListaArmExist){
			// A non-blank lot adds the lot and the expiry date to the count; a null or blank lot
			// shows the count alone.
			if(ae.lote!=null && ae.lote.trim().length()>0)
				mostra = Funcoes.FDNum(ae.existe, MainMod.Config_DecimaisQuantidade)+" (Lot "+ae.lote+"/Exp."+ae.datavalidade+")";
			else
				mostra = Funcoes.FDNum(ae.existe, MainMod.Config_DecimaisQuantidade);				
			addRows(tab, "Warehouse count ("+ae.armazem+")", mostra );
		}
		
		addRows(tab, "Total count:", Funcoes.FDNum(existencia, MainMod.Config_DecimaisQuantidade) );
		// Uses the quantity digit count, as the stock rows do.
		if(valorimposto!=0) addRows(tab, "Other Taxes:", Funcoes.FDNum(valorimposto, MainMod.Config_DecimaisQuantidade) );
		}

		cur.close();
        db.close(); 
	}

	
	
	private void addRows(TableLayout tab, String cap, String Value){
		
		TableRow rw = new TableRow(this);
		rw.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		rw.setPadding(6, 0, 0, 0);
		
		TextView lblCap = new TextView(this);
		lblCap.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));
		lblCap.setLineSpacing(1f, 1.2f);
		lblCap.setBackgroundColor(Color.DKGRAY);
		lblCap.setTextColor(ColorStateList.valueOf(Color.WHITE));
		lblCap.setText(cap + " ");
		lblCap.setGravity(Gravity.CENTER_VERTICAL);
		if(bigscr){
			lblCap.setPadding(5, 5, 5, 5);
			lblCap.setTextSize(16);
		}
		rw.addView(lblCap);

		TextView lblVal = new TextView(this);
		lblVal.setGravity(Gravity.CENTER_VERTICAL);
		lblVal.setText(" "+Value);
		if(bigscr){
			lblVal.setPadding(5, 5, 5, 5);
			lblVal.setTextSize(16);
		}
		rw.addView(lblVal);
		
		tab.addView(rw);
	}

	/**
	 * Opens its own DB_Empresa connection, separate from the one LoadFichaPro holds, and reads the
	 * product's stock. Stock is summed per warehouse, manufacture date, expiry date and lot,
	 * ordered by warehouse and then expiry date. With no matching rows it returns an empty list,
	 * and LoadFichaPro then adds no warehouse rows.
	 */
	private ArrayList<ArmazemExistencia> ListaArmExist(String Produto) {

	    ArrayList<ArmazemExistencia> ret = new ArrayList<ArmazemExistencia>();
        DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();

	    StringBuilder sql;

	    sql = new StringBuilder();
	    sql.append(" Select distinct Armazem,DataFabrico,DataValidade,Lote,sum(Existencia) as Existencia ");
	    sql.append(" from ArmazensExistencia ");
	    sql.append(" Where produto=? ");
	    sql.append(" Group by armazem,datafabrico,datavalidade,lote ");
	    sql.append(" Order by Armazem,datavalidade ");

	    Cursor c = db.Database().rawQuery(sql.toString(), new String[] { Produto });
	    if(c!=null){
	        while(c.moveToNext()){
	            ArmazemExistencia ae = new ArmazemExistencia();
	            ae.armazem = c.getString(c.getColumnIndex("Armazem"));
	            ae.datafabrico = c.getString(c.getColumnIndex("DataFabrico"));
	            ae.datavalidade = c.getString(c.getColumnIndex("DataValidade"));
	            ae.lote = c.getString(c.getColumnIndex("Lote"));		            	
	            ae.existe = c.getDouble(c.getColumnIndex("Existencia"));

	            ret.add(ae);
	        }
	        c.close();
	    }

	    db.close();
	    return ret;
	}
	
	
	/**
	 * Returns the price list number from 1 to 7. In mode "C" it takes the customer's Precario, and
	 * only when a customer with a code exists. In mode "P" it takes Config_Preco. For example, "C"
	 * with Precario "4" gives 4. Any other mode or value, or no customer in mode "C", gives 0,
	 * which hides every PrecoVenda row.
	 */
	private int SQLPreco(){
	    // Config_TipoPreco C ---> Por Cliente, P ---> Pelo Parâmetro
	    
	    int ret = 0;
	    
	    if(MainMod.Config_TipoPreco.equals("C")){
	        if(m_cliente!=null){
	            if(m_cliente.getCodigo()!=null){
	                if(m_cliente.Precario.equals("1"))
	                     ret = 1;
	                else if (m_cliente.Precario.equals("2"))
	                    ret = 2;
	                else if (m_cliente.Precario.equals("3"))
	                    ret = 3;
	                else if (m_cliente.Precario.equals("4"))
	                    ret = 4;
	                else if (m_cliente.Precario.equals("5"))
	                    ret = 5;
	                else if (m_cliente.Precario.equals("6"))
	                    ret = 6;
	                else if (m_cliente.Precario.equals("7"))
	                    ret = 7;
	            }
	        }
	    }else if(MainMod.Config_TipoPreco.equals("P")){
	        if(MainMod.Config_Preco.equals("1"))
	            ret = 1;
	        else if (MainMod.Config_Preco.equals("2"))
	                ret = 2;
	        else if (MainMod.Config_Preco.equals("3"))
	                ret = 3;
	        else if (MainMod.Config_Preco.equals("4"))
	                ret = 4;
	        else if (MainMod.Config_Preco.equals("5"))
	                ret = 5;
	        else if (MainMod.Config_Preco.equals("6"))
	                ret = 6;
	        else if (MainMod.Config_Preco.equals("7"))
	                ret = 7;
	    }

	    return ret;
	}

		
	/**
	 * Each of d1 to d3 takes one of three source discounts, chosen by the "1", "2" or "3" in
	 * Config_Desconto1 to Config_Desconto3. For example, Config_Desconto1 "2" in mode "P" sets d1
	 * to D2. Values outside "1" to "3" leave that position at 0.
	 */
	private class SQLDescontos {
	    public double d1 = 0;
	    public double d2 = 0;
	    public double d3 = 0;

	    public SQLDescontos(double D1,double D2,double D3){
	    	/*Config_TipoDesconto:
	        C ---> Por Cliente
	        P ---> Pelo Parâmetro
	        Config_Desconto1..3 indicam qual dos descontos preenche cada posição.
	    	*/	

	        if(MainMod.Config_TipoDesconto.equals("P")){
				if(MainMod.Config_Desconto1.equals("1"))		
					d1 = D1;
				if(MainMod.Config_Desconto1.equals("2"))		
					d1 = D2;
				if(MainMod.Config_Desconto1.equals("3"))		
					d1 = D3;
				if(MainMod.Config_Desconto2.equals("1"))					
					d2 = D1;
				if(MainMod.Config_Desconto2.equals("2"))					
					d2 = D2;
				if(MainMod.Config_Desconto2.equals("3"))					
					d2 = D3;
				if(MainMod.Config_Desconto3.equals("1"))					
					d3 = D1;
				if(MainMod.Config_Desconto3.equals("2"))					
					d3 = D2;
				if(MainMod.Config_Desconto3.equals("3"))					
					d3 = D3;
	        }

	        // In mode "C" the customer's discounts replace the product's; without a customer all
	        // three stay 0, so no discount rows appear.
	        if(m_cliente!=null){
	            if(MainMod.Config_TipoDesconto.equals("C")){
	                if(MainMod.Config_Desconto1.equals("1"))		
						d1 = m_cliente.Desconto1;
					if(MainMod.Config_Desconto1.equals("2"))		
						d1 = m_cliente.Desconto2;
					if(MainMod.Config_Desconto1.equals("3"))		
						d1 = m_cliente.Desconto3;
					if(MainMod.Config_Desconto2.equals("1"))					
						d2 = m_cliente.Desconto1;
					if(MainMod.Config_Desconto2.equals("2"))					
						d2 = m_cliente.Desconto2;
					if(MainMod.Config_Desconto2.equals("3"))					
						d2 = m_cliente.Desconto3;
					if(MainMod.Config_Desconto3.equals("1"))					
						d3 = m_cliente.Desconto1;
					if(MainMod.Config_Desconto3.equals("2"))					
						d3 = m_cliente.Desconto2;
					if(MainMod.Config_Desconto3.equals("3"))					
						d3 = m_cliente.Desconto3;
	            }
	        }
	    }
	}

	/**
	 * One grouped stock line from ListaArmExist; existe holds the summed Existencia for that
	 * group.
	 */
	class ArmazemExistencia {
	    public String armazem;
	    public String datafabrico;
	    public String datavalidade;
	    public String lote;
	    public double existe;
	}


}
