package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SharedPrefs {
    public static String getPref(Context context, String key, String defaultVal) {
        return context.getSharedPreferences("link_prefs", 0).getString(key, defaultVal);
    }
    public static void putPref(Context context, String key, String str) {
        SharedPreferences.Editor edit = context.getSharedPreferences("link_prefs", 0).edit();
        edit.putString(key, str);
        edit.commit();
    }
}
