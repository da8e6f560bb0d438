// Stand-in for AIHelp's ELvaChatServiceSdk: keeps what the game hands it and opens the chat screens.
package com.miraro.chatbot.sdk;

import android.app.Activity;
import android.content.Intent;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;

public class ELvaChatServiceSdk {

    /** What the game has handed over so far, by name: appKey, domain, appId, userId, userName, serverId, language. */
    private static HashMap<String, Object> given;
    private static Activity activity;

    public static void init(Activity activity, String appKey, String domain, String appId) {
        ELvaChatServiceSdk.activity = activity;
        put("appKey", appKey);
        put("domain", domain);
        put("appId", appId);
    }

    public static void setUserId(String userId) {
        put("userId", userId);
    }

    public static void setUserName(String userName) {
        put("userName", userName);
    }

    public static void setServerId(String serverId) {
        put("serverId", serverId);
    }

    public static void setSDKLanguage(String language) {
        put("language", language);
    }

    public static void showFAQs(HashMap<String, Object> config) {
        show(ChatServiceActivity.class, "faqs", null, config);
    }

    public static void showSingleFAQ(String faqId) {
        show(ChatServiceActivity.class, "faq", faqId, null);
    }

    public static void showElva(String playerName, String playerUid, String serverId, String showConversationFlag) {
        showElva(playerName, playerUid, serverId, showConversationFlag, null);
    }

    public static void showElva(String playerName, String playerUid, String serverId, String showConversationFlag,
                                HashMap<String, Object> config) {
        put("userName", playerName);
        put("userId", playerUid);
        put("serverId", serverId);
        show(ChatMainActivity.class, "elva", showConversationFlag, config);
    }

    /** The value handed over under that name, or null. */
    public static synchronized Object get(String name) {
        return given == null ? null : given.get(name);
    }

    private static synchronized void put(String name, Object value) {
        if (given == null) {
            given = new HashMap<>();
        }
        given.put(name, value);
    }

    private static void show(Class<? extends Activity> screen, String showType, String id, HashMap<String, Object> config) {
        if (activity == null) {
            throw new IllegalStateException("ELvaChatServiceSdk.init was not called");
        }
        Intent intent = new Intent(activity, screen);
        intent.putExtra("showType", showType);
        intent.putExtra("id", id);
        if (config != null) {
            intent.putExtra("config", config);
        }
        activity.startActivity(intent);
    }
}
