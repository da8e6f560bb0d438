/*
 * Loads per-channel SDK settings from the bundled asset SDKConfig_Android.json into one shared
 * instance and exposes them through getters. init reads the whole asset into configContent and
 * passes it to parseJson, which copies known keys from each top-level section into fields. init
 * then logs toString, where six credential fields are replaced by a fixed mask. Fields hold null,
 * false or 0 until init has run, and they stay that way when the asset is missing or the JSON
 * cannot be parsed; in that case a stack trace is printed instead.
 */
package com.dravorio.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class PZChannelConfig {

    /**
     * Holder idiom: the JVM initializes this nested class, and so creates INSTANCE, the first time
     * getInstance reads it. Class initialization runs once under the JVM's own locking, so
     * concurrent first calls get the same object without explicit synchronization.
     */
    private static final class PZChannelConfigHolder {

        private static PZChannelConfig INSTANCE = new PZChannelConfig();

    }


    /**
     * gameId, gameSecret, callbackId, offlineEnable, debug, channel and googlePlayIAPBase64Key all
     * come from the "Puzzle" section; gameSecret is read from the key "secret".
     */
    private String gameId;

    private String gameSecret;

    private String callbackId;

    private boolean offlineEnable;

    private boolean debug;

    private String channel;

    private String googlePlayIAPBase64Key;

    /**
     * Read from the appId key of its own top-level section in parseJson.
     */
    private String appId_BLY;

    /**
     * These four come from one shared section; avatarWidth and avatarHeight stay 0 when their keys
     * are absent.
     */
    private String facebook_app_id;
    private int avatarWidth;
    private int avatarHeight;
    private boolean friendsEnable;

    /**
     * The five tokens come from one shared section under the keys appToken, firstLaunch, login,
     * completeTutorial and payment; paymentEventToken belongs to the same group even without the
     * suffix.
     */
    private String appToken_ADJ;
    private String firstLaunchEventToken_ADJ;
    private String loginEventToken_ADJ;
    private String completeTutorialEventToken_ADJ;
    private String paymentEventToken;

    private String appId_RUM;
    private String token_RUM;
    private String url_RUM;
    private String appId_RUM_Debug;
    private String token_RUM_Debug;

    private String appId_EC;
    private String appKey_EC;
    private String domain_EC;

    /**
     * From the "BI" section; parseJson gives url_BI a scheme when it has none.
     */
    private String tag_BI;
    private String key_BI;
    private String url_BI;

    /**
     * Raw asset text with line breaks removed, since init appends each readLine result without a
     * separator; null until an init call opens the asset.
     */
    private String configContent;

    /**
     * From the key and secret entries of a separate section; only the secret is masked in
     * toString.
     */
    private String twitterConsumerKey;
    private String twitterConsumerSecret;

    public String getTwitterConsumerKey() {
        return twitterConsumerKey;
    }

    public String getTwitterConsumerSecret() {
        return twitterConsumerSecret;
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameSecret() {
        return gameSecret;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public boolean isOfflineEnable() {
        return offlineEnable;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getChannel() {
        return channel;
    }

    public String getGooglePlayIAPBase64Key() {
        return googlePlayIAPBase64Key;
    }

    public String getFacebook_app_id() {
        return facebook_app_id;
    }

    public String getAppId_BLY() {
        return appId_BLY;
    }

    public int getAvatarWidth() {
        return avatarWidth;
    }

    public int getAvatarHeight() {
        return avatarHeight;
    }

    public boolean isFriendsEnable() {
        return friendsEnable;
    }

    public String getAppToken_ADJ() {
        return appToken_ADJ;
    }

    public String getFirstLaunchEventToken_ADJ() {
        return firstLaunchEventToken_ADJ;
    }

    public String getLoginEventToken_ADJ() {
        return loginEventToken_ADJ;
    }

    public String getCompleteTutorialEventToken_ADJ() {
        return completeTutorialEventToken_ADJ;
    }

    public String getPaymentEventToken() {
        return paymentEventToken;
    }

    public String getAppId_EC() {
        return appId_EC;
    }

    public String getAppKey_EC() {
        return appKey_EC;
    }

    public String getDomain_EC() {
        return domain_EC;
    }

    public String getTag_BI() {
        return tag_BI;
    }

    public String getKey_BI() {
        return key_BI;
    }

    public String getUrl_BI() {
        return url_BI;
    }

    public String getConfigContent() {
        return configContent;
    }

    /**
     * Returns the holder's single instance; its fields are empty until init has been called on it.
     */
    public static PZChannelConfig getInstance() {
        return PZChannelConfigHolder.INSTANCE;
    }

    /**
     * May be called more than once: each call re-reads the asset and overwrites fields whose keys
     * are present, while fields whose keys are absent keep values from earlier calls.
     */
    public void init(Context context) {
        // try-with-resources closes the asset stream even if reading throws; InputStreamReader
        // decodes with the platform default charset, which is UTF-8 on Android.
        try (InputStream is = context.getAssets().open("SDKConfig_Android.json")) {
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            // Joining lines without newlines does not change how the JSON parses, since line
            // breaks between tokens are only whitespace.
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line);
            }

            configContent = stringBuilder.toString();
            parseJson(configContent);

        } catch (IOException e) {
            e.printStackTrace();
        }

        Logger.d(toString());
    }

    /**
     * Each section value is fetched with optString and parsed again as its own JSONObject. If the
     * root is not an object, nothing is set. If one section's value is not a JSON object, the
     * JSONException ends parsing there: sections handled before it keep their new values and those
     * after it are skipped. The order is fixed, starting with "Puzzle" and ending with the section
     * that fills the twitterConsumer fields.
     */
    private void parseJson(String content) {
        try {
            JSONObject puzzleConfig = new JSONObject(content);

            // Every assignment is guarded by has, so an absent key leaves the field unchanged
            // instead of resetting it to optString's empty string, optBoolean's false or optInt's
            // 0.
            if (puzzleConfig.has("Puzzle")) {
                // optString turns an object value into its JSON text, which is parsed back here
                // into an equal object.
                JSONObject jsonObject = new JSONObject(puzzleConfig.optString("Puzzle"));

                if (jsonObject.has("debug")) {
                    // optBoolean also accepts the strings "true" and "false" in any letter case;
                    // any other value gives false.
                    debug = jsonObject.optBoolean("debug");
                }

                if (jsonObject.has("gameId")) {
                    gameId = jsonObject.optString("gameId");
                }

                if (jsonObject.has("secret")) {
                    gameSecret = jsonObject.optString("secret");
                }

                if (jsonObject.has("channel")) {
                    channel = jsonObject.optString("channel");
                }

                if (jsonObject.has("callbackId")) {
                    callbackId = jsonObject.optString("callbackId");
                }

                if (jsonObject.has("offlineEnable")) {
                    offlineEnable = jsonObject.optBoolean("offlineEnable");
                }

                if (jsonObject.has("googlePlayIAPBase64Key")) {
                    googlePlayIAPBase64Key = jsonObject.optString("googlePlayIAPBase64Key");
                }
            }

            if (puzzleConfig.has("Facebook")) {
                JSONObject json = new JSONObject(puzzleConfig.optString("Facebook"));

                if (json.has("appId")) {
                    facebook_app_id = json.optString("appId");
                }

                if (json.has("avatarWidth")) {
                    // optInt converts numeric strings and truncates fractions, so "96" gives 96
                    // and 96.7 gives 96; a value that cannot be converted gives 0.
                    avatarWidth = json.optInt("avatarWidth");
                }

                if (json.has("avatarHeight")) {
                    avatarHeight = json.optInt("avatarHeight");
                }

                if (json.has("friendsEnable")) {
                    friendsEnable = json.optBoolean("friendsEnable");
                }
            }

            if (puzzleConfig.has("Adjust")) {
                JSONObject json = new JSONObject(puzzleConfig.optString("Adjust"));

                if (json.has("appToken")) {
                    appToken_ADJ = json.optString("appToken");
                }

                if (json.has("firstLaunch")) {
                    firstLaunchEventToken_ADJ = json.optString("firstLaunch");
                }

                if (json.has("login")) {
                    loginEventToken_ADJ = json.optString("login");
                }

                if (json.has("completeTutorial")) {
                    completeTutorialEventToken_ADJ = json.optString("completeTutorial");
                }

                if (json.has("payment")) {
                    paymentEventToken = json.optString("payment");
                }
            }

            if (puzzleConfig.has("RUM")) {
                JSONObject json = new JSONObject(puzzleConfig.optString("RUM"));

                if (json.has("appId")) {
                    appId_RUM = json.optString("appId");
                }

                if (json.has("token")) {
                    token_RUM = json.optString("token");
                }

                if (json.has("appId_debug")) {
                    appId_RUM_Debug = json.optString("appId_debug");
                }

                if (json.has("token_debug")) {
                    token_RUM_Debug = json.optString("token_debug");
                }

                if (json.has("url")) {
                    url_RUM = json.optString("url");
                }
            }

            if (puzzleConfig.has("Bugly")) {
                JSONObject json = new JSONObject(puzzleConfig.optString("Bugly"));

                if (json.has("appId")) {
                    appId_BLY = json.optString("appId");
                }
            }

            if (puzzleConfig.has("AIHelp")) {
                JSONObject json = new JSONObject(puzzleConfig.optString("AIHelp"));

                if (json.has("appId")) {
                    appId_EC = json.optString("appId");
                }

                if (json.has("appKey")) {
                    appKey_EC = json.optString("appKey");
                }

                if (json.has("domain")) {
                    domain_EC = json.optString("domain");
                }
            }

            if (puzzleConfig.has("BI")) {
                JSONObject json = new JSONObject(puzzleConfig.optString("BI"));

                if (json.has("tag")) {
                    tag_BI = json.optString("tag");
                }

                if (json.has("key")) {
                    key_BI = json.optString("key");
                }

                if (json.has("url")) {
                    url_BI = json.optString("url");
                    if (!TextUtils.isEmpty(url_BI) && (!url_BI.startsWith("https://") && !url_BI.startsWith("http://"))) {
                        url_BI = "https://" + url_BI;
                    }
                }
            }

            if (puzzleConfig.has("Twitter")) {
                JSONObject json = new JSONObject(puzzleConfig.optString("Twitter"));

                if (json.has("key")) {
                    twitterConsumerKey = json.optString("key");
                }

                if (json.has("secret")) {
                    twitterConsumerSecret = json.optString("secret");
                }
            }
        } catch (JSONException e) {

            // Only JSONException is caught; after the stack trace, fields assigned before the
            // failure keep their new values.
            e.printStackTrace();
        }
    }

    /* 隐藏敏感配置值，避免写入日志 */
    private static String mask(String value) {
        // Any non-null value, even an empty string, becomes the same fixed text, so the log shows
        // only whether a field is set; null is returned as null and prints as "null".
        return value == null ? null : "******";
    }

    @Override
    public String toString() {
        // Six fields go through mask; all others are concatenated directly, and a null field
        // appears as "null".
        return "PZChannelConfig{" +
                "gameId='" + gameId + '\'' +
                ", gameSecret='" + mask(gameSecret) + '\'' +
                ", callbackId='" + callbackId + '\'' +
                ", offlineEnable=" + offlineEnable +
                ", debug=" + debug +
                ", channel='" + channel + '\'' +
                ", googlePlayIAPBase64Key='" + googlePlayIAPBase64Key + '\'' +
                ", appId_BLY='" + appId_BLY + '\'' +
                ", facebook_app_id='" + facebook_app_id + '\'' +
                ", avatarWidth=" + avatarWidth +
                ", avatarHeight=" + avatarHeight +
                ", friendsEnable=" + friendsEnable +
                ", appToken_ADJ='" + appToken_ADJ + '\'' +
                ", firstLaunchEventToken_ADJ='" + firstLaunchEventToken_ADJ + '\'' +
                ", loginEventToken_ADJ='" + loginEventToken_ADJ + '\'' +
                ", completeTutorialEventToken_ADJ='" + completeTutorialEventToken_ADJ + '\'' +
                ", paymentEventToken='" + paymentEventToken + '\'' +
                ", appId_RUM='" + appId_RUM + '\'' +
                ", token_RUM='" + mask(token_RUM) + '\'' +
                ", url_RUM='" + url_RUM + '\'' +
                ", appId_RUM_Debug='" + appId_RUM_Debug + '\'' +
                ", token_RUM_Debug='" + mask(token_RUM_Debug) + '\'' +
                ", appId_EC='" + appId_EC + '\'' +
                ", appKey_EC='" + mask(appKey_EC) + '\'' +
                ", domain_EC='" + domain_EC + '\'' +
                ", tag_BI='" + tag_BI + '\'' +
                ", key_BI='" + mask(key_BI) + '\'' +
                ", url_BI='" + url_BI + '\'' +
                ", twitterConsumerKey='" + twitterConsumerKey + '\'' +
                ", twitterConsumerSecret='" + mask(twitterConsumerSecret) + '\'' +
                '}';
    }

}
