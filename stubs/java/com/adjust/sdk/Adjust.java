// Stand-in for the Adjust SDK's Adjust entry point: records each call and prints it on one line.
package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Adjust {

    private static final List<String> records = new ArrayList<>();

    private static AdjustConfig config;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        record("onCreate " + adjustConfig);
    }

    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            record("trackEvent dropped, Adjust not created " + event);
            return;
        }
        record("trackEvent " + event);
    }

    public static void onResume() {
        record("onResume");
    }

    public static void onPause() {
        record("onPause");
    }

    public static void setPushToken(String token, Context context) {
        record("setPushToken " + token);
    }

    /** What Adjust was given so far, oldest first, one line each ("trackEvent token {params} ..."). */
    public static List<String> getRecords() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    /**
     * This stub keeps every call in a list, which the real Adjust SDK does not.
     */
    private static void record(String line) {
        System.out.println("Adjust " + line);
        synchronized (records) {
            records.add(line);
        }
    }
}
