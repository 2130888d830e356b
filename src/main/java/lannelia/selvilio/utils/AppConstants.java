/*
 * Constants shared by implementing this interface, so classes like the decorators and RateThisApp
 * use names such as DOT_RADIUS and KEY_OPT_OUT unqualified.
 */
package lannelia.selvilio.utils;

public interface AppConstants {
    String DEVICE_ID = "SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID";
    String FULL_SCREEN_AD_ID = "YOUR_FULL_SCREEN_AD_UNIT_ID";

    String NAME_OF_THE_CURRENT_YEAR ="శ్రీ  దుర్ముఖి నామ సంవత్సరం ";
    String DATA_RESP_ERROR="Data Not inserted!!";
    String DATE_FORMAT="M/d/yyyy";
    String TIMER_START_TIME="timerStartTime";
    int MAX_YEAR = 1;
    int DOT_RADIUS = 8;
    /**
     * Durations in milliseconds: 30*60*1000 is 1,800,000, thirty minutes.
     */
    int RATE_TIMER =30*60*1000;
    String KEY_OPT_OUT = "rta_opt_out";
    int RATE_TIMER_LATER =60*60*1000;
}
