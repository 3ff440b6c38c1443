/*
 * Computes totals for one client's movement rows entirely in the constructor. Each row is joined
 * to its product, priced net of VAT and discounted in cascade, then gets its per-unit extra tax
 * and its VAT. Each line feeds the public totals and a per-rate map. Once the client's FormulaIVA
 * is read, a value of 1 replaces the summed per-line VAT with VAT recalculated on each rate's
 * total base. Every stage is rounded through MainMod.Arredonda_Valores with a different last
 * argument.
 */
package pt.elsif.mobileorders;

import android.content.Context;
import android.database.Cursor;

import java.util.LinkedHashMap;

public class TotaisEncomenda {

    public double  TotalIliq=0.0;
    public double  TotalIva=0.0;
    public double  TotalDescontos=0.0;
    public double  TotalGeral=0.0;

    public TotaisEncomenda(Context ctx,String db_name,String Cliente) {
        DB_Empresa db;
        Cursor cur,curcli;
        double TotalImposto;
        double iliqlin;
        double valoriva;
        double descontoTot;
        double d1v,d2v,d3v;
        double qty;
        double preco;
        double d1,d2,d3;
        double taxaiva;
        double ValorImposto;
        String ivaincluido;
        String ivatab;



        TotalIliq=0;
        TotalIva=0;
        TotalDescontos=0;
        TotalGeral=0;

        // The database must be open for both queries and is closed only after FormulaIVA has been
        // read.
        db = new DB_Empresa(ctx,db_name);
        db.open();

        LinkedHashMap<String,TotIva> dicIvas = new  LinkedHashMap<String,TotIva>();

        cur = db.Database().rawQuery("" +
                "Select Movimentos.*,Produtos.ValorImposto,Produtos.Descricao as produtoNome, Produtos.IvaIncluido, Produtos.TaxaIva from Movimentos " +
                "inner join produtos on produtos.codigo=movimentos.produto " +
                "Where movimentos.cliente=?",new String[]{Cliente});
        while (cur.moveToNext()){
            qty = cur.getDouble(cur.getColumnIndex("Quantidade"));
            preco = cur.getDouble(cur.getColumnIndex("Preco"));
            d1 = cur.getDouble(cur.getColumnIndex("Desconto1"));
            d2 = cur.getDouble(cur.getColumnIndex("Desconto2"));
            d3 = cur.getDouble(cur.getColumnIndex("Desconto3"));
            taxaiva = cur.getDouble(cur.getColumnIndex("TaxaIva"));
            ValorImposto = cur.getDouble(cur.getColumnIndex("ValorImposto"));
            ivaincluido = cur.getString(cur.getColumnIndex("IvaIncluido"));
            // Prices that include VAT are first reduced to net; e.g. 12.30 at 23% becomes
            // 12.30/1.23 = 10.00 before price-decimals rounding.
            if ("S".equals(ivaincluido)){
                preco =  (preco / (1+taxaiva/100)) ;
                preco = Funcoes.Arredonda(preco,MainMod.Config_DecimaisPreco);
            }
            //=====================================================
            // Totalizar o Imposto
            //-------------------------
            TotalImposto = qty * ValorImposto;

            iliqlin= preco * qty;
            iliqlin = MainMod.Arredonda_Valores(ctx,"C",Cliente,iliqlin,4);
            //=====================================================
            // Totalizar os Descontos
            //-------------------------
            d1v = iliqlin * (d1/100);
            d1v = Funcoes.Arredonda(d1v,4);
            // Discounts cascade: d2 applies to what remains after d1, and d3 to what remains after
            // both; e.g. 100 with 10% and 5% gives 10 + 4.50 = 14.50, not 15.
            d2v = (iliqlin-d1v) * (d2/100) ;
            d2v = Funcoes.Arredonda(d2v,4);
            d3v = (iliqlin-(d1v+d2v)) * (d3/100) ;
            d3v = Funcoes.Arredonda(d3v,4);
            descontoTot = d1v + d2v + d3v;
            descontoTot = MainMod.Arredonda_Valores(ctx,"C",Cliente,descontoTot,5);
            //=====================================================
            // Totalizar o IVA
            //-------------------------
            iliqlin = iliqlin + TotalImposto;
            // The per-unit tax qty*ValorImposto is added just above, after the discounts, so
            // discounts never reduce it but VAT is charged on it; e.g. net 100, tax 2, discount
            // 14.50 at 23% gives 87.50*0.23 = 20.125 before rounding.
            valoriva = (iliqlin - descontoTot) * (taxaiva / 100);
            valoriva = MainMod.Arredonda_Valores(ctx,"C",Cliente,valoriva,6);
            //=====================================================
            // Totalizar
            //-------------------------
            TotalIliq  +=  iliqlin;
            TotalIva   +=  valoriva;
            TotalDescontos +=descontoTot;
            // Totalizar Ivas
            //-----------------------------------------------
            ivatab = String.valueOf(taxaiva);
            // Rates are keyed by their text form, e.g. 23.0 becomes "23.0". The LinkedHashMap
            // keeps rates in first-seen order, and each base is the line net of discounts,
            // including the per-unit tax.
            if (dicIvas.containsKey(ivatab)){
                dicIvas.get(ivatab).Incidencia = dicIvas.get(ivatab).Incidencia + iliqlin - descontoTot;
            }else{
                TotIva CTot = new TotIva();
                CTot.Incidencia = iliqlin-  descontoTot;
                CTot.Taxa = taxaiva;
                dicIvas.put(ivatab, CTot);
            }
        }
        cur.close();

        // Arredondamento de valores totalizados por iva
        for (TotIva item: dicIvas.values()) {
            // Desconto and Valor are still zero here, since the loop above adds only to
            // Incidencia.
            item.Incidencia = MainMod.Arredonda_Valores(ctx,"C",Cliente,item.Incidencia,1);
            item.Desconto = MainMod.Arredonda_Valores(ctx,"C",Cliente,item.Desconto,2);
            item.Valor = MainMod.Arredonda_Valores(ctx,"C",Cliente,item.Valor,3);
        }
        //=====================================================
        // Ver Tipo de Formula Iva
        //-------------------------
        int formulaiva = -1;
        // formulaiva stays -1 when no client row matches, which keeps the per-line VAT sum.
        curcli = db.Database().rawQuery("Select FormulaIVA from Clientes Where Codigo=?",new String[]{Cliente} );
        if (curcli.moveToFirst()){
            formulaiva = curcli.getInt(curcli.getColumnIndex("FormulaIVA"));
        }
        curcli.close();

        db.close();

        // Formula 1 recomputes VAT for each rate on its rounded base and sums the results, so the
        // total can differ from the per-line sum by rounding.
        if (formulaiva==1) {
        //=====================================================
        // Totalizar Ivas
        //-------------------------
            TotalIva =0;
            for (TotIva item: dicIvas.values()){
                item.Valor = (item.Incidencia * item.Taxa / 100);
                item.Valor = MainMod.Arredonda_Valores(ctx,"C",Cliente,item.Valor,3);
                TotalIva+=item.Valor;
            }
        }
        //=====================================================
        // Arredondamento de valores totalizados
        //-------------------------
        TotalIliq = MainMod.Arredonda_Valores(ctx,"C",Cliente,TotalIliq,7);
        TotalDescontos = MainMod.Arredonda_Valores(ctx,"C",Cliente,TotalDescontos,8);
        TotalIva = MainMod.Arredonda_Valores(ctx,"C",Cliente,TotalIva,9);

        // Net minus discounts plus VAT, each already rounded; e.g. if VAT rounds to 20.13, then
        // 102 - 14.50 + 20.13 = 107.63.
        TotalGeral= (TotalIliq-TotalDescontos) + TotalIva;
        TotalGeral= MainMod.Arredonda_Valores(ctx,"C",Cliente,TotalGeral,10);

    }
}
