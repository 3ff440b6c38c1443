package pt.elsif.mobileorders;

import java.io.Serializable;

/**
 * One order line (a Movimentos row), passed between the order screens in Intents and Bundles.
 * ColPos is the line's position in the calling list, Select marks the highlighted line (1).
 */
public class EncomendaLinha implements Serializable {
    private static final long serialVersionUID = 1L;
    public int NumRegisto = 0;
    public String Cliente = "";
    public String Produto = "";
    public String ProdutoDescricao = "";
    public String Data = "";
    public String Hora = "";
    public double Quantidade = 0;
    public double Preco = 0;
    public double PrecoImposto = 0;
    public double Desconto1 = 0;
    public double Desconto2 = 0;
    public double Desconto3 = 0;
    public String Promo = "";
    public String Promocao = "";
    public String Obs = "";
    public String ObsGeral = "";
    public String EnviadoECN = "";
    public String Unidade = "";
    public int UnidadePos = 0;
    public String DataEntrega = "";
    public int Proveniencia = 0;
    public int ColPos = 0;
    public int Select = 0;
}
