/*
 * Drives the main activity under Robolectric and checks the header and calendar range, the
 * first-start filling of both tables, the bottom panel and day dialog, the moon-day markers, the
 * interstitial behind the dialog's OK button and the rate countdown with its kept answers. Work
 * from other threads is awaited by sleeping and idling the main looper, while timers run on the
 * looper's virtual clock through idleFor. Rows are counted by opening the database file directly,
 * and private fields are read or replaced by reflection.
 */
package lannelia.selvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import lannelia.selvilio.database.DatabaseAdapter;
import lannelia.selvilio.database.DatabaseConstants;
import lannelia.selvilio.decorator.BlackEventDecorator;
import lannelia.selvilio.decorator.WhiteEventDecorator;
import lannelia.selvilio.utils.AppConstants;
import lannelia.selvilio.utils.SharedPreferencesUtils;
import selvilio.lannelia.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest implements AppConstants, DatabaseConstants {

    /**
     * PANEL, DIALOG and LABELS are parallel: index i names the same almanac field in the bottom
     * panel, the day dialog and the label prefix, so their order must stay in step with each other
     * and with the value arrays the tests build.
     */
    private static final int[] PANEL = {R.id.bl_date, R.id.bl_day, R.id.bl_thidhi, R.id.bl_nakshatram,
            R.id.bl_varjayamu, R.id.bl_durmurtamu, R.id.bl_shubhasamayamu};
    private static final int[] DIALOG = {R.id.date, R.id.day, R.id.thidhi, R.id.nakshatram,
            R.id.varjayamu, R.id.durmurtamu, R.id.shubhasamayamu};
    private static final int[] LABELS = {R.string.thedhi, R.string.roju, R.string.thidhi, R.string.nakshatram,
            R.string.varjayamu, R.string.durmurtamu, R.string.shubhasamayamu};

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsYearCalendarPanelAndBanner() throws Exception {
        MainActivity activity = start();
        MaterialCalendarView widget = activity.findViewById(R.id.calendarView);
        int year = Calendar.getInstance().get(Calendar.YEAR);

        assertEquals(NAME_OF_THE_CURRENT_YEAR, ((TextView) activity.findViewById(R.id.yearName)).getText().toString());
        assertEquals(CalendarDay.today(), widget.getSelectedDate());
        // The range runs from April 11 of the current year to March 28 of the next, e.g. a run in
        // 2025 expects 2025-04-11 to 2026-03-28.
        assertEquals(CalendarDay.from(year, Calendar.APRIL, 11), widget.getMinimumDate());
        assertEquals(CalendarDay.from(year + 1, Calendar.MARCH, 28), widget.getMaximumDate());
        assertEquals(PANEL.length, ((ViewGroup) activity.findViewById(R.id.bottomLayout)).getChildCount());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        // Today has no row in the 2016-17 almanac.
        await(() -> DATA_RESP_ERROR.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(DATA_RESP_ERROR, ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) activity.findViewById(R.id.bl_date)).getText().toString());
    }

    @Test
    public void firstStartFillsTablesAndLaterStartInsertsNothing() throws Exception {
        MainActivity activity = startFilled();
        assertEquals(activity.purnami.length, rows(TABLENAME_MOON_DETAILS));
        for (int i = 0; i < activity.date.length; i++) {
            // Matching on four columns at once with a count of exactly one catches both doubled
            // rows and values shifted between columns or indexes.
            assertEquals(1, rows(TABLENAME_CALENDAR, "Date = ? AND Day = ? AND Shubhasamayamu = ? AND YearName = ?",
                    activity.date[i], activity.day[i], activity.shubhasamayamu[i], NAME_OF_THE_CURRENT_YEAR));
        }
        for (int i = 0; i < activity.purnami.length; i++) {
            assertEquals(1, rows(TABLENAME_MOON_DETAILS, "purnami = ? AND amavasya = ?", activity.purnami[i], activity.amavasya[i]));
        }

        // The second start finds no row for today and toasts; counting toasts first lets the wait
        // end on that new toast rather than the one from the first start.
        int toasts = ShadowToast.shownToastCount();
        start();
        await(() -> ShadowToast.shownToastCount() > toasts);
        // A short extra pause plus idle lets any insert the second start queued reach the file
        // before the counts.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.date.length, rows(TABLENAME_CALENDAR));
        assertEquals(activity.purnami.length, rows(TABLENAME_MOON_DETAILS));
    }

    @Test
    public void bottomPanelShowsTodaysRow() throws Exception {
        ContentValues row = new ContentValues();
        // Values follow the PANEL order; the first is today in DATE_FORMAT, so the row matches the
        // lookup the activity makes at start.
        String[] values = {new SimpleDateFormat(DATE_FORMAT).format(Calendar.getInstance().getTime()),
                "ఆదివారం", "అమావాస్య", "చిత్త", "మ.03.19 - సా.05.07", "సా.04.13 - సా.04.59", "ఉ.11.36 - మ.12.22"};
        String[] columns = {"Date", "Day", "Thidhi", "Nakshatram", "Varjayamu", "Durmurtamu", "Shubhasamayamu"};
        for (int i = 0; i < columns.length; i++) {
            row.put(columns[i], values[i]);
        }
        // Written through an adapter on the app's database name, version and tables, and closed
        // before start, so the activity opens the same file with the row already in it.
        DatabaseAdapter adapter = new DatabaseAdapter(context, DATABASE_NAME, DATABASE_VERSION, DATABASE_TABLES);
        adapter.getWritableDatabase().insert(TABLENAME_CALENDAR, null, row);
        adapter.close();

        MainActivity activity = start();
        TextView date = activity.findViewById(R.id.bl_date);
        // The date line getting any text marks that the lookup has answered.
        await(() -> date.getText().length() > 0);
        for (int i = 0; i < PANEL.length; i++) {
            // Each line is its label string followed straight by the stored value, with no
            // separator.
            assertEquals(activity.getString(LABELS[i]) + values[i], ((TextView) activity.findViewById(PANEL[i])).getText().toString());
        }
        // The count of one shows that the start added no rows to a table that already held one.
        assertEquals(1, rows(TABLENAME_CALENDAR));
    }

    @Test
    public void tappingADayOpensItsRowOrTheToast() throws Exception {
        MainActivity activity = startFilled();
        // indexOf gives -1 if the almanac has no such date, which would throw at the next line.
        int i = Arrays.asList(activity.date).indexOf("10/30/2016");
        String[] expected = {activity.date[i], activity.day[i], activity.thidhi[i], activity.nakshatram[i],
                activity.varjayamu[i], activity.durmurtamu[i], activity.shubhasamayamu[i]};

        Dialog dialog = tap(activity, CalendarDay.from(2016, Calendar.OCTOBER, 30));
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.samacharamu), shadowOf(dialog).getTitle().toString());
        for (int j = 0; j < DIALOG.length; j++) {
            assertEquals(activity.getString(LABELS[j]) + expected[j], ((TextView) dialog.findViewById(DIALOG[j])).getText().toString());
        }

        int toasts = ShadowToast.shownToastCount();
        // October 31 has no row, so the tap must toast the error and open no dialog, leaving the
        // earlier one as the latest.
        activity.onDateSelected(activity.findViewById(R.id.calendarView), CalendarDay.from(2016, Calendar.OCTOBER, 31), true);
        await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(DATA_RESP_ERROR, ShadowToast.getTextOfLatestToast());
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void okButtonShowsLoadedInterstitialOnFirstAndFourthPress() throws Exception {
        MainActivity activity = startFilled();
        // The activity's own listener is moved onto a counting ad, read by reflection from the
        // ad's private field, so closing the counting ad runs the activity's close handling.
        WatchedAd ad = new WatchedAd(activity);
        ad.setAdListener(field(field(activity, "mInterstitialAd"), "adListener"));
        ad.loadAd(new AdRequest.Builder().build());
        setField(activity, "mInterstitialAd", ad);

        // Expected show count after each press: the ad shows on presses one and four only, e.g.
        // after press three the count is still 1.
        int[] shownAfterPress = {1, 1, 1, 2, 2};
        for (int shown : shownAfterPress) {
            Dialog dialog = tap(activity, CalendarDay.from(2016, Calendar.OCTOBER, 30));
            dialog.findViewById(R.id.dialogButtonOK).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(shown, ad.shown);
            // Each closed interstitial requests the next one.
            assertEquals(shown + 1, ad.loads);
            // show() clears the loaded flag, so this holds only because the close handling loads
            // again.
            assertTrue(ad.isLoaded());
        }

        // An interstitial that is not loaded yet keeps the dialog open on the first press.
        MainActivity next = start();
        setField(next, "mInterstitialAd", new InterstitialAd(next));
        Dialog dialog = tap(next, CalendarDay.from(2016, Calendar.OCTOBER, 30));
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void moonDotsMarkAmavasyaBlackAndPurnamiWhite() throws Exception {
        MainActivity activity = start();
        // The view's private decorator list is read live, so the wait sees decorators added after
        // start.
        List<DayViewDecorator> decorators = field(activity.findViewById(R.id.calendarView), "dayViewDecorators");
        // Three decorators in all once the moon days are in; only the black and white ones are
        // checked below.
        await(() -> decorators.size() == 3);

        Set<String> black = new HashSet<>();
        Set<String> white = new HashSet<>();
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        for (DayViewDecorator decorator : decorators) {
            Set<String> marked = decorator instanceof BlackEventDecorator ? black
                    : decorator instanceof WhiteEventDecorator ? white : null;
            if (marked == null) {
                continue;
            }
            // The decorator's private color must match its kind: black for amavasya, white for
            // purnami.
            assertEquals(marked == black ? Color.BLACK : Color.WHITE, (int) field(decorator, "color"));
            Calendar day = Calendar.getInstance();
            day.set(2016, Calendar.APRIL, 1);
            // Two years, so the same day and month in 2017-18 must stay unmarked.
            for (int i = 0; i < 2 * 365; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
                if (decorator.shouldDecorate(CalendarDay.from(day))) {
                    marked.add(format.format(day.getTime()));
                }
            }
        }
        // Set equality demands that every almanac date is marked and nothing else in the two years
        // is.
        assertEquals(new HashSet<>(Arrays.asList(activity.amavasya)), black);
        assertEquals(new HashSet<>(Arrays.asList(activity.purnami)), white);
    }

    @Test
    public void rateCountdownEndsInRateDialogAndEachAnswerIsKept() throws Exception {
        // Rate: the store page of the app's package, then no countdown.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With no stored time left, the first countdown runs the full RATE_TIMER.
        AlertDialog dialog = rateDialogAfter(RATE_TIMER);
        assertEquals(context.getString(R.string.rate_dialog_title), shadowOf(dialog).getTitle().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The positive answer starts a view intent for the app's store page, built from its
        // package id.
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=selvilio.lannelia", store.getDataString());
        assertTrue(SharedPreferencesUtils.readBoolean(context, KEY_OPT_OUT, false));
        assertNoRateDialogWithin(2 * RATE_TIMER_LATER);
        controller.destroy();

        // No: opted out as well.
        SharedPreferencesUtils.getEditor(context).clear().commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        press(rateDialogAfter(RATE_TIMER), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(SharedPreferencesUtils.readBoolean(context, KEY_OPT_OUT, false));
        assertNoRateDialogWithin(2 * RATE_TIMER_LATER);
        controller.destroy();

        // Later, then cancel: each asks again after an hour.
        SharedPreferencesUtils.getEditor(context).clear().commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Neutral does not opt out; the next dialog is due RATE_TIMER_LATER after the press.
        press(rateDialogAfter(RATE_TIMER), AlertDialog.BUTTON_NEUTRAL);
        // Cancelling counts like later rather than no.
        rateDialogAfter(RATE_TIMER_LATER).cancel();
        rateDialogAfter(RATE_TIMER_LATER);
        assertFalse(SharedPreferencesUtils.readBoolean(context, KEY_OPT_OUT, false));
    }

    @Test
    public void optedOutAppStartsNoCountdownAndTimeLeftIsKeptAtDestroy() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A third of the countdown runs on the virtual clock before destroy.
        idle(RATE_TIMER / 3);
        controller.destroy();
        // The value kept under TIMER_START_TIME is the time left: e.g. a 90 000 ms countdown idled
        // for 30 000 ms leaves about 60 000, allowed to be off by one second.
        long left = SharedPreferencesUtils.readLong(context, TIMER_START_TIME, 0);
        assertEquals(RATE_TIMER * 2 / 3, left, 1000);

        Robolectric.buildActivity(MainActivity.class).setup();
        // The next start resumes from the kept remainder, so the dialog is due after left, not the
        // full RATE_TIMER.
        rateDialogAfter(left);

        SharedPreferencesUtils.writeBoolean(context, KEY_OPT_OUT, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNoRateDialogWithin(2 * RATE_TIMER);
    }

    /** Counts what the app asks of the interstitial. */
    private static class WatchedAd extends InterstitialAd {
        int shown;
        int loads;

        WatchedAd(Context context) {
            super(context);
        }

        @Override
        public void loadAd(AdRequest request) {
            // Counted before delegating so the base class still sets its loaded flag.
            loads++;
            super.loadAd(request);
        }

        @Override
        public void show() {
            // The base show() closes the ad at once through the listener, which is where the
            // reload counted above comes from.
            shown++;
            super.show();
        }
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity startFilled() throws Exception {
        MainActivity activity = start();
        // The moon rows are queued after the calendar rows, so they land last.
        await(() -> rows(TABLENAME_MOON_DETAILS) == activity.purnami.length);
        assertEquals(activity.date.length, rows(TABLENAME_CALENDAR));
        return activity;
    }

    private Dialog tap(MainActivity activity, CalendarDay day) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        // Calls the selection listener directly rather than clicking a day cell, so the calendar's
        // own click handling is not exercised.
        activity.onDateSelected(activity.findViewById(R.id.calendarView), day, true);
        // Waits for any dialog newer than the one before; if none comes in ten seconds the next
        // assert fails.
        await(() -> ShadowDialog.getLatestDialog() != before);
        assertNotSame(before, ShadowDialog.getLatestDialog());
        return ShadowDialog.getLatestDialog();
    }

    /** The rate dialog comes when the countdown ends, and not a second before. */
    private AlertDialog rateDialogAfter(long millis) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The window is two seconds wide around millis: nothing at millis minus one second, a
        // showing dialog by millis plus one, e.g. 3 600 000 checks at 3 599 000 and 3 601 000.
        idle(millis - 1000);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        idle(2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, dialog);
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The dialog hands a press to its listener through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertNoRateDialogWithin(long millis) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        idle(millis);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due in that span, with no
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds; on timeout it returns quietly and the caller's
        // next assert reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private long rows(String table, String... where) {
        // Opened read-only by file path, apart from any adapter the app holds, and closed again in
        // finally.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            // where[0] is the selection and the rest are its ? arguments, e.g. rows(T, "a = ?",
            // "x") counts rows whose a equals x; with no where every row counts.
            return DatabaseUtils.queryNumEntries(db, table, where.length == 0 ? null : where[0],
                    where.length == 0 ? null : Arrays.copyOfRange(where, 1, where.length));
        } finally {
            db.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, so on a
        // WatchedAd the ad's own fields are not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static void setField(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
