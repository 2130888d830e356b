/*
 * Shows a calendar whose days are looked up in a local database, filling a bottom panel with
 * today's details and a dialog with the details of any tapped day. Database calls are asynchronous
 * and report back through OperationComplete callbacks. When the lookup of all data returns null or
 * the failure code, the activity seeds the calendar and moon tables from inherited arrays, and
 * each successful insert refreshes today's panel. A countdown, resumed across launches through
 * shared preferences, ends by handing control to RateThisApp. Banner and interstitial ads load
 * alongside, and the interstitial is shown on some dialog closes.
 */
package lannelia.selvilio;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import selvilio.lannelia.R;

import lannelia.selvilio.callbacks.RateTimerCallbacks;
import lannelia.selvilio.database.DatabaseAdapter;
import lannelia.selvilio.database.DatabaseConstants;
import lannelia.selvilio.decorator.BlackEventDecorator;
import lannelia.selvilio.decorator.WhiteEventDecorator;
import lannelia.selvilio.utils.AppConstants;
import lannelia.selvilio.utils.AppUtils;
import lannelia.selvilio.utils.CalendarLogs;
import lannelia.selvilio.utils.SharedPreferencesUtils;
import lannelia.selvilio.views.RateThisApp;

public class MainActivity extends CalendarInfoFragment implements OnDateSelectedListener, DatabaseConstants, AppConstants, RateTimerCallbacks {

    // Database Variables
    private DatabaseAdapter dbAdapter;

    private MaterialCalendarView widget;
    /**
     * Bottom panel labels, filled with today's row by getSelectedDateData when its onClick flag is
     * false.
     */
    private TextView yearName, bl_date, bl_day, bl_thidhi, bl_nakshatram, bl_durmurtamu, bl_shubhasamayamu, bl_varjayamu;
    private AdView mAdView;
    private LinearLayout bottomLayout;

    //TimerVariables
    private long timerTime;
    /**
     * Tick period of the rate countdown in milliseconds, so onTick fires about once a second and
     * timerTime tracks the remaining time to within one second.
     */
    private final long interval = 1000;

    //Dialog Variables
    private TextView dialogDate, dialogDay, dialogThidhi, dialogNakshatram, dialogDurmurtamu, dialogShubhasamayamu, dialogVarjayamu;
    private Button dialogButton;
    private InterstitialAd mInterstitialAd;

