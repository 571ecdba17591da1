/*
 * Static helpers for the alarm receivers and ColorPicker. They schedule and cancel the daily start
 * and stop broadcasts built from the TIMER preference and test whether now lies inside that
 * window. They also launch MainActivity with a start mode, or end the process behind a delayed
 * resume alarm, and style swatches, toggle buttons and dialogs.
 */
package com.meldatia.app.bluef;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Locale;

public class Common {
	
    /**
     * Cancelling first means a changed or cleared TIMER never leaves old alarms behind. Start and
     * stop share request code 0 but target different receivers, so they stay separate
     * PendingIntents.
     */
    static void activateAlarm(SharedPreferences prefs_timer, Context ctx) {
        cancelAlarms(ctx);

        String timer = prefs_timer.getString("TIMER","");
        if (!timer.equals("")) {
            String[] arr = timer.split("-");
            TimeInfo ti_from = new TimeInfo(arr[0]);
            TimeInfo ti_to = new TimeInfo(arr[1]);

            // create alarm trigger for start event
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(ctx, AlarmStartReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            am.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    Common.adjustPastTime(ti_from),
                    AlarmManager.INTERVAL_DAY,
                    pi);

            // create alarm trigger for stop event
            i = new Intent(ctx, AlarmStopReceiver.class);
            pi = PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            am.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    Common.adjustPastTime(ti_to),
                    AlarmManager.INTERVAL_DAY,
                    pi);
        }
    }

	/**
	 * Moves a passed time one INTERVAL_DAY (86,400,000 ms) ahead so the first trigger lies in the
	 * future: a time 30 minutes ago becomes 23.5 hours from now.
	 */
	static long adjustPastTime(TimeInfo ti) {
		long alarm_time = ti.getTimeInMillis();
		long current_time = System.currentTimeMillis();
		if(alarm_time < current_time) {
			// add 1 day if timer already expired
			alarm_time += AlarmManager.INTERVAL_DAY;
		}
		return alarm_time;
	}
	
	/**
	 * AlarmManager cancels by matching intents, so these PendingIntents are built the same way
	 * activateAlarm builds them; with no alarm set, the cancel does nothing.
	 */
	static void cancelAlarms(Context ctx) {
        // cancel the start event
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ctx, AlarmStartReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        // cancel the stop event
        i = new Intent(ctx, AlarmStopReceiver.class);
        pi = PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
    }
	
    /**
     * With from 1000 and to 2000, the window is active for 1000..2000 inclusive. With from 2000
     * and to 1000 it wraps and is inactive only strictly between 1000 and 2000. Equal times take
     * the wrapping branch, whose test cannot hold, so they count as always active.
     */
    static boolean isActiveWindow(TimeInfo ti_from, TimeInfo ti_to) {
    	boolean active = true;
		long curr_time = System.currentTimeMillis();
		long from_time = ti_from.getTimeInMillis();
		long to_time = ti_to.getTimeInMillis();
		if(to_time > from_time) {
			if(curr_time < from_time || curr_time > to_time) {
				active=false;
			}
		} else { // start and end events cross days (e.g. 22:00 - 07:00)
			if(curr_time > to_time && curr_time < from_time) {
				active=false;
			}
		}
		
		return active;
	}

    /**
     * The background drawable must be a GradientDrawable for the cast; setColor then fills the
     * shape.
     */
    public static void roundCorners(View v, int color) {
        v.setBackgroundResource(R.drawable.rounded_corners);
        GradientDrawable bgShape = (GradientDrawable)v.getBackground();
        bgShape.setColor(color);
    }

    public static void runApp(Context ctx, String start_mode) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.putExtra("START_MODE", start_mode);
        // NEW_TASK is required when starting from a non-activity context such as a receiver;
        // SINGLE_TOP reuses an instance already at the top of the task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ctx.startActivity(i);
    }

    public static void pauseApp(Context ctx, SharedPreferences prefs_pause) {
        // commit() writes synchronously, so both flags are stored before System.exit ends the
        // process; nothing after that call runs.
        prefs_pause.edit().putBoolean("EXIT_APP", true).commit();
        prefs_pause.edit().putBoolean("PAUSE_MODE", true).commit();

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ctx, PauseAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_ONE_SHOT);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000, pi); // 5 minutes
        ctx.stopService(new Intent(ctx, FilterService.class));
        System.exit(0);

    }

    public static void setToggleButtonBackground(ToggleButton tb) {
        tb.setTextColor(Color.WHITE);
        // A checked button is tinted opaque green and an unchecked one opaque red; SRC_ATOP lays
        // the tint over the background's own shape.
        int color = tb.isChecked() ? 0xff00aa00 : 0xffaa0000;
        tb.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
	
    public static void fitButtons(final AlertDialog alert) {

        // This runs only for non-English default locales. The buttons exist only once the dialog
        // is shown, so the work waits for an OnShowListener, which replaces any earlier one.
        if (!Locale.getDefault().getLanguage().startsWith("en")) {

            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    final int[] btns = {
                            DialogInterface.BUTTON_POSITIVE,
                            DialogInterface.BUTTON_NEGATIVE,
                            DialogInterface.BUTTON_NEUTRAL,
                    };

                    for (int i = 0; i < btns.length; i++) {
                        try {
                            Button b = alert.getButton(btns[i]);
                            b.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                            // Only the positive button's parent layout is switched to horizontal;
                            // the others get only the input type.
                            if (i == 0) {
                                ((LinearLayout) b.getParent()).setOrientation(LinearLayout.HORIZONTAL);
                            }

                        } catch (Exception e) {
                            // ignore buttons that are missing or not in a LinearLayout
                        }
                    }
                }

            });

        }
    }

    /**
     * Lets the title TextView inside view wrap across lines and returns view for chaining.
     */
    public static View makeMultiLine(View view) {
        TextView title = view.findViewById(android.R.id.title);
        title.setSingleLine(false);
        return view;
    }
}
