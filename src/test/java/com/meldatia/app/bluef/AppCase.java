package com.meldatia.app.bluef;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Runs the app as Android joins it: activities from the intents that it starts, services via Start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	ActivityController<Activity> screen;

	/** The launcher's start, with the overlay permission granted; the services it starts run. */
	MainActivity open() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		screen = Start.launcher().setup();
		Start.runStartedServices();
		return (MainActivity) screen.get();
	}

	/** Starts the activity that the app asked for last, as Android would; one that finishes in onCreate goes no further. */
	Activity startNext() throws Exception {
		screen = Start.build(shadowOf(app).getNextStartedActivity()).create();
		if (!screen.get().isFinishing())
			screen.start().postCreate(null).resume().visible();
		Start.runStartedServices();
		return screen.get();
	}

	static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a dialog button; the dialog runs its listener from the main looper. */
	static void tap(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle(0);
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	static String mode(Intent i) {
		return i.getStringExtra("START_MODE");
	}

	/** The views that FilterService put on the screen: the tint, then the widget. */
	List<ImageView> overlay() {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		List<ImageView> views = new ArrayList<>();
		for (View v : wm.getViews())
			if (v instanceof ImageView)
				views.add((ImageView) v);
		return views;
	}

	/** TIMER as MainActivity stores it, for times this many minutes from now. */
	void setTimer(int fromMinutes, int toMinutes) {
		prefs.edit().putString("TIMER", at(fromMinutes) + "-" + at(toMinutes)).commit();
	}

	static String at(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		return new TimeInfo("DEF", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)).toString();
	}

	/** Runs code that ends in System.exit(0), and tells whether it did. */
	@SuppressWarnings("removal")
	static boolean exits(Runnable r) {
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			r.run();
			return false;
		} catch (SecurityException e) {
			return true;
		} finally {
			System.setSecurityManager(old);
		}
	}
}
