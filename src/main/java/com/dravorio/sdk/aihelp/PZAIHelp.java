/*
 * Wraps the static ELvaChatServiceSdk customer-support calls behind one lazily created instance.
 * init must get a non-empty app key, domain and app id before the show and setter methods can
 * reach an initialised library. Every method forwards its arguments unchanged and catches any
 * exception the library throws, printing its stack trace, so callers never see a failure.
 */
package com.dravorio.sdk.aihelp;

import android.app.Activity;
import android.text.TextUtils;

import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.dravorio.sdk.utils.Logger;

import java.util.HashMap;

public class PZAIHelp {

    /**
     * Returns the holder's instance, which the JVM builds on the first access to the holder class,
     * so creation is lazy and happens once without explicit locking.
     */
    public static PZAIHelp getInstance() {
        return PZAIHelpHolder.INSTANCE;
    }

    public void init(Activity activity, String appKey, String domain, String appId) {
        // A single null or empty argument skips library initialisation entirely and only logs a
        // debug message.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(domain) || TextUtils.isEmpty(appId)) {
            Logger.d("AIHelp parameters invalid !");
            return;
        }
        try {
            ELvaChatServiceSdk.init(activity, appKey, domain, appId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showFAQs() {
        try {
            HashMap<String, Object> map = new HashMap<>();
            // A flag value of 1 asks the FAQ screen to show its contact button.
            map.put("showContactButtonFlag", 1);
            ELvaChatServiceSdk.showFAQs(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showSingleFAQ(String pubId) {
        try {
            ELvaChatServiceSdk.showSingleFAQ(pubId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showElva(String elvaType, String title, String domain, String id, HashMap<String, Object> extraCustomMapParam) {
        try {
            // A null map selects the four-argument overload instead of passing null through to the
            // library.
            if (extraCustomMapParam != null) {
                ELvaChatServiceSdk.showElva(elvaType, title, domain, id, extraCustomMapParam);
            } else {
                ELvaChatServiceSdk.showElva(elvaType, title, domain, id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPlayerInfo(String uid, String username, String serverId) {
        try {
            ELvaChatServiceSdk.setUserId(uid);
            ELvaChatServiceSdk.setUserName(username);
            ELvaChatServiceSdk.setServerId(serverId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLanguage(String language) {
        try {
            ELvaChatServiceSdk.setSDKLanguage(language);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final class PZAIHelpHolder {
        private static PZAIHelp INSTANCE = new PZAIHelp();
    }

}
