/*
 * Works out the unit price and up to three discounts for one client, product and warehouse on a
 * given date, and leaves the results in public fields for the caller to read after construction.
 * The constructor gathers candidate rows from tabdescontos into a list of TabDescontosArray and
 * picks one record number from it. It then reads that row together with the product's and the
 * client's rows. Base values come from the produtos and clientes tables according to the MainMod
 * settings, and the chosen tabdescontos row may then replace the price, the discounts or both.
 * Every cursor and the DB_Empresa connection is opened and closed inside the constructor.
 */
package pt.elsif.mobileorders;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Iterator;

public class VerTabDescontos
{

    /**
     * Candidate record. NumDias is the length in days of its date range, or -1 when it has no
     * dates. NumHoras is always Integer.MAX_VALUE here.
     */
    public class TabDescontosArray
    {
        public int NumDias;
        public int NumRegisto;
        public int NumHoras;

        public TabDescontosArray()
        {
            this.NumDias = 0;
            this.NumRegisto = 0;
            this.NumHoras = 0;
        }
        public TabDescontosArray(int i_NumDias,int i_NumRegisto,int i_NumHoras)
        {
            this.NumDias = i_NumDias;
            this.NumRegisto = i_NumRegisto;
            this.NumHoras = i_NumHoras;
        }
    }




