/*
 * Holds the app's global settings as mutable static fields, plus helper routines that fill or use
 * them. LoadConfiguraEmpresa opens the company database named by DB_EmpresaName and copies its
 * Config row into the Config_*, EmpresaCab* and related fields, so it must run after
 * DB_EmpresaName is set and before code reads those fields. Arredonda_Valores rounds amounts using
 * decimal and rounding columns stored on each client or supplier, capped by the
 * Config_DecimaisGeral loaded earlier. The other helpers check for the inventory database file,
 * strip prefixes from exception messages and build a device identifier from the phone ID or the
 * Wi-Fi MAC address.
 */
package pt.elsif.mobileorders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Every field and method here is static, so a value set by one screen is seen by all others in the
 * same process.
 */
public class MainMod {

    /* Constantes e configuracoes globais */

    public static int FRMCONFIG;
    /**
     * Name of the configuration database; unlike DB_EmpresaName it has a fixed default.
     */
    public static String DB_ConfigName = "WEncoMovelConfig";
    /**
     * Company database file name; while it is null or blank LoadConfiguraEmpresa returns false,
     * and Arredonda_Valores opens whatever database it names.
     */
    public static String DB_EmpresaName = "";
    /**
     * Inventory database file name; ImportouInventario looks for a file with this name in the
     * app's databases directory.
     */
    public static String DB_EmpresaNameInv = "";
    public static String DB_EmpresaNameImg = "";
    /**
     * Encoded list of code:label pairs, each ended by a semicolon: code 0 is No and code 1 is Yes.
     */
    public static String Lista_NaoSim="0:No;1:Yes;";

    public static int Quantidade_de_BotoesHORIZ_AZ = 5;

    /* FormPtr = Numero para diferenciar os Forms */
    public static int FRMSELEMPRESAS = 1;
    public static int FRMIMPORTA = 2;
    public static int FRMENCOMENDAS = 3;
    public static int FRMCLIENTESLISTA = 4;
    public static int FRMCLIENTESAZ = 5;
    public static int FRMCLIENTESLISTA1 = 6;
    public static int FRMFICHACLI = 7;
    public static int FRMRECIBOS = 8;
    public static int FRMRECIBOSINS = 9;
    public static int FRMRECIBOSEND = 9;
    public static int FRMOBSGERALLISTA = 10;
    public static int FRMOBSGERALLISTAINS = 11;
    public static int FRMCLIENTESPESQUISA = 12;
    public static int FRMRECIBOSEDIT = 13;
    public static int FRMDATASENTREGA = 14;
    public static int FRMPRECOSCONCORRENCIA = 15;
    public static int FRMCONCORRENTESLISTA = 16;
    public static int FRMCONCORRENTESOBSLISTA = 17;
    public static int FRMCONCORRENTESHIST = 18;
    public static int FRMPRODUTOSPESQUISA_MANUAL = 19;
    public static int FRMPRODUTOSLISTA = 20;
    public static int FRMFICHAPRO = 21;
    public static int FRMPRODUTOSAZ = 22;
    public static int FRMENCOMENDALISTA = 23;
    public static int FRMEXPORTA = 24;
    public static int FRMVISITASLISTA = 25;
    public static int FRMEXPORTAECN  = 26;
    public static int FRMPRODUTOSAAZZ = 27;
    public static int FRMPRODUTOSSCANNER = 28;
    public static int FRMINVENTARIOFILTROS = 29;
    public static int FRMMENU = 30;
    public static int FRMPRODUTOSNOVOPROD = 31;
    public static int FRMPRODUTOSIMAGEM = 32;
    /* Fim Forms */
    public static int NumRegEmpSel = 0;

    /* Recolhe da tabela config */
    public static String ServerAddress="";
    public static String CodEcnVendedor="";
    public static String Vendedor="";
    public static String SQLDatabase = "";
    public static String SQLServer = "";
    public static String SQLLogin = "";
    public static String SQLPassword = "";
    // Licenciamento
    public static String WS_LicSQL="";
    public static String WS_LicLogin="";
    public static String WS_LicPwd="";


