package com.dravorio.sdk.notification;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.dravorio.example.UnityHost;
import com.dravorio.sdk.PZTestBase;
import com.dravorio.sdk.R;
import com.dravorio.sdk.fcm.PZFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Local notifications show only while the app is in the background, so tests call toBackground()
 * before firing an alarm.
 */
public class NotificationTest extends PZTestBase {

    private static final String ACTION = "com.dravorio.local.notification.action";

    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowNotificationManager shown() {
        return shadowOf(manager());
    }

    private void toBackground() {
        // Pausing then stopping takes the activity out of the foreground; without it nothing is
        // shown.
        host.controller.pause().stop();
    }

    /** Fires the next scheduled alarm and returns it. */
    private ShadowAlarmManager.ScheduledAlarm fire() throws Exception {
        // Robolectric removes the alarm it returns and gives null when none is left, which fails
        // on the next line. Sending the operation delivers it at once, without waiting for the
        // trigger time.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        alarm.operation.send();
        host.idle();
        return alarm;
    }

    private Intent tapped(Notification notification) {
        // The saved intent is what a tap on the notification would launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private Notification only() {
        // Fails unless exactly one notification is shown.
        assertEquals(1, shown().size());
        return shown().getAllNotifications().get(0);
    }

    @Test
    public void localNotificationFiresAfterDelayInBackgroundWithSoundAndData() throws Exception {
        long before = System.currentTimeMillis();
        host.bridge.displayLocalNotification("{\"title\":\"Energy\",\"subtitle\":\"Full\",\"message\":\"Come back\","
                + "\"data\":\"d1\",\"audioName\":\"push_sound_1\",\"delay\":60}");
        toBackground();
        ShadowAlarmManager.ScheduledAlarm alarm = fire();
        // The delay is in seconds: 60 means a trigger between before+60000 and now+60000 ms.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);

        Notification notification = only();
        assertEquals("Energy", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Full", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(R.drawable.ic_stat_ic_notification, notification.getSmallIcon().getResId());
        // A known audioName becomes a raw resource URI on the notification's channel.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.push_sound_1,
                String.valueOf(manager().getNotificationChannel(notification.getChannelId()).getSound()));
        assertEquals("d1", tapped(notification).getStringExtra("data"));
    }

