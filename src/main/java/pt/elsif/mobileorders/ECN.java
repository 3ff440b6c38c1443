/*
 * Turns locally stored sales data into flat text messages and sends them to a SOAP web service,
 * and also wraps the service's other query calls. Each Processa method waits a second and takes a
 * file number from Funcoes.CriaNumeroFicheiroECN. It then builds a file name that embeds a
 * transaction code, writes a header line, appends detail lines read from the company database
 * through DB_Empresa, turns the text into bytes and passes them to a private WS method. Each WS
 * method builds a ksoap2 request, posts it and turns the reply into an int; the Processa methods
 * report success only when that int is above zero. The vendor, supplier and user codes sent with
 * each call come from shared static fields of MainMod.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.database.Cursor;

import java.util.GregorianCalendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Keeps no per-instance state beyond the constant: each method opens its own database handle,
 * request and transport, so the calls don't depend on one another.
 */
public class ECN {

    // Access id sent as "rapid" on every web service call
    private static final int RAPID_ID = 0;

    /**
     * Sends a customer's order lines as transaction 5013, choosing rows by the enviadoecn flag
     * value and client code passed in. It returns true only when at least one line matched and the
     * service answered with a number above zero. Any exception, including an interrupted sleep or
     * a database error, is swallowed and gives false. The header uses strCodigoECNVendedor and
     * strFornecedor from the arguments, while the service call takes its codes from MainMod.
     */
    boolean ProcessaEncomendaVendedores(Activity formbase, String strUtilizador,String strCodigoECNVendedor,String enviadoecn,String strCliente,String strContribuinte,String strNomeCliente,String strFornecedor,String strContribuinteReceptor,String strData,String strHora,String obsgeral) {

        boolean ret = false;
        String strSQL;
        String strMsg = "";
        String strFilename = "";
        String obslinha;
        boolean temlinhas = false;
        String unidade = "";
        int r;
        String strNumero;
        try {
            // Blocks the calling thread for one second before the file number is taken; with the
            // network call that follows, this method has to run off the UI thread, which is why
            // the WS methods post their alerts back through runOnUiThread.
            Thread.sleep(1000);
            strNumero = Funcoes.CriaNumeroFicheiroECN();
            // For vendor code "V1", supplier "F2" and number "7" the name becomes
            // "EV1RF2T5013N7.ecn"; the T5013 part matches the type code written into the header
            // below.
            strFilename = "E" + strCodigoECNVendedor + "R" + strFornecedor + "T5013" + "N" + strNumero + ".ecn";

            // Header fields are appended in a fixed order, each passed to ZerarD with a width and
            // a space fill; they are read by position, so adding, removing or resizing one field
            // shifts every field after it.
            strMsg = strMsg + Funcoes.ZerarD(strCodigoECNVendedor, 10, " ");
            strMsg = strMsg + Funcoes.ZerarD(strFornecedor, 10, " ");
            strMsg = strMsg + Funcoes.ZerarD(strData, 10, " ");
            // The transaction code is appended as a bare literal, with no width helper.
            strMsg = strMsg + "5013";
            strMsg = strMsg + Funcoes.ZerarD("", 10, " ");
            strMsg = strMsg + Funcoes.ZerarD(strCliente, 10, " ");
            strMsg = strMsg + Funcoes.ZerarD(strNomeCliente, 50, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 50, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 50, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 10, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 20, " ");
            // Taxpayer number goes into a 12-wide field between the blank address-like fields.
            strMsg = strMsg + Funcoes.ZerarD(strContribuinte, 12, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 3, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 10, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 10, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 20, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 20, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 1, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 30, " ");
            // The general observation takes the widest header field, 100 characters.
            strMsg = strMsg + Funcoes.ZerarD(obsgeral, 100, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 20, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 3, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 60, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 60, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 30, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 2, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 3, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 3, " ");
            // The order and visit headers end with a 14-wide blank field after the 10-wide one,
            // while the price and receipt headers stop after the 10-wide field.
            strMsg = strMsg + Funcoes.ZerarD("C", 1, " ");
            strMsg = strMsg + Funcoes.ZerarD("N", 1, " ");
            strMsg = strMsg + Funcoes.ZerarD("Encomenda de Cliente (PDA - Vend.)", 50, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 10, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 14, " ");
            strMsg = strMsg + "\r\n"; // CR,LF

            // The inner join on Produtos brings in the product description, so a movement whose
            // Produto has no matching Produtos row is left out of the message. Zero-quantity lines
            // are skipped, and the rest follow numregisto order.
            strSQL = "Select Movimentos.*,Produtos.Descricao as Descricao from Movimentos ";
            strSQL = strSQL + "Inner Join Produtos on Movimentos.Produto=Produtos.Codigo ";
            strSQL = strSQL + "Where  enviadoecn=? and cliente=? and movimentos.quantidade<>0 ";
            strSQL = strSQL + "Order By numregisto";
            DB_Empresa db = new DB_Empresa(formbase.getApplicationContext(), MainMod.DB_EmpresaName);
            db.open();
            // Bound in placeholder order: the first ? takes enviadoecn and the second the client
            // code.
            String[] args={enviadoecn,strCliente};
            Cursor dr1= db.Database().rawQuery(strSQL,args);
            // With a null cursor neither detail lines nor the totals trailer are written;
            // temlinhas stays false and nothing is sent.
            if(dr1!=null) {
                while (dr1.moveToNext()) {
                    temlinhas = true;

                    // Unit and line observation are joined into one note, with "" given to isNulo
                    // as the fallback for each column.
                    unidade = Funcoes.isNulo(dr1.getString(dr1.getColumnIndex("Unidade")),"").toString();
                    obslinha = Funcoes.isNulo(dr1.getString(dr1.getColumnIndex("Obs")),"").toString();
                    obslinha=unidade.trim() + " " + obslinha.trim();
                    // The length test uses the trimmed text, but the cut keeps 19 characters: "CX
                    // urgente entregar hoje" (24 characters) becomes "CX urgente entregar".
                    if(obslinha.trim().length()>20) {
                        obslinha=obslinha.substring(0, 19);
                    }
                    // Every detail line uses the same layout: text fields go through ZerarD,
                    // numeric fields through drdouble, MudaPonto and Zerar, and the long run of
                    // empty 20-wide Zerar fields holds later columns in place.
                    strMsg = strMsg + Funcoes.ZerarD(dr1.getString(dr1.getColumnIndex("Produto")), 15, " ");
                    strMsg = strMsg + Funcoes.ZerarD(dr1.getString(dr1.getColumnIndex("Descricao")), 70, " ");
                    // A quantity of 2.5 becomes "2.5" through MudaPonto before Zerar fills it out
                    // to width 20.
                    strMsg = strMsg + Funcoes.Zerar(MudaPonto(Funcoes.drdouble(dr1.getDouble(dr1.getColumnIndex("Quantidade")))), 20, " ");
                    strMsg = strMsg + Funcoes.Zerar(MudaPonto(Funcoes.drdouble(dr1.getDouble(dr1.getColumnIndex("Preco")))), 20, " ");
                    strMsg = strMsg + Funcoes.Zerar(MudaPonto(Funcoes.drdouble(dr1.getDouble(dr1.getColumnIndex("Desconto1")))), 10, " ");
                    strMsg = strMsg + Funcoes.Zerar(MudaPonto(Funcoes.drdouble(dr1.getDouble(dr1.getColumnIndex("Desconto2")))), 10, " ");
                    strMsg = strMsg + Funcoes.Zerar(MudaPonto(Funcoes.drdouble(dr1.getDouble(dr1.getColumnIndex("Desconto3")))), 10, " ");
                    strMsg = strMsg + Funcoes.ZerarD("", 2, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 10, " ");
                    strMsg = strMsg + Funcoes.ZerarD("", 20, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                    // The note built above goes in trimmed, so a blank unit and observation leave
                    // only fill characters.
                    strMsg = strMsg + Funcoes.ZerarD(obslinha.trim(), 20, " ");
                    strMsg = strMsg + Funcoes.ZerarD("", 20, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                    strMsg = strMsg + Funcoes.ZerarD("", 20, " ");
                    strMsg = strMsg + Funcoes.ZerarD("", 10, " ");
                    strMsg = strMsg + Funcoes.ZerarD("", 10, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                    strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                    // The price is written a second time here, in a later column than its first
                    // copy.
                    strMsg = strMsg + Funcoes.Zerar(MudaPonto(Funcoes.drdouble(dr1.getDouble(dr1.getColumnIndex("Preco")))), 20, " ");
                    strMsg = strMsg + Funcoes.ZerarD("", 2, " ");
                    strMsg = strMsg + Funcoes.ZerarD("", 5, " ");
                    strMsg = strMsg + Funcoes.ZerarD("", 3, " ");
                    strMsg = strMsg + Funcoes.ZerarD("", 20, " ");
                    // Hour, delivery date and promotion are the last three fields of each line,
                    // with widths 8, 10 and 2.
                    strMsg = strMsg + Funcoes.ZerarD(dr1.getString(dr1.getColumnIndex("Hora")), 8, " ");
                    strMsg = strMsg + Funcoes.ZerarD(dr1.getString(dr1.getColumnIndex("DataEntrega")), 10, " ");
                    strMsg = strMsg + Funcoes.ZerarD(dr1.getString(dr1.getColumnIndex("Promocao")), 2, " ");
                    strMsg = strMsg + "\r\n"; // CR,LF

                }

                // The trailer follows the last detail line with no CR/LF after it, and its four
                // 20-wide fields stay empty for orders. It is written even when the query returned
                // no rows, though such a message is never sent.
                strMsg = strMsg + "TOTAIS$$$$";
                strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                strMsg = strMsg + Funcoes.Zerar("", 20, " ");
                dr1.close();
            }
            db.close();

            r = 0;
            // String.getBytes uses the platform default charset, so accented characters in names
            // or observations can take more than one byte each, and the byte count can exceed the
            // character count.
            byte[] bmsg = strMsg.getBytes();

            // When no line matched, r keeps its 0 and the test below gives false without any
            // network call.
            if (temlinhas) {
                r = WSEncomendaVend(formbase, strFilename, bmsg, MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, MainMod.Vendedor);
            }
            // WSEncomendaVend returns 0 on any call or parse failure, so a zero reply and a
            // negative reply both count as failure.
            if(r<=0) {
                ret = false;
            } else {
                ret = true;
            }
        } catch(Exception e) {
        }
        return ret;
    }

    /**
     * Sends one visit record as transaction 5023: the standard header followed by a single line
     * with date, hour, client and a 2-wide vendor code. No database is read, so the result rests
     * only on the service reply being above zero; exceptions give false.
     */
    boolean ProcessaVisitaCliente(Activity formbase, String strCodigoECNVendedor,String strCliente,String strContribuinte,String strNomeCliente,String strFornecedor,String strContribuinteReceptor,String strData,String strHora,String obsgeral,String vendedor) {

        boolean ret = false;
        String strFilename = "";
        String strNumero;
        int r;
        String ss;
        try {
            // Same one-second pause as the order sender before the file number is taken.
            Thread.sleep(1000);
            strNumero = Funcoes.CriaNumeroFicheiroECN();
            strFilename = "E" + strCodigoECNVendedor + "R" + strFornecedor + "T5023" + "N" + strNumero + ".ecn";

            // The whole message is built in one concatenation; the line after the header carries
            // strData (10), strHora (5), strCliente (10) and vendedor (2), each ending with CR/LF.
            ss = Funcoes.ZerarD(strCodigoECNVendedor, 10, " ") +
                    Funcoes.ZerarD(strFornecedor, 10, " ") +
                    Funcoes.ZerarD(strData, 10, " ") +
                    "5023" +
                    Funcoes.ZerarD("", 10, " ") +
                    Funcoes.ZerarD(strCliente, 10, " ") +
                    Funcoes.ZerarD(strNomeCliente, 50, " ")+
                    Funcoes.ZerarD("", 50, " ")+
                    Funcoes.ZerarD("", 50, " ")+
                    Funcoes.ZerarD("", 10, " ")+
                    Funcoes.ZerarD("", 20, " ")+
                    Funcoes.ZerarD(strContribuinte, 12, " ")+
                    Funcoes.ZerarD("", 3, " ")+
                    Funcoes.ZerarD("", 10, " ")+
                    Funcoes.ZerarD("", 10, " ")+
                    Funcoes.ZerarD("", 20, " ")+
                    Funcoes.ZerarD("", 20, " ")+
                    Funcoes.ZerarD("", 1, " ")+
                    Funcoes.ZerarD("", 30, " ")+
                    Funcoes.ZerarD(obsgeral, 100, " ")+
                    Funcoes.ZerarD("", 20, " ") +
                    Funcoes.ZerarD("", 3, " ") +
                    Funcoes.ZerarD("", 60, " ") +
                    Funcoes.ZerarD("", 60, " ") +
                    Funcoes.ZerarD("", 30, " ") +
                    Funcoes.ZerarD("", 2, " ") +
                    Funcoes.ZerarD("", 3, " ") +
                    Funcoes.ZerarD("", 3, " ") +
                    Funcoes.ZerarD("C", 1, " ") +
                    Funcoes.ZerarD("N", 1, " ") +
                    Funcoes.ZerarD("Visita a Cliente (PDA - Vend.)", 50, " ") +
                    Funcoes.ZerarD("", 10, " ") +
                    Funcoes.ZerarD("", 14, " ") +
                    "\r\n" + // CR,LF
                    Funcoes.ZerarD(strData,10," ") +
                    Funcoes.ZerarD(strHora,5," ") +
                    Funcoes.ZerarD(strCliente,10," ") +
                    Funcoes.ZerarD(vendedor,2," ") +
                    "\r\n"; // CR,LF

            byte[] bmsg = ss.getBytes();

            // There is no row check here, so the service is called every time this method gets
            // this far.
            r=WSVisitaCliente(formbase,strFilename,bmsg,MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, MainMod.Vendedor);

            if(r<=0) {
                ret = false;
            } else {
                ret = true;
            }
        } catch(Exception e) {
        }

        return ret;
    }

    /**
     * Sends every row of the Concorrencia table as transaction 5018, whatever client is passed in;
     * the client fields appear only in the header. No totals trailer is written for this
     * transaction.
     */
    boolean ProcessaPrecosConcorrencia(Activity formbase, String strCodigoECNVendedor, String strCliente, String strContribuinte, String strNomeCliente, String strFornecedor, String strContribuinteReceptor, String strData, String strHora, String obsgeral) {

        boolean ret = false;
        String strMsg = "";
        String strFilename = "";
        String strNumero;
        int r;
        try {
            Thread.sleep(1000);
            strNumero = Funcoes.CriaNumeroFicheiroECN();
            // The T5018 code in the name matches the literal written into the header.
            strFilename = "E" + strCodigoECNVendedor + "R" + strFornecedor + "T5018" + "N" + strNumero + ".ecn";

            strMsg = strMsg + Funcoes.ZerarD(strCodigoECNVendedor, 10, " ");
            strMsg = strMsg + Funcoes.ZerarD(strFornecedor, 10, " ");
            strMsg = strMsg + Funcoes.ZerarD(strData, 10, " ");
            strMsg = strMsg + "5018";
            strMsg = strMsg + Funcoes.ZerarD("", 10, " ");
            strMsg = strMsg + Funcoes.ZerarD(strCliente, 10, " ");
            strMsg = strMsg + Funcoes.ZerarD(strNomeCliente, 50, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 50, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 50, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 10, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 20, " ");
            strMsg = strMsg + Funcoes.ZerarD(strContribuinte, 12, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 3, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 10, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 10, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 20, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 20, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 1, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 30, " ");
            strMsg = strMsg + Funcoes.ZerarD(obsgeral, 100, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 20, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 3, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 60, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 60, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 30, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 2, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 3, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 3, " ");
            strMsg = strMsg + Funcoes.ZerarD("C", 1, " ");
            strMsg = strMsg + Funcoes.ZerarD("N", 1, " ");
            strMsg = strMsg + Funcoes.ZerarD("Recolha Preços Concorrencia (PDA - Vend.)", 50, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 10, " ");
            strMsg = strMsg + "\r\n"; // CR,LF

            DB_Empresa db = new DB_Empresa(formbase.getApplicationContext(), MainMod.DB_EmpresaName);
            db.open();
            // No selection arguments are given: all stored competitor prices go out, one line per
            // row, in the order SQLite returns them.
            Cursor dr = db.Database().rawQuery("select * from Concorrencia",null);

            boolean temprecos = false;
            if(dr!=null) {
                while (dr.moveToNext()) {
                    temprecos = true;
                    // Each line starts with the current vendor from MainMod, trimmed and passed to
                    // Zerar with width 2 and fill "0", unlike the space fill used elsewhere.
                    strMsg = strMsg + Funcoes.Zerar(MainMod.Vendedor.trim(), 2, "0");

                    strMsg = strMsg + Funcoes.ZerarD(dr.getString(dr.getColumnIndex("Data")), 10, " ");
                    strMsg = strMsg + Funcoes.ZerarD(dr.getString(dr.getColumnIndex("Produto")), 15, " ");
                    strMsg = strMsg + Funcoes.Zerar(MudaPonto(Funcoes.drdouble(dr.getDouble(dr.getColumnIndex("Preco")))), 20, " ");
                    strMsg = strMsg + Funcoes.ZerarD(dr.getString(dr.getColumnIndex("Concorrente")), 50, " ");
                    strMsg = strMsg + Funcoes.ZerarD(dr.getString(dr.getColumnIndex("Observa")), 50, " ");
                    // The 40-wide Guid is the last field of each price line.
                    strMsg = strMsg + Funcoes.ZerarD(dr.getString(dr.getColumnIndex("Guid")), 40, " ");
                    strMsg = strMsg + "\r\n"; // CR,LF
                }
                dr.close();
            }
            db.close();
            byte[] bmsg = strMsg.getBytes();
            // Starts at -1, so an empty table leads straight to false without calling the service.
            r=-1;
            if(temprecos) {
                r = WSPrecosConcorrencia(formbase, strFilename, bmsg, MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, MainMod.Vendedor);
            }
            if(r<=0) {
                ret = false;
            } else {
                ret = true;
            }
        } catch(Exception e) {
        }
        return ret;
    }

    /**
     * Sends one receipt as transaction 5015. The header carries the receipt number, type, date and
     * payment mode; then comes one line per settled document, then a trailer with the receipt
     * total. Lines are chosen by enviadoecn, client, receipt type and receipt number, and the
     * message is sent only if at least one line matched.
     */
    boolean ProcessaReciboCliente(Activity formbase, String strUtilizador,String strCodigoECNVendedor,String enviadoecn,String strCliente,String strContribuinte,String strNomeCliente,String strFornecedor,String strContribuinteReceptor,String strData,String strHora,String obsgeral, String rectipo,String recnumero,String pagacomo) {

        boolean ret = false;
        String strSQL;
        String strMsg = "";
        String strFilename = "";
        String strNumero;
        boolean temlinhas = false;
        int r;
        double total = 0;
        try {
            Thread.sleep(1000);
            strNumero = Funcoes.CriaNumeroFicheiroECN();
            // T5015 matches the header code; the receipt number appears only inside the header,
            // not in the file name.
            strFilename = "E" + strCodigoECNVendedor + "R" + strFornecedor + "T5015" + "N" + strNumero + ".ecn";

            strMsg = strMsg + Funcoes.ZerarD(strCodigoECNVendedor, 10, " ");
            strMsg = strMsg + Funcoes.ZerarD(strFornecedor, 10, " ");
            strMsg = strMsg + Funcoes.ZerarD(strData, 10, " "); // Data recibo
            strMsg = strMsg + "5015";
            strMsg = strMsg + Funcoes.ZerarD(recnumero, 10, " "); // Numero recibo
            strMsg = strMsg + Funcoes.ZerarD(strCliente, 10, " ");
            strMsg = strMsg + Funcoes.ZerarD(strNomeCliente, 50, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 50, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 50, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 10, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 20, " ");
            strMsg = strMsg + Funcoes.ZerarD(strContribuinte, 12, " ");
            strMsg = strMsg + Funcoes.ZerarD(rectipo, 3, " "); // Tipo recibo
            strMsg = strMsg + Funcoes.ZerarD("", 10, " ");
            strMsg = strMsg + Funcoes.ZerarD(strData, 10, " "); // Data recibo
            strMsg = strMsg + Funcoes.ZerarD("", 20, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 20, " ");
            // pagacomo fills a single-character field.
            strMsg = strMsg + Funcoes.ZerarD(pagacomo, 1, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 30, " ");
            strMsg = strMsg + Funcoes.ZerarD(obsgeral, 100, " "); // Observações
            // The vendor from MainMod fills the 20-wide field that the other headers leave blank.
            strMsg = strMsg + Funcoes.ZerarD(MainMod.Vendedor, 20, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 3, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 60, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 60, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 30, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 2, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 3, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 3, " ");
            strMsg = strMsg + Funcoes.ZerarD("C", 1, " ");
            strMsg = strMsg + Funcoes.ZerarD("N", 1, " ");
            strMsg = strMsg + Funcoes.ZerarD("Recibo de Cliente (PDA - Vend.)", 50, " ");
            strMsg = strMsg + Funcoes.ZerarD("", 10, " ");
            strMsg = strMsg + "\r\n"; // CR,LF

            strSQL = "Select RecibosLin.*,Recibos.Valor as Total from RecibosLin ";
            // The join matches type, number and client, so each line picks up the Valor of its own
            // receipt as Total; the trailer takes it once, not once per line.
            strSQL = strSQL + "Inner join Recibos On Recibos.Tipo=RecibosLin.ReciboTipo and Recibos.Numero=RecibosLin.ReciboNum and Recibos.Cliente=RecibosLin.Cliente ";
            // Placeholders bind in the order enviadoecn, client, receipt type, receipt number,
            // matching args below; enviadoecn is tested on the Recibos row and the rest on
            // RecibosLin.
            strSQL = strSQL + "Where  recibos.enviadoecn=? and RecibosLin.cliente=? and RecibosLin.recibotipo=? and RecibosLin.recibonum=? ";
            strSQL = strSQL + "Order By RecibosLin.numregisto";
            DB_Empresa db = new DB_Empresa(formbase.getApplicationContext(), MainMod.DB_EmpresaName);
            db.open();
            String[] args={enviadoecn,strCliente,rectipo,recnumero};
            Cursor dr1= db.Database().rawQuery(strSQL,args);
            if(dr1!=null) {
                while (dr1.moveToNext()) {
                    temlinhas=true;
                    // Each line gives the paid document (type 3, number 8, date 10, value 20)
                    // followed by the credit document (type 3, number 8, date 10).
                    strMsg = strMsg + Funcoes.ZerarD(dr1.getString(dr1.getColumnIndex("DocTipo")),3," ");
                    strMsg = strMsg + Funcoes.ZerarD(dr1.getString(dr1.getColumnIndex("DocNum")),8," ");
                    strMsg = strMsg + Funcoes.ZerarD(dr1.getString(dr1.getColumnIndex("DocData")),10," ");
                    strMsg = strMsg + Funcoes.Zerar(MudaPonto(Funcoes.drdouble(dr1.getDouble(dr1.getColumnIndex("DocValor")))),20," ");
                    strMsg = strMsg + Funcoes.ZerarD(dr1.getString(dr1.getColumnIndex("CreditoTipo")),3," ");
                    strMsg = strMsg + Funcoes.ZerarD(dr1.getString(dr1.getColumnIndex("CreditoNum")),8," ");
                    strMsg = strMsg + Funcoes.ZerarD(dr1.getString(dr1.getColumnIndex("CreditoData")),10," ");
                    // Overwritten on every row; it stays 0 when no row matches.
                    total=Funcoes.drdouble(dr1.getDouble(dr1.getColumnIndex("Total")));
                    strMsg = strMsg + "\r\n"; // CR,LF
                }
                // The total fills the first and fourth 20-wide trailer fields: a receipt Valor of
                // 125.5 gives "125.5" in both after MudaPonto, while the middle two stay empty.
                strMsg = strMsg + "TOTAIS$$$$";
                strMsg = strMsg + Funcoes.Zerar(MudaPonto(total), 20," ");
                strMsg = strMsg + Funcoes.Zerar("", 20," ");
                strMsg = strMsg + Funcoes.Zerar("", 20," ");
                strMsg = strMsg + Funcoes.Zerar(MudaPonto(total), 20," ");

                dr1.close();
            }
            db.close();

            r=0;
            byte[] bmsg = strMsg.getBytes();
            if(temlinhas) {
                r=WSReciboCliente(formbase, strFilename, bmsg, MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, MainMod.Vendedor);
            }
            if(r<=0) {
                ret = false;
            } else {
                ret = true;
            }
        } catch(Exception e) {
        }
        return ret;
    }

    /**
     * Formats with String.valueOf, whose output is the same in every locale: 12.5 gives "12.5", 3
     * gives "3.0", and values of ten million or more switch to exponent form such as "1.0E7".
     */
    String MudaPonto(double Valor) {
        return String.valueOf(Valor).replace(",",".");
    }

    /**
     * Posts an order message to the EncomendaVend operation and returns the service's integer
     * reply. On any failure, whether transport, SOAP fault or a reply that Integer.valueOf can't
     * parse, it queues an alert with the exception message on the UI thread and returns 0 at once,
     * without waiting for the alert.
     */
    private int WSEncomendaVend(Activity formbase,String filename, byte[] buffer,String VendedorECN,String FornecedorECN,String Vendedor){

        final String SOAP_ACTION = "http://tempuri.org/EncomendaVend";
        final String OPERATION_NAME = "EncomendaVend";
        final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        final String SOAP_ADDRESS = "https://ws.vendor.example/ecnservice.asmx";

        int ret = 0;

        // Create request
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        // Property which holds input parameters
        PropertyInfo pi = new PropertyInfo();
        // Properties are added in the order rapid, filename, amsg, codecnvend, codfor, utiliz,
        // under the parameter names the operation receives.
        pi.setName ("rapid");
        pi.setValue(RAPID_ID);
        request.addProperty(pi);

        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName ("filename");
        pi1.setValue (filename);
        request.addProperty(pi1);

        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName ("amsg");
        // The raw message bytes; the MarshalBase64 registered below lets ksoap2 send them as
        // base64 text.
        pi2.setValue (buffer);
        request.addProperty(pi2);

        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName ("codecnvend");
        pi3.setValue (VendedorECN);
        request.addProperty(pi3);

        PropertyInfo pi4 = new PropertyInfo();
        pi4.setName ("codfor");
        pi4.setValue (FornecedorECN);
        request.addProperty(pi4);

        PropertyInfo pi5 = new PropertyInfo();
        pi5.setName ("utiliz");
        pi5.setValue (Vendedor);
        request.addProperty(pi5);

        // Create envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        // dotNet makes ksoap2 write the parameters in the namespace-qualified form that .NET ASMX
        // services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        //Create HTTP call object
        HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS,600000);

        try {
            MarshalBase64 marchal = new MarshalBase64();
            // Registers the base64 marshaller on this envelope; without it the byte[] amsg value
            // can't be serialized and the call fails.
            marchal.register(envelope);

            httpTransport.call(SOAP_ACTION, envelope);
            // A reply of "1" becomes 1; a non-numeric reply throws NumberFormatException, which
            // lands in the catch and leaves 0.
            ret = Integer.valueOf(envelope.getResponse().toString());
        } catch (final Exception exception) {
            // The alert is posted to the UI thread because this method runs on a worker thread;
            // exception is final so the Runnable can capture it.
            formbase.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Alert al=new Alert(formbase.getApplicationContext());
                    al.ShowInfoAlert("Atenção!",exception.getMessage(),"OK").show();
                }
            });
        }