    public static int ImportaDadosECN =0;
    public static int ImprimePrecoDescontoEncomenda = 0;
    public static int ImprimeTotaisEncomenda = 0;
    public static String UnidadesEncomendas = "";

    public static int DiasHistObjectivos = 0;
    public static int RecScanner = 0;

    public static String NomeEmpresa="";
    public static String VendedorNome="";
    public static String Config_Armazem="";
    public static String Config_Desconto1="";
    public static String Config_Desconto2="";
    public static String Config_Desconto3="";
    public static String Config_Preco="";
    public static String Config_TabDescontosMandaDataVazia="";
    public static String Config_TipoDesconto="";
    public static String Config_TipoPreco="";
    public static String Config_Fornecedor_CodigoECN="";
    public static String Config_Fornecedor_Contribuinte="";
    /**
     * Flags are kept as strings: AlteraDescontos and AlteraPrecos default to "0", the others to
     * "N" or "S", and LoadConfiguraEmpresa overwrites them with the Config values exactly as
     * stored.
     */
    public static String Config_AlteraDescontos="0";
    public static String Config_AlteraPrecos="0";
    public static String Config_MovimentaClientesBloqueados="N";
    public static String Config_TipoREC="";
    public static String Config_UltNumeroRec="";
    public static String Config_TipoREC1="";
    public static String Config_UltNumeroRec1="";
    public static String Config_EliminaRecibos = "S";
    public static String Config_AlteraNumerosRecibos ="S";
    // Decimais
    public static int Config_DecimaisPreco = 2;
    public static int Config_DecimaisQuantidade = 2;
    public static int Config_DecimaisGeral = 2;
    //			Cabecalho Empresa
    public static String EmpresaCab1 = "";
    public static String EmpresaCab2 = "";
    public static String EmpresaCab3 = "";
    public static String EmpresaCab4 = "";
    public static String EmpresaCab5 = "";
    public static String EmpresaCab6 = "";
    public static String EmpresaCab7 = "";
    /* Recolhe da tabela config - Fim */


