/*
 * Configures the Adjust SDK at application start and sends events tagged with the device install
 * id, the current user id and the client id. onAppCreate must run first. It chooses the sandbox or
 * production environment and registers lifecycle callbacks that forward each activity's resume and
 * pause to Adjust. traceEvent builds one AdjustEvent per call, adding the caller's parameters and,
 * for purchases, the order's transaction id and revenue.
 */
package com.dravorio.sdk.analyze;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.utils.PZChannelConfig;
import com.dravorio.sdk.utils.PZDevice;

import java.util.Map;

public class PZAdjustHelper {

    private static PZAdjustHelper _instance = null;

    private PZAdjustHelper() {
    }

    public static PZAdjustHelper getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two racing threads from each building an instance.
        if (_instance == null) {
            synchronized (PZAdjustHelper.class) {
                if (_instance == null) {
                    _instance = new PZAdjustHelper();
                }
            }
        }
        return _instance;
    }

    public void onAppCreate(Application application, boolean isDebug) {
        AdjustConfig config;
        // When isDebug is true, events go to the Adjust sandbox environment; otherwise they go to
        // production. The app token comes from channel config in both cases.
        if (isDebug) {
            config = new AdjustConfig(application, PZChannelConfig.getInstance().getAppToken_ADJ(), AdjustConfig.ENVIRONMENT_SANDBOX);
        } else {
            config = new AdjustConfig(application, PZChannelConfig.getInstance().getAppToken_ADJ(), AdjustConfig.ENVIRONMENT_PRODUCTION);
        }

        Adjust.onCreate(config);
        application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    /**
     * Overload for events that carry no revenue; it passes a null order.
     */
    public void traceEvent(String eventToken, Map<String, Object> extraParams) {
        traceEvent(eventToken, extraParams, null);
    }

    public void traceEvent(String eventToken, Map<String, Object> extraParams, PZOrder order) {
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);

        adjustEvent.addCallbackParameter("device_id", PZDevice.getDeviceInstallId(PZPlatform.getInstance().getActivity()));
        // getCurrentUserInfo() is dereferenced directly, so every event needs a current user.
        adjustEvent.addCallbackParameter("fpid", PZAccount.getInstance().getCurrentUserInfo().getUserId());
        adjustEvent.addCallbackParameter("client_uuid", PZAccount.getInstance().getCurrentUserInfo().getClientId());
        if (extraParams != null) {
            for (String key : extraParams.keySet()) {
                // Each value is cast to String, so extraParams must hold only String values or a
                // ClassCastException is thrown.
                adjustEvent.addCallbackParameter(key, (String) extraParams.get(key));
            }
        }

        // Without an order, the event carries neither an order id nor revenue.
        if (order != null) {
            adjustEvent.setOrderId(order.getTransactionId());
            adjustEvent.setRevenue(order.getAmount(), order.getCurrency());
        }

        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Only onActivityResumed and onActivityPaused do anything; the other callbacks are empty.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

    }

}
