/*
 * An activity that lets the user change the amount assigned to one open document of a customer
 * receipt. It reads the document and the customer code and name from the starting intent and shows
 * them, along with the document total and balance. It returns the updated document as "docret"
 * with RESULT_OK. The edited amount survives recreation through the saved-instance bundle.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class frmRecibosEdit extends Activity
{
	  private ImageButton butAlterar;
	  private Valor evalValor;
	  private DocAtribRecibos m_documento;
	  private Context mctx;
	  private String m_clicod="";
	  private String m_clidesc="";
	  private boolean bigscr;
	  
	  @Override
    protected void onCreate(Bundle savedInstanceState)
	  {
	    super.onCreate(savedInstanceState);
	    bigscr=Funcoes.IsBigDisplay(this);
	    if(bigscr)
	    {
	    	setContentView(R.layout.frmrecibosedit_tab);
	    }
	    else
	    	setContentView(R.layout.frmrecibosedit);
	    setTitle("Assignement Amount Edit");
		  mctx=this;
		  
		  try
		  {
			  Bundle b=getIntent().getExtras();
			  // The document arrives serialized under "item". The copy changed below is the one
			  // sent back, not the caller's object.
			  m_documento=(DocAtribRecibos)b.getSerializable("item");
			  
			  m_clicod=b.getString("clicod");
			  m_clidesc=b.getString("clidesc");
		  }
		  catch(Exception ex)
		  {
				ex.printStackTrace();
				Toast.makeText(mctx, ex.getMessage(), Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
				finish();
		  }
        
		  final TextView lblCliente=(TextView)findViewById(R.id.lblRecEditCliente);
		  final TextView lblTipo=(TextView)findViewById(R.id.lblRecEditTipo);
		  final TextView lblNumero=(TextView)findViewById(R.id.lblRecEditNumero);
		  final TextView lblData=(TextView)findViewById(R.id.lblRecEditData);
		  final TextView lblTotalDoc=(TextView)findViewById(R.id.lblRecEditTotalDoc);
		  final TextView lblSaldo=(TextView)findViewById(R.id.lblRecEditSaldo);
		  
		  evalValor=(Valor)findViewById(R.id.evalRecEditValor);
		  evalValor.setNumDec(MainMod.Config_DecimaisGeral);
		  butAlterar=(ImageButton)findViewById(R.id.butRecEditAlterar);

		  lblCliente.setText(m_clicod + " - " + m_clidesc);
		  lblTipo.setText(m_documento.Tipo);
		  lblNumero.setText(m_documento.Numero);
		  lblData.setText(m_documento.DtEmi);

		  lblTotalDoc.setText(Funcoes.FDNum(m_documento.TotDoc, MainMod.Config_DecimaisGeral));
		  lblSaldo.setText(Funcoes.FDNum(m_documento.Saldo, MainMod.Config_DecimaisGeral));
		  evalValor.setValor(m_documento.Valor);
		  // The saved value is applied after the document's own value, so an amount typed before
		  // recreation wins over the original.
		  if(savedInstanceState!=null && savedInstanceState.containsKey("valalt"))
			  evalValor.setValor(savedInstanceState.getDouble("valalt"));
		  
		  butAlterar.setOnClickListener(new View.OnClickListener()
		  {
			  @Override
      	public void onClick(View v)
			  {
			  	// The accepted range is 0 to Saldo inclusive. With Saldo 100, entering 150 shows
			  	// an alert and keeps the screen open. Entering 0 is accepted, clears Pagamento and
			  	// sets Valor to 0.
			  	if(evalValor.getValor()<0)
	      	{
	      		new Alert(mctx).ShowInfoAlert("Attention:", "The assigned value can't be negative!", "Ok");
	      	}
			  	else if(evalValor.getValor()>m_documento.Saldo)
			  	{
	      		new Alert(mctx).ShowInfoAlert("Attention:", "The assigned value cannot be greater than the document balance!", "Ok");
			  	}
			  	else
		    	{
		    		m_documento.Pagamento=(evalValor.getValor()!=0);
			    	m_documento.Valor=evalValor.getValor();
			    	Bundle b=new Bundle();
			  		b.putSerializable("docret", m_documento);
			  		Intent ret=new Intent();
			  		ret.putExtras(b);
			  		setResult(RESULT_OK,ret);
			  		finish();
		    	}
		  	}
			});
	  }

	  @Override
	  protected void onSaveInstanceState(Bundle outState)
	  {
	  	super.onSaveInstanceState(outState);
	  	// Keeps the typed amount across recreation, for example a screen rotation, which onCreate
	  	// restores under the same key.
	  	outState.putDouble("valalt", evalValor.getValor());
	  }
}
