package com.dravorio.sdk;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.widget.Toast;

import com.dravorio.sdk.account.AccountConfig;
import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.account.PZType;
import com.dravorio.sdk.account.PZUserInfo;
import com.dravorio.sdk.aihelp.PZAIHelp;
import com.dravorio.sdk.analyze.Analyze;
import com.dravorio.sdk.analyze.PZAdjustHelper;
import com.dravorio.sdk.analyze.PZFirebaseHelper;
import com.dravorio.sdk.base.BaseAppLifecycle;
import com.dravorio.sdk.facebook.PZFacebookHelper;
import com.dravorio.sdk.fcm.PZFcmPush;
import com.dravorio.sdk.notification.PZNotification;
import com.dravorio.sdk.notification.PZNotificationWrapper;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.payment.google.PZGooglePlayIAP;
import com.dravorio.sdk.twitter.PZTwitterHelper;
import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.utils.PZAppData;
import com.dravorio.sdk.utils.PZChannelConfig;
import com.dravorio.sdk.utils.PZDevice;
import com.dravorio.sdk.utils.PZUtils;
import com.dravorio.sdk.webview.PZWebViewHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide SDK entry point. It holds the config, game info, player and listener, and forwards
 * each call to the account, payment, push, analytics or social helper, passing the mActivity kept
 * by BaseAppLifecycle.
 */
public class PZPlatform extends BaseAppLifecycle {

    private Map<String, Object> mExtendDeviceInfo;//设置设备信息

    private PZConfig mConfig;

    private PZGameInfo mGameInfo;

    private PZPlayer mPlayer;

    private PZSDKListener mSDKListener;

