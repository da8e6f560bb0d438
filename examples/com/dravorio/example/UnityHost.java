package com.dravorio.example;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.dravorio.sdk.unity.PZUnityPlayerActivity;
import com.dravorio.sdk.unity.UnityBridge;
import com.dravorio.stub.server.PZStubServer;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Unity's side of the game: launches the player activity and reads the messages sent back to it. */
public class UnityHost {

    public static final long TIMEOUT_MS = 10000;

    public final ActivityController<PZUnityPlayerActivity> controller;
    public final PZUnityPlayerActivity activity;
    public final UnityBridge bridge = new UnityBridge();

    private int cursor;

    private UnityHost(Intent intent) {
        controller = Robolectric.buildActivity(PZUnityPlayerActivity.class, intent).setup();
        activity = controller.get();
        cursor = UnityPlayer.getMessages().size();
    }

    /** Starts the loopback servers and launches the app the way the launcher does. */
    public static UnityHost launch() throws Exception {
        return launch(launchIntent());
    }

    public static UnityHost launch(Intent intent) throws Exception {
        PZStubServer.start();
        // a real device always has an ANDROID_ID; Robolectric's has none until it is set
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d2f0a6c1e7b4a93");
        // and free space on its data directory, available memory and a battery: here those of this machine, the battery at 80 %
        File files = app.getFilesDir();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (files.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (files.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (files.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        OperatingSystemMXBean system = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = system.getTotalMemorySize();
        memory.availMem = system.getFreeMemorySize();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        return new UnityHost(intent);
    }

    public static Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Runs what is posted to the main thread. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (bounded) for the next message on that callback after the last one awaited; null when none came. */
    public String await(String callback) {
        return await(callback, TIMEOUT_MS);
    }

    public String await(String callback, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            idle();
            List<String[]> messages = UnityPlayer.getMessages();
            for (int i = cursor; i < messages.size(); i++) {
                if (messages.get(i)[1].equals(callback)) {
                    cursor = i + 1;
                    return messages.get(i)[2];
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** initNativeSDK, then waits for PassportInitCallback. */
    public String init() {
        bridge.initNativeSDK();
        return await("PassportInitCallback");
    }
}
