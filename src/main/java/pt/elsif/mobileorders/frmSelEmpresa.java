/*
 * Reads the company configuration rows, shows them as a list, and opens, adds, activates or
 * deletes them. LoadTabela fills m_tabela from Configura in NumRegisto order and tells
 * EmpresasAdapter to redraw, so list position i is always m_tabela index i; the click handler, the
 * context menu and getView all rely on that. Editing and adding start frmConfig for a result, and
 * onActivityResult reloads when it reports RESULT_OK. Activa and Elimina write to the database
 * themselves, then set RESULT_OK for the caller and reload. The long-pressed position is carried
 * in m_lastitemsel from building the context menu to handling its choice.
 */
package pt.elsif.mobileorders;

import android.app.Activity;
import android.content.ContentValues;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Company maintenance: lists the Configura rows of the config database. A tap edits the row in
 * frmConfig (mode "A"), the menu adds one (mode "N"), and the long-press menu makes a row the
 * active company or deletes it. RESULT_OK is returned once anything changed.
 */
public class frmSelEmpresa extends Activity {
    /**
     * Option-menu item id; the two context ids below double as their group ids, and all three are
     * only compared with MenuItem.getItemId.
     */
    private static final int MNU_NOVA = 1;
    private static final int CMNU_ACTIVAR = 11;
    private static final int CMNU_ELIMINAR = 12;

    private Context ctx;
    /**
     * Set once in onCreate; it picks the tablet or phone layout for the screen and its rows, and
     * the menu icon size.
     */
    private boolean bigscr;
    private ListView m_listview;
    /**
     * Copy of Configura in NumRegisto order, cleared and refilled by each LoadTabela; index i is
     * list row i.
     */
    private ArrayList<Registo> m_tabela = new ArrayList<Registo>();
    private EmpresasAdapter m_adapter;
    /**
     * Position of the row last long-pressed; stays -1 until a context menu has been built.
     */
    private int m_lastitemsel = -1;

    /**
     * One list row: NumRegisto identifies the Configura row for frmConfig, Activa and Elimina, and
     * Nome is the text shown, which may be the server.database fallback.
     */
    private class Registo {
        int NumRegisto;
        String Nome;
        String Vendedor;
        boolean Activo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;

        bigscr = Funcoes.IsBigDisplay(this);
        if (bigscr)
            setContentView(R.layout.selempresas_tab);
        else
            setContentView(R.layout.selempresas);
        setTitle("Company maintenance");

        m_listview = (ListView) findViewById(R.id.selempresas_lvwEmpresas);
        m_adapter = new EmpresasAdapter();
        m_listview.setAdapter(m_adapter);

