package lannelia.selvilio.decorator;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.Calendar;
import java.util.Collection;

import lannelia.selvilio.utils.AppConstants;

public class BlackEventDecorator implements DayViewDecorator, AppConstants {

    private final Calendar calendar = Calendar.getInstance();
    private String amavasya[] = { "5/6/2016", "6/5/2016", "7/4/2016","8/2/2016", "9/1/2016", "9/30/2016",
            "10/30/2016", "11/29/2016", "12/29/2016", "1/27/2017",
            "2/26/2017", "3/28/2017"};

    /**
     * Parallel to amavasyaMonths and amavasya. Entry i means day amavasyaDates[i] of month
     * amavasyaMonths[i] in the year of amavasya[i], so keep the three arrays in the same order and
     * length.
     */
    private int amavasyaDates[] = { 6, 5, 4,2, 1, 30, 30, 29, 29, 27,26,28};
    /**
     * Months are zero-based as in Calendar, so index 0 (6, 4) is May 6. Month 8 appears twice
     * because two dates fall in September.
     */
    private int amavasyaMonths[] = { 4, 5, 6, 7, 8,8, 9, 10, 11, 0, 1, 2};


    private int color;

    public BlackEventDecorator(int color, Collection<CalendarDay> dates) {
        this.color = color;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        day.copyTo(calendar);

        for(int i = 0; i< amavasyaDates.length ; i++){
            // The year comes from the matching amavasya entry, so other years get no dot.
            if(amavasyaDates[i] == day.getDay() && amavasyaMonths[i] == day.getMonth()
                    && amavasya[i].endsWith("/" + day.getYear())){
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
