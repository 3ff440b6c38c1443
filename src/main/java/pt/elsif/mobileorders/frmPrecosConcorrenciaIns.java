/*
 * Records a competitor's price for the product of the order line passed in. On create it reads the
 * "cliente" and "encomendalinha" extras, wires two Esel pickers to copy their chosen text into the
 * competitor and notes fields, defaults the date to today and fills both pickers through
 * LoadCombos. LoadCombos runs again when the competitors or notes maintenance screens return
 * RESULT_OK. Saving first validates date, competitor and price, then inserts a Concorrencia row,
 * adds the competitor and note text to their lookup tables and closes.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

public class frmPrecosConcorrenciaIns extends Activity {
	Context 		ctx;
	private boolean bigscr;
	private Esel	eselConcorrentes;
	private Esel	eselObservacoes;
	private Edata	edatData;
	private EditText editConcorrente;
	private EditText editObs;
	private Valor	evalPreco;
	private TextView lblProdutoDescricao; 
	
    Cliente			m_cliente;
    EncomendaLinha	m_encomenda;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		
		bigscr = Funcoes.IsBigDisplay(this);

		if (bigscr)
			setContentView(R.layout.frmprecosconcorrenciains_tab);
		else
			setContentView(R.layout.frmprecosconcorrenciains);
		
		setTitle("Competitors price entry");
		
		Bundle saco = this.getIntent().getExtras();
		m_cliente = (Cliente)saco.getSerializable("cliente"); 
		m_encomenda = (EncomendaLinha)saco.getSerializable("encomendalinha");

		lblProdutoDescricao = (TextView) findViewById(R.id.textProdutoDescricao);
		// The "encomendalinha" extra must be present; its ProdutoDescricao labels the screen and
		// its Produto is the product saved.
		lblProdutoDescricao.setText(m_encomenda.ProdutoDescricao);
		
		eselConcorrentes = (Esel) findViewById(R.id.eselprecosconcorrencia_concorrente);
		// editConcorrente is assigned further down in onCreate; this listener only runs on a later
		// user pick, by which time the field is set.
		eselConcorrentes.setOnSelClickListener(new Esel.OnSelClickListener() {
			public void onSelClick() {
				editConcorrente.setText(eselConcorrentes.GetTexto());
			}
			
		});
		eselObservacoes = (Esel) findViewById(R.id.eselprecosconcorrencia_observacoes);
		eselObservacoes.setOnSelClickListener(new Esel.OnSelClickListener() {
			public void onSelClick() {
				editObs.setText(eselObservacoes.GetTexto());
			}
			
		});

		edatData = (Edata) findViewById(R.id.edatprecosconcorrencia_Data);
		evalPreco= (Valor) findViewById(R.id.evalprecosconcorrencia_preco);
		editConcorrente = (EditText) findViewById(R.id.editprecosconcorrencia_concorrente);
		editObs = (EditText) findViewById(R.id.editprecosconcorrencia_observacoes);

		edatData.setDataAMD(Funcoes.getCurrentDateAMD());
		
		// Gravar
		ImageButton butGravar = (ImageButton) findViewById(R.id.butprecosconcorrencia_gravar);
		butGravar.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
                Toast.makeText(ctx, "Save the inserted data.", Toast.LENGTH_LONG).show();
                // Returning false leaves the long press unconsumed, so releasing after the hint
                // also triggers the normal click handler.
                return false;
			}
		 }); 
		butGravar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (CheckCondicoesGravar())
				{
					Gravar();
				}
			}
		});
		
		// concorrentes
		ImageButton butConcorrentes = (ImageButton) findViewById(R.id.butprecosconcorrencia_concorrentes);
		butConcorrentes.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
                Toast.makeText(ctx, "Competitors maintenance.", Toast.LENGTH_LONG).show();
			    return false;
			}
		 }); 
		butConcorrentes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ctx, frmConcorrentesLista.class);
	            startActivityForResult(i, MainMod.FRMCONCORRENTESLISTA);
			}
		});

		// historico
		ImageButton butHistorico = (ImageButton) findViewById(R.id.butprecosconcorrencia_hist);
		butHistorico.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
                Toast.makeText(ctx, "Competitors price history and maintenance.", Toast.LENGTH_LONG).show();
                return false;
			}
		 }); 
		butHistorico.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ctx, frmConcorrentesHist.class);
	            // This request code is not checked in onActivityResult, so the pickers are not
	            // reloaded when the history screen returns.
	            startActivityForResult(i, MainMod.FRMCONCORRENTESHIST);
			}
		});

		// Observacoes
		ImageButton butObs = (ImageButton) findViewById(R.id.butprecosconcorrencia_obs);
		butObs.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
                Toast.makeText(ctx, "Notes selection and maintenance.", Toast.LENGTH_LONG).show();
                return false;
			}
		 }); 
		butObs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ctx, frmConcorrentesObsLista.class);
	            startActivityForResult(i, MainMod.FRMCONCORRENTESOBSLISTA);
			}
		});

		
		evalPreco.requestFocus();
		evalPreco.SetInputTypeToNull();

		LoadCombos();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 super.onActivityResult(requestCode, resultCode, data); 

    	 // Only the competitors and notes maintenance screens can change the picker contents, so
    	 // only their OK results trigger a reload.
    	 if ((requestCode == MainMod.FRMCONCORRENTESLISTA) ||  (requestCode == MainMod.FRMCONCORRENTESOBSLISTA))
    	 {
    		 if (resultCode == RESULT_OK) {
    			 LoadCombos();
    		 }
    	 }
    }

	/**
	 * Collects every failure before alerting: for example, a blank competitor and a 0.0 price
	 * produce "Competitor not set!\r\nCompetitor price not set!" in one alert.
	 */
	private boolean CheckCondicoesGravar() {
		boolean ret = true;
		String	msg = "";
    	
		if (edatData.getDataAMD().trim().length() ==0)
		{
			ret = false;
			msg = "Date not set!";
		}
		if (editConcorrente.getText().toString().trim().length()==0)
		{
			ret = false;
			if (msg.length() > 0)
				msg+= "\r\n";
			msg+= "Competitor not set!";
		}
		// A price of exactly 0.0 counts as not set, so a zero price can never be saved.
		if (evalPreco.getValor() == 0.0)
		{
			ret = false;
			if (msg.length() > 0)
				msg+= "\r\n";
			msg+= "Competitor price not set!";
		}
		if (!ret)
	        new Alert(ctx).ShowInfoAlert("Can't post:", msg, "Ok");

		return ret;
	}
	
	private void Gravar() {
    	DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
    	db.open();

    	// ingerir a concorrencia 
    	ContentValues cv = new ContentValues();
    	
		cv.put("Data", edatData.getDataAMD());
		cv.put("Produto", m_encomenda.Produto);
		cv.put("Concorrente", Funcoes.ReplacePelicula(editConcorrente.getText().toString()));
		cv.put("Observa", Funcoes.ReplacePelicula(editObs.getText().toString()));
		cv.put("Preco", Double.valueOf(evalPreco.getValor()));
		// Each saved row starts flagged "N" and gets a fresh random guid.
		cv.put("EnviadoECN", "N");
		cv.put("guid", UUID.randomUUID().toString());

		db.Insert("Concorrencia", cv);
		
		// novas observacoes ??
		if (editObs.getText().toString().trim().length() != 0) {
			cv = new ContentValues();
	    	cv.put("Observa", Funcoes.ReplacePelicula(editObs.getText().toString()));
	    	try {
	    		db.Insert("ConcorrenciaObs", cv);
	    	} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}

		// novo Concorrente ??
		if (editConcorrente.getText().toString().trim().length() != 0) {
			cv = new ContentValues();
	    	cv.put("Concorrente", Funcoes.ReplacePelicula(editConcorrente.getText().toString()));
	    	try {
	    		db.Insert("ConcorrenciaConc", cv);
	    	} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
		
		db.close();
		
		// Closes without setResult, so the caller receives RESULT_CANCELED.
		finish();
	}
	
	private void LoadCombos() {
    	DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
    	db.open();
    	
    	Cursor c = db.Database().rawQuery("Select distinct Concorrente from ConcorrenciaConc Where rtrim(ltrim(IFNull(Concorrente ,''))) <> '' Order by Concorrente", null);
     		if (c != null) {
     			StringBuilder	lista = new StringBuilder();
     			// Entry 0 is a blank choice and the names follow from 1 in query order:
     			// competitors "A" and "B" yield "0: ;1:A;2:B;".
     			lista.append("0: ;");
     			int index = 1;
     			
 				while(c.moveToNext()) {
   					lista.append(String.valueOf(index));
   					lista.append(":");
     				lista.append(c.getString(c.getColumnIndex("Concorrente")));
     				lista.append(";");
     				index++;
     			}
 				c.close();
 				eselConcorrentes.SetLista(lista.toString());
     		}

    	// Unlike the competitors query, this one has no distinct, so a note stored twice appears
    	// twice in the picker.
    	c = db.Database().rawQuery("Select Observa from ConcorrenciaObs  Where rtrim(ltrim(IFNull(Observa ,''))) <> '' Order by Observa", null);
 		if (c != null) {
 			StringBuilder	lista = new StringBuilder();

 			lista.append("0: ;");
 			int index = 1;
  			while(c.moveToNext())
  			{
 				lista.append(index);
 				lista.append(":");
  				lista.append(c.getString(c.getColumnIndex("Observa")));
  				lista.append(";");
 				index++;
  			}
  			c.close();
  			eselObservacoes.SetLista(lista.toString());
 		}

 		db.close();
	}
}