        m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes m_tabela directly, and the NumRegisto passed with mode A
                // tells frmConfig which row to edit.
                startActivityForResult(frmConfig.GetBaseIntent(ctx, "A", m_tabela.get(position).NumRegisto), MainMod.FRMCONFIG);
            }
        });

        m_listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // Kept here because onContextItemSelected runs later and is not handed the
                // position itself.
                m_lastitemsel = info.position;
                menu.setHeaderTitle("Available Options");
                menu.add(CMNU_ACTIVAR, CMNU_ACTIVAR, 0, "Make active company");
                menu.add(CMNU_ELIMINAR, CMNU_ELIMINAR, 0, "Delete company");
            }
        });

        // Loaded after the adapter is attached, so the notifyDataSetChanged at the end of
        // LoadTabela redraws the list.
        LoadTabela();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mnu = menu.add(Menu.NONE, MNU_NOVA, 1, "New company");
        if (bigscr)
            mnu.setIcon(R.drawable.data_64);
        else
            mnu.setIcon(R.drawable.data_48);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MNU_NOVA) {
            startActivityForResult(frmConfig.GetBaseIntent(ctx, "N", 0), MainMod.FRMCONFIG);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a save reported as RESULT_OK reloads; a cancelled frmConfig leaves the list and
        // this screen's result untouched. Passing RESULT_OK on lets the caller reload too.
        if (requestCode == MainMod.FRMCONFIG && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            LoadTabela();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Final so the confirmation callback still deletes the row chosen now, by its NumRegisto,
        // whatever the list holds when the user answers.
        final Registo reg = m_tabela.get(m_lastitemsel);
        if (item.getItemId() == CMNU_ACTIVAR) {
            Activa(reg.NumRegisto);
        } else if (item.getItemId() == CMNU_ELIMINAR) {
            // The delete waits for the answer: only Button1 of the OK/Cancel dialog runs Elimina.
            Alert al = new Alert(ctx);
            al.setOnRetAlertListener(new Alert.RetAlertListener() {
                public void RetAlert(Context ctx, int Button, String chave, String itemtexto, String listaselecteditems) {
                    if (Button == Alert.Button1)
                        Elimina(reg.NumRegisto);
                }
            });
            al.ShowOkCancelAlert("Question:", "Do you confirm the deletion of company " + reg.Nome + "?");
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Same flag order as frmConfig's save: the row active before is remembered in LastActivo and
     * the chosen row becomes the only one with Activo=1.
     */
    private void Activa(int numreg) {
        try {
            DB_Config db = new DB_Config(ctx, MainMod.DB_ConfigName);
            db.open();
            // Example with A active and B chosen: after these three statements A has Activo=0,
            // LastActivo=1 and B has 0, 0; the update below then gives B Activo=1, LastActivo=0.
            // LastActivo has to copy Activo before Activo is cleared, or the previously active row
            // would be lost.
            db.Database().execSQL("Update Configura Set LastActivo=0");
            db.Database().execSQL("Update Configura Set LastActivo=Activo");
            db.Database().execSQL("Update Configura Set Activo=0");
            ContentValues cv = new ContentValues();
            cv.put("Activo", 1);
            cv.put("LastActivo", 0);
            // Sets the flags on the row numreg alone, which leaves it the single row with
            // Activo=1.
            db.Update("Configura", cv, numreg);
            db.close();
            // Any database error jumps to the alert, so the result and the reload follow only when
            // every update went through.
            setResult(RESULT_OK);
            LoadTabela();
        } catch (Exception ex) {
            new Alert(ctx).ShowInfoAlert("ERROR", ex.getMessage(), "OK");
        }
    }

    private void Elimina(int numreg) {
        try {
            DB_Config db = new DB_Config(ctx, MainMod.DB_ConfigName);
            db.open();
            // The number is bound as a parameter; deleting the active row leaves no row with
            // Activo=1.
            db.Database().execSQL("Delete from Configura Where NumRegisto=?", new Object[]{numreg});
            db.close();
            setResult(RESULT_OK);
            LoadTabela();
        } catch (Exception ex) {
            new Alert(ctx).ShowInfoAlert("ERROR", ex.getMessage(), "OK");
        }
    }

    private void LoadTabela() {
        // Cleared before the try, so a failed query leaves an empty or partial list rather than
        // stale rows.
        m_tabela.clear();
        try {
            DB_Config db = new DB_Config(ctx, MainMod.DB_ConfigName);
            db.open();
            Cursor c = db.Database().rawQuery("Select * from Configura Order by NumRegisto", null);
            while (c.moveToNext()) {
                Registo reg = new Registo();
                reg.NumRegisto = c.getInt(c.getColumnIndex("NumRegisto"));
                // A blank company name is shown as "server.database", as frmMenu does.
                reg.Nome = c.getString(c.getColumnIndex("NomeEmpresa"));
                if (reg.Nome == null || reg.Nome.length() == 0)
                    reg.Nome = c.getString(c.getColumnIndex("SQLServer")) + "." + c.getString(c.getColumnIndex("SQLDatabase"));
                reg.Vendedor = c.getString(c.getColumnIndex("Vendedor"));
                // Only the stored value 1 counts as active.
                reg.Activo = c.getInt(c.getColumnIndex("Activo")) == 1;
                m_tabela.add(reg);
            }
            c.close();
            db.close();
        } catch (Exception ex) {
            new Alert(ctx).ShowInfoAlert("ERROR", ex.getMessage(), "OK");
        }
        // Runs after an error as well, so the list always shows whatever m_tabela now holds.
        m_adapter.notifyDataSetChanged();
    }

    public class EmpresasAdapter extends BaseAdapter {
        public int getCount() {
            return m_tabela.size();
        }

        public Object getItem(int position) {
            return m_tabela.get(position);
        }

        public long getItemId(int id) {
            // The row id is simply the position.
            return id;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowLayout = convertView;
            // A recycled row keeps its inflated layout, but every field is rewritten below because
            // it still shows an earlier record.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (bigscr)
                    rowLayout = vi.inflate(R.layout.selempresascols_tab, null);
                else
                    rowLayout = vi.inflate(R.layout.selempresascols, null);
            }
            Registo reg = m_tabela.get(position);
            ((TextView) rowLayout.findViewById(R.id.toptext)).setText(reg.Nome);
            ((TextView) rowLayout.findViewById(R.id.bottomtext)).setText(String.format("Seller(%1$s)", reg.Vendedor));
            // The ticked box marks the active company.
            ((ImageView) rowLayout.findViewById(R.id.icon)).setImageResource(reg.Activo ? R.drawable.checkbox_true_48 : R.drawable.checkbox_false_48);
            return rowLayout;
        }
    }
}