    /**
     * Becomes "S" only when the chosen tabdescontos row supplies a price or a discount. It stays
     * "N" when the database fails to open, when the base lookup throws, or when the row's type or
     * values give nothing.
     */
    public String  Encontrou = "N";
    /**
     * Preco and Desc1 to Desc3 start from the base lookup and may be replaced by the promotion.
     * They stay 0 when the base setting matches neither "C" nor "P".
     */
    public double  Preco = 0;
    public double  Desc1 = 0;
    public double  Desc2 = 0;
    public double  Desc3 = 0;
    /**
     * Set to the chosen row's PrecoDesc when it is P, D or T: P replaces only the price, D only
     * the discounts, T both. It stays empty when no row is read or PrecoDesc holds another value.
     */
    public String  PrecoValor = "";
    /**
     * Holds the PrecoPro text, set only when a P or T row takes its price from a produtos price
     * column rather than a typed price.
     */
    public String  Precario = "";
    /**
     * The chosen row's DataInicial and DataFinal joined by "/", so an undated row gives just "/".
     */
    public String  DataPromo = "";
    /**
     * The range test is a plain string comparison, so it follows calendar order only when Data and
     * the stored dates share a format whose text order matches date order.
     */
    public VerTabDescontos(Context ctx,String db_name, String Cliente, String Produto, String Armazem, String Data)
    {
        boolean gotopontinha = false;

        DB_Empresa db = new DB_Empresa(ctx, db_name);
        try
        {
            db.open();
        } catch (Exception ex)
        {
            // Returns at once, leaving every output at its initial value.
            return;
        }

        ArrayList<TabDescontosArray> lista = new ArrayList<TabDescontosArray>();

        //verificar se há registos na tabdescontos que tenham datas preenchidas a vazio.
        if(MainMod.Config_TabDescontosMandaDataVazia.equals("1"))
        {
            // With this setting on, an undated row for the key wins over any dated one. Only the
            // first row returned is added, and the dated search is skipped.
            Cursor cur = db.Database().rawQuery("select NumRegisto from tabdescontos  where DataInicial='' and DataFinal='' and cliente=? and produto=? and armazem=?", new String[] {Cliente,Produto,Armazem});
            if(cur.moveToFirst())
            {
                lista.add(new TabDescontosArray(-1, cur.getInt(cur.getColumnIndex("NumRegisto")),Integer.MAX_VALUE));
                gotopontinha = true;
            }
            cur.close();
        }
        if(!gotopontinha)
        {
            //verificar se há registos na tabdescontos que tenham a data indicada e obter o que tiver a data inicial mais recente
            Cursor cur = db.Database().rawQuery("select NumRegisto,DataInicial,DataFinal,Armazem from tabdescontos  where cliente=? and produto=? and armazem=? order by datainicial desc", new String[] {Cliente,Produto,Armazem});
            // Rows arrive latest DataInicial first, and the selection loop keeps the first of
            // equal-length ranges, so the newest start wins ties. For example, of two 7-day ranges
            // that both contain Data, the one starting later is listed first and kept.
            while (cur.moveToNext())
            {
                boolean gotoproximo = false;
                // Both ends are inclusive, so Data equal to either bound matches. A row with blank
                // dates fails here for any non-empty Data, because a non-empty string compares
                // greater than an empty one, so it falls to the undated check below.
                if(Data.compareTo(cur.getString(cur.getColumnIndex("DataInicial")))>=0 && Data.compareTo(cur.getString(cur.getColumnIndex("DataFinal")))<=0)
                {
                    TabDescontosArray t = new TabDescontosArray();
                    // The +1 counts both ends. A range that starts and ends on the same day gives
                    // 0 + 1 = 1, and a 1st-to-10th range gives 10, so a one-day promotion still
                    // passes the NumDias > 0 test below.
                    t.NumDias = Funcoes.DateDiff("d", cur.getString(cur.getColumnIndex("DataInicial")), cur.getString(cur.getColumnIndex("DataFinal"))) + 1;
                    t.NumHoras = Integer.MAX_VALUE;
                    t.NumRegisto = cur.getInt(cur.getColumnIndex("NumRegisto"));
                    lista.add(t);
                    // Stops a row that already matched by range from also being added as undated,
                    // which can happen only when Data itself is empty.
                    gotoproximo = true;
                }

                // A row with both dates blank is kept as an undated fallback (NumDias = -1) instead
                // of being discarded.
                if(!gotoproximo && cur.getString(cur.getColumnIndex("DataInicial")).equals("") && cur.getString(cur.getColumnIndex("DataFinal")).trim().equals(""))
                {
                    TabDescontosArray t = new TabDescontosArray();
                    t.NumDias = -1;
                    t.NumHoras = Integer.MAX_VALUE;
                    t.NumRegisto = cur.getInt(cur.getColumnIndex("NumRegisto"));
                    lista.add(t);
                }
            }
            cur.close();
        }



        // lngNumHoras and every NumHoras stays at Integer.MAX_VALUE, so the hours test below always
        // passes and only the day count decides.
        int lngNumDias = Integer.MAX_VALUE;
        int lngNumHoras = Integer.MAX_VALUE;

        // A value of 0 means that nothing is chosen yet, and the undated fallback test relies on
        // this.
        int lngNumRegistoTabela = 0;



        //Percorro o arraylist

        //o registo com menos dias tem maior prioridade;
        //os registos sem datas só são usados se não houver nenhum com datas.
        Iterator<TabDescontosArray> it = lista.iterator();
        // The shortest positive range wins, and the strict < lets the earlier entry keep a tie. An
        // undated entry is taken only while nothing is chosen. A later dated entry still replaces
        // it, because lngNumDias is then still Integer.MAX_VALUE. Example: the entries (-1, #5),
        // (10, #8), (3, #2) pick #5, then #8, then #2.
        while (it.hasNext())
        {
            TabDescontosArray c = it.next();
            //Encontrou um registo com datas certas a conter o cliente + produto + armazem
            if(c.NumDias != -1)
            {
                if(c.NumDias > 0 && c.NumDias < lngNumDias && c.NumHoras <= lngNumHoras)
                {
                    lngNumDias = c.NumDias;
                    lngNumHoras = c.NumHoras;
                    lngNumRegistoTabela = c.NumRegisto;
                }
            }

            if(c.NumDias == -1 && lngNumRegistoTabela == 0)
                lngNumRegistoTabela = c.NumRegisto;
        }



        //obter os dados do registo escolhido da tabdescontos
        Cursor curDescontos = db.Database().rawQuery("select PrecoDesc,PrecoDigit,PrecoPro,Desc1Digit,Desc2Digit,Desc3Digit,DescCli,DescPro,DataInicial,DataFinal from tabdescontos where numregisto=?", new String[] {String.valueOf(lngNumRegistoTabela)});
        Cursor curProdutos = db.Database().rawQuery("select codigo,PrecoVenda1,PrecoVenda2,PrecoVenda3,PrecoVenda4,PrecoVenda5,PrecoVenda6,PrecoVenda7,desconto1,desconto2,desconto3 from produtos where codigo=?", new String[] {Produto});
        // If the product or client has no row, the first getter that reads it in the try below
        // throws, and the catch ends the call.
        curProdutos.moveToFirst();

        Cursor curClientes = db.Database().rawQuery("select codigo,desconto1,desconto2,desconto3,precario from clientes  where codigo=?", new String[] {Cliente});
        curClientes.moveToFirst();

        Preco = 0.0;
        Desc1 = 0.0;
        Desc2 = 0.0;
        Desc3 = 0.0;

        try
        {
            // "C" takes the price-list number from the client's Precario column, so "3" reads
            // PrecoVenda3. "P" uses the number in Config_Preco instead.
            if(MainMod.Config_TipoPreco.equals("C"))
            {
                String tpreco = curClientes.getString(curClientes.getColumnIndex("Precario"));
                Preco = curProdutos.getDouble(curProdutos.getColumnIndex("PrecoVenda" + tpreco));
            }
            else if(MainMod.Config_TipoPreco.equals("P"))
                Preco = curProdutos.getDouble(curProdutos.getColumnIndex("PrecoVenda" + MainMod.Config_Preco));


            // Config_Desconto1 to Config_Desconto3 choose which Desconto column feeds each slot,
            // read from the client for "C" or the product for "P". The values are read with
            // getFloat, so they carry only float precision.
            if(MainMod.Config_TipoDesconto.equals("C"))
            {
                Desc1 = curClientes.getFloat(curClientes.getColumnIndex("Desconto" + MainMod.Config_Desconto1));
                Desc2 = curClientes.getFloat(curClientes.getColumnIndex("Desconto" + MainMod.Config_Desconto2));
                Desc3 = curClientes.getFloat(curClientes.getColumnIndex("Desconto" + MainMod.Config_Desconto3));
            }
            else if(MainMod.Config_TipoDesconto.equals("P"))
            {
                Desc1 = curProdutos.getFloat(curProdutos.getColumnIndex("Desconto" + MainMod.Config_Desconto1));
                Desc2 = curProdutos.getFloat(curProdutos.getColumnIndex("Desconto" + MainMod.Config_Desconto2));
                Desc3 = curProdutos.getFloat(curProdutos.getColumnIndex("Desconto" + MainMod.Config_Desconto3));
            }

        }
        catch (Exception e)
        {
            // Reached when a column is missing (getColumnIndex gives -1) or a row is absent. The
            // fields keep whatever was assigned before the throw.
            curDescontos.close();
            curProdutos.close();
            curClientes.close();
            db.close();
            return;
        }


        if(curDescontos.moveToNext())
        {
                DataPromo = "";
                DataPromo = curDescontos.getString(curDescontos.getColumnIndex("DataInicial"));
                DataPromo = DataPromo.concat("/");
                DataPromo = DataPromo.concat(curDescontos.getString(curDescontos.getColumnIndex("DataFinal")));
                // A nonzero PrecoDigit is a typed price and wins over PrecoPro. Otherwise PrecoPro
                // "1" to "7", compared untrimmed here, picks that PrecoVenda column. Any other
                // text keeps the base price but still records Precario, and the base discounts are
                // left as they are.
                if (curDescontos.getString(curDescontos.getColumnIndex("PrecoDesc")).equals("P"))
                {
                    PrecoValor = "P"; //Preco
                    if (curDescontos.getDouble(curDescontos.getColumnIndex("PrecoDigit")) != 0)
                    {
                        Preco = curDescontos.getDouble(curDescontos.getColumnIndex("PrecoDigit"));
                        Encontrou = "S";
                    }
                    else if (!curDescontos.getString(curDescontos.getColumnIndex("PrecoPro")).trim().equals(""))
                    {
                        Precario = curDescontos.getString(curDescontos.getColumnIndex("PrecoPro"));
                        if (curDescontos.getString(curDescontos.getColumnIndex("PrecoPro")).equals("1"))
                        {
                            Preco = curProdutos.getDouble(curProdutos.getColumnIndex("PrecoVenda1"));
                            Encontrou = "S";
                        }
                        else if (curDescontos.getString(curDescontos.getColumnIndex("PrecoPro")).equals("2"))
                        {
                            Preco = curProdutos.getDouble(curProdutos.getColumnIndex("PrecoVenda2"));
                            Encontrou = "S";
                        }
                        else if(curDescontos.getString(curDescontos.getColumnIndex("PrecoPro")).equals("3"))
                        {
                            Preco = curProdutos.getDouble(curProdutos.getColumnIndex("PrecoVenda3"));
                            Encontrou = "S";
                        }
                        else if(curDescontos.getString(curDescontos.getColumnIndex("PrecoPro")).equals("4"))
                        {
                            Preco = curProdutos.getDouble(curProdutos.getColumnIndex("PrecoVenda4"));
                            Encontrou = "S";
                        }
                        else if (curDescontos.getString(curDescontos.getColumnIndex("PrecoPro")).equals("5"))
                        {
                            Preco = curProdutos.getDouble(curProdutos.getColumnIndex("PrecoVenda5"));
                            Encontrou = "S";
                        }
                        else if(curDescontos.getString(curDescontos.getColumnIndex("PrecoPro")).equals("6"))
                        {
                            Preco = curProdutos.getDouble(curProdutos.getColumnIndex("PrecoVenda6"));
                            Encontrou = "S";
                        }
                        else if (curDescontos.getString(curDescontos.getColumnIndex("PrecoPro")).equals("7"))
                        {
                            Preco = curProdutos.getDouble(curProdutos.getColumnIndex("PrecoVenda7"));
                            Encontrou = "S";
                        }
                    }
                }
                else if(curDescontos.getString(curDescontos.getColumnIndex("PrecoDesc")).equals("D"))
                {
                    // All three discounts are zeroed first, so base discounts never survive this
                    // branch. If nothing below sets a value, the line gets no discount and
                    // Encontrou stays "N".
                    PrecoValor = "D";
                    Desc1 = 0;
                    Desc2 = 0;
                    Desc3 = 0;
                    // With neither DescCli nor DescPro flagged, the typed values apply, each only
                    // when nonzero; typed values of 10, 0 and 5 give discounts of 10, 0 and 5. A
                    // DescCli flag takes the client's Desconto1 to Desconto3, and otherwise a
                    // DescPro flag takes the product's. Both use those fixed columns, not the
                    // Config_Desconto mapping.
                    if(curDescontos.getString(curDescontos.getColumnIndex("DescCli")).trim().equals("") && curDescontos.getString(curDescontos.getColumnIndex("DescPro")).trim().equals(""))
                    {
                        if (curDescontos.getString(curDescontos.getColumnIndex("DescPro")).equals(""))
                        {
                            if (curDescontos.getDouble(curDescontos.getColumnIndex("Desc1Digit")) != 0)
                            {
                                Desc1 = curDescontos.getDouble(curDescontos.getColumnIndex("Desc1Digit"));
                                Encontrou = "S";
                            }
                            if (curDescontos.getDouble(curDescontos.getColumnIndex("Desc2Digit")) != 0)
                            {
                                Desc2 = curDescontos.getDouble(curDescontos.getColumnIndex("Desc2Digit"));
                                Encontrou = "S";
                            }
                            if (curDescontos.getDouble(curDescontos.getColumnIndex("Desc3Digit")) != 0)
                            {
                                Desc3 = curDescontos.getDouble(curDescontos.getColumnIndex("Desc3Digit"));
                                Encontrou = "S";
                            }
                        }
                    }
                    else if (!curDescontos.getString(curDescontos.getColumnIndex("DescCli")).trim().equals(""))
                    {
                        Desc1 = curClientes.getDouble(curClientes.getColumnIndex("Desconto1"));
                        Desc2 = curClientes.getDouble(curClientes.getColumnIndex("Desconto2"));
                        Desc3 = curClientes.getDouble(curClientes.getColumnIndex("Desconto3"));
                        Encontrou = "S";
                    }
                    else if (!curDescontos.getString(curDescontos.getColumnIndex("DescPro")).trim().equals(""))
                    {
                        Desc1 = curProdutos.getDouble(curProdutos.getColumnIndex("Desconto1"));
                        Desc2 = curProdutos.getDouble(curProdutos.getColumnIndex("Desconto2"));
                        Desc3 = curProdutos.getDouble(curProdutos.getColumnIndex("Desconto3"));
                        Encontrou = "S";
                    }
                }
                // This is a separate if whose test trims PrecoDesc, while the P and D tests do
                // not. The price is set as in the P branch, but with trimmed PrecoPro tests.
                if(curDescontos.getString(curDescontos.getColumnIndex("PrecoDesc")).trim().equals("T"))
                {
                    PrecoValor = "T";
                    if(curDescontos.getDouble(curDescontos.getColumnIndex("PrecoDigit")) != 0)
                    {
                        Preco = curDescontos.getDouble(curDescontos.getColumnIndex("PrecoDigit"));
                        Encontrou = "S";
                    }
                    else if (!curDescontos.getString(curDescontos.getColumnIndex("PrecoPro")).trim().equals(""))
                    {
                        Precario = curDescontos.getString(curDescontos.getColumnIndex("PrecoPro"));
                        if (curDescontos.getString(curDescontos.getColumnIndex("PrecoPro")).trim().equals("1"))
                        {
                            Preco = curProdutos.getDouble(curProdutos.getColumnIndex("PrecoVenda1"));
                            Encontrou = "S";
                        }
                        if (curDescontos.getString(curDescontos.getColumnIndex("PrecoPro")).trim().equals("2"))
                        {
                            Preco = curProdutos.getDouble(curProdutos.getColumnIndex("PrecoVenda2"));
                            Encontrou = "S";
                        }
                        if (curDescontos.getString(curDescontos.getColumnIndex("PrecoPro")).trim().equals("3"))
                        {
                            Preco = curProdutos.getDouble(curProdutos.getColumnIndex("PrecoVenda3"));
                            Encontrou = "S";
                        }
                        if (curDescontos.getString(curDescontos.getColumnIndex("PrecoPro")).trim().equals("4"))
                        {
                            Preco = curProdutos.getDouble(curProdutos.getColumnIndex("PrecoVenda4"));
                            Encontrou = "S";
                        }
                        if (curDescontos.getString(curDescontos.getColumnIndex("PrecoPro")).trim().equals("5"))
                        {
                            Preco = curProdutos.getDouble(curProdutos.getColumnIndex("PrecoVenda5"));
                            Encontrou = "S";
                        }
                        if (curDescontos.getString(curDescontos.getColumnIndex("PrecoPro")).trim().equals("6"))
                        {
                            Preco = curProdutos.getDouble(curProdutos.getColumnIndex("PrecoVenda6"));
                            Encontrou = "S";
                        }
                        if (curDescontos.getString(curDescontos.getColumnIndex("PrecoPro")).trim().equals("7"))
                        {
                            Preco = curProdutos.getDouble(curProdutos.getColumnIndex("PrecoVenda7"));
                            Encontrou = "S";
                        }
                    }
                    // Typed discounts are applied first, and a DescCli or DescPro flag then
                    // replaces all three. For example, a Desc1Digit of 10 with DescCli set ends
                    // with the client's Desconto1, not 10.
                    Desc1 = 0;
                    Desc2 = 0;
                    Desc3 = 0;
                    if (curDescontos.getDouble(curDescontos.getColumnIndex("Desc1Digit")) != 0)
                    {
                            Encontrou = "S";
                        Desc1 = curDescontos.getDouble(curDescontos.getColumnIndex("Desc1Digit"));
                    }
                    if (curDescontos.getDouble(curDescontos.getColumnIndex("Desc2Digit")) != 0)
                    {
                            Encontrou = "S";
                        Desc2 = curDescontos.getDouble(curDescontos.getColumnIndex("Desc2Digit"));
                    }
                    if (curDescontos.getDouble(curDescontos.getColumnIndex("Desc3Digit")) != 0)
                    {
                            Encontrou = "S";
                        Desc3 = curDescontos.getDouble(curDescontos.getColumnIndex("Desc3Digit"));
                    }

                    if (!curDescontos.getString(curDescontos.getColumnIndex("DescCli")).trim().equals(""))
                    {
                        Desc1 = curClientes.getDouble(curClientes.getColumnIndex("Desconto1"));
                        Desc2 = curClientes.getDouble(curClientes.getColumnIndex("Desconto2"));
                        Desc3 = curClientes.getDouble(curClientes.getColumnIndex("Desconto3"));
                        Encontrou = "S";
                    }
                    else if(!curDescontos.getString(curDescontos.getColumnIndex("DescPro")).trim().equals(""))
                    {
                        Desc1 = curProdutos.getDouble(curProdutos.getColumnIndex("Desconto1"));
                        Desc2 = curProdutos.getDouble(curProdutos.getColumnIndex("Desconto2"));
                        Desc3 = curProdutos.getDouble(curProdutos.getColumnIndex("Desconto3"));
                        Encontrou = "S";
                    }
                }
        }
        curDescontos.close();
        curProdutos.close();
        curClientes.close();
        db.close();
    }

}
