/*
 * Turns each incoming FCM data payload into a displayed notification and keeps the shared static
 * deviceToken current when Firebase issues a new token.
 */
package com.dravorio.sdk.fcm;

import com.adjust.sdk.Adjust;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dravorio.sdk.notification.PZNotification;
import com.dravorio.sdk.utils.Logger;

import java.util.Map;

import org.json.JSONObject;

public class PZFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * Token cache shared with PZFcmPush. It is empty until a token is obtained and overwritten on
     * each refresh.
     */
    public static String deviceToken = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);
        Logger.d("Message from="+remoteMessage.getFrom());

        Map<String, String> map = remoteMessage.getData();
        if(map != null)
        {
            try
            {
                // The whole data map is serialized to JSON and passed on as the notification data.
                // message and audio_file_name are also read out separately and arrive as null when
                // absent.
                JSONObject json = new JSONObject();
                for(String key : map.keySet())
                {
                    json.put(key, map.get(key));
                }
                PZNotification.displayRemoteNotification(map.get("message"),map.get("audio_file_name"),json.toString(),this);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        Logger.d("onNewToken deviceToken="+token);
        deviceToken = token;
        // Each refresh goes to Adjust and to PZFcmPush's listener, as PZFcmPush.init does for the
        // first token.
        Adjust.setPushToken(token, this);
        if (PZFcmPush.getInstance().mPushDeviceTokenListener != null)
        {
            PZFcmPush.getInstance().mPushDeviceTokenListener.onPushDeviceToken(token);
        }
    }
}
