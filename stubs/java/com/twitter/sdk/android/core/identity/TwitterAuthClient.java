// Stand-in for Twitter Kit's TwitterAuthClient: sign-in through OAuthActivity, answered in onActivityResult.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TwitterAuthClient {

    private final TwitterAuthConfig authConfig;
    private final Map<Long, String> emails = new HashMap<>();
    private Callback<TwitterSession> pending;

    public TwitterAuthClient(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    public int getRequestCode() {
        return authConfig.getRequestCode();
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        pending = callback;
        // Always opens OAuthActivity; the SDK first tries sign-on through the installed Twitter
        // app, then the web OAuth flow.
        Intent intent = new Intent(activity, OAuthActivity.class);
        intent.putExtra(OAuthActivity.EXTRA_CONSUMER_KEY, authConfig.getConsumerKey());
        activity.startActivityForResult(intent, getRequestCode());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != getRequestCode() || pending == null) {
            return;
        }
        Callback<TwitterSession> callback = pending;
        pending = null;
        String id = data == null ? null : data.getStringExtra(OAuthActivity.EXTRA_USER_ID);
        if (resultCode == Activity.RESULT_OK && id != null && id.matches("\\d+")) {
            TwitterSession session = new TwitterSession(new TwitterAuthToken(extra(data, OAuthActivity.EXTRA_TOKEN),
                    extra(data, OAuthActivity.EXTRA_TOKEN_SECRET)), Long.parseLong(id), data.getStringExtra(OAuthActivity.EXTRA_SCREEN_NAME));
            emails.put(session.getUserId(), data.getStringExtra(OAuthActivity.EXTRA_EMAIL));
            callback.success(new Result<>(session));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
        } else {
            callback.failure(new TwitterException("Authorize failed."));
        }
    }

    private static String extra(Intent data, String name) {
        String value = data.getStringExtra(name);
        return value != null ? value : UUID.randomUUID().toString().replace("-", "");
    }

    /** Answers the email the user shared when signing in. */
    public void requestEmail(TwitterSession session, Callback<String> callback) {
        // Answered from the email this client saw at sign-in, so another client fails; the SDK
        // asks the Twitter API instead.
        String email = emails.get(session.getUserId());
        if (email != null) {
            callback.success(new Result<>(email));
        } else {
            callback.failure(new TwitterException("Your application may not have access to email addresses or the request to the API failed."));
        }
    }
}
