/*
 * Serializable holder for one product line: code, description, quantity, seven prices, three
 * discounts, working prices, status, line note and delivery date, each behind a setter and a
 * getter. Setters store values exactly as passed, with no checks, and the String getters turn a
 * stored null into an empty string so callers need no null tests. Two package-private fields hold
 * unit data used by the forms.
 */
package pt.elsif.mobileorders;

import java.io.Serializable;

public class Produto implements Serializable

{
    /**
     * Fixed stream version id; changing it makes Produto objects serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 2521731383907990226L;

    /**
     * Codigo do Produto
     */
    private String Codigo = "";
    public void setCodigo(String codigo) { this.Codigo = codigo; }
    /**
     * setCodigo accepts null, but the getter then returns an empty string; the other String
     * getters follow the same rule.
     */
    public String getCodigo() { return this.Codigo ==null ? "" : this.Codigo ; }


    /**
     * Descricao do Produto
     */
    private String Descricao = "";
    public void setDescricao(String descricao) { this.Descricao = descricao; }
    public String getDescricao() { return this.Descricao ==null ? "" : this.Descricao ; }


    /**
     * Quantidade
     * */
    private double Quantidade = 0;
    public void setQuantidade(double Quantidade) {
        this.Quantidade = Quantidade;
    }
    public double getQuantidade() { return this.Quantidade; }

    /**
     * PVP1
     * */
    private double PVP1 = 0;
    /**
     * Each price slot is a separate double starting at 0; nothing in this class chooses between
     * them or combines them.
     */
    public void setPVP1(double pvp1) {
        this.PVP1 = pvp1;
    }
    public double getPVP1() { return this.PVP1; }

    /**
     * PVP2
     * */
    private double PVP2 = 0;
    public void setPVP2(double pvp2) {
        this.PVP2 = pvp2;
    }
    public double getPVP2() { return this.PVP2; }


    /**
     * PVP3
     * */
    private double PVP3 = 0;
    public void setPVP3(double pvp3) {
        this.PVP3 = pvp3;
    }
    public double getPVP3() { return this.PVP3; }

    /**
     * PVP4
     * */
    private double PVP4 = 0;
    public void setPVP4(double pvp4) {
        this.PVP4 = pvp4;
    }
    public double getPVP4() { return this.PVP4; }

    /**
     * PVP5
     * */
    private double PVP5 = 0;
    public void setPVP5(double pvp5) {
        this.PVP5 = pvp5;
    }
    public double getPVP5() { return this.PVP5; }

    /**
     * PVP6
     * */
    private double PVP6 = 0;
    public void setPVP6(double pvp6) {
        this.PVP6 = pvp6;
    }
    public double getPVP6() { return this.PVP6; }

    /**
     * PVP7
     * */
    private double PVP7 = 0;
    public void setPVP7(double pvp7) {
        this.PVP7 = pvp7;
    }
    public double getPVP7() { return this.PVP7; }


    /**
     * Desconto 1
     * */
    private double D1 = 0;
    /**
     * Discounts are stored as given, with no range check.
     */
    public void setD1(double Desconto) {
        this.D1 = Desconto;
    }
    public double getD1() { return this.D1; }

    /**
     * Desconto 2
     * */
    private double D2 = 0;
    public void setD2(double Desconto) {
        this.D2 = Desconto;
    }
    public double getD2() { return this.D2; }

    /**
     * Desconto 3
     * */
    private double D3 = 0;
    public void setD3(double Desconto) {
        this.D3 = Desconto;
    }
    public double getD3() { return this.D3; }

    /**
     * Preco temporario das linhas
     * */
    private double tempPreco = 0;
    /**
     * Working line prices are kept apart from the PVP fields, so setting them leaves the stored
     * prices unchanged.
     */
    public void settempPreco(double cPreco) {
        this.tempPreco = cPreco;
    }
    public double gettempPreco() { return this.tempPreco; }

    /**
     * Preco temporario das linhas com imposto
     * */
    private double tempPrecoImposto = 0;
    public void settempPrecoImposto(double cPreco) {
        this.tempPrecoImposto = cPreco;
    }
    public double gettempPrecoImposto() { return this.tempPrecoImposto; }


    /**
     * Situacao das linhas
    */
    private String Situacao = "";
    public void setSituacao(String Sitac) {
        this.Situacao = Sitac;
    }
    public String getSituacao() { return this.Situacao == null ? "" : this.Situacao;}

    /**
     * Obs Linha
    */
    private String ObsLinha = "";
    public void setObsLinha(String Obs) {
        this.ObsLinha = Obs;
    }
    public String getObsLinha() { return this.ObsLinha == null ? "" : this.ObsLinha;}


    /**
     * Data Entrega
     */
    private String DataEntrega = "";
    /**
     * The delivery date is kept as text; no format is checked or parsed here.
     */
    public void setDataEntrega(String datae) { this.DataEntrega = datae; }
    public String getDataEntrega() { return this.DataEntrega ==null ? "" : this.DataEntrega ; }
    // Fim DataEntrega

    /* Variaveis forms */
    String Unidade;
    /**
     * Unidade and UnidadePos have no accessors and are reached directly within the package; they
     * start as null and 0, and Unidade gets no null guard like the other Strings.
     */
    int UnidadePos;
}
