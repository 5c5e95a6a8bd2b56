package com.sec.android.sCloudBackupApp.AutoBackup;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.sec.android.sCloudBackupApp.BackupConstants;
import com.sec.android.sCloudBackupApp.BackupService;
import com.sec.android.sCloudBackupApp.FlagManager;
import com.sec.android.sCloudBackupApp.MetaManager;
import com.sec.android.sCloudBackupApp.R;
import com.sec.android.sCloudBackupApp.Util.BackupAppUtil;
import com.sec.android.sCloudBackupApp.Util.ControlRegionalData;

/**
 * Settings screen whose action-bar switch turns auto backup on or off. The switch starts from
 * MetaManager's stored state. Each change writes several MetaManager flags and FlagManager.flag,
 * then starts or stops the auto backup manager through AutoBackupUtil. When launched with
 * ACTION_VIEW and a "status" extra, the screen shows that dialog from both onNewIntent and
 * onResume. onCreateDialog builds only the five-day failure dialog.
 */
public class AutoBackupActivity extends Activity {

	private Context mContext = null;
	private MetaManager mMetaManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so it applies when the window is created.
		setActivityTheme();
		super.onCreate(savedInstanceState);
        // The application context is kept for MetaManager and the service calls, so no reference
        // to this activity is held there.
        mContext = getApplicationContext();	
		mMetaManager = MetaManager.create(mContext);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		Switch actionBarSwitch = new Switch(this);
		// The stored state is applied before the listener is attached, so this initial setChecked
		// does not run the on/off logic.
		actionBarSwitch.setChecked(mMetaManager.getSwitchState());
		int padding = getResources().getDimensionPixelSize(R.dimen.action_bar_switch_padding);

		// Padding only on the right edge keeps the switch off the screen edge.
		actionBarSwitch.setPadding(0, 0, padding, 0);

		// Show the switch as a custom view in the action bar
		 getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, 
                						ActionBar.DISPLAY_SHOW_CUSTOM);
	
		getActionBar().setCustomView(actionBarSwitch, 
				new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
						ActionBar.LayoutParams.WRAP_CONTENT, 
						Gravity.RIGHT | Gravity.CENTER_VERTICAL));

		actionBarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{

				Boolean newAutoBackupValue = isChecked;

				// Turning off also clears the setup-wizard flag and stops the manager before the
				// switch-control flag is written.
				if(!newAutoBackupValue)
				{
					mMetaManager.setAutoBackupStatus(false);
					mMetaManager.setSwitchState(false);
					mMetaManager.setAutoBackupOnFromSetupWizard(false);
					AutoBackupUtil backUtil = AutoBackupUtil.getBackupUtilHandler();
					backUtil.stopAutoBackupManager(mContext);

					FlagManager.flag = false;
					mMetaManager.setAutoBackupSwitchControl(false);
				}
				else
				{
					// Turning on does not touch the setup-wizard flag.
					FlagManager.flag = true;
					mMetaManager.setAutoBackupStatus(true);
					mMetaManager.setSwitchState(true);
					AutoBackupUtil backUtil = AutoBackupUtil.getBackupUtilHandler();
					backUtil.startAutoBackupManager(mContext);
			   
					mMetaManager.setAutoBackupSwitchControl(true);
				}
			}
		});

		setContentView(R.layout.auto_backup_activity);
		
		TextView autoBackupTextView = (TextView)findViewById(R.id.initial_description_textview);
		// The description text uses a string id chosen by region from the base id.
		autoBackupTextView.setText(getString(ControlRegionalData.getStringIdByRegion(mContext, R.string.auto_backup_popup_msg)));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onNewIntent handles an intent delivered to an activity that already exists. onResume
		// reads getIntent(), which is not replaced here, so it re-checks the intent that created
		// the activity.
		if (intent.getAction() != null) {
			if (intent.getAction().equals(Intent.ACTION_VIEW)) {
				// With no "status" extra, the value is DIALOG.NONE and no dialog is shown.
				int status = intent.getIntExtra("status", BackupConstants.DIALOG.NONE);
				// showDialog calls onCreateDialog on first use of an id and reuses that dialog
				// afterwards.
				if (status != BackupConstants.DIALOG.NONE)
					showDialog(status);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getIntent().getAction() != null) {
			if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
				int status = getIntent().getIntExtra("status", BackupConstants.DIALOG.NONE);
				if (status != BackupConstants.DIALOG.NONE)
					showDialog(status);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aMenu) 
	{
		boolean bResult = true;
		switch (aMenu.getItemId()){
		// The action-bar up arrow just closes this screen.
		case android.R.id.home:
			
			finish();
			break;
		default:
			bResult = super.onOptionsItemSelected(aMenu);
			break;
		}
		return bResult;
	}

	@Override
	public Dialog onCreateDialog(int state) {
		Dialog dialog = null;

		// States other than NOT_BACKEDUP_5DAYS return null, so nothing is shown for them.
		switch (state) {
		// OK just dismisses. The negative button starts BackupService with ServiceType LOCAL.
		case BackupConstants.DIALOG.NOT_BACKEDUP_5DAYS:
			AlertDialog.Builder my5dAlertDialog = new AlertDialog.Builder(AutoBackupActivity.this).setTitle(
					getString(R.string.notification_backup_failed_title)).setMessage(
							getString(ControlRegionalData.getStringIdByRegion(
									mContext,R.string.samsung_cannotbackup5days_notification_description))).setPositiveButton(
											getString(android.R.string.ok),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
												}
											}).setNegativeButton(
													getString(R.string.samsung_backupnow_title),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int which) {
															// The explicit intent asks BackupService for a
															// LOCAL-type run through the "ServiceType" extra.
															Intent uIntentService = new Intent();
															uIntentService.putExtra("ServiceType", BackupConstants.SERVICE.ServiceType.LOCAL);
															uIntentService.setClass(AutoBackupActivity.this, BackupService.class);
															AutoBackupActivity.this.startService(uIntentService);
														}
													});
			dialog = my5dAlertDialog.create();
			break;
		default:
			break;
		}
		return dialog;
	}
	
	private void setActivityTheme() {
		// Phones keep the manifest theme. Only tablets switch to the light device-default theme.
		if (BackupAppUtil.getIsTablet(getResources().getConfiguration()) == true) {
			setTheme(android.R.style.Theme_DeviceDefault_Light);
		}
	}
 
}
