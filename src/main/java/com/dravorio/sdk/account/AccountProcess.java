/*
 * Routes each account action (login, reset, switch, bind, update-bind and unbind) to
 * AccountRequest. When a social account is involved, it first gets the user's identity from the
 * Facebook or Twitter helper. Each social action checks network access, asks the chosen helper for
 * user info, and on success hands that info to the matching AccountRequest execute method. Helper
 * errors, cancels, a missing Twitter library or no network are reported to the listener with an
 * error code. The single shared instance holds the sandbox flag and the request object. initialize
 * must run before any action reaches AccountRequest, because it is what creates mAccountRequest.
 */
package com.dravorio.sdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dravorio.sdk.common.AuthCallback;
import com.dravorio.sdk.common.SocialUser;
import com.dravorio.sdk.facebook.PZFacebookHelper;
import com.dravorio.sdk.twitter.PZTwitterHelper;
import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.utils.PZNetUtils;
import com.dravorio.sdk.utils.PZUtils;

public class AccountProcess {

    /**
     * Lazily created by getInstance. Constants also reads it while its static URL fields are being
     * built.
     */
    private static AccountProcess _instance = null;
    /**
     * Copied from config.isDebug() in initialize and false until then. Constants reads it once,
     * when that class is first loaded, so the base URL is fixed by whatever value it holds at that
     * moment.
     */
    private boolean isSandbox;
    /**
     * Null until initialize runs. Every path that reaches the server (guest login, reset, and each
     * social execute call) goes through it.
     */
    private AccountRequest mAccountRequest;

    /**
     * The outer null test skips locking once the instance exists. The inner test stops two threads
     * that both saw null from each building an instance.
     */
    public static AccountProcess getInstance() {
        if (_instance == null) {
            synchronized (AccountProcess.class) {
                if (_instance == null) {
                    _instance = new AccountProcess();
                }
            }
        }
        return _instance;
    }

    /**
     * Sets the sandbox flag from the config's debug setting and builds the request object that all
     * server calls use. It is called from PZAccountWrapper.init.
     */
    synchronized void initialize(AccountConfig config) {
        isSandbox = config.isDebug();
        mAccountRequest = new AccountRequest(config);
    }

    boolean isSandbox() {
        return isSandbox;
    }

    /**
     * Dispatches by login type. TYPE_AUTO re-enters this method with the type saved in
     * preferences. TYPE_GUEST goes straight to the server. Facebook and Twitter first collect the
     * social identity. Any other type does nothing, and the listener is never called.
     */
    void handleLogin(Activity activity, @PZType.PZLoginType int loginType, PZAccountListener accountListener) {
        switch (loginType) {
            case PZType.TYPE_AUTO:
                autoLogin(activity, accountListener);
                break;
            case PZType.TYPE_GUEST:
                guestLogin(activity, accountListener);
                break;
            case PZType.TYPE_FACEBOOK:
            // Facebook and Twitter share one block. Only Twitter is checked for its library, and a
            // missing library ends the call with code 41001 before any network check.
            case PZType.TYPE_TWITTER: {
                if (PZType.TYPE_TWITTER == loginType && !PZUtils.isTwitterSupported()) {
                    Logger.e("Twitter library loss !");
                    accountListener.onLoginFinish(41001, "Twitter library loss !", null);
                    return;
                }
                socialLogin(activity, loginType, accountListener);
            }
            break;
            default:
                break;
        }
    }

    private void guestLogin(Activity activity, PZAccountListener listener) {
        mAccountRequest.doLogin(activity, listener);
    }

    /**
     * Reads the last login type stored under PZ_ACCOUNT_TYPE in the private account preferences.
     * If nothing is stored it defaults to TYPE_GUEST, so a first run with no saved type logs in as
     * a guest. Nothing in this method writes that value.
     */
    private void autoLogin(Activity activity, PZAccountListener listener) {
        final SharedPreferences sharedPreferences = activity.getSharedPreferences(Constants.PZ_ACCOUNT_PREFS, Context.MODE_PRIVATE);
        int type = sharedPreferences.getInt(Constants.PZ_ACCOUNT_TYPE, PZType.TYPE_GUEST);
        handleLogin(activity, type, listener);
    }

