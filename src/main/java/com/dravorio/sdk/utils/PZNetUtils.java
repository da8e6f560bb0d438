/*
 * Reports the device's connectivity from the system ConnectivityManager, either as a type label or
 * as yes/no checks, and forwards connectivity broadcasts to one listener. getNetworkType and the
 * two type checks look only at the active network. isNetworkAvailable scans every network the
 * system reports. The nested receiver is one lazily created instance shared by all callers. After
 * registerReceiver, each connectivity broadcast calls the stored listener and also records a
 * "network" trace event through PZRUMHelper. The listener sits in a static field, so each
 * registration replaces the previous listener.
 */
package com.dravorio.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.dravorio.sdk.analyze.PZRUMHelper;

import java.util.HashMap;
import java.util.Map;

public class PZNetUtils {

    /**
     * Get current network type
     *
     * @param context Context
     * @return Network type
     */
    public static String getNetworkType(Context context) {
        // An empty string is returned when the connectivity service is missing, and also for a
        // connected active network that is neither wifi nor mobile; "NO_NET" means there is no
        // connected active network.
        String type = "";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return type;
        }

        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                type = "WIFI";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // The radio's own subtype name is the fallback, so a subtype not listed below
                // returns that name unchanged, unless the default branch maps it to "3G".
                type = info.getSubtypeName();
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        type = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        type = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        type = "4G";
                        break;
                    default:
                        // A case-insensitive match on the subtype name catches radios whose
                        // subtype code has no case above, e.g. a name of "td-scdma" becomes "3G".
                        if (type.equalsIgnoreCase("TD-SCDMA") || type.equalsIgnoreCase("WCDMA") || type.equalsIgnoreCase("CDMA2000")) {
                            type = "3G";
                        }
                }
            }
        } else {
            // Also reached when an active network exists but is not yet connected, for example
            // while it is still connecting.
            type = "NO_NET";
        }

        return type;
    }

    /**
     * network available
     *
     * @param context Context
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                // Unlike getNetworkType, this checks every network rather than only the active
                // one, so any connected network gives true; any exception, including a null
                // context, ends in false.
                NetworkInfo info[] = connectivity.getAllNetworkInfo();
                for (NetworkInfo anInfo : info) {
                    if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * is wifi network
     *
     * @param context Context
     */
    public static boolean isWiFi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Only the transport type is compared, not the connection state, so a wifi network
            // that is still connecting also gives true.
            return ((info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI));
        }
        return false;
    }

    /**
     * is mobile network
     *
     * @param context Context
     */
    public static boolean isMobile(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            return ((info != null) && (info.getType() == ConnectivityManager.TYPE_MOBILE));
        }
        return false;
    }

    /**
     * Network change monitoring class
     */
    public static final class NetWorkChangeReceiver extends BroadcastReceiver {

        /**
         * Static and shared by the single receiver instance; registerReceiver sets it and
         * unRegisterReceiver clears it.
         */
        private static OnNetStateChangeListener mNetStateChangeListener;

        /**
         * Holder idiom: INSTANCE is built the first time InstanceHolder is touched, and JVM class
         * initialization makes that creation thread-safe.
         */
        private static class InstanceHolder {
            private static final NetWorkChangeReceiver INSTANCE = new NetWorkChangeReceiver();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    return;
                }
                NetworkInfo info = cm.getActiveNetworkInfo();

                // RUM
                Map<String, Object> map = new HashMap<>();
                map.put("point", "change");
                // Uses isAvailable rather than isConnected, so an available but not yet connected
                // network is reported as connected.
                if ((info != null) && info.isAvailable()) {
                    if (mNetStateChangeListener != null) {
                        mNetStateChangeListener.onNetConnected(info);
                    }
                    // Status is the string "1" or "0", and "ts" is the wall-clock time in
                    // milliseconds.
                    map.put("status", "1");
                } else {
                    if (mNetStateChangeListener != null) {
                        mNetStateChangeListener.onNetDisconnected();
                    }
                    map.put("status", "0");
                }
                map.put("ts", System.currentTimeMillis());
                // The trace event is sent even when no listener is registered.
                PZRUMHelper.getInstance().traceEvent("network", map);
            }
        }

        /**
         * Register network change monitoring
         *
         * @param context  Context
         * @param listener Network change listener
         */
        public static void registerReceiver(Context context, OnNetStateChangeListener listener) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Every caller registers the same instance, so a second call with another listener
            // replaces the first listener for everyone.
            context.registerReceiver(InstanceHolder.INSTANCE, filter);
            mNetStateChangeListener = listener;
        }

        /**
         * Unregister network change monitoring
         *
         * @param context Context
         */
        public static void unRegisterReceiver(Context context) {
            // Android throws IllegalArgumentException when this receiver is not currently
            // registered; clearing the listener afterwards stops any further callbacks.
            context.unregisterReceiver(InstanceHolder.INSTANCE);
            mNetStateChangeListener = null;
        }

        public interface OnNetStateChangeListener {
            // Connected
            void onNetConnected(NetworkInfo info);

            // Disconnected
            void onNetDisconnected();
        }
    }
}
