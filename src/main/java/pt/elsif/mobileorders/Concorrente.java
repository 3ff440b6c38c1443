/*
 * Serializable record pairing a register number with a competitor name.
 */
package pt.elsif.mobileorders;

import java.io.Serializable;

public class Concorrente implements Serializable {
	private static final long serialVersionUID = -453791012576444956L;
	int NumRegisto;
	String Concorrente;
	
}
