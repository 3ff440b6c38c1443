package pt.elsif.mobileorders;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * A company database (company, "Inv" inventory or "Img" images file). The file is the one the
 * import writes, "//data/data/<package>/databases/<name>"; it is created empty when missing. The
 * tables come from the server, so no schema is made here.
 */
public class DB_Empresa {
    private String m_path;
    private SQLiteDatabase m_db;

    public DB_Empresa(Context ctx, String name) {
        m_path = "//data/data/" + ctx.getPackageName() + "/databases/" + name;
    }

    public void open() {
        new File(m_path).getParentFile().mkdirs();
        m_db = SQLiteDatabase.openDatabase(m_path, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    public void close() {
        if (m_db != null) m_db.close();
    }

    public SQLiteDatabase Database() {
        return m_db;
    }

    /**
     * All rows of the table matching where/args, positioned on the first row (when there is one).
     */
    public Cursor GetTabela(String tabela, String where, String[] args) {
        Cursor c = m_db.query(tabela, null, where, args, null, null, null);
        c.moveToFirst();
        return c;
    }

    /**
     * Returns the new row id. A failed insert throws SQLException.
     */
    public long Insert(String tabela, ContentValues cv) {
        return m_db.insertOrThrow(tabela, null, cv);
    }

    public void ExecSQL(String sql) {
        m_db.execSQL(sql);
    }

    public long Conta(String tabela, String where, String[] args) {
        return DatabaseUtils.queryNumEntries(m_db, tabela, where, args);
    }

    public int Update(String tabela, ContentValues cv, int numregisto) {
        return m_db.update(tabela, cv, "NumRegisto=?", new String[] {String.valueOf(numregisto)});
    }

    public int Update(String tabela, ContentValues cv, String where, String... args) {
        return m_db.update(tabela, cv, where, args);
    }
}
