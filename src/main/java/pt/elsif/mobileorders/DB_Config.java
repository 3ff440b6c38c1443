package pt.elsif.mobileorders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The app's own configuration database (MainMod.DB_ConfigName): one Configura row per company
 * and the NV table. Both tables are created on open when missing.
 */
public class DB_Config {
    private String m_path;
    private SQLiteDatabase m_db;

    public DB_Config(Context ctx, String name) {
        m_path = "//data/data/" + ctx.getPackageName() + "/databases/" + name;
    }

    public void open() {
        new File(m_path).getParentFile().mkdirs();
        m_db = SQLiteDatabase.openDatabase(m_path, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
        m_db.execSQL("CREATE TABLE IF NOT EXISTS Configura (NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT, Activo INTEGER, LastActivo INTEGER,"
                + " NomeEmpresa TEXT, ServerAddress TEXT, SQLServer TEXT, SQLLogin TEXT, SQLPassword TEXT, SQLDatabase TEXT,"
                + " Vendedor TEXT, CodigoECNVendedor TEXT, ImportaDadosECN INTEGER, ImprimePrecoDescontoEncomenda INTEGER,"
                + " ImprimeTotaisEncomenda INTEGER, RecScanner INTEGER, UnidadesEncomendas TEXT, DiasHistObjectivos INTEGER,"
                + " Lic_SQL TEXT, Lic_Login TEXT, Lic_Pwd TEXT, FileName TEXT)");
        m_db.execSQL("CREATE TABLE IF NOT EXISTS NV (Date TEXT, lista TEXT)");
    }

    public void close() {
        if (m_db != null) m_db.close();
    }

    public SQLiteDatabase Database() {
        return m_db;
    }

    /**
     * Returns the new row id. A failed insert throws SQLException.
     */
    public long Insert(String tabela, ContentValues cv) {
        return m_db.insertOrThrow(tabela, null, cv);
    }

    public int Update(String tabela, ContentValues cv, int numregisto) {
        return m_db.update(tabela, cv, "NumRegisto=?", new String[] {String.valueOf(numregisto)});
    }

    /**
     * NumRegisto of the first Configura row with Activo=1, or 0 when there is none.
     */
    public int GetNumRegistoEmpresaActiva() {
        int ret = 0;
        Cursor c = m_db.rawQuery("Select NumRegisto from Configura Where Activo=?", new String[] {"1"});
        if (c.moveToFirst()) ret = c.getInt(0);
        c.close();
        return ret;
    }
}
