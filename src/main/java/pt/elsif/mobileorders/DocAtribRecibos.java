package pt.elsif.mobileorders;

import java.io.Serializable;

/**
 * An open document of the customer (a MovCliente row) and the value of it paid by the receipt
 * being made. Sinal is 1 for a debit and -1 for a credit; Pagamento marks it as part of the
 * receipt.
 */
public class DocAtribRecibos implements Serializable {
    private static final long serialVersionUID = 1L;
    public boolean Pagamento;
    public double Valor;
    public double Saldo;
    public String Tipo;
    public String Numero;
    public String DtVenc;
    public String DtEmi;
    public double TotDoc;
    public String Afecta;
    public int Sinal;
    public long NumRegisto;

    public DocAtribRecibos(boolean i_Pagamento, double i_Valor, double i_Saldo, String i_Tipo, String i_Numero, String i_DtVenc, String i_DtEmi, double i_TotDoc, String i_Afecta, int i_Sinal, long i_NumRegisto) {
        this.Pagamento = i_Pagamento;
        this.Valor = i_Valor;
        this.Saldo = i_Saldo;
        this.Tipo = i_Tipo;
        this.Numero = i_Numero;
        this.DtVenc = i_DtVenc;
        this.DtEmi = i_DtEmi;
        this.TotDoc = i_TotDoc;
        this.Afecta = i_Afecta;
        this.Sinal = i_Sinal;
        this.NumRegisto = i_NumRegisto;
    }
}
