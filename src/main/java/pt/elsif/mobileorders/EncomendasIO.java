/*
 * Keeps each client's unsent order lines in the Movimentos table of the company database, with one
 * row per client and product while EnviadoECN is 'N'. Every method opens its own DB_Empresa, runs
 * a count, insert, update or delete and closes it again, so calls share nothing but the context.
 * ActualizaEncomenda and ActualizaEncomendaManual insert a row when the pair has no unsent line
 * and update it otherwise, returning 1 when a zero quantity deleted the line. The other Actualiza
 * methods touch only unsent rows. LoadEncomenda reads every row of a client, sent or not, into an
 * Encomenda.
 */
package pt.elsif.mobileorders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

public class EncomendasIO {
	/**
	 * Context used to open the company database on every call.
	 */
	Context ctx;
	public EncomendasIO(Context Ctx) {ctx=Ctx;}

	/**
	 * Sets the quantity on the client's unsent line for the product, pricing a new line from
	 * VerTabDescontos. Returns 1 when quantidade is 0 and the line was removed, and 0 otherwise,
	 * including when an SQLException was caught.
	 */
	public int ActualizaEncomenda(String cliente,String produto,double quantidade)
	{
		int ret=0;
        // Date and time are read once, so the inserted row and the discount lookup use the same
        // day.
        String data=Funcoes.getCurrentDateAMD();
        String hora=Funcoes.getCurrentTime();

		try
		{
			int totMov=0;

			DB_Empresa db = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
        	db.open();

        	String[] params={cliente,produto};

        	StringBuilder sql=new StringBuilder();
        	// Only unsent rows are counted, so a product already sent starts a new line and the
        	// sent one is left as it is.
        	sql.append("Select COUNT(*) as Conta from Movimentos Where EnviadoECN='N' ");
        	sql.append("and Cliente=? and Produto=? ");
        	Cursor c=db.Database().rawQuery(sql.toString(), params);
        	if(c!=null)
        	{
        		c.moveToFirst();
        		totMov=c.getInt(c.getColumnIndex("Conta"));
        	}
        	c.close();
        	if(totMov==0)	//Não encontrou um movimento ainda não enviado				
  			{
				// Price, the three discounts and the promotion are looked up for client, product,
				// configured warehouse and today's date; they are used only when a row is
				// inserted.
				VerTabDescontos vtabdes=new VerTabDescontos(ctx,MainMod.DB_EmpresaName,cliente,produto,MainMod.Config_Armazem,data);

				ContentValues cv = new ContentValues();
				cv.put("enviadoecn", "N");
				cv.put("proveniencia", "E");
		        cv.put("cliente",cliente.trim());
		        cv.put("produto",produto.trim());
				cv.put("data", data);
				cv.put("hora", hora);
				cv.put("quantidade",quantidade);
				cv.put("preco",vtabdes.Preco);
				cv.put("desconto1",vtabdes.Desc1);
				cv.put("desconto2",vtabdes.Desc2);
				cv.put("desconto3",vtabdes.Desc3);
				cv.put("promo",vtabdes.Encontrou);
				cv.put("promocao",vtabdes.PrecoValor);
				db.Insert("Movimentos", cv);
			}
       	 	else	
       	 	{
       	 		String[] params1={cliente,produto};
       	 		// Only the quantity of the unsent line changes, so the price and discounts stay as
       	 		// they were at insert.
       	 		ContentValues cv = new ContentValues();
       	 		cv.put("quantidade",quantidade);
				db.Database().update("Movimentos",cv, "enviadoecn='N' and cliente=? and produto=?", params1);
       	 	}
			
			StringBuilder sql1 = new StringBuilder();
			// Zero means delete: the row just inserted or updated with 0 is removed. This delete
			// has no EnviadoECN filter, so every zero-quantity row of the pair goes, sent or not.
			if(quantidade==0)
             {
            	 ret=1;
				 sql1.append("Delete from Movimentos Where Cliente=? and Produto=? and Quantidade=0;");
				 db.Database().execSQL(sql1.toString(),new String[] { cliente,produto });
             }
			
			db.close();
		}
		catch(SQLException e) {e.printStackTrace();}

		return ret;
	}
	
