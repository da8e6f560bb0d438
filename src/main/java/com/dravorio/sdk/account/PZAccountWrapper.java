/*
 * Wires the account module into the app. init registers this object for activity lifecycle events,
 * initializes AccountProcess, starts the Facebook helper when an app id is configured and the
 * Twitter helper when its library is present, and registers a network-change receiver that feeds
 * AccountRequest. Activity results are then forwarded to Facebook, and onDestroy undoes both
 * registrations.
 */
package com.dravorio.sdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dravorio.sdk.base.ActivityLifecycleAdapter;
import com.dravorio.sdk.base.BaseAppLifecycle;
import com.dravorio.sdk.facebook.PZFacebookHelper;
import com.dravorio.sdk.twitter.PZTwitterHelper;
import com.dravorio.sdk.utils.PZChannelConfig;
import com.dravorio.sdk.utils.PZNetUtils;
import com.dravorio.sdk.utils.PZUtils;

public class PZAccountWrapper extends ActivityLifecycleAdapter {

    public void init(Context context, AccountConfig accountConfig) {
        BaseAppLifecycle.addActivityLifecycle(this);
        AccountProcess.getInstance().initialize(accountConfig);

        if (!TextUtils.isEmpty(PZChannelConfig.getInstance().getFacebook_app_id())) {
            PZFacebookHelper.getInstance().init(context, accountConfig.isNeedFriends());
        }
        if (PZUtils.isTwitterSupported()) {
            PZTwitterHelper.getInstance().init(context, PZChannelConfig.getInstance().getTwitterConsumerKey(), PZChannelConfig.getInstance().getTwitterConsumerSecret());
        }
        PZNetUtils.NetWorkChangeReceiver.registerReceiver(context, AccountRequest.mOnNetStateChangeListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Uses the same app-id test as init, so results reach the Facebook helper only when init
        // has set it up.
        if (!TextUtils.isEmpty(PZChannelConfig.getInstance().getFacebook_app_id())) {
            PZFacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        PZNetUtils.NetWorkChangeReceiver.unRegisterReceiver(activity);
        // After removal, later activity results are no longer forwarded to the Facebook helper.
        BaseAppLifecycle.removeActivityLifecycle(this);
    }
}
