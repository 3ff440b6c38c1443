/*
 * Shows past visits newest first, either all of them or one customer's. BaseIntent packs an
 * optional Cliente into the "cliente" extra; onCreate reads it back, labels the header with it,
 * runs LoadTabela once and only then attaches VisitasAdapter, which reads its rows from m_tabela.
 * Each row is a three-string array of display date, time and customer text.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Visits history: the Visitas rows (date, time, customer), only those of the "cliente" extra when
 * one is given.
 */
public class frmVisitasLista extends Activity {
    private Context ctx;
    private boolean bigscr;
    /**
     * Null when the extra is missing or null, in which case no customer filter is applied.
     */
    private Cliente m_cliente;
    /**
     * Rows as {date, time, customer}; filled once in onCreate and never reloaded.
     */
    private ArrayList<String[]> m_tabela = new ArrayList<String[]>();

    // The customer may be null: all visits are listed then.
    public static Intent BaseIntent(Context ctx, Cliente cli) {
        Intent ret = new Intent(ctx, frmVisitasLista.class);
        Bundle saco = new Bundle();
        saco.putSerializable("cliente", cli);
        ret.putExtras(saco);
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;

        bigscr = Funcoes.IsBigDisplay(this);
        if (bigscr)
            setContentView(R.layout.frmvisitaslista_tab);
        else
            setContentView(R.layout.frmvisitaslista);
        setTitle("Visits history");

        Funcoes.SetCorCab(this, R.id.visitashist_datacab);
        Funcoes.SetCorCab(this, R.id.visitashist_horacab);
        Funcoes.SetCorCab(this, R.id.visitashist_clicab);

        m_cliente = (Cliente) getIntent().getSerializableExtra("cliente");
        TextView lblCliente = (TextView) findViewById(R.id.visitashist_clientecab);
        if (m_cliente != null)
            lblCliente.setText(m_cliente.getCodigo() + " - " + m_cliente.getDescricao());
        else
            lblCliente.setText("All customers");

        LoadTabela();
        ((ListView) findViewById(R.id.listView1)).setAdapter(new VisitasAdapter());
    }

    private void LoadTabela() {
        try {
            DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
            db.open();
            String sql = "Select Visitas.Data, Visitas.Hora, Visitas.Cliente, Clientes.Descricao from Visitas " +
                    "Left Join Clientes on Clientes.Codigo=Visitas.Cliente ";
            String[] args = null;
            // The filter goes between the join and the Order by, with the customer code bound as a
            // parameter.
            if (m_cliente != null) {
                sql = sql + "Where Visitas.Cliente=? ";
                args = new String[]{m_cliente.getCodigo()};
            }
            // args stays null when no customer is given, so the query has no parameters.
            Cursor c = db.Database().rawQuery(sql + "Order by Visitas.Data desc, Visitas.Hora desc", args);
            while (c.moveToNext()) {
                String cli = c.getString(2);
                // Example: code C001 with description "Alfa Mercearia, Lda" gives "C001 - Alfa
                // Mercearia, Lda"; with no matching customer the text is just "C001".
                if (c.getString(3) != null)
                    cli = cli + " - " + c.getString(3);
                // The stored date goes through Funcoes.gData for display; the time is shown as
                // stored.
                m_tabela.add(new String[]{Funcoes.gData(c.getString(0)), c.getString(1), cli});
            }
            c.close();
            db.close();
        } catch (Exception ex) {
            new Alert(ctx).ShowInfoAlert("ERROR", ex.getMessage(), "OK");
        }
    }

    public class VisitasAdapter extends BaseAdapter {
        public int getCount() {
            return m_tabela.size();
        }

        public Object getItem(int position) {
            return m_tabela.get(position);
        }

        public long getItemId(int id) {
            return id;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowLayout = convertView;
            // Fields are set on every call because a recycled row still shows an earlier visit.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (bigscr)
                    rowLayout = vi.inflate(R.layout.visitashistcols_tab, null);
                else
                    rowLayout = vi.inflate(R.layout.visitashistcols, null);
            }
            String[] v = m_tabela.get(position);
            ((TextView) rowLayout.findViewById(R.id.visitashistcols_data)).setText(v[0]);
            ((TextView) rowLayout.findViewById(R.id.visitashistcols_hora)).setText(v[1]);
            ((TextView) rowLayout.findViewById(R.id.visitashistcols_cliente)).setText(v[2]);
            return rowLayout;
        }
    }
}
