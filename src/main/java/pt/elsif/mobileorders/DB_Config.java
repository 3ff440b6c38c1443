package pt.elsif.mobileorders;

import android.content.Context;
import android.database.Cursor;

/**
 * The app's own configuration database (MainMod.DB_ConfigName): one Configura row per company
 * and the NV table. Opened as DB_Empresa opens its files; both tables are created on open when
 * missing.
 */
public class DB_Config extends DB_Empresa {

    public DB_Config(Context ctx, String name) {
        super(ctx, name);
    }

    @Override
    public void open() {
        super.open();
        ExecSQL("CREATE TABLE IF NOT EXISTS Configura (NumRegisto INTEGER PRIMARY KEY AUTOINCREMENT, Activo INTEGER, LastActivo INTEGER,"
                + " NomeEmpresa TEXT, ServerAddress TEXT, SQLServer TEXT, SQLLogin TEXT, SQLPassword TEXT, SQLDatabase TEXT,"
                + " Vendedor TEXT, CodigoECNVendedor TEXT, ImportaDadosECN INTEGER, ImprimePrecoDescontoEncomenda INTEGER,"
                + " ImprimeTotaisEncomenda INTEGER, RecScanner INTEGER, UnidadesEncomendas TEXT, DiasHistObjectivos INTEGER,"
                + " Lic_SQL TEXT, Lic_Login TEXT, Lic_Pwd TEXT, FileName TEXT)");
        ExecSQL("CREATE TABLE IF NOT EXISTS NV (Date TEXT, lista TEXT)");
    }

    /**
     * NumRegisto of the first Configura row with Activo=1, or 0 when there is none.
     */
    public int GetNumRegistoEmpresaActiva() {
        int ret = 0;
        Cursor c = Database().rawQuery("Select NumRegisto from Configura Where Activo=?", new String[] {"1"});
        if (c.moveToFirst()) ret = c.getInt(0);
        c.close();
        return ret;
    }
}
