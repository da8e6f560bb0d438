/*
 * Initialises PZChannelConfig with the application, then calls PZAdjustHelper.onAppCreate with
 * that config's debug flag, so the config must be initialised first.
 */
package com.dravorio.sdk;

import android.app.Application;

import com.dravorio.sdk.analyze.PZAdjustHelper;
import com.dravorio.sdk.utils.PZChannelConfig;

public class PZApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PZChannelConfig.getInstance().init(this);
        PZAdjustHelper.getInstance().onAppCreate(this, PZChannelConfig.getInstance().isDebug());
    }
}
