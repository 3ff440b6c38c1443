/*
 * An activity for the last step of a customer receipt. It shows the customer and the signed total
 * of the assigned documents, and collects the receipt type, number, payment method and notes. The
 * header fields go back into the starting intent's extras, which are returned with RESULT_OK. Menu
 * actions either flag "Cancel" or, after CheckInputs passes, save the fields with back_key false.
 * The back key saves the same fields with back_key true. Each database step opens its own
 * DB_Empresa connection and closes it before returning.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class frmRecibosEnd extends Activity
{
	private Context mctx;
	private Esel eselTipoRec;
	private Esel eselPagaComo;
	private TextView lblCodCli;
	private TextView lblDescCli;
	private TextView lblValTot;
	private EditText txtNumeroRec;
	private EditText txtObs;
	private ArrayList<DocAtribRecibos> m_recs;
	private Intent mintent;
	
	/**
	 * Menu item ids. onCreateOptionsMenu and onOptionsItemSelected must use the same values.
	 */
	private static int mnuEndRec=1;
	private static int mnuCancelRec=2;
	private boolean bigscr;
	private String m_clicod="";
	private String m_clidesc="";
	
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
     super.onCreate(savedInstanceState);
 	   bigscr=Funcoes.IsBigDisplay(this);
 	    if(bigscr)
 	    	setContentView(R.layout.frmrecibosend_tab);
 	    else
 	    	setContentView(R.layout.frmrecibosend);
     setTitle("Finishing the Customer Receipt");
     
     final Button butProxNumero;
		
     lblCodCli=(TextView)findViewById(R.id.lblRecEndCodCli);
     lblDescCli=(TextView)findViewById(R.id.lblRecEndDescCli);
     lblValTot=(TextView)findViewById(R.id.lblRecEndTotProc);
     eselTipoRec=(Esel)findViewById(R.id.eselRecEndTipoRec);
     eselPagaComo=(Esel)findViewById(R.id.eselRecEndPagaComo);
     
     // Picking a receipt type proposes the next number for that type, replacing whatever number
     // was typed.
     eselTipoRec.setOnSelClickListener(new Esel.OnSelClickListener()
     {
			@Override
			public void onSelClick()
			{
				GetPrxNumeroMov();
			}
		});

     txtNumeroRec=(EditText)findViewById(R.id.txtRecEndNumRec);
     // The keyboard only appears once the field is touched
     txtNumeroRec.setInputType(InputType.TYPE_NULL);
     txtNumeroRec.setOnTouchListener(new View.OnTouchListener()
     {
		
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// The first touch on an enabled field switches it from TYPE_NULL to plain text and
				// consumes that touch. Later touches return false, so the field handles them
				// normally.
				boolean ret=false;
				if(txtNumeroRec.isEnabled() && txtNumeroRec.getInputType()==InputType.TYPE_NULL)
				{
					txtNumeroRec.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					ret=true;
				}
				
				return ret;
			}
		});
     
     txtNumeroRec.setOnFocusChangeListener(new View.OnFocusChangeListener()
     {
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			// When focus leaves the field, non-blank text is trimmed and passed through
			// Funcoes.Zerar with width 8. Blank text is left untouched.
			if(!hasFocus)
			{
				if(!txtNumeroRec.getEditableText().toString().trim().equals(""))
				{
					txtNumeroRec.setText(Funcoes.Zerar(txtNumeroRec.getEditableText().toString().trim(),8));
				}
			}
		}
     });

     
     txtObs=(EditText)findViewById(R.id.txtRecEndObs);
     
     butProxNumero=(Button)findViewById(R.id.butRecEndProxNum);
     butProxNumero.setOnClickListener(new View.OnClickListener()
     {
			@Override
			public void onClick(View v)
			{
				GetPrxNumeroMov();
			}
		});
     
     
     mctx=this;
     mintent=getIntent();
     Bundle bun=mintent.getExtras();
     
     if(bun!=null)
     {
	     try
	     {
		     m_clicod=bun.getString("cli_cod");
		     m_clidesc=bun.getString("cli_desc");
		     
		     // Init fills the type and payment lists and computes the total from m_recs, so m_recs
		     // must be set before it runs.
		     m_recs=(ArrayList<DocAtribRecibos>) bun.getSerializable("listarecs");
		     // The lists must be filled before the draft's keys can select in them.
		     Init();
		     
		     if(bun.containsKey("rec_obs"))
		     	txtObs.setText(bun.getString("rec_obs"));
		     
		     if(bun.containsKey("rec_fpaga"))
		    	eselPagaComo.SetChave(bun.getString("rec_fpaga"));
		     
		     if(bun.containsKey("rec_tipo"))
		    	 eselTipoRec.SetChave(bun.getString("rec_tipo"));
		     
		     if(bun.containsKey("rec_numero"))
		    	 txtNumeroRec.setText(bun.getString("rec_numero"));
	     }
	     catch (Exception ex)
	     {
	    	 ex.printStackTrace();
	    	 finish();
	     }
     }
     
     // Unless the setting is exactly "S", the user can change the number only through the receipt
     // type selector, which calls GetPrxNumeroMov.
     if(!MainMod.Config_AlteraNumerosRecibos.equals("S"))
     {
    	 txtNumeroRec.setEnabled(false);
    	 butProxNumero.setEnabled(false);
     }
  }
  
	@Override
	public void onBackPressed()
	{
		// The current fields are stored with back_key true before the default back handling
		// finishes the activity. The caller gets the entries back even when the user leaves
		// without saving.
		this.SetSacoAndResult(true);
		super.onBackPressed();
	}
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
  	Bundle saco;
  	
  	if(item.getItemId()==mnuCancelRec)
  	{
  		// The caller's extras are returned with "Cancel" added. The fields on this screen are not
  		// stored.
  		saco=mintent.getExtras();
  		saco.putBoolean("Cancel", true);
  		mintent.putExtras(saco);
  		setResult(RESULT_OK,mintent);
  		finish();
  	}
  	else if(item.getItemId()==mnuEndRec)
  	{
  		if(CheckInputs())
  		{
  			this.SetSacoAndResult(false);
  			finish();
			}
  	}
	  return super.onOptionsItemSelected(item);
  }
  
	/**
	 * Copies the starting intent's extras, adds the four header fields and the back_key flag, then
	 * puts them back into the same intent used as the result.
	 */
	private void SetSacoAndResult(boolean BackKey)
  {
  	Bundle saco;
		saco=mintent.getExtras();
		saco.putString("rec_tipo", eselTipoRec.GetChave());
		saco.putString("rec_numero", Funcoes.ReplacePelicula(txtNumeroRec.getEditableText().toString()));
		saco.putString("rec_fpaga", eselPagaComo.GetChave());
		saco.putString("rec_obs", Funcoes.ReplacePelicula(txtObs.getEditableText().toString()));
		saco.putBoolean("back_key", BackKey);
		mintent.putExtras(saco);
  	setResult(RESULT_OK,mintent);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
	  MenuItem mnu;
	  
	  mnu=menu.add(0,mnuCancelRec,1,"Cancel Receipt");
	  if(bigscr)
	  		mnu.setIcon(R.drawable.delete_64);
	   else
			mnu.setIcon(R.drawable.delete_48);


	  mnu=menu.add(0,mnuEndRec,2,"Save Receipt");
	  if(bigscr)
 		 mnu.setIcon(R.drawable.save_as_64);
  	else
 		mnu.setIcon(R.drawable.save_as_48);
	  
	  return super.onCreateOptionsMenu(menu);
  }
  
  private void Init()
  {
     String listatiporec = "";
  	  
     // Each receipt type is listed with the same text as key and label. A blank setting is
     // skipped, so the list can hold zero, one or two entries.
     if(MainMod.Config_TipoREC.trim().length()>0)
    	   listatiporec+=MainMod.Config_TipoREC + ":" + MainMod.Config_TipoREC + ";";

     if(MainMod.Config_TipoREC1.trim().length()>0)
    	   listatiporec+=MainMod.Config_TipoREC1 + ":" + MainMod.Config_TipoREC1 + ";";
  	   
	   eselTipoRec.SetLista(listatiporec);
     
	   DB_Empresa db=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
     db.open();
     
     String listaformapaga="";
     
     // Payment methods are listed as "Codigo:Descricao;" entries, sorted by description.
     Cursor curfpaga=db.Database().rawQuery("Select Codigo, Descricao from PagaComo Order By Descricao", new String[]{});
     while(curfpaga.moveToNext())
     {
    	listaformapaga+=curfpaga.getString(curfpaga.getColumnIndex("Codigo")) + ":" + curfpaga.getString(curfpaga.getColumnIndex("Descricao")) + ";"; 
     }
     
     curfpaga.close();
     
     eselPagaComo.SetLista(listaformapaga);
     
     db.close();
     
     lblCodCli.setText(m_clicod);
     lblDescCli.setText(m_clidesc);
     lblValTot.setText(Funcoes.FDNum(getTotalAtribuido(), MainMod.Config_DecimaisGeral));
  }
  
  private void GetPrxNumeroMov()
  {
  	String max_nummov="";
  	
  	DB_Empresa db=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
  	db.open();
  	
  	// The largest stored number is taken only among receipts of the currently selected type.
  	Cursor maxcur=db.Database().rawQuery("Select max(Numero) as Maximo from Recibos Where Tipo=?", new String[]{eselTipoRec.GetChave()});
  	if(maxcur.getCount()>0)
  	{
  		if(maxcur.moveToNext())
  			max_nummov=maxcur.getString(maxcur.getColumnIndex("Maximo"));
  	}
  	
  	maxcur.close();
  	db.close();

  	// Use the higher of the stored maximum and the configured last number
  	if(max_nummov==null)
  		max_nummov="";
  	// The two numbers are compared as strings. With a stored "00000041" and a configured
  	// "00000035", "00000041" is kept and the next number is 42. With no stored receipt, the
  	// configured last number for the type is used. Config_UltNumeroRec applies when the type
  	// equals Config_TipoREC, otherwise Config_UltNumeroRec1.
  	if(!max_nummov.equals(""))
  	{
  		String tempnum;
  		if(eselTipoRec.GetChave().equals(MainMod.Config_TipoREC))
  			tempnum=MainMod.Config_UltNumeroRec;
  		else
  			tempnum=MainMod.Config_UltNumeroRec1;
  		if(tempnum.compareTo(max_nummov)>0)
  			max_nummov=tempnum;
  	}
  	else
  	{
  		if(eselTipoRec.GetChave().equals(MainMod.Config_TipoREC))
  			max_nummov=MainMod.Config_UltNumeroRec;
  		else
  			max_nummov=MainMod.Config_UltNumeroRec1;
  	}
  	
  	// The chosen number is parsed with Funcoes.ParseInt and incremented. The result goes through
  	// Funcoes.Zerar with width 8 before it is shown.
  	max_nummov=Funcoes.Zerar(String.valueOf(Funcoes.ParseInt(max_nummov)+1),8);
  	txtNumeroRec.setText(max_nummov);
  }
  
  private double getTotalAtribuido()
  {
  	double ret=0;
  	
  	// Each document counts with its sign. An amount of 100 with Sinal 1 and an amount of 30 with
  	// Sinal -1 give a total of 70.
  	for(DocAtribRecibos doc : m_recs)
  		ret+=doc.Valor * doc.Sinal;
  	return ret;
  }
  
  private boolean CheckInputs()
  {
  	boolean ret=true;
  	
  	String numero=txtNumeroRec.getEditableText().toString();
  	String tipo=eselTipoRec.GetChave();
  	
  	// An empty number marks the check as failed and shows an alert. The duplicate check below
  	// still runs, so a second alert can appear.
  	if(numero.equals(""))
  	{
  		ret=false;
  		txtNumeroRec.requestFocus();
  		new Alert(mctx).ShowInfoAlert("Attention:", "Cannot continue without stating the document number!", "Ok");
  	}
  	
		DB_Empresa db=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
		db.open();
		
		Cursor cur;
		try
		{
    	// Counts receipts with the same type and number. A nonzero count, or any exception from
    	// the query, makes the check fail, and the receipt is then not saved.
    	cur=db.Database().rawQuery("Select Count(NumRegisto) as Contagem from Recibos Where Tipo=? and Numero=?", new String[]{tipo,numero});
  		if(cur.moveToNext())
  		{
  			if(cur.getInt(cur.getColumnIndex("Contagem"))!=0)
  			{
  				ret=false;
  				new Alert(mctx).ShowInfoAlert("Attention:", "This receipt number already exists!", "Ok");
  			}
  		}
  		cur.close();
		}
		catch(Exception ex)
		{
			ret=false;
			ex.printStackTrace();
		}
  	
  	db.close();
  	
  	return ret;
  }
}
