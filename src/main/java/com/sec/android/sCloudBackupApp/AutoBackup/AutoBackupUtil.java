/*
 * Schedules and starts automatic backups: starting AutoBackupService cancels the pending alarm,
 * and when a run finishes resetAutoBackupAlarm sets the next one. Alarms are one-shot RTC_WAKEUP
 * broadcasts of the AUTOBACKUP_ALARM intent, limited to this package. Because request code 0 and
 * FLAG_CANCEL_CURRENT are always used, a new registration replaces the pending one.
 * setAutoBackupAlarm arms an alarm only when auto-backup is enabled, a charger is connected, Wi-Fi
 * is connected and the screen is off. Callers share one lazily created instance, which also holds
 * the charger flag in memory.
 */
package com.sec.android.sCloudBackupApp.AutoBackup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.sec.android.sCloudBackupApp.BackupConstants;
import com.sec.android.sCloudBackupApp.MetaManager;
import com.sec.android.sCloudBackupApp.Util.LOG;

import java.util.Date;

public class AutoBackupUtil {

	private final static String TAG = "AutoBackupUtil";
	 
	/**
	 * Created on the first getBackupUtilHandler call and returned by each later call, so the flags
	 * below are shared by all callers in the process.
	 */
	private static AutoBackupUtil mBackupAlarmManager = null;
	/**
	 * Held only in memory through setChargerStatus/getChargerStatus; checkAutoBackupCondition
	 * reads the charger state from MetaManager instead.
	 */
	private boolean bPowerConnected = false;
	/**
	 * When true, intervals shrink to minutes (3 min runs, 1 min minimum delay, 2 min retry).
	 */
	private boolean bAutoBackupDebug = false;
	
	public static AutoBackupUtil getBackupUtilHandler() {
		if (mBackupAlarmManager == null) {
			mBackupAlarmManager = new AutoBackupUtil();
		}
		return mBackupAlarmManager;
	}
	
