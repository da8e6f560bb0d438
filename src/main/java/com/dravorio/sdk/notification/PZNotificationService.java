/*
 * Keeps a receiver registered for the com.dravorio.local.notification.action broadcast while the
 * service is alive, and shows notifications for it much as PZNotificationReceiver does. The
 * difference is that it always targets this app's own launch activity. onCreate registers the
 * receiver and onDestroy unregisters it. onStartCommand briefly puts the service in the foreground
 * and returns START_STICKY, so the system recreates the service after killing it.
 */
package com.dravorio.sdk.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.utils.Logger;

public class PZNotificationService extends Service
{
    /**
     * The process id doubles as the foreground notification id.
     */
    private final int PID = android.os.Process.myPid();

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.d("PZNotificationService receiver onReceive !");

            // The foreground check comes first, so nothing is built while the app is visible.
            if(PZPlatform.getInstance().isAppInForeground())
            {
                Logger.d("isAppInForeground: " + PZPlatform.getInstance().isAppInForeground() +", don't show notification");
                return;
            }

            Bundle bundle = intent.getExtras();

            if (bundle != null)
            {
                // No package extra is read here; the target is always this app's own package.
                Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(getApplicationInfo().packageName);

                String data = (String) bundle.get("data");
                if(notificationIntent!=null && data != null)
                {
                    notificationIntent.putExtra("data", data);
                }
                // Uses the same counter as PZNotificationReceiver, so request codes stay distinct
                // across both paths.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, PZNotificationReceiver.REQUEST_CODE++, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                String title = (String) bundle.get("title");
                if (TextUtils.isEmpty(title))
                {
                    int labelRes = context.getApplicationInfo().labelRes;
                    if(labelRes == 0)
                    {
                        title = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
                    }
                    else if (labelRes > 0)
                    {
                        title = context.getString(labelRes);
                    }
                }
                PZNotification.createNotification(context, pendingIntent, title, (String) bundle.get("sub_title"), (String) bundle.get("message"), (String) bundle.get("soundName"), (Boolean)bundle.get("custom"));
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dravorio.local.notification.action");
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        NotificationCompat.Builder builder = PZNotification.getNotificationBuilder(this);

        // From Android 8.0 a notification needs a channel. A NameNotFoundException from channel
        // creation is only printed, and startForeground still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            try
            {
                PZNotification.createChannelId(this, notificationManager, null);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        // startForeground followed by stopForeground(true) leaves the foreground state right after
        // entering it and removes this notification.
        startForeground(PID, builder.build());

        stopForeground(true);
        stopForeground(false);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
    }

    @Override
    public IBinder onBind(Intent intent) { return null;}
}
