/*
 * Tests the main screen against the stored preferences. Each control is used as a user would use
 * it, then the test checks the saved keys, the tint colour FilterService drew, scheduled alarms,
 * toasts and started intents. Most tests use open(), which grants the overlay permission; the
 * first test launches without it to check the permission request. The colour tests rely on picked
 * colours being stored as "#rrggbb" strings and FILTER_COLOR being an ARGB int whose alpha comes
 * from the opacity setting.
 */
package com.meldatia.app.bluef;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppCase {
	static ToggleButton toggle(Activity a) {
		// The on-off switch is the action bar's custom view.
		return (ToggleButton) a.getActionBar().getCustomView();
	}

	int tint() {
		// The ARGB colour the service painted on its tint view, to compare with FILTER_COLOR.
		return ((ColorDrawable) overlay().get(0).getBackground()).getColor();
	}

	@Test
	public void mainScreenShowsItsControlsAndAsksForTheOverlayPermission() throws Exception {
		// Launched without open(), so the overlay permission stays unset and the screen asks for
		// it.
		Activity a = Start.launcher().setup().get();
		assertTrue(toggle(a).isChecked());
		assertEquals(6, ((GridView) a.findViewById(R.id.gridFilter)).getAdapter().getCount());
		SeekBar opacity = a.findViewById(R.id.seekOpacity);
		// The opacity bar's progress is offset by MIN_ALPHA, so at the default it reads
		// DEFAULT_ALPHA - MIN_ALPHA.
		assertEquals(MainActivity.DEFAULT_ALPHA - MainActivity.MIN_ALPHA, opacity.getProgress());
		// A max of 254 covers brightness 1 to 255, as the later test's progress 99 giving 100
		// shows.
		assertEquals(254, ((SeekBar) a.findViewById(R.id.seekBrightness)).getMax());
		assertTrue(((CheckBox) a.findViewById(R.id.chkWidget)).isChecked());
		assertFalse(((CheckBox) a.findViewById(R.id.chkPreview)).isChecked());
		assertNotNull(a.findViewById(R.id.chkAutoBright));
		assertEquals(a.getString(R.string.timer_off), ((TextView) a.findViewById(R.id.txtTimer)).getText().toString());
		assertNotNull(a.findViewById(R.id.btnSettings));

		assertEquals(a.getString(R.string.permission_required), ShadowToast.getTextOfLatestToast());
		Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
		// No service start is queued while the permission is missing.
		assertNull(shadowOf(app).getNextStartedService());
		// Cancelling the settings screen leaves the permission ungranted, so a second toast says
		// the filter cannot run.
		shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
		idle(1000);
		assertEquals(a.getString(R.string.no_filter_permission), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void toggleSwitchesTheFilterAndAManualSwitchOutlastsATimerEdit() throws Exception {
		MainActivity a = open();
		// Switching off saves FILTER_COLOR as transparent and hides the tint; switching on again
		// restores a colour and shows the tint.
		toggle(a).performClick();
		Start.runStartedServices();
		assertFalse(prefs.getBoolean("FILTER_ON", true));
		assertEquals(Color.TRANSPARENT, prefs.getInt("FILTER_COLOR", -1));
		assertEquals(View.GONE, overlay().get(0).getVisibility());

		toggle(a).performClick();
		Start.runStartedServices();
		assertEquals(View.VISIBLE, overlay().get(0).getVisibility());
		assertEquals(prefs.getInt("FILTER_COLOR", 0), tint());

		// the active period is saved again, then the filter is switched off by hand
		setTimer(-60, 60);
		a.txtTimerClicked(null);
		tap(dialog(), BUTTON_POSITIVE);
		toggle(a).performClick();
		// FILTER_ON stays false after back, so a timer saved earlier does not override the later
		// manual switch.
		a.onBackPressed();
		assertFalse(prefs.getBoolean("FILTER_ON", true));
	}

	@Test
	public void tappingACellSavesItsColourWithTheOpacityForTheOverlay() throws Exception {
		MainActivity a = open();
		GridView grid = a.findViewById(R.id.gridFilter);
		// Position 1 is the yellow cell; at 35 percent opacity its alpha is 35 * 255 / 100 = 89 by
		// integer division.
		grid.performItemClick(null, 1, 1);
		Start.runStartedServices();
		assertEquals(1, prefs.getInt("COLOR_INDEX", -1));
		int expected = Color.argb(35 * 255 / 100, 0xFF, 0xFF, 0x00);
		assertEquals(expected, prefs.getInt("FILTER_COLOR", 0));
		assertEquals(expected, tint());
		// The adapter gives a background only to the selected cell; cell 4 is unselected and has
		// none.
		assertNotNull(grid.getAdapter().getView(1, null, grid).getBackground());
		assertNull(grid.getAdapter().getView(4, null, grid).getBackground());
	}

	@Test
	public void colorPickerStoresACustomColourAndSetDefaultRemovesIt() throws Exception {
		MainActivity a = open();
		GridView grid = a.findViewById(R.id.gridFilter);
		// A long press on cell 2 opens the picker, whose hex field starts at 000000 for this cell.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
		EditText hex = dialog().findViewById(R.id.txtHex);
		assertEquals("000000", hex.getText().toString());
		// Idling lets the dialog lay out, so the RGB label gets a width.
		idle(0);
		assertTrue(dialog().findViewById(R.id.txtRGB).getWidth() > 0);
		((SeekBar) dialog().findViewById(R.id.redSeekBar)).setProgress(0x12);
		// Moving the red bar to 0x12 rewrites the hex field as 120000.
		assertEquals("120000", hex.getText().toString());
		// The hex field stays disabled until the guard view over it is clicked.
		assertFalse(hex.isEnabled());
		dialog().findViewById(R.id.clickGuard).performClick();
		assertTrue(hex.isEnabled());
		hex.setText("120000"); // the colour shown
		hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
		View shown = dialog().findViewById(R.id.colorView);
		assertEquals(0xFF120000, ((GradientDrawable) shown.getBackground()).getColor().getDefaultColor());
		// The five-digit entry 00ff8 ends as blue 0x80 and a saved #00ff80.
		hex.setText("00ff8");
		hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(0x80, ((SeekBar) dialog().findViewById(R.id.blueSeekBar)).getProgress());
		tap(dialog(), BUTTON_POSITIVE);
		Start.runStartedServices();
		assertEquals("#00ff80", prefs.getString("FILTER_2", null));
		// The tint takes the picked colour with alpha 89, the same opacity as before.
		assertEquals(Color.argb(89, 0, 0xFF, 0x80), tint());

		// The neutral button drops FILTER_2, and the cell falls back to the black the picker first
		// showed, still at alpha 89.
		a.editClicked(null);
		tap(dialog(), BUTTON_NEUTRAL);
		assertFalse(prefs.contains("FILTER_2"));
		assertEquals(Color.argb(89, 0, 0, 0), prefs.getInt("FILTER_COLOR", 0));
	}

	@Test
	public void opacitySliderSavesAlphaAndTheColoursAlpha() throws Exception {
		MainActivity a = open();
		((SeekBar) a.findViewById(R.id.seekOpacity)).setProgress(75);
		// Progress 75 plus the offset of 5 gives ALPHA 80, and 80 * 255 / 100 = 204 by integer
		// division.
		assertEquals(80, prefs.getInt("ALPHA", 0));
		assertEquals(204, Color.alpha(prefs.getInt("FILTER_COLOR", 0)));
	}

	@Test
	public void brightnessWritesTheSystemAndWindowAndAsksForWritePermission() throws Exception {
		// WRITE_SETTINGS is denied through app ops, so touching the brightness bar first asks for
		// it.
		app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		MainActivity a = open();
		SeekBar bright = a.findViewById(R.id.seekBrightness);
		shadowOf(bright).getOnSeekBarChangeListener().onStartTrackingTouch(bright);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
		// Progress 99 writes brightness 100 to the system and 100/255 to this window's attributes.
		bright.setProgress(99);
		assertEquals(100, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
		assertEquals(100 / 255f, a.getWindow().getAttributes().screenBrightness, 0.001);
		a.findViewById(R.id.chkAutoBright).performClick();
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
				Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
	}

	@Test
	public void activePeriodIsPickedSavedAndArmedRefusedWhenEqualAndDisabled() throws Exception {
		MainActivity a = open();
		a.findViewById(R.id.txtTimer).performClick();
		AlertDialog editor = dialog();
		TextView from = editor.findViewById(R.id.txtFrom);
		// With no timer stored, the editor suggests 18:00 to 06:00, and the picker uses a 24-hour
		// clock.
		assertEquals("18:00", from.getText().toString());
		from.performClick();
		TimePickerDialog picker = (TimePickerDialog) dialog();
		assertTrue(shadowOf(picker).getIs24HourView());
		picker.updateTime(20, 30);
		tap(dialog(), BUTTON_POSITIVE);
		assertEquals("20:30", from.getText().toString());
		tap(editor, BUTTON_POSITIVE);
		// TIMER holds two TimeInfo strings joined by '-' with unpadded numbers, and both daily
		// alarms are armed.
		assertEquals("DEF:20:30-DEF:6:0", prefs.getString("TIMER", ""));
		assertEquals(2, alarms().getScheduledAlarms().size());
		String line = ((TextView) a.findViewById(R.id.txtTimer)).getText().toString();
		assertTrue(line, line.contains("20:30") && line.contains("06:00"));

		// An end equal to the start is refused with a toast, and TIMER keeps its earlier value.
		a.txtTimerClicked(null);
		editor = dialog();
		editor.findViewById(R.id.txtTo).performClick();
		((TimePickerDialog) dialog()).updateTime(20, 30);
		tap(dialog(), BUTTON_POSITIVE);
		tap(editor, BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.start_and_stop_time), ShadowToast.getTextOfLatestToast());
		assertEquals("DEF:20:30-DEF:6:0", prefs.getString("TIMER", ""));

		tap(dialog(), BUTTON_NEUTRAL); // the editor that was opened again
		// The neutral button turns the timer off: TIMER is removed, all alarms are cancelled and
		// the label is reset.
		assertFalse(prefs.contains("TIMER"));
		assertEquals(0, alarms().getScheduledAlarms().size());
		assertEquals(a.getString(R.string.timer_off), ((TextView) a.findViewById(R.id.txtTimer)).getText().toString());
	}

	@Test
	public void halfPreviewBoxTurnsTheFilterOnOnlyWhenSwitchedOn() throws Exception {
		// Starts with the filter off, to check that ticking preview switches it on.
		prefs.edit().putBoolean("FILTER_ON", false).commit();
		MainActivity a = open();
		a.findViewById(R.id.chkPreview).performClick();
		Start.runStartedServices();
		assertTrue(prefs.getBoolean("ALLOW_HALF_SCREEN", false));
		assertTrue(toggle(a).isChecked() && prefs.getBoolean("FILTER_ON", false));
		assertNotEquals(Color.TRANSPARENT, prefs.getInt("FILTER_COLOR", 0));

		// After the switch is turned off, unticking preview stores ALLOW_HALF_SCREEN false and
		// leaves the filter off.
		toggle(a).performClick();
		a.findViewById(R.id.chkPreview).performClick();
		assertFalse(prefs.getBoolean("ALLOW_HALF_SCREEN", true));
		assertFalse(prefs.getBoolean("FILTER_ON", true));
	}

	@Test
	public void backLeavesTheFilterInFullModeRecheckedAgainstAChangedTimer() throws Exception {
		MainActivity a = open();
		// A window that starts in an hour does not hold now, so leaving the screen turns the
		// filter off in full rather than half mode and hides the tint.
		setTimer(60, 120);
		a.txtTimerClicked(null);
		tap(dialog(), BUTTON_POSITIVE);
		a.onBackPressed();
		Start.runStartedServices();
		assertTrue(a.isFinishing());
		assertFalse(prefs.getBoolean("HALF_SCREEN", true));
		assertFalse(prefs.getBoolean("FILTER_ON", true));
		assertEquals(View.GONE, overlay().get(0).getVisibility());
	}

	@Test
	public void oldWidgetTypeBecomesWidgetSizeAndShowWidget() throws Exception {
		// A stored WIDGET_TYPE is migrated on start: 2 gives a large shown widget, 0 a small
		// hidden one, and the old key is removed.
		prefs.edit().putInt("WIDGET_TYPE", 2).commit();
		open();
		assertEquals("large", prefs.getString("WIDGET_SIZE", ""));
		assertTrue(prefs.getBoolean("SHOW_WIDGET", false));
		assertFalse(prefs.contains("WIDGET_TYPE"));

		prefs.edit().putInt("WIDGET_TYPE", 0).commit();
		open();
		assertEquals("small", prefs.getString("WIDGET_SIZE", ""));
		assertFalse(prefs.getBoolean("SHOW_WIDGET", true));
	}

	@Test
	public void xiaomiIsAskedOnceToAddTheAppToAutoStart() throws Exception {
		// On a device reporting Xiaomi, the first start asks to add the app to auto start, and the
		// positive button opens the security centre package.
		ShadowBuild.setManufacturer("Xiaomi");
		open();
		assertEquals(app.getString(R.string.add_to_auto_start), shadowOf(dialog()).getTitle().toString());
		tap(dialog(), BUTTON_POSITIVE);
		assertEquals("com.miui.securitycenter", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		dialog().dismiss();
		// Dialogs from the first start are cleared, so dialog() can only return one shown by the
		// second start.
		org.robolectric.shadows.ShadowAlertDialog.reset();
		open();
		assertNull(dialog());
	}
}
