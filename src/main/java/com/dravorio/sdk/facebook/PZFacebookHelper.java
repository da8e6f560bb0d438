package com.dravorio.sdk.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dravorio.sdk.facebook.inner.FBGameRequest;
import com.dravorio.sdk.facebook.inner.FBGetFriends;
import com.dravorio.sdk.facebook.inner.FBLogin;
import com.dravorio.sdk.facebook.inner.FBShare;
import com.dravorio.sdk.utils.PZChannelConfig;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

/**
 * Facebook entry of the SDK: sign-in, sharing, friends, game requests and app events.
 */
public class PZFacebookHelper {

    /**
     * Application context, so the singleton never keeps an activity alive. It is null until init
     * runs, and the event and purchase methods pass it to AppEventsLogger as it stands.
     */
    private Context mContext;

    /**
     * Holder idiom: the instance is built when PZFacebookHelperHolder is first touched, and the
     * JVM's class initialisation makes that thread safe.
     */
    public static PZFacebookHelper getInstance() {
        return PZFacebookHelperHolder.INSTANCE;
    }

    private PZFacebookHelper() {
    }

    /**
     * Call once before any other method. FBLogin gets the caller's context as given. The
     * configured avatar size is applied only when both sides are positive, so zero or a negative
     * value leaves FBLogin's own size.
     */
    public void init(Context context, boolean needFriends) {
        mContext = context.getApplicationContext();
        FBLogin.getInstance().initialize(context, needFriends);
        PZChannelConfig config = PZChannelConfig.getInstance();
        if (config.getAvatarWidth() > 0 && config.getAvatarHeight() > 0) {
            setAvatarSize(config.getAvatarWidth(), config.getAvatarHeight());
        }
    }

    public void login(Activity activity, FBLoginListener listener) {
        FBLogin.getInstance().login(activity, listener);
    }

    public void acquireUserInfo(Activity activity, FBLoginListener listener) {
        FBLogin.getInstance().acquireUserInfo(activity, listener);
    }

    public boolean isConnected() {
        return FBLogin.getInstance().isConnected();
    }

    /**
     * Releases FBLogin's state only. Sharing, friends and game requests are not touched here.
     */
    public void logout() {
        FBLogin.getInstance().release();
    }

    /**
     * Must be forwarded from the host activity's onActivityResult, or the sign-in page's answer
     * never reaches FBLogin.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FBLogin.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void traceEvent(String eventName, Bundle parameters) {
        AppEventsLogger.newLogger(mContext).logEvent(eventName, parameters);
    }

    /**
     * Going through String.valueOf gives BigDecimal the float's short decimal text: 0.99f becomes
     * 0.99, not 0.9900000095367431640625. Currency.getInstance throws for null or for a code that
     * is not ISO 4217.
     */
    public void tracePurchase(float amount, String currency, Bundle parameters) {
        AppEventsLogger.newLogger(mContext).logPurchase(new BigDecimal(String.valueOf(amount)), Currency.getInstance(currency), parameters);
    }

    public void shareLink(Activity activity, String linkUrl, String quote, ShareLinkListener listener) {
        FBShare.getInstance().shareLink(activity, linkUrl, quote, listener);
    }

    public void sharePhoto(Activity activity, byte[] source, int total, String imageUrl, String caption, SharePhotoListener listener) {
        FBShare.getInstance().sharePhoto(activity, source, total, imageUrl, caption, listener);
    }

    public void setAvatarSize(int width, int height) {
        FBLogin.getInstance().setAvatarSize(width, height);
    }

    public void findFriends(Activity activity, FBFriendListener listener) {
        FBGetFriends.getInstance().getFriends(activity, listener);
    }

    public void gameInvite(Activity activity, String title, String message, FBGameRequestListener listener) {
        FBGameRequest.getInstance().invite(activity, title, message, listener);
    }

    public void gameRequest(Activity activity, String title, String message, String data, List<String> to, int filter, FBGameRequestListener listener) {
        FBGameRequest.getInstance().request(activity, title, message, data, to, filter, listener);
    }

    /**
     * Not final, so PZTestBase can swap in a fresh instance through reflection between tests.
     */
    private static class PZFacebookHelperHolder {
        private static PZFacebookHelper INSTANCE = new PZFacebookHelper();
    }

    public interface FBLoginListener {
        void onLoginFinish(int errorCode, String message, FBUserInfo fbUserInfo);
    }

    public interface FBFriendListener {
        void onFriends(int code, String message, List<FBFriendInfo> friends);
    }

    public interface FBGameRequestListener {
        void requestCallback(int code, String message);
    }

    public interface ShareLinkListener {
        void shareLinkCallback(int code, String message);
    }

    public interface SharePhotoListener {
        void sharePhotoCallback(int code, String message);
    }

    /**
     * Plain data holder filled by the sign-in flow. Any field may be null if it was never set.
     */
    public static class FBUserInfo {
        private String id;
        private String name;
        private String email;
        private String avatar;
        private String token;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    public static class FBFriendInfo {
        private String id;
        private String name;
        private String avatar;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }
    }
}
