/*
 * Public entry point for accounts. It is a holder-based singleton that keeps one listener and
 * forwards each call to AccountProcess, or reads the current user from AccountRequest. init must
 * come first. Before that, login, resetAccount(Activity) and switchAccount report code 10003 to
 * the listener, and do so only if a listener is set.
 */
package com.dravorio.sdk.account;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.utils.PZUtils;

public class PZAccount {

    /**
     * Replaced on every init call. All later results go to the most recent listener, and with a
     * null listener they are dropped.
     */
    private PZAccountListener mAccountListener = null;
    private boolean initialized = false;

    public static PZAccount getInstance() {
        return PZAccountHolder.INSTANCE;
    }

    private PZAccount() {
    }

    /**
     * The wrapper setup runs only on the first call. The listener is swapped and
     * onAccountInitFinish with code 0 is sent on every call, so a second init with a new config
     * leaves the first config in effect.
     */
    public void init(Context context, AccountConfig accountConfig, PZAccountListener listener) {
        mAccountListener = listener;
        if (!initialized) {
            new PZAccountWrapper().init(context, accountConfig);
        }
        initialized=true;
        if (mAccountListener != null) {
            mAccountListener.onAccountInitFinish(0, "PZAccount init finish !");
        }
    }

    public void login(Activity activity, @PZType.PZLoginType int loginType) {
        if (initialized) {
            AccountProcess.getInstance().handleLogin(activity, loginType, mAccountListener);
        }else if (mAccountListener!=null){
            mAccountListener.onLoginFinish(10003,"PZAccount not initialize !",null);
        }
    }

    /*
     * 重置游客账号凭证信息
     */
    public void resetAccount(Activity activity) {
        if (initialized) {
            resetAccount(activity, "");
        }else if (mAccountListener!=null){
            mAccountListener.onResetFinish(10003,"PZAccount not initialize !",null);
        }
    }

    /*
     * 重置游客账号凭证信息
     */
    public void resetAccount(Activity activity, String userId) {
        AccountProcess.getInstance().resetAccount(activity, userId, mAccountListener);
    }

    /*
    * 切换第三方账号
    * 如果 skipLogout=false，则先注销第三方的登录状态
    */
    public void switchAccount(Activity activity, @PZType.PZSocialType int loginType, boolean skipLogout) {
        if (initialized) {
            AccountProcess.getInstance().switchAccount(activity, loginType, skipLogout, mAccountListener);
        }else if (mAccountListener!=null){
            mAccountListener.onSwitchAccountFinish(10003,"PZAccount not initialize !",null);
        }
    }

    /*
    * 绑定账号 当用户在游客账号下绑定第三方账号时调用。
    * 如果 skipLogout=true，则不需要弹出第三方登陆界面  skipLogout=false则需要重新弹出第三方登录界面
    * */
    public void bindAccount(Activity activity, @PZType.PZSocialType int socialType, boolean skipLogout) {
        AccountProcess.getInstance().bindAccount(activity, socialType, skipLogout, mAccountListener);
    }

    /*
    * 更新绑定信息
    */
    public void updateBind(Activity activity, @PZType.PZSocialType int socialType) {
        AccountProcess.getInstance().updateBind(activity, socialType, mAccountListener);
    }

    /*
    *   解绑已绑定的第三方账号
    */
    @Deprecated
    public void unbindAccount(Activity activity, @PZType.PZSocialType int socialType) {
        // Checks PZPlatform's bound state first. When the account is not bound, the listener gets
        // 20016 and no social sign-in is shown.
        if (!PZPlatform.getInstance().isBound(socialType)) {
            Logger.w("Current User not bound " + (socialType == PZType.TYPE_FACEBOOK ? "Facebook" : "Twitter"));
            if (mAccountListener != null) {
                mAccountListener.onUnbindFinish(20016, "Current User not bound !",null);
            }
        } else {
            AccountProcess.getInstance().unbindAccount(activity, socialType, mAccountListener);
        }
    }

    /*
    * 判断是否已绑定指定第三方账号 true 代表已绑定，false 代表未绑定
    */
    public boolean isBound(@PZType.PZSocialType int socialType) {
        // Bound means a current user exists and carries social data with a non-empty id. Twitter
        // also needs its library present, so without the library this returns false even when
        // Twitter data is stored. Any other type returns false.
        if (socialType == PZType.TYPE_FACEBOOK) {
            return AccountRequest.getCurrentUserInfo() != null && AccountRequest.getCurrentUserInfo().getFacebookSocialData() != null && !TextUtils.isEmpty(AccountRequest.getCurrentUserInfo().getFacebookSocialData().getId());
        } else if (socialType == PZType.TYPE_TWITTER && PZUtils.isTwitterSupported()) {
            return AccountRequest.getCurrentUserInfo() != null && AccountRequest.getCurrentUserInfo().getTwitterSocialData() != null && !TextUtils.isEmpty(AccountRequest.getCurrentUserInfo().getTwitterSocialData().getId());
        }
        return false;
    }

    /**
     * 获取online用户信息
     */
    public PZUserInfo getCurrentUserInfo() {
        return AccountRequest.getCurrentUserInfo();
    }

    /**
     * 获取offline用户信息
     */
    public PZUserInfo getOfflineUser(Context context) {
        return AccountRequest.getOfflineUser(context);
    }

    /**
     * check is login or not
     *
     * @return is user login in service
     */
    public boolean isLogin() {
        return AccountRequest.isLogin();
    }

    /**
     * INSTANCE is created when getInstance first loads this class, and JVM class initialisation
     * makes that creation happen once.
     */
    private static final class PZAccountHolder {
        private static PZAccount INSTANCE = new PZAccount();
    }
}
