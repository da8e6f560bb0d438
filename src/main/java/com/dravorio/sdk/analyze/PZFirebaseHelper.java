/*
 * Holds a single FirebaseAnalytics handle and logs events and the user id through it.
 */
package com.dravorio.sdk.analyze;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class PZFirebaseHelper {

    private FirebaseAnalytics mFirebaseAnalytics;

    private static PZFirebaseHelper _instance = null;

    private PZFirebaseHelper(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * The context is used only by the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static PZFirebaseHelper getInstance(Context context) {
        if (_instance == null) {
            synchronized (PZFirebaseHelper.class) {
                if (_instance == null) {
                    _instance = new PZFirebaseHelper(context);
                }
            }
        }
        return _instance;
    }

    public void setUserId(String userId) {
        mFirebaseAnalytics.setUserId(userId);
    }

    public void traceEvent(String event, Bundle extraParams) {
        // A null bundle is replaced by an empty one, so logEvent always receives parameters.
        if (extraParams == null) {
            extraParams = new Bundle();
        }
        try {
            mFirebaseAnalytics.logEvent(event, extraParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
