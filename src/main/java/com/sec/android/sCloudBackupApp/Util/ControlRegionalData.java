/*
 * Makes region and device-type decisions from build properties. Region checks read the trailing
 * characters of Build.PRODUCT or, by reflection, the ro.csc sales and country ISO properties.
 * getStringIdByRegion uses the China check to swap four message ids for their China variants. Each
 * reflective read falls back to xx on any failure, a value that matches none of the region codes
 * checked here.
 */
package com.sec.android.sCloudBackupApp.Util;

import android.content.Context;
import android.os.Build;

import com.sec.android.sCloudBackupApp.R;

import java.lang.reflect.Method;

public class ControlRegionalData {

    private static final String TAG = "ControlRegionData";
    public static final String REG_KOR_COUNTRY_CODE = "KOREA";

    /**
     * Values returned by isCameraDevice.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_CAMERA = 1;
    public static final int TYPE_CAMERA_ATT = 2;
    public static final String DEVICE_CAMERA = "gd1";
    public static final String DEVICE_CAMERA_ATT = "gd1att";
    public static final String DEVICE_CAMERA_U0 = "u0lte";

    private static final String REG_EUR_OPEN = "xx"; // Europe Open Model

    // China Region ID
    private static final String REG_CHN_OPEN = "zc";
    private static final String REG_CHN_ZH = "zh";
    private static final String REG_CHN_CTC = "tc"; // China Telecom Model
    private static final String REG_CHN_CMCC = "zm"; // China Mobile Model

    private static final String REG_JP_KDI = "KDI"; // Japan KDDI
    private static final String REG_JP_DCM = "DCM"; // Japan Docomo

    private static final String REG_CHN_COUNTRY_ISO = "CN"; // China Model ISO Code


    /**
     * Returns orgTextId unchanged unless this is a China device and the id is one of four listed
     * messages; for example auto_backup_popup_msg becomes auto_backup_popup_msg_wlan there.
     */
    public static int getStringIdByRegion(Context context, int orgTextId) {
        int changedTextId = orgTextId;

        if (isChinaDevice(context)) {
            switch (orgTextId) {

                case R.string.auto_backup_popup_msg :
                    changedTextId = R.string.auto_backup_popup_msg_wlan;
                    break;

                case R.string.samsung_autobackup_data_summary:
                    changedTextId = R.string.samsung_autobackup_data_summary_chn;
                    break;

                case R.string.samsung_backup_require_wificonnection:
                    changedTextId = R.string.samsung_backup_require_wificonnection_chn;
                    break;

                case R.string.samsung_cannotbackup5days_notification_description:
                    changedTextId = R.string.samsung_cannotbackup5days_notification_description_chn;
                    break;

                default:
                    break;

            }
        }
        return changedTextId;
    }

