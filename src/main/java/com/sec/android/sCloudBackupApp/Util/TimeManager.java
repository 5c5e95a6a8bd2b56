/*
 * Keeps one app-wide offset between the device clock and a reference time, stored in system
 * settings as TIME_DIFFERENCE together with the wall-clock and elapsed-realtime snapshot taken
 * when it was last set. updateSettingsUsingServer sets the offset from a server timestamp.
 * updateTimeSettings carries the offset across a local clock change by comparing how far
 * wall-clock and elapsed time moved since the snapshot. Each change is broadcast and the snapshot
 * renewed, getCurrentTime subtracts the offset from the system clock, and removeTimeSettings
 * deletes all three keys.
 */
package com.sec.android.sCloudBackupApp.Util;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

public final class TimeManager {

    private static final String TAG = " Time Manager ";

    private static final String SETTINGS_TIME_DIFFERENCE = "TIME_DIFFERENCE";

    private static final String WHERE_NAME = "name=?";

    private Context mContext = null;

    private static TimeManager sTimeManager = null;

    private TimeManager(Context context){
        mContext = context;
    }

    /**
     * Only the context from the first call is kept; contexts passed later are ignored.
     */
    public static synchronized TimeManager create(Context context){
        if(sTimeManager == null){
            sTimeManager = new TimeManager(context);
        }
        return sTimeManager;
    }

    /**
     * Stores a new snapshot without changing the offset or broadcasting; updateTimeSettings needs
     * these keys to exist.
     */
    public synchronized void updateSettings(long currentSystemTime, long initialElapsedTime){
        Settings.System.putLong(mContext.getContentResolver(),"PREVIOUS_SYS_TIME", currentSystemTime);
        Settings.System.putLong(mContext.getContentResolver(),"PREVIOUS_ELAPSED_TIME", initialElapsedTime);
    }    

    private synchronized void updateSettings(long time_difference, long currentSystemTime, long initialElapsedTime){
        // Receivers get the new offset in the TimeDifference extra before the settings are
        // written.
        Intent deltaTimeIntent = new Intent("com.sec.android.samsungcloudsync.DELTA_TIME_CHANGED");
        deltaTimeIntent.putExtra("TimeDifference",time_difference);
        mContext.sendBroadcast(deltaTimeIntent);
        Settings.System.putLong(mContext.getContentResolver(),SETTINGS_TIME_DIFFERENCE, time_difference);
        Settings.System.putLong(mContext.getContentResolver(),"PREVIOUS_SYS_TIME", currentSystemTime);
        Settings.System.putLong(mContext.getContentResolver(),"PREVIOUS_ELAPSED_TIME", initialElapsedTime);
    }

    public synchronized void updateTimeSettings(long newSystemTime, long newElapsedTime){
        try {
            long startSystemTime = Settings.System.getLong(mContext.getContentResolver(),"PREVIOUS_SYS_TIME");
            long oldElapsedTime = Settings.System.getLong(mContext.getContentResolver(),"PREVIOUS_ELAPSED_TIME");
            long oldTimeDifference = Settings.System.getLong(mContext.getContentResolver(),SETTINGS_TIME_DIFFERENCE);
            // Example: the wall clock moved 70,000 ms and elapsed time 10,000 ms, so temp is
            // 60,000, a forward clock change that is added to the offset so getCurrentTime does
            // not jump.
            long temp = (newSystemTime - startSystemTime) - (newElapsedTime - oldElapsedTime); 
            // With zero drift nothing is written or broadcast.
            if(temp != 0){
                long newTimeDifference = oldTimeDifference + temp;
                updateSettings(newTimeDifference, System.currentTimeMillis(), SystemClock.elapsedRealtime());
            }
        } catch (Settings.SettingNotFoundException e) {
            LOG.i(TAG," The requested setting has not been found");
        }
    }

    public synchronized void updateSettingsUsingServer(long serverTimeStamp){

        LOG.i(TAG," Inside the updateSettingsUsingServer method");
        long currentTimeStamp_system = System.currentTimeMillis();        
        LOG.i(TAG,"The received server time is "+serverTimeStamp);
        long timeDifference = 0;
        try {
            timeDifference = Settings.System.getLong(mContext.getContentResolver(), SETTINGS_TIME_DIFFERENCE);
        } catch (Settings.SettingNotFoundException e) {
            // no stored difference yet, keep 0
        }
        long newTimeDifference=0;

        // Example: system 1,000,500 and server 1,000,000 give 500; a timestamp of zero or less
        // sets the offset to 0.
        if(serverTimeStamp>0){
            newTimeDifference = (currentTimeStamp_system-serverTimeStamp);
        }
        // Settings are written and the broadcast sent only when the offset changes.
        if(timeDifference != newTimeDifference){
            LOG.i(TAG,"The new TIME_DIFFERENCE is "+newTimeDifference);
            updateSettings(newTimeDifference, System.currentTimeMillis(), SystemClock.elapsedRealtime());
        }
    }

    public synchronized void removeTimeSettings(){
        LOG.i(TAG,"Removing the time settings");
        mContext.getContentResolver().delete(Settings.System.CONTENT_URI, WHERE_NAME, new String[] { SETTINGS_TIME_DIFFERENCE });
        mContext.getContentResolver().delete(Settings.System.CONTENT_URI, WHERE_NAME, new String[] { "PREVIOUS_ELAPSED_TIME" });
        mContext.getContentResolver().delete(Settings.System.CONTENT_URI, WHERE_NAME, new String[] { "PREVIOUS_SYS_TIME" });
    }

    public long getCurrentTime(){
        long uTimeDifference = 0;
        try {
            uTimeDifference = Settings.System.getLong(mContext.getContentResolver(),SETTINGS_TIME_DIFFERENCE);
        } catch (Settings.SettingNotFoundException e) {
            // no stored difference yet, keep 0
        }
        // With no stored offset, this returns the raw system time.
        return System.currentTimeMillis()-uTimeDifference;
    }
}
