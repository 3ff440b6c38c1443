/*
 * Main menu screen of an order-taking app. It reads the active company configuration into
 * MainMod's static fields, shows pending order and receipt totals, and opens the orders, receipts,
 * objectives and inventory screens. onCreate builds the screen and calls LoadInfo, and every
 * return from a child activity calls LoadInfo again so the labels and MainMod settings follow the
 * current company. The options menu leads to company maintenance, import and export; import and
 * export both run a device registration check first. Export runs on a worker thread: it uploads
 * the company database file, then the inventory database file, as base64 SOAP parameters, and
 * clears the sent rows locally when the server replies "0".
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Holds the views and flags that LoadInfo refreshes. The listeners use mctx as their context,
 * because inside an anonymous listener class "this" is the listener and not the activity.
 */
public class frmMenu extends Activity {

    /**
     * Menu item ids passed to menu.add and compared in onOptionsItemSelected; they must stay
     * distinct so each item reaches exactly one branch.
     */
    private static int mnuManutEmpresas = 1;
    private static int mnuImportaDados = 2;
    private static int mnuExportaDados = 3;


    private TextView lblInfo, lblUltImport, lblUltExport,lblTotEncomendas,lblTotRecibos;
    private ImageButton butEncomendas, butRecibos, butObjectivos,butInventario;
    private Context mctx;
    /**
     * Created on the UI thread when an export starts and dismissed from the export thread once
     * both uploads have finished or failed.
     */
    ProgressDialog dialog = null;
    /**
     * Written by the export thread and read in the UI runnable queued after it; it is true only
     * when the company upload and then the inventory upload both returned true.
     */
    boolean m_exportou = false;
    /**
     * Set once in onCreate. It selects the tablet layout and the 64-pixel menu icons instead of
     * the 48-pixel ones.
     */
    private boolean bigscr = false;
    private UpdateClient updClient;

    /**
     * Set by LoadInfo, true when configura has no row with activo=1. While true, import and export
     * are refused, and onCreate shows the welcome alert.
     */
    private boolean mNaoExistemEmpresas = false;

    /**
     * Application name, package and version, passed to the update client both in onCreate and
     * after each child activity returns.
     */
    private String appname = "";
    private String apppackage = "";
    private String appversion = "";

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept as a field so the anonymous listeners and worker-thread runnables below can reach
        // the activity as a Context.
        mctx = this;


        bigscr = Funcoes.IsBigDisplay(this);

