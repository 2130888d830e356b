/*
 * Declares one callback that hands a timer time, as a long, to its implementer.
 */
package lannelia.selvilio.callbacks;

public interface RateTimerCallbacks {
    void setTimerTime(long timer);
}
