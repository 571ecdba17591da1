/*
 * When the alarm broadcast arrives, starts the app in AUTO mode under a wake lock, but only while
 * PAUSE_MODE is set; otherwise it does nothing.
 */
package com.meldatia.app.bluef;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PauseAlarmReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if(sharedPreferences.getBoolean("PAUSE_MODE", false)){
			
	    	WakeLocker.acquire(context);
	        Common.runApp(context, "AUTO");
	        WakeLocker.release();
			
		}
	}
}
