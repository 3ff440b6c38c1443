/*
 * Builds a customer-picking screen of buttons at runtime. The first row holds a shortcut that
 * lists only customers linked to orders (or to receipts, when started with the "recibos" extra)
 * and a manual-search button. Below it comes one button per distinct upper-cased first letter of
 * the customer names. Each button starts frmClientesLista with a Bundle describing the filter,
 * while the manual-search button first goes through frmClientesPesquisa, whose returned extras are
 * forwarded to the list. When the list returns RESULT_OK with the chosen customer,
 * onActivityResult hands that same Intent back to this activity's caller and closes it.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

public class frmClientesAZ extends Activity{
	private Context ctx;
	private TableLayout mvgrelha;
	/**
	 * True when the caller set the boolean extra "recibos"; it switches the shortcut button's
	 * icon, description, toast and extra from orders to receipts.
	 */
	private boolean fromrecibos;
	/**
	 * Big-display flag; it picks the larger icons, button sizes and letter text size.
	 */
	private boolean bigscr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        ctx = this;
        setTitle("Customer Selection");
        
        bigscr = Funcoes.IsBigDisplay(this);
        
        LinearLayout lo = new LinearLayout(this);
        lo.setOrientation(LinearLayout.VERTICAL);
        addContentView(lo, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        
        fromrecibos = false;
	    Bundle b = getIntent().getExtras();
	    if(b!=null){
	    	// getBoolean returns false for a missing key, so callers without the extra get the
	    	// orders variant.
	    	try{fromrecibos=b.getBoolean("recibos");}catch(Exception E){}
	    }
        
        ScrollView sv = new ScrollView(ctx);
        sv.setVerticalScrollBarEnabled(true);
        sv.setHorizontalScrollBarEnabled(true);
        addContentView(sv,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        
        // Grid that holds every button row; it sits inside the ScrollView so that long letter
        // lists can scroll.
        mvgrelha = new TableLayout(ctx);
        mvgrelha.setGravity(Gravity.CENTER);
        mvgrelha.setPadding(0,30,0,30);
    	sv.addView(mvgrelha);
    	
    	LoadAZ();
	}
	 
    private void LoadAZ(){
       	try{
       		DB_Empresa dbe = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
       		dbe.open();
       		
       		TableRow row = new TableRow(ctx);
       		mvgrelha.addView(row);
       		
       		int butWidth;
       		int butHeight;
       		// Sizes are passed to setHeight and setWidth; the width also decides how many letter
       		// buttons fit on one row.
       		if(bigscr){
       			butWidth=100;butHeight=80;
       		}else{
       			butWidth=91;butHeight=91;
       		}
       		
       		// Maximum number of letter buttons per table row, derived from the button width; the
       		// loop below starts a new TableRow once this many have been added.
       		int totporcol = Funcoes.getTotBotoesPorCol((Activity)ctx,butWidth);
       		
       		ImageButton bcce = new Ebotao(ctx);
       		// The "fixo" tag marks the fixed shortcut: its click handler sees the tag and leaves
       		// letra empty, so the list is narrowed only by the orders or receipts flag.
       		bcce.setTag("fixo");
       		bcce.setContentDescription(fromrecibos ? "Only customers with registered receipts" : "Only customers with registered orders");
       		bcce.setMinimumHeight(butHeight);
       		// Caso seja a pesquisa de clientes para adicionar na recolha de encomendas.
       		if(!fromrecibos)
       			if(bigscr)bcce.setImageResource(R.drawable.shopping_cart_64);else bcce.setImageResource(R.drawable.shopping_cart_48);
       		else
       			if(bigscr)bcce.setImageResource(R.drawable.money2_edit_64);else bcce.setImageResource(R.drawable.money2_edit_48);
       		
       		row.addView(bcce);
       		bcce.setOnLongClickListener(new View.OnLongClickListener() {	
    			@Override
    			public boolean onLongClick(View v) {
    				if(!fromrecibos)
    					Toast.makeText(ctx,"Only customers with registered orders",Toast.LENGTH_LONG).show();
    				else
    					Toast.makeText(ctx,"Only customers with registered receipts ",Toast.LENGTH_LONG).show();
    				// Returning false leaves the long press unconsumed, so releasing it can still
    				// fire the click listener as well.
    				return false;
    			}
    		});
    		bcce.setOnClickListener(new View.OnClickListener() {
			
    			@Override
    			public void onClick(View arg0) {
    				String letra = "";
    				if(!arg0.getTag().toString().equals("fixo")){
    					Button b = (Button)arg0;
    					letra=b.getText().toString();
    				}
    				Intent myIntent;
    				myIntent = new Intent(ctx,frmClientesLista.class);
    				Bundle saco = new Bundle();
    				saco.putString("letra", letra);
    				// Only one of the two flags is sent; frmClientesLista reads both keys and
    				// treats the absent one as not set.
    				if(!fromrecibos)
    					saco.putString("clientesencomendas", "S");
    				else
    					saco.putString("clientesrecibos", "S");
    				myIntent.putExtras(saco);
    				// Every list launch uses FRMCLIENTESLISTA1, so onActivityResult handles a pick
    				// the same way whichever button started it.
    				startActivityForResult(myIntent,MainMod.FRMCLIENTESLISTA1);
    			}
			
    		});
    
    		ImageButton butPesqManual = new Ebotao(ctx);
    		butPesqManual.setContentDescription("Manual customer search");
    		if(bigscr)butPesqManual.setImageResource(R.drawable.find_text_64);else butPesqManual.setImageResource(R.drawable.find_text_48);
    		butPesqManual.setMinimumHeight(butHeight);
    		row.addView(butPesqManual);
    		butPesqManual.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Toast.makeText(ctx,"Manual customer search",Toast.LENGTH_LONG).show();
					return false;
				}
			});
    		butPesqManual.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent myIntent;
			        myIntent = new Intent(ctx,frmClientesPesquisa.class);
			        startActivityForResult(myIntent,MainMod.FRMCLIENTESPESQUISA);
				}
			});
    		
    		
    		
    		
    		// One row per distinct upper-cased first character of the customer name; for example,
    		// "ana", "Alves" and "Bento" give just the letters A and B.
    		Cursor c = dbe.Database().rawQuery("select distinct Upper(substr(descricao,1,1)) as letra from clientes Order by descricao;", null);
    		if(c!=null){
    			if(c.getCount()>0){
    				c.moveToFirst();
    			   	// conta is the 1-based position of the next button in the current row; with
    			   	// totporcol of 4, letters A to F fill A B C D in one row and E F in the next.
    			   	int conta=1;
    			   	TableRow row1 = new TableRow(ctx);
       				mvgrelha.addView(row1);
    			   	
    				do{
    					if(conta>totporcol){
    						conta=1;
    						row1 = new TableRow(ctx);
               				mvgrelha.addView(row1);
    					}
    					
    					String cap = c.getString(c.getColumnIndex("letra"));
    					Button bAZ = new Button(ctx);
    					bAZ.setText(cap);
        				bAZ.setHeight(butHeight);
        				bAZ.setWidth(butWidth);
        				if(bigscr) bAZ.setTextSize(36);
        				row1.addView(bAZ);
        				conta++;
        				bAZ.setOnLongClickListener(new View.OnLongClickListener() {
    						@Override
    						public boolean onLongClick(View v) {
    							Toast.makeText(ctx,"Display customers whose name begins with the corresponding character",Toast.LENGTH_LONG).show();
    							return false;
    						}
    					});
        				bAZ.setOnClickListener(new View.OnClickListener() {
        				
        					@Override
        					public void onClick(View arg0) {
        						Button b = (Button)arg0;
        						String letra = b.getText().toString();
        						Intent myIntent;
        				        myIntent = new Intent(ctx,frmClientesLista.class);
        				        Bundle saco = new Bundle();
        				        // Letter buttons send "N", so the list filters by name prefix over
        				        // all customers instead of restricting to those with orders.
        				        saco.putString("clientesencomendas", "N");
        				        saco.putString("letra", letra);
        				        myIntent.putExtras(saco);
        				        startActivityForResult(myIntent,MainMod.FRMCLIENTESLISTA1);
        					}
        				});
    				}while(c.moveToNext());
    			}
    			c.close();
    		}
    		dbe.close();
       	}catch(Exception ex){
       		Alert msg = new Alert(ctx);
       		msg.ShowInfoAlert("ERROR", ex.getMessage(),"OK").show();
       	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	if(requestCode==MainMod.FRMCLIENTESLISTA1){
    		if(resultCode==Activity.RESULT_OK){
    			// Passa "para trás" o resultado. 
    			// Ultimo "degrau" da "escala".
    			setResult(RESULT_OK, data);
    			finish();
    		}
    	}else if(requestCode==MainMod.FRMCLIENTESPESQUISA){
    		if(resultCode==Activity.RESULT_OK){
    			Intent i = new Intent(ctx,frmClientesLista.class);
    			// Extras from frmClientesPesquisa already carry letra "manual" and the search
    			// fields, so they are passed on unchanged as the list's filter.
    			Bundle saco = data.getExtras();
    			i.putExtras(saco);
    			startActivityForResult(i,MainMod.FRMCLIENTESLISTA1);
    		}
    	}
    }
    
}
