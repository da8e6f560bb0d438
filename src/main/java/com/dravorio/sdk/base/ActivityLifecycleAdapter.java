/*
 * Gives every IActivityLifecycle callback an empty body, so a listener overrides only the hooks it
 * uses. Callbacks tied to the activity's own lifecycle receive the Activity, while new intents,
 * activity results, permission results, configuration changes and back presses get only their
 * event data. Overriding a method here changes nothing for other listeners, because the adapter
 * holds no state.
 */
package com.dravorio.sdk.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * IActivityLifecycle with empty bodies: subclasses override what they need.
 */
public abstract class ActivityLifecycleAdapter implements IActivityLifecycle {

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDestroy(Activity activity) {
    }
}
