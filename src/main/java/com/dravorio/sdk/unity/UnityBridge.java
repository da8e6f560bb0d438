/*
 * Exposes SDK operations as plain methods taking ints, booleans and JSON strings. Each JSON
 * argument is turned into typed objects or values, and most calls are forwarded to the PZPlatform
 * singleton; some getters go to PZAccount, PZChannelConfig, PZAppData, PZDevice or PZUtils.
 * Results return as strings or booleans, or go through listener fields passed along, such as
 * mSDKListener at init. Each method decides on its own what malformed JSON does: some skip the
 * forwarded call, while others forward defaults. Several social methods only log socialType.
 */
package com.dravorio.sdk.unity;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.dravorio.sdk.PZGameInfo;
import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.PZPlayer;
import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.analyze.PZRUMHelper;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.unity.base.UnityMessage;
import com.dravorio.sdk.utils.PZAppData;
import com.dravorio.sdk.utils.PZChannelConfig;
import com.dravorio.sdk.utils.PZDevice;
import com.dravorio.sdk.utils.PZUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityBridge extends UnityMessage {

    private final static String TAG = UnityBridge.class.getSimpleName();

    /**
     * Returned by getUnityBridgeVersion and logged at init. It is separate from getSDKVersion,
     * which asks PZPlatform.
     */
    private static final String VERSION = "2.1.3";

    /**
     * Codes for the int selectors: NOTIFICATION for hasGranted's permissionType, and the other
     * three for traceEvent's platformType.
     */
    private static final int NOTIFICATION = 0;
    private static final int FB = 1;
    private static final int FIR = 2;
    private static final int ADJ = 3;

	/**
	 * Passes mSDKListener to PZPlatform.init, then registers rumHandleEvent with PZRUMHelper.
	 */
	public void initNativeSDK() {
        Log.d(TAG, "Call initNativeSDK. UnityBridge version: " + VERSION);
        PZPlatform.getInstance().init(mSDKListener);
        PZRUMHelper.getInstance().setRUMHandleEvent(rumHandleEvent);
    }

    /**
     * Copies every top-level key with the value org.json holds. Nested objects stay JSONObject or
     * JSONArray, and a JSON null becomes JSONObject.NULL. Malformed JSON forwards nothing.
     */
    public void setExtendDeviceAttrs(String attrsJson) {

        try {

            JSONObject jsonObject = new JSONObject(attrsJson);

            Map<String, Object> attrs = new HashMap<>();

            Iterator<String> iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                attrs.put(key, jsonObject.opt(key));
            }

            PZPlatform.getInstance().setExtendDeviceAttrs(attrs);

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    public void login(int socialType) {
        Log.d(TAG, "Call login. type=" + socialType);
        PZPlatform.getInstance().login(socialType);
    }

    public void resetAccount() {
        Log.d(TAG, "Call resetAccount.");
        PZPlatform.getInstance().resetAccount();
    }

    public void resetAccount(String productId) {
        Log.d(TAG, "Call resetAccount.");
        PZPlatform.getInstance().resetAccount(productId);
    }

    public void switchAccount(int socialType, boolean autoLogin) {
        Log.d(TAG, "Call switchAccount. type=" + socialType + ", silent=" + autoLogin);
        PZPlatform.getInstance().switchAccount(socialType, autoLogin);
    }

    public void bindAccount(int socialType, boolean autoLogin) {
        Log.d(TAG, "Call bindAccount. type=" + socialType + ", silent=" + autoLogin);
        PZPlatform.getInstance().bindAccount(socialType, autoLogin);
    }

    public void unbindAccount(int socialType) {
        Log.d(TAG, "Call unbindAccount. type=" + socialType);
        PZPlatform.getInstance().unbindAccount(socialType);
    }

    public boolean isBound(int socialType) {
        Log.d(TAG, "Call isBound. isBound=" + PZPlatform.getInstance().isBound(socialType));
        return PZPlatform.getInstance().isBound(socialType);
    }

    public void updateBind(int socialType) {
        Log.d(TAG, "Call updateBind. type=" + socialType);
        PZPlatform.getInstance().updateBind(socialType);
    }

    /**
     * Serializes the offline user's JSON form into a string for the caller.
     */
    public String getOfflineUser() {
        return PZPlatform.getInstance().getOfflineUser().toJSON().toString();
    }

    public String getCurrentUserId() {
        return PZAccount.getInstance().getCurrentUserInfo().getUserId();
    }

    /**
     * Missing keys become empty strings through optString. Malformed JSON returns before enterGame
     * is called, so no player is forwarded.
     */
    public void enterGame(String player) {
        Log.d(TAG, "Call enterGame. player=" + player);
        PZPlayer pzPlayer = new PZPlayer();
        try {
            JSONObject json = new JSONObject(player);
            pzPlayer.setPlayerName(json.optString("playerName"));
            pzPlayer.setPlayerId(json.optString("playerId"));
            pzPlayer.setServerId(json.optString("serverId"));
            pzPlayer.setLevel(json.optString("level"));
            pzPlayer.setVipLevel(json.optString("vipLevel"));
            pzPlayer.setCreateTime(json.optString("createTime"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        PZPlatform.getInstance().enterGame(pzPlayer);
    }

    public void localizedProducts(String products) {

        Log.d(TAG, "localizedProducts=" + products);

        // Null or empty input forwards nothing. Input that is not a valid JSON array fails before
        // any entry is added, so an empty list is still forwarded.
        if (!TextUtils.isEmpty(products)) {
            List<String> list = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(products);
                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PZPlatform.getInstance().localizedProducts(list);
        }
    }

    /**
     * Missing keys become empty strings, and amount is set only when present. Malformed JSON still
     * forwards a default product. A non-numeric amount throws NumberFormatException, which this
     * catch does not cover, so pay is not reached.
     */
    public void pay(String product) {
        Log.d(TAG, "pay=" + product);
        PZProduct pzProduct = new PZProduct();
        try {
            JSONObject json = new JSONObject(product);
            pzProduct.setProductId(json.optString("productId"));
            pzProduct.setTitle(json.optString("title"));
            pzProduct.setDescription(json.optString("description"));
            pzProduct.setCurrency(json.optString("currency"));
            pzProduct.setPrice(json.optString("price"));
            pzProduct.setPayload(json.optString("payload"));
            String amount = json.optString("amount");
            if (!TextUtils.isEmpty(amount)) {
                pzProduct.setAmount(Float.valueOf(amount));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PZPlatform.getInstance().pay(PZPlatform.getInstance().getActivity(), pzProduct);
    }

    public String getSDKVersion() {
        return PZPlatform.getInstance().getSDKVersion();
    }

    public void showWebView(String url) {
        Log.d(TAG, "Call showWebView method. url=" + url);
        PZPlatform.getInstance().showWebView(url, mWebViewListener);
    }

    /**
     * The JSON key language fills the game language. On malformed JSON, a PZGameInfo with no
     * fields set is still forwarded.
     */
    public void setGameInfo(String info) {
        Log.d(TAG, "Call setGameInfo method. gameInfo=" + info);

        PZGameInfo gameInfo = new PZGameInfo();

        try {
            JSONObject json = new JSONObject(info);
            gameInfo.setGameVersion(json.optString("gameVersion"));
            gameInfo.setResVersion(json.optString("resVersion"));
            gameInfo.setGameLanguage(json.optString("language"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PZPlatform.getInstance().setGameInfo(gameInfo);
    }

    /**
     * FB and FIR events get the JSON converted by json2Bundle, and ADJ events by json2Map. Any
     * other platformType, including NOTIFICATION's 0, is ignored.
     */
    public void traceEvent(int platformType, String type, String jsonString) {
        switch (platformType) {
            case FB:
                PZPlatform.getInstance().traceFBEvent(type, json2Bundle(jsonString));
                break;
            case FIR:
                PZPlatform.getInstance().traceFIREvent(type, json2Bundle(jsonString));
                break;
            case ADJ:
                PZPlatform.getInstance().traceADJEvent(type, json2Map(jsonString));
                break;
        }
    }

    /**
     * Wraps the returned map in a JSONObject to hand it back as one JSON string, in the same way
     * as getKPIAttrs.
     */
    public String getBIAttrs() {
        return new JSONObject(PZPlatform.getInstance().getBIAttrs()).toString();
    }

    public void traceCompleteTutorial() {
        PZPlatform.getInstance().traceCompleteTutorial();
    }

    /**
     * style 1 selects the custom notification, which takes no subtitle. A missing style reads as
     * 0, so it and any other value use the standard call. delay defaults to 0, and malformed JSON
     * shows nothing.
     */
    public void displayLocalNotification(String jsonString) {
        Log.d(TAG, "Call displayLocalNotification. jsonString=" + jsonString);
        try {
            JSONObject json = new JSONObject(jsonString);
            if (json.optInt("style") == 1) {
                PZPlatform.getInstance().displayLocalCustomNotification(
                        json.optString("title"),
                        json.optString("message"),
                        json.optString("data"),
                        json.optString("audioName"),
                        json.optInt("delay"));
            } else {
                PZPlatform.getInstance().displayLocalNotification(
                        json.optString("title"),
                        json.optString("subtitle"),
                        json.optString("message"),
                        json.optString("data"),
                        json.optString("audioName"),
                        json.optInt("delay"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Arguments are forwarded unchanged; interval and dayTime are not checked here.
     */
    public void displayLocalRepeatNotification(String title, String subTitle, String message,
                                             String data, int interval, long dayTime) {
        PZPlatform.getInstance().displayLocalRepeatNotification(title, subTitle, message, data,
                interval, dayTime);
    }

    public void clearAllNotifications() {
        PZPlatform.getInstance().clearAllNotifications();
    }

    public void cancelAllNotifications() {
        PZPlatform.getInstance().cancelAllNotifications();
    }

    /**
     * Replies through notificationEnable with "1" or "0" instead of a return value. Other
     * permission types get no reply at all.
     */
    public void hasGranted(int permissionType) {
        if (permissionType == NOTIFICATION) {
            if (PZPlatform.getInstance().isNotificationEnabled()) {
                notificationEnable("1");
            } else {
                notificationEnable("0");
            }
        }
    }

    /**
     * Marked for API 26 and later, so callers must check the device version first.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void openNotificationSetting() {
        PZPlatform.getInstance().openNotificationSetting();
    }

    public String getPushDeviceTokenMessage() {
        return PZPlatform.getInstance().getPushDeviceTokenMessage();
    }

    public boolean isConnected(int socialType) {
        return PZPlatform.getInstance().isConnected(socialType);
    }

    public void disconnect(int socialType) {
        PZPlatform.getInstance().disconnect(socialType);
    }

    /**
     * Only linkUrl and quote are read, and socialType is only logged. Malformed JSON shares
     * nothing.
     */
    public void shareLink(int socialType, String jsonString) {
        Log.d(TAG, "Call shareLink. socialType=" + socialType + ", content=" + jsonString);
        try {
            JSONObject json = new JSONObject(jsonString);
            PZPlatform.getInstance().shareLink(
                    json.optString("linkUrl"),
                    json.optString("quote"),
                    mShareLinkListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * caption and imageUrl stay empty strings if parsing fails. The raw image bytes and their
     * length are forwarded either way.
     */
    public void sharePhoto(int socialType, String jsonString, byte[] data, int dataLength) {
        Log.d(TAG, "Call sharePhoto. socialType=" + socialType + ", content=" + jsonString);
        String caption = "";
        String imageUrl = "";
        try {
            JSONObject json = new JSONObject(jsonString);
            caption = json.optString("caption");
            imageUrl = json.optString("imageUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PZPlatform.getInstance().sharePhoto(data, dataLength, imageUrl, caption, mSharePhotoListener);
    }

    public void setAvatarSize(int dp_width, int dp_height) {
        Log.d(TAG, "Call setAvatarSize. width=" + dp_width + ", height=" + dp_height);
        PZPlatform.getInstance().setAvatarSize(dp_width, dp_height);
    }

    /**
     * socialType is only logged; the friend list is delivered to mFriendListener.
     */
    public void friends(int socialType) {
        Log.d(TAG, "Call friends. socialType=" + socialType);
        PZPlatform.getInstance().friends(mFriendListener);
    }

    /**
     * Only title and message are read, and socialType is only logged. Malformed JSON sends no
     * invite.
     */
    public void invite(int socialType, String jsonString) {
        Log.d(TAG, "Call invite. socialType=" + socialType + ", content=" + jsonString);
        try {
            JSONObject json = new JSONObject(jsonString);
            PZPlatform.getInstance().invite(
                    json.optString("title"),
                    json.optString("message"),
                    inviteRequestListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A parse failure forwards null title, message and data with filterType 0. A successful parse
     * turns missing keys into empty strings instead. The fourth argument is always null.
     */
    public void request(int socialType, String jsonString) {
        Log.d(TAG, "Call request. socialType=" + socialType + ", content=" + jsonString);

        String title = null;
        String message = null;
        String data = null;
        int filterType = 0;

        try {
            JSONObject json = new JSONObject(jsonString);
            title = json.optString("title");
            message = json.optString("message");
            data = json.optString("data");
            filterType = json.optInt("filterType");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PZPlatform.getInstance().request(title, message, data, null, filterType, requestListener);
    }

    public void showFAQs() {
        Log.d(TAG, "Call showFAQs.");
        PZPlatform.getInstance().showFAQs();
    }

    public String getConfigAttrs() {
        return PZChannelConfig.getInstance().getConfigContent();
    }

    /**
     * Converts the KPI map to a JSON string in the same way as getBIAttrs.
     */
    public String getKPIAttrs() {
        return new JSONObject(PZAppData.getInstance().getKPIAttrs()).toString();
    }

    /**
     * Reads the version name through the activity held by PZPlatform.
     */
    public String getAppVersion() {
        return PZUtils.getAppVersionName(PZPlatform.getInstance().getActivity());
    }

    public String getCurrentClientId() {
        return PZAccount.getInstance().getCurrentUserInfo().getClientId();
    }

    /**
     * Uses PZPlatform's activity as the context for the install id lookup.
     */
    public String getDeviceId() {
        return PZDevice.getDeviceInstallId(PZPlatform.getInstance().getActivity());
    }

    public String getUnityBridgeVersion() {
        return VERSION;
    }

}
