/*
 * Fans each game milestone out to several analytics back ends: the real-time log poster, Adjust,
 * Facebook app events and Firebase. Facebook calls are made only when a Facebook app id is
 * configured. The methods read the current activity, the device install id and the current user
 * from platform singletons, so these must be set up before login or payment is traced. The
 * first-launch check also needs an activity to read its preferences.
 */
package com.dravorio.sdk.analyze;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsConstants;
import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.facebook.PZFacebookHelper;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.utils.PZChannelConfig;
import com.dravorio.sdk.utils.PZDevice;

public class Analyze {

    /**
     * Serves both as the preference key and as the Facebook and Firebase event name.
     */
    private static final String EVENT_KEY = "first_launch";
    private static final String EVENT_PREFS = "event_prefs";

    public static void traceLaunch() {
        //post the 'launch' event

        PZRealTimeData.getInstance().launchEvent(PZPlatform.getInstance().getExtendDeviceInfo());

        //check trace first_launch event
        Activity activity = PZPlatform.getInstance().getActivity();
        // The launch event above is posted even when there is no activity; only first-launch
        // reporting depends on one.
        if (activity != null) {
            // A missing key reads as true, so a fresh install reports first_launch. The flag is
            // cleared only after all three trackers are called, so a launch without an activity
            // records nothing and the next launch tries again.
            boolean isFirstLaunch = activity.getSharedPreferences(EVENT_PREFS, Context.MODE_PRIVATE).getBoolean(EVENT_KEY, true);
            if (isFirstLaunch) {
                PZAdjustHelper.getInstance().traceEvent(PZChannelConfig.getInstance().getFirstLaunchEventToken_ADJ(), null);
                if (!TextUtils.isEmpty(PZChannelConfig.getInstance().getFacebook_app_id())) {
                    PZFacebookHelper.getInstance().traceEvent(EVENT_KEY, null);
                }
                PZFirebaseHelper.getInstance(PZPlatform.getInstance().getActivity()).traceEvent(EVENT_KEY, null);
                activity.getSharedPreferences(EVENT_PREFS, Context.MODE_PRIVATE).edit().putBoolean(EVENT_KEY, false).apply();
            } else {
                Logger.d("Not first launch, only post rum event.");
            }
        } else {
            Logger.w("traceLaunch first_launch event Adjust/Facebook/Firebase failed.");
        }
    }

    public static void traceCompleteTutorial() {
        PZAdjustHelper.getInstance().traceEvent(PZChannelConfig.getInstance().getCompleteTutorialEventToken_ADJ(), null);
        if (!TextUtils.isEmpty(PZChannelConfig.getInstance().getFacebook_app_id())) {
            PZFacebookHelper.getInstance().traceEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, null);
        }

        PZFirebaseHelper.getInstance(PZPlatform.getInstance().getActivity()).traceEvent("complete_tutorial", null);
    }

    public static void traceLogin() {
        PZRealTimeData.getInstance().loginEvent();

        PZAdjustHelper.getInstance().traceEvent(PZChannelConfig.getInstance().getLoginEventToken_ADJ(), null);

        Bundle params = new Bundle();
        params.putString("device_id", PZDevice.getDeviceInstallId(PZPlatform.getInstance().getActivity()));
        // getCurrentUserInfo() is dereferenced directly, so a current user must exist before login
        // is traced.
        params.putString("fpid", PZAccount.getInstance().getCurrentUserInfo().getUserId());
        params.putString("client_uuid", PZAccount.getInstance().getCurrentUserInfo().getClientId());
        if (!TextUtils.isEmpty(PZChannelConfig.getInstance().getFacebook_app_id())) {
            PZFacebookHelper.getInstance().traceEvent("login", params);
        }
        // Firebase and Facebook get the same bundle of device id, user id and client id.
        PZFirebaseHelper.getInstance(PZPlatform.getInstance().getActivity()).traceEvent("login", params);
    }

    public static void traceNewUser() {
        PZRealTimeData.getInstance().newUserEvent();
    }

    public static void tracePayment(PZOrder order) {
        PZRealTimeData.getInstance().paymentEvent(order);

        // Passing the order makes Adjust attach the transaction id and revenue to the event.
        PZAdjustHelper.getInstance().traceEvent(PZChannelConfig.getInstance().getPaymentEventToken(), null, order);

        Bundle params = new Bundle();
        params.putString("transactionId", order.getTransactionId());
        if (!TextUtils.isEmpty(PZChannelConfig.getInstance().getFacebook_app_id())) {
            // Facebook gets the amount and currency as arguments, while the bundle holds only the
            // transaction id at this point. Revenue and currency are added afterwards for Firebase
            // only.
            PZFacebookHelper.getInstance().tracePurchase(order.getAmount(), order.getCurrency(), params);
        }

        params.putFloat("revenue", order.getAmount());
        params.putString("currency", order.getCurrency());
        PZFirebaseHelper.getInstance(PZPlatform.getInstance().getActivity()).traceEvent("payment", params);
    }

    public static void tracePurchaseDetail(String action, String reason) {
        // Forwards to the package-private RUM helper, which wraps action and reason in a
        // "purchasing" KPI event.
        PZRUMHelper.getInstance().tracePurchaseDetail(action, reason);
    }

}