    private PZPlatform() {
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance() call, and JVM class
     * initialization makes that creation thread-safe without locking.
     */
    private static final class PZPlatformHolder {
        private static PZPlatform INSTANCE = new PZPlatform();
    }

    public static final PZPlatform getInstance() {
        return PZPlatformHolder.INSTANCE;
    }

    /**
     * get Activity
     *
     * @return
     */
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * get PZ Config
     *
     * @return
     */
    public PZConfig getConfig() {
        // Lazily creates an empty config so callers get a non-null object before init(). init()
        // replaces it with a new one, so references taken earlier go stale.
        if (mConfig == null) {
            mConfig = new PZConfig();
        }
        return mConfig;
    }

    /**
     * get game info
     *
     * @return
     */
    public PZGameInfo getGameInfo() {
        // An empty PZGameInfo is created on first access. setGameInfo() replaces this object
        // rather than updating it.
        if (mGameInfo == null) {
            mGameInfo = new PZGameInfo();
        }
        return mGameInfo;
    }

    /**
     * get player
     *
     * @return
     */
    public PZPlayer getPlayer() {
        // Before enterGame() this returns a new empty PZPlayer on every call. That object is never
        // stored, so changes made to it are lost.
        return mPlayer != null ? mPlayer : new PZPlayer();
    }

    /**
     * init PZSDK
     *
     * @param listener you must implement PZSDKListener#onSDKInitFinish and override other methods
     */
    public void init(PZSDKListener listener) {
        // Always builds a fresh config from PZChannelConfig, discarding any values set earlier on
        // the object from getConfig().
        mConfig = new PZConfig();
        mConfig.setDebug(PZChannelConfig.getInstance().isDebug());
        mConfig.setGameId(PZChannelConfig.getInstance().getGameId());
        mConfig.setGameSecret(PZChannelConfig.getInstance().getGameSecret());
        mConfig.setOfflineEnable(PZChannelConfig.getInstance().isOfflineEnable());
        mConfig.setCallbackId(PZChannelConfig.getInstance().getCallbackId());
        this.mSDKListener = listener;
        Logger.d("Puzzle SDK Version >>>>>>" + getSDKVersion() + ", isSandbox=" + mConfig.isDebug());
        // initialize() waits for the advertising id. When none is cached it runs only from the
        // callback, so account setup starts after the id is fetched. The value passed to the
        // callback is not used; it only signals completion.
        if (TextUtils.isEmpty(PZDevice.getGooglePlayAdId(mActivity))) {
            PZDevice.initializeGooglePlayAdId(mActivity, new PZDevice.OnGooglePlayAdIdListener() {
                @Override
                public void onGooglePlayAdId(String s) {
                    initialize();
                }
            });
        } else {
            initialize();
        }
    }

    //初始化SDK
    private void initialize() {
        //初始化账号SDK
        AccountConfig config = new AccountConfig();
        // The account config copies values from mConfig, so init() must have filled mConfig first.
        // This is why initialize() is private and reached only through init().
        config.setGameId(mConfig.getGameId());
        config.setGameSecret(mConfig.getGameSecret());
        config.setOfflineEnable(mConfig.isOfflineEnable());
        config.setDebug(mConfig.isDebug());
        config.setNeedFriends(PZChannelConfig.getInstance().isFriendsEnable());
        PZAccount.getInstance().init(mActivity, config, mSDKListener);
        // getIdentifier() returns 0 when the app has no "google_app_id" string resource, so FCM
        // push is started only when that resource exists.
        if (mActivity.getResources().getIdentifier("google_app_id", "string", mActivity.getPackageName()) != 0) {
            PZFcmPush.getInstance().init(mActivity, mSDKListener);//初始化FCM
        }

        PZNotificationWrapper.getInstance().setNotificationListener(mSDKListener);//设置通知监听

        PZAIHelp.getInstance().init(mActivity, PZChannelConfig.getInstance().getAppKey_EC(), PZChannelConfig.getInstance().getDomain_EC(), PZChannelConfig.getInstance().getAppId_EC());//客服配置

        if (mConfig.isDebug()) {
            // A Toast must be shown from a Looper thread. Posting to the UI thread keeps this
            // working whichever thread the advertising-id callback uses.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, String.format("The app run %s environment !", "sandbox"), Toast.LENGTH_LONG).show();
                }
            });
        }
        // The launch event is traced last, after every helper above has been set up.
        Analyze.traceLaunch();//launch event
    }

    /**
     * 扩展设备信息
     *
     * @param extendDeviceInfo <String, Object>,key&value must not null
     */
    public void setExtendDeviceAttrs(Map<String, Object> extendDeviceInfo) {
        // Stored by reference, not copied, so later changes the caller makes to the map are
        // visible here.
        this.mExtendDeviceInfo = extendDeviceInfo;
    }

    /**
     * 获取扩展设备信息
     */
    public Map<String, Object> getExtendDeviceInfo() {
        // With nothing set, this returns a new empty map each time, and writes to it are not kept.
        return mExtendDeviceInfo != null ? mExtendDeviceInfo : new HashMap<String, Object>();
    }

    /**
     * 查询三方账号是否已绑定puzzle账号
     *
     * @param accountType accountType
     */
    public boolean isBound(int accountType) {
        return PZAccount.getInstance().isBound(accountType);
    }

    /**
     * Login
     *
     * @param accountType accountType
     */
    public void login(int accountType) {
        PZAccount.getInstance().login(mActivity, accountType);
    }

    /**
     * 重置当前账号，清空账号数据，不在重新登陆
     */
    public void resetAccount() {
        PZAccount.getInstance().resetAccount(mActivity);
    }

    /**
     * Reset the current account and log in using a new account
     *
     * @param accountType accountType
     * @param autoLogin   autoLogin:true for directly using new account to login
     *                    false for no login so that you can display an interface for user choose account type to login
     */
    public void switchAccount(int accountType, boolean autoLogin) {
        PZAccount.getInstance().switchAccount(mActivity, accountType, autoLogin);
    }

    /**
     * login with a new account:<p> login unbound:bind the current account to a new account and overwrite this account if the new account already bound.</p>
     * <p> login bound : If the new account is bound, directly login, otherwise bind the current account and login.</p>
     *
     * @param accountType accountType
     * @param autoLogin   autoLogin
     */
    public void bindAccount(int accountType, boolean autoLogin) {
        PZAccount.getInstance().bindAccount(mActivity, accountType, autoLogin);
    }

    /**
     * Update the binding relationship of current account, it will cover original existing relationship.
     *
     * @param accountType accountType
     */
    public void updateBind(int accountType) {
        PZAccount.getInstance().updateBind(mActivity, accountType);
    }

    /**
     * Only reset the account from PZSDK
     */
    public void resetAccount(String gameId) {
        PZAccount.getInstance().resetAccount(mActivity, gameId);
    }

    /**
     * 解绑关系
     *
     * @param accountType accountType
     */
    @Deprecated
    public void unbindAccount(int accountType) {
        PZAccount.getInstance().unbindAccount(mActivity, accountType);
    }

    /**
     * Get the user if you are offline
     *
     * @return user sdk's offline account model
     */
    public PZUserInfo getOfflineUser() {
        return PZAccount.getInstance().getOfflineUser(mActivity);
    }

    /**
     * Enter game
     *
     * @param player
     */
    public void enterGame(PZPlayer player) {
        // player must be non-null because its fields are read immediately. Billing is set up here
        // with mConfig from init(), so pay() and localizedProducts() depend on enterGame() having
        // run first.
        this.mPlayer = player;
        // update Player info
        PZAIHelp.getInstance().setPlayerInfo(mPlayer.getPlayerId(), mPlayer.getPlayerName(), mPlayer.getServerId());
        // init Purchase
        PZGooglePlayIAP.getInstance().initGooglePlay(mActivity, mConfig.isDebug(), mSDKListener);
    }

    /**
     * 本地化商品信息,在enterGame之后执行
     *
     * @param ids productIds
     */
    public void localizedProducts(List<String> ids) {
        PZGooglePlayIAP.getInstance().localizedProducts(ids);
    }

    //-----------------------------------------------------------------------IAP
    /**
     * 支付
     */
    public void pay(Activity activity, final PZProduct product) {
        // When no account is logged in, a login is started and this purchase is dropped. The
        // caller must call pay() again after login.
        if (!PZAccount.getInstance().isLogin()) {
            PZAccount.getInstance().login(mActivity, 0);
            return;
        }
        //Pay
        PZGooglePlayIAP.getInstance().pay(activity, product);
    }

    /**
     * 在activity的onDestroy里调用
     */
    @Override
    public void onDestroy(Activity activity) {
        // Billing is disposed after the base lifecycle handling.
        super.onDestroy(activity);
        PZGooglePlayIAP.getInstance().dispose();
    }

    /****************************  WebView  *****************************/
    public void showWebView(String url, PZWebViewHelper.WebViewListener listener) {
        PZWebViewHelper.getInstance().showWebView(mActivity, url, listener);
    }

    /****************************  Utility(Analyze,AI...)  *****************************/
    public void setGameInfo(PZGameInfo gameInfo) {
        this.mGameInfo = gameInfo;
        // gameInfo must be non-null because its language is passed straight to customer support.
        PZAIHelp.getInstance().setLanguage(mGameInfo.getGameLanguage());
    }

    //广告监控的事件
    public void traceADJEvent(String eventToken, Map<String, Object> extraParams) {
        PZAdjustHelper.getInstance().traceEvent(eventToken, extraParams);
    }

    //Facebook事件
    public void traceFBEvent(String eventToken, Bundle parameters) {
        // Facebook events are skipped entirely when no Facebook app id is configured.
        if (!TextUtils.isEmpty(PZChannelConfig.getInstance().getFacebook_app_id())) {
            PZFacebookHelper.getInstance().traceEvent(eventToken, parameters);
        }
    }

    public void traceFIREvent(String eventToken, Bundle parameters) {
        PZFirebaseHelper.getInstance(mActivity).traceEvent(eventToken, parameters);
    }

    public Map<String, Object> getBIAttrs() {
        Map<String, Object> map = new HashMap<>();
        // KPI attributes go in first, so a RUM attribute with the same key overwrites the KPI
        // value.
        map.putAll(PZAppData.getInstance().getKPIAttrs());
        map.putAll(PZAppData.getInstance().getRUMAttrs());
        return map;
    }

    //Tutorial Completion
    public void traceCompleteTutorial() {
        Analyze.traceCompleteTutorial();
    }

    //客服问答
    public void showFAQs() {
        PZAIHelp.getInstance().showFAQs();
    }

    //通知
    public void displayLocalNotification(String title, String message, String data, String soundName, int delaySeconds) {
        // The overload without a subtitle passes an empty one.
        displayLocalNotification(title, "", message, data, soundName, delaySeconds);
    }

    public void displayLocalNotification(String title, String subTitle, String message, String data, String soundName, int delaySeconds) {
        PZNotification.displayLocalNotification(title, subTitle, message, data, soundName, delaySeconds, false);
    }

    public void displayLocalCustomNotification(String title, String message, String data, String soundName, int delaySeconds) {
        PZNotification.displayLocalCustomNotification(title, message, data, soundName, delaySeconds);
    }

    public void displayLocalRepeatNotification(String title, String subTitle, String message, String data, int intervalSeconds, long dayTimeMillis) {
        PZNotification.displayLocalRepeatNotification(title, subTitle, message, data, intervalSeconds, dayTimeMillis);
    }

    public void clearAllNotifications() {
        // Uses the same activity as mActivity, read through the singleton.
        PZNotification.clearAllNotifications(PZPlatform.getInstance().getActivity());
    }

    public void cancelAllNotifications() {
        PZNotification.cancelAllNotifications();
    }

    public boolean isNotificationEnabled() {
        return PZNotification.isNotificationEnabled(mActivity);
    }

    /**
     * Call only on API 26 (Android O) or later.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void openNotificationSetting() {
        PZNotification.openNotificationSetting(mActivity);
    }

    public String getPushDeviceTokenMessage() {
        return PZFcmPush.getInstance().getPushDeviceTokenMessage();
    }

    /**
     * 判断三方账号是否已登录
     * 注意：只兼容facebook(10)，twitter(15)
     *
     * @param sns sns account type
     * @return true-已登录，false-未登录
     */
    public boolean isConnected(int sns) {
        // Any other type returns false. Twitter also returns false when PZUtils reports it
        // unsupported.
        switch (sns) {
            case PZType.TYPE_FACEBOOK:
                return PZFacebookHelper.getInstance().isConnected();
            case PZType.TYPE_TWITTER:
                if (PZUtils.isTwitterSupported()) {
                    return PZTwitterHelper.getInstance().isConnected();
                }
                break;
        }
        return false;
    }

    /**
     * 解除三方登录
     * 注意：只兼容facebook(10)，twitter(15)
     *
     * @param sns sns account type
     */
    public void disconnect(int sns) {
        // Other account types are ignored without any callback. Twitter logout is skipped when it
        // is unsupported.
        switch (sns) {
            case PZType.TYPE_FACEBOOK:
                PZFacebookHelper.getInstance().logout();
                break;
            case PZType.TYPE_TWITTER:
                if (PZUtils.isTwitterSupported()) {
                    PZTwitterHelper.getInstance().logout();
                }
                break;
        }
    }

    /**
     * Share link to Facebook
     *
     * @param link     http/https
     * @param quote    title of link
     * @param listener
     */
    public void shareLink(final String link, final String quote, final PZFacebookHelper.ShareLinkListener listener) {
        PZFacebookHelper.getInstance().shareLink(mActivity, link, quote, listener);
    }

    /**
     * Share picture to Facebook
     *
     * @param source       the artwork
     * @param source_total the total byte length of the artwork
     * @param imageUrl     the picture's URL, when no artwork is given
     * @param caption      picture's description
     * @param listener
     */
    public void sharePhoto(final byte[] source, final int source_total, final String imageUrl, final String caption, final PZFacebookHelper
            .SharePhotoListener listener) {
        PZFacebookHelper.getInstance().sharePhoto(mActivity, source, source_total, imageUrl, caption, listener);
    }

    /**
     * set Avatar size
     *
     * @param width  avatar width
     * @param height avatar height
     */
    public void setAvatarSize(int width, int height) {
        PZFacebookHelper.getInstance().setAvatarSize(width, height);
    }

    /**
     * get Facebook friends
     *
     * @param friendListener
     */
    public void friends(final PZFacebookHelper.FBFriendListener friendListener) {
        PZFacebookHelper.getInstance().findFriends(mActivity, friendListener);
    }

    /**
     * game invite
     *
     * @param title
     * @param message
     * @param gameRequestListener
     */
    public void invite(final String title, final String message, final PZFacebookHelper.FBGameRequestListener gameRequestListener) {
        PZFacebookHelper.getInstance().gameInvite(mActivity, title, message, gameRequestListener);
    }

    /**
     * game request
     *
     * @param title
     * @param message
     * @param data
     * @param recipientIds
     * @param filterType
     * @param gameRequestListener
     */
    public void request(final String title, final String message, final String data, final List<String> recipientIds, final int filterType, final PZFacebookHelper.FBGameRequestListener gameRequestListener) {
        PZFacebookHelper.getInstance().gameRequest(mActivity, title, message, data, recipientIds, filterType, gameRequestListener);
    }

    /**
     * get Puzzle Android SDK's version
     */
    public String getSDKVersion() {
        // The version is hard-coded and written to the log by init().
        return "2.1.3";
    }
}
