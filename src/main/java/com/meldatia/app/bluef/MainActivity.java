/*
 * Lets the user control a tinted screen filter: whether it is on, its color, its opacity, an
 * optional daily on/off period, screen brightness and widget and preview options. Every setting is
 * written at once to the default SharedPreferences. The ARGB value is stored under FILTER_COLOR
 * before FilterService is started, so the service is handed its state through those shared
 * preferences rather than through intent data. When launched with a START_MODE extra of AUTO,
 * ALARM, TOGGLE or SETTINGS, the activity only refreshes the filter state, starts the service and
 * finishes without showing a layout. Window focus changes keep the HALF_SCREEN flag in step: true
 * while the screen is shown, false once it is paused.
 */
package com.meldatia.app.bluef;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Arrays;

@SuppressLint("NewApi")
public class MainActivity extends Activity {
	/**
	 * Opacity is kept as a percentage; the seek bar spans MIN_ALPHA to MAX_ALPHA, and
	 * DEFAULT_ALPHA is used when no ALPHA preference exists.
	 */
	protected static final int DEFAULT_ALPHA = 35;
	protected static final int MAX_ALPHA = 80;
	protected static final int MIN_ALPHA = 5;

	/**
	 * Request codes that onActivityResult uses to tell the write-settings screen from the
	 * overlay-permission screen.
	 */
	public static int WRITE_SETTINGS_PERMISSION_REQ_CODE = 100;
	public static int OVERLAY_PERMISSION_REQ_CODE = 101;

	int alpha;
	private CheckBox chkAutoBright;
	private CheckBox chkPreview;
	private CheckBox chkWidget;
	String color;
	int color_index;
	ColorPicker cp;

	/**
	 * Mirrors the FILTER_ON preference; when false, withAlpha yields a transparent color whatever
	 * the chosen color is.
	 */
	private boolean filter_on;

	private GridView gridFilter;

	/**
	 * Set only for START_MODE INTERNAL; it stops onCreate from re-evaluating the timer window.
	 */
	private boolean is_internal;

	NotificationManager notificationManager;

	/**
	 * Falls back to MIN_BRIGHTNESS when the system brightness cannot be read.
	 */
	int oldBrightnessValue;

	protected int picked_color_index;

	private SeekBar seekBrightness;
	private SeekBar seekOpacity;
	SharedPreferences sharedPreferences;

	private String strOff, strOn;

	private ToggleButton toggleFilter;

	private TextView txtTimer;

	private boolean was_exit_app;
	Context context = this;

	/**
	 * Built-in colors; position i matches grid cell i and the FILTER_i preference that can
	 * override it, so COLOR_INDEX must stay within 0..length-1.
	 */
	String[] filter_colors = { "#CBC0B5", "#FFFF00", "#000000", "#FF0000",
			"#7F3300", "#AAFF00" };

	String[] texts = { " ", " ", " ", " ", " " };

	String tag_default = "DEF";
	/**
	 * Guards that stop a permission settings screen from being launched again while one is still
	 * pending; onActivityResult clears them.
	 */
	boolean isCheckingWrite = false;

	boolean isCheckingOverlay = false;

	/**
	 * Set before leaving for SettingsActivity so onPause does not clear HALF_SCREEN and restart
	 * the service.
	 */
	private boolean settings_opened = false;

	final int MAX_BRIGHTNESS = 255;

	final int MIN_BRIGHTNESS = 1;

	private boolean allow_half_screen = false;

