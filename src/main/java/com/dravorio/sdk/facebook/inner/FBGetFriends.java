/*
 * Fetches the signed-in user's friends from the Graph API and passes them to a listener as records
 * with id, name and avatar URL. The class does not extend FBBase but reads its static avatar size.
 * It checks the SDK's current token itself, reporting 41006 when there is no token and 41007 when
 * user_friends was not granted. The request runs asynchronously, and its callback reports 0 with
 * the list or 41005 with the Graph error message.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBGetFriends {

    /**
     * Each getFriends call overwrites this, so when calls overlap only the latest listener hears
     * of any result.
     */
    private PZFacebookHelper.FBFriendListener mFBFriendListener;

    private FBGetFriends() {

    }

    /**
     * INSTANCE is built when getInstance first loads this holder class, and JVM class
     * initialization makes that thread-safe without locking.
     */
    private static class FBGetFriendsHolder {
        private static FBGetFriends INSTANCE = new FBGetFriends();
    }

    public static FBGetFriends getInstance() {
        return FBGetFriendsHolder.INSTANCE;
    }

    public void getFriends(Activity activity, PZFacebookHelper.FBFriendListener fbFriendListener) {
        mFBFriendListener = fbFriendListener;
        pickFriends();
    }

    private void pickFriends() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            if (mFBFriendListener != null) {
                mFBFriendListener.onFriends(41006, "Facebook not connect !", null);
            }
            return;
        } else if (!accessToken.getPermissions().contains("user_friends")) {
            if (mFBFriendListener != null) {
                mFBFriendListener.onFriends(41007, "Facebook: Permission denied", null);
            }
            return;
        }
        GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, "me/friends", null);
        // With the default 50 by 50 this gives picture.width(50).height(50); the set's order is
        // unspecified, so the joined fields string may list it before or after name.
        String[] params = {"name", String.format(Locale.getDefault(), "picture.width(%d).height(%d)", FBBase.avatarWidth, FBBase.avatarHeight)};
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
            Log.d("pz_facebook", "pick friends=" + response.toString());
            if (response.getError() == null) {
                JSONObject jsonObject = response.getJSONObject();
                JSONArray friends = jsonObject.optJSONArray("data");
                // Stays null when the response has no data array, yet the listener still receives
                // code 0.
                List<PZFacebookHelper.FBFriendInfo> friendInfos = null;
                if (friends != null) {
                    friendInfos = new ArrayList<>();
                    for (int i = 0; i < friends.length(); i++) {
                        JSONObject object = (JSONObject) friends.opt(i);
                        try {
                            PZFacebookHelper.FBFriendInfo info = new PZFacebookHelper.FBFriendInfo();
                            info.setId(object.optString("id"));
                            info.setName(object.optString("name"));
                            // The picture value is parsed again from its string form; if the
                            // picture or its data object fails to parse, JSONException skips that
                            // entry and the other entries are kept.
                            JSONObject pictureObj = new JSONObject(object.optString("picture"));
                            info.setAvatar(new JSONObject(pictureObj.optString("data")).optString("url"));
                            friendInfos.add(info);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (mFBFriendListener != null) {
                    mFBFriendListener.onFriends(0, "Acquire friends successful !", friendInfos);
                }
            } else {
                Log.d("pz_facebook", "pickMe failed, error=" + response.getError());
                if (mFBFriendListener != null) {
                    mFBFriendListener.onFriends(41005, response.getError().getErrorMessage(), null);
                }
            }
        }
    };
}
