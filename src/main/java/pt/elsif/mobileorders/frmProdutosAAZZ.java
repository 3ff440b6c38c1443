/*
 * Shows a grid of buttons for picking products by the start of their description: one button holds
 * the letter passed in, and one more button is added for each distinct upper-cased two-character
 * prefix of descriptions that start with that letter. onCreate reads the intent extras, builds a
 * table inside both a vertical and a horizontal scroller, then calls LoadAaZz, which queries
 * either the products table or the filtered inventory table. In normal mode a tap opens
 * frmProdutosLista for that prefix, and this screen closes if that list is cancelled. In inventory
 * mode a tap returns a SQL condition to the caller instead.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.ArrayList;

public class frmProdutosAAZZ extends Activity {
	Context ctx;
	TableLayout m_grelha;
	
	Cliente m_cliente;
	
	/**
	 * True only when the "inventario" extra says so, as GetBaseIntentInv sets it; it picks the
	 * inventory database and the return-a-condition behaviour.
	 */
	private boolean minventario;
	/**
	 * Inventory filters, read from the extras; FiltrosInv trims mloc, mgrup, mfam and msubfam, and
	 * a blank one adds no condition.
	 */
	private String marm;
	private String mloc;
	private String mgrup;
	private String mfam;
	private String msubfam;
	// To determine what size of buttons to use 
	private boolean bigscr;
	
	// Intent to open the product selection from the Inventario
	public static Intent GetBaseIntentInv(Context ctx, String Armazem, String Localizacao, String Grupo, String Familia,
			String SubFamilia, String Letra) {
		// These keys must match the ones onCreate reads; "letra" is read there separately as the
		// starting prefix.
		Intent ret = new Intent(ctx, frmProdutosAAZZ.class);
		Bundle saco = new Bundle();
		saco.putBoolean("inventario", true);
		saco.putString("armazem", Armazem);
		saco.putString("localizacao", Localizacao);
		saco.putString("grupo", Grupo);
		saco.putString("familia", Familia);
		saco.putString("subfamilia", SubFamilia);
		saco.putString("letra", Letra);
		ret.putExtras(saco);
		return ret;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setTitle("Product Selection");		
		ctx=this;
		
		bigscr=Funcoes.IsBigDisplay(this);
		
		// So to support invoking the product selection from the Inventario 
		Intent inte = getIntent();
		Bundle extras = inte.getExtras();
		if (extras!=null) {
			// Each key is read only if present, so with no extras minventario stays false and the
			// screen works in normal mode.
			if (extras.containsKey("inventario")) minventario=extras.getBoolean("inventario");
			if (extras.containsKey("armazem")) marm=extras.getString("armazem");
			if (extras.containsKey("localizacao")) mloc=extras.getString("localizacao");
			if (extras.containsKey("grupo")) mgrup=extras.getString("grupo");
			if (extras.containsKey("familia")) mfam=extras.getString("familia");
			if (extras.containsKey("subfamilia")) msubfam=extras.getString("subfamilia");
		}
		
		LinearLayout lo = new LinearLayout(this);
		lo.setOrientation(LinearLayout.VERTICAL);
		addContentView(lo, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    ScrollView sv = new ScrollView(ctx);
	    sv.setVerticalScrollBarEnabled(true);
	    sv.setHorizontalScrollBarEnabled(true);
	    addContentView(sv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    // The table sits inside a HorizontalScrollView inside a ScrollView, so a grid wider or
	    // taller than the screen can scroll both ways.
	    HorizontalScrollView hsv = new HorizontalScrollView(ctx);
	    sv.addView(hsv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		m_grelha = new TableLayout(ctx);
		m_grelha.setGravity(Gravity.CENTER);
		
		hsv.addView(m_grelha);
		
		Bundle b = getIntent().getExtras();
		// The client is passed on to the product list
		m_cliente=(Cliente)getIntent().getSerializableExtra("cliente");
		String letra = b.getString("letra");
		m_grelha.setPadding(0, 30, 0, 30);
		// Mostra as opcoes iniciais
		LoadAaZz(letra);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		// Only a cancelled product list closes this screen as well; any other result leaves the
		// grid open for another choice.
		if (requestCode==MainMod.FRMPRODUTOSLISTA){
			if (resultCode==RESULT_CANCELED){
				finish();
			}
		}
	}
	
	// The inventory filters, also used by frmProdutosAZ; each value goes into pars right after
	// its text.
	static String FiltrosInv(ArrayList<String> pars, String marm, String mloc, String mgrup, String mfam, String msubfam) {
		// Placeholders and pars stay in the same order, e.g. marm "A1", mgrup "G", the rest blank
		// gives "produtosinventario.armazem=? and produtosinventario.grupo=? " with pars [A1, G].
		String stat="produtosinventario.armazem=? ";
		pars.add(marm);
		if (mloc.trim().length()!=0) {
			stat=stat.concat("and produtosinventario.localizacao=? ");
			pars.add(mloc);
		}
		if (mgrup.trim().length()!=0) {
			stat=stat.concat("and produtosinventario.grupo=? ");
			pars.add(mgrup);
		}
		if (mfam.trim().length()!=0) {
			stat=stat.concat("and produtosinventario.familia=? ");
			pars.add(mfam);
		}
		if (msubfam.trim().length()!=0) {
			stat=stat.concat("and produtosinventario.subfamilia=? ");
			pars.add(msubfam);
		}
		return stat;
	}

	private void LoadAaZz(String letra){
		Button bAZ;
		// Cleared so that loading again replaces the buttons instead of adding to them.
		m_grelha.removeAllViews();
		//	 Database produtos
		try {
			Cursor c;
			DB_Empresa dbe;
			
			if (minventario==false) {
				dbe=new DB_Empresa(ctx,MainMod.DB_EmpresaName);
				dbe.open();
				
				// A letter "B" becomes the pattern "B%"; descriptions "Bolo" and "bico" then yield
				// the distinct prefixes "BO" and "BI".
				String[] arg = new String[] {letra+"%"};
				c=dbe.Database().rawQuery("select distinct upper(substr(descricao,1,2)) as letra1 from produtos where descricao like ? Order by descricao;",arg);
			} else {
				dbe=new DB_Empresa(ctx,MainMod.DB_EmpresaNameInv);
				dbe.open();
				
				String stat="select distinct upper(substr(produtodescricao,1,2)) as letra1 from produtosinventario  ";
				
				ArrayList<String> pars = new ArrayList<String>();				
				
				stat=stat.concat("where produtodescricao like ? ");
				// The letter is added to pars before FiltrosInv adds its values, matching the
				// order of the ? marks in the statement.
				pars.add(letra+"%");
				stat=stat.concat("and ").concat(FiltrosInv(pars, marm, mloc, mgrup, mfam, msubfam));
				stat=stat.concat("Order by produtodescricao");			
				c=dbe.Database().rawQuery(stat,Funcoes.ArrayList2Array(pars));
			}
			if (c!=null){
				// With no matching rows nothing is added, not even the button for the letter
				// itself.
				if (c.getCount()>0){
					c.moveToFirst();
	
					int butWidth;
					int butHeight;
					if (bigscr) {
						butWidth=100;
						butHeight=80;
					} else {
						butWidth=91;
						butHeight=100;
					}					
					
					// Number of buttons that fit in a row
					int totporcol= Funcoes.getTotBotoesPorCol((Activity)ctx,butWidth);
					int conta=1;
					
					// First column
					String cap;
					TableRow row = new TableRow(ctx);
					m_grelha.addView(row);
					// The first button carries the whole letter, so it selects every description
					// starting with it rather than one two-character prefix.
					cap=letra;					
					bAZ=new Button(ctx);
					bAZ.setText(cap);
					bAZ.setHeight(butHeight);
					bAZ.setWidth(butWidth);
					if (bigscr) bAZ.setTextSize(36);
					bAZ.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							Toast.makeText(ctx,"List the products starting with the corresponding characters",Toast.LENGTH_LONG).show();
							// Returning false leaves the long press unconsumed, so lifting the
							// finger also runs the click handler below.
							return false;
						}					
					});
					
					bAZ.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Mostra a lista
						   	Button b=(Button)arg0;
						   	String letra=b.getText().toString();
						   	if (minventario==false) {
						   		Intent myIntent = new Intent(ctx, frmProdutosLista.class);
						   		Bundle saco = new Bundle();
						   		saco.putString("tipolista","P");
						   		saco.putString("letra",letra);
						   		saco.putSerializable("cliente",m_cliente);
						   		myIntent.putExtras(saco);
						   		frmProdutosAAZZ.this.startActivityForResult(myIntent, MainMod.FRMPRODUTOSLISTA);
							} else {
								Intent ret = new Intent();
								Bundle bun = new Bundle();

								// Quotes are doubled so the text stays inside the SQL literal
								bun.putString("where" , " and upper(substr(produtodescricao,1,2)) like '" + letra.replace("'", "''") +"%'");

								ret.putExtras(bun);
								setResult(RESULT_OK, ret);
								finish();
							}							  
						}			       	
					});					
					row.addView(bAZ);
					
					do {
						// With totporcol 4, the first row holds the letter plus three prefixes;
						// conta then reaches 4, a new row starts at 1, and each later row holds
						// three buttons.
						if (conta>=totporcol){
							conta=1;
							row = new TableRow(ctx);
							m_grelha.addView(row);
						}

						// "letra1" is the alias given in both queries, so the same read works in
						// either mode.
						cap=c.getString(c.getColumnIndex("letra1"));
						bAZ=new Button(ctx);
						bAZ.setText(cap);
						bAZ.setHeight(butHeight);
						bAZ.setWidth(butWidth);
						if (bigscr) bAZ.setTextSize(36);
						// Same handling as the letter button: the caption is the prefix that is
						// passed on or turned into the condition.
						bAZ.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							// Mostra a lista
						   	Button b=(Button)arg0;
						   	String letra=b.getText().toString();
						   	if (minventario==false) {
						   		Intent myIntent = new Intent(ctx, frmProdutosLista.class);
						   		Bundle saco = new Bundle();
						   		saco.putString("tipolista","P");
						   		saco.putString("letra",letra);
						   		saco.putSerializable("cliente",m_cliente);
						   		myIntent.putExtras(saco);
						   		startActivityForResult(myIntent, MainMod.FRMPRODUTOSLISTA);
							} else {
								Intent ret = new Intent();
								Bundle bun = new Bundle();

								// Quotes are doubled so the text stays inside the SQL literal
								bun.putString("where" , " and upper(substr(produtodescricao,1,2)) like '" + letra.replace("'", "''") +"%'");

								ret.putExtras(bun);
								setResult(RESULT_OK, ret);
								finish();
							}							  
						}
					});
						row.addView(bAZ);
						conta++;
					} 
					while(c.moveToNext()); 
				}
				// The cursor is closed only when the query returned one; the database is closed
				// afterwards in both modes.
				c.close();
			}
			dbe.close();
		} catch (Exception ex){
			// Any failure while querying or building the buttons is shown as an alert with the
			// exception message, and the rows added so far stay on screen.
			Alert msg=new Alert(ctx);
			msg.ShowInfoAlert("ERROR", ex.getMessage(),"OK").show();
		}

	}
}
