package pt.elsif.mobileorders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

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

    /** Company V01 added as the only company, nothing imported, the stand-ins running. */
    static void company(Context ctx) throws Exception {
        startStandIns();
        clean();
        addCompany(ctx, 0);
    }

    /** Company V01 with its company, inventory and images databases imported and loaded. */
    static void importedCompany(Context ctx) throws Exception {
        company(ctx);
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

    /** A database of the app by its name (under DBDIR), or any database file by its path. */
    private static SQLiteDatabase open(String db) {
        return SQLiteDatabase.openDatabase(db.contains("/") ? db : DBDIR + db, null, SQLiteDatabase.OPEN_READWRITE);
    }

    static void exec(String db, String sql, Object... args) {
        SQLiteDatabase d = open(db);
        d.execSQL(sql, args);
        d.close();
    }

    /** The first column of the first row of sql on database db, or null. */
    static String query(String db, String sql, String... args) {
        SQLiteDatabase d = open(db);
        Cursor c = d.rawQuery(sql, args);
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        d.close();
        return s;
    }

    /** The rows of sql on database db: their columns joined with " ", the rows with "|". */
    static String rows(String db, String sql, String... args) {
        SQLiteDatabase d = open(db);
        Cursor c = d.rawQuery(sql, args);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext())
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? " " : c.isFirst() ? "" : "|").append(c.getString(i));
        c.close();
        d.close();
        return sb.toString();
    }

    /** The texts of the text views under v, each followed by a space. */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** The views under v (v first, depth first) that p accepts, added to out. */
    static List<View> views(View v, Predicate<View> p, List<View> out) {
        if (p.test(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), p, out);
        return out;
    }

    /** The first button of the screen that reads text. */
    static View view(Activity a, String text) {
        return views(a.getWindow().getDecorView(), v -> v instanceof Button && ((Button) v).getText().toString().equals(text), new ArrayList<>()).get(0);
    }

    /** Builds the screen the intent starts; its listView1 once it has an adapter. */
    @SuppressWarnings("unchecked")
    static ListView list(Intent started) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        ListView lv = Robolectric.buildActivity(cls, started).setup().get().findViewById(R.id.listView1);
        waitFor(() -> lv.getAdapter() != null);
        return lv;
    }

    /** Presses OK on the latest alert. */
    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses OK on the latest alert; the message of the alert that follows, once no progress dialog shows. */
    static String okThenMessage() throws InterruptedException {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ok();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
