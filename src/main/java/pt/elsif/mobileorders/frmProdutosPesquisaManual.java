/*
 * An activity that collects product search criteria and returns them to the screen that started
 * it, in the result intent, without running the search itself. The boolean extra "inventario"
 * chooses the mode. In the normal mode it returns the code, the description and the keys chosen in
 * the group, family and subfamily selectors, which CriaListas fills from the Produtos table. In
 * the inventory mode the selector rows are removed and only a SQL filter fragment is returned. A
 * long press on an empty code field opens the ZXing scanner. A scanned code fills the field and
 * submits straight away.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class frmProdutosPesquisaManual extends Activity
{
	Context ctx;
	ImageButton butPesquisar;
	private EditText editCodigo;
	private EditText editDescricao;
	private Esel eselGrupos;
	private Esel eselFamilia;
	private Esel eselSubFamilia;
	/**
	 * Set once in onCreate from the "inventario" extra. It picks both the layout rows that stay on
	 * screen and the shape of the result bundle.
	 */
	private boolean minventario;
	private boolean bigscr;
	
	@Override
   protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    ctx = this;
	    bigscr=Funcoes.IsBigDisplay(this);
	    setTitle("Manual product selection");
	    if(bigscr)
	    	setContentView(R.layout.frmprodutospesquisamanual_tab);
	    else
	    	setContentView(R.layout.frmprodutospesquisamanual);
	    Intent base=getIntent();
	    Bundle pars=base.getExtras();
	    // With no extras, or without the key, minventario stays false, so the normal mode is the
	    // default.
	    if(pars!=null)
	    {
    	  if(pars.containsKey("inventario"))
    		  minventario=pars.getBoolean("inventario");
	    }
	    editCodigo=(EditText)findViewById(R.id.editProdutosPesquisaManual_Codigo);
	    editDescricao=(EditText)findViewById(R.id.editProdutosPesquisaManual_Descricao);
	    eselGrupos=(Esel)findViewById(R.id.eselProdutosPesquisar_Grupo);
	    eselFamilia=(Esel)findViewById(R.id.eselProdutosPesquisar_Fam);
	    eselSubFamilia=(Esel)findViewById(R.id.eselProdutosPesquisar_SubFam);
	    
	    // Long press on an empty code field starts the barcode scanner
	    editCodigo.setOnLongClickListener(new View.OnLongClickListener()
	    {
	      @Override
	      public boolean onLongClick(View v)
	      {
	      	if(editCodigo.getText().toString().trim().length()==0)
	      	{
	        	IntentIntegrator scanIntegrator = new IntentIntegrator((Activity) ctx);
	          scanIntegrator.initiateScan();
	      	}
	      	// Returning false leaves the long press unconsumed, so the field's default long-press
	      	// handling still runs, whether or not a scan was started.
	      	return false;
	      }
	    });

	    butPesquisar=(ImageButton)findViewById(R.id.butProdutosPesquisaManual_Pesquisar);
	    butPesquisar.setOnLongClickListener(new View.OnLongClickListener()
	    {
				
	    	@Override
	    	public boolean onLongClick(View v)
	    	{
	    		Toast.makeText(ctx, "Search products", Toast.LENGTH_LONG).show();
	    		return false;
	    	}
	    });
	    butPesquisar.setOnClickListener(new View.OnClickListener()
	    {
				@Override
				public void onClick(View arg0)
				{
					// This intent is never started here. It is only handed to setResult, so it
					// carries the extras back to the caller.
					Intent i = new Intent(ctx, frmProdutosLista.class);
					Bundle saco = new Bundle();
					if(!minventario)
					{
						saco.putString("letra", "Manual");
						saco.putString("codigo", editCodigo.getText().toString());
						saco.putString("descricao", editDescricao.getText().toString());
						saco.putString("grupo", eselGrupos.GetChave());
						saco.putString("familia", eselFamilia.GetChave());
						saco.putString("subfamilia", eselSubFamilia.GetChave());
						saco.putString("tipolista", "Manual");
					}
					else
					{
						// Quotes are doubled so the text stays a literal inside the SQL filter
						String RetWhere="";
						// Each non-blank field adds one condition starting with " and ", so the
						// result is a fragment that follows another condition. Typing code AB
						// gives " and ProdutosInventario.Produto Like '%AB%'". With both fields
						// blank the string is empty.
						if(editCodigo.getText().toString().trim().length()!=0)
							RetWhere=RetWhere.concat(" and ProdutosInventario.Produto Like '%" +editCodigo.getText().toString().trim().replace("'", "''")+ "%'");
						if(editDescricao.getText().toString().trim().length()!=0)
							RetWhere=RetWhere.concat(" and ProdutosInventario.ProdutoDescricao Like '%" + editDescricao.getText().toString().trim().replace("'", "''") + "%'");
						saco.putString("where", RetWhere);
					}
					i.putExtras(saco);
					setResult(Activity.RESULT_OK, i);
					finish();
				}
			});
	    // Only the normal mode reads the selectors, so the database is queried only then. In the
	    // inventory mode the three rows are detached from the table that holds the group row.
	    if(!minventario)
	    	CriaListas();
	    else
	    {
	    	// Remove various components, since we don't need all options in Inventory
	    	TableRow roGrupo=(TableRow)findViewById(R.id.prodpesqman_roGrupo);
	    	TableLayout tab=(TableLayout) roGrupo.getParent();
	    	tab.removeView(roGrupo);
	    	TableRow roFamilia=(TableRow)findViewById(R.id.prodpesqman_roFamilia);
	    	tab.removeView(roFamilia);
	    	TableRow roSubFamilia=(TableRow)findViewById(R.id.prodpesqman_roSubFamilia);
	    	tab.removeView(roSubFamilia);
	    }
	}
	
	@Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
		try
		{
			// The scanner library returns null for results it did not request, and a cancelled
			// scan has no contents, so both are ignored here.
			IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if(scanningResult != null && scanningResult.getContents() != null)
			{
				String scanContent = scanningResult.getContents();
				editCodigo.setText(scanContent);
				editCodigo.requestFocus();
				// This runs the same submit handler as a tap, so a successful scan returns the
				// criteria and closes this screen at once.
				butPesquisar.performClick();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	    super.onActivityResult(requestCode, resultCode, data);
  }
	
	/**
	 * Runs three queries on one open connection, one each for the distinct non-empty Grupo,
	 * Familia and SubFamilia values in Produtos, sorted. Each query becomes a "key:label;" list
	 * for its selector. The database is closed only after the third query.
	 */
	private void CriaListas()
	{
		DB_Empresa db=new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		
		Cursor c; 
		StringBuilder sql=new StringBuilder();
		
		sql.append("Select distinct Grupo from Produtos Where Grupo <> '' Order By Grupo;");
		c=db.Database().rawQuery(sql.toString(), null);
		
		if(c!=null)
		{
			StringBuilder lista=new StringBuilder();
			
			// The leading entry with an empty key lets the user choose no group filter.
			lista.append(":Todos;");
			
			while(c.moveToNext())
			{
				String grupo=c.getString(c.getColumnIndex("Grupo"));
				// Each stored value is split by position. The first three characters become the
				// key, the text from index 4 becomes the label, and the character at index 3 is
				// dropped. For example, "A01-Drinks" yields "A01:Drinks;".
				lista.append(grupo.substring(0,3));
				lista.append(":");
				lista.append(grupo.substring(4));
				lista.append(";");
			}
			
			eselGrupos.SetLista(lista.toString());
			c.close();
		}
		
		
		sql=new StringBuilder();
		sql.append("Select distinct Familia from Produtos Where Familia <> '' Order By Familia;");
		c=db.Database().rawQuery(sql.toString(), null);
		
		if(c!=null)
		{
			StringBuilder lista=new StringBuilder();
			
			lista.append(":Todas;");
			
			while(c.moveToNext())
			{
				String Familia=c.getString(c.getColumnIndex("Familia"));
				lista.append(Familia.substring(0,3));
				lista.append(":");
				lista.append(Familia.substring(4));
				lista.append(";");
			}
			
			eselFamilia.SetLista(lista.toString());
			c.close();
		}
		
		
		sql=new StringBuilder();
		sql.append("Select distinct SubFamilia from Produtos Where SubFamilia <> '' Order By SubFamilia;");
		c=db.Database().rawQuery(sql.toString(), null);
		
		if(c!=null)
		{
			StringBuilder lista=new StringBuilder();
			
			lista.append(":Todas;");
			
			while(c.moveToNext())
			{
				String SubFamilia=c.getString(c.getColumnIndex("SubFamilia"));
				lista.append(SubFamilia.substring(0,3));
				lista.append(":");
				lista.append(SubFamilia.substring(4));
				lista.append(";");
			}
			
			eselSubFamilia.SetLista(lista.toString());
			c.close();
		}
		
		db.close();
	}
}
