// Stand-in for Firebase Instance ID: one instance id per app run and a registration token issued for it.
package com.google.firebase.iid;

import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.security.MessageDigest;
import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String id;
    private String token;

    private FirebaseInstanceId() {
        id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        try {
            // Built locally and kept only in memory; the SDK fetches the token from FCM and stores
            // it.
            if (token == null) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest((id + System.nanoTime()).getBytes("UTF-8"));
                token = id + ":APA91b" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            }
            return new Task<>(new InstanceIdResult(token), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }
}
