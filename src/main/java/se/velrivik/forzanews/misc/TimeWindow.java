/*
 * Holds a daily window as start and end hour and minute, and tests whether a Date falls inside it
 * on the current day. parse reads "h;m;h;m" with Integer.decode, so hex such as "0x10" parses. A
 * leading zero is read as octal, so "08" throws NumberFormatException.
 */
package se.velrivik.forzanews.misc;

import java.util.Calendar;
import java.util.Date;

public class TimeWindow {
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;


    public TimeWindow(int startHour, int startMinute, int endHour, int endMinute) {
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
    }

    public static TimeWindow parse(String value) {
        String [] s = value.split(";");
        return new TimeWindow(Integer.decode(s[0]),
                Integer.decode(s[1]),
                Integer.decode(s[2]),
                Integer.decode(s[3]));
    }


    /**
     * If start is after end, the window wraps past midnight: for 22:00 to 06:00, 23:00 and 05:00
     * today both match. Both endpoints are excluded. When start equals end, only that exact
     * millisecond matches.
     */
    public boolean contains(Date d) {
        Date s = getStart();
        Date e = getEnd();
        boolean result = false;
        if (s.compareTo(e) > 0) {
            result = (d.compareTo(s) > 0 || d.compareTo(e) < 0);
        }
        else if (s.compareTo(e) < 0) {
            result = (d.compareTo(s) > 0 && d.compareTo(e) < 0);
        }
        else if (d.compareTo(s) == 0) {
            result = true;
        }
        return result;
    }

    /**
     * Anchors the start time to today's date in the default time zone, with seconds and
     * milliseconds zeroed.
     */
    public Date getStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, startHour);
        c.set(Calendar.MINUTE, startMinute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public Date getEnd() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, endHour);
        c.set(Calendar.MINUTE, endMinute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

}
