/*
 * Groups SDK helpers: MD5 and HMAC-SHA256 digests rendered as hex, AES decryption of hex input, a
 * persistent per-device id, runtime permission helpers, and package metadata lookups. The device
 * id is the MD5 hex of a random UUID. saveDeviceUUID writes it to a file under external storage
 * when write permission is held, and to shared preferences in every case. loadDeviceUUIDCompat
 * reads the file first, moving a file from an older location if one is found. It then falls back
 * to preferences and copies a preference value back to the file. getDeviceUUID combines these so
 * the id is created once and reused afterwards. Most helpers catch exceptions and return null or a
 * default value instead of throwing.
 */
package com.dravorio.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PZUtils {

    private static final String UNKNOWN = "unknown";

    private static final String PZ_DEVICE_PREFS = "com.dravorio.sdk";

    private static final String PZ_DEVICE_UUID = "pz_device_uuid";

    /**
     * getBytes uses the platform default charset; the result is 32 lowercase hex characters, or
     * null when anything fails, including a null input.
     */
    public static String md5(String originString) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(originString.getBytes());
            byte[] md5 = messageDigest.digest();
            return toHex(md5);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Encrypt via HmacSHA256
     */
    public static String encryptHmacSha256(String encryptContent, String encryptKey) {
        String encryptedData = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(encryptKey.getBytes(), "HmacSHA256"));
            byte[] encryptContentBytes = mac.doFinal(encryptContent.getBytes());
            // The 32-byte MAC becomes 64 hex characters, and Base64 of those characters without
            // line wrapping gives 88 characters.
            encryptedData = toHex(encryptContentBytes);
            encryptedData = Base64.encodeToString(encryptedData.getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            encryptedData = null;
        }
        return encryptedData;
    }

    /**
     * Decrypt via AES
     */
    public static String decryptAES(String decryptString, String decryptKey) {
        try {
            // The key string is hashed with MD5 to exactly 16 bytes, so any key length yields an
            // AES-128 key.
            byte[] utf8Bytes = decryptKey.getBytes("UTF-8");
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] decryptKeyBytes = digest.digest(utf8Bytes);
            SecretKeySpec secretKey = new SecretKeySpec(decryptKeyBytes, "AES");
            // Only the algorithm is named, so the provider's default mode and padding apply, and
            // the encrypting side must produce data that matches them.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // The ciphertext arrives as a hex string, and toByte turns it back into raw bytes.
            byte[] byteData = toByte(decryptString);
            byte[] decryptedByteData = cipher.doFinal(byteData);
            // The plaintext bytes are decoded with the platform default charset.
            return new String(decryptedByteData);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * To HEX String
     *
     * @param src Bytes
     * @return HEX String
     */
    private static String toHex(byte[] src) {
        // Signum 1 reads the bytes as unsigned, and the width of two characters per byte keeps
        // leading zeros, e.g. {0x00, 0x0f} gives 15 padded to "000f".
        BigInteger bi = new BigInteger(1, src);
        return String.format("%0" + (src.length << 1) + "x", bi);
    }

    /**
     * To Byte[]
     *
     * @param hexString HEX String
     * @return Bytes
     */
    private static byte[] toByte(String hexString) {
        // For an odd length the last character is dropped, e.g. "abc" gives one byte 0xab; "ff"
        // parses to 255 and byteValue turns it into -1; a non-hex pair throws
        // NumberFormatException.
        int len = hexString.length() / 2;
        byte[] resultBytes = new byte[len];
        for (int i = 0; i < len; i++) {
            resultBytes[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return resultBytes;
    }

    /**
     * Create random UUID, 36 chars
     *
     * @return Random UUID
     */
    public static String createUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Get the unique device id
     *
     * @param context Context
     * @return device id
     */
    public static String getDeviceUUID(Context context) {
        // A null or empty stored id causes a new one to be generated and persisted, so later calls
        // return the same value.
        String deviceUUID = loadDeviceUUIDCompat(context);
        if (TextUtils.isEmpty(deviceUUID)) {
            deviceUUID = md5(createUuid());
            saveDeviceUUID(context, deviceUUID);
        }
        return deviceUUID;
    }

    /**
     * Create a new device UUID
     *
     * @return device UUID
     */
    public static String getNewDeviceUUID() {
        // The new id is returned only and never stored.
        return md5(createUuid());
    }

    /**
     * Refresh device UUID
     *
     * @param context Context
     * @return device UUID
     */
    public static String refreshDeviceUUID(Context context) {
        // The fresh id overwrites the value in both the file and the preferences.
        String deviceUuid = md5(createUuid());
        saveDeviceUUID(context, deviceUuid);
        return deviceUuid;
    }

    public static void setDeviceUuid(Context context, String uuid) {
        saveDeviceUUID(context, uuid);
    }

    /**
     * save device uuid
     *
     * @param context Context
     * @param uuid    uuid
     */
    private static void saveDeviceUUID(Context context, String uuid) {
        // The file is written only with storage permission, while preferences are written in every
        // case, so the id survives without that permission.
        if (checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                File uuidFile = new File(getFileDirectory(context), PZ_DEVICE_UUID);
                FileOutputStream fos = new FileOutputStream(uuidFile);
                fos.write(uuid.getBytes());
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // apply commits asynchronously, so a read soon after still sees the new value through the
        // in-memory preferences.
        context.getSharedPreferences(PZ_DEVICE_PREFS, Context.MODE_PRIVATE).edit().putString(PZ_DEVICE_UUID, uuid)
                .apply();
    }

    /**
     * load device uuid from sdcard
     *
     * @param context Context
     * @return uuid
     */
    public static String loadDeviceUUIDCompat(Context context) {
        String uuidFromFile;
        if (checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            try {
                File uuidFile = new File(getFileDirectory(context), PZ_DEVICE_UUID);
                // Compat old device uuid
                if (!uuidFile.exists()) {
                    // An older file at the root of external storage is moved into the current
                    // directory; if renaming fails, the old file is read in place.
                    File oldFile = new File(Environment.getExternalStorageDirectory(), PZ_DEVICE_UUID);
                    if (oldFile.exists()) {
                        if (oldFile.renameTo(uuidFile)) {
                            oldFile.delete();
                        } else {
                            uuidFile = oldFile;
                        }
                    }
                }
                // When neither file exists this throws FileNotFoundException, the catch sets null,
                // and the preferences fallback below runs.
                RandomAccessFile fileRead = new RandomAccessFile(uuidFile, "r");
                byte[] fileBytes = new byte[(int) fileRead.length()];
                fileRead.readFully(fileBytes);
                fileRead.close();
                uuidFromFile = new String(fileBytes);
            } catch (Exception fe) {
                uuidFromFile = null;
                Logger.w("FileNotFoundException: /storage/emulated/0/Android/data/" + PZ_DEVICE_UUID + ".");
            }
            // A missing or empty file falls back to preferences, and a value found there is
            // written back to the file.
            if (TextUtils.isEmpty(uuidFromFile)) {
                uuidFromFile = context.getSharedPreferences(PZ_DEVICE_PREFS, Context.MODE_PRIVATE).getString(PZ_DEVICE_UUID, null);
                if (!TextUtils.isEmpty(uuidFromFile)) {
                    saveDeviceUUID(context, uuidFromFile);
                }
            }
        } else {
            // Without read permission only the preferences are consulted.
            uuidFromFile = context.getSharedPreferences(PZ_DEVICE_PREFS, Context.MODE_PRIVATE).getString(PZ_DEVICE_UUID, null);
        }
        return uuidFromFile;
    }

    /**
     * Create app folder
     *
     * @param context Context
     * @return File directory
     */
    private static String getFileDirectory(Context context) {
        // The path is returned even when mkdirs fails; a later write into it then fails and is
        // caught by the caller.
        String dirPath = Environment.getExternalStorageDirectory() + "/Android/data/";
        File file = new File(dirPath);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return dirPath;
    }

    public static boolean checkSelfPermission(Context context, String permission) {
        if (permission != null) {
            // A null permission gives false without querying the system.
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    public static void requestPermissions(Activity activity, String permission) {
        if (permission != null) {
            // Request code 1 is fixed; the outcome is delivered to the activity's permission
            // result callback.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
        }
    }

    /**
     * Get app version code
     *
     * @param context Context
     * @return App version code
     */
    public static int getAppVersionCode(Context context) {
        // Integer.MIN_VALUE is returned as a sentinel when the package lookup fails.
        int versionCode = Integer.MIN_VALUE;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Get app version name
     *
     * @param context Context
     * @return App version name
     */
    public static String getAppVersionName(Context context) {
        // Stays "unknown" only when the lookup throws; the package's own versionName can still be
        // null.
        String versionName = UNKNOWN;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Get app name
     *
     * @param context Context
     * @return App name
     */
    public static String getAppName(Context context) {
        String appName = null;
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
            // Only NameNotFoundException is caught, and in that case null is returned.
            appName = (String) pm.getApplicationLabel(info);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * Check is twitter supported
     *
     * @return true if have integrated twitter, false if no
     */
    public static boolean isTwitterSupported() {
        try {
            // Class.forName also runs the class's static initializer; when the class is absent, an
            // error is logged and false is returned.
            Class.forName("com.dravorio.sdk.twitter.PZTwitterHelper");
            return true;
        } catch (ClassNotFoundException exception) {
            Logger.e("PZUtils", "Twitter is not integrated!");
            return false;
        }
    }
}
