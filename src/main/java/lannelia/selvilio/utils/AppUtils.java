package lannelia.selvilio.utils;

import android.content.Context;
import android.widget.Toast;

public class AppUtils {

    private AppUtils() {

    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Puts the value in place of the first ~ of the query.
     */
    public static String getStringQuery(String query, String replace) {
        return getStringQuery(query, new String[]{replace});
    }

    /**
     * Puts the values, in turn, in place of the query's ~ marks, first to last.
     */
    public static String getStringQuery(String query, String[] replace) {
        StringBuilder builder = new StringBuilder();
        int start = 0;
        for (String value : replace) {
            int mark = query.indexOf('~', start);
            if (mark < 0) {
                break;
            }
            builder.append(query, start, mark).append(value);
            start = mark + 1;
        }
        return builder.append(query.substring(start)).toString();
    }
}