	/******************************************************************************
	 *                         ALARM
	 ******************************************************************************/ 
	private void registerAlarm(Context context, long time, Intent alarmIntent) {
		if(alarmIntent==null){
			LOG.e(TAG, "AlarmIntent Cannot be null.");
		}else{
			Date mDate = new Date();
			LOG.d(TAG, "====ALARM REGISTER @===: " + time/1000);
			// time is a delay relative to now, not an absolute time; the log shows it in seconds.
			long triggerTime = mDate.getTime() + time;
			
			alarmIntent.setPackage("com.sec.android.sCloudBackupApp");
			PendingIntent mPending = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, mPending);
		}
	}
	
	private void unRegisterAlarm(Context context, Intent alarmIntent){
		// Same package as registerAlarm sets, so the pending intent matches the registered one.
		alarmIntent.setPackage("com.sec.android.sCloudBackupApp");
		PendingIntent mPending = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);							
		AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mAlarmManager.cancel(mPending);	// When you register an alarm with PendingIntent, you should match properties(action, data, type, category) for cancelling.
	}
	
	public boolean hasItBeen24Hours(long lastBackupTime){
		Date mDate = new Date();
		// Exactly 86400000 ms since lastBackupTime already counts as 24 hours, because the
		// comparison is >=.
		if (mDate.getTime() - lastBackupTime >= 24*60*60*1000L) {
			return true;
		}	
		return false;
	}
	
	
	public boolean hasItBeenaWeek(long lastURLSuccessTime){
		Date mDate = new Date();

		// 7*24*60*60*1000 = 604800000 ms; as above, an exact week counts.
		if (mDate.getTime() - lastURLSuccessTime >= 7L*24*60*60*1000) {
			return true;
		}	
		return false;
	}
	
	/**
	 * Does the same as registerAlarm but is public: it schedules a one-shot alarm time ms from now
	 * and replaces any pending alarm for the same intent.
	 */
	public void resetAlarm(Context context, long time, Intent alarmIntent) {
		if(alarmIntent==null){
			LOG.e(TAG, "AlarmIntent Cannot be null.");
		}else{
			Date mDate = new Date();
			LOG.d(TAG, "====ALARM REGISTER @===: " + time/1000);
			long triggerTime = mDate.getTime()+time;
			
			alarmIntent.setPackage("com.sec.android.sCloudBackupApp");
			PendingIntent mPending = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, mPending);
		}
	}
	
	/******************************************************************************
	 *                         Start Auto-Backup
	 ******************************************************************************/ 
	public void startAutoBackupService(Context context)
	{
		LOG.i(TAG, "Start AutoBackupService. Send auto backup start.");
        Intent uIntentService = new Intent(BackupConstants.INTENT.AUTO_BACKUP_START);
		uIntentService.setClass(context, AutoBackupService.class);
		context.startService(uIntentService);

		//after start service, unregister alarm.
		Intent alarmIntent = new Intent(BackupConstants.INTENT.AUTOBACKUP_ALARM);
		// The run is starting now, so the pending alarm is cleared; the service sets a new one
		// when it finishes.
		unRegisterAlarm(context,alarmIntent);
	}
	
	public void stopAutoBackupService(Context context)
	{
		LOG.i(TAG, "Auto-backup STOP received...");
		Intent uIntentService = new Intent(context, AutoBackupService.class);
		// Stopping the service mid-upload makes its onDestroy cancel the uploads.
		context.stopService(uIntentService);
	}
	
	/******************************************************************************
	 *                         Get Battery status : Charging or NOT, now.
	 ******************************************************************************/ 
	public void setChargerStatus(boolean bSet)
	{
		bPowerConnected = bSet;
	}
	
	public boolean getChargerStatus()
	{
		return bPowerConnected;
	}
    	
	/******************************************************************************
	 *                         Check status(the network and battery) 
	 *                          for every hour when charging source is connected.
	 ******************************************************************************/ 	
	public void startAutoBackupManager(Context context){
		LOG.i(TAG, "Start AutoBackupManager.");
		
		Intent uIntentService = new Intent(BackupConstants.INTENT.START_AUTOBACKUP_MANAGER);
		uIntentService.setClass(context, AutoBackupManager.class);
		context.startService(uIntentService);
	}
	
	public void stopAutoBackupManager(Context context){
		LOG.i(TAG, "Stop AutoBackupManager.");
		
		Intent uIntentService = new Intent(context, AutoBackupManager.class);
		context.stopService(uIntentService);
	}
	
	/******************************************************************************
	 *                         ALARM METHODS
	 ******************************************************************************/ 	
	public void setAutoBackupAlarm(Context context){
		LOG.i(TAG, "[setAutoBackupAlarm] ");
		// When the conditions are not met, no alarm is set and any existing alarm is left as it
		// is.
		if(checkAutoBackupCondition(context)){
			MetaManager metaManager = MetaManager.create(context);
			long lastBackupTime = metaManager.getLastAutoBackupTime();
			// The delay is measured from the last completed auto-backup that MetaManager recorded.
			long triggerTime = getNextAutoBackupTriggerTime(lastBackupTime);
			Intent alarmIntent = new Intent(BackupConstants.INTENT.AUTOBACKUP_ALARM);
			registerAlarm(context, triggerTime, alarmIntent);
		}
	}
	
	public void cancelAutoBackupAlarm(Context context)
	{
		LOG.f(TAG, "cancelAutoBackupAlarm is called. Clear autobackup_alarm. ");
		Intent alarmIntent = new Intent(BackupConstants.INTENT.AUTOBACKUP_ALARM);
		unRegisterAlarm(context,alarmIntent);
	}

	private long getNextAutoBackupTriggerTime(long lastBackupTime){
		
		long autoBackupInterval;
		long triggerTime;
		// Minimum delay of one hour (60*60*1000 = 3600000 ms), or one minute in debug mode.
		long defaultTrigger = 60*60*1000;
				
		// Debug only
		if(bAutoBackupDebug){
			autoBackupInterval = 3*60*1000;
			defaultTrigger = 60*1000;
		}else{
			autoBackupInterval = 24*60*60*1000;
		}
		
		Date mDate = new Date();
		long nextTriggerTime = (lastBackupTime + autoBackupInterval);
		triggerTime = nextTriggerTime - mDate.getTime();
		
		// For example, a last backup 20 h ago gives 24 h - 20 h = 14400000 ms; 23.5 h ago gives
		// 1800000, raised to 3600000. A last time of 0 gives a large negative value, which also
		// becomes one hour.
		if (triggerTime < defaultTrigger) {
			triggerTime = defaultTrigger;
		}		 
		LOG.i(TAG, "Next AutoBackupTime, After " + triggerTime + " ms");
		return triggerTime;
	}	
	
	public void resetAutoBackupAlarm(Context context, boolean bSuccess) {
		LOG.i(TAG, "[resetAutoBackupAlarm] ");

			// Unlike setAutoBackupAlarm, this neither checks conditions nor uses the last backup
			// time; the delay depends only on the outcome.
			long triggerTime= getAutoBackupRetryTime(bSuccess);
			Intent alarmIntent = new Intent(BackupConstants.INTENT.AUTOBACKUP_ALARM);
			registerAlarm(context,triggerTime, alarmIntent);
	}
	
	private long getAutoBackupRetryTime(boolean bSuccess){
		long autoBackupInterval=24*60*60*1000L;		
		long retryTrigger = 60*60*1000;
		long triggerTime;
		
		// Debug only
		if(bAutoBackupDebug){
			autoBackupInterval = 3*60*1000;
			retryTrigger = 2*60*1000;
		}
		
		// Success waits a full interval, 86400000 ms; failure retries after 3600000 ms.
		if(bSuccess){
			triggerTime = autoBackupInterval;
			LOG.d(TAG, "AutoBackupInterval(24hours, debug : 3 minutes) : " + triggerTime);
		}
		else{
			triggerTime = retryTrigger;
			LOG.d(TAG, "retryTrigger(1hour, debug : 2 minutes) : " + triggerTime);	
		}
		LOG.i(TAG, "AutoBackupRetryTime, After " + triggerTime + " ms");
		return triggerTime;
	}
			
