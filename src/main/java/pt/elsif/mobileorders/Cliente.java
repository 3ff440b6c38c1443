/*
 * Holds one client's details and three discounts as a Serializable value, and checks the local
 * company database for movements recorded for that client.
 */
package pt.elsif.mobileorders;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class Cliente implements Serializable {
	private static final long serialVersionUID = 8509652574992301984L;
	public int NumRegisto;
	public String Codigo;
	public String Descricao;
	public String Morada;
	public String Localidade;
	public String Precario;
	public double Desconto1;
	public double Desconto2;
	public double Desconto3;
	
	/**
	 * Starts every text field as an empty string and every number at zero.
	 */
	public Cliente() {
		Codigo = "";
		Descricao = "";
		Morada = "";
		NumRegisto = 0;
		Precario = "";
		Desconto1 = 0;
		Desconto2 = 0;
		Desconto3 = 0;
		Localidade = "";
	}
	
	/*
	 * Verifica se existe encomendas deste cliente associadas a este dispositivo
	 */
	public boolean TemEncomenda(Context ctx) {
		// Opens the company database and looks for any Movimentos row whose Cliente equals Codigo,
		// returning true when one exists. Codigo must not be null, because it is bound as a query
		// argument.
		boolean ret = false;
		DB_Empresa db = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
		db.open();
		Cursor c = db.Database().rawQuery("Select NumRegisto from Movimentos Where Cliente=?", new String[] {this.Codigo} );
		if (c!=null) {
			if (c.moveToFirst()) {
				ret = true;
			}
			c.close();
		}
		db.close();
		return ret;
	}
	
	public void setNumRegisto(int a) { NumRegisto = a; }
	public int getNumRegisto() { return NumRegisto; }
	public void setCodigo(String a) { Codigo = a; }
	/**
	 * The string getters return an empty string for a null field, except getLocalidade, which
	 * returns Localidade as stored.
	 */
	public String getCodigo() { return Codigo==null?"":Codigo; }
	public void setDescricao(String a) { Descricao = a; }
	public String getDescricao() { return Descricao==null?"":Descricao; }
	public void setMorada(String a) { Morada = a; }
	public String getMorada() { return Morada==null?"":Morada; }
	public void setPrecario(String a) { Precario = a; }
	public String getPrecario() { return Precario==null?"":Precario; }
	public void setDesconto1(double a) { this.Desconto1 = a; }
	public double getDesconto1() { return this.Desconto1; }
	public void setDesconto2(double a) { this.Desconto2 = a; }
	public double getDesconto2() { return this.Desconto2; }
	public void setDesconto3(double a) { this.Desconto3 = a; }
	public double getDesconto3() { return this.Desconto3; }
	public void setLocalidade(String a) { this.Localidade = a; }
	public String getLocalidade() { return this.Localidade; }
}
