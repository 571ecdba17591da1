/*
 * Checks the time helpers against the real clock rather than a fixed one. It covers TimeInfo's
 * string round trip and its millis for today, and Common.isActiveWindow for windows inside one day
 * and across midnight. It also checks the daily start and stop alarms that Common.activateAlarm
 * arms and Common.cancelAlarms removes.
 */
package com.meldatia.app.bluef;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

public class CommonTest extends AppCase {
	@Test
	public void timeInfoReadsBackItsOwnStringAndGivesTodaysMillis() {
		// The copy is parsed from "DEF:7:5", so hour and minute survive the round trip, and
		// getTimeString pads both to two digits.
		TimeInfo ti = new TimeInfo(new TimeInfo("DEF", 7, 5).toString());
		assertEquals(7, ti.getHour());
		assertEquals(5, ti.getMinute());
		assertEquals("07:05", ti.getTimeString());
		assertFalse(ti.toString().contains("-"));
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ti.getTimeInMillis());
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), c.get(Calendar.DAY_OF_YEAR));
		assertEquals(7 * 60 + 5, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
		assertEquals(0, c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND));
	}

	@Test
	public void activeWindowOnTheSameDayAndAcrossMidnight() {
		// The same-day window is picked away from now: at 09:xx it is 13:00-14:00 and at 15:xx it
		// is 01:00-02:00, so the first check holds at any hour.
		int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// same day, now outside: 13-14 in the morning, 01-02 from noon on
		int from = h < 12 ? 13 : 1;
		assertFalse(Common.isActiveWindow(new TimeInfo("DEF", from, 0), new TimeInfo("DEF", from + 1, 0)));
		// across midnight from this hour's start: now inside
		assertTrue(Common.isActiveWindow(new TimeInfo("DEF", h, 0), new TimeInfo("DEF", 0, 0)));
		// across midnight, now between its end and its start
		assertFalse(Common.isActiveWindow(new TimeInfo("DEF", 23, 59), new TimeInfo("DEF", 0, 0)));
	}

	@Test
	public void activateAlarmArmsTheNextStartAndStopDailyAndCancelAlarmsRemovesThem() {
		setTimer(-60, 60);
		Common.activateAlarm(prefs, app);
		Common.activateAlarm(prefs, app); // a second call replaces, not adds
		List<ScheduledAlarm> alarms = alarms().getScheduledAlarms();
		assertEquals(2, alarms.size());
		long now = System.currentTimeMillis();
		for (ScheduledAlarm a : alarms) {
			assertEquals(AlarmManager.INTERVAL_DAY, a.interval);
			String receiver = shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName();
			// The receiver class tells which stored time an alarm should fire at: the start
			// receiver at the time an hour ago, the stop receiver at the time an hour ahead.
			TimeInfo ti = new TimeInfo(at(receiver.equals(".AlarmStartReceiver") ? -60 : 60));
			// the next time of day that it names: an hour ago is tomorrow
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(a.triggerAtTime);
			// Only hour and minute are compared, because TimeInfo drops the seconds.
			assertEquals(ti.getHour() * 60 + ti.getMinute(), c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
			// An hour ago has already passed today, so that alarm's trigger must fall tomorrow,
			// still within one day of now.
			assertTrue(a.triggerAtTime > now && a.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
		}
		Common.cancelAlarms(app);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}
}
