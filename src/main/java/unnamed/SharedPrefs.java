/*
 * Reads and writes strings in one private preferences file shared by every subclass; putPref
 * commits synchronously, so a later getPref sees the value but the caller blocks on disk.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SharedPrefs {
    public static String getPref(Context context, String key, String defaultVal) {
        return context.getSharedPreferences("link_prefs", Context.MODE_PRIVATE).getString(key, defaultVal);
    }
    public static void putPref(Context context, String key, String str) {
        SharedPreferences.Editor edit = context.getSharedPreferences("link_prefs", Context.MODE_PRIVATE).edit();
        edit.putString(key, str);
        edit.commit();
    }
}
