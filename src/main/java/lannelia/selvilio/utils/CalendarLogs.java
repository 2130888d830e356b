package lannelia.selvilio.utils;

import android.util.Log;

/**
 * All levels share one tag and one switch, so changing isLogEnabled turns every call on or off
 * together.
 */
public class CalendarLogs {

    private static final String tag = "NEWSLOGS";
    /**
     * Private and never reassigned in this class, so every method here writes nothing while it
     * stays false.
     */
    private static boolean isLogEnabled = false;

    // private constructor not allow to instantiate any instance
    private CalendarLogs(){

    }

    /*
     * method to show logs only in verbose level
     * parameter is data string
     */
    public static void v(String data){
        if(isLogEnabled){
            Log.v(tag, data);
        }
    }

    /*
     * method to show logs only in debug level
     * parameter is data string
     */
    public static void d(String data){
        if(isLogEnabled){
            Log.d(tag, data);
        }
    }

    /*
     * method to show logs only in information level
     * parameter is data string
     */
    public static void i(String data){
        if(isLogEnabled){
            Log.i(tag, data);
        }
    }

    /*
     * method to show logs only in warning level
     * parameter is data string
     */
    public static void w(String data){
        if(isLogEnabled){
            Log.w(tag, data);
        }
    }

    /*
     * method to show logs only in error level
     * parameter is data string
     */
    public static void e(String data){
        if(isLogEnabled){
            Log.e(tag, data);
        }
    }

}