    /**
     * The network is checked first, so no social sign-in opens while offline (code 10000). On
     * success from either helper, the identity goes to socialLoginExecute, which then owns the
     * final onLoginFinish. Facebook failures keep their own code; Twitter errors become 41001 and
     * cancels become 41002.
     */
    private void socialLogin(Activity activity, @PZType.PZSocialType int socialType, PZAccountListener listener) {
        if (!PZNetUtils.isNetworkAvailable(activity)) {
            listener.onLoginFinish(10000, "Net is not available!Please try later.", null);
            return;
        }

        // Used only by the Facebook branch. A nonzero error code or a null user both count as
        // failure and are forwarded as they are. For example, code 0 with a null user reports 0
        // with no user info.
        PZFacebookHelper.FBLoginListener loginListener = new PZFacebookHelper.FBLoginListener() {
            @Override
            public void onLoginFinish(int errorCode, String message, PZFacebookHelper.FBUserInfo fbUserInfo) {
                if (errorCode != 0 || fbUserInfo == null) {
                    if (listener != null) {
                        listener.onLoginFinish(errorCode, message, null);
                    }
                } else {
                    mAccountRequest.socialLoginExecute(activity, socialType, fbUserInfo, listener);
                }
            }
        };

        switch (socialType) {
            case PZType.TYPE_FACEBOOK:
                PZFacebookHelper.getInstance().acquireUserInfo(activity, loginListener);
                break;
            case PZType.TYPE_TWITTER:
                PZTwitterHelper.getInstance().acquireUserInfo(activity, new AuthCallback() {
                    @Override
                    public void onSuccess(SocialUser socialUser) {
                        mAccountRequest.socialLoginExecute(activity, socialType, socialUser, listener);
                    }

                    @Override
                    public void onError(Throwable err) {
                        if (listener != null) {
                            listener.onLoginFinish(41001, err.getMessage(), null);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (listener != null) {
                            listener.onLoginFinish(41002, "Twitter login cancel", null);
                        }
                    }
                });
                break;
            default:
                // Reached only when a non-social type is passed. The listener gets no callback.
                Logger.w("Only support facebook and twitter social login !!");
                break;
        }
    }

    /**
     * Passes the user id straight through. PZAccount.resetAccount(Activity) supplies an empty one.
     */
    void resetAccount(Activity activity, String userId, PZAccountListener listener) {
        mAccountRequest.resetAccountExecute(activity, userId, listener);
    }

    /**
     * Follows the social-login flow but ends in switchAccountExecute and reports through
     * onSwitchAccountFinish. With isSkipped false, the provider session is logged out first so the
     * user signs in again. With isSkipped true, the current social session is reused.
     */
    void switchAccount(final Activity activity, @PZType.PZSocialType final int loginType, boolean isSkipped, final PZAccountListener listener) {
        if (!PZNetUtils.isNetworkAvailable(activity)) {
            listener.onSwitchAccountFinish(10000, "Net is not available!Please try later.", null);
            return;
        }

        PZFacebookHelper.FBLoginListener loginListener = new PZFacebookHelper.FBLoginListener() {
            @Override
            public void onLoginFinish(int errorCode, String message, PZFacebookHelper.FBUserInfo fbUserInfo) {
                if (errorCode != 0 || fbUserInfo == null) {
                    if (listener != null) {
                        listener.onSwitchAccountFinish(errorCode, message, null);
                    }
                } else {
                    mAccountRequest.switchAccountExecute(activity, loginType, fbUserInfo, listener);
                }
            }
        };

        switch (loginType) {
            case PZType.TYPE_FACEBOOK:
                if (isSkipped) {
                    //不执行logout
                    PZFacebookHelper.getInstance().acquireUserInfo(activity, loginListener);
                } else {
                    //注销，然后弹出界面让用户二次授权
                    PZFacebookHelper.getInstance().logout();
                    // logout runs first, so the login call that follows starts without the
                    // existing Facebook session. login, rather than acquireUserInfo, is what shows
                    // the sign-in screen.
                    PZFacebookHelper.getInstance().login(activity, loginListener);
                }
                break;

            case PZType.TYPE_TWITTER:
                // Here the Twitter library check comes after the network check, whereas
                // handleLogin checks the library first.
                if (!PZUtils.isTwitterSupported()) {
                    Logger.e("Twitter library loss !");
                    listener.onSwitchAccountFinish(41001, "Twitter library loss !", null);
                    return;
                }
                // Twitter uses acquireUserInfo in both cases. Only the logout before it depends on
                // isSkipped.
                if (!isSkipped) {
                    PZTwitterHelper.getInstance().logout();
                }
                PZTwitterHelper.getInstance().acquireUserInfo(activity, new AuthCallback() {
                    @Override
                    public void onSuccess(SocialUser socialUser) {
                        mAccountRequest.switchAccountExecute(activity, loginType, socialUser, listener);
                    }

                    @Override
                    public void onError(Throwable err) {
                        if (listener != null) {
                            listener.onSwitchAccountFinish(41001, err.getMessage(), null);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (listener != null) {
                            listener.onSwitchAccountFinish(41002, "Twitter login cancel", null);
                        }
                    }
                });
                break;
            default:
                Logger.w("Only support switch facebook or twitter!");
                break;
        }
    }

    /**
     * Binding needs a logged-in account. After the network check, a logged-out state is reported
     * as 21001 and no social sign-in opens. Otherwise it follows switchAccount's flow, ends in
     * bindAccountExecute, and reports through onBindFinish.
     */
    void bindAccount(final Activity activity, @PZType.PZSocialType final int socialType, boolean isSkipped, final PZAccountListener listener) {
        if (!PZNetUtils.isNetworkAvailable(activity)) {
            listener.onBindFinish(10000, "Net is not available!Please try later.", null);
            return;
        }

        if (!PZAccount.getInstance().isLogin()) {
            if (listener != null) {
                listener.onBindFinish(21001, "User not logged in !", null);
            }
            return;
        }

        PZFacebookHelper.FBLoginListener loginListener = new PZFacebookHelper.FBLoginListener() {
            @Override
            public void onLoginFinish(int errorCode, String message, PZFacebookHelper.FBUserInfo fbUserInfo) {
                if (errorCode != 0 || fbUserInfo == null) {
                    if (listener != null) {
                        listener.onBindFinish(errorCode, message, null);
                    }
                } else {
                    mAccountRequest.bindAccountExecute(activity, socialType, fbUserInfo, listener);
                }
            }
        };

        switch (socialType) {
            case PZType.TYPE_FACEBOOK:
                if (isSkipped) {
                    //不执行logout
                    PZFacebookHelper.getInstance().acquireUserInfo(activity, loginListener);
                } else {
                    //注销，然后弹出界面让用户二次授权
                    PZFacebookHelper.getInstance().logout();
                    PZFacebookHelper.getInstance().login(activity, loginListener);
                }
                break;
            case PZType.TYPE_TWITTER:
                if (!PZUtils.isTwitterSupported()) {
                    Logger.e("Twitter library loss !");
                    listener.onBindFinish(41001, "Twitter library loss !", null);
                    return;
                }
                if (!isSkipped) {
                    PZTwitterHelper.getInstance().logout();
                }

                PZTwitterHelper.getInstance().acquireUserInfo(activity, new AuthCallback() {
                    @Override
                    public void onSuccess(SocialUser socialUser) {
                        mAccountRequest.bindAccountExecute(activity, socialType, socialUser, listener);
                    }

                    @Override
                    public void onError(Throwable err) {
                        if (listener != null) {
                            listener.onBindFinish(41001, err.getMessage(), null);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (listener != null) {
                            listener.onBindFinish(41002, "Twitter login cancel", null);
                        }
                    }
                });
                break;
            default:
                Logger.w("Only support bind facebook and twitter!");
                break;
        }
    }

    /**
     * Sends the identity the provider currently returns to executeUpdateBind without logging out
     * first. Results and errors arrive through onBindFinish, just as for a bind, so the listener
     * cannot tell the two apart by callback.
     */
    void updateBind(final Activity activity, @PZType.PZSocialType final int socialType, final PZAccountListener listener) {
        if (!PZNetUtils.isNetworkAvailable(activity)) {
            listener.onBindFinish(10000, "Net is not available!Please try later.", null);
            return;
        }

        if (!PZAccount.getInstance().isLogin()) {
            if (listener != null) {
                listener.onBindFinish(21001, "User not logged in !", null);
            }
            return;
        }

        switch (socialType) {
            case PZType.TYPE_FACEBOOK:
                PZFacebookHelper.getInstance().acquireUserInfo(activity, new PZFacebookHelper.FBLoginListener() {
                    @Override
                    public void onLoginFinish(int errorCode, String message, PZFacebookHelper.FBUserInfo fbUserInfo) {
                        if (errorCode != 0 || fbUserInfo == null) {
                            if (listener != null) {
                                listener.onBindFinish(errorCode, message, null);
                            }
                        } else {
                            mAccountRequest.executeUpdateBind(activity, socialType, fbUserInfo, listener);
                        }
                    }
                });
                break;
            case PZType.TYPE_TWITTER:
                if (!PZUtils.isTwitterSupported()) {
                    Logger.e("Twitter library loss !");
                    listener.onBindFinish(41001, "Twitter library loss !", null);
                    return;
                }
                PZTwitterHelper.getInstance().acquireUserInfo(activity, new AuthCallback() {
                    @Override
                    public void onSuccess(SocialUser socialUser) {
                        mAccountRequest.executeUpdateBind(activity, socialType, socialUser, listener);
                    }

                    @Override
                    public void onError(Throwable err) {
                        if (listener != null) {
                            listener.onBindFinish(41001, err.getMessage(), null);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (listener != null) {
                            listener.onBindFinish(41002, "Twitter login cancel", null);
                        }
                    }
                });
                break;
            default:
                Logger.w("Only support bind facebook and twitter!");
                break;
        }
    }

    /**
     * Logs out of the provider and asks for sign-in again, then unbinds only when the signed-in
     * social id equals the id stored on the current user. For example, if the stored Facebook id
     * and the returned id differ, the listener gets 40001 and no server call is made. If there is
     * no stored Facebook data, the result is also 40001. No login-state check is made here.
     */
    void unbindAccount(final Activity activity, @PZType.PZSocialType final int socialType, final PZAccountListener listener) {

        if (!PZNetUtils.isNetworkAvailable(activity)) {
            listener.onUnbindFinish(10000, "Net is not available!Please try later.", null);
            return;
        }

        if (socialType == PZType.TYPE_FACEBOOK) {
            PZFacebookHelper.getInstance().logout();
            PZFacebookHelper.getInstance().login(activity, new PZFacebookHelper.FBLoginListener() {
                @Override
                public void onLoginFinish(int errorCode, String message, PZFacebookHelper.FBUserInfo fbUserInfo) {
                    if (errorCode != 0 || fbUserInfo == null) {
                        if (listener != null) {
                            listener.onUnbindFinish(errorCode, message, null);
                        }
                    } else {
                        if (AccountRequest.getCurrentUserInfo().getFacebookSocialData() == null) {
                            Logger.d("facebook unbind userInfo message not found!");
                            if (listener != null) {
                                listener.onUnbindFinish(40001, "Current user not bind facebook !", null);
                            }
                        } else if (AccountRequest.getCurrentUserInfo().getFacebookSocialData().getId().equals(fbUserInfo.getId())) {
                            mAccountRequest.unbindAccountExecute(activity, socialType, fbUserInfo, listener);
                        } else {
                            if (listener != null) {
                                listener.onUnbindFinish(40001, "unbind social account do not match with current social account", null);
                            }
                        }
                    }
                }
            });

        } else if (socialType == PZType.TYPE_TWITTER) {
            if (!PZUtils.isTwitterSupported()) {
                Logger.e("Twitter library loss !");
                listener.onUnbindFinish(41001, "Twitter library loss !", null);
                return;
            }
            PZTwitterHelper.getInstance().logout();
            PZTwitterHelper.getInstance().acquireUserInfo(activity, new AuthCallback() {
                @Override
                public void onSuccess(SocialUser socialUser) {
                    if (null != socialUser) {
                        if (AccountRequest.getCurrentUserInfo().getTwitterSocialData() == null) {
                            Logger.d("twitter unbind userInfo message not found!");
                            if (listener != null) {
                                listener.onUnbindFinish(40001, "Current user not bind twitter !", null);
                            }
                        } else if (AccountRequest.getCurrentUserInfo().getTwitterSocialData().getId().equals(socialUser.userId)) {
                            mAccountRequest.unbindAccountExecute(activity, socialType, socialUser, listener);
                        } else {
                            if (listener != null) {
                                listener.onUnbindFinish(40001, "unbind social account do not match with current social account", null);
                            }
                        }
                    }
                }

                @Override
                public void onError(Throwable err) {
                    if (null != listener) {
                        listener.onUnbindFinish(41001, err.getMessage(), null);
                    }
                }

                @Override
                public void onCancel() {
                    if (null != listener) {
                        listener.onUnbindFinish(41002, "Twitter login cancel", null);
                    }
                }
            });

        } else {
            // An unsupported type only logs a warning, and the listener is not called.
            Logger.w("Only support unbind facebook or twitter account !");
        }
    }

}
