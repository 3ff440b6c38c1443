/*
 * Works out a bonus quantity for a client, product, warehouse, reference date and ordered
 * quantity, leaving it in Bonus and the chosen rule code in CodigoBonus. It first picks a rule
 * from Bonus: an undated rule wins at once, and otherwise each dated rule lying inside the
 * previous pick replaces it, narrowing to the innermost range. It then walks the BonusPatamares
 * tiers for that code. If the database fails to open, Bonus stays 0 and CodigoBonus stays "".
 */
package pt.elsif.mobileorders;

import android.content.Context;
import android.database.Cursor;

public class GetBonus {
	public double Bonus=0;
	public String CodigoBonus="";
	public GetBonus(Context ctx,String db_name,String Cliente,String Produto,String Armazem,String DataREF,double Quantidade)
	{
		double ret=0;
		String strPDataInicial="";
		String strPDataFinal="";
		String strFormula="";
		String strCodigo="";
		
		DB_Empresa db = new DB_Empresa(ctx, db_name);
		try {db.open();}
		catch(Exception e)
		{
			return;
		}
		
		String select="Select * from Bonus ";
		select+=" where Cliente=? and Produto=? and Armazem=?";
		select+=" And ( (DataInicial='' and DataFinal='') or ";
		select+=" (DataInicial<=? and DataFinal>=?))";

		select+=" order by DataInicial,DataFinal";
		
		// Dates are compared as strings, so DataREF must have the same sortable format as the
		// stored dates.
		Cursor cur=db.Database().rawQuery(select, new String[] {Cliente,Produto,Armazem,DataREF,DataREF});
		
		while(cur.moveToNext())
		{
			String dr_di=cur.getString(cur.getColumnIndex("DataInicial"));
			String dr_df=cur.getString(cur.getColumnIndex("DataFinal"));
			
			if(dr_di.equals("") && dr_df.equals(""))
			{
				strCodigo=cur.getString(cur.getColumnIndex("Codigo"));
				if(cur.getString(cur.getColumnIndex("FormulaAcumulativa")).equals("S"))
					strFormula="A";
				if(cur.getString(cur.getColumnIndex("FormulaPatamar")).equals("S"))
					strFormula="P";
				break;
			}
			
			// Fica com o intervalo de datas contido no anterior
			if(!(strPDataInicial.equals("") || strPDataFinal.equals("")))
			{
				// A range that starts no earlier and ends no later than the current pick replaces
				// it; a range that sticks out on either side is skipped.
				if(!(dr_di.compareTo(strPDataInicial)>=0 && dr_df.compareTo(strPDataFinal)<=0))
				{
					continue;
				}
			}
			strCodigo=cur.getString(cur.getColumnIndex("Codigo"));
			strFormula="";
			if(cur.getString(cur.getColumnIndex("FormulaAcumulativa")).equals("S"))
				strFormula="A";
			if(cur.getString(cur.getColumnIndex("FormulaPatamar")).equals("S"))
				strFormula="P";
			strPDataInicial=dr_di;
			strPDataFinal=dr_df;
		}
		cur.close();
		
		// When no rule matched, strCodigo is still "" and is used as the tier code.
		cur=db.Database().rawQuery("Select limiteminimo,limitemaximo,bonusquantidade from BonusPatamares where Codigo=? order by LimiteMinimo,LimiteMaximo", new String[] {strCodigo});
		while(cur.moveToNext())
		{	
			double limiteminimo=cur.getDouble(cur.getColumnIndex("LimiteMinimo"));
			double limitemaximo=cur.getDouble(cur.getColumnIndex("LimiteMaximo"));
			double bonusquantidade=cur.getDouble(cur.getColumnIndex("BonusQuantidade"));
			
			// Accumulative formula: the bonus counts each full multiple of limitemaximo, so
			// quantity 25 with max 10 and bonus 2 gives floor(2.5)*2 = 4. Every row overwrites
			// ret, so the last tier in order decides.
			if(strFormula=="A")
			{
				ret=Math.floor(Quantidade/limitemaximo)*bonusquantidade;
			}
			else
			{
				// Tier formula: a quantity within the inclusive min..max range gets that tier's
				// bonus. With tiers 1–9 → 0 and 10–19 → 1, quantity 12 gives 1.
				if(Quantidade<limiteminimo)
				{
					continue;
				}
				else if (Quantidade>limitemaximo)
				{
					continue;	
				}
				else
				{
					ret=bonusquantidade;
				}
			}
		}
		cur.close();
		cur=null;
		
		db.close();
		Bonus=ret;
		CodigoBonus=strCodigo;
	}
}
