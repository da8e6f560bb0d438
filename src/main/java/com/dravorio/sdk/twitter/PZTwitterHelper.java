package com.dravorio.sdk.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dravorio.sdk.base.ActivityLifecycleAdapter;
import com.dravorio.sdk.base.BaseAppLifecycle;
import com.dravorio.sdk.common.AuthCallback;
import com.dravorio.sdk.common.SocialUser;
import com.dravorio.sdk.utils.Logger;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

/**
 * Twitter sign-in; the sign-in page answers through the activity's onActivityResult.
 */
public class PZTwitterHelper extends ActivityLifecycleAdapter {

    /**
     * Created lazily by getInstance. PZTestBase sets it back to null between tests.
     */
    private static PZTwitterHelper _instance = null;
    private TwitterAuthClient mAuthClient;
    private TwitterSession mSession;
    private String mEmail;
    private boolean mCanceled;

    public static PZTwitterHelper getInstance() {
        if (_instance == null) {
            synchronized (PZTwitterHelper.class) {
                if (_instance == null) {
                    _instance = new PZTwitterHelper();
                }
            }
        }
        return _instance;
    }

    private PZTwitterHelper() {
    }

    /**
     * Must run before acquireUserInfo, since mAuthClient is null until then. The lifecycle
     * registration is what routes onActivityResult to this object.
     */
    public void init(Context context, String consumerKey, String consumerSecret) {
        mAuthClient = new TwitterAuthClient(new TwitterAuthConfig(consumerKey, consumerSecret));
        BaseAppLifecycle.addActivityLifecycle(this);
    }

    public void acquireUserInfo(Activity activity, final AuthCallback callback) {
        // A cached session answers at once without opening the sign-in page. Callers must call
        // logout first to force a fresh sign-in.
        if (mSession != null) {
            callback.onSuccess(toSocialUser());
            return;
        }
        // Cleared before every attempt, so a cancel left from an earlier attempt cannot turn a
        // later error into onCancel.
        mCanceled = false;
        mAuthClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                final TwitterSession session = result.data;
                // Email is asked for only after sign-in succeeds. A refusal still signs in, with a
                // null email.
                mAuthClient.requestEmail(session, new Callback<String>() {
                    @Override
                    public void success(Result<String> email) {
                        signedIn(session, email.data, callback);
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        Logger.w("Twitter email not granted: " + exception.getMessage());
                        signedIn(session, null, callback);
                    }
                });
            }

            @Override
            public void failure(TwitterException exception) {
                // onActivityResult sets mCanceled before the client turns the result into this
                // failure, so a closed sign-in page reads as a cancel.
                if (mCanceled) {
                    callback.onCancel();
                } else {
                    callback.onError(exception);
                }
            }
        });
    }

    private void signedIn(TwitterSession session, String email, AuthCallback callback) {
        mSession = session;
        mEmail = email;
        callback.onSuccess(toSocialUser());
    }

    /**
     * Needs mSession to be non-null. It is only called after a session is stored or found.
     */
    private SocialUser toSocialUser() {
        SocialUser user = new SocialUser();
        user.userId = String.valueOf(mSession.getUserId());
        user.username = mSession.getUserName();
        user.email = mEmail;
        user.accessToken = mSession.getAuthToken().token;
        user.tokenSecret = mSession.getAuthToken().secret;
        return user;
    }

    /**
     * Forgets the local session and email only. No call is made to Twitter.
     */
    public void logout() {
        mSession = null;
        mEmail = null;
    }

    public boolean isConnected() {
        return mSession != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mAuthClient != null && requestCode == mAuthClient.getRequestCode()) {
            // The flag must be set before forwarding, because forwarding is what fires the failure
            // callback that reads it.
            mCanceled = resultCode == Activity.RESULT_CANCELED;
            mAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }
}
