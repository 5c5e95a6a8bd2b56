/*
 * Shows a preference screen where the user picks which sources (LOGS, SMS, MMS, HOMESCREEN
 * wallpaper) to back up, starts or stops a backup, and watches its progress. Selection state lives
 * in BackupModelManager and operation state in MetaManager; the screen reads both to set
 * summaries, enabled state and the single action-bar item. Work is handed to BackupService through
 * startService intents that carry a StatusReceiver and a ServiceType extra, and the service's
 * results come back through onReceiveResult. The static cancelstatus and first flags, refreshed
 * via invalidateOptionsMenu, decide whether that item reads "Backup now" or "Cancel" and whether
 * it is enabled. Dialogs are built by id and their buttons route back to doPositiveClick or
 * doNegativeClick.
 */
package com.sec.android.sCloudBackupApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.sec.android.sCloudBackupApp.Util.BackupAppUtil;
import com.sec.android.sCloudBackupApp.Util.CheckSamsungAccountValidationTask;
import com.sec.android.sCloudBackupApp.Util.ControlRegionalData;
import com.sec.android.sCloudBackupApp.Util.LOG;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements StatusReceiver.Receiver so BackupService results arrive in onReceiveResult; the
 * activity attaches itself to the receiver in onResume and detaches in onPause, so results that
 * arrive while paused do not reach this screen.
 */
