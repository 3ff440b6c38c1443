/*
 * Shows the receipts table and handles creating and deleting receipts. LoadTabela reads Recibos in
 * date and time order into m_tabela, which RecibosAdapter renders; it runs on create, after
 * frmRecibosIns returns and after a deletion. A new receipt passes through two child screens:
 * frmClientesAZ, opened with recibos=true, returns the chosen customer, and that customer's code
 * and description start frmRecibosIns. A deletion passes through the context menu, a check that
 * the receipt was not sent and a confirmation before EliminaRecibo restores the balances in
 * MovCliente.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the receipts of the company database. The menu starts a new receipt: the customer is
 * picked in frmClientesAZ and the receipt is made in frmRecibosIns. A receipt not yet sent can be
 * deleted from the long-press menu when Config_EliminaRecibos is "S".
 */
public class frmRecibos extends Activity {
    private static final int MNU_NOVO = 0;
    /**
     * Used as both the group id and the item id of the delete entry.
     */
    private static final int CMNU_ELIMINAR = 11;

    private Context ctx;
    private boolean bigscr;
    private ListView m_listview;
    private ArrayList<Recibo> m_tabela = new ArrayList<Recibo>();
    private RecibosAdapter m_adapter;
    /**
     * Position saved when the context menu opens, because onContextItemSelected picks the receipt
     * from it; -1 until the first long press.
     */
    private int m_lastitemsel = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;

        bigscr = Funcoes.IsBigDisplay(this);
        // bigscr chooses the tablet layout here and the matching row layout in getView.
        if (bigscr)
            setContentView(R.layout.frmrecibos_tab);
        else
            setContentView(R.layout.frmrecibos);
        setTitle("Customer Receipts");

        Funcoes.SetCorCab(this, R.id.lvwrecibos_cabdata);
        Funcoes.SetCorCab(this, R.id.lvwrecibos_cabtipo);
        Funcoes.SetCorCab(this, R.id.lvwrecibos_cabnum);
        Funcoes.SetCorCab(this, R.id.lvwrecibos_cabval);
        Funcoes.SetCorCab(this, R.id.lvwrecibos_cabobs);

        m_listview = (ListView) findViewById(R.id.lvwrecibos);
        m_adapter = new RecibosAdapter();
        m_listview.setAdapter(m_adapter);

