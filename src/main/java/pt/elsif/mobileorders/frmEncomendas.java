/*
 * Runs the order-taking screen: the user picks a customer, then opens product selection or the
 * order contents, and sees that customer's running order totals. The selected customer lives in
 * m_cliente, which is restored from the saved-state bundle in onCreate, saved in
 * onSaveInstanceState, and replaced when the customer list returns RESULT_OK. After creation and
 * after each child activity returns, ShowInfo refreshes the customer label and totals. The order
 * button is enabled only when the customer has an order. The options menu records a visit in the
 * Visitas table or opens history, record and statement screens for the current customer.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

public class frmEncomendas extends Activity 
{
	private ImageButton butEncomenda;
	private ImageButton butCliente;
	private ImageButton butAZ;
	/**
	 * Currently selected customer; null until one is picked or restored, and the actions that need
	 * a customer test it for null first.
	 */
	private Cliente m_cliente;
	private Encomenda m_encomenda;
	private TextView txtInfoCliente;
	private TextView tv_Iliquido, tv_Descontos, tv_Iva, tv_Total;
	/**
	 * Menu item ids used both when the items are added and in the switch of onOptionsItemSelected,
	 * so each must stay distinct.
	 */
	private static final int MNU_RegistarVisita	= 0;
	private static final int MNU_HistoricoVisita = 1;
	private static final int MNU_FichaCli  = 2;
	private static final int MNU_ExtractoCli = 3;
	private static final int MNU_ExtractoPro = 4;
	/**
	 * Set once in onCreate; chooses the tablet layout and the 64-pixel instead of 48-pixel menu
	 * icons.
	 */
	private boolean bigscr;
	private Context ctx;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        ctx = this;
        bigscr=Funcoes.IsBigDisplay(this);
        
        if (bigscr)
        	setContentView(R.layout.frmencomendas_tab);
        else
        	setContentView(R.layout.frmencomendas);
        
        setTitle("Customer Orders");
        
        // Recuperar Cliente se o gajo saiu a meio
		try 
    	{
			// On a first launch savedInstanceState is null, so containsKey throws; the empty catch
			// absorbs that and m_cliente stays null.
			if (savedInstanceState.containsKey("cliente"))
			{
		        m_cliente = (Cliente)savedInstanceState.getSerializable("cliente");
		        m_encomenda = (Encomenda)savedInstanceState.getSerializable("encomenda");
			}
    	}
    	catch(Exception e) {}
        
        butAZ = (ImageButton)findViewById(R.id.butencomendas_AZ);
        txtInfoCliente = (TextView)findViewById(R.id.encomendasprodutoslblCliente);
        
        tv_Iliquido = (TextView)findViewById(R.id.encomendasprodutos_TotalIliquido);
        tv_Descontos = (TextView)findViewById(R.id.encomendasprodutos_TotalDescontos);
        tv_Iva = (TextView)findViewById(R.id.encomendasprodutos_TotalIva);
        tv_Total = (TextView)findViewById(R.id.encomendasprodutos_TotalGeral);
        
        butEncomenda = (ImageButton)findViewById(R.id.butencomendas_encomenda);
        butCliente = (ImageButton)findViewById(R.id.butencomendas_cliente);   
        
        // Dicas ao pressionar longamente os botões
        butEncomenda.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) 
			{
				Toast.makeText(ctx, "Order contents view", Toast.LENGTH_LONG).show();
				// Returning false leaves the long press unconsumed, so the regular click handler
				// can still run when the finger lifts.
				return false;
			}
		});
        butCliente.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) 
			{
				Toast.makeText(ctx, "Customer selection", Toast.LENGTH_LONG).show();
				return false;
			}
		});
        butAZ.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) 
			{
				Toast.makeText(ctx, "Product selection", Toast.LENGTH_LONG).show();
				return false;
			}
		});
        
		// Order button is enabled only when a customer exists and TemEncomenda reports an order
		// for it; onActivityResult applies the same rule again.
		if (m_cliente==null)
		{
			butEncomenda.setEnabled(false);
		}
		else
		{
			if (m_cliente.TemEncomenda(ctx))
				butEncomenda.setEnabled(true);
			else
				butEncomenda.setEnabled(false);
		}
        
		// Produtos A/Z
        butAZ.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0)
			{
				// RecScanner is an int flag turned into a boolean; false opens the A–Z product
				// list, true the scanner screen, and both get the current customer, which may
				// still be null.
				if (Funcoes.IntToBool(MainMod.RecScanner) == false)
				{
					Intent i = new Intent(arg0.getContext(),frmProdutosAZ.class);
		    		Bundle saco = new Bundle();
					saco.putSerializable("cliente", m_cliente);
					i.putExtras(saco);
					startActivityForResult(i, MainMod.FRMPRODUTOSAZ);
				}
				else
				{
					Intent i = frmProdutosScanner.getBaseIntent(arg0.getContext(), m_cliente);
					startActivityForResult(i, MainMod.FRMPRODUTOSSCANNER);
				}
			}
		});
        
		// Seleccao de cliente
        butCliente.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0)
			{
				Intent i = new Intent(arg0.getContext(),frmClientesAZ.class);
				startActivityForResult(i, MainMod.FRMCLIENTESAZ);
			}
		});
        
		// Encomendas
        butEncomenda.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View arg0)
			{
				// Without a customer an info alert is shown instead of opening the order list.
				if (m_cliente == null)
				{
					Alert al = new Alert(ctx);
					al.ShowInfoAlert("Attention", "You must select a customer in order to see the order contents!", "Ok").show();
				}
				else
				{
					Intent i = new Intent(arg0.getContext(),frmEncomendaLista.class);
					
					Bundle saco = new Bundle();
					saco.putSerializable("cliente", m_cliente);
					i.putExtras(saco);
					// The result comes back through onActivityResult, which recomputes the totals
					// after the order is edited.
					startActivityForResult(i, MainMod.FRMENCOMENDAS);
				}
			}
		});
        
        ShowInfo();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK from the customer list replaces the customer; a cancelled pick keeps the
		// previous one. On that result data is read without a null check.
		if (requestCode == MainMod.FRMCLIENTESAZ)
			if (resultCode == RESULT_OK)
				m_cliente = (Cliente)data.getSerializableExtra("cliente"); 

		if (requestCode == MainMod.FRMCLIENTESPESQUISA)
			if (resultCode == RESULT_OK)
			{
			}
		
		if (requestCode == MainMod.FRMPRODUTOSAZ)
		{
		}
		// Runs for every request code, so totals also refresh after returning from product
		// selection or the order list.
		ShowInfo();
		
		if (m_cliente!=null)
		{
			if (m_cliente.TemEncomenda(ctx))
				butEncomenda.setEnabled(true);
			else
				butEncomenda.setEnabled(false);
		}
		else
		{
			butEncomenda.setEnabled(false);
		}
	}
	
	private void ShowInfo()
	{
		// With no customer the labels are left untouched and keep whatever text they already had.
		if (m_cliente!=null)
		{
			txtInfoCliente.setText(m_cliente.getCodigo()+"\n"+m_cliente.getDescricao());
			// Totais
			TotaisEncomenda tote = new TotaisEncomenda(ctx, MainMod.DB_EmpresaName, m_cliente.getCodigo());
			// All four amounts use the Config_DecimaisGeral decimal count; only the net total is
			// trimmed.
			tv_Iliquido.setText(Funcoes.FDNum(tote.TotalIliq, MainMod.Config_DecimaisGeral).trim());
			tv_Descontos.setText(Funcoes.FDNum(tote.TotalDescontos, MainMod.Config_DecimaisGeral));
			tv_Iva.setText(Funcoes.FDNum(tote.TotalIva, MainMod.Config_DecimaisGeral));
			tv_Total.setText(Funcoes.FDNum(tote.TotalGeral, MainMod.Config_DecimaisGeral));
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	// Null values are stored too; onCreate then finds the key present and restores null.
    	outState.putSerializable("cliente", m_cliente);
    	outState.putSerializable("encomenda", m_encomenda);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuItem mnu;
		
		mnu = menu.add(1, MNU_RegistarVisita, 0, "Save customer visit");
		// Each item picks its icon size from bigscr, matching the layout chosen in onCreate.
		if (bigscr)
			mnu.setIcon(R.drawable.history_add_64);
		else
			mnu.setIcon(R.drawable.history_add_48);
		
		mnu = menu.add(1, MNU_HistoricoVisita, 0, "Visits history");
		if (bigscr)
			mnu.setIcon(R.drawable.history2_64);
		else
			mnu.setIcon(R.drawable.history2_48);
		
		mnu = menu.add(1, MNU_FichaCli, 0, "Customer record");
		if (bigscr)
			mnu.setIcon(R.drawable.users_64);
		else
			mnu.setIcon(R.drawable.users_48);
		
		mnu = menu.add(1, MNU_ExtractoCli, 0, "Customer account statement");
		if (bigscr)
			mnu.setIcon(R.drawable.wallet_open_64);
		else
			mnu.setIcon(R.drawable.wallet_open_48);
		
		mnu = menu.add(1, MNU_ExtractoPro, 0, "Product account statement");
		if (bigscr)
			mnu.setIcon(R.drawable.suitcase2_64);
		else
			mnu.setIcon(R.drawable.suitcase2_48);
		
		return true;
	}
	
	@Override
	public void openOptionsMenu() 
	{
		super.openOptionsMenu();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
        {
        	case MNU_RegistarVisita:
        		if (m_cliente!=null)
        		{
        			// Date and time are taken when the menu item is chosen, not when the user
        			// confirms; they are final so the listener stores the same values shown in the
        			// message.
        			final String data = Funcoes.getCurrentDateAMD();
        			final String hora = Funcoes.getCurrentDate("HH:mm");
        			Alert al = new Alert(ctx);
        			final String messa = "Do you acknowledge the Customer visit on \n"+Funcoes.gData(data)+
	     					" at "+hora+"\n"+
	     					m_cliente.getCodigo()+" - "+m_cliente.getDescricao();
        			al.ShowOkCancelAlert("Customer visit record", messa).show();
        			// The listener is attached after show(); only Button1 writes the visit row.
        			al.setOnRetAlertListener(new Alert.RetAlertListener() {
						@Override
						public void RetAlert(Context ctx, int Button, String chave, String itemtexto, String listaselecteditems) 
						{
							if (Button == Alert.Button1)
							{
								// Each confirmation opens the company database, inserts one
								// Visitas row, and closes it again.
								DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
								db.open();
								
								ContentValues cv = new ContentValues();
								cv.put("Data", data);
								cv.put("Hora", hora);
								cv.put("Vendedor", MainMod.Vendedor);
								cv.put("Cliente", m_cliente.getCodigo());
								// A random UUID gives every visit row its own key, and new rows
								// start with EnviadoECN set to "N".
								cv.put("Guid", UUID.randomUUID().toString());
								cv.put("EnviadoECN", "N");
								
								db.Insert("Visitas", cv);
								
								db.close();
							}
						}
					});
        			
				}
        		else
        		{
        			Alert al = new Alert(ctx);
        			al.ShowInfoAlert("Attention!", "Can't record a customer visit without selecting the customer!", "OK").show();
        		}
	        	break;
	        case MNU_HistoricoVisita:
	        	// Unlike the other items, history opens even with no customer; m_cliente is passed
	        	// as is, possibly null.
	        	Intent i = frmVisitasLista.BaseIntent(ctx, m_cliente);
	        	startActivityForResult(i, MainMod.FRMVISITASLISTA);
	        	break;
	        case MNU_FichaCli:
	        	if (m_cliente!=null)
	        	{
	        		Intent in = new Intent(ctx,frmFichaCli.class);
	        		Bundle bun = new Bundle();
		        	// The record screen gets only the customer code string under "cliente", while
		        	// the two statement screens get the whole serialized Cliente.
		        	bun.putString("cliente", m_cliente.Codigo);
		        	in.putExtras(bun);
	            	startActivity(in);
	        	}
	        	else
	        	{
	    			Alert al = new Alert(ctx);
	    			al.ShowInfoAlert("Atenção!", "Can't see the customer record without selecting the customer!", "OK").show();
	    		}
	        	break;
	        case MNU_ExtractoCli:
	        	if (m_cliente!=null)
	        	{
	        		Intent in = new Intent(ctx,frmExtractoCli.class);
	        		Bundle saco = new Bundle();
	        		saco.putSerializable("cliente", m_cliente);
	        		in.putExtras(saco);
	            	startActivity(in);
	        	}
	        	else
	        	{
	    			Alert al = new Alert(ctx);
	    			al.ShowInfoAlert("Attention!", "Can't see the customer account statement without selecting the customer!", "OK").show();
	    		}
	        	break;
	        case MNU_ExtractoPro:
	        	if (m_cliente!=null)
	        	{
	        		Intent in = new Intent(ctx,frmExtractoProduto.class);
	        		Bundle bun = new Bundle();
		        	bun.putSerializable("cliente", m_cliente);
		        	in.putExtras(bun);
	            	startActivity(in);
	        	}
	        	else
	        	{
	    			Alert al = new Alert(ctx);
	    			al.ShowInfoAlert("Atenção!", "Can't see the product statement without selecting the customer!", "OK").show();
	    		}
	        	break;
        }
        // Returns false for every item, handled or not, so the framework treats the selection as
        // not consumed.
        return false;
	}
	
}
