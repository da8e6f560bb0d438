/*
 * Passes the data extra of the intent that opened or re-entered an activity to a
 * notification-click listener. The singleton registers itself with BaseAppLifecycle in its
 * constructor, which runs once, and then receives onCreate and onNewIntent. If no listener is set
 * yet, it keeps the latest data until setNotificationListener is called, hands it over once and
 * clears it.
 */
package com.dravorio.sdk.notification;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.dravorio.sdk.base.ActivityLifecycleAdapter;
import com.dravorio.sdk.base.BaseAppLifecycle;

public class PZNotificationWrapper extends ActivityLifecycleAdapter
{
    private static PZNotificationWrapper _instance = null;
    private PZNotificationListener mNotificationListener;

    /**
     * Holds only one pending value, so a second click before any listener exists replaces the
     * first.
     */
    private String mData = null;

    public static PZNotificationWrapper getInstance() {
        if (_instance == null) {
            synchronized (PZNotificationWrapper.class) {
                if (_instance == null)
                    _instance = new PZNotificationWrapper();
            }
        }
        return _instance;
    }

    private PZNotificationWrapper() {
        BaseAppLifecycle.addActivityLifecycle(this);
    }

    public void setNotificationListener(PZNotificationListener listener)
    {
        mNotificationListener = listener;

        // Replays a click that came before any listener was set, then clears it so it is delivered
        // only once.
        if(!TextUtils.isEmpty(mData) && mNotificationListener!=null)
        {
            mNotificationListener.onNotificationClicked(mData);
            mData = null;
        }
    }

    @Override
    public void onCreate(Activity activity)
    {
        super.onCreate(activity);

        // An empty or missing data extra means the activity was not opened from a notification and
        // is ignored.
        if (activity.getIntent() != null && !TextUtils.isEmpty(activity.getIntent().getStringExtra("data")))
        {
            if (mNotificationListener != null)
            {
                mNotificationListener.onNotificationClicked(activity.getIntent().getStringExtra("data"));
            }
            else
            {
                mData = activity.getIntent().getStringExtra("data");
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (!TextUtils.isEmpty(intent.getStringExtra("data")))
        {
            if (mNotificationListener != null)
            {
                mNotificationListener.onNotificationClicked(intent.getStringExtra("data"));
            }
            else
            {
                mData = intent.getStringExtra("data");
            }
        }
    }

    @Override
    public void onDestroy(Activity activity)
    {
        super.onDestroy(activity);

        // Registration happens only in the constructor, so after this removal the instance gets no
        // further lifecycle callbacks.
        BaseAppLifecycle.removeActivityLifecycle(this);
    }

    public interface PZNotificationListener
    {
        void onNotificationClicked(String data);
    }
}
