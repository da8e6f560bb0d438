// Stand-in for Firebase Analytics: records the user id and each logged event and prints it on one line.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAnalytics {

    private static final List<String> records = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void setUserId(String userId) {
        record("setUserId " + userId);
    }

    public void logEvent(String name, Bundle params) {
        JSONObject json = new JSONObject();
        if (params != null) {
            for (String key : params.keySet()) {
                try {
                    json.put(key, params.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        record("logEvent " + name + " " + json);
    }

    /** What Firebase Analytics was given so far, oldest first, one line each ("logEvent name {params}"). */
    public static List<String> getRecords() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    private static void record(String line) {
        System.out.println("FirebaseAnalytics " + line);
        synchronized (records) {
            records.add(line);
        }
    }
}
