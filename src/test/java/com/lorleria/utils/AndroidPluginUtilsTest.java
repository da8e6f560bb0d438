package com.lorleria.utils;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Process;
import android.os.Vibrator;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;

import com.dravorio.example.ProcessMemory;
import com.dravorio.plugin.tools.UnityPluginToolsTest;

import com.dravorio.sdk.PZTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = {ProcessMemory.class, UnityPluginToolsTest.CutoutDevice.class})
public class AndroidPluginUtilsTest extends PZTestBase {

    @Before
    public void deviceWithoutCutout() {
        // The cutout is a static of the shadow and would otherwise carry over between tests.
        UnityPluginToolsTest.CutoutDevice.cutout = null;
    }

    private AndroidPluginUtils plugin() {
        AndroidPluginUtils plugin = AndroidPluginUtils.GetInstance();
        // Idling lets the fragment be added; firstCallAnswersBeforeTheFragmentAttaches covers
        // calls made without it.
        host.idle();
        return plugin;
    }

    private <T> T service(String name) {
        return (T) host.activity.getSystemService(name);
    }

    @Test
    public void getInstanceAddsOneRetainedFragmentToUnityActivity() {
        AndroidPluginUtils plugin = plugin();
        assertSame(plugin, AndroidPluginUtils.GetInstance());
        // There is exactly one fragment, under the tag AndroidPlugin, and it is kept across
        // activity recreation.
        assertSame(plugin, host.activity.getFragmentManager().findFragmentByTag("AndroidPlugin"));
        assertTrue(plugin.getRetainInstance());
    }

    @Test
    public void memoryFigures() {
        ActivityManager am = service(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // This is 300 MB in bytes; the plugin answers in MB, hence 300.0 below.
        info.availMem = 300L * 1024 * 1024;
        shadowOf(am).setMemoryInfo(info);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.dravorio.sdk";
        // The pid is this process's own, so the entry can be matched to it.
        process.pid = Process.myPid();
        shadowOf(am).setProcesses(Collections.singletonList(process));
        AndroidPluginUtils plugin = plugin();
        assertTrue(plugin.getAndroidTotalMemory() > 0);
        assertEquals(300.0, plugin.getAndroidAvailableMemory(), 0.001);
        assertEquals(40.0, plugin.getAndroidCurProgressUsedMemory("com.dravorio.sdk"), 0.001);
        // A name with no running process answers 0.
        assertEquals(0, plugin.getAndroidCurProgressUsedMemory("other.process"), 0);
    }

    @Test
    public void firstCallAnswersBeforeTheFragmentAttaches() {
        AndroidPluginUtils.GetInstance().setAndroidVibrate();
        assertTrue(shadowOf((Vibrator) service(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void vibrateDefaultsTo200Ms() {
        plugin().setAndroidVibrate();
        Vibrator vibrator = service(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The no-argument vibrate runs for 200 ms.
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void cpuUsageRatesArePercentages() {
        AndroidPluginUtils plugin = plugin();
        float total = plugin.getAndroidTotalCpuUsageRate();
        assertTrue(String.valueOf(total), total >= 0 && total <= 100);
        float process = plugin.getAndroidCurProcessCpuUsageRate();
        assertTrue(String.valueOf(process), process >= 0 && process <= 100);
    }

    @Test
    public void batteryChargingStateAndLevel() {
        AndroidPluginUtils plugin = plugin();
        // No battery broadcast has been sent yet, so charging reads false.
        assertFalse(plugin.getBatteryChargingState());
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 40);
        // It is sent sticky so a later read of the battery intent sees it. Level 30 of scale 40
        // gives 75 percent.
        host.activity.sendStickyBroadcast(battery);
        assertTrue(plugin.getBatteryChargingState());
        assertEquals(75, plugin.getBatteryLevelPercent());
    }

    @Test
    public void imeiFromTelephony() {
        TelephonyManager telephony = service(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        assertEquals("356938035643809", plugin().getIMEI());
    }

    @Test
    public void copyTextToClipboard() {
        plugin().CopyTextToClipboard("invite-code");
        ClipboardManager clipboard = service(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-code", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void installApkStartsPackageArchiveViewOfItsContentUri() {
        File apk = new File(host.activity.getCacheDir(), "update.apk");
        plugin().InstallAPK(apk.getPath());
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The uri comes from the fileprovider authority, and the installer needs the read-uri
        // grant flag to open it.
        assertEquals(FileProvider.getUriForFile(host.activity, "com.dravorio.sdk.fileprovider", apk), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void channelAndProducer() {
        ShadowBuild.setManufacturer("samsung");
        AndroidPluginUtils plugin = plugin();
        // The producer follows the shadowed Build manufacturer.
        assertEquals("google_play", plugin.getChannelStr());
        assertEquals("samsung", plugin.getDeviceProducer());
    }

    @Test
    public void notchHeightIsTheSideSafeInsetOfTheCutout() {
        // Safe insets (0, 0, 88, 0) put the cutout on the right side, and its right rect from 2312
        // to 2400 is also 88 wide.
        UnityPluginToolsTest.CutoutDevice.cutout =
                new DisplayCutout(Insets.of(0, 0, 88, 0), null, null, new Rect(2312, 400, 2400, 680), null);
        assertEquals(88, plugin().getNotchHeight());
    }

    @Test
    public void notchHeightIsZeroWithoutCutout() {
        assertEquals(0, plugin().getNotchHeight());
    }
}
