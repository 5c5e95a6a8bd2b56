/*
 * Asks an external account service by broadcast whether the user's account is validated and
 * reports the answer. onPreExecute shows a progress dialog. doInBackground registers a receiver,
 * sends the request and polls a volatile status once a second until the receiver sets it or about
 * a minute passes, then stores the status through MetaManager. onPostExecute dismisses the dialog,
 * opens the service's required-step screen or shows a toast on failure, then passes the result to
 * the handler or finishes the activity.
 */
package com.sec.android.sCloudBackupApp.Util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.widget.Toast;

import com.sec.android.sCloudBackupApp.BackupConstants;
import com.sec.android.sCloudBackupApp.Manifest;
import com.sec.android.sCloudBackupApp.MetaManager;
import com.sec.android.sCloudBackupApp.R;

public class CheckSamsungAccountValidationTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "VerifySA";
    private static final String ACTION_SAMSUNG_ACCOUNT_VALIDATION = "com.msc.action.VALIDATION_CHECK_RESPONSE";
    /**
     * Written by the receiver on the main thread and polled by the background thread, so volatile
     * makes the change visible to the loop; any response replaces UNKNOWN with OK or NOT and ends
     * the wait.
     */
    private volatile int mValidationStatus = BackupConstants.EmailVerification.VALIDATION_UNKNOWN;
    /**
     * Set only when a negative response lists required steps; onPostExecute then starts it instead
     * of showing the error toast.
     */
    private volatile Intent mIntentToStartActivity = null;

    private ProgressDialog mProgressDialog = null;
    private BroadcastReceiver mSamsungAccountReceiver = null;
    private Activity mActivity = null;
    private Context mContext = null;
    private MetaManager mMetaManager = null;
    private AccountVerificationHandler mVerificationHandler = null;

    /**
     * Called from onPostExecute with the final result; when no handler is set, a failed check
     * finishes the activity instead.
     */
    public interface AccountVerificationHandler {
        public void onReceiveResult(Boolean validation);
    }

    /**
     * Only the application context is kept for broadcasts, receivers and activity starts, so
     * mContext stays null when activity is null.
     */
    public CheckSamsungAccountValidationTask(Activity activity, MetaManager metaManager) {
        mActivity = activity;
        if (mActivity != null)
            mContext = mActivity.getApplicationContext();
        mMetaManager = metaManager;
    }

    public void setResultHandler(AccountVerificationHandler handler) {
        mVerificationHandler = handler;
    }

    @Override
    protected void onPreExecute() {
        if (mActivity != null) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage(mActivity.getString(R.string.getting_restore_list_text));
            mProgressDialog.setIndeterminate(true);
            // Not cancelable, so only onPostExecute closes the dialog.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        int count = 0;

        // Registering before sending means an immediate reply is not missed.
        registerSamsungAccountReceiver();

        Intent intentToRequest = new Intent("com.msc.action.VALIDATION_CHECK_REQUEST");
        intentToRequest.putExtra("client_id", "YOUR_CLIENT_ID");
        intentToRequest.putExtra("client_secret", "");
        intentToRequest.putExtra("mypackage", "com.sec.android.sCloudBackupApp");
        intentToRequest.putExtra("OSP_VER", "OSP_02");
        intentToRequest.putExtra("MODE", "VALIDATION_CHECK");

        if (mContext != null)
            mContext.sendBroadcast(intentToRequest);

        // Wait up to about a minute for the response broadcast.
        while (mValidationStatus == BackupConstants.EmailVerification.VALIDATION_UNKNOWN) {
            try {
                // Trace: count runs 0 to 60 with one sleep each, so with no reply the loop breaks
                // at count 61 after about 61 seconds and the status stays UNKNOWN.
                if (count > 60) {
                    LOG.e(TAG, "no response from Samsung account");
                    break;
                }
                Thread.sleep(1000);
                count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Cancelled: stop waiting.
                break;
            }
        }

        // Unregistered before the status is stored, so no later reply reaches this task.
        unregisterSamsungAccountReceiver();

        if (mMetaManager != null)
            mMetaManager.setVerificationStatus(mValidationStatus);

        // Only VALIDATION_OK gives true; NOT and a timed-out UNKNOWN both give false.
        return mValidationStatus == BackupConstants.EmailVerification.VALIDATION_OK;
    }

    @Override
    protected void onPostExecute(Boolean validated) {
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // Go to Settings of Samsung account if user needs to validate Samsung account.
            if (!validated) {
                if (mIntentToStartActivity != null) {
                    // Start invalid Samsung account settings view page.
                    mContext.startActivity(mIntentToStartActivity);
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.failed_to_connect_to_server),
                            Toast.LENGTH_LONG).show();
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        if (mVerificationHandler != null)
            mVerificationHandler.onReceiveResult(validated);
        else if (!validated)
            mActivity.finish();
    }

    @Override
    protected void onCancelled() {
        // Removes the receiver when the task is cancelled.
        unregisterSamsungAccountReceiver();
        super.onCancelled();
    }

    private void registerSamsungAccountReceiver() {
        if (mSamsungAccountReceiver == null) {
            mSamsungAccountReceiver =
                    new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String action = intent.getAction();

                        LOG.e(TAG, "receive intent action is " + action);

                        if (ACTION_SAMSUNG_ACCOUNT_VALIDATION.equals(action)) {
                            // A missing result_code reads as -999; only -1 leads to
                            // validation_result, and every other code is logged with error_message
                            // and counted as not validated.
                            int resultCode = intent.getIntExtra("result_code", -999);

                            String clientId = intent.getStringExtra("client_id");
                            LOG.e(TAG, "client = " + clientId + ", result_code = " + resultCode);

                            if (resultCode == -1) {
                                Boolean validationResult = intent.getBooleanExtra("validation_result", false);
                                LOG.e(TAG, "validation_result = " + validationResult);

                                if (validationResult) {
                                    mValidationStatus = BackupConstants.EmailVerification.VALIDATION_OK;
                                } else {
                                    int checkList = intent.getIntExtra("check_list", 0);

                                    // check_list is a bit set in which each known bit only adds a
                                    // log line; for example 0x6 logs the terms and name lines.
                                    if ( (checkList & 0x00000002) == 0x00000002 ) {
                                        LOG.e(TAG, "validation : require Tnc Agreement");
                                    }
                                    if ( (checkList & 0x00000004) == 0x00000004 ) {
                                        LOG.e(TAG, "validation : require Name Verification");
                                    }
                                    if ( (checkList & 0x00000008) == 0x00000008 ) {
                                        LOG.e(TAG, "validation : require E-mail Certificate");
                                    }
                                    if ( (checkList & 0x00000010) == 0x00000010 ) {
                                        LOG.e(TAG, "validation : need to fill out required fields");
                                    }

                                    // Any nonzero check_list turns the received intent into the
                                    // launch intent: its action becomes REQUIRED_PROCESS_ACTION,
                                    // and package and component are cleared so that action alone
                                    // picks the screen. FLAG_ACTIVITY_NEW_TASK is needed because
                                    // the intent is started from the application context.
                                    if (checkList > 0) {
                                        String processAction = intent.getStringExtra("REQUIRED_PROCESS_ACTION");
                                        intent.setAction(processAction);

                                        intent.setPackage(null);
                                        intent.setComponent(null);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                                        mIntentToStartActivity = intent;
                                    }
                                    // Set after mIntentToStartActivity, so once the loop sees NOT
                                    // the intent is already visible to onPostExecute.
                                    mValidationStatus = BackupConstants.EmailVerification.VALIDATION_NOT;
                                }
                            } else {
                                String errorMessage = intent.getStringExtra("error_message"); /* contain error message. */
                                LOG.e(TAG, "error_message : " + errorMessage);
                                mValidationStatus = BackupConstants.EmailVerification.VALIDATION_NOT;
                            }
                        }
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SAMSUNG_ACCOUNT_VALIDATION);
        // Only a sender holding the app's permission can answer, so no other app can forge the result.
        mContext.registerReceiver(mSamsungAccountReceiver, filter, Manifest.permission.permission, null);
    }

    private void unregisterSamsungAccountReceiver() {
        // The null check and reset let both doInBackground and onCancelled call this; a second
        // call does nothing.
        if (mSamsungAccountReceiver != null) {
            mContext.unregisterReceiver(mSamsungAccountReceiver);
            mSamsungAccountReceiver = null;
        }
    }
}
