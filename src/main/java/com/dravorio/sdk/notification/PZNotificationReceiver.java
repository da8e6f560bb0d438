/*
 * Shows a notification for a broadcast that carries notification extras, unless the app is in the
 * foreground. Tapping it launches the app named by the package extra and carries the data extra in
 * that launch intent, where PZNotificationWrapper reads it.
 */
package com.dravorio.sdk.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.utils.Logger;

public class PZNotificationReceiver extends BroadcastReceiver
{
    /**
     * Shared with PZNotificationService and incremented for each notification, so every
     * PendingIntent gets its own request code and FLAG_UPDATE_CURRENT does not overwrite an
     * earlier notification's extras.
     */
    static int REQUEST_CODE = 0;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.d("PZNotificationReceiver onReceive !");

        if(PZPlatform.getInstance().isAppInForeground())
        {
            Logger.d("isAppInForeground: " + PZPlatform.getInstance().isAppInForeground() +", don't show notification");
            return;
        }

        Bundle bundle = intent.getExtras();
        if(bundle != null)
        {
            String pkName = (String) bundle.get("package");
            PackageManager pm = context.getPackageManager();
            // Without a package name there is nothing to launch, so the broadcast is dropped.
            if(pkName==null || pkName.length()==0)
            {
                Logger.e("PZNotificationReceiver onReceive 'package' is empty, not show notification !");
                return;
            }

            // Returns null when the package has no launcher activity, and then data is not
            // attached.
            Intent notificationIntent = pm.getLaunchIntentForPackage(pkName);

            String data = (String) bundle.get("data");
            if(notificationIntent!=null && data != null)
            {
                notificationIntent.putExtra("data", data);
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE++, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String title = (String) bundle.get("title");
            // Title fallback: labelRes 0 means the label is not a resource, so the package
            // manager's label is used. A positive id is resolved with getString.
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
}
