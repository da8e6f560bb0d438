// Stand-in for the Facebook SDK's LoginManager: signs in through FacebookActivity started for a result.
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;
    private volatile Collection<String> requested = new ArrayList<>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    public void setDefaultAudience(DefaultAudience defaultAudience) {
        this.defaultAudience = defaultAudience;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(FacebookActivity.LOGIN_REQUEST, callback, this::signIn);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requested = new ArrayList<>(permissions);
        FacebookActivity.start(activity, FacebookActivity.request(activity, "login")
                .putExtra("permissions", TextUtils.join(",", permissions))
                .putExtra("loginBehavior", loginBehavior.name())
                .putExtra("defaultAudience", defaultAudience.name()), FacebookActivity.LOGIN_REQUEST);
    }

    /**
     * Only the current access token is cleared here; the SDK's logOut also clears the current
     * Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private LoginResult signIn(Bundle answer) {
        String id = answer.getString("id");
        if (TextUtils.isEmpty(id)) {
            throw new FacebookException("Login answer without a user id");
        }
        // Without a permissions list in the answer, public_profile and every requested permission
        // count as granted, rather than only what the user accepted in the SDK's dialog.
        Set<String> granted = new HashSet<>();
        if (answer.containsKey("permissions")) {
            granted.addAll(Arrays.asList(TextUtils.split(answer.getString("permissions"), ",")));
        } else {
            granted.add("public_profile");
            granted.addAll(requested);
        }
        String token = answer.getString("token", "EAA" + UUID.randomUUID().toString().replace("-", ""));
        AccessToken accessToken = new AccessToken(token, id, granted, new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)));
        FacebookActivity.USERS.put(id, answer);
        AccessToken.setCurrentAccessToken(accessToken);
        return new LoginResult(accessToken);
    }
}
