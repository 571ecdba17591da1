/*
 * Keeps at most one static full wake lock that turns the screen on and keeps it on briefly after
 * release. acquire first releases any held lock, and a failed acquire clears it.
 */
package com.meldatia.app.bluef;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker
{
    public static void acquire(Context ctx)
    {
        release();
        final int flags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(flags, "MyWakeLock");
         
        try
        {
            wakeLock.acquire();
        }
        catch (Exception ignored)
        {
            release();
        }
    }

    public static void release()
    {
        if (wakeLock != null)
            wakeLock.release();
        // Cleared so a second release does nothing.
        wakeLock = null;
    }

    private static PowerManager.WakeLock wakeLock;
}
