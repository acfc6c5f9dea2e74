/*
 * Checks TimeWindow.parse and contains for a window that spans midnight and one that does not. The
 * string gives the start hour and minute, then the end hour and minute, separated by semicolons.
 */
package se.velrivik.forzanews.misc;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

import se.velrivik.forzanews.AppTestCase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The daily notification window, as NotificationService asks it about the present moment.
 */
public class TimeWindowTest extends AppTestCase {
	/**
	 * Only the hour and minute are set. Seconds and the date stay at the present moment.
	 */
	private static Date today(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTime();
	}

	@Test public void aWindowStartingLateRunsPastMidnight() {
		// Runs from 22:00 to 06:30, so 23:00 and 05:00 are inside it.
		TimeWindow night = TimeWindow.parse("22;0;6;30");
		assertTrue(night.contains(today(23, 0)));
		assertTrue(night.contains(today(5, 0)));
		assertFalse(night.contains(today(12, 0)));

		// An ordinary daytime window, from 08:00 to 22:00.
		TimeWindow day = TimeWindow.parse("8;0;22;0");
		assertTrue(day.contains(today(12, 0)));
		assertFalse(day.contains(today(23, 0)));
		assertFalse(day.contains(today(5, 0)));
	}
}
