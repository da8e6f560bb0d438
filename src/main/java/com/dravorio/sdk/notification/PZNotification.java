/*
 * Schedules local notifications as AlarmManager broadcasts and builds and posts notifications. The
 * display methods pack their text into an intent for ACTION. schedule gives each intent a fresh
 * request code from SharedPreferences, records it and sets a one-shot or repeating RTC_WAKEUP
 * alarm, and cancelAllNotifications later walks those recorded codes. createNotification, which
 * displayRemoteNotification uses, builds and posts a notification on a channel that
 * createChannelId picks from the sound name. The scheduling methods take their context from
 * PZPlatform's current activity, so one must be set before they are called.
 */
package com.dravorio.sdk.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.R;
import com.dravorio.sdk.utils.Logger;

import java.util.HashSet;
import java.util.Set;

public class PZNotification
{
    /**
     * Action of the alarm broadcasts; cancelAllNotifications rebuilds an intent with the same
     * action and package to match them.
     */
    private static final String ACTION = "com.dravorio.local.notification.action";

    /**
     * Base channel id; notifications with a sound use this id plus "_" and the sound name.
     */
    private static final String CHANNEL_ID = "pz_notification";

    /**
     * Preferences file that outlives the process, so alarms scheduled in an earlier run can still
     * be cancelled.
     */
    private static final String PREFS = "pz_notification_alarms";

    /**
     * Counter for the next request code; it only grows, and cancelAllNotifications leaves it as it
     * is.
     */
    private static final String KEY_NEXT = "next_request_code";

    /**
     * Request codes, stored as strings, of alarms scheduled since the last cancel.
     */
    private static final String KEY_CODES = "request_codes";

    public static void displayLocalNotification(String title, String subTitle, String message, String data, String soundName, int delaySeconds, boolean custom)
    {
        // Multiplying by 1000L keeps the math in long: 3,000,000 seconds is 3,000,000,000 ms, past
        // the int range. A delay of 0 triggers at once, and an interval of 0 means one shot.
        long triggerAt = System.currentTimeMillis() + delaySeconds * 1000L;
        schedule(buildIntent(title, subTitle, message, data, soundName, custom), triggerAt, 0);
    }

    public static void displayLocalCustomNotification(String title, String message, String data, String soundName, int delaySeconds)
    {
        // Custom variant: no subtitle, and the notification uses the RemoteViews layout.
        displayLocalNotification(title, "", message, data, soundName, delaySeconds, true);
    }

    public static void displayLocalRepeatNotification(String title, String subTitle, String message, String data, int intervalSeconds, long dayTimeMillis)
    {
        // dayTimeMillis is used as the absolute first trigger time. intervalSeconds 86400 gives
        // 86,400,000 ms, while 0 or less schedules a single alarm, and no sound name is passed.
        schedule(buildIntent(title, subTitle, message, data, null, false), dayTimeMillis, intervalSeconds * 1000L);
    }

    private static Intent buildIntent(String title, String subTitle, String message, String data, String soundName, boolean custom)
    {
        Context context = PZPlatform.getInstance().getActivity().getApplicationContext();
        Intent intent = new Intent(ACTION);
        // Setting the package sends the broadcast only to this app's receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra("package", context.getPackageName());
        // All display fields travel as extras of the alarm intent.
        intent.putExtra("data", data);
        intent.putExtra("title", title);
        intent.putExtra("sub_title", subTitle);
        intent.putExtra("message", message);
        intent.putExtra("soundName", soundName);
        intent.putExtra("custom", custom);
        return intent;
    }

    private static void schedule(Intent intent, long triggerAtMillis, long intervalMillis)
    {
        Context context = PZPlatform.getInstance().getActivity().getApplicationContext();
        // Starts PZNotificationService before any alarm is set.
        context.startService(new Intent(context, PZNotificationService.class));
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int requestCode = prefs.getInt(KEY_NEXT, 0);
        // Copied because a set returned by getStringSet must not be changed in place.
        Set<String> codes = new HashSet<>(prefs.getStringSet(KEY_CODES, new HashSet<String>()));
        codes.add(String.valueOf(requestCode));
        // Counter and set are saved together in one apply(), which writes asynchronously; e.g.
        // with next at 2, this alarm takes code 2, the set gains "2" and next becomes 3.
        prefs.edit().putInt(KEY_NEXT, requestCode + 1).putStringSet(KEY_CODES, codes).apply();

        // Extras are ignored when PendingIntents are matched, so a distinct request code per alarm
        // is what keeps alarms apart; with a shared code, FLAG_UPDATE_CURRENT would overwrite one
        // alarm's extras with another's.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (intervalMillis > 0)
        {
            // A repeating alarm keeps firing until it is cancelled.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, intervalMillis, pendingIntent);
        }
        else
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
        Logger.d("PZNotification scheduled requestCode=" + requestCode + ", at=" + triggerAtMillis + ", interval=" + intervalMillis);
    }