    //Date format type
    private SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);

    //rate
    private RateThisApp rateThisApp;
    /**
     * Overwritten in onCreate, before any use, by the stored remaining time, with RATE_TIMER as
     * the fallback.
     */
    private long startTime = 50000;
    /**
     * Holds at most one running countdown; cancelTimer stops it and clears the reference so a
     * restart does not leave two timers ticking.
     */
    private SessionCountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must follow setContentView because init looks up views, and must precede the query below
        // because it creates dbAdapter.
        init();


        //setting data to ads
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        // a response of 1 signals an error
        dbAdapter.getData(GET_ALL_DATA, new DatabaseAdapter.OperationComplete() {
            @Override
            public void taskComplete(ArrayList<HashMap<String, String>> data, byte resp) {
                // Null data or the failure code is treated as an empty database and triggers
                // seeding; otherwise today's row is shown directly.
                if (data != null && resp != DatabaseAdapter.DATA_RESP_FAILURE) {
                    setCurrentDateData();

                } else {
                    insertValuesIntoDb();
                }

            }
        });

        // Resumes the countdown from the remaining milliseconds saved in onDestroy, so usage time
        // adds up across launches.
        startTime = SharedPreferencesUtils.readLong(this, TIMER_START_TIME, RATE_TIMER);


        // rate timer initializations

        rateThisApp = new RateThisApp(this);
        // The countdown only runs when RateThisApp decides the dialog is due; startAppUsageTimer
        // also checks the opt-out flag.
        if (rateThisApp.shouldShowRateDialog(this)) {
            startAppUsageTimer(startTime);
        }


        //add google interstitial ads

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // Reloads after every close so the dialog handler has a fresh ad ready for its next show.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });

        // First load, so an ad may already be ready when the first dialog is closed.
        requestNewInterstitial();

    }

    /**
     * Binds views, creates the database adapter and configures the calendar: today selected, the
     * allowed range clamped, and the event decoration started in the background.
     */
    private void init() {
        hideKeyboard(this);
        dbAdapter = new DatabaseAdapter(this, DATABASE_NAME, DATABASE_VERSION, DATABASE_TABLES);

        widget = findViewById(R.id.calendarView);
        yearName = findViewById(R.id.yearName);

        bottomLayout = findViewById(R.id.bottomLayout);
        bl_date = findViewById(R.id.bl_date);
        bl_day = findViewById(R.id.bl_day);
        bl_thidhi = findViewById(R.id.bl_thidhi);
        bl_nakshatram = findViewById(R.id.bl_nakshatram);
        bl_durmurtamu = findViewById(R.id.bl_durmurtamu);
        bl_shubhasamayamu = findViewById(R.id.bl_shubhasamayamu);
        bl_varjayamu = findViewById(R.id.bl_varjayamu);

        mAdView = findViewById(R.id.adView);

        widget.setTileSizeDp(37);

        yearName.setText(NAME_OF_THE_CURRENT_YEAR);
        widget.setOnDateChangedListener(this);
        widget.addDecorator(new DbDayDisableDecorator());

        Calendar calendar = Calendar.getInstance();
        widget.setSelectedDate(calendar.getTime());

        // Calendar.set keeps the current time of day and changes only the date, so in year Y the
        // minimum becomes 11 April Y.
        calendar.set(calendar.get(Calendar.YEAR), Calendar.APRIL, 11);
        widget.state().edit().setMinimumDate(calendar.getTime()).commit();

        // The calendar still holds year Y after the previous set, so the maximum becomes 28 March
        // of Y plus MAX_YEAR.
        calendar.set(calendar.get(Calendar.YEAR) + MAX_YEAR, Calendar.MARCH, 28);
        widget.state().edit().setMaximumDate(calendar.getTime()).commit();

        // Runs on its own single-thread executor rather than the shared AsyncTask executor, so the
        // two-second sleep does not hold up other tasks queued there.
        new ApiSimulator().executeOnExecutor(Executors.newSingleThreadExecutor());
    }


    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, CalendarDay date, boolean selected) {
        // The date is formatted with DATE_FORMAT to serve as the lookup key; true routes the
        // result to the dialog instead of the bottom panel.
        getSelectedDateData(dateFormat.format(date.getDate()), true);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CalendarLogs.i("onDestroy :" + timerTime);
        // Stores the last remaining time so the next onCreate resumes from it; if no tick has
        // happened yet, timerTime is still zero.
        SharedPreferencesUtils.writeLong(this, TIMER_START_TIME, timerTime);
        // Stops the countdown so onFinish cannot try to show the rate dialog for a destroyed
        // activity.
        cancelTimer();
    }

    /**
     * Copies the inherited parallel arrays into the database, one row per index, for both the
     * calendar and the moon tables.
     */
    private void insertValuesIntoDb() {
        // Every array is read at index i up to date.length, so logging all lengths shows at once
        // whether any of them is shorter.
        CalendarLogs.i("date: " + date.length + " day: " + day.length + " thidhi: " + thidhi.length + " nakshatram: " + nakshatram.length + " varjayamu: " + varjayamu.length +
                " durmurtamu: " + durmurtamu.length + " shubhasamayamu: " + shubhasamayamu.length);
        for (int i = 0; i < date.length; i++) {
            ContentValues calendarValues = new ContentValues();
            calendarValues.put(Calendar_Details.CALENDAR_DATE, date[i]);
            calendarValues.put(Calendar_Details.CALENDAR_DAY, day[i]);
            calendarValues.put(Calendar_Details.CALENDAR_THIDHI, thidhi[i]);
            calendarValues.put(Calendar_Details.CALENDAR_NAKSHATRAM, nakshatram[i]);
            calendarValues.put(Calendar_Details.CALENDAR_VARJAYAMU, varjayamu[i]);
            calendarValues.put(Calendar_Details.CALENDAR_DURMURTAMU, durmurtamu[i]);
            calendarValues.put(Calendar_Details.CALENDAR_SHUBHASAMAYAMU, shubhasamayamu[i]);
            calendarValues.put(Calendar_Details.CALENDAR_YEAR_NAME, NAME_OF_THE_CURRENT_YEAR);

            // Each row is a separate asynchronous insert; each success re-runs setCurrentDateData,
            // so the panel is refreshed once per row, while a failure only shows a toast for that
            // row.
            dbAdapter.insert(TABLENAME_CALENDAR, null, calendarValues, new DatabaseAdapter.OperationComplete() {
                @Override
                public void taskComplete(ArrayList<HashMap<String, String>> data, byte resp) {
                    if (resp == DatabaseAdapter.DATA_RESP_FAILURE)
                        AppUtils.showToast(MainActivity.this, DATA_RESP_ERROR);
                    else
                        setCurrentDateData();
                }
            });
        }

        // The loop bound comes from purnami, and amavasya is read at the same index, so it needs
        // at least as many entries.
        for (int i = 0; i < purnami.length; i++) {
            ContentValues moonValues = new ContentValues();
            moonValues.put(Moon_Details.PURNAMI, purnami[i]);
            moonValues.put(Moon_Details.AMAVASYA, amavasya[i]);

            dbAdapter.insert(TABLENAME_MOON_DETAILS, null, moonValues, new DatabaseAdapter.OperationComplete() {
                @Override
                public void taskComplete(ArrayList<HashMap<String, String>> data, byte resp) {
                    if (resp == DatabaseAdapter.DATA_RESP_FAILURE)
                        AppUtils.showToast(MainActivity.this, DATA_RESP_ERROR);
                }
            });
        }
    }


    private void setCurrentDateData() {
        Calendar currentDate = Calendar.getInstance();

        // False sends the result to the bottom panel rather than to a dialog.
        getSelectedDateData(dateFormat.format(currentDate.getTime()), false);

    }


    /**
     * Looks up one date and routes its row either to a new dialog (onClick true) or to the bottom
     * panel (onClick false).
     */
    private void getSelectedDateData(String choosenDate, final boolean onClick) {


        dbAdapter.getData(GET_SELECTED_DATE_DATA, choosenDate, new DatabaseAdapter.OperationComplete() {
            @Override
            public void taskComplete(ArrayList<HashMap<String, String>> data, byte resp) {
                if (data != null && resp != DatabaseAdapter.DATA_RESP_FAILURE) {
                    // Only the first row is read; the query is expected to return at least one.
                    HashMap<String, String> dbDataHashMap = data.get(0);
                    if (onClick) {
                        loadDialogBox(dbDataHashMap.get(Calendar_Details.CALENDAR_DATE), dbDataHashMap.get(Calendar_Details.CALENDAR_DAY), dbDataHashMap.get(Calendar_Details.CALENDAR_THIDHI), dbDataHashMap.get(Calendar_Details.CALENDAR_NAKSHATRAM)
                                , dbDataHashMap.get(Calendar_Details.CALENDAR_VARJAYAMU), dbDataHashMap.get(Calendar_Details.CALENDAR_DURMURTAMU), dbDataHashMap.get(Calendar_Details.CALENDAR_SHUBHASAMAYAMU));
                    } else {
                        // Each label is its string resource followed by the stored value for that
                        // column.
                        bl_date.setText(getString(R.string.thedhi).concat(dbDataHashMap.get(Calendar_Details.CALENDAR_DATE)));
                        bl_day.setText(getString(R.string.roju).concat(dbDataHashMap.get(Calendar_Details.CALENDAR_DAY)));
                        bl_thidhi.setText(getString(R.string.thidhi).concat(dbDataHashMap.get(Calendar_Details.CALENDAR_THIDHI)));
                        bl_nakshatram.setText(getString(R.string.nakshatram).concat(dbDataHashMap.get(Calendar_Details.CALENDAR_NAKSHATRAM)));
                        bl_varjayamu.setText(getString(R.string.varjayamu).concat(dbDataHashMap.get(Calendar_Details.CALENDAR_VARJAYAMU)));
                        bl_durmurtamu.setText(getString(R.string.durmurtamu).concat(dbDataHashMap.get(Calendar_Details.CALENDAR_DURMURTAMU)));
                        bl_shubhasamayamu.setText(getString(R.string.shubhasamayamu).concat(dbDataHashMap.get(Calendar_Details.CALENDAR_SHUBHASAMAYAMU)));

                    }


                } else {
                    // Any failed lookup ends in a toast, with no retry.
                    AppUtils.showToast(MainActivity.this, DATA_RESP_ERROR);
                }
            }
        });
    }


    /**
     * Builds a new dialog on each call and rebinds the dialog fields to its views, so those fields
     * refer to the most recently opened dialog.
     */
    private void loadDialogBox(String date, String day, String thidhi, String nakshatram, String varjayamu, String durmurtamu, String shubhasamayamu) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setTitle(R.string.samacharamu);

        // set the custom dialog components - text and button
        dialogDate = dialog.findViewById(R.id.date);
        dialogDay = dialog.findViewById(R.id.day);
        dialogThidhi = dialog.findViewById(R.id.thidhi);
        dialogNakshatram = dialog.findViewById(R.id.nakshatram);
        dialogVarjayamu = dialog.findViewById(R.id.varjayamu);
        dialogDurmurtamu = dialog.findViewById(R.id.durmurtamu);
        dialogShubhasamayamu = dialog.findViewById(R.id.shubhasamayamu);
        dialogButton = dialog.findViewById(R.id.dialogButtonOK);

        dialogDate.setText(getString(R.string.thedhi).concat(date));
        dialogDay.setText(getString(R.string.roju).concat(day));
        dialogThidhi.setText(getString(R.string.thidhi).concat(thidhi));
        dialogNakshatram.setText(getString(R.string.nakshatram).concat(nakshatram));
        dialogVarjayamu.setText(getString(R.string.varjayamu).concat(varjayamu));
        dialogDurmurtamu.setText(getString(R.string.durmurtamu).concat(durmurtamu));
        dialogShubhasamayamu.setText(getString(R.string.shubhasamayamu).concat(shubhasamayamu));

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // count is shared by all dialogs of this activity, so the interstitial is tried on
                // the first and fourth OK presses overall. If no ad is loaded at that moment, the
                // dialog stays open but count still advances, so the next press closes it without
                // an ad.
                if (count == 0 || count == 3) {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        dialog.dismiss();
                    }
                } else
                    dialog.dismiss();

                count++;

            }
        });

        dialog.show();

    }

    /**
     * Number of OK presses across all dialogs since the activity was created; nothing resets it.
     */
    private int count = 0;

    /**
     * Every request registers DEVICE_ID as a test device.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(DEVICE_ID)
                .build();

        mInterstitialAd.loadAd(adRequest);
    }


    /**
     * Start the app usage timer
     */
    public void startAppUsageTimer(long timeToStart) {
        CalendarLogs.i("startAppUsageTimer");
        // Cancels any running countdown first so repeated calls, such as from setTimerTime,
        // restart the timer instead of stacking timers.
        cancelTimer();
        // Once the opt-out flag is set, no new countdown is started.
        boolean isAlreadyRated = SharedPreferencesUtils.readBoolean(this, KEY_OPT_OUT, false);
        if (!isAlreadyRated) {
            CalendarLogs.i(" not returns startAppUsageTimer : " + timeToStart);
            countDownTimer = new SessionCountDownTimer(timeToStart, interval);
            countDownTimer.start();
        }
    }

    /**
     * Countdown whose ticks keep timerTime current for saving and whose finish hands the rate
     * decision to RateThisApp.
     */
    public class SessionCountDownTimer extends CountDownTimer {

        public SessionCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            CalendarLogs.i(timerTime + "onFinish");
            rateThisApp.showRateDialogIfNeeded(MainActivity.this);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: leaving the app with 23400 ms left makes onDestroy store 23400, and the
            // next launch counts down from there.
            timerTime = millisUntilFinished;
            CalendarLogs.i("" + timerTime);
        }

    }

    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void setTimerTime(long timerTime) {
        startAppUsageTimer(timerTime);
    }


    /**
     * api simulator for decorator black color and white color
     */

    private class ApiSimulator extends AsyncTask<Void, Void, List<CalendarDay>> {

        /**
         * Waits two seconds off the main thread, then builds the day list that onPostExecute
         * passes to both event decorators.
         */
        @Override
        protected List<CalendarDay> doInBackground(@NonNull Void... voids) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();

            }

            Calendar calendar = Calendar.getInstance();
            ArrayList<CalendarDay> dates = new ArrayList<>();

            // Adds one entry per element of amavasya, each built from the same current calendar
            // value.
            for (int i = 0; i < amavasya.length; i++) {
                CalendarDay day = CalendarDay.from(calendar);
                dates.add(day);
            }
            return dates;
        }

        @Override
        protected void onPostExecute(@NonNull List<CalendarDay> calendarDays) {
            super.onPostExecute(calendarDays);
            // Skips decorating when the activity is already closing, since the task can finish
            // after the user leaves.
            if (isFinishing()) {
                return;
            }
            // Both decorators receive the same list, with black and white as their colors.
            widget.addDecorator(new BlackEventDecorator(Color.BLACK, calendarDays));
            widget.addDecorator(new WhiteEventDecorator(Color.WHITE, calendarDays));
        }
    }

    /**
     * Db data decorator
     */
    private class DbDayDisableDecorator implements DayViewDecorator {

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return false;
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setDaysDisabled(true);
        }
    }

}
