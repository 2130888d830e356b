/*
 * Reads and writes single long and boolean values in one private preferences file, fetched from
 * the given context on every call, so all callers share the same keys.
 */
package lannelia.selvilio.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every value of the app is kept in one private preferences file.
 */
public class SharedPreferencesUtils {

    private static final String PREFERENCES_NAME = "telugu_calendar";

    private SharedPreferencesUtils() {

    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The editor's changes stay pending until the caller commits or applies them; clear() followed
     * by commit() empties every key at once.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static long readLong(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    /**
     * Writes go through commit(), so the value is on disk by the time the call returns.
     */
    public static void writeLong(Context context, String key, long value) {
        getEditor(context).putLong(key, value).commit();
    }

    public static boolean readBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void writeBoolean(Context context, String key, boolean value) {
        getEditor(context).putBoolean(key, value).commit();
    }
}
