/*
 * Drives FilterService through the views a user touches and checks the effects. The tint and
 * widget views are read back from the window manager, and touches are sent as MotionEvents.
 * Results are checked in preferences, in the START_MODE of started activities and in notification
 * 100. Each test opens the main screen first, so the service exists and has placed its views.
 * runStartedServices is called again after any click that starts the service, so the new start
 * command is delivered.
 */
package com.meldatia.app.bluef;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FilterServiceTest extends AppCase {
	/**
	 * Relies on the order that AppCase.overlay returns, with the tint added before the widget.
	 */
	ImageView tint() {
		return overlay().get(0);
	}

	ImageView widget() {
		return overlay().get(1);
	}

	static void touch(View v, int action, float x, float y) {
		// Down time and event time are both now; x and y are relative to the view, and the last
		// argument is the meta state.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static int drawable(ImageView v) {
		// The resource id the view's drawable was created from, so a test can tell which image was
		// set.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void overlayTintsTheWholeScreenOrHalfWhileTheScreensShowAndFollowsRotation() throws Exception {
		MainActivity a = open();
		int[] size = FilterService.getScreenSize();
		// In portrait with preview off, the tint covers the whole reported screen and carries the
		// stored filter colour as a plain background with no image.
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) tint().getLayoutParams();
		assertEquals(size[0], lp.width);
		assertEquals(size[1], lp.height);
		assertEquals(prefs.getInt("FILTER_COLOR", 0), ((ColorDrawable) tint().getBackground()).getColor());
		assertNull(tint().getDrawable());

		// Ticking preview shows the diagonal half image; clearing DIAGONAL_PREVIEW and calling
		// refreshPreview switches it to the vertical one without a new start command.
		a.findViewById(R.id.chkPreview).performClick();
		Start.runStartedServices();
		assertEquals(R.drawable.diag, drawable(tint()));
		prefs.edit().putBoolean("DIAGONAL_PREVIEW", false).commit();
		FilterService.refreshPreview();
		assertEquals(R.drawable.vert, drawable(tint()));

		// The new configuration is passed to the same service, which must re-read the screen size
		// so that the width becomes the longer side.
		RuntimeEnvironment.setQualifiers("+land");
		Start.runStartedServices().onConfigurationChanged(app.getResources().getConfiguration());
		size = FilterService.getScreenSize();
		assertTrue(size[0] > size[1]);
		assertEquals(size[0], tint().getLayoutParams().width);
		// With size[1], the landscape height, at 1080, d is 90 and the widget's x must be 1920 -
		// 90 = 1830 on a 1920-wide screen.
		int d = size[1] / 12;
		assertEquals(size[0] - d, ((WindowManager.LayoutParams) widget().getLayoutParams()).x);
	}

	@Test
	public void widgetIsDraggedAndRemembersItsPlaceAndRunsTapAndLongPressActions() throws Exception {
		MainActivity a = open();
		assertEquals(View.VISIBLE, widget().getVisibility());
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) widget().getLayoutParams();
		// The drag from (10,10) to (-40,60) moves 50 left and 50 down, so the saved portrait
		// position is the old x minus 50 and the old y plus 50.
		int x = lp.x, y = lp.y;
		touch(widget(), MotionEvent.ACTION_DOWN, 10, 10);
		touch(widget(), MotionEvent.ACTION_MOVE, -40, 60);
		touch(widget(), MotionEvent.ACTION_UP, -40, 60);
		assertEquals(x - 50, prefs.getInt("PORT_POS_X", -1));
		assertEquals(y + 50, prefs.getInt("PORT_POS_Y", -1));

		// A quick down and up is a tap; idling a second lets any double-tap wait run out before
		// the TOGGLE start is read.
		tap(widget());
		idle(1000);
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals("TOGGLE", mode(tap));

		// Holding down for a second before release is a long press, which opens the app in
		// INTERNAL mode.
		touch(widget(), MotionEvent.ACTION_DOWN, 10, 10);
		idle(1000);
		touch(widget(), MotionEvent.ACTION_UP, 10, 10);
		assertEquals("INTERNAL", mode(shadowOf(app).getNextStartedActivity()));

		// Unticking the widget box hides the widget rather than removing it, so overlay() still
		// finds it at index 1.
		a.findViewById(R.id.chkWidget).performClick();
		Start.runStartedServices();
		assertFalse(prefs.getBoolean("SHOW_WIDGET", true));
		assertEquals(View.GONE, widget().getVisibility());
	}

	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 10, 10);
		touch(v, MotionEvent.ACTION_UP, 10, 10);
	}

	@Test
	public void widgetDoubleTapRunsItsActionOnceAndPausesByDefault() throws Exception {
		open();
		prefs.edit().putString("WIDGET_DOUBLE_CLICK", "toggle").commit();
		// Earlier starts are cleared so that the final null proves the two taps gave exactly one
		// activity start.
		shadowOf(app).clearNextStartedActivities();
		tap(widget());
		idle(100);
		tap(widget());
		idle(1000);
		assertEquals("TOGGLE", mode(shadowOf(app).getNextStartedActivity()));
		assertNull(shadowOf(app).getNextStartedActivity());

		prefs.edit().remove("WIDGET_DOUBLE_CLICK").commit();
		// With no double-tap action stored, the default pauses: by the second tap's down,
		// PAUSE_MODE is saved and System.exit is called, which exits() catches.
		assertTrue(exits(() -> {
			tap(widget());
			idle(100);
			touch(widget(), MotionEvent.ACTION_DOWN, 10, 10);
		}));
		assertTrue(prefs.getBoolean("PAUSE_MODE", false));
	}

	@Test
	public void aStoppedServiceTakesItsViewsAwayAndTheSystemsRestartWithNoIntentPutsThemBack() throws Exception {
		open();
		// Destroying the service must take both views off the window manager.
		Start.runStartedServices().onDestroy();
		assertTrue(overlay().isEmpty());

		// A fresh service given a null intent, as the system gives when it restarts a sticky
		// service, must stay sticky and put back both views and notification 100.
		FilterService restarted = Robolectric.buildService(FilterService.class).create().get();
		assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
		assertEquals(2, overlay().size());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(100));
	}

	@Test
	public void notificationIsOngoingTogglesOnTapAndOpensTheMainScreenFromSettings() throws Exception {
		open();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(100);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The notification's custom layout is inflated here to check that its on-off image is set.
		View content = n.contentView.apply(app, null);
		assertNotNull(((ImageView) content.findViewById(R.id.imgOnOff)).getDrawable());

		// The tap intent is replayed through the app; the TOGGLE activity finishes in onCreate,
		// after which the filter is off and the tint hidden.
		Intent toggle = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("TOGGLE", mode(toggle));
		shadowOf(app).clearNextStartedActivities();
		app.startActivity(toggle);
		assertTrue(startNext().isFinishing());
		assertFalse(prefs.getBoolean("FILTER_ON", true));
		assertEquals(View.GONE, tint().getVisibility());

		content.findViewById(R.id.imgSettings).performClick();
		// idle(0) lets any work posted by the click run before the INTERNAL start is read.
		idle(0);
		assertEquals("INTERNAL", mode(shadowOf(app).getNextStartedActivity()));
	}
}
