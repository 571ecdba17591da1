/*
 * Runs with a wake lock held for the whole handling. The notification's SETTINGS action closes
 * system dialogs such as the notification shade and opens the app in INTERNAL mode. Any other
 * action, when AUTO_START is on (default true), arms the alarm and starts the app in AUTO mode.
 */
package com.meldatia.app.bluef;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyBootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    	WakeLocker.acquire(context);
        if(intent.getAction().equals("com.meldatia.app.bluef.SETTINGS"))
        {
        	Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        	context.sendBroadcast(it);
        	Common.runApp(context, "INTERNAL");
        }
        else if(sharedPreferences.getBoolean("AUTO_START", true)){
        	Common.activateAlarm(sharedPreferences, context);
        	Common.runApp(context, "AUTO");
        } 
        
        WakeLocker.release();
    }
}
