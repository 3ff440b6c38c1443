/*
 * Activity for editing one order line. It reads a customer and an order line from the launching
 * intent, shows quantity, price and three discounts, and decides which of them can be edited from
 * configuration flags, whether a customer was given and whether the line is on promotion. Save
 * builds a new line from the fields and broadcasts it, together with the customer and the
 * delivery-date option; back broadcasts the received line instead. The other buttons open product,
 * statement, notes, delivery-date, competitor-price and picture screens. The notes, delivery-date
 * and competitor results come back through onActivityResult and update the state that save and
 * back send.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class frmProdutosListaEditar extends Activity {

    /**
     * Line received from the caller; it supplies the product, initial values and promotion flag,
     * and only its DataEntrega is changed here, by the delivery-date result.
     */
    private EncomendaLinha m_encomenda;
    /**
     * May be null; a null customer turns the screen read-only further down.
     */
    private Cliente m_cliente;
    private EditText editObservacoes = null;
    /**
     * Delivery date that save sends; it starts as the received line's date.
     */
    private String tempDataEntrega="";
    /**
     * Option returned by the delivery-date or competitor screen and forwarded in both broadcasts;
     * it stays 0 unless one of them returned RESULT_OK.
     */
    private int dataentrega_op=0;
    private boolean bigscr;				// big screen?

    
    /**
     * Kept so that the anonymous listeners below, where this is the listener, can reach the
     * Activity.
     */
    private Context ctx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		ctx = this;
		boolean blnAlteraDescontos = false;
		boolean blnAlteraPreco = false;

		// verificar tamanho do ecran
		bigscr = Funcoes.IsBigDisplay(this);
		// Both layouts must define every view id cast below, or the findViewById casts fail.
		if (bigscr) 
			setContentView(R.layout.frmprodutoslistaeditar_tab);
		else
			setContentView(R.layout.frmprodutoslistaeditar);
		
	    setTitle("Order Line Maintenance");
	    
		Intent i = getIntent();  
		m_cliente = (Cliente) i.getSerializableExtra("cliente");
		m_encomenda = (EncomendaLinha) i.getSerializableExtra("encomendalinha");
		// m_encomenda is dereferenced at once, so the intent must carry "encomendalinha" or a
		// NullPointerException is thrown here.
		tempDataEntrega = m_encomenda.DataEntrega;
		
		boolean blnAlteraObs = false;

		// Price and discount editing needs a customer and a config value of exactly "S"; for
		// example "N" or "s" leaves them read-only.
		if (m_cliente != null ) {
			
	        blnAlteraPreco = MainMod.Config_AlteraPrecos.equals("S");
	        blnAlteraDescontos = MainMod.Config_AlteraDescontos.equals("S");

		blnAlteraObs = true;
		}
		

		// Quantidade
		Valor evalQuantidade = (Valor)findViewById(R.id.evalQuantidade);
		evalQuantidade.setNumDec(MainMod.Config_DecimaisQuantidade);
		evalQuantidade.setValor(m_encomenda.Quantidade);
		evalQuantidade.SetInputTypeToNull();
		

		// Preço
		Valor evalPreco = (Valor)findViewById(R.id.evalPreco);
		evalPreco.setNumDec(MainMod.Config_DecimaisPreco);
		evalPreco.setValor(m_encomenda.Preco);
		evalPreco.setEnabled(blnAlteraPreco);
		
		// D1
		Valor evalD1 = (Valor)findViewById(R.id.evalD1);
		// Discounts always use 2 decimals, unlike quantity and price, which take theirs from
		// config.
		evalD1.setNumDec(2);
		evalD1.setValor(m_encomenda.Desconto1);
		evalD1.setEnabled(blnAlteraDescontos);


		// D2
		Valor evalD2 = (Valor)findViewById(R.id.evalD2);
		evalD2.setNumDec(2);
		evalD2.setValor(m_encomenda.Desconto2);
		evalD2.setEnabled(blnAlteraDescontos);

		// D3
		Valor evalD3 = (Valor)findViewById(R.id.evalD3);
		evalD3.setNumDec(2);
		evalD3.setValor(m_encomenda.Desconto3);
		evalD3.setEnabled(blnAlteraDescontos);



		TextView tv_Cliente = (TextView) findViewById(R.id.textClienteDescricao);
		TextView tv_Produto = (TextView) findViewById(R.id.textProdutoDescricao);
		
		tv_Produto.setText(m_encomenda.ProdutoDescricao);
		editObservacoes = (EditText) findViewById(R.id.editObservacoes);
        editObservacoes.setText(m_encomenda.Obs);
        // This enabled state is set again by the customer check further down, with the same
        // outcome.
        editObservacoes.setEnabled(blnAlteraObs);
		
		ImageButton butGravar = (ImageButton)findViewById(R.id.butGravar);
		// long click no botão
		butGravar.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast
				.makeText(ctx, "Save inserted data", Toast.LENGTH_LONG)
				.show();	
				// Returning false leaves the long press unconsumed, so Android also runs the click
				// listener when the finger lifts.
				return false;
			}
		});			
		// click no botão
		butGravar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// enviar a informação de volta; validar primeiro a quantidade

				if (evalQuantidade.getValor()<0){
				    Alert alert = new Alert(ctx);
			    	alert.ShowInfoAlert("Attention:", "Can't order negative amounts!","Ok");
		    	}
		    	else {

					Intent intent = new Intent();
					Bundle saco = new Bundle();

					// A fresh line is built instead of modifying m_encomenda; product, description
					// and ColPos carry over, and any field not set here keeps the EncomendaLinha
					// defaults.
					EncomendaLinha novaencomenda = new EncomendaLinha();
					novaencomenda.Produto = m_encomenda.Produto;
					novaencomenda.ProdutoDescricao = m_encomenda.ProdutoDescricao;
					novaencomenda.Quantidade = evalQuantidade.getValor();
					novaencomenda.Desconto1 = evalD1.getValor();
					novaencomenda.Desconto2 = evalD2.getValor();
					novaencomenda.Desconto3 = evalD3.getValor();
					novaencomenda.Preco = evalPreco.getValor();
					novaencomenda.Obs = Funcoes.ReplacePelicula(editObservacoes.getText().toString());
					// tempDataEntrega starts as the line's date. It only changes when the
					// delivery-date or competitor-price screen returns RESULT_OK.
					novaencomenda.DataEntrega = tempDataEntrega;
					novaencomenda.ColPos = m_encomenda.ColPos;

					saco.putSerializable("encomendalinha",novaencomenda);
					saco.putSerializable("cliente",m_cliente);
					saco.putInt("dataentrega_op",dataentrega_op);
					// Back omits this key, so the receiver can tell a save from a cancel by its
					// presence.
					saco.putInt("gravou",1);		// caso tenha escolhida a opção gravar

					intent.putExtras(saco);
					// The receiver's filter must match this action string exactly; onBackPressed
					// uses the same one.
					intent.setAction("pt.elsif.wencodroid.produtoslistaeditar");

					sendBroadcast(intent);
					finish();	
		    	}
				
			}// fim do método onClick
			
		});
	
		// Ficha do Produto
		ImageButton butFichaProd = (ImageButton)findViewById(R.id.butFichaProduto);
		// long click no botão
		butFichaProd.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast
				.makeText(ctx, "See product data.", Toast.LENGTH_LONG)
				.show();	
				return false;
			}
		});			
		butFichaProd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String codigo_pro = m_encomenda.Produto;
				//Abrir a janela da ficha do Produto
				Intent i = new Intent(ctx, frmFichaPro.class);	
				Bundle saco = new Bundle();
				saco.putSerializable("cliente", m_cliente);
				saco.putString("produto", codigo_pro);
				// Sends the quantity currently typed, even if it was never saved.
				saco.putDouble("quantidade", evalQuantidade.getValor());
		        i.putExtras(saco);			        
				startActivity(i);
				
			}// fim do método onClick
			
		});
		
		// Extracto do Produto
		ImageButton butExtractoProduto = (ImageButton)findViewById(R.id.butExtractoProduto);
		butExtractoProduto.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast
				.makeText(ctx, "See product account statement.", Toast.LENGTH_LONG)
				.show();	
				return false;
			}
		});			
		butExtractoProduto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(ctx, frmExtractoProduto.class);
				Bundle bun = new Bundle();
				bun.putSerializable("cliente", m_cliente);
				bun.putString("produto", m_encomenda.Produto);
				
		        in.putExtras(bun);			        
				startActivity(in);
				
			}// fim do método onClick
			
		});			
		// obs
		ImageButton butObs = (ImageButton)findViewById(R.id.butObsLinha);
		butObs.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast
				.makeText(ctx, "Line note maintenance.", Toast.LENGTH_LONG)
				.show();	
				return false;
			}
		});			
		butObs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent s = new Intent(ctx, frmObsGeralLista.class);
				Bundle saco = new Bundle();
				// "L" asks the notes list for line-level notes.
				saco.putString("tipoobs","L");
				s.putExtras(saco);
				startActivityForResult(s, MainMod.FRMOBSGERALLISTA);
				
			}// fim do método onClick
			
		});			
		
		// Datas de entrega
		ImageButton butDataEntrega = (ImageButton)findViewById(R.id.butDatasEntrega);
		butDataEntrega.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast
				.makeText(ctx, "Selected product delivery date.", Toast.LENGTH_LONG)
				.show();	
				return false;
			}
		});			
		butDataEntrega.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent s = new Intent(ctx, frmDatasEntrega.class);
				Bundle saco = new Bundle();
				// Passes m_encomenda, so unsaved edits to quantity or price are not visible to the
				// delivery-date screen.
				saco.putSerializable("encomendalinha", m_encomenda);
				saco.putSerializable("cliente", m_cliente);
				s.putExtras(saco);
				startActivityForResult(s, MainMod.FRMDATASENTREGA);
				
			}// fim do método onClick
			
		});			
		
		// Preços Concorrência
		ImageButton butConcorrencia = (ImageButton)findViewById(R.id.butPrecosConcorrencia);
		butConcorrencia.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast
				.makeText(ctx, "Selected product competitors price record.", Toast.LENGTH_LONG)
				.show();	
				return false;
			}
		});			
		butConcorrencia.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent s = new Intent(ctx, frmPrecosConcorrenciaIns.class);
				Bundle saco = new Bundle();
				saco.putSerializable("encomendalinha", m_encomenda);
				saco.putSerializable("cliente", m_cliente);
				s.putExtras(saco);
				startActivityForResult(s, MainMod.FRMPRECOSCONCORRENCIA);
				
			}// fim do método onClick
			
		});			

		
		// Imagem do produto
		ImageButton butImagemProduto = (ImageButton)findViewById(R.id.butImagemProduto);
		butImagemProduto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent s = new Intent(ctx, frmProdutosImagem.class);
				Bundle saco = new Bundle();
				saco.putSerializable("encomendalinha", m_encomenda);
				saco.putSerializable("cliente", m_cliente);
				s.putExtras(saco);
				// Started for result, but onActivityResult has no branch for FRMPRODUTOSIMAGEM, so
				// whatever it returns has no effect.
				startActivityForResult(s, MainMod.FRMPRODUTOSIMAGEM);
				
			}// fim do método onClick
			
		});			
		// long click no botão
		butImagemProduto.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast
				.makeText(ctx, "Product picture view.", Toast.LENGTH_LONG)
				.show();	
				return false;
			}
		});			
	
		// desabilitar a quantidade se não houver cliente

		evalQuantidade.setEnabled(true);
		
		if (m_cliente != null) {
			editObservacoes.setEnabled(true);
		}
		else{
			editObservacoes.setEnabled(false);
		}
		
		// Without a customer the screen is view-only, and save is disabled, so back is the only
		// way to return.
		if (m_cliente == null) {
			
			butObs.setEnabled(false);
			butDataEntrega.setEnabled(false);
			evalQuantidade.setEnabled(false);
			butGravar.setEnabled(false);
			butExtractoProduto.setEnabled(false);
		}
		
    	else {
    		tv_Cliente.setText(m_cliente.Descricao);
    	}

		if (m_cliente == null) {
		evalQuantidade.setEnabled(false);
		}
		

		// Desabilitar os preços e descontos se o produto estiver em promoção
		if (!m_encomenda.Promocao.equals("")) {
		
			evalPreco.setEnabled(false);
			evalD1.setEnabled(false);
			evalD2.setEnabled(false);
			evalD3.setEnabled(false);
			
		}

	    if (evalQuantidade.isEnabled() )
	    	evalQuantidade.requestFocus();
	    
		// Down-focus from quantity goes to the first enabled field among price, D1 and notes; for
		// example, a promotion line with a customer goes quantity → notes.
		if (evalPreco.isEnabled())
			evalQuantidade.setNextFocusDownId(R.id.evalPreco);
		else if (evalD1.isEnabled())
			evalQuantidade.setNextFocusDownId(R.id.evalD1);
		else if (editObservacoes.isEnabled())
			evalQuantidade.setNextFocusDownId(R.id.editObservacoes);
		
		if (evalPreco.isEnabled()) {
			
			if (evalD1.isEnabled())
				evalPreco.setNextFocusDownId(R.id.evalD1);
			else if (editObservacoes.isEnabled()) 
				evalPreco.setNextFocusDownId(R.id.editObservacoes);
			
		}
		
		// D1, D2 and D3 always share one enabled state (same flag, same promotion check), so
		// testing D1 covers all three.
		if (evalD1.isEnabled()) {
			evalD1.setNextFocusDownId(R.id.evalD2);
			evalD2.setNextFocusDownId(R.id.evalD3);
			
			if (editObservacoes.isEnabled()) 
				evalD3.setNextFocusDownId(R.id.editObservacoes);
		}
		
	}
	
	
	@Override
	public void onBackPressed() {
		
	    // The broadcast is still sent after the super call, so the caller receives it on every
	    // back press.
	    super.onBackPressed();
	
		//Handle the back button
		Intent intent = new Intent();
		Bundle saco = new Bundle();
		// Sends the received line, not the field values, so quantity, price, discount and note
		// edits are dropped; a date set through the delivery-date screen is kept.
		saco.putSerializable("encomendalinha",m_encomenda);
		saco.putSerializable("cliente",m_cliente);
		saco.putInt("dataentrega_op",dataentrega_op);
		intent.putExtras(saco);
		intent.setAction("pt.elsif.wencodroid.produtoslistaeditar");
		
		sendBroadcast(intent);
		finish();		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Each branch needs RESULT_OK, so a cancelled child leaves notes, date and option
	    // untouched.
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if (requestCode==MainMod.FRMOBSGERALLISTA && resultCode == RESULT_OK) {
	    	// obs

	    	String obs = data.getExtras().getString("obs");
			// Replaces the typed notes entirely with the chosen text instead of appending to them.
			editObservacoes.setText(obs);
	    	
	    }
	    
	    
	    if (requestCode==MainMod.FRMDATASENTREGA && resultCode == RESULT_OK) {
	    	//datas de entrega
	    	Bundle saco = data.getExtras();
	    	
	    	dataentrega_op = saco.getInt("dataentrega_op");
	    	tempDataEntrega = saco.getString("dataentrega");
	    	
	    	// Only this branch also updates m_encomenda, so back carries the new date. The
	    	// competitor branch below sets only tempDataEntrega and dataentrega_op, so a date
	    	// chosen there goes out only with save.
	    	m_encomenda.DataEntrega = tempDataEntrega;
	    	
	    	
	    }    
	    
	    if (requestCode==MainMod.FRMPRECOSCONCORRENCIA && resultCode == RESULT_OK) {
	    	//Preços de Concorrência
	    	Bundle saco = data.getExtras();
	    	
	    	dataentrega_op = saco.getInt("dataentrega_op");
	    	// Overwrites any date chosen earlier on the delivery-date screen, so whichever screen
	    	// returns last decides the date that save sends.
	    	tempDataEntrega = saco.getString("dataentrega");
	    	
	    	
	    }
	    
	  }


}