/******************************************************************************
 *                         Check Auto-Backup Condition
 ******************************************************************************/
	public boolean checkAutoBackupCondition(Context context){
		boolean ret = false;

		// battery
		MetaManager metaManager = MetaManager.create(context);
		boolean bAutoBackupEnable = metaManager.getAutoBackupStatus();

		LOG.i(TAG, "[checkAutoBackupCondition] bAutoBackupEnable : " + bAutoBackupEnable);
		// When auto-backup is disabled, the method returns false without reading the charger,
		// Wi-Fi or screen state.
		if(bAutoBackupEnable){
			boolean bChargerConnected = metaManager.isChargerConnected();
			
			// Wi-Fi
			boolean bWifiConnected = checkWifiConnection(context);

			// Screen
			PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			boolean bScreenOn = powerManager.isScreenOn();
			
			// All three must hold: charging, on Wi-Fi and the screen off.
			if(bChargerConnected && bWifiConnected && !bScreenOn){
				ret = true;
			}
			LOG.f(TAG, "checkAutoBackupCondition returns : "+ ret);
			// for Debugging.
			LOG.f(TAG, "bChargerConnected : "+ bChargerConnected);
			LOG.f(TAG, "bWifiConnected : "+ bWifiConnected);
			LOG.f(TAG, "bScreenOn : "+ bScreenOn);
		}
		
		return ret;
	}
	
	public boolean checkWifiConnection(Context context){
		boolean ret = false;
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A null NetworkInfo, for example on a device without Wi-Fi, counts as not connected.
		if(wifi !=null) {
			if (wifi.isConnected()) {
				ret = true;
			}
		}
		return ret;
	}		
}