    public static boolean LoadConfiguraEmpresa(Context ctx)
    {
        // Returns false without opening any database when no company name is set; otherwise it
        // returns true unless the config table is absent or an exception occurs, so an empty
        // Config table still gives true after the fields are reset.
        if (DB_EmpresaName ==null || DB_EmpresaName.trim().length() ==0)
            return false;
        boolean ret =true;

        /* Carrega a configuracao da empresa a partir da tabela Config */
        DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
        // Both cursors are declared outside the try so that the catch block can close whichever
        // one was opened.
        Cursor teste =null, dr =null;
        try
        {
            db.open();
            // So para nao bombar quando ainda nao tenho alguma empresa na base de dados principal
            teste = db.Database().rawQuery("Select count(*) as contagem from sqlite_master where lower(name)=?", new String[]{"config"});
            if (teste.moveToNext())
            {
                // With no config table, the cursor and database are closed here, because the early
                // return skips the normal close steps.
                if (teste.getInt(teste.getColumnIndex("contagem")) ==0)
                {
                    teste.close();
                    db.close();
                    return false;
                }
            }
            teste.close();
            // getString is called without moving dr, so the cursor must already sit on a row;
            // otherwise the read throws and the catch path below returns false.
            dr = db.GetTabela("Config", null, null);
            if (dr.getCount()!=0)
            {
                NomeEmpresa=dr.getString(dr.getColumnIndex("NomeEmpresa"));

                VendedorNome=dr.getString(dr.getColumnIndex("VendedorNome"));
                Config_Armazem=dr.getString(dr.getColumnIndex("Armazem"));
                Config_Desconto1=dr.getString(dr.getColumnIndex("Desconto1"));
                Config_Desconto2=dr.getString(dr.getColumnIndex("Desconto2"));
                Config_Desconto3=dr.getString(dr.getColumnIndex("Desconto3"));
                Config_Preco=dr.getString(dr.getColumnIndex("Preco"));
                Config_TabDescontosMandaDataVazia=dr.getString(dr.getColumnIndex("TabDescontosMandaDataVazia"));
                Config_TipoDesconto=dr.getString(dr.getColumnIndex("TipoDesconto"));
                Config_TipoPreco=dr.getString(dr.getColumnIndex("TipoPreco"));
                Config_Fornecedor_CodigoECN=dr.getString(dr.getColumnIndex("Fornecedor_CodigoECN"));
                Config_Fornecedor_Contribuinte=dr.getString(dr.getColumnIndex("Fornecedor_Contribuinte"));
                Config_AlteraPrecos=dr.getString(dr.getColumnIndex("AlteraPrecos"));
                Config_AlteraDescontos=dr.getString(dr.getColumnIndex("AlteraDescontos"));
                Config_TipoREC=dr.getString(dr.getColumnIndex("TipoRec"));
                Config_UltNumeroRec=dr.getString(dr.getColumnIndex("UltNumeroRec"));
                Config_MovimentaClientesBloqueados=dr.getString(dr.getColumnIndex("MovimentaClientesBloqueados"));
                MainMod.Config_EliminaRecibos =dr.getString(dr.getColumnIndex("EliminaRecibos"));
                MainMod.Config_AlteraNumerosRecibos = dr.getString(dr.getColumnIndex("AlteraNumerosRecibos"));
                // Obtem os decimais
                try
                {
                    // Columns are read in order, and an exception is swallowed: those read before
                    // a missing or unreadable column keep their new values, and the rest keep
                    // their previous ones (2 on first load).
                    Config_DecimaisGeral =dr.getInt(dr.getColumnIndex("DecimaisGeral"));
                    Config_DecimaisQuantidade =dr.getInt(dr.getColumnIndex("DecimaisQuantidade"));
                    Config_DecimaisPreco =dr.getInt(dr.getColumnIndex("DecimaisPreco"));
                }
                catch (Exception ex)
                {
                }
                // Cabecalhos da Empresa
                try
                {
                    // trim() throws on a NULL column value; as with the decimals, headers already
                    // read keep their new values and the remaining ones stay unchanged.
                    EmpresaCab1 =dr.getString(dr.getColumnIndex("EmpresaCab1")).trim();
                    EmpresaCab2 =dr.getString(dr.getColumnIndex("EmpresaCab2")).trim();
                    EmpresaCab3 =dr.getString(dr.getColumnIndex("EmpresaCab3")).trim();
                    EmpresaCab4 =dr.getString(dr.getColumnIndex("EmpresaCab4")).trim();
                    EmpresaCab5 =dr.getString(dr.getColumnIndex("EmpresaCab5")).trim();
                    EmpresaCab6 =dr.getString(dr.getColumnIndex("EmpresaCab6")).trim();
                    EmpresaCab7 =dr.getString(dr.getColumnIndex("EmpresaCab7")).trim();
                }
                catch (Exception ex)
                {
                }
                try
                {
                    // The second receipt type and number are optional columns, handled the same
                    // way.
                    Config_TipoREC1 =dr.getString(dr.getColumnIndex("TipoRec1")).trim();
                    Config_UltNumeroRec1 =dr.getString(dr.getColumnIndex("UltNumeroRec1")).trim();
                }
                catch (Exception ex)
                {
                }

            }
            else
            {
                // An empty Config table resets these fields to their declared defaults; the
                // decimals, headers, receipt types and numbers, and the EliminaRecibos and
                // AlteraNumerosRecibos flags keep whatever values they had.
                NomeEmpresa="";
                VendedorNome="";
                Config_Armazem="";
                Config_Desconto1="";
                Config_Desconto2="";
                Config_Desconto3="";
                Config_Preco="";
                Config_TabDescontosMandaDataVazia="";
                Config_TipoDesconto="";
                Config_TipoPreco="";
                Config_Fornecedor_CodigoECN="";
                Config_Fornecedor_Contribuinte="";
                Config_AlteraDescontos="0";
                Config_AlteraPrecos="0";
                Config_MovimentaClientesBloqueados="N";
            }
            dr.close();

            db.close();
        }
        catch (Exception ex)
        {
            // Any other failure shows the exception message as a long toast, closes what was
            // opened and makes the method return false.
            Toast.makeText(ctx, ex.getMessage(),Toast.LENGTH_LONG).show();
            if (teste !=null) teste.close();
            if (dr !=null) dr.close();
            db.close();
            ret =false;
        }
        return ret;
    }
    /* Class dos tipo de Arredondamentos */
    public class TipoArredondamento
    {
        public static final int Valor_Iliquido =1;
        public static final int Valor_Desconto =2;
        public static final int Valor_IVA =3;
        public static final int ValorProdutos_Iliquido =4;
        public static final int ValorProdutos_Desconto =5;
        public static final int ValorProdutos_IVA =6;
        public static final int Total_Iliquido =7;
        public static final int Total_Desconto =8;
        public static final int Total_IVA =9;
        public static final int Total_Total =10;
    }

