/*
 * Singleton that logs the user in through FBBase and then fetches the signed-in account's name,
 * email and sized avatar from the Graph API. login and acquireUserInfo both store the listener and
 * end in pickMe once a token is available. pickMe's callback delivers an FBUserInfo with code 0,
 * or null with 41003. Login failures from FBBase go straight to the listener with their own codes.
 */
package com.dravorio.sdk.facebook.inner;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.dravorio.sdk.facebook.PZFacebookHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class FBLogin extends FBBase {

    /**
     * Each login or acquireUserInfo call overwrites this, and the latest listener receives the
     * result.
     */
    private PZFacebookHelper.FBLoginListener mFBLoginListener;

    private FBLogin() {

    }

    private static class FBSignInHolder {
        private static FBLogin INSTANCE = new FBLogin();
    }

    public static FBLogin getInstance() {
        return FBSignInHolder.INSTANCE;
    }


    public void login(Activity activity, PZFacebookHelper.FBLoginListener fbLoginListener) {
        mFBLoginListener = fbLoginListener;
        // forceReLogin is false, so an existing token is reused unless friends are required and
        // user_friends is missing.
        super.acquireValidAccessToken(activity, isNeedFriendsPermissions, false);
    }

    public void acquireUserInfo(Activity activity, PZFacebookHelper.FBLoginListener fbLoginListener) {
        mFBLoginListener = fbLoginListener;
        // A valid, unexpired token skips login; pickMe then uses the static mAccessToken, which
        // the tracker started in initialize keeps in step with the SDK's token.
        if (isConnected()) {
            pickMe();
        } else {
            super.acquireValidAccessToken(activity, isNeedFriendsPermissions, false);
        }
    }


    @Override
    protected void handleLoginFinish(int resultCode, String message, AccessToken accessToken) {
        if (resultCode == 0 && accessToken != null) {
            // mAccessToken is the token passed in here, because FBBase stores it before calling
            // this method on both success paths.
            Log.d("pz_facebook", "login permissions=" + mAccessToken.getPermissions());
            pickMe();
        } else {
            if (mFBLoginListener != null) {
                mFBLoginListener.onLoginFinish(resultCode, message, null);
            }
        }
    }


    private void pickMe() {
        GraphRequest request = GraphRequest.newGraphPathRequest(mAccessToken, "me", null);
        String[] params = new String[]{"name", "email", String.format(Locale.getDefault(), "picture.width(%d).height(%d)", avatarWidth, avatarHeight)};
        Set<String> fields = new HashSet<>(Arrays.asList(params));
        Bundle parameters = request.getParameters();
        parameters.putString("fields", TextUtils.join(",", fields));
        request.setParameters(parameters);
        request.setCallback(requestCallback);
        GraphRequestBatch batch = new GraphRequestBatch(request);
        GraphRequest.executeBatchAsync(batch);
    }

    private GraphRequest.Callback requestCallback = new GraphRequest.Callback() {
        @Override
        public void onCompleted(GraphResponse response) {
            Log.d("pz_facebook", "pickMe GraphResponse=" + response);
            if (response.getError() == null) {
                try {
                    JSONObject jsonObject = response.getJSONObject();
                    String name = jsonObject.optString("name");
                    String email = jsonObject.optString("email");
                    JSONObject picture = new JSONObject(jsonObject.optString("picture"));
                    String avatar = new JSONObject(picture.optString("data")).optString("url");

                    if (mFBLoginListener != null) {
                        PZFacebookHelper.FBUserInfo userInfo = new PZFacebookHelper.FBUserInfo();
                        // The id and token string come from the access token, not from the Graph
                        // response.
                        userInfo.setId(mAccessToken.getUserId());
                        userInfo.setName(name);
                        userInfo.setEmail(email);
                        userInfo.setAvatar(avatar);
                        userInfo.setToken(mAccessToken.getToken());
                        mFBLoginListener.onLoginFinish(0, "Facebook login successful !", userInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mFBLoginListener != null) {
                        mFBLoginListener.onLoginFinish(41003, "Facebook: get user data error.", null);
                    }
                }
            } else {
                Log.d("pz_facebook", "pickMe failed, error=" + response.getError());
                if (mFBLoginListener != null) {
                    mFBLoginListener.onLoginFinish(41003, "Facebook: get user data error.", null);
                }
            }
        }
    };

    public boolean isConnected() {
        // An expired token counts as not connected, so acquireUserInfo sends that user through
        // login again.
        return (AccessToken.getCurrentAccessToken() != null) && (!AccessToken.getCurrentAccessToken().isExpired());
    }
}
