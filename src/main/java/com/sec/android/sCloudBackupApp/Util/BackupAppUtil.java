/*
 * Static device checks on SDK level, model string and screen configuration; each returns false
 * unless its condition holds.
 */
package com.sec.android.sCloudBackupApp.Util;

import android.content.res.Configuration;
import android.os.Build;

public class BackupAppUtil {

    public static boolean getIsTablet(Configuration config) { // Determines whether it is a tablet
        boolean result = false;
        if (Build.VERSION.SDK_INT < 11) { // Honeycomb
            return result;
        }
        // These models are never treated as tablets, whatever their screen layout.
        if ( Build.MODEL.contains("GT-I9200") || Build.MODEL.contains("GT-I9205")
                || Build.MODEL.contains("SHV-E310") || Build.MODEL.contains("SGH-I527")
                || Build.MODEL.contains("SCH-R960") || Build.MODEL.contains("SGH-M819") ||
                Build.MODEL.contains("SCH-P729") || Build.MODEL.contains("DCH-P729") ||
                Build.MODEL.contains("SPH-L600") || Build.MODEL.contains("M819N"))
        {
            return result;
        }

        // Only the size bits of screenLayout count: large or extra-large gives true, and small,
        // normal or undefined sizes leave false.
        switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                result = true;
                break;
        }

        return result;
    }

    /**
     * True only for an exact match on one of two model strings.
     */
    public static boolean supportHeterogeneousDevice() {
        boolean ret = false;
        if (Build.MODEL.equals("GT-N7100") || Build.MODEL.equals("GT-N7105")) {
            ret = true;
        }
        return ret;
    }

    public static boolean getIsGT_I9300() {
        boolean ret = false;
        if (Build.MODEL.equals("GT-I9300")){
            ret = true;
        }
        return ret;
    }
}