public class SamsungBackup extends PreferenceActivity  implements
	StatusReceiver.Receiver{
	private final String TAG = "SamsungBackup";

	// Views and preferences
	private CheckBoxPreference mLog, mSms, mMms, mWallpaper;
    /**
     * Inflated afresh each time the data connection prompt is built; doPositiveClick and
     * doNegativeClick read its checkbox, so it must be set before either runs for that prompt.
     */
    private View checkboxLayout;

	/**
	 * Custom switch-like preference; clicks toggle it through autoBackupPreferenceClickListener,
	 * and onResume calls setState on it to refresh its display.
	 */
	private CustomPref mAutoBackup;

	/**
	 * Application context assigned in onCreate; every startService call in this class goes through
	 * it, and it is passed to the manager factories.
	 */
	private Context mContext = null;
	private BackupModelManager mBackupModelManager = null;
	private MetaManager mMetaManager = null;
	/**
	 * Created in onCreate when an operation is already running, otherwise lazily in onResume; the
	 * same instance is put into each service intent as the "receiver" extra.
	 */
	private StatusReceiver mReceiver = null;

	/**
	 * Remembers which operation checkStatus was last asked about, so that accepting the data
	 * connection prompt later knows whether to start a local backup or a restore; doPositiveClick
	 * resets it to NONE afterwards.
	 */
	private int mOperationType = BackupConstants.Type.NONE;

    /**
     * Holds only the most recently built dialog; showDialogById overwrites it without dismissing a
     * previous one.
     */
    public Dialog mDialog = null;

	Activity mActivity;
	/**
	 * Built in initHandler; carries the delayed UPDATE_REMOTE_COMPLETE message posted when a
	 * remote upload completes.
	 */
	private Handler mHandler;

    /**
     * noneSelected is recomputed by setSourceList; defaultWallpaper is set only in
     * enablePreference and read by setLastBackupTime to pick the wallpaper summary.
     */
    boolean noneSelected = true, defaultWallpaper = false;

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(Intent.ACTION_VIEW)) {
            	int dialogId = intent.getIntExtra("status", BackupConstants.DIALOG.NONE);
            	if (dialogId != BackupConstants.DIALOG.NONE) {
            		// Removing the extra consumes the dialog id, so the same intent object does
            		// not show the dialog again.
            		intent.removeExtra("status");
                    showDialogById(dialogId);
            	}
            } else {
                updatePreferenceList();
            }
        }
    }

	/**
	 * The only item added to the options menu; its title switches between the backup and cancel
	 * strings.
	 */
	private static final int MENU_BACKUP_NOW_ID = Menu.FIRST;

	// Dialog ids
	private static final int ID_REMOTE_BACKUP_RETRY_POPUP = 8;
	/**
	 * These ids double as the "status" extra values that intents deliver to onNewIntent and
	 * onResume, which pass them straight to showDialogById; any value other than these ids makes
	 * it throw.
	 */
	private static final int ID_DATA_CONNECTION_PROMPT = 10;
	private static final int ID_BACKUP_DONT_REMOVE_INDICATOR_ENABLED = 11;
	private static final int ID_REMOTE_BACKUP_POPUP = 13;
	private static final int ID_QUOTA_FAILED = 14;
	private static final int ID_STOP_BACKUP = 16;
	private static final int ID_SERVER_BUSY = 19;

	private static final String SETTINGS_PACKAGE_NAME = "com.android.settings";

	/**
	 * True while a backup, upload or cancel is in progress, which makes the menu item show Cancel.
	 * Being static, it is shared by every instance of this activity in the process.
	 */
	static boolean cancelstatus = false;
	public MenuItem backupnowbutton;
	/**
	 * Set to true once a cancel has been requested; it keeps the Cancel item disabled and tells
	 * onReceiveResult to treat a REMOTE_FAILED result as the end of that cancel.
	 */
	static boolean first = false;
	/**
	 * Kept in a field so that repeated taps with nothing selected reuse one toast and only show it
	 * when it is not already visible.
	 */
	Toast t = null;

	/**
	 * Returns the activity itself rather than the application context held in mContext.
	 */
	public Context getSamsungBackupContext()
	{
		return this;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause cleared the receiver's target, so it is re-attached to this activity here before
		// the service is contacted again.
		if(mReceiver == null)
			mReceiver = new StatusReceiver(new Handler());
		mReceiver.setReceiver(this);

		// finish only schedules closing the activity; the remaining steps of this method still
		// run.
		if(!networkisAvailable(true)){
        	finish();
		}

		Intent uIntentService = new Intent();
		uIntentService.setClass(mContext, BackupService.class);
		// Passing the receiver lets the service report results for any operation that is already
		// running back to this screen.
		uIntentService.putExtra("receiver", mReceiver);
		mContext.startService(uIntentService);

		updatePreferenceList();
		// Runs after updatePreferenceList, which has just looked up mAutoBackup again.
		mAutoBackup.setState();
		// check status of dialog box
		if(getIntent().getAction() != null){
			if(getIntent().getAction().equals(Intent.ACTION_VIEW)){
				int dialogId = getIntent().getIntExtra("status", BackupConstants.DIALOG.NONE);
				//dialog could have been cancelled => intent could have been removed
				//in onNewIntent()
				//so ensure the intent is there before calling showDialogById()
				if(dialogId != BackupConstants.DIALOG.NONE){
					//intent extra should be removed
                    //otherwise would cause problem at system at unusual timing
					getIntent().removeExtra("status");
					showDialogById(dialogId);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		backupnowbutton = menu.findItem(MENU_BACKUP_NOW_ID);
		backupnowbutton = menu.add(Menu.NONE, MENU_BACKUP_NOW_ID, Menu.NONE,
                getString(R.string.samsung_backupnow_title));

		backupnowbutton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Example: after the user confirms Stop, cancelstatus and first are both true, so the item
		// reads Cancel but stays disabled until onReceiveResult clears first.
		if (cancelstatus) {
            backupnowbutton.setTitle(getString(R.string.cancel));

            // Disable the button while a cancel is pending
            if (mMetaManager.isActivityCancelRequest() || mMetaManager.isActivityCancelling() ||
                    first) {
                backupnowbutton.setEnabled(false);
            }else{
                backupnowbutton.setEnabled(true);
            }
		} else {
			backupnowbutton.setTitle(getString(R.string.samsung_backupnow_title));
			backupnowbutton.setEnabled(true);
		}
		// setSourceList also writes each checked source as selected into the model and recomputes
		// noneSelected.
		setSourceList();
		// This check runs after the cancel branch, so with no source checked the item is disabled
		// even while it reads Cancel.
		if (noneSelected) {
			backupnowbutton.setEnabled(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setTheme must run before super.onCreate and before any view is built, or the tablet
		// theme would not apply.
		setActivityTheme();
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = getApplicationContext();
		mBackupModelManager = BackupModelManager.create(mContext);
		mMetaManager = MetaManager.create(mContext);

		mActivity = this;

		if(!networkisAvailable(true)){
        	finish();
		}

		// The handler exists before any service is started here, so a REMOTE_COMPLETED result
		// always finds it.
		initHandler();

		addPreferencesFromResource(R.xml.samsungbackup_settings);

		LOG.d(TAG, "Intent received: "+ getIntent().getAction());

		this.setTitle(getString(R.string.backup_Menu));

		// These keys must match the preference keys in samsungbackup_settings; findPreference
		// returns null for a key that does not exist.
		mAutoBackup = (CustomPref) findPreference("auto_backup");
		mLog = (CheckBoxPreference) findPreference("logcheckBox");
		mSms = (CheckBoxPreference) findPreference("smscheckBox");
		mMms = (CheckBoxPreference) findPreference("mmscheckBox");
		mWallpaper = (CheckBoxPreference) findPreference("wallpapercheckBox");

		mSms.setTitle(getString(R.string.messages)+" ("+getString(R.string.SMS)+")");
		mMms.setTitle(getString(R.string.messages)+" ("+getString(R.string.MMS)+")");

		// Runs before the listeners are attached, so restoring checked states from the model
		// triggers no click handling.
		initPref();

		mAutoBackup
                .setOnPreferenceClickListener(autoBackupPreferenceClickListener);

		mLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// When the click listener runs, the checkbox has already toggled, so isChecked is
				// the new value that is saved to the model.
				mBackupModelManager.setSelected("LOGS", mLog.isChecked(), true);
				buttonStatus(mLog.isChecked());
				return true;
			}
		});

		mSms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				mBackupModelManager.setSelected("SMS", mSms.isChecked(), true);
				buttonStatus(mSms.isChecked());
				return true;
			}
		});

		mMms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				mBackupModelManager.setSelected("MMS", mMms.isChecked(), true);
				buttonStatus(mMms.isChecked());
				return true;
			}
		});

		mWallpaper.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				mBackupModelManager.setSelected("HOMESCREEN", mWallpaper.isChecked(), true);
				buttonStatus(mWallpaper.isChecked());
				return true;
			}
		});

		int status = mMetaManager.getActivityStatus();

		// Summaries are first set to last-backup text; the branches below overwrite them for
		// checked sources when an operation is running.
		setLastBackupTime();

		// A local backup is running: the menu shows an enabled Cancel, the checked sources say
		// they are preparing, and the service is given a fresh receiver so its reports reach this
		// new instance.
		if(mMetaManager.isActivityBackup(status)){//Operation is backup.
			cancelstatus = true;
			first = false;
			invalidateOptionsMenu();

			displayPreparingToBackup();

			mReceiver = new StatusReceiver(new Handler());
			mReceiver.setReceiver(this);
			
			Intent uIntentService = new Intent();
			uIntentService.putExtra("receiver", mReceiver);
			uIntentService.setClass(mContext, BackupService.class);
			mContext.startService(uIntentService);
		}else if(mMetaManager.isActivityUpload(status) || mMetaManager.isActivityAutoBackup()){//Operation is upload.
			cancelstatus = true;
			first = false;
			invalidateOptionsMenu();

			displayBackingup();

			mReceiver = new StatusReceiver(new Handler());
			mReceiver.setReceiver(this);
			
			Intent uIntentService = new Intent();
			uIntentService.putExtra("receiver", mReceiver);
			uIntentService.setClass(mContext, BackupService.class);
			mContext.startService(uIntentService);
		}else if(mMetaManager.isActivityCancelRequest() || mMetaManager.isActivityCancelling()){//Operation is cancel
			cancelstatus = true;
			first = true;
			invalidateOptionsMenu();

			displayCancelling();
			disablePreference();
		}else if(!(mMetaManager.isActivityRestore() || mMetaManager.getAutoRestoreStatus())){
			cancelstatus = false;
			invalidateOptionsMenu();

			setLastBackupTime();
		} else {
            // A restore or auto restore is active, so the screen reports the server as busy and
            // closes.
            String msg = getString(R.string.server_busy_message);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            finish();
        }

		// Validate the Samsung account when a verification is pending
		if(mMetaManager.getVerificationStatus() != BackupConstants.EmailVerification.VALIDATION_OK)
        {
            CheckSamsungAccountValidationTask checkAccountTask = new CheckSamsungAccountValidationTask(this, mMetaManager);
            checkAccountTask.execute();
        }
	}

	/**
	 * Checking a box always enables the menu item, while unchecking one recounts every box.
	 * Example: LOGS and SMS are checked and SMS is unchecked; setSourceList still sees LOGS,
	 * noneSelected is false, and the item keeps its state. Unchecking the last box disables it.
	 */
	private void buttonStatus(boolean check) {
		if (check) {
			backupnowbutton.setEnabled(true);
		}
		else {
			setSourceList();
			if (noneSelected) {
				backupnowbutton.setEnabled(false);
			}
		}

	}

	/**
	 * Removes all four source checkboxes and adds back only those named in the model's source
	 * list, so the screen shows just the sources that list contains, then restores each shown
	 * box's checked state from the model.
	 */
	private void initPref() {

		PreferenceScreen ps = (PreferenceScreen)findPreference("screen");
		ps.removePreference(mLog);
		ps.removePreference(mSms);
		ps.removePreference(mMms);
		ps.removePreference(mWallpaper);

		List<String> list = mBackupModelManager.getSourceList();
        String itemString = null;

		for(int i=0; i < list.size(); i++)
		{
			itemString = list.get(i);
            LOG.d(TAG, "initPref(),itemString = " + itemString);

			if(itemString.equals("LOGS"))
			{
				ps.addPreference(mLog);
			}

			if(itemString.equals("SMS"))
			{
				ps.addPreference(mSms);
			}

			if(itemString.equals("MMS"))
			{
				ps.addPreference(mMms);
			}
			if(itemString.equals("HOMESCREEN"))
			{
				ps.addPreference(mWallpaper);
			}
		}

		// A second pass restores each shown box's checked state after all the boxes have been
		// added back.
		for(int i=0; i < list.size(); i++)
		{
			itemString = list.get(i);
            LOG.d(TAG, "initPref() - getAutoBackupStatus(), itemString = "
                            + itemString);

			if(itemString.equals("LOGS"))
			{
				mLog.setChecked(mBackupModelManager.getSelected("LOGS", true));
			}

			if(itemString.equals("SMS"))
			{
				mSms.setChecked(mBackupModelManager.getSelected("SMS", true));
			}

			if(itemString.equals("MMS"))
			{
				mMms.setChecked(mBackupModelManager.getSelected("MMS", true));
			}
			if(itemString.equals("HOMESCREEN"))
			{
				mWallpaper.setChecked(mBackupModelManager.getSelected("HOMESCREEN", true));
			}
		}
	}

	/**
	 * Only checked sources get the cancelling text; unchecked ones keep their last-backup summary.
	 * checkForRestore treats any summary without the last-backup text as a sign that an operation
	 * is running, so changing these texts changes that check.
	 */
	private void displayCancelling() {

		if ((mLog != null) && (mLog.isChecked())) {
			mLog.setSummary(getString(R.string.com_pop_cancelling));
		}

		if ((mSms != null) && (mSms.isChecked())) {
			mSms.setSummary(getString(R.string.com_pop_cancelling));
		}

		if ((mMms != null) && (mMms.isChecked())) {
			mMms.setSummary(getString(R.string.com_pop_cancelling));
		}
		if ((mWallpaper!= null) && (mWallpaper.isChecked())) {
			mWallpaper.setSummary(getString(R.string.com_pop_cancelling));
		}
	}

	private void displayBackingup() {

		if ((mLog != null) && (mLog.isChecked())) {
			mLog.setSummary(getString(R.string.backingup_status));
		}
		if ((mMms != null) && (mMms.isChecked())) {
			mMms.setSummary(getString(R.string.backingup_status));
		}
		if ((mSms != null) && (mSms.isChecked())) {
			mSms.setSummary(getString(R.string.backingup_status));
		}
		if ((mWallpaper != null) && (mWallpaper.isChecked())) {
			mWallpaper.setSummary(getString(R.string.backingup_status));
        }
	}

	/**
	 * Sets the text used for the local, preparing phase; displayBackingup is used once the upload
	 * starts.
	 */
	private void displayPreparingToBackup() {

		if ((mLog != null) && (mLog.isChecked())) {
			mLog.setSummary(getString(R.string.backing_up_text));
		}
		if ((mMms != null) && (mMms.isChecked())) {
			mMms.setSummary(getString(R.string.backing_up_text));
		}
		if ((mSms != null) && (mSms.isChecked())) {
			mSms.setSummary(getString(R.string.backing_up_text));
		}
		if ((mWallpaper != null) && (mWallpaper.isChecked())) {
			mWallpaper.setSummary(getString(R.string.backing_up_text));
		}
	}

	/**
	 * Locks every source checkbox so the selection cannot change while an operation runs;
	 * enablePreference reverses this.
	 */
	private void disablePreference(){
		if (mLog != null) {
		    mLog.setEnabled(false);
		}
		if (mMms != null) {
		    mMms.setEnabled(false);
		}
		if (mSms != null) {
		    mSms.setEnabled(false);
		}
		if (mWallpaper != null) {
			mWallpaper.setEnabled(false);
        }
	}

	/**
	 * Re-enables the source checkboxes, but the wallpaper checkbox is enabled only when a custom
	 * lock screen wallpaper is set.
	 */
	private void enablePreference(){
		if (mLog != null) {
			mLog.setEnabled(true);
		}
		if (mMms != null) {
			mMms.setEnabled(true);
		}
		if (mSms != null) {
			mSms.setEnabled(true);
		}
		if (mWallpaper != null) {
            String wallpaperPath = Settings.System.getString(mContext.getContentResolver(), "lockscreen_wallpaper_path");
            // -1 is the fallback when the setting is absent.
            int wallpaperId = Settings.System.getInt(mContext.getContentResolver(), "lockscreen_wallpaper", -1);
            // A lock screen wallpaper value of -1, or 1 without a path, means the default wallpaper is in use
            if ((-1 == wallpaperId) || (1 == wallpaperId && (wallpaperPath == null || wallpaperPath.isEmpty())))    {
                defaultWallpaper = true;
				mWallpaper.setEnabled(false);
                mWallpaper.setChecked(false);
                mWallpaper.setSummary(getString(R.string.default_wallpaper_cannot_be_backed_up));
				// Clearing the selection in the model, not just the checkbox, keeps the wallpaper
				// out of the next backup.
				mBackupModelManager.setSelected("HOMESCREEN", false, true);
            }
            else{
                defaultWallpaper = false;
    			mWallpaper.setEnabled(true);
            	// The first time a custom wallpaper is found, it is checked and selected by
            	// default and a persisted flag records this; later calls restore the user's saved
            	// choice instead.
            	if(!mMetaManager.getWallpaperFirstDefaultCheck()){
            		mWallpaper.setChecked(true);
                	mBackupModelManager.setSelected("HOMESCREEN", true, true);
                	mMetaManager.setWallpaperFirstDefaultCheck(true);
            	} else{
					mWallpaper.setChecked(mBackupModelManager.getSelected("HOMESCREEN", true));
            	}
            }
		}
	}

	/**
	 * Shows "last backup never" for a stored time of 0, otherwise the last-backup label followed
	 * by MetaManager's formatted date. The wallpaper shows the cannot-be-backed-up text instead
	 * while defaultWallpaper is true.
	 */
	private void setLastBackupTime() {

		if ((mLog != null)) {
			if (mMetaManager.getLastBackupTimeLogs() == 0) {
				mLog.setSummary(getString(R.string.last_backup) + " "
                        + getString(R.string.never));
			} else {
				mLog.setSummary(getString(R.string.last_backup)
                                + " "
                                + mMetaManager
                                .getDateStringFromTimeSpan(mMetaManager.getLastBackupTimeLogs()));
			}
		}

		if ((mMms != null)) {
			if (mMetaManager.getLastBackupTimeMMS() == 0) {
				mMms.setSummary(getString(R.string.last_backup) + " "
                        + getString(R.string.never));
			}

			else {
				mMms.setSummary(getString(R.string.last_backup)
                        + " "
                        + mMetaManager
                                .getDateStringFromTimeSpan(mMetaManager
                                        .getLastBackupTimeMMS()));
			}

		}

		if ((mSms != null)) {

			if (mMetaManager.getLastBackupTimeSMS() == 0) {
				mSms.setSummary(getString(R.string.last_backup) + " "
                        + getString(R.string.never));
			}

			else {
				mSms.setSummary(getString(R.string.last_backup)
                        + " "
                        + mMetaManager
                                .getDateStringFromTimeSpan(mMetaManager
                                        .getLastBackupTimeSMS()));
			}
		}

		if ((mWallpaper != null)) {
			if(defaultWallpaper){
				mWallpaper.setSummary(getString(R.string.default_wallpaper_cannot_be_backed_up));
			} else{
				if (mMetaManager.getLastBackupTimeWallpaper() == 0) {
					mWallpaper.setSummary(getString(R.string.last_backup) + " "
						+ getString(R.string.never));
				}

				else {
					mWallpaper.setSummary(getString(R.string.last_backup)
							+ " "
							+ mMetaManager
							.getDateStringFromTimeSpan(mMetaManager.getLastBackupTimeWallpaper()));
				}
			}
		}
	}

	/**
	 * Looks the checkboxes up again, then marks each checked source as selected in the model and
	 * clears noneSelected if at least one is checked. Unchecked sources are not written as false
	 * here; the click listeners handle deselection.
	 */
	private void setSourceList() {

		mLog = (CheckBoxPreference) findPreference("logcheckBox");
		mSms = (CheckBoxPreference) findPreference("smscheckBox");
		mMms = (CheckBoxPreference) findPreference("mmscheckBox");
		mWallpaper = (CheckBoxPreference) findPreference("wallpapercheckBox");

		noneSelected = true;

		if ((mLog != null) && mLog.isChecked()) {
			mBackupModelManager.setSelected("LOGS", true, true);
            LOG.d(TAG, "setSourceList(), mLog selected ");
			noneSelected = false;
		}
		if ((mSms != null) && mSms.isChecked()) {
			mBackupModelManager.setSelected("SMS", true, true);
			LOG.d(TAG, "setSourceList(),mSms selected ");
			noneSelected = false;
		}

		if ((mMms != null) && mMms.isChecked()) {
		    mBackupModelManager.setSelected("MMS", true, true);
			LOG.d(TAG, "setSourceList(),mMms selected");
			noneSelected = false;
		}

		if ((mWallpaper != null) && mWallpaper.isChecked()) {
			mBackupModelManager.setSelected("HOMESCREEN", true, true);
			LOG.d(TAG, "setSourceList(),mWallpaper selected");
			noneSelected = false;
		}
	}

	/**
	 * Returning true marks the click as handled after the custom preference toggles itself.
	 */
	Preference.OnPreferenceClickListener autoBackupPreferenceClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			mAutoBackup.toggleSwitch();
			return true;
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Detaching the receiver stops service results from updating this screen while it is
		// paused; onResume attaches it again.
		mReceiver.setReceiver(null);

		// This intent carries neither a receiver nor a ServiceType extra, unlike the one sent in
		// onResume.
		Intent uIntentService = new Intent();
		uIntentService.setClass(mContext, BackupService.class);
		mContext.startService(uIntentService);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops a pending UPDATE_REMOTE_COMPLETE posted by onReceiveResult on REMOTE_COMPLETED, so
		// the handler does not update preferences after the activity is gone.
		if (mHandler != null && mHandler.hasMessages(UPDATE_REMOTE_COMPLETE)) {
			mHandler.removeMessages(UPDATE_REMOTE_COMPLETE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { // handle item
															// selection
		switch (item.getItemId()) {
		case MENU_BACKUP_NOW_ID:
			if (cancelstatus) {
				//cancel trigger
				showDialogById(ID_STOP_BACKUP);
			} else {
				setSourceList();
				if (noneSelected) {
					if (t == null)
						t = Toast.makeText(getApplicationContext(),
								getString(R.string.samsung_backup_options_summary),
								Toast.LENGTH_SHORT);
					if (t != null && !t.getView().isShown()) {
						t.show();
						LOG.e(TAG, "t.getView().isShown() = "+t.getView().isShown());
					}
				} else {
                        showDialogById(ID_BACKUP_DONT_REMOVE_INDICATOR_ENABLED);
				}
			}
			return true;

        case android.R.id.home:
            finish();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
	}



	/**
	 * The guards run in order: network, running sync, summaries showing an active state, battery,
	 * then checkStatus. checkStatus can show the data prompt or turn Wi-Fi on, so it comes last;
	 * the restore screen opens only if every guard passes.
	 */
	private void checkForRestore() {
		if(!networkisAvailable(true)){
			return;
		}else if(syncIsInProgress(true)){
			return;
		}else if ((mLog != null && !mLog.getSummary().toString().contains(getString(R.string.last_backup)))
                   || (mMms != null && !mMms.getSummary().toString().contains(getString(R.string.last_backup)))
                   || (mSms != null && !mSms.getSummary().toString().contains(getString(R.string.last_backup)))
                   || (mWallpaper != null && !mWallpaper.getSummary().toString().contains(getString(R.string.last_backup)))) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.backup_already_running), Toast.LENGTH_SHORT).show();
		}
		else if(!mMetaManager.isBatteryOk())
		{
			Toast.makeText(getApplicationContext(),
					getString(R.string.restore_nobattery_toast), Toast.LENGTH_SHORT).show();
		}
		else if(checkStatus(BackupConstants.Type.RESTORE)){
			startManualRestoreActivity();
		}
	}

	private void startManualRestoreActivity() {
		Intent intent = new Intent(this, ManualRestoreActivity.class);
		// CLEAR_TOP brings an existing restore screen forward and removes activities above it
		// instead of stacking a second one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void setActivityTheme() {
		// Tablets get the light device-default theme; other devices keep the theme already
		// declared for the activity.
		if (BackupAppUtil.getIsTablet(this.getResources().getConfiguration())) {
			setTheme(android.R.style.Theme_DeviceDefault_Light);
		}
	}

    /**
     * Builds the dialog for one id, wires its buttons to doPositiveClick or doNegativeClick and
     * shows it. Any id not listed here throws a RuntimeException, including an unexpected "status"
     * extra from an intent.
     */
    public void showDialogById(int id) {
		switch (id) {
        case ID_DATA_CONNECTION_PROMPT:
            // The checkbox layout is inflated anew each time, so the "don't ask again" box starts
            // unchecked on every prompt.
            checkboxLayout = getLayoutInflater().inflate(R.layout.checkbox_layout, null);
            mDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.attention))
                    .setMessage(getString(R.string.download_data_3g)).setView(checkboxLayout)
                    .setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    doPositiveClick(ID_DATA_CONNECTION_PROMPT);
                                }
                            }).setNegativeButton(getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    doNegativeClick(ID_DATA_CONNECTION_PROMPT);
                                }
                            }).create();
            break;

        case ID_BACKUP_DONT_REMOVE_INDICATOR_ENABLED:
            mDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.samsung_backupnow_title))
                    .setMessage(getString(R.string.backup_popup))
                    .setPositiveButton(getString(R.string.samsung_back_up),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    doPositiveClick(ID_BACKUP_DONT_REMOVE_INDICATOR_ENABLED);
                                }
                            }).setNegativeButton(getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    doNegativeClick(ID_BACKUP_DONT_REMOVE_INDICATOR_ENABLED);
                                }
                            }).create();
            break;

        case ID_REMOTE_BACKUP_RETRY_POPUP:
            mDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.backup_backupfailed))
                    .setMessage(getString(R.string.backup_remotefailed_message))
                    .setPositiveButton(getString(R.string.retry_text),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    doPositiveClick(ID_REMOTE_BACKUP_RETRY_POPUP);
                                }
                            }).setNegativeButton(getString(R.string.later_text),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    doNegativeClick(ID_REMOTE_BACKUP_RETRY_POPUP);
                                }
                            }).create();
            break;

        case ID_REMOTE_BACKUP_POPUP:
            mDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.backup_failed_text))
                    .setMessage(getString(R.string.backup_failed_message))
                    .setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    doPositiveClick(ID_REMOTE_BACKUP_POPUP);
                                }
                            }).setNegativeButton(getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    doNegativeClick(ID_REMOTE_BACKUP_RETRY_POPUP);
                                }
                            }).create();
            break;

        case ID_STOP_BACKUP:
            mDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.samsung_stopbackup))
                    .setMessage(getString(R.string.samsung_backupnow_stopbackup_description))
                    .setPositiveButton(getString(R.string.samsung_stop),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    doPositiveClick(ID_STOP_BACKUP);
                                }
                            }).setNegativeButton(getString(R.string.samsung_resume),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    doNegativeClick(ID_STOP_BACKUP);
                                }
                            }).create();
            // Only this dialog clears mDialog when it is dismissed. Other dialogs stay referenced
            // until onReceiveResult's REMOTE_COMPLETED or REMOTE_FAILED dismiss them.
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    LOG.i(TAG, "DismissDialog.. mDialog is set to NULL. ");
                    mDialog = null;
                }
            });
            // Back or an outside tap dismisses the stop dialog; the dismiss listener then clears
            // mDialog, and nothing is cancelled.
            mDialog.setCancelable(true);
            break;

        case ID_QUOTA_FAILED:
            mDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.quota_failed_notification_title))
                    .setMessage(getString(R.string.quota_failed_notification_message))
                    .setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    doPositiveClick(ID_QUOTA_FAILED);
                                }
                            }).create();
            break;

        case ID_SERVER_BUSY:
            mDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.server_notification_title))
                    .setMessage(getString(R.string.server_notification_desc_popup))
                    .setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    doPositiveClick(ID_QUOTA_FAILED);
                                }
                            }).create();
            break;

        default:
            throw new RuntimeException("Not defined dialog ID!");
		}
        // Every case above assigns mDialog, so it is non-null here; the default case throws before
        // reaching this line.
        mDialog.show();
	}

	/**
	 * Asks the service to stop. Its outcome is reported later as BACKUP_CANCEL_COMPLETE, or as
	 * REMOTE_FAILED while first is true.
	 */
	private void requestCancelBackup() {
		Intent uIntentService = new Intent();
		uIntentService.putExtra("receiver", mReceiver);
		uIntentService.putExtra("ServiceType", BackupConstants.SERVICE.ServiceType.BACKUP_STOP);
		uIntentService.setClass(mContext, BackupService.class);
		mContext.startService(uIntentService);
	}

	/**
	 * Sends a REMOTE request whose sub-operation is given by the RemoteServiceType extra.
	 */
	private void resumeOrStopBackup(int serviceType) {
		Intent uIntentService = new Intent();
		uIntentService.putExtra("receiver", mReceiver);
		uIntentService.putExtra("ServiceType", BackupConstants.SERVICE.ServiceType.REMOTE);
		uIntentService.putExtra("RemoteServiceType", serviceType);
		uIntentService.setClass(mContext, BackupService.class);
		mContext.startService(uIntentService);
	}

	/**
	 * Starts the local phase of a backup; progress comes back as LOCAL_UPDATED results.
	 */
	private void startLocal() {
		Intent uIntentService = new Intent();
		uIntentService.putExtra("receiver", mReceiver);
		uIntentService.putExtra("ServiceType", BackupConstants.SERVICE.ServiceType.LOCAL);
		uIntentService.setClass(mContext, BackupService.class);
		mContext.startService(uIntentService);
	}

	private void startRemote(int inServiceType) {
		// Summaries switch to the backing-up text before the request is sent, so the screen
		// reflects the upload at once.
		displayBackingup();

		Intent uIntentService = new Intent();
		uIntentService.putExtra("receiver", mReceiver);
		uIntentService.putExtra("ServiceType", BackupConstants.SERVICE.ServiceType.REMOTE);
		uIntentService.putExtra("RemoteServiceType", inServiceType);
		uIntentService.setClass(mContext, BackupService.class);
		mContext.startService(uIntentService);
	}

	/**
	 * Looks every preference up again and sets summaries and enabled state from MetaManager's
	 * activity status. Only the idle branch clears cancelstatus; the busy branches leave the menu
	 * flags as they are.
	 */
	private void updatePreferenceList() {
		mAutoBackup = (CustomPref) findPreference("auto_backup");
		mLog = (CheckBoxPreference) findPreference("logcheckBox");
		mSms = (CheckBoxPreference) findPreference("smscheckBox");
		mMms = (CheckBoxPreference) findPreference("mmscheckBox");
		mWallpaper = (CheckBoxPreference) findPreference("wallpapercheckBox");
		int status = mMetaManager.getActivityStatus();
		LOG.i(TAG, "updatePreferenceList : activityStatus - " + status);
		if(mMetaManager.isActivityBackup(status)){//Operation is backup.
			displayPreparingToBackup();
			disablePreference();
		}else if(mMetaManager.isActivityUpload(status)){//Operation is upload.
			displayBackingup();
			disablePreference();
		}else if(mMetaManager.isActivityCancelRequest() || mMetaManager.isActivityCancelling()){//Operation is cancel
			displayCancelling();
			disablePreference();
		}else{//Operation is none.
			cancelstatus = false;
			invalidateOptionsMenu();
			enablePreference();
            setLastBackupTime();
		}
	}

	/**
	 * Acts on the confirming button of each dialog id. Every path that starts or stops work sets
	 * cancelstatus and first before calling invalidateOptionsMenu, so the menu item matches the
	 * new state.
	 */
	public void doPositiveClick(int id)
	{
		LOG.i(TAG, "doPositiveClick: On OK Button Click");
        if (id == ID_BACKUP_DONT_REMOVE_INDICATOR_ENABLED)
        {
            // Skip if a sync is already in progress
            if (checkStatus(BackupConstants.Type.BACKUP)
                    && !syncIsInProgress(true))
            {
                // Start local backup
                displayPreparingToBackup();
                disablePreference();
                cancelstatus = true;
                first = false;
                // cancel trigger
                invalidateOptionsMenu();
                startLocal();
            }
        } else if (id == ID_STOP_BACKUP)
        {
            // Cancel backup
            if (mMetaManager.isActivityBackup()
                    || mMetaManager.isActivityUpload())
            {
                requestCancelBackup();
            	displayCancelling();
                cancelstatus = true;
     			first = true;
     			invalidateOptionsMenu();
            }
        } else if (id == ID_REMOTE_BACKUP_RETRY_POPUP)
        {
            // Received in case of some error during remote backup
            if (!syncIsInProgress(true))
            {
            	ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mNetInfo = connManager.getActiveNetworkInfo();
                // A retry needs any connected active network, whether Wi-Fi or mobile, and this
                // check does not consult the Wi-Fi-only setting.
                if (mNetInfo != null && mNetInfo.isConnected()) {
                    // Retry remote backup
                	cancelstatus = true;
                	first = false;
     				invalidateOptionsMenu();
                    disablePreference();
                	displayBackingup();
                    startRemote(BackupConstants.Option.RETRY);
                } else {
                    Toast.makeText(getApplicationContext(),getString(R.string.toast_text_data_connectivity_unavaliable),Toast.LENGTH_SHORT).show();
                }
            }
        } else if (id == ID_REMOTE_BACKUP_POPUP)
        {
            if (checkStatus(BackupConstants.Type.BACKUP)
                    && !syncIsInProgress(true))
            {
                // Start local backup
                displayPreparingToBackup();
                disablePreference();
                cancelstatus = true;
                first = false;
                // cancel trigger
                invalidateOptionsMenu();
                startLocal();
            }
        } else if (id == ID_DATA_CONNECTION_PROMPT)
        {
            CheckBox cb = (CheckBox) checkboxLayout.findViewById(R.id.checkBox);
            // Storing true means "don't ask again": later checkStatus calls on mobile data return
            // true without prompting.
            if (cb.isChecked())
            {
                mMetaManager.setData3gAskStatus(true);
            }
            // mOperationType was set by the checkStatus call that opened this prompt, so accepting
            // continues whichever operation asked.
            if (mOperationType == BackupConstants.Type.BACKUP)
            {
                disablePreference();
                displayPreparingToBackup();
                cancelstatus = true;
                first = false;
                // cancel trigger
                invalidateOptionsMenu();
                startLocal();
            } else if (mOperationType == BackupConstants.Type.RESTORE)
            {
                startManualRestoreActivity();
            } else
            {
                LOG.f(TAG, "mOperationType is not BACKUP or RESTORE. 3G Dialog will be disappeared.");
            }

            mOperationType = BackupConstants.Type.NONE;
        } else if (id == ID_QUOTA_FAILED)
        {
            // Clears the recorded operation so the screen returns to idle and the checkboxes can
            // be used again.
            mMetaManager.setActivityNone();
            enablePreference();
        }
	}

	/**
	 * Handles the declining button: postponing a retry clears the recorded operation, while
	 * declining the data prompt stores false so the prompt appears again next time.
	 */
	public void doNegativeClick(int id)
	{
		LOG.i(TAG, "doNegativeClick: On Cancel Click");
		if (id == ID_REMOTE_BACKUP_RETRY_POPUP)
		{
		    // Remote backup postponed by the user
		    mMetaManager.setActivityNone();
		} else if (id == ID_STOP_BACKUP)
		{
			//DO NOTHING
		} else if (id == ID_DATA_CONNECTION_PROMPT)
		{
			CheckBox cb = (CheckBox) checkboxLayout.findViewById(R.id.checkBox);
			cb.setChecked(false);
			mMetaManager.setData3gAskStatus(false);
		}
	}

	/**
	 * Decides whether an operation may proceed over the current network, recording inServiceType
	 * in mOperationType first. Example: with Wi-Fi connected it returns true. With only mobile
	 * data connected and not Wi-Fi-only, it returns true if the user chose not to be asked,
	 * otherwise it shows the prompt and returns false. In every other case it turns Wi-Fi on, asks
	 * for the access-point list, shows a toast, clears the activity state and returns false.
	 */
	boolean checkStatus(int inServiceType)
	{
		mOperationType = inServiceType;

		boolean ret = false;
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo uWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo uMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (uWifi != null && uWifi.isConnected())
		{
			ret = true;
		} else if (uMobile != null && uMobile.isConnected() && ! mBackupModelManager.isWiFiOnly())
		{
			// Ask before using mobile data unless the user chose not to be asked again
			boolean ask = mMetaManager.getData3gAskStatus();
			if (!ask)
			{
				showDialogById(ID_DATA_CONNECTION_PROMPT);
				return false;
			}else
			{
				return true;
			}
		} else
		{
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(true);
            setLastBackupTime();
			// A broadcast that asks for the Wi-Fi access-point list dialog to be shown once.
			Intent intent = new Intent("android.net.wifi.SHOW_AP_LIST_DIALOG");
			intent.putExtra("show_dialog_once", true);
			mContext.sendBroadcast(intent);
			Toast.makeText(getApplicationContext(),
					getString(ControlRegionalData.getStringIdByRegion(mContext,
                        R.string.samsung_backup_require_wificonnection)),
					Toast.LENGTH_LONG).show();
			mMetaManager.setActivityNone();
            ret = false;
		}
		return ret;
	}

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
    		int progress = 0;
        switch (resultCode) {
            case BackupConstants.RESULT.LOCAL_COMPLETED:
		        LOG.i(TAG, "  onLocalCompleted : ");
		        break;
            case BackupConstants.RESULT.LOCAL_UPDATED:
                progress = resultData.getInt("progress");
                LOG.i(TAG, " onLocalUpdated : totalProgress : " + progress);
                BackupModelManager modelManager = BackupModelManager.create(mContext);
                ArrayList<String> mSourceList = modelManager.getSelectedList(true);
                // Summaries are refreshed only when the model still has at least one selected
                // source.
                if (mSourceList != null && mSourceList.size() > 0)
                {
                	displayPreparingToBackup();
                }
                break;
            case BackupConstants.RESULT.LOCAL_FAILED:
            	cancelstatus = false;
            	invalidateOptionsMenu();
                setLastBackupTime();
                enablePreference();
                break;
            case BackupConstants.RESULT.REMOTE_START:
                displayBackingup();
                break;
			case BackupConstants.RESULT.BACKUP_CANCEL_COMPLETE:
				cancelstatus = false;
				first = false;
				invalidateOptionsMenu();
     			enablePreference();
				LOG.f(TAG, " BACKUP_CANCEL_COMPLETE ");
				setLastBackupTime();
				break;
			case BackupConstants.RESULT.REMOTE_CANCELED:
				LOG.f(TAG, " Remote Upload is cancelled. ");
				break;
            case BackupConstants.RESULT.REMOTE_UPDATED:
                progress = resultData.getInt("progress");
                LOG.i(TAG, " onRemoteUpdated : " + progress);

                modelManager = BackupModelManager.create(mContext);
                modelManager.getSelectedList(true);
                break;
            case BackupConstants.RESULT.REMOTE_COMPLETED:
            	cancelstatus = false;
     			invalidateOptionsMenu();
                LOG.i(TAG, " onRemoteCompleted : ");
                // Unlocking the checkboxes and refreshing summaries is posted 200 ms later through
                // the handler; onDestroy removes the message if the screen closes first.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_REMOTE_COMPLETE), 200);
                // Closes whatever dialog is open, such as the stop dialog, because the upload it
                // referred to has finished.
                if (mDialog != null && mDialog.isShowing())
                {
                    mDialog.dismiss();
                    mDialog = null;
                }
                break;
            case BackupConstants.RESULT.REMOTE_FAILED:
            	// cancelstatus and first both true means the user asked to stop, so this failure
            	// is the cancel finishing: the idle UI is restored without a failure toast.
            	if (cancelstatus && first) {
            		LOG.i(TAG, " REMOTE_FAILED : cancel is processing, so do nothing");
            		cancelstatus = false;
            		first = false;
            		invalidateOptionsMenu();
        			enablePreference();
					setLastBackupTime();
            	} else {
            		cancelstatus = false;
            		invalidateOptionsMenu();
                    LOG.i(TAG, " onRemoteFailed : ");
                    if (mDialog != null && mDialog.isShowing())
                    {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    // Summaries and enabled state are rebuilt from MetaManager's status instead of
                    // being assumed idle.
                    updatePreferenceList();
                    Toast.makeText(getApplicationContext(), getString(R.string.upload_failed), Toast.LENGTH_SHORT).show();
            	}
                break;
            default:
                break;
        }
    }

    /**
     * Returns true if any source the model reports as selected is still syncing, or if a cancel is
     * requested or in progress. With an empty selected list, only the cancel state counts. When
     * flag is true, a busy result also shows the server-busy toast.
     */
    private boolean syncIsInProgress(boolean flag)
    {
	    ArrayList<String> mSourceList = mBackupModelManager.getSelectedList(false);
	    boolean bSynching = false;
	    for(String key : mSourceList)
	    {
	        bSynching = mBackupModelManager.getSyncStatus(key);
	        if(bSynching)
	        {
	            break;
	        }
	    }

		if(mMetaManager.isActivityCancelRequest() || mMetaManager.isActivityCancelling()){
			bSynching = true;
		}

	    if(bSynching)
	    {
	    	LOG.f(TAG, "Previous Operation is in progress. Skip this operation. ");
	    	LOG.e(TAG, "Previous Operation is in progress. return this operation. ");
	    	String msg = getString(R.string.server_busy_message);
	    	if (flag) {
	    		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	    	}
	    }

	    return bSynching;
    }

	/**
	 * In Wi-Fi-only mode only a connected Wi-Fi network counts; otherwise any connected active
	 * network does. When flag is true, a missing connection shows the matching toast.
	 */
	private boolean networkisAvailable(boolean flag) {
    	boolean bNetConn = false;
    	boolean bWifiOnly = mBackupModelManager.isWiFiOnly();
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        String msg = null;
        if (bWifiOnly) {
            NetworkInfo uWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (uWifi != null && uWifi.isConnected()) {
                bNetConn = true;
            }else if (flag) {
            	msg = getString(ControlRegionalData.getStringIdByRegion(mContext,
                        R.string.samsung_backup_require_wificonnection));
            	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        } else {
            NetworkInfo mNetInfo = connManager.getActiveNetworkInfo();
            if (mNetInfo != null && mNetInfo.isConnected()) {
                bNetConn = true;
            }else if (flag) {
            	msg = getString(R.string.toast_text_data_connectivity_unavaliable);
            	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }
    	return bNetConn;
    }

    /**
     * Message code for the deferred completion update; it is used both when posting and when
     * removing the message in onDestroy.
     */
    private static final int UPDATE_REMOTE_COMPLETE = 0;

    private void initHandler() {

    	// A Handler built without a Looper binds to the calling thread's looper; initHandler runs
    	// from onCreate, so messages are handled on the main thread and can touch the preferences.
    	mHandler = new Handler() {
    		@Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case UPDATE_REMOTE_COMPLETE:
                	cancelstatus = false;
                	invalidateOptionsMenu();
                    enablePreference();
                    setLastBackupTime();
                    
                    break;
                }
            }
    	};
    }
}
