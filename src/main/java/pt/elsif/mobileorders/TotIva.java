/*
 * Per-rate bucket that TotaisEncomenda creates, accumulates and rounds.
 */
package pt.elsif.mobileorders;

public class TotIva {
	public String IvaTab = "";
	public double Taxa = 0;
	public double Incidencia = 0;
	public double Desconto = 0;
	public double Valor = 0;

	public TotIva() {
		
	}
}
