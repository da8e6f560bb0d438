package com.dravorio.plugin.tools;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.dravorio.plugin.tools.shareBySys.ShareActivity;
import com.dravorio.sdk.PZTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow applies to every test in this class, so any WindowInsets reports CutoutDevice.cutout.
 */
@Config(shadows = UnityPluginToolsTest.CutoutDevice.class)
public class UnityPluginToolsTest extends PZTestBase {

    /** The display cutout the device's window insets report; none unless a test sets one. */
    @Implements(WindowInsets.class)
    public static class CutoutDevice {
        /**
         * Static so a test can choose the cutout. It is reset before each test so one test's
         * cutout does not leak into the next.
         */
        public static DisplayCutout cutout;

        @Implementation
        protected DisplayCutout getDisplayCutout() {
            return cutout;
        }
    }

    @Before
    public void deviceWithoutCutout() {
        CutoutDevice.cutout = null;
    }

    private final UnityPluginTools tools = new UnityPluginTools();

    private Intent nextStarted() {
        return shadowOf(host.activity).getNextStartedActivity();
    }

    @Test
    public void messageBoxShowsTitleMessageAndConfirmButton() {
        tools.showMessageBox(host.activity, "Notice", "Update ready");
        host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Notice", shadowOf(dialog).getTitle().toString());
        assertEquals("Update ready", shadowOf(dialog).getMessage().toString());
        // The confirm button's label is checked literally, so changing the label text breaks this.
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void freeDiskSpaceInMegabytesAndVersion() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 4096, 1024, 768);
        // Free space is available blocks times block size, divided by 1 MiB, truncated. With
        // 4096-byte blocks, 768 * 4096 / 1048576 = 3.
        assertEquals(768L * ShadowStatFs.BLOCK_SIZE / (1024 * 1024), tools.getFreeDiskSpace());
        assertEquals("1.0.0", tools.getUnityPluginToolsVersion());
    }

    @Test
    public void goToSettingOpensAppDetails() {
        tools.goToSetting(host.activity);
        Intent intent = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The test app's package is com.dravorio.sdk, so the settings page is opened for it.
        assertEquals("package:com.dravorio.sdk", intent.getDataString());
    }

    @Test
    public void storeReviewOpensMarketWhenItResolves() {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dravorio.sdk"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        // Making the market intent resolve is what selects the market branch. Without a resolver
        // the next test gets the web page instead.
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(market, store);
        tools.storeReview(host.activity);
        assertEquals(market.getDataString(), nextStarted().getDataString());
    }

    @Test
    public void storeReviewFallsBackToPlayWebPage() {
        tools.storeReview(host.activity);
        assertEquals("https://play.google.com/store/apps/details?id=com.dravorio.sdk", nextStarted().getDataString());
    }

    @Test
    public void clipboardRoundTripAndEmptyPaste() {
        // An empty clipboard pastes null. The copied text comes back with its surrounding spaces
        // trimmed.
        assertNull(tools.pasteStringFromSystem(host.activity));
        assertTrue(tools.copyStringToSystem(host.activity, " ROOM-42 "));
        assertEquals("ROOM-42", tools.pasteStringFromSystem(host.activity));
    }

    @Test
    public void statusBarWithoutCutoutOnlyLogs() {
        View decor = host.activity.getWindow().getDecorView();
        tools.setStatusBar(host.activity, true);
        host.idle();
        // Without a cutout the fullscreen flag must stay clear. Other visibility bits are masked
        // out.
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void statusBarOnCutoutDeviceGoesFullScreenAndBack() {
        // A 90 px cutout at the top, with its bounding rect spanning x 400 to 600.
        CutoutDevice.cutout = new DisplayCutout(Insets.of(0, 90, 0, 0), null, new Rect(400, 0, 600, 90), null, null);
        View decor = host.activity.getWindow().getDecorView();
        tools.setStatusBar(host.activity, true);
        host.idle();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
        tools.setStatusBar(host.activity, false);
        host.idle();
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
    }

    /** Runs ShareActivity with what shareBySystem started; returns the SEND intent inside the chooser. */
    private Intent share(byte[] image) {
        // The byte count is passed separately and is 0 when there is no image.
        tools.shareBySystem(host.activity, "Join my game", image, image == null ? 0 : image.length);
        Intent started = nextStarted();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        // shareBySystem only starts ShareActivity, so the test runs it with that intent. It must
        // start the chooser and finish itself.
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, started).setup().get();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Join my game", send.getStringExtra(Intent.EXTRA_TEXT));
        return send;
    }

    @Test
    public void shareWithImageSendsTextAndSavedImage() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent send = share(png.toByteArray());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dravorio.sdk.fileprovider/share/share_image.png", uri.toString());
        // The provider maps "share" under the cache directory, so cacheDir plus
        // "/share/share_image.png" is the saved file.
        Bitmap saved = BitmapFactory.decodeFile(host.activity.getCacheDir() + uri.getPath());
        assertEquals(12, saved.getWidth());
        assertEquals(7, saved.getHeight());
    }

    @Test
    public void shareWithoutImageSendsTextOnly() {
        Intent send = share(null);
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    @SuppressWarnings("removal")
    public void restartAppStartsLaunchActivityInNewTaskThenExits() {
        // -1 means exit was never called, so the assertion can tell that apart from status 0.
        final int[] exitStatus = {-1};
        SecurityManager previous = System.getSecurityManager();
        // Intercepts System.exit so the test JVM survives. checkPermission allows everything else,
        // including putting the previous manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                // Throwing is what stops the exit from happening.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            tools.restartApp(host.activity);
        } finally {
            // Restored in finally so later tests run under the previous manager even if restartApp
            // throws.
            System.setSecurityManager(previous);
        }
        assertEquals(0, exitStatus[0]);
        Intent restart = nextStarted();
        assertEquals(host.activity.getComponentName(), restart.getComponent());
        // Only these two flags are compared. Any other flags on the intent do not matter.
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, restart.getFlags() & task);
    }
}
