package pt.elsif.mobileorders;

import android.content.ContentValues;
import android.content.Context;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the stand-ins once, empties the app's database folder, adds a company that
 * points at the head-office stand-in and imports its data through AndroidImportService.
 */
public final class TestSupport {

    static final String SERVER = "http://127.0.0.1:" + System.getenv().getOrDefault("MO_SERVER_PORT", "8090") + "/en_androidimportservice";
    static final String DBDIR = "//data/data/pt.elsif.mobileorders/databases/";
    private static boolean started = false;

    private TestSupport() {
    }

    static synchronized void startStandIns() throws Exception {
        if (!started) {
            new ProcessBuilder("bash", "stubs/start.sh").inheritIO().start().waitFor();
            started = true;
        }
    }

    /** Removes every database of the app, so each test starts with no company. */
    static void clean() {
        File[] files = new File(DBDIR).listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
        MainMod.DB_EmpresaName = "";
        MainMod.DB_EmpresaNameInv = "";
        MainMod.DB_EmpresaNameImg = "";
    }

    /** Adds the active company of seller V01 (ERP database DEMO, sa/demo) as frmConfig saves it. */
    static int addCompany(Context ctx, int importaECN) {
        ContentValues cv = new ContentValues();
        cv.put("Activo", 1);
        cv.put("LastActivo", 0);
        cv.put("NomeEmpresa", "Demo");
        cv.put("ServerAddress", SERVER);
        cv.put("SQLServer", "erp");
        cv.put("SQLLogin", "sa");
        cv.put("SQLPassword", "demo");
        cv.put("SQLDatabase", "DEMO");
        cv.put("Vendedor", "V01");
        cv.put("CodigoECNVendedor", "1001");
        cv.put("ImportaDadosECN", importaECN);
        cv.put("ImprimePrecoDescontoEncomenda", 1);
        cv.put("ImprimeTotaisEncomenda", 1);
        cv.put("RecScanner", 0);
        cv.put("UnidadesEncomendas", "");
        cv.put("DiasHistObjectivos", 30);
        cv.put("Lic_SQL", "");
        cv.put("Lic_Login", "");
        cv.put("Lic_Pwd", "");
        cv.put("FileName", "emp1.db");
        DB_Config db = new DB_Config(ctx, MainMod.DB_ConfigName);
        db.open();
        int num = (int) db.Insert("Configura", cv);
        db.close();
        MainMod.ServerAddress = SERVER;
        MainMod.Vendedor = "V01";
        MainMod.CodEcnVendedor = "1001";
        MainMod.SQLServer = "erp";
        MainMod.SQLDatabase = "DEMO";
        MainMod.SQLLogin = "sa";
        MainMod.SQLPassword = "demo";
        MainMod.DB_EmpresaName = "emp1.db";
        MainMod.DB_EmpresaNameInv = "Invemp1.db";
        MainMod.DB_EmpresaNameImg = "Imgemp1.db";
        return num;
    }

    /** Company V01 with its company, inventory and images databases imported and loaded. */
    static void importedCompany(Context ctx) throws Exception {
        startStandIns();
        clean();
        addCompany(ctx, 0);
        String pkg = ctx.getPackageName();
        check(AndroidImportService.WSWebServiceToDevice(pkg, MainMod.ServerAddress, MainMod.Vendedor, MainMod.CodEcnVendedor, MainMod.SQLServer, MainMod.SQLDatabase, MainMod.SQLLogin, MainMod.SQLPassword));
        check(AndroidImportService.WSWebServiceToDeviceInv(pkg, MainMod.ServerAddress, MainMod.Vendedor, MainMod.CodEcnVendedor, MainMod.SQLServer, MainMod.SQLDatabase, MainMod.SQLLogin, MainMod.SQLPassword));
        check(AndroidImportService.WSWebServiceToDeviceImg(pkg, MainMod.ServerAddress, MainMod.Vendedor, MainMod.CodEcnVendedor, MainMod.SQLServer, MainMod.SQLDatabase, MainMod.SQLLogin, MainMod.SQLPassword));
        if (!MainMod.LoadConfiguraEmpresa(ctx)) throw new AssertionError("company data not loaded");
    }

    private static void check(Object ret) {
        if (ret instanceof Boolean && !((Boolean) ret)) throw new AssertionError("import failed: " + AndroidImportService.lastErrorMsg);
        if (ret instanceof String && ((String) ret).startsWith("exp_")) throw new AssertionError("import failed: " + ret);
    }

    /** Runs the main looper until done() holds: AsyncTasks and worker threads finish on their own. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
