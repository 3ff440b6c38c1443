/*
 * Sets the delivery date on order lines for one client and reports what it did to the calling
 * activity. The client and the selected order line arrive as serializable extras, and the date
 * field starts at that line's current date. On Apply, the checked radio button decides which
 * Movimentos rows get the new DataEntrega. The result carries an operation code and the date, or
 * RESULT_CANCELED if the update throws.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

public class frmDatasEntrega extends Activity {
	EncomendaLinha m_encomenda;
	Cliente m_cliente;
	Context ctx;
	
	private boolean bigscr;//Tem-se display grande?

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	    
		ctx = this;

        bigscr=Funcoes.IsBigDisplay(this);
        if (bigscr) setContentView(R.layout.frmdatasentrega_tab);
        else setContentView(R.layout.frmdatasentrega);
        
        // Both extras must be present, since the code below reads their fields directly.
        m_cliente=(Cliente) getIntent().getSerializableExtra("cliente");
        m_encomenda = (EncomendaLinha) getIntent().getSerializableExtra("encomendalinha");
        
        final RadioButton radioActProdSel = (RadioButton) findViewById(R.id.radioDatasEntrega_ProdSel);
        final RadioButton radioActTodos = (RadioButton) findViewById(R.id.radioDatasEntrega_ProdTodos);
        final RadioButton radioActSemData = (RadioButton) findViewById(R.id.radioDatasEntrega_ProdSemdata);
        final TextView textCliente = (TextView) findViewById(R.id.textDatasEntrega_lblCliente);
        final TextView textProduto = (TextView) findViewById(R.id.textDatasEntrega_lblProduto);
        final Edata edatDataEntrega = (Edata) findViewById(R.id.edataDatasEntrega_Data);
        edatDataEntrega.setDataAMD(m_encomenda.DataEntrega);
        
        textCliente.setText(m_cliente.getDescricao());
        textProduto.setText(m_encomenda.ProdutoDescricao);
        
        ImageButton butAplicar = (ImageButton) findViewById(R.id.butDatasEntrega_Aplicar);
        butAplicar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Stays 0 when no radio button is checked; then no row changes, yet the result is
                // still RESULT_OK with op 0.
                int dataentrega_op=0;
                DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
                try {
                    db.open();
                    ContentValues cv = new ContentValues();
                    cv.put("DataEntrega",edatDataEntrega.getDataAMD());
                    
                    if (radioActProdSel.isChecked()) {
                        // Changes only the selected line, found by its record number.
                        db.Update("Movimentos", cv,m_encomenda.NumRegisto);
                        dataentrega_op=1;//Alterado apenas o item selecionado
                    } else if (radioActTodos.isChecked()) {
                        // Overwrites every line of this client, whatever date it held before.
                        db.Update("Movimentos", cv,"cliente=?",m_cliente.getCodigo());
                        dataentrega_op=2;//Alterados todos do cliente
                    } else if (radioActSemData.isChecked()) {
                        dataentrega_op=3;//Alterados os que não têm data
                        // The client's rows with no date, null or empty.
                        db.Update("Movimentos", cv, "cliente=? and ifnull(dataentrega,'')=''", m_cliente.getCodigo());
                    } 
                    db.close();
                } catch (SQLException e) {
                    // A failed update returns RESULT_CANCELED, so the caller keeps its date.
                    e.printStackTrace();
                    db.close();
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
                // Returns the op code (1, 2, 3, or 0) together with the date in the form that
                // getDataAMD gives.
                Intent i = new Intent();
				Bundle saco = new Bundle();
				saco.putInt("dataentrega_op", dataentrega_op);
				saco.putString("dataentrega", edatDataEntrega.getDataAMD());
				i.putExtras(saco);
				setResult(RESULT_OK,i);
				finish();
            }
        });
	}

}
