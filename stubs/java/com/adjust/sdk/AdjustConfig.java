// Stand-in for the Adjust SDK's AdjustConfig: the app token and the environment.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

    public static final String ENVIRONMENT_SANDBOX = "sandbox";

    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final String appToken;

    private final String environment;

    /**
     * Unlike Adjust, keeps no context.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    @Override
    public String toString() {
        return appToken + " " + environment;
    }
}
