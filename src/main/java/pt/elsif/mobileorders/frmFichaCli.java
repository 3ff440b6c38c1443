/*
 * Shows one customer's record as a two-column table of captions and values. onCreate picks a
 * layout by display size and reads a customer code from the "cliente" extra. If the code is blank
 * it opens frmClientesAZ for a result, and onActivityResult loads the Codigo of the returned
 * Cliente. LoadFichaCli clears the table, reads the Clientes row for that code through DB_Empresa,
 * and appends one row per column through addRows. bigscr is set before any row is built because
 * both the layout and the row sizing depend on it.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.Intent;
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

public class frmFichaCli extends Activity {
	
	private Bundle m_saco;
	/**
	 * Code of the customer being shown; it is replaced when the picker returns a selection.
	 */
	private String m_cli;
	private TableLayout tab;
	/**
	 * True on large displays; it chooses the tablet layout and enlarges padding and text in
	 * addRows.
	 */
	private boolean bigscr = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        bigscr = Funcoes.IsBigDisplay(this);
       
        m_saco = getIntent().getExtras();
       
        if(bigscr)
			setContentView(R.layout.frmfichacli_tab);
		else
			setContentView(R.layout.frmfichacli);
        
        tab = (TableLayout)findViewById(R.id.tab);
      
		// A missing extras bundle makes getString throw; the empty catch leaves m_cli null, and
		// the next check turns that into an empty code.
		try{
			m_cli = m_saco.getString("cliente");
		}catch (Exception e) {
		}

		if(m_cli == null) m_cli="";
		
		// A code of only spaces counts as no code, so the picker opens instead of running an empty
		// lookup.
		if(m_cli.trim().equals(""))
			ShowFindCli(); 
		else
			LoadFichaCli(m_cli);

    }
	
	private void ShowFindCli(){
		Intent i = new Intent(getApplicationContext(), frmClientesAZ.class);
		// onActivityResult does not compare requestCode, so it relies on this being the only
		// activity this screen starts for a result.
		startActivityForResult(i, MainMod.FRMFICHACLI);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Backing out of the picker (RESULT_CANCELED) leaves the table as it was. Any other result
		// code is taken as a selection.
		if(resultCode != RESULT_CANCELED){
			Bundle extras = data.getExtras();
			Cliente cli;
			try {
				// A missing bundle or entry, or an entry that is not a Cliente, throws here; the
				// catch prints it and the table stays as it was.
				cli = (Cliente)extras.getSerializable("cliente");
				m_cli = cli.Codigo;
				LoadFichaCli(m_cli);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    private void LoadFichaCli(String Cliente) {
    	// Clearing first makes a second selection replace the rows instead of appending to them.
    	tab.removeAllViews();
		DB_Empresa db = new DB_Empresa(getApplicationContext(), MainMod.DB_EmpresaName);
        db.open();

		String select ="SELECT Codigo, Descricao, Situacao, Deferencia, Morada, Localidade, CodigoPostal, Contribuinte, Telefone, Telemovel, Fax, Email, LimiteCredito, Desconto1, Desconto2, Desconto3, Saldo FROM  Clientes Where Codigo=?";

		Cursor cur;
		// A failed query returns early, leaving the table cleared.
		try{cur = db.Database().rawQuery(select,new String[] {Cliente});
		}catch(Exception e){return;}

		// An unknown code matches no row, so the table stays empty.
		if(cur.getCount()!=0 && cur.moveToFirst()){
	        String sit = "Active";
	        // Only "1" means active; any other value, such as "0" or "2", shows Inactive.
	        if(!cur.getString(cur.getColumnIndex("Situacao")).equals("1")) sit = "Inactive";
	        addRows(tab, "Código", cur.getString(cur.getColumnIndex("Codigo")));
	        addRows(tab, "Descrição", cur.getString(cur.getColumnIndex("Descricao")));
	        addRows(tab, "Situação", sit);
	        addRows(tab, "Deferência", cur.getString(cur.getColumnIndex("Deferencia")));
	        addRows(tab, "Morada", cur.getString(cur.getColumnIndex("Morada")));
	        addRows(tab, "Localidade", cur.getString(cur.getColumnIndex("Localidade")));
	        addRows(tab, "Cód. Postal", cur.getString(cur.getColumnIndex("CodigoPostal")));
	        addRows(tab, "Contribuinte", cur.getString(cur.getColumnIndex("Contribuinte")));
	        addRows(tab, "Telefone", cur.getString(cur.getColumnIndex("Telefone")));
	        addRows(tab, "Telemóvel", cur.getString(cur.getColumnIndex("Telemovel")));
	        addRows(tab, "Fax", cur.getString(cur.getColumnIndex("Fax")));
	        addRows(tab, "Email", cur.getString(cur.getColumnIndex("Email")));
	        // The credit limit and the balance use the configured general digit count, while the
	        // three discounts pass 2.
	        addRows(tab, "Lim. Crédito", Funcoes.FDNum(cur.getDouble(cur.getColumnIndex("LimiteCredito")),MainMod.Config_DecimaisGeral));
	        addRows(tab, "Desc. 1", Funcoes.FDNum(cur.getDouble(cur.getColumnIndex("Desconto1")),2));
	        addRows(tab, "Desc. 2", Funcoes.FDNum(cur.getDouble(cur.getColumnIndex("Desconto2")),2));
	        addRows(tab, "Desc. 3", Funcoes.FDNum(cur.getDouble(cur.getColumnIndex("Desconto3")),2));
	        addRows(tab, "Saldo", Funcoes.FDNum(cur.getDouble(cur.getColumnIndex("Saldo")),MainMod.Config_DecimaisGeral));
		}
		
        cur.close();
        db.close(); 
	}

	
	
	/**
	 * Builds one row: a bold white caption on dark gray with a trailing space, then the value with
	 * a leading space, so "Fax" and "123" show as "Fax " and " 123". On big displays both cells
	 * get 5-pixel padding and text size 16.
	 */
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

}