        m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                m_lastitemsel = info.position;
                // The delete item and the header are added only when Config_EliminaRecibos is
                // exactly "S".
                if ("S".equals(MainMod.Config_EliminaRecibos)) {
                    menu.setHeaderTitle("Available Options");
                    menu.add(CMNU_ELIMINAR, CMNU_ELIMINAR, 0, "Delete receipt");
                }
            }
        });

        LoadTabela();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mnu = menu.add(Menu.NONE, MNU_NOVO, 1, "New receipt");
        if (bigscr)
            mnu.setIcon(R.drawable.money2_edit_64);
        else
            mnu.setIcon(R.drawable.money2_edit_48);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MNU_NOVO) {
            Intent i = new Intent(ctx, frmClientesAZ.class);
            // Flag extra telling frmClientesAZ that it is picking a customer for a receipt.
            i.putExtra("recibos", true);
            startActivityForResult(i, MainMod.FRMCLIENTESAZ);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled customer pick starts nothing. After frmRecibosIns the list is reloaded
        // whatever its result, so any receipt it saved appears.
        if (requestCode == MainMod.FRMCLIENTESAZ) {
            if (resultCode == RESULT_OK) {
                Cliente cli = (Cliente) data.getSerializableExtra("cliente");
                Intent i = new Intent(ctx, frmRecibosIns.class);
                Bundle saco = new Bundle();
                saco.putString("cli_cod", cli.getCodigo());
                saco.putString("cli_desc", cli.getDescricao());
                i.putExtras(saco);
                startActivityForResult(i, MainMod.FRMRECIBOSINS);
            }
        } else if (requestCode == MainMod.FRMRECIBOSINS) {
            LoadTabela();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == CMNU_ELIMINAR) {
            final Recibo rec = m_tabela.get(m_lastitemsel);
            // A receipt can be deleted only when both EnviadoSQL and EnviadoECN equal "N"; null or
            // any other value blocks the deletion.
            if (!"N".equals(rec.EnviadoSQL) || !"N".equals(rec.EnviadoECN)) {
                new Alert(ctx).ShowInfoAlert("Attention!", "Can't delete a receipt that was already sent!", "OK");
            } else {
                Alert al = new Alert(ctx);
                // The listener holds on to rec, so a confirmed deletion acts on the receipt picked
                // from the menu, and the list is reloaded afterwards.
                al.setOnRetAlertListener(new Alert.RetAlertListener() {
                    public void RetAlert(Context ctx, int Button, String chave, String itemtexto, String listaselecteditems) {
                        // Only Button1 of the OK/Cancel alert deletes; the other button leaves the
                        // receipt in place.
                        if (Button == Alert.Button1) {
                            EliminaRecibo(rec);
                            LoadTabela();
                        }
                    }
                });
                al.ShowOkCancelAlert("Question:", "Do you confirm the deletion of receipt " + rec.Tipo + " " + rec.Numero + "?");
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Deletes the receipt and its lines, and gives back to MovCliente the balances frmRecibosIns
     * took from the paid documents and from the credits set against them. One transaction.
     */
    private void EliminaRecibo(Recibo rec) {
        DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
        db.open();
        db.Database().beginTransaction();
        try {
            // Only the first three characters of MovCliente.Tipo are compared with the type stored
            // in RecibosLin, and the client, number and date must match as well.
            String sqlsaldo = "Update MovCliente Set SaldoDoc=SaldoDoc+? Where Cliente=? and substr(Tipo,1,3)=? and Numero=? and Data=?";
            Cursor c = db.Database().rawQuery("Select * from RecibosLin Where ReciboTipo=? and ReciboNum=?", new String[]{rec.Tipo, rec.Numero});
            while (c.moveToNext()) {
                // One DocValor restores both the paid document and any credit set against it. A
                // line of 120.00 paid with a credit adds 120.00 to the SaldoDoc of each.
                double valor = c.getDouble(c.getColumnIndex("DocValor"));
                String cli = c.getString(c.getColumnIndex("Cliente"));
                db.Database().execSQL(sqlsaldo, new Object[]{valor, cli, c.getString(c.getColumnIndex("DocTipo")), c.getString(c.getColumnIndex("DocNum")), c.getString(c.getColumnIndex("DocData"))});
                String credito = c.getString(c.getColumnIndex("CreditoTipo"));
                // Lines without a credit have CreditoTipo null or empty and update only the paid
                // document.
                if (credito != null && credito.length() > 0)
                    db.Database().execSQL(sqlsaldo, new Object[]{valor, cli, credito, c.getString(c.getColumnIndex("CreditoNum")), c.getString(c.getColumnIndex("CreditoData"))});
            }
            c.close();
            // Lines are found by receipt type and number, and the header by its NumRegisto.
            db.Database().execSQL("Delete from RecibosLin Where ReciboTipo=? and ReciboNum=?", new Object[]{rec.Tipo, rec.Numero});
            db.Database().execSQL("Delete from Recibos Where NumRegisto=?", new Object[]{rec.NumRegisto});
            // Unless this line is reached, endTransaction rolls back every balance update and
            // delete, so a failure at any step leaves MovCliente and the receipt unchanged.
            db.Database().setTransactionSuccessful();
        } catch (Exception ex) {
            new Alert(ctx).ShowInfoAlert("ERROR", ex.getMessage(), "OK");
        }
        // Placed after the try/catch, so the transaction is ended whether it committed or not.
        db.Database().endTransaction();
        db.close();
    }

    private void LoadTabela() {
        // The list is cleared before the read, so a failed read leaves an empty or partial list;
        // notifyDataSetChanged runs in either case.
        m_tabela.clear();
        try {
            DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
            db.open();
            Cursor c = db.Database().rawQuery("Select * from Recibos Order by Data,Hora", null);
            while (c.moveToNext()) {
                m_tabela.add(new Recibo(c.getString(c.getColumnIndex("Data")),
                        c.getString(c.getColumnIndex("Tipo")),
                        c.getString(c.getColumnIndex("Numero")),
                        c.getDouble(c.getColumnIndex("Valor")),
                        c.getString(c.getColumnIndex("Observacoes")),
                        c.getLong(c.getColumnIndex("NumRegisto")),
                        c.getString(c.getColumnIndex("EnviadoSQL")),
                        c.getString(c.getColumnIndex("EnviadoECN"))));
            }
            c.close();
            db.close();
        } catch (Exception ex) {
            new Alert(ctx).ShowInfoAlert("ERROR", ex.getMessage(), "OK");
        }
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Reads m_tabela directly, so it must be notified after every LoadTabela.
     */
    public class RecibosAdapter extends BaseAdapter {
        public int getCount() {
            return m_tabela.size();
        }

        public Object getItem(int position) {
            return m_tabela.get(position);
        }

        /**
         * Row ids are the list positions.
         */
        public long getItemId(int id) {
            return id;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowLayout = convertView;
            // Rows are reused through convertView; every field is set again below, so a reused row
            // keeps no old values.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (bigscr)
                    rowLayout = vi.inflate(R.layout.frmreciboslista_tab, null);
                else
                    rowLayout = vi.inflate(R.layout.frmreciboslista, null);
            }
            Recibo rec = m_tabela.get(position);
            ((TextView) rowLayout.findViewById(R.id.recitem_data)).setText(Funcoes.gData(rec.Data));
            ((TextView) rowLayout.findViewById(R.id.recitem_tipo)).setText(rec.Tipo);
            ((TextView) rowLayout.findViewById(R.id.recitem_num)).setText(rec.Numero);
            ((TextView) rowLayout.findViewById(R.id.recitem_val)).setText(Funcoes.FDNum(rec.Valor, MainMod.Config_DecimaisGeral));
            ((TextView) rowLayout.findViewById(R.id.recitem_obs)).setText(rec.Obs);
            return rowLayout;
        }
    }
}
