// Stand-in for the Facebook SDK's FacebookSdk: initialization with the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        System.out.println("Facebook SDK initialized for " + applicationContext.getPackageName());
    }
}
