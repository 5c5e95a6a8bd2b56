package com.sec.android.sCloudBackupApp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.sec.android.sCloudBackupApp.AutoBackup.AutoBackupActivity;
import com.sec.android.sCloudBackupApp.AutoBackup.AutoBackupUtil;
import com.sec.android.sCloudBackupApp.Util.ControlRegionalData;

/**
 * Preference row with an auto backup switch and a label; tapping the label opens
 * AutoBackupActivity, and switch changes are stored through MetaManager.
 */
public class CustomPref extends Preference {

	Switch swtch;
	MetaManager mMetaManager = null;
	TextView text;
	Context mContext = null;
	boolean controlFlag = false;
	static boolean isChecked = false;
	CheckBox checkBox = null;

	View linearLayout = null;
	LayoutInflater inflater;

	public CustomPref(Context context) {
		// Same layout, MetaManager and dialog view as a preference inflated from XML.
		this(context, null);
	}

	public CustomPref(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		this.setLayoutResource(R.layout.backup_custom_preference);
		mContext = context;
		mMetaManager = MetaManager.create(mContext);

		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (ControlRegionalData.isChinaDevice(mContext)) {
			// The dialog body is inflated without a parent so it can later be set as a dialog
			// view.
			linearLayout = inflater.inflate(R.layout.checkbox_wlan, null);
		} else {
			linearLayout = inflater.inflate(R.layout.checkbox, null);
		}

	}

	public CustomPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setLayoutResource(R.layout.backup_custom_preference);
		mContext = context;
		mMetaManager = MetaManager.create(mContext);

		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (ControlRegionalData.isChinaDevice(mContext)) {
			linearLayout = inflater.inflate(R.layout.checkbox_wlan, null);
		} else {
			linearLayout = inflater.inflate(R.layout.checkbox, null);
		}

	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Cleared so the next bind restores the switch from the stored switch state, not the
			// setup wizard choice.
			mMetaManager.setComingFromSetupWizard(false);

			/* open the auto backup activity */