	/**
	 * Like ActualizaEncomenda, but the caller supplies price and discounts, which are also written
	 * on update; only the promotion fields come from VerTabDescontos, on insert. A zero quantity
	 * deletes the unsent line directly and returns 1.
	 */
	public int ActualizaEncomendaManual(String cliente,String produto,double quantidade,double preco,double desconto1,double desconto2,double desconto3)
	{
		int ret=0;
		int contagem=0;
		DB_Empresa db = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
		try
		{
    		db.open();
    		
    		// The "N" is bound as a parameter, and the same array serves the count, the update and
    		// the delete.
    		String[] params1={"N",cliente,produto};
    		
    		if(quantidade!=0)
    		{
    			Cursor cur=db.Database().rawQuery("Select Count(NumRegisto) as Contagem from Movimentos Where enviadoecn=? and cliente=? and produto=?", params1);
				// COUNT always yields one row, and moveToNext on a fresh cursor moves onto it.
				if (cur.moveToNext()) 
				{
					contagem=cur.getInt(cur.getColumnIndex("Contagem"));
				}
				cur.close();
				
				ContentValues cv = new ContentValues();
				cv.put("quantidade",quantidade);
				cv.put("preco",preco);
				cv.put("desconto1",desconto1);
				cv.put("desconto2",desconto2);
				cv.put("desconto3",desconto3);
				
				if(contagem==0)
				{
					// Only promo and promocao are taken from this lookup; preco and the discounts
					// stay as passed in.
					VerTabDescontos vtabdes=new VerTabDescontos(ctx,MainMod.DB_EmpresaName,cliente,produto,MainMod.Config_Armazem,Funcoes.getCurrentDateAMD());
					cv.put("enviadoecn","N");
					cv.put("proveniencia","E");
					cv.put("cliente",cliente.trim());
					cv.put("produto",produto.trim());
					cv.put("data", Funcoes.getCurrentDateAMD());
					cv.put("hora", Funcoes.getCurrentTime());
					cv.put("promo", vtabdes.Encontrou);
					cv.put("promocao", vtabdes.PrecoValor);
					db.Database().insert("Movimentos", null, cv);
				}
				else
				{
					db.Database().update("Movimentos", cv, "enviadoecn=? and cliente=? and produto=?", params1);
				}
    		}
    		else
    		{
    			db.Database().execSQL("Delete from Movimentos Where enviadoecn=? and cliente=? and produto=?", params1);
    			ret=1;
    		}
    		db.close();
		}
		catch(SQLException e) {e.printStackTrace();}
		return ret;
	}
	
	/**
	 * Sets the line note on the unsent row of the pair; with no unsent row the update changes
	 * nothing.
	 */
	public void ActualizaOBSEncomenda(String cliente,String produto,String obs)
	{
		DB_Empresa db = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
		try
		{
    		db.open();

    		String[] params1={"N",cliente,produto};
    		
    		ContentValues cv = new ContentValues();
    		cv.put("obs", obs);
    		db.Database().update("Movimentos", cv, "enviadoecn=? and cliente=? and produto=?", params1);
    		db.close();
		}
		catch(SQLException e) {e.printStackTrace();}
	}
	
	/**
	 * Stores the unit text together with its integer position on the unsent line of the pair.
	 */
	public void ActualizaUNIEncomenda(String cliente,String produto,int unidadepos,String unidade)
	{
		DB_Empresa db = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
		try
		{
    		db.open();
    		
    		String[] params1={"N",cliente,produto};
    		
    		ContentValues cv = new ContentValues();
    		cv.put("unidade", unidade);
    		cv.put("unidadepos", unidadepos);
    		db.Database().update("Movimentos", cv, "enviadoecn=? and cliente=? and produto=?", params1);
    		db.close();
		}
		catch(SQLException e) {e.printStackTrace();}
	}
	
