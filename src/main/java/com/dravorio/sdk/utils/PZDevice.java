/*
 * Static helpers that gather device, screen, memory, storage, locale and time-zone details;
 * several return null, "unknown" or a default value when the information cannot be read. Screen
 * helpers take a DisplayMetrics or screenLayout value from the caller and map it to fixed labels.
 * Two identifiers are kept in the com.dravorio.sdk SharedPreferences file. One is an install id
 * built from the Android ID on first request. The other is the Google Play advertising id, which
 * initializeGooglePlayAdId fetches on a background thread and getGooglePlayAdId later returns from
 * memory or from preferences.
 */
package com.dravorio.sdk.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class PZDevice {

    private static final String DEVICE_PHONE = "phone";

    private static final String DEVICE_TABLET = "tablet";

    private static final String RESOLUTION_HIGH = "high";

    private static final String RESOLUTION_MEDIUM = "medium";

    private static final String RESOLUTION_LOW = "low";

    private static final String SCREEN_XLARGE = "xlarge";

    private static final String SCREEN_LARGE = "large";

    private static final String SCREEN_NORMAL = "normal";

    private static final String SCREEN_SMALL = "small";

    private static final String SCREEN_LONG = "long";

    private static final String OS_ANDROID = "android";

    private static final String UNKNOWN = "unknown";

    /**
     * In-memory copy of the advertising id, shared by getGooglePlayAdId and the lookup thread;
     * null until one of them assigns it.
     */
    private static String googlePlayAdId;

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getAndroidDevice() {
        return Build.DEVICE;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE + "";
    }

    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }

    public static String getCountryCode(Locale locale) {
        return locale.getCountry();
    }

    /**
     * Any exception from the settings lookup is printed and gives null.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return androidId;
    }

    /**
     * Returns null in three cases: READ_PHONE_STATE is not granted as reported by
     * PZUtils.checkSelfPermission, there is no telephony service, or getDeviceId throws
     * SecurityException, which recent Android versions do for ordinary apps.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidIMEI(Context context) {
        String imei = null;
        try {
            if (PZUtils.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                if (telManager != null) {
                    imei = telManager.getDeviceId();
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return imei;
    }

    /**
     * Uses the application context for WIFI_SERVICE; any exception, including one from a null
     * connection info, is printed and gives null.
     */
    @SuppressLint("HardwareIds")
    public static String getMacAddress(Context context) {
        String macAddress = null;
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {
                WifiInfo wifiInfo = manager.getConnectionInfo();
                macAddress = wifiInfo.getMacAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return macAddress;
    }

    /**
     * Below 140 dpi is "low", above 200 is "high", and 140 to 200 inclusive is "medium". So 120
     * gives low, 160 and 200 give medium, 240 gives high, and 0 gives "unknown".
     */
    public static String getScreenDensity(DisplayMetrics dm) {
        String density;
        int densityDpi = dm.densityDpi;
        if (densityDpi == 0) {
            density = UNKNOWN;
        } else {
            if (densityDpi < 140) {
                density = RESOLUTION_LOW;
            } else {
                if (densityDpi > 200) {
                    density = RESOLUTION_HIGH;
                } else {
                    density = RESOLUTION_MEDIUM;
                }
            }
        }
        return density;
    }

    /**
     * Returns the pixel count as decimal text, such as "1080"; null metrics log an error and
     * return null.
     */
    public static String getDisplayWidth(DisplayMetrics dm) {
        if (dm != null) {
            return dm.widthPixels + "";
        } else {
            Logger.e("Unable to get the display width.");
            return null;
        }
    }

    public static String getDisplayHeight(DisplayMetrics dm) {
        if (dm != null) {
            return dm.heightPixels + "";
        } else {
            Logger.e("Unable to get the display height.");
            return null;
        }
    }


    /**
     * Android API Level 18开始提供了直接方法来获取系统空间
     *
     * @return 可用空间，单位 MB
     */

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getFreeDiskSpace() {
        // availableMb starts at 1024 and is returned unchanged on any Throwable, including the
        // missing getAvailableBytes method below API 18. Otherwise, free bytes on the data
        // partition available to apps are divided by 1,048,576 and truncated, so 1,610,612,736
        // bytes give 1536.
        long availableMb = 1024;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            availableMb = stat.getAvailableBytes() / (1024 * 1024);


        } catch (Throwable e) {
            Logger.w("Acquire disk space failed !");
        }
        return availableMb;
    }


    /**
     * If the activity service is null, mi keeps its default availMem of 0 and a formatted zero
     * size is returned; any exception gives null.
     */
    public static String getAvailableMemory(Context context) {
        String availableMemorySize = null;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            if (activityManager != null) {
                activityManager.getMemoryInfo(mi);
            }
            availableMemorySize = Formatter.formatFileSize(context, mi.availMem);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return availableMemorySize;
    }

    /**
     * Same value as getAvailableMemory, but exceptions are not caught and reach the caller.
     */
    public static String getSystemAvaialbeMemorySize(Context context) {
        // 获得MemoryInfo对象
        MemoryInfo memoryInfo = new MemoryInfo();
        // 获得系统可用内存，保存在MemoryInfo对象上
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null)
            activityManager.getMemoryInfo(memoryInfo);
        long memSize = memoryInfo.availMem;

        // 字符类型转换
        return formatFileSize(context, memSize);
    }

    /* 将字节数格式化为可读的大小 */
    private static String formatFileSize(Context context, long memSize) {
        return Formatter.formatFileSize(context, memSize);
    }


    /**
     * Android 设备安装唯一标识，先从本地读取，下次启动可用同一个id
     * 如果重置设置、app数据或安装，生成一个新的id
     */
    public static String getDeviceInstallId(Context context) {
        // An empty stored value counts as missing and is rebuilt and saved. apply writes to disk
        // asynchronously but updates the in-memory preferences at once, so later calls in the same
        // process read the saved id.
        String deviceId = loadDeviceInstallId(context);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = buildDeviceInstallId(context);
            saveDeviceInstallId(context, deviceId);
        }
        return deviceId;

    }

    /* 创建device id */
    private static String buildDeviceInstallId(Context context) {
        // When the Android ID equals this named default, a random UUID replaces it, so such
        // devices do not all share one id; an id built from a UUID persists only through the
        // preference file.
        final String SSAID_DEFAULT_ANDROID_ID = "9774d56d682e549c";
        String androidId = getAndroidId(context);

        if (SSAID_DEFAULT_ANDROID_ID.equals(androidId)) {
            androidId = UUID.randomUUID().toString();
        }

        // The stored id is whatever PZUtils.md5 returns for the Android ID or the UUID; a null
        // Android ID is passed on unchanged.
        return PZUtils.md5(androidId);
    }

    /* 将生成的设备唯一id存入sharepreference */
    private static void saveDeviceInstallId(Context context, String deviceId) {
        // Must use the same file and pz_device_id key as loadDeviceInstallId, or stored ids would
        // never be found.
        context.getSharedPreferences("com.dravorio.sdk", Context.MODE_PRIVATE).edit().putString("pz_device_id", deviceId).apply();
    }


    /* 如果已经有则从sharepreference中读取 */
    private static String loadDeviceInstallId(Context context) {
        return context.getSharedPreferences("com.dravorio.sdk", Context.MODE_PRIVATE).getString("pz_device_id", null);
    }


    /**
     * Return pseudo unique ID
     *
     * @return ID
     */
    @SuppressLint("HardwareIds")
    public static String getUniquePseudoID() {
        String devId;
        try {
            // Appends fourteen digits to a fixed prefix, each digit being the length modulo 10 of
            // one Build field, so a BOARD of 12 characters contributes 2. The prefix string's
            // hashCode becomes the UUID's high 64 bits and the serial's hashCode its low bits,
            // each sign-extended from int.
            String devIdShort = "3883756"
                    + Build.BOARD.length() % 10
                    + Build.BRAND.length() % 10
                    + Build.CPU_ABI.length() % 10
                    + Build.DEVICE.length() % 10
                    + Build.DISPLAY.length() % 10
                    + Build.HOST.length() % 10
                    + Build.ID.length() % 10
                    + Build.MANUFACTURER.length() % 10
                    + Build.HARDWARE.length() % 10
                    + Build.MODEL.length() % 10
                    + Build.PRODUCT.length() % 10
                    + Build.TAGS.length() % 10
                    + Build.TYPE.length() % 10
                    + Build.USER.length() % 10;
            String serial = Build.SERIAL;

            devId = new UUID(devIdShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            // Any exception, such as one from a null Build field, gives an empty string instead of
            // a digest.
            e.printStackTrace();
            return "";
        }

        return PZUtils.md5(devId);
    }


    /**
     * Prefers the in-memory value, then the pz_gaid preference, which only
     * initializeGooglePlayAdId writes and only for a non-empty id; returns null when neither holds
     * one.
     */
    public static String getGooglePlayAdId(Context context) {
        if (!TextUtils.isEmpty(googlePlayAdId)) {
            return googlePlayAdId;
        }

        SharedPreferences preferences = context.getSharedPreferences("com.dravorio.sdk", Context.MODE_PRIVATE);
        googlePlayAdId = preferences.getString("pz_gaid", null);

        return googlePlayAdId;
    }

    public interface OnGooglePlayAdIdListener {
        void onGooglePlayAdId(String adId);
    }

    /**
     * Starts a new thread on each call. AdvertisingIdClient is reached through ReflectionUtils by
     * class name, so this compiles without that library; if the class is absent or the call fails,
     * a warning is logged. The listener, if given, is always called on that background thread,
     * with the new id or, after a failure, whatever googlePlayAdId held before, possibly null.
     */
    public static void initializeGooglePlayAdId(final Context context, final OnGooglePlayAdIdListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String className = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

                    Object advertisingIdInfo = ReflectionUtils.invokeStaticMethod(className, "getAdvertisingIdInfo", new Class[]{Context.class}, context);
                    googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(advertisingIdInfo, "getId", null);
                    Logger.d("Google Play advertising id: " + googlePlayAdId);

                    if (!TextUtils.isEmpty(googlePlayAdId)) {
                        SharedPreferences preferences = context.getSharedPreferences("com.dravorio.sdk", Context.MODE_PRIVATE);
                        preferences.edit().putString("pz_gaid", googlePlayAdId).apply();
                    }
                } catch (Exception e) {
                    Logger.w("Current device GooglePlay Services not available !");
                }

                if (null != listener) {
                    listener.onGooglePlayAdId(googlePlayAdId);
                }

            }
        });

        thread.start();
    }

    /**
     * format time zone, such as +08:00, -01:00.
     *
     * @return format string of time zone
     */
    public static String getCurrentTimeZone() {
        // getRawOffset leaves out daylight saving, so this is the zone's standard offset whatever
        // the date.
        TimeZone tz = TimeZone.getDefault();
        return createGmtOffsetString(false, true,
                tz.getRawOffset());
    }

    /**
     * Formats GMT time
     *
     * @param includeGmtPrefix  if true, prefix the result with "GMT", such as GMT+08:00
     * @param includeMinuteSeparator if true, separate hours and minutes with ':', such as +08:00
     * @param offsetMillis      Millis offset from UTC
     * @return UTC format string according args
     */
    private static String createGmtOffsetString(boolean includeGmtPrefix,
                                                boolean includeMinuteSeparator, int offsetMillis) {
        // Example: -12,600,000 ms is -210 minutes, so the sign is '-', hours are 210 / 60 = 3 and
        // minutes are 210 % 60 = 30, giving "-03:30"; leftover seconds are dropped by the integer
        // division.
        int offsetMinutes = offsetMillis / 60000;
        char sign = '+';
        if (offsetMinutes < 0) {
            sign = '-';
            offsetMinutes = -offsetMinutes;
        }
        // Capacity 9 fits the longest form, "GMT+hh:mm".
        StringBuilder builder = new StringBuilder(9);
        if (includeGmtPrefix) {
            builder.append("GMT");
        }
        builder.append(sign);

        appendNumber(builder, 2, offsetMinutes / 60);
        if (includeMinuteSeparator) {
            builder.append(':');
        }
        appendNumber(builder, 2, offsetMinutes % 60);
        return builder.toString();
    }

    /**
     * Left-pads with zeros up to count digits, so 5 with count 2 gives "05"; longer numbers are
     * appended as they are.
     */
    private static void appendNumber(StringBuilder builder, int count, int value) {
        String string = Integer.toString(value);
        for (int i = 0; i < count - string.length(); i++) {
            builder.append('0');
        }
        builder.append(string);
    }

    public static String getDeviceType(int screenLayout) {
        String device;
        // Small and normal size classes map to phone, and large and xlarge map to tablet; an
        // undefined size gives unknown.
        int size = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                device = DEVICE_PHONE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                device = DEVICE_TABLET;
                break;
            default:
                device = UNKNOWN;
        }
        return device;
    }

    public static String getOsName() {
        return OS_ANDROID;
    }

    public static String getScreenOrientation(int screenLayout) {
        String screenLong;
        // Reads the long-screen bits of screenLayout: LONG_YES gives "long", LONG_NO gives
        // "normal", and anything else gives "unknown".
        int layout = screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
        switch (layout) {
            case Configuration.SCREENLAYOUT_LONG_YES:
                screenLong = SCREEN_LONG;
                break;
            case Configuration.SCREENLAYOUT_LONG_NO:
                screenLong = SCREEN_NORMAL;
                break;
            default:
                screenLong = UNKNOWN;
        }
        return screenLong;
    }

    public static String getScreenSize(int screenLayout) {
        String size;
        // Uses the same size bits as getDeviceType but returns one label per size class.
        int layout = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (layout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                size = SCREEN_SMALL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                size = SCREEN_NORMAL;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                size = SCREEN_LARGE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                size = SCREEN_XLARGE;
                break;
            default:
                size = UNKNOWN;
        }
        return size;
    }


}
