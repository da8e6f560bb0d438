package com.dravorio.plugin.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;

import com.dravorio.plugin.tools.shareBySys.ShareActivity;
import com.dravorio.plugin.tools.utils.FileUtil;

import java.io.File;
import java.lang.reflect.Method;

public class UnityPluginTools {

    private static final String TAG = "UnityPluginTools";

    /**
     * Builds and shows the dialog on the UI thread, so callers may invoke this from any thread.
     */
    public void showMessageBox(final Activity activity, final String title, final String message) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder normalDialog = new AlertDialog.Builder(activity);
                normalDialog.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                normalDialog.show();
            }
        });
    }

    /**
     * Returns free space on the data partition in whole MiB, rounded down. For example,
     * 5,368,709,120 bytes / 1,048,576 = 5120.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public long getFreeDiskSpace() {

        // Catches Throwable, not just Exception, so that errors such as a missing
        // getAvailableBytes on older API levels still yield the fallback.
        try {
            File data = Environment.getDataDirectory();
            StatFs statFs = new StatFs(data.getPath());
            long availableBytes = statFs.getAvailableBytes();
            int M = 1024*1024;
            long freeDiskSpace = availableBytes / M;
            return freeDiskSpace;
        } catch (Throwable e) {

            Log.w(TAG, "Acquire disk space failed !");
            // The fallback value is 1024 MiB, not 0.
            return 1024;
        }
    }

    public void goToSetting(Context context) {

        try {
            Intent intent = new Intent();
            // NEW_TASK is required because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the market: scheme first. If no app handles it, it opens the Play web page, and that
     * second start is not checked.
     */
    public void storeReview(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            context.startActivity(intent);
        }
    }

    public boolean copyStringToSystem(Context context, String content) {

        boolean isOK = false;
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                clipboardManager.setText(content);
            }

            // Reports true whenever no exception is thrown, including when no clipboard service is
            // returned.
            isOK = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOK;
    }

    public String pasteStringFromSystem(Context context) {

        String content = null;

        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {

                ClipData clip = clipboardManager.getPrimaryClip();
                if (clip != null) {

                    ClipData.Item item = clip.getItemAt(0);
                    if (item != null) {
                        // A clip whose first item has no text makes getText() null. That ends in
                        // the catch, so null is returned.
                        content = item.getText().toString().trim();
                    } else {
                        Log.d(TAG, "Acquire ClipData.Item is null !");
                    }
                } else {
                    Log.d(TAG, "Acquire ClipData is null !");
                }
            } else {
                Log.d(TAG, "Acquire ClipboardManager failed !");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Acts only when a notch is detected. On other devices the call only logs.
     */
    public void setStatusBar(final Activity activity, final boolean hidden) {
        if (hasNotchInScreen(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (hidden) {
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    } else {
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            });
        } else {
            Log.w(TAG, "Current device is not NotchInScreen, Not support set status bar.");
        }
    }

    /**
     * On P and above, the decor view must already be attached, because root window insets are
     * read. Below P, detection goes by vendor.
     */
    private boolean hasNotchInScreen(Activity activity) {

        boolean isHasNotch = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            //android原生支持
            DisplayCutout displayCutout = activity.getWindow().getDecorView()
                    .getRootWindowInsets()
                    .getDisplayCutout();
            Log.d(TAG, "Check hasNotchInScreen displayCutout=" + displayCutout);
            isHasNotch = (displayCutout != null);
        } else {

            //各个厂商有自己的实现方式
            String manufacturer = Build.MANUFACTURER;

            // Manufacturer names are compared case-insensitively. Unlisted vendors report no
            // notch.
            if (TextUtils.isEmpty(manufacturer)) {
                return false;
            } else if (manufacturer.equalsIgnoreCase("HUAWEI")) {
                isHasNotch = hasNotchHw(activity);
            } else if (manufacturer.equalsIgnoreCase("xiaomi")) {
                isHasNotch = hasNotchXiaoMi(activity);
            } else if (manufacturer.equalsIgnoreCase("oppo")) {
                isHasNotch = hasNotchOPPO(activity);
            } else if (manufacturer.equalsIgnoreCase("vivo")) {
                isHasNotch = hasNotchVIVO(activity);
            } else {
                isHasNotch = false;
            }
        }
        return isHasNotch;
    }

    private boolean hasNotchVIVO(Activity activity) {
        boolean ret = false;
        try {
            Class FtFeature = Class.forName("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            // Static method, so the receiver argument is ignored. A missing class or method is
            // caught and reports false.
            ret = (boolean) get.invoke(FtFeature, 0x00000020);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    //通过系统特性判断
    private boolean hasNotchOPPO(Activity activity) {
        return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    private boolean hasNotchXiaoMi(Activity activity) {
        boolean ret = false;
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method getInt = SystemProperties.getMethod("getInt", String.class, int.class);
            //参数2   默认值
            int notch = (int) getInt.invoke(SystemProperties, "ro.miui.notch", 1);
            ret = (notch == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private boolean hasNotchHw(Activity activity) {
        boolean ret = false;
        try {
            // Loaded through the activity's class loader. ClassNotFoundException on other devices
            // is caught and reports false.
            ClassLoader cl = activity.getClassLoader();
            //类名
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            if (HwNotchSizeUtil != null) {
                Method hasNotchInScreen = HwNotchSizeUtil.getMethod("hasNotchInScreen");
                ret = (boolean) hasNotchInScreen.invoke(HwNotchSizeUtil);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Decodes only the first length bytes, so length must not exceed imageBytes.length.
     */
    public void shareBySystem(Activity activity, String shareContent, byte[] imageBytes, int length) {
        Intent intent = new Intent();
        intent.setClass(activity, ShareActivity.class);

        if (imageBytes != null && imageBytes.length > 0) {

            Bitmap shareFile = BitmapFactory.decodeByteArray(imageBytes, 0, length);
            Uri fileUri = FileUtil.getImageUri(activity, shareFile);

            String fileUriStr;
            // When no URI can be made, an empty string is still sent. ShareActivity then gets ""
            // rather than no extra, which is what it gets when there is no image.
            if (fileUri == null) {
                fileUriStr = "";
            } else {
                fileUriStr = fileUri.toString();
            }
            intent.putExtra("shareFileUri", fileUriStr);
        }

        intent.putExtra("shareContent", shareContent);

        activity.startActivity(intent);
    }

    /**
     * Does nothing if the package has no launch intent.
     */
    public void restartApp(Context context) {

        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                ComponentName componentName = intent.getComponent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Intent mainIntent = Intent.makeRestartActivityTask(componentName);
                // The new task must be started before the process exits, or nothing is relaunched.
                context.startActivity(mainIntent);
                Runtime.getRuntime().exit(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getUnityPluginToolsVersion() {
        return "1.0.0";
    }
}
