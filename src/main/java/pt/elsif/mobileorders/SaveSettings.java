/*
 * Static helpers that read and write single string and int values by key in the app's default
 * shared preferences, returning the given fallback when the key is absent; each setter commits
 * synchronously, so the value is stored before the call returns.
 */
package pt.elsif.mobileorders;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Device settings (printer address and model, objective colour filters) kept in the app's
 * default shared preferences.
 */
public class SaveSettings {

    private static SharedPreferences Prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static String getStringSetting(Context ctx, String chave, String omissao) {
        return Prefs(ctx).getString(chave, omissao);
    }

    public static void setStringSetting(Context ctx, String chave, String valor) {
        Prefs(ctx).edit().putString(chave, valor).commit();
    }

    public static int getIntSetting(Context ctx, String chave, int omissao) {
        // getInt throws ClassCastException when the key holds a value of another type, such as a
        // string written by setStringSetting.
        return Prefs(ctx).getInt(chave, omissao);
    }

    public static void setIntSetting(Context ctx, String chave, int valor) {
        Prefs(ctx).edit().putInt(chave, valor).commit();
    }
}