        return ret;

    }

    /**
     * Same request shape and failure handling as the order sender, aimed at the ReciboCliente
     * operation: 0 on any failure, otherwise the integer the service returns.
     */
    private int WSReciboCliente(Activity formbase,String filename, byte[] buffer,String VendedorECN,String FornecedorECN,String Vendedor){

        final String SOAP_ACTION = "http://tempuri.org/ReciboCliente";
        final String OPERATION_NAME = "ReciboCliente";
        final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        final String SOAP_ADDRESS = "https://ws.vendor.example/ecnservice.asmx";

        int ret = 0;

        // Create request
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        // Property which holds input parameters
        PropertyInfo pi = new PropertyInfo();
        pi.setName ("rapid");
        pi.setValue(RAPID_ID);
        request.addProperty(pi);

        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName ("filename");
        pi1.setValue (filename);
        request.addProperty(pi1);

        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName ("amsg");
        pi2.setValue (buffer);
        request.addProperty(pi2);

        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName ("codecnvend");
        pi3.setValue (VendedorECN);
        request.addProperty(pi3);

        PropertyInfo pi4 = new PropertyInfo();
        pi4.setName ("codfor");
        pi4.setValue (FornecedorECN);
        request.addProperty(pi4);

        PropertyInfo pi5 = new PropertyInfo();
        pi5.setName ("utiliz");
        pi5.setValue (Vendedor);
        request.addProperty(pi5);

        // Create envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        //Create HTTP call object
        HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS,600000);

        try {
            MarshalBase64 marchal = new MarshalBase64();
            marchal.register(envelope);

            httpTransport.call(SOAP_ACTION, envelope);
            ret = Integer.valueOf(envelope.getResponse().toString());
        } catch (final Exception exception) {
            // The alert is only queued, and the method returns 0 before the user sees it.
            formbase.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Alert al=new Alert(formbase.getApplicationContext());
                    al.ShowInfoAlert("Atenção!",exception.getMessage(),"OK").show();
                }
            });
        }

        return ret;

    }

    /**
     * Same six-parameter request for the VisitasClientesPDA operation; on failure it shows the
     * exception message in an alert and returns 0.
     */
    private int WSVisitaCliente(Activity formbase,String filename, byte[] buffer,String VendedorECN,String FornecedorECN,String Vendedor){

        final String SOAP_ACTION = "http://tempuri.org/VisitasClientesPDA";
        final String OPERATION_NAME = "VisitasClientesPDA";
        final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        final String SOAP_ADDRESS = "https://ws.vendor.example/ecnservice.asmx";

        int ret = 0;

        // Create request
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        // Property which holds input parameters
        PropertyInfo pi = new PropertyInfo();
        pi.setName ("rapid");
        pi.setValue(RAPID_ID);
        request.addProperty(pi);

        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName ("filename");
        pi1.setValue (filename);
        request.addProperty(pi1);

        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName ("amsg");
        pi2.setValue (buffer);
        request.addProperty(pi2);

        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName ("codecnvend");
        pi3.setValue (VendedorECN);
        request.addProperty(pi3);

        PropertyInfo pi4 = new PropertyInfo();
        pi4.setName ("codfor");
        pi4.setValue (FornecedorECN);
        request.addProperty(pi4);

        PropertyInfo pi5 = new PropertyInfo();
        pi5.setName ("utiliz");
        pi5.setValue (Vendedor);
        request.addProperty(pi5);

        // Create envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        //Create HTTP call object
        HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS,600000);

        try {
            MarshalBase64 marchal = new MarshalBase64();
            marchal.register(envelope);

            httpTransport.call(SOAP_ACTION, envelope);
            ret = Integer.valueOf(envelope.getResponse().toString());
        } catch (final Exception exception) {
            formbase.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Alert al=new Alert(formbase.getApplicationContext());
                    al.ShowInfoAlert("Atenção!",exception.getMessage(),"OK").show();
                }
            });
        }

        return ret;

    }

    /**
     * Same six-parameter request for the PrecosConcorrencia operation, with the same 0-on-failure
     * result, which ProcessaPrecosConcorrencia reads as false.
     */
    private int WSPrecosConcorrencia(Activity formbase,String filename, byte[] buffer,String VendedorECN,String FornecedorECN,String Vendedor){

        final String SOAP_ACTION = "http://tempuri.org/PrecosConcorrencia";
        final String OPERATION_NAME = "PrecosConcorrencia";
        final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        final String SOAP_ADDRESS = "https://ws.vendor.example/ecnservice.asmx";

        int ret = 0;

        // Create request
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        // Property which holds input parameters
        PropertyInfo pi = new PropertyInfo();
        pi.setName ("rapid");
        pi.setValue(RAPID_ID);
        request.addProperty(pi);

        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName ("filename");
        pi1.setValue (filename);
        request.addProperty(pi1);

        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName ("amsg");
        pi2.setValue (buffer);
        request.addProperty(pi2);

        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName ("codecnvend");
        pi3.setValue (VendedorECN);
        request.addProperty(pi3);

        PropertyInfo pi4 = new PropertyInfo();
        pi4.setName ("codfor");
        pi4.setValue (FornecedorECN);
        request.addProperty(pi4);

        PropertyInfo pi5 = new PropertyInfo();
        pi5.setName ("utiliz");
        pi5.setValue (Vendedor);
        request.addProperty(pi5);

        // Create envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        //Create HTTP call object
        HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS,600000);

        try {
            MarshalBase64 marchal = new MarshalBase64();
            marchal.register(envelope);

            httpTransport.call(SOAP_ACTION, envelope);
            ret = Integer.valueOf(envelope.getResponse().toString());
        } catch (final Exception exception) {
            formbase.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Alert al=new Alert(formbase.getApplicationContext());
                    al.ShowInfoAlert("Atenção!",exception.getMessage(),"OK").show();
                }
            });
        }

        return ret;

    }

    /**
     * Sends an update request with codes and user supplied by the caller, using the same six
     * parameters as the senders above. It needs no Activity because failures are only printed as a
     * stack trace. The reply is turned into an int through Funcoes.ParseInt rather than
     * Integer.valueOf.
     */
    int WS_PedidoActualizacaoPDA(String filename,byte[] msg,String CodEcnVend,String CodFor, String Utilizador){

        // Defaults to -1, not 0 as in the private senders, so a failed call comes back negative.
        int ret=-1;
        final String SOAP_ACTION = "http://tempuri.org/PedidoActualizacaoPDA";
        final String OPERATION_NAME = "PedidoActualizacaoPDA";
        final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        final String SOAP_ADDRESS = "https://ws.vendor.example/ECNService.asmx";
        String value;
        // Create request
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        // Property which holds input parameters
        PropertyInfo pi = new PropertyInfo();
        pi.setName ("rapid");
        pi.setValue(RAPID_ID);
        request.addProperty(pi);

        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName ("filename");
        pi1.setValue (filename);
        request.addProperty(pi1);

        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName ("amsg");
        pi2.setValue (msg);
        request.addProperty(pi2);

        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName ("codecnvend");
        pi3.setValue (CodEcnVend);
        request.addProperty(pi3);

        PropertyInfo pi4 = new PropertyInfo();
        pi4.setName ("codfor");
        pi4.setValue (CodFor);
        request.addProperty(pi4);

        PropertyInfo pi5 = new PropertyInfo();
        pi5.setName ("utiliz");
        pi5.setValue (Utilizador);
        request.addProperty(pi5);

        // Create envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        // Set output SOAP object
        envelope.setOutputSoapObject(request);
        //Create HTTP call object
        HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS,600000);
        try {

            // Registered because msg is a byte[], as in the private senders.
            MarshalBase64 marchal=new MarshalBase64();
            marchal.register(envelope);
            httpTransport.call(SOAP_ACTION, envelope);
            value=envelope.getResponse().toString();
            ret= Funcoes.ParseInt(value);
        } catch (Exception exception) {

            exception.printStackTrace();


        }

        return ret;
    }

    /**
     * Asks TabelasPDA for data for a vendor and supplier code and returns the reply after
     * Funcoes.getKSoapStringResult. No base64 marshaller is registered, since every parameter here
     * is an int or a String.
     */
    String WS_TabelasPDA(String CodEcnVend,String codFor){
        final String SOAP_ACTION = "http://tempuri.org/TabelasPDA";
        final String OPERATION_NAME = "TabelasPDA";
        final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        final String SOAP_ADDRESS = "https://ws.vendor.example/ECNService.asmx";
        String value;
        // Create request
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        // Property which holds input parameters
        PropertyInfo pi = new PropertyInfo();
        pi.setName ("rapid");
        pi.setValue(RAPID_ID);
        request.addProperty(pi);

        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName ("codecnvend");
        pi1.setValue (CodEcnVend);
        request.addProperty(pi1);

        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName ("codfor");
        pi2.setValue (codFor);
        request.addProperty(pi2);

        // Create envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        // Set output SOAP object
        envelope.setOutputSoapObject(request);
        //Create HTTP call object
        HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS,600000);
        try {

            httpTransport.call(SOAP_ACTION, envelope);
            value=envelope.getResponse().toString();
            value=Funcoes.getKSoapStringResult(value);
            return value;
        } catch (Exception exception) {
            // On failure the exception message comes back through the same String return as real
            // data, and it can be null, so the return type alone doesn't tell a caller which case
            // occurred.
            return exception.getMessage();

        }


    }

    /**
     * Calls verinternet with an empty request, carrying no codes and no RAPID_ID, and returns the
     * reply parsed by Funcoes.ParseInt, or -1 if the call throws.
     */
    int WS_VerInternet() {

        int ret=-1;
        final String SOAP_ACTION = "http://tempuri.org/verinternet";
        final String OPERATION_NAME = "verinternet";
        final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        final String SOAP_ADDRESS = "https://ws.vendor.example/ECNService.asmx";

        // Create request
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

        // Create envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        // Set output SOAP object
        envelope.setOutputSoapObject(request);
        //Create HTTP call object
        HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS,600000);
        try {

            httpTransport.call(SOAP_ACTION, envelope);
            String value=envelope.getResponse().toString();
            ret= Funcoes.ParseInt(value);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return ret;

    }

    /**
     * Calls TestaUltimaTransaccaoMSG with vendor and supplier codes and the transaction code sent
     * as transteste. It returns the reply text after getKSoapStringResult or, on failure, the
     * exception message.
     */
    String WS_TestaUltimaTransaccaoMSG(String CodEcnVend,String CodFor,String Transaccao){

        final String SOAP_ACTION = "http://tempuri.org/TestaUltimaTransaccaoMSG";
        final String OPERATION_NAME = "TestaUltimaTransaccaoMSG";
        final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        final String SOAP_ADDRESS = "https://ws.vendor.example/ECNService.asmx";
        String value;
        // Create request
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        // Property which holds input parameters
        PropertyInfo pi = new PropertyInfo();
        pi.setName ("rapid");
        pi.setValue(RAPID_ID);
        request.addProperty(pi);

        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName ("codecnvend");
        pi1.setValue (CodEcnVend);
        request.addProperty(pi1);

        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName ("codfor");
        pi2.setValue (CodFor);
        request.addProperty(pi2);

        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName ("transteste");
        pi3.setValue (Transaccao);
        request.addProperty(pi3);

        // Create envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        // Set output SOAP object
        envelope.setOutputSoapObject(request);
        //Create HTTP call object
        HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS,600000);
        try {

            httpTransport.call(SOAP_ACTION, envelope);
            value=envelope.getResponse().toString();
            value=Funcoes.getKSoapStringResult(value);
            return value;
        } catch (Exception exception) {
            return exception.getMessage();
        }
    }

    /**
     * Same request as WS_TestaUltimaTransaccaoMSG, sent to TestaUltimaTransaccao, but the reply is
     * read as a boolean.
     */
    boolean WS_TestaUltimaTransaccao(String CodEcnVendedor,String CodFor, String Transaccao){

        final String SOAP_ACTION = "http://tempuri.org/TestaUltimaTransaccao";
        final String OPERATION_NAME = "TestaUltimaTransaccao";
        final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        final String SOAP_ADDRESS = "https://ws.vendor.example/ECNService.asmx";
        String value;
        // Create request
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        // Property which holds input parameters
        PropertyInfo pi = new PropertyInfo();
        pi.setName ("rapid");
        pi.setValue(RAPID_ID);
        request.addProperty(pi);

        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName("codecnvend");
        pi1.setValue(CodEcnVendedor);
        request.addProperty(pi1);

        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName ("codfor");
        pi2.setValue (CodFor);
        request.addProperty(pi2);

        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName ("transteste");
        pi3.setValue (Transaccao);
        request.addProperty(pi3);

        // Create envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        // Set output SOAP object
        envelope.setOutputSoapObject(request);
        //Create HTTP call object
        HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS,600000);
        try {

            httpTransport.call(SOAP_ACTION, envelope);
            value=envelope.getResponse().toString();
            value=Funcoes.getKSoapStringResult(value);
            // Boolean.parseBoolean is true only for "true" in any letter case; "1", "yes" or an
            // empty reply all give false, the same result as a failed call.
            return Boolean.parseBoolean(value);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Asks TabelasPDACheck for a date-time for the given codes and parses the text reply with
     * Funcoes.getDateFromXMLDateTime.
     */
    GregorianCalendar WS_TabelasPDACheck(String CodEcnVend,String CodFor){

        GregorianCalendar ret;
        final String SOAP_ACTION = "http://tempuri.org/TabelasPDACheck";
        final String OPERATION_NAME = "TabelasPDACheck";
        final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
        final String SOAP_ADDRESS = "https://ws.vendor.example/ECNService.asmx";
        String retorno;
        // GregorianCalendar months start at 0, so this is 1 January 1900; it is returned unchanged
        // when the call or the parsing throws, so a caller gets this date instead of an exception.
        ret=new GregorianCalendar(1900,0,1);
        // Create request
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
        // Property which holds input parameters
        PropertyInfo pi = new PropertyInfo();
        pi.setName ("rapid");
        pi.setValue(RAPID_ID);
        request.addProperty(pi);

        PropertyInfo pi1 = new PropertyInfo();
        pi1.setName ("codecnvend");
        pi1.setValue (CodEcnVend);
        request.addProperty(pi1);

        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName ("codfor");
        pi2.setValue (CodFor);
        request.addProperty(pi2);

        // Create envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        // Set output SOAP object
        envelope.setOutputSoapObject(request);
        //Create HTTP call object
        HttpTransportSE httpTransport = new HttpTransportSE(SOAP_ADDRESS,600000);
        try {

            httpTransport.call(SOAP_ACTION, envelope);
            retorno=envelope.getResponse().toString();
            retorno=Funcoes.getKSoapStringResult(retorno);
            // ret is replaced only if parsing returns normally; if it throws, the catch returns
            // the 1900 default.
            ret= Funcoes.getDateFromXMLDateTime(retorno);
            return ret;
        } catch (Exception exception) {
            exception.printStackTrace();
            return ret;
        }
    }

}
