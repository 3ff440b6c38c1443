package pt.elsif.mobileorders;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A customer's order: its lines, looked up by product code.
 */
public class Encomenda implements Serializable {
    private static final long serialVersionUID = 1L;
    public ArrayList<EncomendaLinha> Linhas = new ArrayList<EncomendaLinha>();

    public void add(EncomendaLinha linha) {
        Linhas.add(linha);
    }

    /**
     * The first line of the product, or null when the product is not in the order.
     */
    public EncomendaLinha Find(String produto) {
        for (EncomendaLinha linha : Linhas) {
            if (produto.equals(linha.Produto)) return linha;
        }
        return null;
    }
}
