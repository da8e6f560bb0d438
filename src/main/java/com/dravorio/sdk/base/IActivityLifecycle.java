/*
 * Callback contract that mirrors an Activity's lifecycle and result hooks; BaseAppLifecycle
 * implements it and forwards each call to every registered implementation.
 */
package com.dravorio.sdk.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * Implementations must supply all twelve methods, since none has a default body.
 */
public interface IActivityLifecycle {

    void onCreate(Activity activity);

    void onRestart(Activity activity);

    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onConfigurationChanged(Configuration newConfig);

    void onBackPressed();

    void onDestroy(Activity activity);
}
