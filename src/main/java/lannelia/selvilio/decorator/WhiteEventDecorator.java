package lannelia.selvilio.decorator;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Calendar;
import java.util.Collection;

import lannelia.selvilio.utils.AppConstants;

public class WhiteEventDecorator implements DayViewDecorator, AppConstants {

    private final Calendar calendar = Calendar.getInstance();

    String purnami[] = { "4/22/2016", "5/21/2016", "6/20/2016", "7/19/2016","8/18/2016", "9/16/2016", "10/16/2016",
                    "11/14/2016", "12/13/2016", "1/12/2017", "2/10/2017",
                    "3/12/2017"};
    /**
     * Parallel to purnamiMonths and purnami. Index i pairs a day with a zero-based month, so index
     * 9 (12, 0) is January 12, and purnami[i] gives its year.
     */
    private int purnamiDates[] = {22, 21, 20, 19, 18,16, 16, 14, 13, 12, 10, 12};
    private int purnamiMonths[] = { 3, 4, 5, 6, 7,8, 9, 10, 11, 0, 1, 2};

    private int color;

    public WhiteEventDecorator(int color, Collection<CalendarDay> dates) {
        this.color = color;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        day.copyTo(calendar);

        for(int i = 0; i < purnamiDates.length ; i++){
            // The year comes from the matching purnami entry, so other years get no dot.
            if(purnamiDates[i] == day.getDay() && purnamiMonths[i] == day.getMonth()
                    && purnami[i].endsWith("/" + day.getYear())){
                return true;
            }
        }
        return false;

    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new DotSpan(DOT_RADIUS, color));
    }
}
