/*
 * Handles the stop-alarm broadcast the same way the start receiver does, but reads the stop part
 * of TIMER. When the alarm arrives within 3 minutes of the stop time, it sets FILTER_ON false
 * before opening MainActivity in ALARM mode; otherwise it opens in AUTO mode, and an empty TIMER
 * cancels both alarms.
 */
package com.meldatia.app.bluef;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AlarmStopReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// logic to decide if app must run
        WakeLocker.acquire(context);

        SharedPreferences prefs_timer = PreferenceManager.getDefaultSharedPreferences(context);
        String timer = prefs_timer.getString("TIMER","");
        if (timer.equals("")) {
            Common.cancelAlarms(context);
        } else {

            long now = System.currentTimeMillis();
            String[] arr = timer.split("-");
            TimeInfo ti_to = new TimeInfo(arr[1]);
            long alarm_stop_time = ti_to.getTimeInMillis();

            if (Math.abs(alarm_stop_time - now) <= 180000) { // within 3 minutes of the scheduled stop time
                // commit() stores the flag synchronously, before MainActivity is started.
                prefs_timer.edit().putBoolean("FILTER_ON", false).commit();
                Common.runApp(context, "ALARM");
            } else {
                Common.runApp(context, "AUTO");
            }
        }

        WakeLocker.release();
	}

}
