/*
 * Reads and writes string settings in one private preferences file. Writes use commit, which
 * blocks until the change is written to disk.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's settings: one SharedPreferences file.
 */
public class SpUtil {

    private final SharedPreferences preferences;

    public SpUtil(Context context) {
        preferences = context.getSharedPreferences("bmob_pro_file", Context.MODE_PRIVATE);
    }

    public String getValue(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void setValue(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
