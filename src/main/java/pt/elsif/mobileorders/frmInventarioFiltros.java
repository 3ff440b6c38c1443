/*
 * Lets the user pick a warehouse, location, group, family and subfamily for a product count, then
 * returns the chosen codes to the screen that started it. onCreate fills five Esel drop-downs
 * through LoadEsels. It then sets their current keys from the saved state, or on first creation
 * from the launching intent's extras. The same five key names are used for the intent extras, the
 * saved state and the RESULT_OK reply, so the returned bundle has the same shape as the one this
 * screen reads.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

public class frmInventarioFiltros extends Activity
{
	/**
	 * The activity itself, kept so the anonymous long-click listener and LoadEsels have a Context
	 * to use.
	 */
	private Context mctx;
	private boolean isBigDisplay;
	private Esel eselArmazem;
	private Esel eselLocalizacao;
	private Esel eselGrupo;
	private Esel eselFamilia;
	private Esel eselSubFamilia;
	
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mctx = this;
		// Decided once per creation. Both the tab layout and the phone layout must define every
		// invsel_ id looked up below, because each findViewById result is cast and used without a
		// null check.
		isBigDisplay = Funcoes.IsBigDisplay(this);
		if (isBigDisplay)
		{
			setContentView(R.layout.frminventariofiltros_tab);
		}
		else
		{
			setContentView(R.layout.frminventariofiltros);
		}
		setTitle("Product Count Filters");
		
		eselArmazem = (Esel)findViewById(R.id.invsel_eselArmazem);
		eselLocalizacao = (Esel)findViewById(R.id.invsel_eselLocalizacao);
		eselGrupo = (Esel)findViewById(R.id.invsel_eselGrupo);
		eselFamilia = (Esel)findViewById(R.id.invsel_eselFamilia);
		eselSubFamilia = (Esel)findViewById(R.id.invsel_eselSubFamilia);
		
		/*---Load esels and set default filters---*/
		LoadEsels();
		
		// Saved keys take priority over the intent extras, so a recreated screen keeps the user's
		// current picks rather than the caller's originals. Each key is applied only if it is
		// present.
		if (savedInstanceState != null) //naturally after an orientation change
		{
			if (savedInstanceState.containsKey("armazem"))
				eselArmazem.SetChave(savedInstanceState.getString("armazem"));
			if (savedInstanceState.containsKey("localizacao"))
				eselLocalizacao.SetChave(savedInstanceState.getString("localizacao"));
			if (savedInstanceState.containsKey("grupo"))
				eselGrupo.SetChave(savedInstanceState.getString("grupo"));
			if (savedInstanceState.containsKey("familia"))
				eselFamilia.SetChave(savedInstanceState.getString("familia"));
			if (savedInstanceState.containsKey("subfamilia"))
				eselSubFamilia.SetChave(savedInstanceState.getString("subfamilia"));
		}
		else
		{
			// On first creation the caller must start this activity with extras, because
			// getExtras() is dereferenced directly. A key missing from the extras passes null to
			// SetChave.
			eselArmazem.SetChave(getIntent().getExtras().getString("armazem"));
			eselLocalizacao.SetChave(getIntent().getExtras().getString("localizacao"));
			eselGrupo.SetChave(this.getIntent().getExtras().getString("grupo"));
			eselFamilia.SetChave(this.getIntent().getExtras().getString("familia"));
			eselSubFamilia.SetChave(this.getIntent().getExtras().getString("subfamilia"));
		}
		
		ImageButton butSeleccionar = (ImageButton)findViewById(R.id.invsel_butSeleccionar);
		butSeleccionar.setOnClickListener (new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The reply carries the five current keys under the same names onCreate reads.
				// setResult with RESULT_OK followed by finish() delivers it to whoever started
				// this screen for a result.
				Intent i = new Intent();
				Bundle saco = new Bundle();
				saco.putString("armazem", eselArmazem.GetChave());
				saco.putString("localizacao", eselLocalizacao.GetChave());
				saco.putString("grupo", eselGrupo.GetChave());
				saco.putString("familia", eselFamilia.GetChave());
				saco.putString("subfamilia", eselSubFamilia.GetChave());
				i.putExtras(saco);
				setResult(RESULT_OK,i);
				finish();
			}
		});
		butSeleccionar.setOnLongClickListener (new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				Toast.makeText(mctx, "Apply the selected criteria", Toast.LENGTH_LONG).show();
				// Returning false reports the long press as not consumed. The toast only describes
				// what the button does.
				return false;
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
	super.onSaveInstanceState(outState);
	// Written under the names onCreate checks with containsKey, so a recreated activity restores
	// these picks instead of the intent extras.
	outState.putString("armazem", eselArmazem.GetChave());
	outState.putString("localizacao", eselLocalizacao.GetChave());
	outState.putString("grupo", eselGrupo.GetChave());
	outState.putString("familia", eselFamilia.GetChave());
	outState.putString("subfamilia", eselSubFamilia.GetChave());
	}
	
	/**
	 * Fills the five drop-downs from ProdutosInventarioTabelas with one query per table kind. Each
	 * list is a string of code:description entries, each ending in a semicolon. For example, rows
	 * (A1, Main) and (B2, Back) give A1:Main;B2:Back;. The database is opened once for all five
	 * queries and closed at the end, and each cursor is closed before the variable is reused.
	 */
	private void LoadEsels()
	{
		/*--Drop-down listings, populated from a SQLite database--*/
		String sql;
		DB_Empresa dbe;
		Cursor ctab;
		StringBuilder templista;
		
		dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaNameInv);
		dbe.open();
		
		templista = new StringBuilder ();
		// lower(Tabela) makes the match ignore the case of the stored Tabela values. Rows come
		// back sorted by Descricao, so the drop-down order follows the description, not the code.
		sql="Select Codigo, Descricao from ProdutosInventarioTabelas Where lower(Tabela)='armazens' Order By Descricao";
		ctab = dbe.Database().rawQuery(sql,null);
		while (ctab.moveToNext())
		{
			templista.append( ctab.getString(ctab.getColumnIndex("Codigo")) );
			templista.append( ":" );
			templista.append( ctab.getString(ctab.getColumnIndex("Descricao")) );
			templista.append( ";" );
		}
		ctab.close();
		// The warehouse list has no leading entry with an empty code, unlike the other four lists
		// below.
		eselArmazem.SetLista( templista.toString() );
		
		templista = new StringBuilder ();
		// The entry with an empty code and the label Todas is appended before any database row, so
		// it is always the first choice.
		templista.append(":Todas" + ";");
		sql="Select Codigo, Descricao from ProdutosInventarioTabelas Where lower(Tabela)='localizacao' Order By Descricao";
		ctab = dbe.Database().rawQuery(sql,null);
		while (ctab.moveToNext())
		{
			templista.append( ctab.getString(ctab.getColumnIndex("Codigo")) );
			templista.append( ":" );
			templista.append( ctab.getString(ctab.getColumnIndex("Descricao")) );
			templista.append( ";" );
		}
		ctab.close();
		eselLocalizacao.SetLista( templista.toString() );
		
		
		templista = new StringBuilder ();
		// Same pattern as the location list; only the label of the leading entry differs.
		templista.append(":Todos" + ";");
		sql="Select Codigo, Descricao from ProdutosInventarioTabelas Where lower(Tabela)='grupopro' Order By Descricao";
		ctab = dbe.Database().rawQuery(sql,null);
		while (ctab.moveToNext())
		{
			templista.append( ctab.getString(ctab.getColumnIndex("Codigo")) );
			templista.append( ":" );
			templista.append( ctab.getString(ctab.getColumnIndex("Descricao")) );
			templista.append( ";" );
		}
		ctab.close();
		eselGrupo.SetLista( templista.toString() );
		
		templista = new StringBuilder ();
		templista.append(":Todas" + ";");
		sql="Select Codigo, Descricao from ProdutosInventarioTabelas Where lower(Tabela)='fampro' Order By Descricao";
		ctab = dbe.Database().rawQuery(sql,null);
		while (ctab.moveToNext())
		{
			templista.append( ctab.getString(ctab.getColumnIndex("Codigo")) );
			templista.append( ":" );
			templista.append( ctab.getString(ctab.getColumnIndex("Descricao")) );
			templista.append( ";" );
		}
		ctab.close();
		eselFamilia.SetLista( templista.toString() );
		
		templista = new StringBuilder ();
		templista.append(":Todas" + ";");
		sql="Select Codigo, Descricao from ProdutosInventarioTabelas Where lower(Tabela)='subfampro' Order By Descricao";
		ctab = dbe.Database().rawQuery(sql,null);
		while (ctab.moveToNext())
		{
			templista.append( ctab.getString(ctab.getColumnIndex("Codigo")) );
			templista.append( ":" );
			templista.append( ctab.getString(ctab.getColumnIndex("Descricao")) );
			templista.append( ";" );
		}
		ctab.close();
		eselSubFamilia.SetLista( templista.toString() );
		
		dbe.close();
		
	}

}
