/*
 * Static helpers with no shared state: reading an application name from a provider, choosing a
 * device identifier, and making a random ten-digit string; only the provider read can throw.
 */
package com.sec.android.sCloudBackupApp.Util;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import java.util.Random;

public class AppTool {

    private static final String APP_INFO = "AppName";

    /**
     * Reads AppName from the first row only when the column exists and rows are present; a null
     * cursor, a missing column or an empty result gives null, and a RemoteException becomes
     * SyncException(11).
     */
    public static String getSupportedApplication(ContentProviderClient provider, Uri uri) throws SyncException {
        try {
            Cursor cursor = provider.query(uri, null, null, null, null);
            String appName = null;
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getColumnIndex(APP_INFO) >= 0) {
                    if (cursor.getCount() > 0)
                        appName = cursor.getString(cursor.getColumnIndex(APP_INFO));
                }
                cursor.close();
            }
            return appName;
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new SyncException(11);
        }
    }

    /**
     * Null, empty or "0" from either source is turned into null, so callers check for only one
     * missing value.
     */
    public static String getClientDeviceId(Context mContext) {
        String imeiSerial = null;
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        int iPhoneType = telephonyManager.getPhoneType();

        // Devices without telephony fall back to the hardware serial number.
        if (iPhoneType != TelephonyManager.PHONE_TYPE_NONE) {
            imeiSerial = telephonyManager.getDeviceId();
        } else {
            imeiSerial = Build.SERIAL;
        }
        if (imeiSerial == null || imeiSerial.isEmpty() || imeiSerial.equals("0"))
            imeiSerial = null;

        return imeiSerial;
    }


    /**
     * Each digit comes from nextInt(10), so leading zeros are possible, as in 0374912856.
     */
    public static String generateCTID() {
        StringBuilder ctid = new StringBuilder();
        Random rd = new Random();
        for (int i = 0; i < 10; i++) {
            ctid.append(rd.nextInt(10));
        }
        return ctid.toString();
    }

}
