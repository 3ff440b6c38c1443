/*
 * Manual customer search form with three free-text fields and three Esel selectors for group,
 * family and sub-family. CriaListas fills the selectors from the distinct non-blank values stored
 * in Clientes. Pressing search runs no query here. Instead it returns RESULT_OK with the field
 * values and letra "manual", and frmClientesAZ then starts frmClientesLista with those same
 * extras.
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
import android.widget.Toast;

public class frmClientesPesquisa extends Activity{
	Context ctx;
	private EditText editCodigo;
	private EditText editDescricao;
	private EditText editCodPostal;
	private Esel eselGrupos;
	private Esel eselFamilia;
	private Esel eselSubFamilia;
	private boolean bigscr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        ctx = this;
        bigscr = Funcoes.IsBigDisplay(this);
        // Titulo do Ecran
        setTitle("Manual Customer Search");
        
        if(bigscr){
        	setContentView(R.layout.frmclientespesquisa_tab);
        }else{
	        setContentView(R.layout.frmclientespesquisa);
        }
        editCodigo = (EditText)findViewById(R.id.editClientesPesquisar_Codigo);
        
        editDescricao = (EditText)findViewById(R.id.editClientesPesquisar_Descricao);
        editCodPostal = (EditText)findViewById(R.id.editClientesPesquisar_CodPost);
        
        eselGrupos = (Esel)findViewById(R.id.eselClientesPesquisar_Grupo);
        eselFamilia = (Esel)findViewById(R.id.eselClientesPesquisar_Fam);
        eselSubFamilia = (Esel)findViewById(R.id.eselClientesPesquisar_SubFam);
        
        ImageButton butPesquisar = (ImageButton)findViewById(R.id.butClientesPesquisa_Pesquisar);
        butPesquisar.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(ctx,"Search Customers",Toast.LENGTH_LONG).show();
				return false;
			}
		});
        butPesquisar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Pesquisar Clientes.
				Intent i = new Intent(ctx,frmClientesLista.class);
				Bundle saco = new Bundle();
				// "manual" tells frmClientesLista to drop the letter prefix and leave the orders
				// and receipts flags off.
				saco.putString("letra", "manual");
				saco.putString("codigo", editCodigo.getText().toString());
				saco.putString("descricao", editDescricao.getText().toString());
				saco.putString("codpostal", editCodPostal.getText().toString());
				// frmClientesLista skips any of these values that is null or blank, so an empty
				// selection adds no condition.
				saco.putString("Grupo", eselGrupos.GetChave());
				saco.putString("Familia", eselFamilia.GetChave());
				saco.putString("SubFamilia", eselSubFamilia.GetChave());
				i.putExtras(saco);
				// frmClientesAZ receives this Intent in onActivityResult and forwards its extras
				// to frmClientesLista.
				setResult(RESULT_OK, i);
				finish(); 
				
			}
		});

        CriaListas();   
        
	}
	
	
	private void CriaListas(){
		// One connection serves all three selector queries and is closed after the last one.
		DB_Empresa db = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
		db.open();
		
		// Grupos
		StringBuilder sql = new StringBuilder();
		sql.append("Select distinct Grupo from Clientes Where Grupo <> '' Order By Grupo;");
		Cursor c = db.Database().rawQuery(sql.toString(),null);
    	if(c!=null){
	    	StringBuilder lista = new StringBuilder();
	    	lista.append(":Todos;");
	    	while(c.moveToNext()){
	    		String  grupo = c.getString(c.getColumnIndex("Grupo"));
	    		// Each stored value must be at least four characters long: the first three become
	    		// the key, the character at index 3 is dropped and the rest becomes the label, so
	    		// "G01 Norte" gives "G01:Norte;". A shorter value makes substring throw, and
	    		// nothing in this method catches it.
	    		lista.append(grupo.substring(0,3));
	    		lista.append(":");
	    		lista.append(grupo.substring(4));
	    		lista.append(";");
	    	}
	    	eselGrupos.SetLista(lista.toString());
	    	c.close();
    	}
    	// Familia
    	StringBuilder sql1 = new StringBuilder();
    	sql1.append("Select distinct Familia from Clientes Where Familia <> '' Order By Familia;");
		c = db.Database().rawQuery(sql1.toString(),null);
    	if(c!=null){
	    	StringBuilder lista = new StringBuilder();
	    	// Same "key:label;" format, led by an empty-keyed "Todas" entry.
	    	lista.append(":Todas;");
	    	while(c.moveToNext()){
	    		String  Familia = c.getString(c.getColumnIndex("Familia"));
	    		lista.append(Familia.substring(0,3));
	    		lista.append(":");
	    		lista.append(Familia.substring(4));
	    		lista.append(";");
	    	}
	    	eselFamilia.SetLista(lista.toString());
	    	c.close();
    	}
		// Sub Familia
    	StringBuilder sql2 = new StringBuilder();
    	sql2.append("Select distinct SubFamilia from Clientes Where SubFamilia <> '' Order By SubFamilia;");
		c = db.Database().rawQuery(sql2.toString(),null);
    	if(c!=null){
	    	StringBuilder lista = new StringBuilder();
	    	lista.append(":Todas;");
	    	while(c.moveToNext()){
	    		String  SubFamilia = c.getString(c.getColumnIndex("SubFamilia"));
	    		// Sub-families follow the same three-character key rule as groups and families.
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