    /* Arredondamentos */
    public static double Arredonda_Valores(Context ctx, String CliFor, String Entidade, double Valor_a_Arredondar, int TipoArredonda)
    {
        // Rounds twice: first with Funcoes.Arredonda(value, 4, 1), then, when a row matches
        // Entidade, with the decimals and rounding mode stored on that client or supplier for the
        // chosen TipoArredondamento; with no matching row, the first result is returned.
        double ret=0;
        String tabela;

        ret = Funcoes.Arredonda(Valor_a_Arredondar,4, 1);
        // Any CliFor other than C or c selects the supplier table, fornece.
        if (CliFor.toUpperCase().equals("C"))
            tabela ="clientes";
        else
            tabela ="fornece";

        // DB_EmpresaName must name a database whose clientes and fornece tables have every column
        // listed in the select below.
        DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
        db.open();
        String Select = "Select decvalor,arrevalor,decdesc,arredesc,deciva,arreiva,decmerlin,arremerlin,decdesclin,arredesclin,decivalin,arreivalin"
                +",decmergeral,arremergeral,decdescgeral,arredescgeral,decivageral,arreivageral,dectotalgeral,arretotalgeral from "+tabela+" where codigo= ?";
        Cursor cur = db.Database().rawQuery(Select, new String[]{Entidade});
        if (cur.moveToNext())
        {
            int dec=0;
            int arre=0;
            // Each TipoArredondamento code picks one Dec/Arre column pair; a code outside 1 to 10
            // leaves both at 0, and the value is still passed to Funcoes.Arredonda with them.
            if (TipoArredonda ==TipoArredondamento.Valor_Iliquido)
            {
                dec =cur.getInt(cur.getColumnIndex("DecValor"));
                arre =cur.getInt(cur.getColumnIndex("ArreValor"));
            }
            else if (TipoArredonda ==TipoArredondamento.Valor_Desconto)
            {
                dec =cur.getInt(cur.getColumnIndex("DecDesc"));
                arre =cur.getInt(cur.getColumnIndex("ArreDesc"));
            }
            else if (TipoArredonda ==TipoArredondamento.Valor_IVA)
            {
                dec =cur.getInt(cur.getColumnIndex("DecIva"));
                arre =cur.getInt(cur.getColumnIndex("ArreIva"));
            }
            else if (TipoArredonda ==TipoArredondamento.ValorProdutos_Iliquido)
            {
                dec =cur.getInt(cur.getColumnIndex("DecMerLin"));
                arre =cur.getInt(cur.getColumnIndex("ArreMerLin"));
            }
            else if (TipoArredonda ==TipoArredondamento.ValorProdutos_Desconto)
            {
                dec =cur.getInt(cur.getColumnIndex("DecDescLin"));
                arre =cur.getInt(cur.getColumnIndex("ArreDescLin"));
            }
            else if (TipoArredonda ==TipoArredondamento.ValorProdutos_IVA)
            {
                dec =cur.getInt(cur.getColumnIndex("DecIvaLin"));
                arre =cur.getInt(cur.getColumnIndex("ArreIvaLin"));
            }
            else if (TipoArredonda ==TipoArredondamento.Total_Iliquido)
            {
                dec =cur.getInt(cur.getColumnIndex("DecMerGeral"));
                arre =cur.getInt(cur.getColumnIndex("ArreMerGeral"));
            }
            else if (TipoArredonda ==TipoArredondamento.Total_Desconto)
            {
                dec =cur.getInt(cur.getColumnIndex("DecDescGeral"));
                arre =cur.getInt(cur.getColumnIndex("ArreDescGeral"));
            }
            else if (TipoArredonda ==TipoArredondamento.Total_IVA)
            {
                dec =cur.getInt(cur.getColumnIndex("DecIvaGeral"));
                arre =cur.getInt(cur.getColumnIndex("ArreIvaGeral"));
            }
            else if (TipoArredonda ==TipoArredondamento.Total_Total)
            {
                dec =cur.getInt(cur.getColumnIndex("DecTotalGeral"));
                arre =cur.getInt(cur.getColumnIndex("ArreTotalGeral"));
            }
            // Example: DecValor 3 with Config_DecimaisGeral 2 gives dec 2, while DecValor 1 stays
            // 1, so the entity's setting can lower the company limit but never raise it.
            if (dec >Config_DecimaisGeral)
                dec =Config_DecimaisGeral;
            ret = Funcoes.Arredonda(ret,dec, arre);
        }
        cur.close();
        db.close();
        return ret;
    }


