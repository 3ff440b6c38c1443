/*
 * Holds a record number paired with a note's text, accessed directly.
 */
package pt.elsif.mobileorders;

/**
 * Observacao Encomendas
 */
public class Observacao
{
    int NumRegisto;
    public String Observacao;

}
