/*
 * Holds Facebook state in static fields shared by every subclass: whether the SDK is initialized,
 * the avatar size, the current token and the one CallbackManager. initialize must run before
 * acquireValidAccessToken. That method either reports an existing token at once or starts a
 * LoginManager login, and the login result reaches mFacebookCallback only after the host passes
 * its activity results to onActivityResult. Each outcome ends in the subclass's handleLoginFinish:
 * 0 on success, 41001 on error, 41002 on cancel and 41004 when the SDK is not initialized.
 */
package com.dravorio.sdk.facebook.inner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.security.MessageDigest;
import java.util.Arrays;

public abstract class FBBase {

    protected static final String TAG = "pz_facebook";
    /**
     * Per instance, unlike the static fields below, so each subclass singleton keeps the value
     * given to its own initialize call and is false until then.
     */
    boolean isNeedFriendsPermissions = false;
    static boolean initialized = false;
    /**
     * Size in pixels that FBLogin and FBGetFriends put into the Graph picture field; it stays 50
     * by 50 unless setAvatarSize changes it.
     */
    static int avatarWidth = 50;
    static int avatarHeight = 50;
    static AccessToken mAccessToken;
    static CallbackManager mCallbackManager;


    public void setAvatarSize(int width, int height) {
        avatarWidth = width;
        avatarHeight = height;
    }

    public synchronized void initialize(Context context, boolean isNeedFriends) {
        facebookHashKey(context);
        // Stored even when the SDK is already initialized, so calling initialize again can still
        // change whether this instance's logins ask for friends.
        this.isNeedFriendsPermissions = isNeedFriends;
        if (!initialized) {
            Log.d(TAG, "Execute init method. isNeedFriends=" + isNeedFriends);
            FacebookSdk.sdkInitialize(context.getApplicationContext());
            mCallbackManager = CallbackManager.Factory.create();
            mAccessToken = AccessToken.getCurrentAccessToken();
            initialized = true;
        } else {
            Log.w(TAG, "Facebook SDK already initialized. isNeedFriends=" + isNeedFriends);
        }
        // Checked outside the once-only guard, so a call after release, which stopped tracking but
        // left initialized true, restarts tracking without setting up the SDK again.
        if (!mAccessTokenTracker.isTracking()) {
            mAccessTokenTracker.startTracking();
        }
    }


    /**
     * The isNeedFriendsPermissions parameter shadows the field of the same name, so only the
     * caller's argument decides which permissions are checked and requested.
     */
    void acquireValidAccessToken(final Activity activity, boolean isNeedFriendsPermissions, boolean forceReLogin) {
        if (!initialized) {
            Log.d(TAG, "Call initialization first, then perform the operation.");
            handleLoginFinish(41004, "Facebook: missing init SDK", null);
            return;
        }
        mAccessToken = AccessToken.getCurrentAccessToken();
        if (mAccessToken != null && !forceReLogin) {
            Log.d(TAG, "Current mAccessToken=" + mAccessToken + ", permissions=" + mAccessToken.getPermissions());
            // Example: the existing token grants only public_profile and email, and friends are
            // needed, so the method recurses with forceReLogin true and takes the login branch
            // below, requesting user_friends and email.
            if (isNeedFriendsPermissions && !mAccessToken.getPermissions().contains("user_friends")) {
                acquireValidAccessToken(activity, true, true);
            } else {
                handleLoginFinish(0, "Facebook login successful !", mAccessToken);
            }
        } else {
            Log.d(TAG, "mAccessToken is null or force reLogin, execute logInWithReadPermissions method.");
            Log.d(TAG, "mActivity=" + activity);
            LoginManager loginManager = LoginManager.getInstance();
            loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
            loginManager.registerCallback(mCallbackManager, mFacebookCallback);
            if (isNeedFriendsPermissions) {
                loginManager.setDefaultAudience(DefaultAudience.FRIENDS);
                loginManager.logInWithReadPermissions(activity, Arrays.asList("user_friends", "email"));
            } else {
                loginManager.setDefaultAudience(DefaultAudience.ONLY_ME);
                loginManager.logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
            }
        }
    }



    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public synchronized void release() {
        if (mAccessTokenTracker != null) {
            mAccessTokenTracker.stopTracking();
        }
        LoginManager.getInstance().logOut();
        // initialized stays true, so a later initialize skips SDK setup and only restarts the
        // tracker.
        mAccessToken = null;
    }


    /**
     * Keeps the static mAccessToken equal to the SDK's current token while tracking is on;
     * initialize starts tracking and release stops it.
     */
    private AccessTokenTracker mAccessTokenTracker = new AccessTokenTracker() {
        @Override
        protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
            mAccessToken = currentAccessToken;
        }
    };


    private FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {
            mAccessToken = loginResult.getAccessToken();
            Log.d(TAG, "facebook login success.");
            handleLoginFinish(0, "Facebook login successful !", mAccessToken);
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "Facebook login cancel.");
            handleLoginFinish(41002, "Facebook login cancel.", null);
        }

        @Override
        public void onError(FacebookException error) {
            Log.d(TAG, "Facebook login error. error=" + error);
            handleLoginFinish(41001, "Facebook login failed. cause=" + error.getCause(), null);
        }
    };


    protected abstract void handleLoginFinish(int resultCode, String message, final AccessToken accessToken);


    @SuppressLint("PackageManagerGetSignatures")
    private void facebookHashKey(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                // "SHA" selects SHA-1; the digest of each signing certificate is Base64-encoded
                // and logged.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            // Any failure, from a missing package to an unavailable digest, is only logged, and
            // initialize carries on.
            Log.w(TAG, "Acquire facebook hash key failed !");
        }
    }
}