			Intent abIntent = new Intent(mContext, AutoBackupActivity.class);
			// If AutoBackupActivity is already in the task, activities above it are cleared
			// instead of stacking another copy.
			abIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(abIntent);
		}
	};

	/**
	 * Sets the switch to the current auto backup status and stores it as the
	 * switch state.
	 */
	public void setState() {
		// swtch is null until onBindView has run, so calls before binding do nothing.
		if (swtch != null) {
			swtch.setChecked(mMetaManager.getAutoBackupStatus());
			mMetaManager.setSwitchState(mMetaManager.getAutoBackupStatus());
		}
	}

	/**
	 * Toggles the switch manually and stores the new switch state.
	 */
	public void toggleSwitch() {
		// Requires a bound view. setChecked fires checkedChangeListener, so a toggle runs the same
		// enable or disable path as a tap.
		if (swtch.isChecked()) {
			swtch.setChecked(false);
			mMetaManager.setSwitchState(false);
		} else {
			swtch.setChecked(true);
			mMetaManager.setSwitchState(true);
		}
	}

	/**
	 * initialize all the views and keep a click listener
	 */
	protected void onBindView(View view) {
		super.onBindView(view);
		text = (TextView) view.findViewById(R.id.textname);

		swtch = (Switch) view.findViewById(R.id.switch_toggle);
		// The listener is attached before the state is restored below, so a restore that changes
		// the switch also runs the handler.
		swtch.setOnCheckedChangeListener(checkedChangeListener);

		/* restore the switch state by comparing the meta data keys */
		if (mMetaManager.getComingFromSetupWizard()) {
			if (mMetaManager.getAutoBackupOnFromSetupWizard()) {
				swtch.setChecked(true);
				mMetaManager.setSwitchState(true);
			} else {
				swtch.setChecked(false);
				mMetaManager.setSwitchState(false);
			}

		} else {
			swtch.setChecked(mMetaManager.getSwitchState());
			mMetaManager.setShowUrgent(false);
		}

		text.setOnClickListener(onClickListener);
		// Until the first bind, the confirmation dialog is never shown.
		controlFlag = true;
	}

	/**
	 * Checked in order: disable, setup wizard enable, one-shot FlagManager skip, remembered "Don't
	 * ask", then the confirmation dialog.
	 */
	CheckBox.OnCheckedChangeListener checkedChangeListener = new CheckBox.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			mMetaManager.setComingFromSetupWizard(false);

			boolean newAutoBackupValue = isChecked;

			// Static, so it is shared by every CustomPref instance.
			CustomPref.isChecked = isChecked;
			mMetaManager.setSwitchState(isChecked);

			if (!newAutoBackupValue) {
				mMetaManager.setAutoBackupStatus(false);
				mMetaManager.setSwitchState(false);
				AutoBackupUtil backUtil = AutoBackupUtil.getBackupUtilHandler();
				backUtil.stopAutoBackupManager(mContext);
				mMetaManager.setAutoBackupOnFromSetupWizard(false);
				mMetaManager.setAutoBackupSwitchControl(false);
			}

			// if we are enabling from setupwizard ,we need to directly switch
			// on auto backup without user acceptance
			else if (mMetaManager.getAutoBackupOnFromSetupWizard()) {
				mMetaManager.setAutoBackupStatus(true);
				mMetaManager.setSwitchState(true);
				AutoBackupUtil backUtil = AutoBackupUtil.getBackupUtilHandler();
				backUtil.startAutoBackupManager(mContext);

			} else if (FlagManager.flag) {
				// consume the flag without showing the dialog
				FlagManager.flag = false;
			}

			/* Check the state of the checkbox "Don't ask me next time " */

			else if (mMetaManager.getAutoBackupCheckBoxStatus()) {
				mMetaManager.setAutoBackupStatus(true);
				mMetaManager.setSwitchState(true); // keep the stored switch
													// state in sync
				AutoBackupUtil backUtil = AutoBackupUtil.getBackupUtilHandler();
				backUtil.startAutoBackupManager(mContext);

			} else {
				// create alert dialog
				// We are in non setup wizard condition.Here we need to start
				// auto backup after alert display
				final AlertDialog.Builder alertBackup = new AlertDialog.Builder(mContext);

				final AlertDialog alerted = alertBackup.create();
				alertBackup.setTitle(mContext.getString(R.string.auto_backup));

				// if view is not attached to parent linear layout needs to set
				// as view

				if (linearLayout.getParent() == null) {
					// A view can have only one parent, so a view still attached to an earlier
					// dialog is replaced by a freshly inflated one.
					alertBackup.setView(linearLayout);
				} else {
					// if view is attached to a parent, inflate a new one
					// for the alert
					linearLayout = null;

					if (ControlRegionalData.isChinaDevice(mContext)) {
						linearLayout = inflater.inflate(R.layout.checkbox_wlan, null);
					} else {
						linearLayout = inflater.inflate(R.layout.checkbox, null);
					}

					alertBackup.setView(linearLayout);
				}

				alertBackup.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// alert start auto backup
						mMetaManager.setAutoBackupStatus(true);
						mMetaManager.setSwitchState(true);
						// checkBox is the box in the view set on this dialog. The stored "Don't
						// ask" status is only ever set here, never cleared.
						if (checkBox.isChecked()) {
							mMetaManager.setAutoBackupCheckBoxStatus(true);
						}

						AutoBackupUtil backUtil = AutoBackupUtil.getBackupUtilHandler();
						backUtil.startAutoBackupManager(mContext);
						alerted.dismiss();

					}
				});
				alertBackup.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						mMetaManager.setAutoBackupStatus(false);
						mMetaManager.setSwitchState(false);
						// Unchecking fires the handler with false, which also stops the auto
						// backup manager and clears the setup wizard and switch-control flags.
						swtch.setChecked(false);
						alerted.dismiss();
					}
				});

				DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(final DialogInterface dialog, int keyCode, final KeyEvent event) {
						if ((keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_BACK)) {

							mMetaManager.setAutoBackupStatus(false);
							mMetaManager.setSwitchState(false);
							swtch.setChecked(false);
						}

						// Returning false leaves the key to default handling, so Back still closes
						// the dialog.
						return false;
					}
				};
				alertBackup.setOnKeyListener(onKeyListener);
				// Closing the dialog any other way, such as a touch outside it, declines too.
				alertBackup.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mMetaManager.setAutoBackupStatus(false);
						mMetaManager.setSwitchState(false);
						swtch.setChecked(false);
					}
				});

				checkBox = (CheckBox) linearLayout.findViewById(R.id.checkboxAutoBackupDialog);
				checkBox.setOnClickListener(checkboxClick);

				if (controlFlag && mMetaManager.getShowUrgent()) {

					alertBackup.show();
					swtch.setChecked(true);
					mMetaManager.setSwitchState(true);
					// Setting switch control here keeps the next block from showing a second
					// dialog.
					mMetaManager.setAutoBackupSwitchControl(true);
					mMetaManager.setShowUrgent(false);
				}

				// Shown only while the switch-control flag is false; the disable branch resets it.
				if (controlFlag && (!mMetaManager.getAutoBackupSwitchControl())) {

					alertBackup.show();
					swtch.setChecked(true);
					mMetaManager.setSwitchState(true);
					mMetaManager.setAutoBackupSwitchControl(true);
				}

			}

		}
	};

	/**
	 * The box state is read only when OK is pressed.
	 */
	View.OnClickListener checkboxClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

		}
	};

}