    /**
     * Compares the sales code exactly with DCM and KDI; the fallback xx matches neither, so a
     * failed read gives false.
     */
    public static boolean isJapanDevice(Context context) {
        boolean ret = false;
        String salesCode = getSalesInfo(context);
        if(salesCode != null) {
            if (salesCode.equals(REG_JP_DCM) || salesCode.equals(REG_JP_KDI)){
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Either test alone is enough, a product suffix of zc, tc or zm or a country ISO code of CN,
     * and both always run.
     */
    public static boolean isChinaDevice(Context context) {
        boolean ret = false;

        String regInfo = getDeviceRegionInfo(2);
        if (regInfo.equals(REG_CHN_OPEN) || regInfo.equals(REG_CHN_CTC) || regInfo.equals(REG_CHN_CMCC)){
            ret = true;
        }

        // A reflection failure gives xx here, so only the product suffix can then mark the device.
        if(getCountryIsoCode(context).equals(REG_CHN_COUNTRY_ISO)) {
            ret = true;
        }

        return ret;
    }

    public static int isCameraDevice() {
        int ret = TYPE_DEFAULT;

        // Placeholders keep both names comparable when the product name is too short to cut; with
        // three or four characters the first cut succeeds and only deviceName2 keeps its
        // placeholder.
        String deviceName = "DeviceName_is_NONE";
        String deviceName2 = "DeviceName_is_NONE";

        try {
            deviceName = Build.PRODUCT.substring(0, 3);
            deviceName2 = Build.PRODUCT.substring(0, 5);
        } catch (IndexOutOfBoundsException e) {
            LOG.f(TAG, "ro.product.nama is too short. : " + deviceName);
        }
        LOG.d(TAG, "This device is ............. "+Build.PRODUCT);
        LOG.d(TAG, "This device is ............. "+deviceName);

        // The exact gd1att check comes first because that name also starts with gd1 and would
        // otherwise be classed as TYPE_CAMERA.
        if (Build.PRODUCT.equals(DEVICE_CAMERA_ATT)) {
            ret = TYPE_CAMERA_ATT;
        } else if(deviceName.equals(DEVICE_CAMERA) || deviceName2.equals(DEVICE_CAMERA_U0)){
            ret = TYPE_CAMERA;
        } else {
            LOG.d(TAG, "This device is not camera device. ");
        }
        LOG.d(TAG, "This device type is ............. " + ret);
        LOG.d(TAG, "This PRODUCT(ro.product.name)  is ............. "+Build.PRODUCT);
        LOG.d(TAG, "This device is ............. "+deviceName);
        return ret;
    }

    // Build.PRODUCT = "ro.product.name" at framework.
    // The last len characters of the product name are taken as the region sign.
    public static String getDeviceRegionInfo(int len) {

        // Example: a nine-character product name with len 2 gives substring(7), its last two
        // characters; names of three or fewer characters keep xx, and len must not exceed the name
        // length or substring throws.
        String ret = REG_EUR_OPEN;

        if (Build.PRODUCT != null) {
            int length = Build.PRODUCT.length();

            if (length > 3) {
                ret = Build.PRODUCT.substring(length-len);
                LOG.i("ControlRegionalData", "=========== Region Information :  " + ret);
            } else {
                LOG.i("StringPackage", "Product Name is too short. Use Opea Value. ");
            }
        }
        return ret;
    }
    /**
     * Loads android.os.SystemProperties through the context's class loader and calls its static
     * get(String) by reflection; the class object given to invoke is ignored for a static method,
     * and any exception leaves xx.
     */
    private static String getSalesInfo(Context context) {
        String ret = REG_EUR_OPEN;
        try {
            ClassLoader cLoader = context.getClassLoader();
            Class<?> SystemProperties = cLoader.loadClass("android.os.SystemProperties");

            Class[] typeArgs = new Class[1];
            typeArgs[0] = String.class;
            Method method = SystemProperties.getMethod("get", typeArgs);

            Object[] valueArgs = new Object[1];
            valueArgs[0] = new String("ro.csc.sales_code");
            ret = (String) method.invoke(SystemProperties, valueArgs);
        } catch (IllegalArgumentException ex) {
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Same reflective read as getSalesInfo, for ro.csc.countryiso_code; isChinaDevice compares the
     * result with CN.
     */
    private static String getCountryIsoCode(Context context) {
        String ret = REG_EUR_OPEN;
        try {
            ClassLoader cLoader = context.getClassLoader();
            Class<?> SystemProperties = cLoader.loadClass("android.os.SystemProperties");

            Class[] typeArgs = new Class[1];
            typeArgs[0] = String.class;
            Method method = SystemProperties.getMethod("get", typeArgs);

            Object[] valueArgs = new Object[1];
            valueArgs[0] = new String("ro.csc.countryiso_code");
            ret = (String) method.invoke(SystemProperties, valueArgs);
        } catch (IllegalArgumentException ex) {
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Same reflective read for ro.csc.country_code, and the only one of the three readers that is
     * public.
     */
    public static String getCountryCode(Context context) {
        String ret = REG_EUR_OPEN;
        try {
            ClassLoader cLoader = context.getClassLoader();
            Class<?> SystemProperties = cLoader.loadClass("android.os.SystemProperties");

            Class[] typeArgs = new Class[1];
            typeArgs[0] = String.class;
            Method method = SystemProperties.getMethod("get", typeArgs);

            Object[] valueArgs = new Object[1];
            valueArgs[0] = new String("ro.csc.country_code");
            ret = (String) method.invoke(SystemProperties, valueArgs);
        } catch (IllegalArgumentException ex) {
        } catch (Exception ex) {
        }
        return ret;
    }
}