	/**
	 * op chooses the scope. "1" changes only this product's unsent line, "V" changes the client's
	 * unsent lines that still have no delivery date, and "T" overwrites every unsent line of the
	 * client. Any other op opens and closes the database without updating.
	 */
	public void ActualizaDataEntregaEncomenda(String cliente,String produto,String dataentrega,String op)
	{
		DB_Empresa db = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
		try
		{
    		db.open();
    		
    		ContentValues cv = new ContentValues();
    		cv.put("dataentrega", dataentrega);
    		// A null op throws NullPointerException, which the SQLException catch does not stop.
    		if(op.equals("1"))
    		{
    			String[] params1={"N",cliente,produto};
    			db.Database().update("Movimentos", cv, "enviadoecn=? and cliente=? and produto=?", params1);
    		}
    		else if(op.equals("V"))
    		{
    			String[] params1={"N",cliente};
    			db.Database().update("Movimentos", cv, "enviadoecn=? and cliente=? and dataentrega is null", params1);
    		}
    		else if(op.equals("T"))
    		{
    			String[] params1={"N",cliente};
    			db.Database().update("Movimentos", cv, "enviadoecn=? and cliente=? ", params1);
    		}
    		db.close();
		}
		catch(SQLException e) {e.printStackTrace();}
	}
	
	/**
	 * The general note is copied onto every unsent line of the client, so each line carries the
	 * same obsgeral.
	 */
	public void ActualizaOBSGeralEncomenda(String cliente,String obs)
	{
		DB_Empresa db = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
		try
		{
    		db.open();
    		
    		ContentValues cv = new ContentValues();
    		cv.put("obsgeral", obs);

    		String[] params1={"N",cliente};
    		db.Database().update("Movimentos", cv, "enviadoecn=? and cliente=? ", params1);
    		db.close();
		}
		catch(SQLException e) {e.printStackTrace();}
	}
	
	/**
	 * Returns all rows of the client, sent and unsent, in query order, or an empty Encomenda when
	 * there are none. There is no try block, so an SQLException reaches the caller.
	 */
	public Encomenda LoadEncomenda(String cliente)
	{
		Encomenda enc=new Encomenda();
		DB_Empresa db = new DB_Empresa(ctx,MainMod.DB_EmpresaName);
        db.open();
        
        String[] params = {cliente};
        
        String sql="Select * from Movimentos Where Cliente=?";
        Cursor c=db.Database().rawQuery(sql, params);
        // The count check is needed because the do/while reads the first row before it calls
        // moveToNext.
        if(c!=null && c.getCount()>0)
        {
        	c.moveToFirst();
        	do
        	{
        		EncomendaLinha linha=new EncomendaLinha();
        		linha.Cliente=c.getString(c.getColumnIndex("Cliente"));
        		linha.Produto=c.getString(c.getColumnIndex("Produto"));
        		linha.Data=c.getString(c.getColumnIndex("Data"));
        		linha.Hora=c.getString(c.getColumnIndex("Hora"));
        		linha.Quantidade=c.getDouble(c.getColumnIndex("Quantidade"));
        		linha.Preco=c.getDouble(c.getColumnIndex("Preco"));
        		linha.Desconto1=c.getDouble(c.getColumnIndex("Desconto1"));
        		linha.Desconto2=c.getDouble(c.getColumnIndex("Desconto2"));
        		linha.Desconto3=c.getDouble(c.getColumnIndex("Desconto3"));
        		linha.Promo=c.getString(c.getColumnIndex("Promo"));
        		linha.Obs=c.getString(c.getColumnIndex("Obs"));
        		linha.ObsGeral=c.getString(c.getColumnIndex("ObsGeral"));
        		linha.EnviadoECN=c.getString(c.getColumnIndex("EnviadoECN"));
        		linha.UnidadePos=c.getInt(c.getColumnIndex("UnidadePos"));
        		linha.Unidade=c.getString(c.getColumnIndex("Unidade"));
        		linha.DataEntrega=c.getString(c.getColumnIndex("DataEntrega"));
        		linha.Promocao=c.getString(c.getColumnIndex("Promocao"));
        		enc.add(linha);        		
        	}
        	while(c.moveToNext());
        }
        c.close();
        db.close();

        return enc;
	}
}
