/*
 * Mutable holder of eight public fields, set all at once by the full constructor or one by one
 * after the empty one.
 */
package pt.elsif.mobileorders;

public class Recibo {
	public String Data = "";
	public String Tipo = "";
	public String Numero = "";
	public double Valor = 0;
	public String Obs = "";
	public long NumRegisto = 0;
	public String EnviadoSQL = "";
	public String EnviadoECN = "";
	
	
	/**
	 * i_Valor is a boxed Double unboxed on assignment, so passing null throws
	 * NullPointerException.
	 */
	public Recibo(String i_Data,String i_Tipo,String i_Numero,Double i_Valor,String i_Obs,long i_NumRegisto,String i_EnviadoSQL,String i_EnviadoECN	){
		this.Data = i_Data;
		this.Tipo = i_Tipo;
		this.Numero = i_Numero;
		this.Valor = i_Valor;
		this.Obs = i_Obs;
		this.NumRegisto = i_NumRegisto;
		this.EnviadoSQL = i_EnviadoSQL;
		this.EnviadoECN = i_EnviadoECN;
	}
	
	
	public Recibo(){
		
	}
	
	
	
	
}
