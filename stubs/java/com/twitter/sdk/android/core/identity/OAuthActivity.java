// Stand-in for Twitter Kit's OAuthActivity: the sign-in page, started for a result.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;

/**
 * Whoever answers the page finishes it with RESULT_OK and the signed-in user in these string extras
 * ({@code id} numeric and required; {@code token} and {@code secret} made up when absent),
 * or with RESULT_CANCELED when the person cancels.
 */
public class OAuthActivity extends Activity {
    public static final String EXTRA_CONSUMER_KEY = "consumer_key";
    public static final String EXTRA_USER_ID = "id";
    public static final String EXTRA_SCREEN_NAME = "name";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_TOKEN_SECRET = "secret";
}
