/*
 * Edits one record of the Configura table, either starting a new one (mode "N") or editing an
 * existing one by NumRegisto (mode "A"). The mode and record number come in as intent extras built
 * by GetBaseIntent. onCreate binds the form fields, sets their choice lists and ranges, and fills
 * them through LoadDados. The Save menu item runs SaveDados, which validates the input, rejects
 * duplicates, and then, in one transaction, makes the saved record the only active one. The
 * printer model lives in SaveSettings rather than the table, and the activity finishes with
 * RESULT_OK only after a committed save.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

public class frmConfig  extends Activity {
    /**
     * Menu item id of the single Save item; onOptionsItemSelected compares the tapped item against
     * it.
     */
    private static int mnuGravar = Menu.FIRST;

    private EditText txtServerAddress,txtSQLServer,txtSQLLogin,txtSQLDatabase,txtSQLPassword,txtVendedor,txtCodigoECNVendedor,txtUnidadesEncomenda, txtLic_SQL, txtLic_Login, txtLic_Pwd;
    private Esel eselImportaDadosECN,eselImprimePrecoDescontoEncomenda,eselImprimeTotaisEncomenda,eselModeloImpressora,eselRecScanner;
    private Inteiro eintDiasHistObjectivos;

    /**
     * Upper-cased mode from the intent; in SaveDados only "N" inserts and only "A" updates, and it
     * stays "" when the extra is missing.
     */
    private String m_modo="";
    /**
     * Record number of the row being edited; it is excluded from the duplicate check so a record
     * never clashes with itself, and it stays 0 when the extra is missing.
     */
    private int m_numreg=0;

    private Context mctx;

    private boolean bigscr = false;//Tem-se display grande?

    /**
     * The mode is upper-cased here and again in onCreate, so "n" and "N" behave alike.
     */
    public static Intent GetBaseIntent(Context ctx,String Modo,int NumRegisto) {
        Intent  ret = new Intent(ctx, frmConfig.class);
        Bundle saco = new Bundle();
        saco.putString("modo", Modo.toUpperCase());
        saco.putInt("numreg", NumRegisto);
        ret.putExtras(saco);
        //---------------------------------------------------------------------
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

        bigscr = Funcoes.IsBigDisplay(this);
        mctx=this;

        if (bigscr) setContentView(R.layout.frmconfig_tab);
        else setContentView(R.layout.frmconfig);

        txtServerAddress = (EditText) findViewById(R.id.conf_txtServerAddress);
        txtSQLServer = (EditText) findViewById(R.id.conf_txtSQLServer);
        txtSQLLogin = (EditText) findViewById(R.id.conf_txtSQLLogin);
        txtSQLPassword      = (EditText) findViewById(R.id.conf_txtSQLPassword);
        txtSQLDatabase      = (EditText) findViewById(R.id.conf_txtSQLDatabase);
        txtVendedor         = (EditText) findViewById(R.id.conf_txtVendedor);
        txtCodigoECNVendedor= (EditText) findViewById(R.id.conf_txtCodigoECNVendedor);
        eselImportaDadosECN= (Esel)      findViewById(R.id.conf_eselImportaDadosECN);
        eselImprimePrecoDescontoEncomenda  = (Esel)     findViewById(R.id.conf_eselImprimePrecoDescontoEncomenda);
        eselImprimeTotaisEncomenda=(Esel)     findViewById(R.id.conf_eselImprimeTotaisEncomenda);
        eselRecScanner=(Esel) findViewById(R.id.conf_eselRecScanner);
        txtUnidadesEncomenda= (EditText) findViewById(R.id.conf_txtUnidadesEncomenda);
        eintDiasHistObjectivos=(Inteiro) findViewById(R.id.conf_eintDiasHistObjectivos);
        eselModeloImpressora=(Esel) findViewById(R.id.conf_eselModeloImpressora);

        // LoadDados selects these entries with the stored integer turned into text, so the list
        // keys have to be those integer strings.
        eselImportaDadosECN.SetLista(MainMod.Lista_NaoSim);
        eselImprimePrecoDescontoEncomenda.SetLista(MainMod.Lista_NaoSim);
        eselRecScanner.SetLista(MainMod.Lista_NaoSim);
        eselImprimeTotaisEncomenda.SetLista(MainMod.Lista_NaoSim);
        // Choices are given inline as key:label pairs separated by semicolons; the chosen key is
        // stored under the "model" setting, not in Configura.
        eselModeloImpressora.SetLista("0:Zebra MZ320;1:Zonerich AB-330M;");

        // Limits the history days field to the range 0 through 45.
        eintDiasHistObjectivos.setMinimo(0);
        eintDiasHistObjectivos.setMaximo(45);

        txtLic_SQL = (EditText) findViewById(R.id.conf_txtLic_SQL);
        txtLic_Login = (EditText) findViewById(R.id.conf_txtLic_Login);
        txtLic_Pwd = (EditText) findViewById(R.id.conf_txtLic_Pwd);

        // get the data from the passing Intent
        Bundle bun = getIntent().getExtras();
        // The intent may carry no extras at all; then the mode stays "" and m_numreg stays 0.
        if (bun!=null) {
            if (bun.containsKey("modo")) {
                m_modo=bun.getString("modo");
                m_modo = m_modo.toUpperCase();
            }
            if (bun.containsKey("numreg")) {
                m_numreg =bun.getInt("numreg");
            }
        }

        LoadDados();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    { 
    	//Pedido de Criação do Menu do aplicativo!
        MenuItem mnu;

        mnu = menu.add(Menu.NONE, mnuGravar, 1, "Save");
        // Only one item is added; its icon size follows the display size chosen in onCreate.
        if (bigscr) mnu.setIcon(R.drawable.save_as_64);
        else mnu.setIcon(R.drawable.save_as_48);

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    { 
        // Finishes only when SaveDados returns true; after a validation failure or a duplicate the
        // screen stays open with the user's input and the message already shown.
        if (item.getItemId()==mnuGravar) {
            if (SaveDados()) {
                setResult(RESULT_OK);
                finish();
            }
        }
    	return super.onOptionsItemSelected(item);
    }
    
    /**
     * Fills the form from the record m_numreg, or with template values in mode "N"; any exception
     * stops the filling part way and closes the cursor and database without a message.
     */
    private void LoadDados() {
        DB_Config db = new DB_Config(mctx, MainMod.DB_ConfigName);
        Cursor cur =null;
        try {
            db.open();

            // The stored model defaults to key "0", the first entry in the printer list, and is
            // applied in every mode.
            eselModeloImpressora.SetChave(SaveSettings.getStringSetting(mctx,"model","0"));
            // A new record starts with a placeholder address and database name for the user to
            // edit; the other fields stay empty.
            if (m_modo.equals("N")) {
                txtServerAddress.setText("http://servername:port/en_androidimportservice");
                txtSQLDatabase.setText("EuroGestXXXX");
            } else {
                // If no row matches, moveToFirst returns false and the fields stay blank.
                cur = db.Database().rawQuery("Select * from Configura Where NumRegisto=?",new String[] {String.valueOf(m_numreg)});
                if (cur.moveToFirst()) {
                    txtServerAddress.setText(cur.getString(cur.getColumnIndex("ServerAddress")));
                    txtSQLServer.setText(cur.getString(cur.getColumnIndex("SQLServer")));
                    txtSQLLogin.setText(cur.getString(cur.getColumnIndex("SQLLogin")));
                    txtSQLPassword.setText(cur.getString(cur.getColumnIndex("SQLPassword")));
                    txtSQLDatabase.setText(cur.getString(cur.getColumnIndex("SQLDatabase")));
                    txtVendedor.setText(cur.getString(cur.getColumnIndex("Vendedor")));
                    txtCodigoECNVendedor.setText(cur.getString(cur.getColumnIndex("CodigoECNVendedor")));
                    // Flag columns are integers; for example 1 becomes "1" and selects the list
                    // entry whose key is "1".
                    eselImportaDadosECN.SetChave(String.valueOf(cur.getInt(cur.getColumnIndex("ImportaDadosECN"))));
                    eselImprimePrecoDescontoEncomenda.SetChave(String.valueOf(cur.getInt(cur.getColumnIndex("ImprimePrecoDescontoEncomenda"))));
                    eselImprimeTotaisEncomenda.SetChave(String.valueOf(cur.getInt(cur.getColumnIndex("ImprimeTotaisEncomenda"))));
                    eselRecScanner.SetChave(String.valueOf(cur.getInt(cur.getColumnIndex("RecScanner"))));
                    txtUnidadesEncomenda.setText(cur.getString(cur.getColumnIndex("UnidadesEncomendas")));
                    eintDiasHistObjectivos.setValor(cur.getInt(cur.getColumnIndex("DiasHistObjectivos")));
                    txtLic_SQL.setText(cur.getString(cur.getColumnIndex("Lic_SQL")));
                    txtLic_Login.setText(cur.getString(cur.getColumnIndex("Lic_Login")));
                    txtLic_Pwd.setText(cur.getString(cur.getColumnIndex("Lic_Pwd")));

                }
                cur.close();
            }

            db.close();
        } catch (Exception e) {
            if (cur !=null) cur.close();
            db.close();
        }
    }
    
    /**
     * Checks the required fields in a fixed order, then checks for a duplicate, then writes in one
     * transaction; it returns true only when that transaction is committed.
     */
    private boolean SaveDados()
    {
        boolean ret=false;

        String dbname=txtSQLDatabase.getText().toString();
        String sqlserver=txtSQLServer.getText().toString();
        String sqllogin=txtSQLLogin.getText().toString();
        String serveraddress =txtServerAddress.getText().toString();
    	
    	// Only the first empty field is reported and focused; since values are trimmed, a field
    	// holding only spaces counts as empty.
    	if (sqlserver.trim().equals("")) {
    		txtSQLServer.requestFocus();
    		Toast.makeText(mctx, "Can't save without stating the SQL Server!",Toast.LENGTH_SHORT).show();
    	} else if (dbname.trim().equals("")) {
            txtSQLDatabase.requestFocus();
            Toast.makeText(mctx, "Can't save without stating the Database Name!",Toast.LENGTH_SHORT).show();
    	} else if (sqllogin.trim().equals("")) {
            txtSQLLogin.requestFocus();
            Toast.makeText(mctx, "Can't save without stating the server Login!",Toast.LENGTH_SHORT).show();
    	} else if (serveraddress.trim().equals("")) {
    		txtServerAddress.setText("http://" + sqlserver +":port/en_androidimportservice");
           	Toast.makeText(mctx, "Can't save without stating the transfer server address!",Toast.LENGTH_SHORT).show();
            txtServerAddress.requestFocus();
    	} else {
	        DB_Config db = new DB_Config(mctx, MainMod.DB_ConfigName);
	        db.open();
            try {
                // A duplicate is another row with the same SQL server, database and seller; the
                // record being edited is left out by its NumRegisto.
                Cursor check = db.Database().rawQuery("Select NumRegisto from Configura Where SQLServer=? and SQLDatabase=? and Vendedor=? and NumRegisto <>?",new String[]{sqlserver,dbname,txtVendedor.getText().toString(),String.valueOf(m_numreg)});
                if (check.getCount()!=0) {
                    check.close();
                    db.close();

                    txtSQLServer.requestFocus();
                    new Alert(mctx).ShowInfoAlert("Attention:","Database " + dbname + " for server " + sqlserver + " anf seller " + txtVendedor.getText().toString()  + " already exists!","Ok");
                    // Returns false before any transaction starts, so nothing has been written.
                    return ret;
                } else {
                    check.close();
                    db.Database().beginTransaction();

                    // These updates copy each row's Activo into LastActivo and then clear Activo.
                    // For example, with rows 1 (Activo=1) and 2 (Activo=0), saving 2 leaves row 1
                    // with Activo=0 and LastActivo=1, and row 2 then gets Activo=1 and
                    // LastActivo=0 from the values below.
                    db.Database().execSQL("Update Configura Set LastActivo=0");
                    db.Database().execSQL("Update Configura Set LastActivo=Activo");
                    db.Database().execSQL("Update Configura Set Activo=0");

                    ContentValues cv = new ContentValues();
                    cv.put("Activo", 1);

                    // The company name is blanked only for a new record, so an edit keeps the
                    // stored name.
                    if (m_modo.equals("N")) {
                        cv.put("NomeEmpresa", "");
                    }

                    cv.put("ServerAddress", serveraddress);
                    cv.put("SQLServer", sqlserver);
                    cv.put("SQLLogin", sqllogin);
                    cv.put("SQLPassword", txtSQLPassword.getText().toString());
                    cv.put("SQLDatabase", dbname);
                    cv.put("Vendedor", txtVendedor.getText().toString());
                    cv.put("CodigoECNVendedor", txtCodigoECNVendedor.getText().toString());
                    cv.put("ImportaDadosECN", eselImportaDadosECN.GetChave());
                    cv.put("ImprimePrecoDescontoEncomenda", eselImprimePrecoDescontoEncomenda.GetChave());
                    cv.put("ImprimeTotaisEncomenda", eselImprimeTotaisEncomenda.GetChave());
                    cv.put("RecScanner", eselRecScanner.GetChave());
                    cv.put("UnidadesEncomendas", txtUnidadesEncomenda.getText().toString());
                    cv.put("DiasHistObjectivos", eintDiasHistObjectivos.getValor());

                    //Licençiamento
                    cv.put("Lic_SQL", txtLic_SQL.getText().toString());
                    cv.put("Lic_Login", txtLic_Login.getText().toString());
                    cv.put("Lic_Pwd", txtLic_Pwd.getText().toString());

                    cv.put("LastActivo", 0);


                    if (m_modo.equals("N")) {
                        //Nome da Base a Criar
                        String filename = "WEnconMovel" + Funcoes.getCurrentDateAMD().replace("-","") + Funcoes.getCurrentTime().replace(":","") + ".db";
                        cv.put("FileName",filename);
                        db.Insert("Configura", cv);
                    } else if (m_modo.equals("A")) {
                        db.Database().update("Configura",cv,"numregisto=?",new String[] {String.valueOf(m_numreg)});
                    }
                    // Without this call, endTransaction below rolls back the Activo updates and
                    // the record write together.
                    db.Database().setTransactionSuccessful();
                    ret=true;
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs after both success and exception; an exception skips setTransactionSuccessful,
            // so ending here discards the whole write.
            if (db.Database().inTransaction())
                db.Database().endTransaction();
            db.close();

            try {
                // These settings are written whenever validation and the duplicate check pass,
                // even if the database write failed; "zprinter" is reset to empty each time.
                SaveSettings.setStringSetting(mctx,"zprinter","");
                SaveSettings.setStringSetting(mctx,"model",eselModeloImpressora.GetChave());
            } catch (Exception e) {

            }

	        // ret is true only when the database write was committed.
    	}
        return ret;
    }

}