    @Test
    public void customStyleUsesItsLayoutAndUnknownSoundKeepsTheDefault() throws Exception {
        host.bridge.displayLocalNotification("{\"style\":1,\"title\":\"Chest\",\"message\":\"Open it\",\"data\":\"d2\","
                + "\"audioName\":\"no_such_sound\",\"delay\":5}");
        toBackground();
        fire();
        Notification notification = only();
        assertEquals(R.layout.pz_notification, notification.contentView.getLayoutId());
        // An unknown audioName leaves the channel on the default notification sound.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI,
                manager().getNotificationChannel(notification.getChannelId()).getSound());
    }

    @Test
    public void nothingShownInForegroundOrWithoutPackage() throws Exception {
        host.bridge.displayLocalNotification("{\"title\":\"T\",\"message\":\"M\",\"delay\":1}");
        // Fired while still in the foreground, so nothing may be shown.
        fire();
        assertEquals(0, shown().size());

        toBackground();
        // An empty "package" extra must show nothing, even in the background.
        app.sendBroadcast(new Intent(ACTION).setPackage(app.getPackageName())
                .putExtra("package", "").putExtra("title", "T").putExtra("message", "M"));
        host.idle();
        assertEquals(0, shown().size());
    }

    @Test
    public void repeatFirstFiresAtDayTimeThenEveryInterval() throws Exception {
        long dayTime = System.currentTimeMillis() + 3600000L;
        host.bridge.displayLocalRepeatNotification("Daily", "Gift", "Claim it", "d3", 86400, dayTime);
        toBackground();
        ShadowAlarmManager.ScheduledAlarm alarm = fire();
        // dayTime is epoch ms used as-is for the first trigger. The interval of 86400 s becomes
        // 86400000 ms.
        assertEquals(dayTime, alarm.getTriggerAtMs());
        assertEquals(86400000L, alarm.getIntervalMs());
        assertEquals("Claim it", only().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tapSendsDataToUnityThroughNewIntent() throws Exception {
        host.init();
        host.bridge.displayLocalNotification("{\"title\":\"T\",\"message\":\"M\",\"data\":\"{\\\"k\\\":1}\",\"delay\":1}");
        toBackground();
        fire();
        // A tap on a running app arrives as a new intent, and its data reaches Unity unchanged.
        host.controller.newIntent(tapped(only()));
        assertEquals("{\"k\":1}", host.await("RecvNotificationCallback"));
    }

    @Test
    public void dataOfALaunchIsHeldUntilTheListenerIsSet() throws Exception {
        host.bridge.displayLocalNotification("{\"title\":\"T\",\"message\":\"M\",\"data\":\"d4\",\"delay\":1}");
        toBackground();
        fire();
        host = UnityHost.launch(tapped(only()));
        // Launched from a tap before init, the data is held back: nothing may arrive in 200 ms,
        // and it is delivered only after init.
        assertNull(host.await("RecvNotificationCallback", 200));
        host.init();
        assertEquals("d4", host.await("RecvNotificationCallback"));
    }

    @Test
    public void clearRemovesShownAndCancelStopsScheduled() throws Exception {
        host.bridge.displayLocalNotification("{\"title\":\"T\",\"message\":\"M\",\"delay\":1}");
        host.bridge.displayLocalRepeatNotification("T2", "S", "M2", "d", 60, System.currentTimeMillis() + 1000);
        toBackground();
        fire();
        assertEquals(1, shown().size());
        host.bridge.clearAllNotifications();
        assertEquals(0, shown().size());
        // Clearing removes what is shown but keeps the alarm still scheduled after fire();
        // cancelling removes it.
        assertEquals(1, alarms().getScheduledAlarms().size());
        host.bridge.cancelAllNotifications();
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void hasGrantedAnswersAndSettingsOpenTheAppScreen() {
        shown().setNotificationsEnabled(false);
        host.bridge.hasGranted(0);
        // Answers "0" or "1" as notifications are disabled or enabled.
        assertEquals("0", host.await("HasGrantedCallback"));
        shown().setNotificationsEnabled(true);
        host.bridge.hasGranted(0);
        assertEquals("1", host.await("HasGrantedCallback"));

        host.bridge.openNotificationSetting();
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void initSendsPushTokenToUnityAndAdjust() throws Exception {
        host.init();
        String token = host.await("PushDeviceTokenCallback");
        assertNotNull(token);
        // The push token is also passed to Adjust as "setPushToken <token>".
        assertTrue(Adjust.getRecords().contains("setPushToken " + token));
        assertEquals(token, new JSONObject(host.bridge.getPushDeviceTokenMessage()).getString("device_token"));
    }

    @Test
    public void remoteMessageShowsItsDataAndNewTokenIsStored() throws Exception {
        Intent push = new Intent(FirebaseMessagingService.ACTION_RECEIVE)
                .putExtra("from", "sender").putExtra("message", "Raid starts").putExtra("audio_file_name", "push_sound_1")
                .putExtra("raid", "7");
        // The "raid" extra must end up as a key in the JSON data the tap carries.
        Robolectric.buildService(PZFirebaseMessagingService.class, push).create().startCommand(0, 1);
        Notification notification = only();
        assertEquals("Raid starts", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("7", new JSONObject(tapped(notification).getStringExtra("data")).getString("raid"));

        Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tok-2");
        Robolectric.buildService(PZFirebaseMessagingService.class, newToken).create().startCommand(0, 2);
        // A new token replaces the one reported by getPushDeviceTokenMessage.
        assertEquals("tok-2", new JSONObject(host.bridge.getPushDeviceTokenMessage()).getString("device_token"));
    }

    @Test
    public void startedServiceShowsTheBroadcastWhileItRuns() throws Exception {
        host.bridge.displayLocalNotification("{\"title\":\"T\",\"message\":\"M\",\"delay\":1}");
        // Robolectric only records started services, so the service is built and started by hand
        // from that intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PZNotificationService.class.getName(), start.getComponent().getClassName());
        ServiceController<PZNotificationService> service = Robolectric.buildService(PZNotificationService.class, start)
                .create().startCommand(0, 1);
        toBackground();
        // the manifest receiver refuses an empty package; the running service still shows it
        app.sendBroadcast(new Intent(ACTION).setPackage(app.getPackageName())
                .putExtra("package", "").putExtra("message", "From service").putExtra("data", "s1"));
        host.idle();
        assertEquals("From service", only().extras.getString(Notification.EXTRA_TEXT));
        // a second one with other data: each tap opens the app with its own data
        app.sendBroadcast(new Intent(ACTION).setPackage(app.getPackageName())
                .putExtra("package", "").putExtra("message", "Again").putExtra("data", "s2"));
        host.idle();
        assertEquals(2, shown().size());
        for (Notification notification : shown().getAllNotifications()) {
            String text = notification.extras.getString(Notification.EXTRA_TEXT);
            assertEquals(text.equals("Again") ? "s2" : "s1", tapped(notification).getStringExtra("data"));
        }

        service.destroy();
        manager().cancelAll();
        // With the service destroyed, an empty-package broadcast must show nothing again.
        app.sendBroadcast(new Intent(ACTION).setPackage(app.getPackageName()).putExtra("package", ""));
        host.idle();
        assertEquals(0, shown().size());
    }
}