        apppackage = mctx.getPackageName();
        appversion = "";
        // If the package lookup throws, the version stays empty and the title reads "name - v".
        try {
            appversion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {
            appversion = "";
        }
        appname = getResources().getString(R.string.app_name);
        setTitle(appname + " - v" + appversion);

        // Both layouts must define every view id looked up below, because the results are used
        // without null checks.
        if (bigscr) {
            setContentView(R.layout.frmmenu_tab);
        } else {
            setContentView(R.layout.frmmenu);
        }

        lblInfo = (TextView) findViewById(R.id.mnu_lblInfo);
        lblUltExport = (TextView) findViewById(R.id.mnu_text_ultExport);
        lblUltImport = (TextView) findViewById(R.id.mnu_text_ultImport);
        lblTotEncomendas =  (TextView) findViewById(R.id.mnu_text_totEncomendas);
        lblTotRecibos =  (TextView) findViewById(R.id.mnu_text_totRecibos);
        butEncomendas = (ImageButton) findViewById(R.id.mnu_butEncomenda);
        butRecibos = (ImageButton) findViewById(R.id.mnu_butRecibos);
        butObjectivos = (ImageButton) findViewById(R.id.mnu_butObjectivos);
        butInventario = (ImageButton) findViewById(R.id.mnu_butInventario);


        // Orders and receipts are started for a result, so onActivityResult refreshes the totals
        // when they close. Objectives and inventory use startActivity, which triggers no refresh.
        butEncomendas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Intent i = new Intent(mctx, frmEncomendas.class);
                startActivityForResult(i, MainMod.FRMENCOMENDAS);

            }
        });
        
        // A long click copies the config, company and inventory databases to
        // "external_sd/mobileorders" in the app's own folder on external storage before showing
        // the hint. Returning false leaves the long click unconsumed.
        butEncomendas.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                Funcoes.CopiaDBToSDCard(mctx, MainMod.DB_ConfigName, "external_sd/mobileorders", true);
                Funcoes.CopiaDBToSDCard(mctx, MainMod.DB_EmpresaName, "external_sd/mobileorders", true);
                Funcoes.CopiaDBToSDCard(mctx, MainMod.DB_EmpresaNameInv, "external_sd/mobileorders", true);

                Toast.makeText(mctx, "Post Order Notes", Toast.LENGTH_SHORT).show();
                return false;
            }
        });


        
        butRecibos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(mctx, frmRecibos.class);
                startActivityForResult(i, MainMod.FRMRECIBOS);
            }
        });
        // Like the other long clicks, this only shows a hint; returning false leaves the event
        // unconsumed.
        butRecibos.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(mctx, "Post Customer Receipts", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        

        butObjectivos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(mctx, frmObjectivos.class);
                startActivity(i);
            }
        });
        
        butObjectivos.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(mctx, "Check defined objectives", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        

        // The inventory button is enabled only when MainMod reports that inventory data was
        // imported; LoadInfo repeats this check on each refresh.
        boolean existeinv = MainMod.ImportouInventario(mctx);

        butInventario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent a = new Intent(mctx, frmInventario.class);
                startActivity(a);
            }
        });
        
        butInventario.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(mctx, "Post Product Counts", Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        
        
        butInventario.setEnabled(existeinv);


        // Must run before the checks below, since it sets mNaoExistemEmpresas and the MainMod
        // server and SQL fields that the update client receives.
        LoadInfo();


        // On first run, any answer to the welcome alert opens company selection for a result; when
        // it closes, onActivityResult reloads the menu data.
        if (mNaoExistemEmpresas) {
            Alert al = new Alert(mctx);
            al.setOnRetAlertListener(new Alert.RetAlertListener() {
                @Override
                public void RetAlert(Context ctx, int Button, String chave, String itemtexto, String listaselecteditems) {
                    final Intent s = new Intent(mctx, frmSelEmpresa.class);
                    startActivityForResult(s, MainMod.FRMSELEMPRESAS);
                }
            });
            al.ShowInfoAlert("Welcome to Mobile Orders", "To start, create a company record", "Ok");
        }

        // Initialised after LoadInfo so it gets the server address and SQL credentials of the
        // active company.
        updClient = (UpdateClient) findViewById(R.id.updClientMenu);
        updClient.InitUpdateClient(this, MainMod.ServerAddress, MainMod.SQLServer, MainMod.SQLLogin, MainMod.SQLPassword, MainMod.SQLDatabase, appname, apppackage, appversion);

    }

    /**
     * Asks for confirmation, and only the first button starts the export. The uploads run on a new
     * Thread because Android does not allow network calls on the main thread. Views are updated
     * only through runOnUiThread.
     */
    private void ExportData() {
        Alert al = new Alert(mctx);
        al.ShowOkCancelAlert("Data export", "Do you acknowledge  the sending of data to the server?").show();
        al.setOnRetAlertListener(new Alert.RetAlertListener() {
            @Override
            public void RetAlert(Context ctx, int Button, String chave, String itemtexto, String listaselecteditems) {
                if (Button == Alert.Button1) {
                    dialog = ProgressDialog.show(ctx, "Data Export",
                            "Please stand by!", true);
                    new Thread() {
                        public void run() {
                            try {
                                // Makes sure Produtos has a ParaCriar column and fills its nulls
                                // with 0 before the upload. If the ALTER throws, the UPDATE after
                                // it is skipped too, and the export still goes ahead.
                                DB_Empresa db = new DB_Empresa(getApplicationContext(), MainMod.DB_EmpresaName);
                                try{
                                    db.open();
                                    db.ExecSQL("Alter Table Produtos Add ParaCriar Integer null");
                                    db.ExecSQL("Update Produtos Set ParaCriar=0 Where ParaCriar Is Null");
                                    db.close();
                                }catch(Exception e){
                                    //Assume-se que já tem a coluna
                                }
                                // The company database goes first, and the inventory upload runs
                                // only if it succeeded. The inventory step returns true when there
                                // is no inventory file, so a company without inventory still ends
                                // with m_exportou true.
                                m_exportou = DeviceToWebService(MainMod.ServerAddress, MainMod.Vendedor, MainMod.SQLServer, MainMod.SQLDatabase, MainMod.SQLLogin, MainMod.SQLPassword, MainMod.DiasHistObjectivos, MainMod.WS_LicSQL, MainMod.WS_LicLogin, MainMod.WS_LicPwd);
                                if (m_exportou) {
                                    //exportou Inventário
                                    m_exportou = DeviceToWebService_Inventario(MainMod.ServerAddress, MainMod.Vendedor, MainMod.SQLServer, MainMod.SQLDatabase, MainMod.SQLLogin, MainMod.SQLPassword, MainMod.WS_LicSQL, MainMod.WS_LicLogin, MainMod.WS_LicPwd);
                                }


                            } catch (final Exception ex1) {
                                // Exceptions from the export block are shown as a long toast on
                                // the UI thread, and the code still goes on to dismiss the dialog.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(mctx, ex1.getMessage(),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            try{
                                // Runs on the worker thread whether the export succeeded or threw;
                                // a failure to dismiss is only logged.
                                dialog.dismiss();

                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                            runOnUiThread(new Runnable() {
                                // The success alert and LoadInfo touch views, so they run on the
                                // UI thread. LoadInfo then shows the new last-export date and the
                                // now-empty totals.
                                public void run() {
                                    if (m_exportou) {
                                        //Atualizar a Última Exportação
                                        new Alert(mctx).ShowInfoAlert("Attention!", "Export Completed!", "OK").show();
                                        LoadInfo();
                                    }
                                }
                            });

                        }
                    }.start();



                }
            }

        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Three items in group 1, all with order 1. The icon size follows bigscr.
        MenuItem mnu = menu.add(1, mnuManutEmpresas, 1, "Company maintenance");
        if (bigscr) {
            mnu.setIcon(R.drawable.data_64);
        } else {
            mnu.setIcon(R.drawable.data_48);
        }

        mnu = menu.add(1, mnuImportaDados, 1, "Data Import");
        if (bigscr) {
            mnu.setIcon(R.drawable.pda_into_64);
        } else {
            mnu.setIcon(R.drawable.pda_into_48);
        }

        mnu = menu.add(1, mnuExportaDados, 1, "Data Export");
        if (bigscr) {
            mnu.setIcon(R.drawable.pda_out_64);
        } else {
            mnu.setIcon(R.drawable.pda_out_48);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Company maintenance is opened for a result, so the active company and labels reload when
        // it returns. The method returns false in every case; each branch starts its own work.
        if (item.getItemId() == mnuManutEmpresas) {
            final Intent s = new Intent(mctx, frmSelEmpresa.class);
            startActivityForResult(s, MainMod.FRMSELEMPRESAS);
        } else if (item.getItemId() == mnuImportaDados) {
            // Import needs an active company. VerificaDeviceReg then checks the device
            // registration and reports through the listener; only a positive result opens
            // frmImporta for a result, and otherwise its message is shown.
            if (!mNaoExistemEmpresas) {

                VerificaDeviceReg verifica = new VerificaDeviceReg(mctx);
                verifica.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
                    @Override
                    public void onVerified(boolean ok, String msg) {
                        if (ok) {
                            final Intent i = new Intent(mctx, frmImporta.class);
                            startActivityForResult(i, MainMod.FRMIMPORTA);
                        } else {
                            new Alert(mctx).ShowInfoAlert("Licensing failure", msg, "Ok");
                        }
                    }
                });
                verifica.Verifica();


            } else {
                new Alert(mctx).ShowInfoAlert("Attention", "Can't import without company records!", "Ok");
            }
        } else if (item.getItemId() == mnuExportaDados) {
            // Export uses the same company gate and registration check; a positive result leads to
            // ExportData and its confirmation prompt.
            if (!mNaoExistemEmpresas) {
                if (!mNaoExistemEmpresas) {
                    VerificaDeviceReg verifica = new VerificaDeviceReg(mctx);
                    verifica.setOnVerifiedListener(new VerificaDeviceReg.onVerifiedListener() {
                        @Override
                        public void onVerified(boolean ok, String msg) {
                            if (ok) {
                                ExportData();
                            } else {
                                new Alert(mctx).ShowInfoAlert("Licensing failure", msg, "Ok");
                            }
                        }
                    });
                    verifica.Verifica();


                } else {
                    new Alert(mctx).ShowInfoAlert("Attention", "Can't import without company records!", "Ok");
                }

            } else {
                new Alert(mctx).ShowInfoAlert("Attention", "Can't import without company records!", "Ok");
            }
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Runs for every child activity, whatever the request or result code, because company
        // maintenance or an import may have changed the active company or its data.
        super.onActivityResult(requestCode, resultCode, data);


        // Reloads the labels and MainMod settings, then reinitialises the update client with the
        // values LoadInfo may have just changed.
        LoadInfo();

        updClient.InitUpdateClient(this, MainMod.ServerAddress, MainMod.SQLServer, MainMod.SQLLogin, MainMod.SQLPassword, MainMod.SQLDatabase, appname, apppackage, appversion);


    }

    /**
     * Covers orders, receipts and objectives only. Inventory is enabled separately from
     * MainMod.ImportouInventario.
     */
    private void SetOpcoesEnabled(boolean value) {
        butEncomendas.setEnabled(value);
        butRecibos.setEnabled(value);
        butObjectivos.setEnabled(value);
    }

    /**
     * Disables the options and clears the totals first, so they stay that way if any later step
     * fails. It copies the first active configura row into MainMod, fills the labels from that
     * company's database, and enables the options only when MainMod.LoadConfiguraEmpresa returns
     * true. Any exception ends in an error alert.
     */
    private void LoadInfo() {
        SetOpcoesEnabled(false);
        lblTotEncomendas.setText("");
        lblTotRecibos.setText("");

        DB_Config db = new DB_Config(mctx, MainMod.DB_ConfigName);
        try {
            db.open();
            // Only the first row with activo=1 is read; any other active rows are ignored.
            Cursor c = db.Database().rawQuery("Select configura.* from configura where activo=1", null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                String SQLServer = c.getString(c.getColumnIndex("SQLServer"));
                String NomeEmpresa = c.getString(c.getColumnIndex("NomeEmpresa"));
                String SQLDatabase = c.getString(c.getColumnIndex("SQLDatabase"));
                String Vendedor = c.getString(c.getColumnIndex("Vendedor"));

                MainMod.NumRegEmpSel = c
                        .getInt(c.getColumnIndex("NumRegisto"));
                MainMod.Vendedor = Vendedor;
                //Register configuration
                MainMod.SQLDatabase = SQLDatabase;
                MainMod.SQLServer = SQLServer;
                MainMod.CodEcnVendedor = c.getString(c
                        .getColumnIndex("CodigoECNVendedor"));
                MainMod.SQLLogin  =  c.getString(c
                        .getColumnIndex("SQLLogin"));
                MainMod.SQLPassword  =  c.getString(c
                        .getColumnIndex("SQLPassword"));
                MainMod.ServerAddress = c.getString(c
                        .getColumnIndex("ServerAddress"));

                MainMod.WS_LicSQL = c.getString(c.getColumnIndex("Lic_SQL"));
                MainMod.WS_LicLogin = c.getString(c.getColumnIndex("Lic_Login"));
                MainMod.WS_LicPwd = c.getString(c.getColumnIndex("Lic_Pwd"));

                // An empty license server falls back to the SQL server. An empty license login
                // replaces both the license login and the license password with the SQL ones. If
                // either license column is null, trim throws and the outer catch shows the error
                // alert.
                if (MainMod.WS_LicSQL.trim().equals("")) {
                    MainMod.WS_LicSQL = MainMod.SQLServer;
                }

                if (MainMod.WS_LicLogin.trim().equals("")) {
                    MainMod.WS_LicLogin = MainMod.SQLLogin;
                    MainMod.WS_LicPwd = MainMod.SQLPassword;
                }

                // The inventory and image database names are derived by prefixing the company file
                // name. For example, "emp1.db" gives "Invemp1.db" and "Imgemp1.db".
                MainMod.DB_EmpresaName = c.getString(c
                        .getColumnIndex("FileName"));
                MainMod.DB_EmpresaNameInv = "Inv" +  c.getString(c
                        .getColumnIndex("FileName"));
                MainMod.DB_EmpresaNameImg = "Img" +  c.getString(c
                        .getColumnIndex("FileName"));
                MainMod.ImportaDadosECN = c.getInt(c
                        .getColumnIndex("ImportaDadosECN"));
                MainMod.ImprimePrecoDescontoEncomenda = c.getInt(c.getColumnIndex("ImprimePrecoDescontoEncomenda"));
                MainMod.ImprimeTotaisEncomenda = c.getInt(c.getColumnIndex("ImprimeTotaisEncomenda"));
                MainMod.UnidadesEncomendas = c.getString(c.getColumnIndex("UnidadesEncomendas"));
                MainMod.DiasHistObjectivos = c.getInt(c.getColumnIndex("DiasHistObjectivos"));

                MainMod.RecScanner = c.getInt(c.getColumnIndex("RecScanner"));

                StringBuilder sb = new StringBuilder();

                // The first line is the company name, or "server.database" when the name is null
                // or empty. For example, server "srv", database "db1" and seller "7" give
                // "srv.db1", a line break, then "Seller(7)".
                if (NomeEmpresa == null || NomeEmpresa.length() == 0) {
                    sb.append(SQLServer);
                    sb.append(".");
                    sb.append(SQLDatabase);
                } else {
                    sb.append(NomeEmpresa);
                }
                sb.append("\r\n");
                sb.append(String.format("Seller(%1$s)", Vendedor));

                lblInfo.setText(sb.toString());

                mNaoExistemEmpresas = false;
                try {
                    DB_Empresa dbe = new DB_Empresa(mctx,MainMod.DB_EmpresaName);
                    try {
                        dbe.open();
                        // Each config row overwrites the labels, so the last row wins. A null
                        // export date leaves the export label unchanged. An empty one writes a
                        // line break followed by the empty string.
                        Cursor ce = dbe.Database().rawQuery("Select * from config", null);
                        if (ce != null) {
                            while (ce.moveToNext()) {
                                String ultimp = ce.getString(ce.getColumnIndex("UltimaImportacao"));
                                String ultexp = ce.getString(ce.getColumnIndex("UltimaExportacao"));
                                lblUltImport.setText("Last Import : " + ultimp);
                                if (ultexp == null) {
                                } else if (ultexp.equals("")) {
                                    lblUltExport.setText("\r\n" + ultexp);
                                } else {
                                    lblUltExport.setText("Last Export : " + ultexp);
                                }
                            }
                            ce.close();
                            int conta = 0;
                            double totiliq = 0;
                            double totliq = 0;
                            // One result row per distinct (enviadoecn, cliente, data), counted as
                            // one order. iliq is the sum of price times quantity. liq applies
                            // desconto1, desconto2 and desconto3 in turn, each as a percentage of
                            // what the earlier ones left. ValorImpostos sums the product tax value
                            // times quantity through a join on Produtos. For example, price 10,
                            // quantity 2 and discounts 10.0, 5.0 and 0.0 give iliq 20 and liq
                            // 17.1.
                            Cursor cencom = dbe.Database().rawQuery("Select distinct Movimentos.enviadoecn, Movimentos.cliente, Movimentos.data, " +
                                    "(Select sum(mov.preco*mov.quantidade) as iliq from Movimentos as Mov Where Mov.enviadoecn = Movimentos.EnviadoECN and Mov.cliente = Movimentos.Cliente and Mov.Data = Movimentos.data) as iliq, " +
                                    "(Select sum(Mov.Preco*Mov.quantidade-((Mov.quantidade*Mov.Preco)*(mov.desconto1/100) + " +
                                    "(((Mov.quantidade*Mov.Preco)-(Mov.quantidade*Mov.Preco)*(mov.desconto1/100))*(mov.desconto2/100)) + " +
                                    "((Mov.quantidade*Mov.Preco)-( (Mov.quantidade*Mov.Preco)*(mov.desconto1/100) + " +
                                    "(((Mov.quantidade*Mov.Preco)-(Mov.quantidade*Mov.Preco)*(Mov.desconto1/100))*mov.desconto2/100))) *(mov.desconto3/100))) " +
                                    "from Movimentos as Mov Where Mov.enviadoecn = Movimentos.EnviadoECN and Mov.cliente = Movimentos.Cliente and Mov.Data = Movimentos.data ) as liq, " +
                                    "(Select sum(Produtos.ValorImposto* Mov.Quantidade) as iliq from Movimentos as Mov Inner Join Produtos on Produtos.Codigo = Mov.Produto Where Mov.enviadoecn = Movimentos.EnviadoECN and Mov.cliente = Movimentos.Cliente and Mov.Data = Movimentos.data) as ValorImpostos " +
                                    "From Movimentos Order By Movimentos.enviadoecn, Movimentos.cliente,Movimentos.data",null);

                            if (cencom != null) {
                                while (cencom.moveToNext()) {
                                    conta = conta + 1;
                                    // Tax is added to both sums, so the gross and net totals both
                                    // include it.
                                    totiliq = totiliq + cencom.getDouble(cencom.getColumnIndex("iliq")) + cencom.getDouble(cencom.getColumnIndex("ValorImpostos"));
                                    totliq = totliq + cencom.getDouble(cencom.getColumnIndex("liq")) + cencom.getDouble(cencom.getColumnIndex("ValorImpostos"));
                                }
                            }
                            cencom.close();

                            // Rounded to MainMod.Config_DecimaisGeral decimals before being
                            // formatted with the same precision.
                            totiliq = Funcoes.Arredonda(totiliq, MainMod.Config_DecimaisGeral);
                            totliq = Funcoes.Arredonda(totliq, MainMod.Config_DecimaisGeral);

                            lblTotEncomendas.setText("Placed Orders: " +  String.valueOf(conta) + "\r\n(Gross Total: " + Funcoes.FDNum(totiliq, MainMod.Config_DecimaisGeral) + ")\r\n(Net Total: " + Funcoes.FDNum(totliq, MainMod.Config_DecimaisGeral) + ")\r\n");

                            conta = 0 ; double totrec = 0;
                            // Only receipts not yet sent (enviadosql='N') are counted. The
                            // aggregate returns one row, and its count is read as a double and
                            // cast to int.
                            Cursor crecibos = dbe.Database().rawQuery("select count(numregisto) as conta,sum(valor) as total from recibos where enviadosql='N' " ,null);
                            if (crecibos!=null)
                            {
                                while(crecibos.moveToNext()){
                                    conta = (int)(conta + crecibos.getDouble(crecibos.getColumnIndex("conta")));
                                    totrec = totrec + crecibos.getDouble(crecibos.getColumnIndex("total"));
                                }
                            }
                            crecibos.close();
                            lblTotRecibos.setText("Posted Receipts: " +  String.valueOf(conta) + "\r\n(Total: " + Funcoes.FDNum(totrec, MainMod.Config_DecimaisGeral) + ")\r\n");
                        }
                        dbe.close();
                    } catch (Exception ex)  {
                        ex.printStackTrace();
                    }
                    dbe.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // With no active company, the three database names are cleared, and the flag
                // blocks import and export and triggers the welcome alert.
                lblInfo.setText("No company records created. \r\n Use the menu key to enter company maintenance.");
                mNaoExistemEmpresas = true;
                MainMod.DB_EmpresaName = MainMod.DB_EmpresaNameInv = MainMod.DB_EmpresaNameImg = "";
            }
            db.close();

            // The options stay disabled unless the company configuration loads. Otherwise a hint
            // to import data is appended to the info text.
            if (MainMod.LoadConfiguraEmpresa(mctx)) {
                SetOpcoesEnabled(true);
            } else {
                String ret = lblInfo.getText().toString();

                ret = ret + "\r\nNo data was imported from the server.\r\nUsing the menu key, please import the data.";
                lblInfo.setText(ret);
            }

            // Rechecked on every load, since an import or company change may add or remove
            // inventory data.
            boolean existeinv = MainMod.ImportouInventario(mctx);
            butInventario.setEnabled(existeinv);

        } catch (Exception ex) {
            // Any exception in the block above ends here; the option buttons keep the disabled
            // state set at the start.
            Alert al = new Alert(mctx);
            al.ShowInfoAlert("ERROR", "LoadInfo()\r\n" + ex.getMessage(), "OK").show();

        }
    }

    /**
     * Runs on the export thread. It builds a DeviceToSQL SOAP call carrying the seller, SQL
     * connection values, objectives history days, the whole company database file and the license
     * credentials. It returns true only when the server answers "0" and the local cleanup has
     * finished; any other outcome shows an alert on the UI thread and returns false.
     */
    private boolean DeviceToWebService(String ServerAddress, String Vendedor, String s, String db, String u, String p, int DiasObjectivos, String licSrv, String licUid, String licPwd) {
        boolean ret = false;


        String SOAP_ACTION = "http://tempuri.org/EN_IAndroidImport/DeviceToSQL";
        String OPERATION_NAME = "DeviceToSQL";
        String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        String SOAP_ADDRESS = ServerAddress;

        final SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE,
                OPERATION_NAME);


        PropertyInfo pi = new PropertyInfo();

        // Parameter names must match the web service operation; ksoap2 writes the properties as
        // child elements in the order they are added.
        pi.setName("pp");
        pi.setValue("YOUR_SERVICE_KEY");
        request.addProperty(pi);

        PropertyInfo pi1 = new PropertyInfo();

        pi1.setName("Vendedor");
        pi1.setValue(Vendedor);
        request.addProperty(pi1);

        PropertyInfo pi2 = new PropertyInfo();

        pi2.setName("s");
        pi2.setValue(s);
        request.addProperty(pi2);

        PropertyInfo pi3 = new PropertyInfo();

        pi3.setName("db");
        pi3.setValue(db);
        request.addProperty(pi3);


        PropertyInfo pi4 = new PropertyInfo();

        pi4.setName("u");
        pi4.setValue(u);
        request.addProperty(pi4);

        PropertyInfo pi5 = new PropertyInfo();

        pi5.setName("p");
        pi5.setValue(p);
        request.addProperty(pi5);

        PropertyInfo pi6 = new PropertyInfo();

        pi6.setName("DiasHistObjectivos");
        pi6.setValue(DiasObjectivos);
        request.addProperty(pi6);

        // The company database file is read whole into memory, its length cast to int, from the
        // app's databases folder under its package name.
        byte[] af = new byte[1];

        try {
            File f1 = new File("//data/data/" + getPackageName() + "/databases/" + MainMod.DB_EmpresaName);
            int len = (int) f1.length();
            af = new byte[len];
            FileInputStream fis = new FileInputStream(f1);

            fis.read(af);

        } catch (final Exception ex) {
            // Runs on the export thread: the message goes to the UI thread and nothing is sent.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        }

        String name = "";
        // A temporary file is created only to take its generated unique name, then deleted. If
        // creation fails, the name stays empty and the upload continues.
        try {
            File t = File.createTempFile("WEM", null);
            name = t.getName();
            t.delete();
        } catch (IOException e) {

            e.printStackTrace();
        }

        PropertyInfo pi7 = new PropertyInfo();

        pi7.setName("db_filename");
        // Upload name pattern company file, seller, temporary name. For example, "emp1.db", seller
        // "12" and "WEM123.tmp" give "emp1.db_12_WEM123.tmp".
        StringBuilder nome = new StringBuilder();
        nome.append(MainMod.DB_EmpresaName);
        nome.append("_");
        nome.append(MainMod.Vendedor);
        nome.append("_");
        nome.append(name);
        pi7.setValue(nome.toString());
        request.addProperty(pi7);

        PropertyInfo pi8 = new PropertyInfo();

        pi8.setName("db_data");
        // Raw bytes; the MarshalBase64 registered below lets the envelope serialise them as
        // base64.
        pi8.setValue(af);
        request.addProperty(pi8);


        PropertyInfo pi9 = new PropertyInfo();
        pi9.setName("licSrv");
        pi9.setValue(licSrv);
        request.addProperty(pi9);

        PropertyInfo pi10 = new PropertyInfo();
        pi10.setName("licUid");
        pi10.setValue(licUid);
        request.addProperty(pi10);

        PropertyInfo pi11 = new PropertyInfo();
        pi11.setName("licPwd");
        pi11.setValue(licPwd);
        request.addProperty(pi11);


        // SOAP 1.1 with dotNet set, the encoding style ksoap2 provides for .NET web services.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.dotNet = true;

        envelope.setOutputSoapObject(request);

        // The timeout is Integer.MAX_VALUE milliseconds, so a large database upload is not cut
        // short by the transport timeout.
        HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS, Integer.MAX_VALUE);

        try {
            MarshalBase64 marchal = new MarshalBase64();
            marchal.register(envelope);

            httpTransport.call(SOAP_ACTION, envelope);

            // The reply is compared as text. "0" means success, and any other text is shown to the
            // user as the server's error.
            final String response = envelope.getResponse().toString();
            if (response.equals("0")) {
                //atualiza config "UltimaExportacao"
                DB_Empresa dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);

                dbe.open();
                // Runs only after the server has confirmed. It deletes orders, visits and
                // concorrencia rows, marks every receipt as sent and resets ParaCriar, so the next
                // LoadInfo shows zero pending orders and receipts.
                dbe.Database().execSQL("Delete from movimentos ");
                dbe.Database().execSQL("Delete from visitas ");
                dbe.Database().execSQL("Delete from concorrencia ");
                dbe.Database().execSQL("Update Recibos Set EnviadoSQL='S'");

                dbe.Database().execSQL("Update produtos set paracriar=0");



                // The current date and time from Funcoes are written to every Config row with
                // NumRegisto>0, and LoadInfo shows this value as the last export.
                String dataexp = Funcoes.getCurrentDateAMD() + " " + Funcoes.getCurrentTime();

                ContentValues cv = new ContentValues();
                cv.put("UltimaExportacao", dataexp);

                dbe.Update("Config", cv, "NumRegisto>0", new String[]{});


                dbe.close();

                ret = true;


            } else {
                //exportou com erro: mostrar alerta
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Alert al = new Alert(mctx);
                        al.ShowInfoAlert("Attention!", "An error has occurred while sending the data to the server.\n" + response, "OK").show();
                    }
                });
            }

        } catch (final Exception exception) {
            // Network, transport or response errors end here; ret stays false, so ExportData skips
            // the inventory upload.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Alert al = new Alert(mctx);
                    al.ShowInfoAlert("Attention!", exception.getMessage(), "OK").show();
                }
            });
        }

        return ret;
    }

    /**
     * Uses the same protocol as DeviceToWebService for the DeviceToSQLInv operation, without the
     * objectives-days parameter. It uploads the inventory database file and returns true without
     * any network call when that file does not exist. On a "0" reply it empties
     * produtosinventario.
     */
    private boolean DeviceToWebService_Inventario(String ServerAddress, String Vendedor, String s, String db, String u, String p,
                                                  String licSrv, String licUid, String licPwd) {
        boolean ret = false;


        String SOAP_ACTION = "http://tempuri.org/EN_IAndroidImport/DeviceToSQLInv";
        String OPERATION_NAME = "DeviceToSQLInv";
        String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        String SOAP_ADDRESS = ServerAddress;

        final SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE,
                OPERATION_NAME);


        PropertyInfo pi = new PropertyInfo();
        pi.setName("pp");
        pi.setValue("YOUR_SERVICE_KEY");
        request.addProperty(pi);

        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName("Vendedor");
        pi1.setValue(Vendedor);
        request.addProperty(pi1);

        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName("s");
        pi2.setValue(s);
        request.addProperty(pi2);

        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName("db");
        pi3.setValue(db);
        request.addProperty(pi3);


        PropertyInfo pi4 = new PropertyInfo();
        pi4.setName("u");
        pi4.setValue(u);
        request.addProperty(pi4);

        PropertyInfo pi5 = new PropertyInfo();

        pi5.setName("p");
        pi5.setValue(p);
        request.addProperty(pi5);


        byte[] af = new byte[1];

        try {
            // The inventory file name is the company file name with the "Inv" prefix set in
            // LoadInfo.
            File f1 = new File("//data/data/" + getPackageName() + "/databases/" + MainMod.DB_EmpresaNameInv);
            if (!f1.exists()) {
                //Sem base de dados de inventário, não há nada a enviar
                return true;
            }


            int len = (int) f1.length();
            af = new byte[len];
            FileInputStream fis = new FileInputStream(f1);

            fis.read(af);

        } catch (final Exception ex) {
            // Runs on the export thread: the message goes to the UI thread and nothing is sent.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }

        String name = "";
        try {
            File t = File.createTempFile("WEM", null);
            name = t.getName();
            t.delete();
        } catch (IOException e) {

            e.printStackTrace();
        }

        PropertyInfo pi6 = new PropertyInfo();
        pi6.setName("db_filename");
        StringBuilder nome = new StringBuilder();
        // The upload name uses the company file name, not the inventory one, in the same pattern
        // as the company upload.
        nome.append(MainMod.DB_EmpresaName);
        nome.append("_");
        nome.append(MainMod.Vendedor);
        nome.append("_");
        nome.append(name);
        pi6.setValue(nome.toString());
        request.addProperty(pi6);

        PropertyInfo pi7 = new PropertyInfo();
        pi7.setName("db_data");
        pi7.setValue(af);
        request.addProperty(pi7);

        PropertyInfo pi8 = new PropertyInfo();
        pi8.setName("licSrv");
        pi8.setValue(licSrv);
        request.addProperty(pi8);

        PropertyInfo pi9 = new PropertyInfo();
        pi9.setName("licUid");
        pi9.setValue(licUid);
        request.addProperty(pi9);

        PropertyInfo pi10 = new PropertyInfo();
        pi10.setName("licPwd");
        pi10.setValue(licPwd);
        request.addProperty(pi10);


        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.dotNet = true;

        envelope.setOutputSoapObject(request);

        HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS, Integer.MAX_VALUE);

        try {
            MarshalBase64 marchal = new MarshalBase64();
            marchal.register(envelope);

            httpTransport.call(SOAP_ACTION, envelope);

            final String response = envelope.getResponse().toString();

            if (response.equals("0")) {
                // The inventory file is opened through DB_Empresa, and its counted products are
                // deleted only after the server confirmed receipt.
                DB_Empresa dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaNameInv);
                dbe.open();
                dbe.Database().execSQL("Delete from produtosinventario ");
                dbe.close();
                ret = true;
            } else {
                //exportou com erro: mostrar alerta
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Alert al = new Alert(mctx);
                        al.ShowInfoAlert("Attention!", "Error occurred at server.\n" + response, "OK").show();
                    }
                });
            }

        } catch (final Exception exception) {
            // Any failure in the call or the cleanup is shown on the UI thread and leaves ret
            // false, so the export counts as failed.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Alert al = new Alert(mctx);
                    al.ShowInfoAlert("Attention!", exception.getMessage(), "OK").show();

                }

            });
        }
        return ret;
    }

}
