/*
 * Passes each Activity lifecycle event, after logging it, to every listener in one static registry
 * that all instances share. onCreate, onRestart, onStart and onResume also record the activity in
 * mActivity, and onResume and onPause set or clear a per-instance foreground flag. Listeners join
 * and leave through the two static methods, which keep the registry free of duplicates. Each
 * dispatch calls listeners in registration order.
 */
package com.dravorio.sdk.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.dravorio.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class BaseAppLifecycle implements IActivityLifecycle {

    protected Activity mActivity;
    /**
     * Static, so registering a listener affects every BaseAppLifecycle instance, and each instance
     * dispatches to the same list.
     */
    protected static List<IActivityLifecycle> activityLifecycles;
    /**
     * Starts false, becomes true at an onResume and false again at the next onPause on this
     * instance.
     */
    private boolean isAppInForeground;

    static {
        activityLifecycles = new ArrayList<IActivityLifecycle>();
    }

    public BaseAppLifecycle() {
        isAppInForeground = false;
    }

    public boolean isAppInForeground() {
        return isAppInForeground;
    }

    @Override
    public void onCreate(final Activity activity) {
        Logger.d("Execute onCreate method. activity=" + activity);
        // onPause, onStop and onDestroy never reset this, so after them it still points at the
        // last activity passed to one of the four methods that set it.
        mActivity = activity;
        // The live list is iterated, so a listener that adds or removes listeners from inside this
        // callback makes the iterator throw ConcurrentModificationException; this holds for every
        // dispatch except onDestroy.
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onCreate(activity);
        }
    }

    @Override
    public void onRestart(final Activity activity) {
        Logger.d("Execute onRestart method. activity=" + activity);
        mActivity = activity;
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onRestart(activity);
        }
    }

    @Override
    public void onStart(final Activity activity) {
        Logger.d("Execute onStart method. activity=" + activity);
        mActivity = activity;
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onStart(activity);
        }
    }

    @Override
    public void onResume(final Activity activity) {
        Logger.d("Execute onResume method. activity=" + activity);
        mActivity = activity;
        // Set before the listeners run, so a listener that calls isAppInForeground during onResume
        // already sees true.
        isAppInForeground = true;
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onResume(activity);
        }
    }

    @Override
    public void onPause(final Activity activity) {
        Logger.d("Execute onPause method. activity=" + activity);
        // Cleared before dispatch, so listeners see false during onPause.
        isAppInForeground = false;
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onPause(activity);
        }
    }

    @Override
    public void onStop(final Activity activity) {
        Logger.d("Execute onStop method. activity=" + activity);
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onStop(activity);
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        Logger.d("Execute onNewIntent method. intent=" + intent);
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onNewIntent(intent);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logger.d("Execute onActivityResult method. requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        Logger.d("Execute onRequestPermissionsResult method. requestCode=" + requestCode + ", permissions=" + permissions + ", grantResults=" + grantResults);
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        Logger.d("Execute onConfigurationChanged method. newConfig=" + newConfig);
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        Logger.d("Execute onBackPressed method.");
        for (IActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onBackPressed();
        }
    }

    @Override
    public void onDestroy(final Activity activity) {
        Logger.d("Execute onDestroy method. activity=" + activity);
        // Iterates a copy, so listeners may unregister themselves during destroy without breaking
        // the loop; a listener removed by an earlier one in the same pass is still called.
        for (IActivityLifecycle lifecycle : new ArrayList<IActivityLifecycle>(activityLifecycles)) {
            lifecycle.onDestroy(activity);
        }
    }

    public static void addActivityLifecycle(IActivityLifecycle lifecycle) {
        // contains uses equals, so registering the same listener twice leaves one entry, and that
        // listener receives each event only once.
        if (!activityLifecycles.contains(lifecycle)) {
            activityLifecycles.add(lifecycle);
        }
    }

    public static void removeActivityLifecycle(IActivityLifecycle lifecycle) {
        // Removing a listener that was never registered does nothing.
        if (activityLifecycles.contains(lifecycle)) {
            activityLifecycles.remove(lifecycle);
        }
    }
}
