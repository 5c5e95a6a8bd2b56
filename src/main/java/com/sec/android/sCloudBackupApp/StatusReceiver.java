/*
 * Forwards each result delivered to this ResultReceiver to the Receiver set by setReceiver, on the
 * Handler given to the constructor.
 */
package com.sec.android.sCloudBackupApp;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.sec.android.sCloudBackupApp.Util.LOG;

public class StatusReceiver extends ResultReceiver {

    private static final String TAG = "StatusReceiver";

    private Receiver mReceiver;

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public StatusReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {

        LOG.d(TAG, "[onReceiveResult] resultCode:" + resultCode + ", mReceiver : " + mReceiver);
        // Results that arrive while no receiver is set are logged and dropped, not queued.
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
