/*
 * Opens the settings screen from the main screen's button and checks the list summaries, the
 * widget refresh after a change, the notification and Xiaomi items, and the pause and
 * clear-and-exit actions. Actions that end the process run inside exits(), which turns System.exit
 * into a caught exception. That way their stored flags, stopped service and scheduled alarm can
 * still be checked afterwards.
 */
package com.meldatia.app.bluef;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

public class SettingsActivityTest extends AppCase {
	PreferenceActivity settings() throws Exception {
		open().findViewById(R.id.btnSettings).performClick();
		// The button's queued intent is built and started, so the result is the settings activity.
		return (PreferenceActivity) startNext();
	}

	static void click(PreferenceActivity s, String key) {
		Preference p = s.findPreference(key);
		// Calls the preference's own click listener, as a tap in the list would.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	@Test
	public void settingsShowTheirChoicesRefreshTheWidgetAndBackReturnsToTheMainScreen() throws Exception {
		PreferenceActivity s = settings();
		// Each summary shows the entry text of the current value, here the values in force before
		// any change.
		assertEquals("Small", s.findPreference("WIDGET_SIZE").getSummary());
		assertEquals("Turn the filter on or off", s.findPreference("WIDGET_CLICK").getSummary());
		assertEquals("Open the app", s.findPreference("WIDGET_LONG_CLICK").getSummary());
		assertEquals("Pause for 5 minutes", s.findPreference("WIDGET_DOUBLE_CLICK").getSummary());
		assertNull(s.findPreference("XIAOMI_AUTO_START"));
		// HALF_SCREEN is already true once settings have been opened from the main screen.
		assertTrue(prefs.getBoolean("HALF_SCREEN", false));

		((ListPreference) s.findPreference("WIDGET_SIZE")).setValue("large");
		assertEquals("Large", s.findPreference("WIDGET_SIZE").getSummary());
		// A large widget is a sixth of the shorter screen side, and the transparent option chooses
		// between the dotted and blue images.
		int[] size = FilterService.getScreenSize();
		assertEquals(Math.min(size[0], size[1]) / 6, overlay().get(1).getLayoutParams().width);
		assertEquals(R.drawable.dotted_widget, FilterServiceTest.drawable(overlay().get(1)));
		((CheckBoxPreference) s.findPreference("TRANSPARENT_WIDGET")).setChecked(false);
		assertEquals(R.drawable.blue_widget, FilterServiceTest.drawable(overlay().get(1)));

		click(s, "HIDE_NOTIFICATIONS");
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
		assertEquals(app.getPackageName(), i.getStringExtra(Settings.EXTRA_APP_PACKAGE));

		// Back leaves settings and reopens the main screen in INTERNAL mode.
		s.onBackPressed();
		assertTrue(s.isFinishing());
		assertEquals("INTERNAL", mode(shadowOf(app).getNextStartedActivity()));
	}

	@Test
	public void xiaomiItemIsShownOnXiaomiDevices() throws Exception {
		ShadowBuild.setManufacturer("Xiaomi");
		prefs.edit().putBoolean("XIAOMI_FIX", true).commit();
		assertNotNull(settings().findPreference("XIAOMI_AUTO_START"));
	}

	@Test
	public void pauseStopsTheFilterAndItsAlarmRestartsItInAutoModeFiveMinutesLater() throws Exception {
		PreferenceActivity s = settings();
		// Pausing stores EXIT_APP and PAUSE_MODE, stops FilterService, exits, and arms the pause
		// receiver 300000 ms (five minutes) ahead, within one second.
		assertTrue(exits(() -> click(s, "PAUSE_FILTER")));
		assertTrue(prefs.getBoolean("EXIT_APP", false) && prefs.getBoolean("PAUSE_MODE", false));
		assertEquals(FilterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(PauseAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(300000, alarm.triggerAtTime - System.currentTimeMillis(), 1000);

		// Firing that alarm clears PAUSE_MODE and starts the service again, and the AUTO start of
		// MainActivity finishes in onCreate.
		new PauseAlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		Intent auto = shadowOf(app).getNextStartedActivity();
		assertEquals("AUTO", mode(auto));
		assertTrue(Robolectric.buildActivity(MainActivity.class, auto).create().get().isFinishing());
		assertFalse(prefs.getBoolean("PAUSE_MODE", true));
		assertEquals(FilterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void clearAndExitStopsEverythingAndTimedStartsWaitForTheAppToBeOpened() throws Exception {
		PreferenceActivity s = settings();
		click(s, "CLEAR_AND_EXIT");
		// Confirming the dialog sets EXIT_APP, finishes settings and stops the service; once the
		// service is destroyed, no notification is left.
		assertTrue(exits(() -> tap(dialog(), BUTTON_POSITIVE)));
		assertTrue(prefs.getBoolean("EXIT_APP", false));
		assertTrue(s.isFinishing());
		assertEquals(FilterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Start.runStartedServices().onDestroy(); // as Android ends a stopped service
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		setTimer(0, 60);
		// While EXIT_APP is set, a start alarm's activity finishes without starting the service;
		// opening the app again clears the flag.
		new AlarmStartReceiver().onReceive(app, new Intent());
		assertTrue(startNext().isFinishing());
		assertNull(shadowOf(app).getNextStartedService());

		open();
		assertFalse(prefs.getBoolean("EXIT_APP", true));
	}
}