    public static void cancelAllNotifications()
    {
        Context context = PZPlatform.getInstance().getActivity().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Action, package and request code alone find each recorded PendingIntent, since matching
        // ignores extras.
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        for (String code : prefs.getStringSet(KEY_CODES, new HashSet<String>()))
        {
            // FLAG_NO_CREATE returns null instead of creating a PendingIntent when nothing
            // matches, e.g. for an alarm already cancelled.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(code), intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent != null)
            {
                alarmManager.cancel(pendingIntent);
                // Cancelling the PendingIntent as well removes it, so a later NO_CREATE lookup no
                // longer finds it.
                pendingIntent.cancel();
            }
        }
        // Clears the recorded codes but not the counter, so new codes keep rising.
        prefs.edit().remove(KEY_CODES).apply();
    }

    public static void clearAllNotifications(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes posted notifications only; scheduled alarms stay.
        notificationManager.cancelAll();
    }

    public static boolean isNotificationEnabled(Context context)
    {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static void openNotificationSetting(Activity activity)
    {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }

    public static void displayRemoteNotification(String message, String soundName, String data, Context context)
    {
        // Tapping opens the app's launch activity with data as an extra; when data is null no
        // extra is added.
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (notificationIntent != null && data != null)
        {
            notificationIntent.putExtra("data", data);
        }
        // Every remote notification uses request code 0, so FLAG_UPDATE_CURRENT gives all of them
        // the latest intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        createNotification(context, pendingIntent, title, null, message, soundName, false);
    }

    public static NotificationCompat.Builder getNotificationBuilder(Context context)
    {
        // Starts on the base channel; createNotification then sets the channel for its sound.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setAutoCancel(true);
    }

    public static void createNotification(Context context, PendingIntent pendingIntent, String title, String subTitle, String message, String soundName, Boolean custom)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = getNotificationBuilder(context).setContentIntent(pendingIntent);
        try
        {
            // A NameNotFoundException leaves the builder on the base channel id.
            builder.setChannelId(createChannelId(context, notificationManager, soundName));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        Uri sound = getSoundUri(context, soundName);
        // setSound applies below Android O; from O on, the channel's sound is used.
        if (sound != null)
        {
            builder.setSound(sound);
        }
        // custom is a boxed Boolean, so null counts as not custom.
        if (custom != null && custom)
        {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.pz_notification);
            views.setImageViewResource(R.id.icon, R.drawable.ic_stat_ic_notification);
            // setInt calls setBackgroundResource on the background view through RemoteViews.
            views.setInt(R.id.background, "setBackgroundResource", R.drawable.pz_notification_bg);
            views.setTextViewText(R.id.title, title);
            views.setTextViewText(R.id.message, message);
            builder.setCustomContentView(views);
        }
        else
        {
            builder.setContentTitle(title).setContentText(message);
            // The subtitle shows only when non-empty, and only in the standard layout.
            if (!TextUtils.isEmpty(subTitle))
            {
                builder.setSubText(subTitle);
            }
        }
        // The id comes from the text's hash, so a second notification with the same title,
        // subtitle and message replaces the first; a null subtitle joins as "null", e.g.
        // "Hi|null|Come back".
        notificationManager.notify((title + "|" + subTitle + "|" + message).hashCode(), builder.build());
    }

    public static String createChannelId(Context context, NotificationManager manager, String soundName) throws PackageManager.NameNotFoundException
    {
        Uri sound = getSoundUri(context, soundName);
        // One channel per sound, because Android fixes a channel's sound once it exists: soundName
        // "coin" with a matching raw resource gives "pz_notification_coin", while a missing
        // resource falls back to the base id.
        String channelId = sound == null ? CHANNEL_ID : CHANNEL_ID + "_" + soundName;
        // Channels exist only from API 26, and an existing channel is reused as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null)
        {
            PackageManager pm = context.getPackageManager();
            // The channel name users see is the app label; a failed lookup throws
            // NameNotFoundException to the caller.
            CharSequence name = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), 0));
            // IMPORTANCE_HIGH lets the notification make a sound and appear as a heads-up.
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            if (sound != null)
            {
                channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
            manager.createNotificationChannel(channel);
        }
        return channelId;
    }

    private static Uri getSoundUri(Context context, String soundName)
    {
        // getIdentifier returns 0 when no raw resource has that name; an empty or null name skips
        // the lookup.
        int soundId = TextUtils.isEmpty(soundName) ? 0 : context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
        return soundId == 0 ? null : Uri.parse("android.resource://" + context.getPackageName() + "/" + soundId);
    }
}
