/*
 * Calls the alarm, boot and pause receivers directly and checks which activity start each queues,
 * its START_MODE and what it stores. An alarm close to its own time switches FILTER_ON and starts
 * in ALARM mode. Otherwise AUTO mode is used and the filter is left alone. The last test follows
 * the started activity through startNext to see the overlay change.
 */
package com.meldatia.app.bluef;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.View;

import org.junit.Test;

public class ReceiversTest extends AppCase {
	Intent receive(BroadcastReceiver r, String action) {
		r.onReceive(app, new Intent(action));
		// Returns the next queued activity start, or null when the receiver queued none.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void startAndStopAlarmsWithinThreeMinutesSwitchTheFilter() {
		setTimer(0, 120);
		prefs.edit().putBoolean("FILTER_ON", false).commit();
		Intent i = receive(new AlarmStartReceiver(), null);
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("ALARM", mode(i));
		assertTrue(prefs.getBoolean("FILTER_ON", false));

		// A stop time two minutes ago is still near enough to count as this alarm's time.
		setTimer(-120, -2);
		assertEquals("ALARM", mode(receive(new AlarmStopReceiver(), null)));
		assertFalse(prefs.getBoolean("FILTER_ON", true));
	}

	@Test
	public void alarmsOutsideTheirTimeStartInAutoModeAndLeaveTheFilter() {
		// The start is half an hour ahead and the stop half an hour ago, so neither alarm is at
		// its time, both fall back to AUTO, and FILTER_ON is never written.
		setTimer(30, -30);
		assertEquals("AUTO", mode(receive(new AlarmStartReceiver(), null)));
		assertEquals("AUTO", mode(receive(new AlarmStopReceiver(), null)));
		assertFalse(prefs.contains("FILTER_ON"));
	}

	@Test
	public void alarmsWithoutTimerCancelThemselvesAndStartNothing() {
		// Alarms armed for a timer that has since been removed cancel the scheduled alarms when
		// they fire.
		setTimer(0, 60);
		Common.activateAlarm(prefs, app);
		prefs.edit().remove("TIMER").commit();
		assertNull(receive(new AlarmStartReceiver(), null));
		assertNull(receive(new AlarmStopReceiver(), null));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void bootRearmsAlarmsAndStartsInAutoModeOnlyWithAutoStart() {
		setTimer(0, 60);
		assertEquals("AUTO", mode(receive(new MyBootReceiver(), Intent.ACTION_BOOT_COMPLETED)));
		assertEquals(2, alarms().getScheduledAlarms().size());

		Common.cancelAlarms(app);
		// With AUTO_START false, boot starts nothing and arms no alarms; the SETTINGS action still
		// opens the app in INTERNAL mode.
		prefs.edit().putBoolean("AUTO_START", false).commit();
		assertNull(receive(new MyBootReceiver(), Intent.ACTION_BOOT_COMPLETED));
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		assertEquals("INTERNAL", mode(receive(new MyBootReceiver(), "com.meldatia.app.bluef.SETTINGS")));
	}

	@Test
	public void pauseAlarmRestartsInAutoModeOnlyInPauseMode() {
		// The pause alarm does nothing unless PAUSE_MODE is set.
		assertNull(receive(new PauseAlarmReceiver(), null));
		prefs.edit().putBoolean("PAUSE_MODE", true).commit();
		assertEquals("AUTO", mode(receive(new PauseAlarmReceiver(), null)));
	}

	@Test
	public void timedStartsSwitchTheOverlayAtTheirTimeOrByTheActiveWindow() throws Exception {
		open();
		setTimer(-120, -1);
		new AlarmStopReceiver().onReceive(app, new Intent());
		// The ALARM-mode activity applies the stop and finishes in onCreate.
		assertTrue(startNext().isFinishing());
		assertEquals(View.GONE, overlay().get(0).getVisibility());

		setTimer(0, 120);
		new AlarmStartReceiver().onReceive(app, new Intent());
		startNext();
		assertEquals(View.VISIBLE, overlay().get(0).getVisibility());

		setTimer(60, 120); // not yet active
		new AlarmStartReceiver().onReceive(app, new Intent());
		// A start alarm outside its time arrives as AUTO and leaves the tint hidden by the earlier
		// stop.
		assertEquals("AUTO", mode(startNext().getIntent()));
		assertEquals(View.GONE, overlay().get(0).getVisibility());
	}
}
