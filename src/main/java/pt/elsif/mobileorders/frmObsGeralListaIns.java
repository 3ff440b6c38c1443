/*
 * Lets the user type one note and hands it back to the calling screen. Pressing the save button
 * returns RESULT_OK with the text under "obs" and the received "tipoobs" value, both passed
 * through Funcoes.ReplacePelicula, and then closes. The type is only echoed back; nothing is
 * written to the database here.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

public class frmObsGeralListaIns extends Activity {
	String		m_tipoobs = "";
    boolean		bigscr=false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
	     // Check for big Screen Support
	     bigscr = Funcoes.IsBigDisplay(this);

  		m_tipoobs = getIntent().getExtras().getString("tipoobs");
        if (bigscr)
        	setContentView(R.layout.obsgerallistains_tab);
        else
        	setContentView(R.layout.obsgerallistains);
            
		ImageButton butGravar = (ImageButton) findViewById(R.id.butObsGeralInsGravar);
        final EditText editObs = (EditText) findViewById(R.id.editObsGeralInsObservacao);
        
        butGravar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				String obs = editObs.getText().toString();
			
				Bundle saco = new Bundle();
	            saco.putString("obs",Funcoes.ReplacePelicula(obs));
	            saco.putString("tipoobs",Funcoes.ReplacePelicula(m_tipoobs));
	            
	            i.putExtras(saco);
			    // Leaving with the back key sets no result, so the caller receives RESULT_CANCELED
			    // and stores nothing.
			    setResult(RESULT_OK, i);
			    
				finish();
			}
		});		
    }
}