    // Verifica se a DB de inventario existe
    public static boolean ImportouInventario(Context ctx)
    {
        // Builds the path /data/data/<package>/databases/ plus DB_EmpresaNameInv and returns true
        // only when a regular file exists there; a directory or a missing file gives false.
        File dbFile = new File("//data/data/" + ctx.getPackageName() + "/databases/" +MainMod.DB_EmpresaNameInv);
        return  dbFile.isFile();
    }


    /**
     * Strips a four-character prefix, either exp_ or any e followed by two characters and an
     * underscore, so "err_Stock low" becomes "Stock low"; other messages, including ones starting
     * with e that are shorter than four characters, come back unchanged, and msg must not be null.
     */
    public static String FiltraMsgExcep(String msg)
    {
        String ret="";
        // Retira o prefixo das mensagens de excepcao
        if (msg.startsWith("exp_"))
            ret =msg.substring(4);
        else if (msg.startsWith("e"))
            if (msg.startsWith("_", 3))
                ret =msg.substring(4);
            else
                ret =msg;
        else
            ret =msg;
        return ret;
    }

    /**
     * Returns Unique Device ID
     * @return Device ID
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceID(Context ctx)
    {
        // Tries sources in order: the telephony device ID; then, if that is null or blank, the
        // Wi-Fi MAC without colons; then getMacAddr6 when the value equals that method's default
        // with colons stripped.
        String ret="";
        TelephonyManager telephonyManager = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
        String deviceId = telephonyManager.getDeviceId();
        if (deviceId ==null)
            deviceId ="";
        if (deviceId.trim().length() ==0)
        {
            WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            deviceId = wifiInf.getMacAddress();
            deviceId =deviceId.replace(":","");
        }
        // If getMacAddr6 also finds nothing, the result is still 020000000000, or it is empty when
        // wlan0 has no hardware address.
        if (deviceId.equals("020000000000"))
            deviceId =MainMod.getMacAddr6().replace(":","");
        ret =deviceId;
        return ret ;
    }

    // Novo Mac addresses
    public static String getMacAddr6() {
        // Scans the network interfaces for wlan0, matched ignoring case, and formats its hardware
        // address as colon-separated uppercase hex; the default is returned when no such interface
        // exists or the lookup throws.
        String ret = "02:00:00:00:00:00";
        try
        {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                // A wlan0 without a hardware address returns an empty string, not the default.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // %02X prints a negative byte as its unsigned value, so each byte gives
                    // exactly two digits: bytes 0x0A and (byte)0xFF build "0A:FF:" before the
                    // trailing colon is removed.
                    res1.append(String.format("%02X:", b));
                }

                // This guard stops deleteCharAt(-1) from throwing on an empty address, in which
                // case the result is an empty string.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        }
        catch (Exception ex)
        {
        }
        return ret;
    }

}
