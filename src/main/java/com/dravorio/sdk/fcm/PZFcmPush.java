/*
 * Fetches the Firebase Cloud Messaging device token when Google Play services are available,
 * passes it to Adjust and hands it to a registered listener. The token lives in
 * PZFirebaseMessagingService's static deviceToken field, which both this class and the service
 * update. init reuses a cached token or requests one asynchronously, and getPushDeviceTokenMessage
 * reads the same field to build a JSON registration payload.
 */
package com.dravorio.sdk.fcm;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dravorio.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PZFcmPush
{
    private static PZFcmPush instance = null;

    /**
     * Package-private so PZFirebaseMessagingService can notify the same listener when the token is
     * refreshed.
     */
    PZPushDeviceTokenListener mPushDeviceTokenListener;

    public static PZFcmPush getInstance()
    {
        if (instance == null) {
            synchronized (PZFcmPush.class) {
                if (instance == null)
                    instance = new PZFcmPush();
            }
        }
        return instance;
    }

    private PZFcmPush()
    {
    }

    public void init(final Context context, PZPushDeviceTokenListener listener)
    {
        // Stored before any check, so the listener also hears later refreshes delivered through
        // onNewToken.
        mPushDeviceTokenListener = listener;

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result == ConnectionResult.SUCCESS)
        {
            // An empty value means no token has been seen in this process yet. A token already set
            // by onNewToken is reused without a new request.
            if(TextUtils.isEmpty(PZFirebaseMessagingService.deviceToken))
            {
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure or a null result the listener is not called and deviceToken
                        // stays as it was.
                        if (!task.isSuccessful()) {
                            Logger.w("getInstanceId failed, result="+task.getException());
                            return;
                        }

                        if(task.getResult() == null)
                            return;
                        PZFirebaseMessagingService.deviceToken = task.getResult().getToken();
                        Logger.d("deviceToken="+PZFirebaseMessagingService.deviceToken);

                        // Adjust gets the token before the listener, in the same order as the
                        // cached branch below.
                        Adjust.setPushToken(PZFirebaseMessagingService.deviceToken, context);

                        if (mPushDeviceTokenListener != null)
                        {
                            mPushDeviceTokenListener.onPushDeviceToken(PZFirebaseMessagingService.deviceToken);
                        }
                    }
                });
            }
            else
            {
                Adjust.setPushToken(PZFirebaseMessagingService.deviceToken, context);

                if (mPushDeviceTokenListener != null)
                {
                    mPushDeviceTokenListener.onPushDeviceToken(PZFirebaseMessagingService.deviceToken);
                }
            }
        }
        else
        {
            Logger.w("Device Google service not available !");
        }
    }

    /**
     * Wraps the current token in a fixed set of fields. Before any token arrives, device_token is
     * the empty string.
     */
    public String getPushDeviceTokenMessage()
    {
        JSONObject json = null;
        try
        {
            json = new JSONObject();
            json.put("channel_type", "aws");
            json.put("device_type", "phone");
            json.put("platform_type", "gcm");
            json.put("device_token", PZFirebaseMessagingService.deviceToken);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json.toString();
    }

    public interface PZPushDeviceTokenListener
    {
        void onPushDeviceToken(String deviceToken);
    }
}