	/**
	 * Set when the active period is edited or disabled, so exitApp recomputes the filter state
	 * from the timer; a manual toggle clears it again.
	 */
	protected boolean time_slot_changed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.this);

		// Check for version with old filter widget
		if (sharedPreferences.contains("WIDGET_TYPE")) {
			// Migration from the older integer setting: 0 meant no widget, 2 meant a large widget,
			// and any other value a small one; the old key is then removed so this runs only once.
			int widget_type = sharedPreferences.getInt("WIDGET_TYPE", 0);
			// Convert to new widget preference
			if (widget_type == 0) {
				setPref("WIDGET_SIZE", "small");
				setPref("SHOW_WIDGET", false);
			} else {
				setPref("WIDGET_SIZE", (widget_type == 2) ? "large" : "small");
				setPref("SHOW_WIDGET", true);
			}
			// Remove obsolete preference
			sharedPreferences.edit().remove("WIDGET_TYPE").commit();
		}

		super.onCreate(savedInstanceState);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// AUTO and ALARM skip their work when the user had exited the app, unless the exit was a
		// pause; PAUSE_MODE is cleared first so it applies to this launch only.
		String start_mode = getIntent().getStringExtra("START_MODE");
		boolean was_pause_mode = sharedPreferences.getBoolean("PAUSE_MODE",
				false);
		if (was_pause_mode)
			setPref("PAUSE_MODE", false);
		was_exit_app = sharedPreferences.getBoolean("EXIT_APP", false);
		if (start_mode != null) {
			if (start_mode.equals("AUTO") || start_mode.equals("ALARM")) {
				if (was_exit_app && !was_pause_mode) {
					finish();
					return;
				}
				// Only AUTO recomputes on/off from the timer; ALARM restarts the service with the
				// stored state.
				if (start_mode.equals("AUTO"))
					checkAndUpdateFilter();
				autoStart(false);
				finish();
				return;
			} else if (start_mode.equals("TOGGLE")) {
				autoStart(true);
				finish();
				return;
			} else if (start_mode.equals("SETTINGS")) {
				loadFilter();
				startFilterService();
				finish();
				return;
			} else if (start_mode.equals("INTERNAL")) {
				is_internal = true;
			}
		}
		// Reached only for an interactive launch, so EXIT_APP is reset only when the screen is
		// actually shown.
		setPref("EXIT_APP", false);
		setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_main);

		txtTimer = findViewById(R.id.txtTimer);
		seekOpacity = findViewById(R.id.seekOpacity);
		gridFilter = findViewById(R.id.gridFilter);
		chkWidget = findViewById(R.id.chkWidget);
		chkPreview = findViewById(R.id.chkPreview);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions()
				| ActionBar.DISPLAY_SHOW_CUSTOM);
		// Created in code only to fill the action bar; its default on and off labels are reused in
		// the timer texts and dialogs.
		toggleFilter = new ToggleButton(context);
		strOn = toggleFilter.getTextOn().toString();
		strOff = toggleFilter.getTextOff().toString();
		loadFilter();
		// Create layout parameters for the ActionBar
		ActionBar.LayoutParams layoutparams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		toggleFilter.setLayoutParams(layoutparams);
		toggleFilter.setChecked(filter_on);
		Common.setToggleButtonBackground(toggleFilter);
		actionBar.setCustomView(toggleFilter);

		toggleFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFilterClicked(v);
			}
		});

		// Set maximum opacity level
		seekOpacity.setMax(MAX_ALPHA - MIN_ALPHA);

		// Restore current opacity
		loadFilter();

		initScreen();

		// Listener for click on color
		gridFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				setColorIndex(position);
			}
		});

		// Listener for long click on color (open in edit mode)
		gridFilter
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						setColorIndex(position);
						showEditColorDialog(position);
						return true;
					}
				});

		// Condition when filter opacity is changing
		seekOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateFilterColor();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Each change is stored at once and pushed to the running service, not only when
				// the drag ends.
				alpha = progress + MIN_ALPHA;
				setPref("ALPHA", alpha);
				updateFilterColor();
			}
		});

		seekBrightness = findViewById(R.id.seekBrightness);
		// Progress 0..254 maps to system brightness 1..255, which keeps the brightness from ever
		// reaching 0.
		seekBrightness.setMax(MAX_BRIGHTNESS - MIN_BRIGHTNESS);
		oldBrightnessValue = MIN_BRIGHTNESS;
		try {
			oldBrightnessValue = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
		}

		// Check if auto brightness mode
		chkAutoBright = findViewById(R.id.chkAutoBright);
		boolean isAutoBright = isAutoBrightMode();
		chkAutoBright.setChecked(isAutoBright);
		seekBrightness.setProgress(oldBrightnessValue - MIN_BRIGHTNESS);
		seekBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Touching the bar starts the write-settings permission request; until it is
				// granted, the writes in setScreenBrightness fail and are ignored.
				checkWriteSettingsPermission();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Change screen brightness
				int brightness = progress + MIN_BRIGHTNESS;
				setScreenBrightness(brightness);
			}
		});

		// Marks the activity as visible before the service starts at the end of onCreate; onPause
		// sets it back to false.
		setPref("HALF_SCREEN", true);

		// After an earlier exit the stored on/off state may be out of date, so the timer decides
		// it again.
		if (was_exit_app && !is_internal)
			checkAndUpdateFilter();

		checkXiaomiFix();

		startFilterService();
		Common.activateAlarm(sharedPreferences, context);
	}

	/**
	 * Returns true below Android M or when writing is already granted; otherwise opens the system
	 * screen at most once until a result arrives, and returns false.
	 */
	public boolean checkWriteSettingsPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				if (!isCheckingWrite) {
					isCheckingWrite = true;
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri
									.parse("package:" + getPackageName()));
					startActivityForResult(intent,
							WRITE_SETTINGS_PERMISSION_REQ_CODE);
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Same pattern as the write check, but for drawing overlays; startFilterService starts the
	 * service only when this returns true.
	 */
	public boolean checkOverlayPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				if (!isCheckingOverlay) {
					isCheckingOverlay = true;
					say(getString(R.string.permission_required));
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
									.parse("package:" + getPackageName()));
					startActivityForResult(intent,
							OVERLAY_PERMISSION_REQ_CODE);
				}
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
			// The permission is checked again one second after returning rather than at once, and
			// only then is the filter started and the write permission requested.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					isCheckingOverlay = false;
					if (!Settings.canDrawOverlays(MainActivity.this.context)) {
						say(getString(R.string.no_filter_permission));
					} else {
						checkWriteSettingsPermission();
						startFilterService();
					}
				}
			}, 1000L);
		} else if (requestCode == WRITE_SETTINGS_PERMISSION_REQ_CODE) {
			isCheckingWrite = false;
			if (!Settings.System.canWrite(this)) {
				say(getString(R.string.no_settings_permission));
			}
		}
	}

	protected boolean isAutoBrightMode() {
		boolean isAutoBright = false;
		try {
			// Returns false both for manual mode and when the setting cannot be read.
			isAutoBright = (Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC == Settings.System
					.getInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE));
		} catch (Exception e) {
		}
		return isAutoBright;
	}

	public void chkAutoBrightClicked(View v) {
		// The stored brightness is applied again after the mode change, using the same
		// progress-to-value mapping as the seek bar.
		setScreenBrightnessMode(chkAutoBright.isChecked());
		setScreenBrightness(seekBrightness.getProgress() + MIN_BRIGHTNESS);
	}

	/**
	 * Stores the index, marks the grid cell as selected and sends the new color to the service;
	 * position must be a valid grid index.
	 */
	protected void setColorIndex(int position) {
		color_index = position;
		color = getFilterColor(color_index);
		setPref("COLOR_INDEX", color_index);
		((ColorGridAdapter) gridFilter.getAdapter()).setSelected(color_index);
		updateFilterColor();
	}

	@Override
	protected void onPause() {
		// Leaving the screen turns off HALF_SCREEN and restarts the service with it, unless the
		// user is only moving to the settings screen.
		if (!settings_opened) {
			setPref("HALF_SCREEN", false);
			startFilterService();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setPref("HALF_SCREEN", true);
		startFilterService();
	}

	public void settingsClicked(View v) {
		settings_opened = true;
		Intent i = new Intent(context, SettingsActivity.class);
		startActivity(i);
		// The activity finishes right after launching settings; SettingsActivity is expected to
		// bring the user back.
		finish();
	}

	private void checkXiaomiFix() {
		// The flag is stored before the manufacturer check, so the check runs once per install on
		// every device and the dialog appears at most once.
		if (!sharedPreferences.getBoolean("XIAOMI_FIX", false)) {
			setPref("XIAOMI_FIX", true);
			if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
				new AlertDialog.Builder(context)
						.setIcon(R.drawable.ic_launcher)
						.setTitle(R.string.add_to_auto_start)
						.setMessage(
								String.format(
										getString(R.string.xiaomi_phone_detected),
										getString(R.string.app_name)))
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											Intent intent = new Intent();
											// Opens the device vendor's autostart manager by
											// explicit component; if it is absent, startActivity
											// throws and a toast is shown instead.
											intent.setComponent(new ComponentName(
													"com.miui.securitycenter",
													"com.miui.permcenter.autostart.AutoStartManagementActivity"));
											startActivity(intent);
										} catch (Exception e) {
											say(getString(R.string.unable_to_open_mi));
										}
									}
								}).setNegativeButton("CANCEL", null).show();
			}
		}
	}

	// Get filter color
	private String getFilterColor(int color_index) {
		// A custom color saved as FILTER_<index> overrides the built-in one; an index outside the
		// array throws.
		return sharedPreferences.getString("FILTER_" + color_index,
				filter_colors[color_index]);
	}

	// Get customized filter colors
	private String[] getFilterColorArray() {
		// Builds the color list the grid adapter shows, with any custom colors in place of the
		// built-in ones.
		String[] new_colors = new String[filter_colors.length];
		for (int i = 0; i < filter_colors.length; i++) {
			new_colors[i] = getFilterColor(i);
		}
		return new_colors;
	}

	// Load filter state
	private void loadFilter() {
		// Defaults when nothing is stored: filter on, alpha 35 and color index 4.
		filter_on = sharedPreferences.getBoolean("FILTER_ON", true);
		alpha = sharedPreferences.getInt("ALPHA", DEFAULT_ALPHA);
		color_index = sharedPreferences.getInt("COLOR_INDEX", 4);
		color = getFilterColor(color_index);
	}

	// Start filter color picker dialog
	protected void showEditColorDialog(final int position) {
		// If the stored custom string fails to parse, the picker opens with the built-in color for
		// that cell.
		int curr_color = hexToColor(getFilterColor(position), filter_colors[position]);
		cp = new ColorPicker(MainActivity.this, Color.red(curr_color),
				Color.green(curr_color), Color.blue(curr_color),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// First listener: stores the picked color as the custom color of this
						// cell, selects it and rebuilds the adapter so the grid shows the new
						// color.
						MainActivity.this.color_index = position;
						setPref("COLOR_INDEX", color_index);
						MainActivity.this.color = cp.getHexColor();
						setPref("FILTER_" + MainActivity.this.color_index,
								MainActivity.this.color);
						ColorGridAdapter adapter = new ColorGridAdapter(
								context, getFilterColorArray(),
								MainActivity.this.color_index);
						gridFilter.setAdapter(adapter);
						updateFilterColor();
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Second listener: removes the custom color so the cell goes back to its
						// built-in value, selects it and rebuilds the grid.
						MainActivity.this.color_index = position;
						setPref("COLOR_INDEX", color_index);
						MainActivity.this.color = filter_colors[MainActivity.this.color_index];
						sharedPreferences
								.edit()
								.remove(
										"FILTER_" + MainActivity.this.color_index)
								.commit();
						ColorGridAdapter adapter = new ColorGridAdapter(
								context, getFilterColorArray(),
								MainActivity.this.color_index);
						gridFilter.setAdapter(adapter);
						updateFilterColor();
					}
				});
		cp.show();
	}

	public void editClicked(View v) {
		showEditColorDialog(color_index);
	}

	private void updateWidget() {
		// SHOW_WIDGET defaults to true when unset, here and in widgetClicked.
		boolean show_widget = sharedPreferences.getBoolean("SHOW_WIDGET", true);
		chkWidget.setChecked(show_widget);
	}

	public void widgetClicked(View v) {
		boolean show_widget = sharedPreferences.getBoolean("SHOW_WIDGET", true);
		show_widget = !show_widget;
		setPref("SHOW_WIDGET", show_widget);
		updateWidget();
		// Refresh widget visibility
		startFilterService();
	}

	// Add opacity to HEX code of color
	private int withAlpha(String colorStr, int alpha_percent) {
		// Off means fully transparent, so the service can still be started with a valid color.
		if (!filter_on)
			return Color.TRANSPARENT;
		int color = Color.parseColor(colorStr);
		// Percent to 0..255 with integer division: 35 gives 35*255/100 = 89.
		int alpha = alpha_percent * 255 / 100;
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		return Color.argb(alpha, red, green, blue);
	}

	// Convert HEX code of color to integer value
	private int hexToColor(String colorStr, String default_color) {
		// Color.parseColor throws IllegalArgumentException on bad input; the default string must
		// itself parse.
		try {
			return Color.parseColor(colorStr);
		} catch (Exception e) {
			return Color.parseColor(default_color);
		}
	}

	// Update screen components
	private void initScreen() {
		toggleFilter.setChecked(filter_on);
		Common.setToggleButtonBackground(toggleFilter);
		seekOpacity.setProgress(alpha - MIN_ALPHA);
		// One column per color keeps every color on a single row.
		gridFilter.setNumColumns(filter_colors.length);
		ColorGridAdapter adapter = new ColorGridAdapter(this,
				getFilterColorArray(), color_index);
		gridFilter.setAdapter(adapter);
		updateTime();
		updateWidget();
		updatePreview();
	}

	// Update active period
	private void updateTime() {
		// TIMER holds "from-to", each half in the string form TimeInfo parses; an empty or missing
		// value means no active period.
		String s = sharedPreferences.getString("TIMER", "");
		if (s.equals("")) {
			txtTimer.setText(Html.fromHtml("<font color='#990000'>"
					+ getString(R.string.timer_off) + "</font>"));
		} else {
			// Assumes exactly one '-' separator; a value without it leaves a[1] missing and
			// throws.
			String[] a = s.split("-");
			TimeInfo ti_from = new TimeInfo(a[0]);
			TimeInfo ti_to = new TimeInfo(a[1]);
			txtTimer.setText(Html.fromHtml("<font color='#006600'>" + strOn
					+ " " + ti_from.getTimeString() + "</font>"
					+ "&nbsp;&nbsp;|&nbsp;&nbsp;"
					+ "<font color='#990000'>" + strOff + " "
					+ ti_to.getTimeString() + "</font>"));
		}
	}

	// Check and update filter status (auto on/off)
	private void checkAndUpdateFilter() {
		// Called from onCreate before the layout exists on the AUTO path, so toggleFilter may
		// still be null, hence the check.
		String s = sharedPreferences.getString("TIMER", "");
		if (!s.isEmpty()) {
			String[] a = s.split("-");
			TimeInfo ti_from = new TimeInfo(a[0]);
			TimeInfo ti_to = new TimeInfo(a[1]);
			if (ti_from != null && ti_to != null) {
				// Common.isActiveWindow decides whether the current time falls between the start
				// and end times; the result replaces the stored on/off state.
				filter_on = Common.isActiveWindow(ti_from, ti_to);
				setPref("FILTER_ON", filter_on);
				if (toggleFilter != null) {
					toggleFilter.setChecked(filter_on);
					Common.setToggleButtonBackground(toggleFilter);
				}
			}
		}
	}

	// Set auto brightness on/off
	private void setScreenBrightnessMode(boolean isAutomatic) {
		try {
			// Fails silently without write-settings permission, leaving the mode unchanged.
			Settings.System.putInt(
					getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE,
					isAutomatic ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
							: Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		} catch (Exception e) {
		}
	}

	// Set screen brightness
	private void setScreenBrightness(int brightness) {
		// Set brightness to system
		try {
			// The system value is written first; if that throws, the window brightness below is
			// not changed either.
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, brightness);

			// Set brightness to current window
			WindowManager.LayoutParams layoutpars = getWindow()
					.getAttributes();
			// Window brightness is a 0..1 fraction, so 128 becomes 128/255, about 0.50.
			layoutpars.screenBrightness = brightness
					/ (float) MAX_BRIGHTNESS;
			getWindow().setAttributes(layoutpars);
		} catch (Exception e) {
		}
	}

	// Format time for user
	private String formatTime(TimeInfo ti) {
		return ti.getTimeString();
	}

	// Start time picker dialog
	public void pickTime(View v) {
		final TextView tv = (TextView) v;
		// The view's tag holds the serialized time, which seeds the picker with the current hour
		// and minute.
		final TimeInfo ti = new TimeInfo(tv.getTag().toString());
		TimePickerDialog mTimePicker;
		mTimePicker = new TimePickerDialog(context,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker,
							int selectedHour, int selectedMinute) {
						// Only the view's text and tag change here; nothing is saved until the
						// active-period dialog is confirmed.
						setTimeTextView(
								tv,
								new TimeInfo(tag_default, selectedHour,
										selectedMinute));
					}
				}, ti.getHour(), ti.getMinute(), true);
		View titleView = View.inflate(context, R.layout.auto_title, null);
		TextView textView = titleView.findViewById(R.id.txtAutoTitle);
		// The dialog title shows the on label for the start field and the off label for any other
		// field.
		textView.setText((v.getId() == R.id.txtFrom) ? strOn : strOff);
		mTimePicker.setCustomTitle(titleView);
		mTimePicker.show();
	}

	// Update time for view
	private void setTimeTextView(TextView tv, TimeInfo ti) {
		tv.setText(formatTime(ti));
		// The tag keeps the form that TimeInfo parses, so txtTimerClicked can rebuild "from-to"
		// from the tags.
		tv.setTag(ti.toString());
	}

	// Start active period dialog
	public void txtTimerClicked(View v) {
		ScrollView layout = (ScrollView) View.inflate(context,
				R.layout.time_editor, null);
		final TextView txtFrom = layout.findViewById(R.id.txtFrom);
		final TextView txtTo = layout.findViewById(R.id.txtTo);
		((TextView) layout.findViewById(R.id.txtAutoOn)).setText(strOn);
		((TextView) layout.findViewById(R.id.txtAutoOff)).setText(strOff);
		String s = sharedPreferences.getString("TIMER", "");
		if (s.equals("")) {
			// Set default time
			setTimeTextView(txtFrom, new TimeInfo(tag_default, 18, 0));
			setTimeTextView(txtTo, new TimeInfo(tag_default, 6, 0));
		} else {
			String[] a = s.split("-");
			setTimeTextView(txtFrom, new TimeInfo(a[0]));
			setTimeTextView(txtTo, new TimeInfo(a[1]));
		}

		AlertDialog alert = new AlertDialog.Builder(context)
				.setTitle(R.string.set_active_period).setIcon(R.drawable.clock)
				.setView(layout)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String from = txtFrom.getTag().toString();
								String to = txtTo.getTag().toString();
								// Equal start and stop times are rejected: a toast appears and the
								// editor reopens with the saved period, because the new choice was
								// not stored.
								if (from.equals(to)) {
									say(getString(R.string.start_and_stop_time));
									txtTimerClicked(null);
								} else {
									// The new period is stored, the label is refreshed and the
									// alarms are scheduled again from the updated preferences.
									setPref("TIMER", from + "-" + to);
									updateTime();
									time_slot_changed = true;
									Common.activateAlarm(sharedPreferences,
											context);
								}
							}
						})
				.setNeutralButton(R.string.disable,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Disabling removes the period and cancels its alarms; the current
								// on/off state is left as it is.
								sharedPreferences.edit().remove("TIMER")
										.commit();
								updateTime();
								time_slot_changed = true;
								Common.cancelAlarms(context);
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.create();
		Common.fitButtons(alert);
		alert.show();
	}

	// Start auto mode (from alarm or widget)
	private void autoStart(boolean toggle_on) {
		// Reloads state from preferences, so any change written just before the call is seen;
		// toggle_on flips the stored on/off state first.
		loadFilter();
		setPref("HALF_SCREEN", false);
		if (toggle_on) {
			filter_on = !filter_on;
			setPref("FILTER_ON", filter_on);
		}
		startFilterService();
	}

	// Update color filter (start if required)
	private void updateFilterColor() {
		// Updates the stored color and signals the running service with UPDATE_COLOR; unlike
		// startFilterService, no overlay permission check is made.
		setPref("FILTER_COLOR", withAlpha(color, alpha));
		Intent i = new Intent(getApplicationContext(), FilterService.class);
		i.putExtra("UPDATE_COLOR", true);
		startService(i);
	}

	// Start filter service
	private void startFilterService() {
		// The color is always stored, even when permission is missing and the service is not
		// started.
		setPref("FILTER_COLOR", withAlpha(color, alpha));
		if (checkOverlayPermission()) {
			startService(new Intent(getApplicationContext(), FilterService.class));
		}
	}

	// Exit application
	private void exitApp() {
		// Only after a timer edit is the state worked out again from the new period; otherwise the
		// state chosen on screen is kept.
		if (time_slot_changed) {
			checkAndUpdateFilter();
		}
		// Leaves through the same path as a widget start, with HALF_SCREEN off, and then closes
		// the screen.
		autoStart(false);
		finish();
	}

	// Click preview constant checkbox
	public void previewClicked(View v) {
		// allow_half_screen still holds the value from before this click until updatePreview
		// reloads it; the stored preference is its inverse. Switching the preview on also
		// switches the filter on.
		setPref("ALLOW_HALF_SCREEN", !allow_half_screen);
		// With the old value false, the click turns the preview on.
		if (!allow_half_screen && !filter_on) {
			filter_on = true;
			toggleFilter.setChecked(filter_on);
			Common.setToggleButtonBackground(toggleFilter);
			setPref("FILTER_ON", filter_on);
		}
		updatePreview();
		startFilterService();
	}

	private void updatePreview() {
		// Reloads the flag from the preference just written, so the field and checkbox match it.
		allow_half_screen = sharedPreferences.getBoolean("ALLOW_HALF_SCREEN",
				false);
		chkPreview.setChecked(allow_half_screen);
	}

	// Print notification message
	private void say(CharSequence text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void toggleFilterClicked(View v) {
		// A real button press clears time_slot_changed so that exitApp keeps the manual choice
		// rather than taking it from the timer.
		if (v != null) {
			time_slot_changed = false;
		}
		// The button has already changed its own checked state when this runs, so that state
		// becomes the new setting.
		filter_on = toggleFilter.isChecked();
		Common.setToggleButtonBackground(toggleFilter);
		setPref("FILTER_ON", filter_on);
		startFilterService();
	}
	
	String repChar(char c, int size) {
		// Returns a string of size copies of c; a negative size throws NegativeArraySizeException.
		char[] chars = new char[size];
		Arrays.fill(chars, c);
		return new String(chars);
	}

	// Listener to Back button
	@Override
	public void onBackPressed() {
		// Back does not simply close the screen: it first settles the filter state and restarts
		// the service.
		exitApp();
	}

	// Save string preference to system
	private void setPref(String key, String value) {
		// commit() writes synchronously, so a service started right after sees the new value.
		SharedPreferences.Editor _editor = sharedPreferences.edit();
		_editor.putString(key, value);
		_editor.commit();
	}

	// Save boolean preference to system
	private void setPref(String key, Boolean value) {
		SharedPreferences.Editor _editor = sharedPreferences.edit();
		// The value is unboxed for putBoolean, so passing null throws NullPointerException.
		_editor.putBoolean(key, value);
		_editor.commit();
	}

	// Save int preference to system
	private void setPref(String key, int value) {
		SharedPreferences.Editor _editor = sharedPreferences.edit();
		_editor.putInt(key, value);
		_editor.commit();
	}
}
