/*
 * Looks up the launcher activity through the package manager instead of naming it, builds it with
 * the launch intent, then pumps the main looper for about three seconds of real time. That lets
 * work posted from other threads land before the year label, calendar selection and range,
 * bottom-panel lines, banner view class and latest toast text are printed.
 */
package lannelia.selvilio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import selvilio.lannelia.R;

/**
 * Starts the app in Robolectric, its host, as a launcher would, and prints what its screen shows:
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Needs a launcher entry in the manifest: otherwise launch is null and this throws, as it
        // also does if the component is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so the layout exists before
        // the loop.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The almanac is written on the database thread and the moon days come after two seconds.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            // Sleeping gives the worker time to post; idle() then runs whatever is queued on the
            // main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }

        MaterialCalendarView calendar = activity.findViewById(R.id.calendarView);
        System.out.println("Started " + launcher.getName());
        System.out.println("Year: " + ((TextView) activity.findViewById(R.id.yearName)).getText());
        System.out.printf("Calendar: %tF selected, from %tF to %tF%n", calendar.getSelectedDate().getDate(),
                calendar.getMinimumDate().getDate(), calendar.getMaximumDate().getDate());
        System.out.println("Bottom panel:");
        ViewGroup panel = activity.findViewById(R.id.bottomLayout);
        for (int i = 0; i < panel.getChildCount(); i++) {
            // Each child is cast to TextView, so a child of any other type would throw here.
            System.out.println("  " + ((TextView) panel.getChildAt(i)).getText());
        }
        View banner = activity.findViewById(R.id.adView);
        System.out.println("Banner: " + banner.getClass().getName());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
