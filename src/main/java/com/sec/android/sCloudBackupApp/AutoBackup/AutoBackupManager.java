package com.sec.android.sCloudBackupApp.AutoBackup;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.sec.android.sCloudBackupApp.MetaManager;
import com.sec.android.sCloudBackupApp.Util.LOG;

/**
 * Service that, while it runs, arms or cancels the auto backup alarm from system broadcasts, using
 * AutoBackupUtil. Screen off sets the alarm. Screen on stops any running auto backup service and
 * cancels the alarm. A connectivity change while the screen is off sets or cancels the alarm
 * depending on whether Wi-Fi is connected. At creation, a battery receiver records the charging
 * state once and then unregisters itself. onStartCommand stops the service when MetaManager says
 * auto backup is off.
 */
public class AutoBackupManager extends Service {

	private final String TAG = "AutoBackupManager";
	private Context mContext = null;
	private MetaManager metaManager = null;
	private BroadcastReceiver mBatteryReceiver = null;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
	 * service.
	 */
	private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LOG.i(TAG,"[onReceive] action Name : " + action);

			// ACTION_POWER_DISCONNECTED is in the filter but matches no branch here, so it is only
			// logged.
			if(action.equals(Intent.ACTION_SCREEN_OFF))
			{
				setAutoBackupAlarm(context);
			}
			else if(action.equals(Intent.ACTION_SCREEN_ON))
			{
				disableAutoBackupAlarm(context);
			}
			else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);  		
				// Connectivity is acted on only with the screen off. With the screen on, the
				// screen-on branch has already cancelled the alarm.
				if (!powerManager.isScreenOn())
				{
					ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo nWifi = conman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					
					// Without Wi-Fi network info, the alarm is left as it is.
					if(nWifi != null)
						resetAlarmStatus(context,nWifi.isConnected());
				}
			}
		}
	};

	/**
	 * Real setup happens in onCreate, which runs before any onStartCommand and sets metaManager.
	 */
	public AutoBackupManager()
	{
		mContext = null;
		metaManager = null;
		mBatteryReceiver = null;
	}
	
	@Override
    	public IBinder onBind(Intent intent) 
	{
	        return null;
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) 
	{
		super.onStartCommand(intent, flags, startId);

		int nState;
		if (!metaManager.getAutoBackupStatus())
		{
			// AutoBackup is disabled but the service was started, so stop it.
			LOG.f(TAG, "AutoBackupManager is called. But AutoBackup is not checked. Destory this Service. ");
			stopSelf();
			// NOT_STICKY keeps the system from recreating the service after stopSelf.
			nState = Service.START_NOT_STICKY;
		}
		else
		{
			if (intent != null)
			{
				String action = intent.getAction();
				LOG.d(TAG, "onStartCommand is called. Intent Action name is " + action + ".");
				
			}
			else
			{
				LOG.i(TAG,"[onStartCommand] intent is null. This means this service is restarted by a system. ");
			}

			// STICKY lets the system restart the service, with a null intent, if it is killed.
			nState = Service.START_STICKY;
		}
        	
        	return nState;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		mContext = getApplicationContext();
		metaManager = MetaManager.create(mContext);
		final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(mStatusReceiver, intentFilter);

		// Registering for ACTION_BATTERY_CHANGED delivers the current sticky battery state right
		// away, so the charger status is recorded soon after creation.
		setBatteryReceiver(true);
		LOG.i(TAG,"[onCreate] Create AutoBackupManager.... ");
	}

	@Override
	public void onDestroy() 
	{
		unregisterReceiver(mStatusReceiver);
		setBatteryReceiver(false);
		LOG.i(TAG,"[onDestroy] Remove AutoBackupManager.... ");
		super.onDestroy();
	}

	private void setBatteryReceiver(boolean bEnable)
	{
		if( bEnable )
		{
			mBatteryReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					LOG.d(TAG,"[onReceive] action Name : " + action);

					if(action.equals(Intent.ACTION_BATTERY_CHANGED)){
						// Plug type -1 (the extra is missing) and any type other than AC or USB
						// count as not charging.
						int nPlug = intent.getIntExtra("plugged", -1);

						boolean bCharging = false;

						if (nPlug == BatteryManager.BATTERY_PLUGGED_AC
								|| nPlug == BatteryManager.BATTERY_PLUGGED_USB) {
							
							bCharging = true;
						}
						
						metaManager.setChargerStatus(bCharging);
						// The receiver unregisters itself after the first battery update, so only
						// the state at creation is stored.
						setBatteryReceiver(false);

					}else if(action.equals(Intent.ACTION_BATTERY_LOW)){
						// Nothing to do on low battery
					}else{
						LOG.i(TAG, "Action is not defined. " + action);
					}
				}
			};

			final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
			registerReceiver(mBatteryReceiver, intentFilter);
		}
		else
		{
			// The null check keeps onDestroy from unregistering a receiver that has already
			// removed itself.
			if( mBatteryReceiver != null )
			{
				unregisterReceiver(mBatteryReceiver);
				mBatteryReceiver = null;
			}

		}
	}	
	
	private void setAutoBackupAlarm(Context context){

		LOG.i(TAG,"[setAutoBackupAlarm] ");
        	AutoBackupUtil autoBackupUtil = AutoBackupUtil.getBackupUtilHandler();
		autoBackupUtil.setAutoBackupAlarm(context);
	}
	
        private void disableAutoBackupAlarm(Context context)
        {
		AutoBackupUtil autoBackupUtil = AutoBackupUtil.getBackupUtilHandler();

		// Any running auto backup is stopped before the alarm is cancelled, so a backup does not
		// continue while the screen is on.
		autoBackupUtil.stopAutoBackupService(context);
        	autoBackupUtil.cancelAutoBackupAlarm(context);
        }
        
        private void resetAlarmStatus(Context context, boolean bDataConnection){
        	        	
        	// Wi-Fi connected arms the alarm. Wi-Fi lost cancels it, but leaves any running backup
        	// service alone.
        	if(bDataConnection){
        		AutoBackupUtil autoBackupUtil = AutoBackupUtil.getBackupUtilHandler();
  
        		autoBackupUtil.setAutoBackupAlarm(context);
        	}else{
        		AutoBackupUtil autoBackupUtil = AutoBackupUtil.getBackupUtilHandler();
        		autoBackupUtil.cancelAutoBackupAlarm(context);
        	}
        }
}
