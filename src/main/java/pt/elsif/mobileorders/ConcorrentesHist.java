/*
 * Serializable record of a competitor's price for a product, with date, notes and GUID.
 */
package pt.elsif.mobileorders;

import java.io.Serializable;

public class ConcorrentesHist implements Serializable {
	private static final long serialVersionUID = -1714509217966092976L;
	int NumRegisto;
	String Data;
	String Produto;
	String ProdutoDescricao;
	String Concorrente;
	String EnviadoECN;
	double PReco;
	String Observa;
	String GUID;
	
}
