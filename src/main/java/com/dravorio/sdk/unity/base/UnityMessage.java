/*
 * Forwards SDK, web view, Facebook and analytics callbacks to the Unity player by calling
 * UnitySendMessage on the GameObject "PZSDKCallback", choosing the method by callback name. Each
 * listener field formats its result with the inherited ConvertTools methods, stores it in the
 * shared json field and sends its string form. Login, reset, switch account and bind all use
 * PassportCallback and differ only by the "type" value; payment and order repair both use
 * PaymentCallback in the same way. Push token, notification, deep link, RUM and permission
 * payloads are sent through unchanged, and unbind and logout send nothing.
 */
package com.dravorio.sdk.unity.base;

import com.dravorio.sdk.PZSDKListener;
import com.dravorio.sdk.account.PZUserInfo;
import com.dravorio.sdk.analyze.PZRUMHelper;
import com.dravorio.sdk.facebook.PZFacebookHelper;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.webview.PZWebViewHelper;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityMessage extends ConvertTools {
    private static final String TAG = "UnityMessage";
    /**
     * These strings are used as method names on the Unity GameObject, so each must match a method
     * in the Unity-side script.
     */
    private static final String PASSPORT_INIT_CALLBACK = "PassportInitCallback";
    private static final String PAYMENT_CALLBACK = "PaymentCallback";
    private static final String PASSPORT_CALLBACK = "PassportCallback";
    private static final String PURCHASED_CALLBACK = "PurchasedCallback";
    private static final String PRODUCTS_CALLBACK = "ProductsCallback";
    private static final String DEEP_LINK_CALLBACK = "DeepLinkCallback";
    private static final String WEB_VIEW_CALLBACK = "WebViewCallback";
    private static final String SHARE_LINK_CALLBACK = "ShareLinkCallback";
    private static final String SHARE_PHOTO_CALLBACK = "SharePhotoCallback";
    private static final String REQUEST_CALLBACK = "RequestCallback";
    private static final String INVITE_CALLBACK = "InviteCallback";
    private static final String FRIENDS_CALLBACK = "FriendsCallback";
    private static final String PUSH_DEVICE_TOKEN_CALLBACK = "PushDeviceTokenCallback";
    private static final String HAS_GRANTED_CALLBACK = "HasGrantedCallback";
    private static final String NOTIFICATION_CALLBACK = "RecvNotificationCallback";
    private static final String RUM_CALLBACK = "RUMCallback";

    // type
    private static final int TYPE_LOGIN = 0;
    /**
     * Sent as the "type" field so the single PassportCallback method can tell which account
     * operation finished.
     */
    private static final int TYPE_RESET = 1;
    private static final int TYPE_SWITCH_ACCOUNT = 2;
    private static final int TYPE_BIND = 3;

    /**
     * These reuse the values 0 and 1 from the passport types; they are only told apart by arriving
     * at PaymentCallback instead.
     */
    private static final int TYPE_PAYMENT = 0;
    private static final int TYPE_REPAIR = 1;

    /**
     * Main SDK listener; most events go through a ConvertTools formatter, while some are forwarded
     * raw.
     */
    protected PZSDKListener mSDKListener = new PZSDKListener() {
        @Override
        public void onSDKInitFinish(int statusCode, String msg) {
            sendMessageToUnity(PASSPORT_INIT_CALLBACK, formatMessage(statusCode, msg));
        }

        @Override
        public void onPushDeviceToken(String token) {
            // The token is passed as the bare message, not wrapped in JSON.
            sendMessageToUnity(PUSH_DEVICE_TOKEN_CALLBACK, token);
        }

        @Override
        public void onNotificationClicked(String jsonData) {
            sendMessageToUnity(NOTIFICATION_CALLBACK, jsonData);
        }

        @Override
        public void onLoginFinish(int statusCode, String msg, PZUserInfo userInfo) {
            // Stores the formatted result in the inherited json field, logs it, then sends the
            // same serialized text.
            json = formatUserInfoResult(TYPE_LOGIN, statusCode, msg, userInfo);
            Logger.d(TAG, json.toString());
            sendMessageToUnity(PASSPORT_CALLBACK, json.toString());
        }

        @Override
        public void onResetFinish(int statusCode, String msg, PZUserInfo userInfo) {
            json = formatUserInfoResult(TYPE_RESET, statusCode, msg, userInfo);
            Logger.d(TAG, json.toString());
            sendMessageToUnity(PASSPORT_CALLBACK, json.toString());
        }

        @Override
        public void onSwitchAccountFinish(int statusCode, String msg, PZUserInfo userInfo) {
            json = formatUserInfoResult(TYPE_SWITCH_ACCOUNT, statusCode, msg, userInfo);
            Logger.d(TAG, json.toString());
            sendMessageToUnity(PASSPORT_CALLBACK, json.toString());
        }

        @Override
        public void onBindFinish(int statusCode, String msg, PZUserInfo userInfo) {
            json = formatUserInfoResult(TYPE_BIND, statusCode, msg, userInfo);
            Logger.d(TAG, json.toString());
            sendMessageToUnity(PASSPORT_CALLBACK, json.toString());
        }

        // Unbind results are not forwarded, so Unity receives no callback for them.
        @Override
        public void onUnbindFinish(int statusCode, String msg, PZUserInfo userInfo) {

        }

        // Logout results are likewise not forwarded to Unity.
        @Override
        public void onLogoutFinish(int statusCode, String msg) {
        }

        @Override
        public void onLocalizedProducts(int statusCode, String msg, List<PZProduct> products) {
            json = formatProducts(statusCode, msg, products);
            Logger.d(TAG, json.toString());
            sendMessageToUnity(PRODUCTS_CALLBACK, json.toString());
        }

        @Override
        public void onPurchasedFinish(PZOrder order) {
            // Builds a flat order object with no "type", "code" or "message", unlike formatOrder;
            // the order is dereferenced directly, so it must not be null.
            json = new JSONObject();
            try {
                json.put("userId", order.getUserId());
                json.put("playerId", order.getPlayerId());
                json.put("serverId", order.getServerId());
                json.put("orderId", order.getOrderId());
                json.put("productId", order.getProductId());
                json.put("productName", order.getProductName());
                json.put("payload", order.getPayload());
                json.put("amount", order.getAmount());
                json.put("currency", order.getCurrency());
                json.put("transactionId", order.getTransactionId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendMessageToUnity(PURCHASED_CALLBACK, json.toString());
        }

        @Override
        public void onPayFinish(int statusCode, String msg, PZOrder order) {
            json = formatOrder(TYPE_PAYMENT, statusCode, msg, order);
            Logger.d(TAG, json.toString());
            sendMessageToUnity(PAYMENT_CALLBACK, json.toString());
        }

        @Override
        public void onRepairOrder(int statusCode, String msg, PZOrder order) {
            // Repair results share PaymentCallback with payments and are marked by type 1.
            json = formatOrder(TYPE_REPAIR, statusCode, msg, order);
            Logger.d(TAG, json.toString());
            sendMessageToUnity(PAYMENT_CALLBACK, json.toString());
        }
    };

    /**
     * A web view closing is reported as a plain code and message pair.
     */
    protected PZWebViewHelper.WebViewListener mWebViewListener = new PZWebViewHelper.WebViewListener() {
        @Override
        public void onWebViewClose(int code, String message) {
            sendMessageToUnity(WEB_VIEW_CALLBACK, formatMessage(code, message));
        }
    };

    protected PZFacebookHelper.ShareLinkListener mShareLinkListener = new
            PZFacebookHelper.ShareLinkListener() {
                @Override
                public void shareLinkCallback(int code, String message) {
                    sendMessageToUnity(SHARE_LINK_CALLBACK, formatMessage(code, message));
                }
            };

    protected PZFacebookHelper.SharePhotoListener mSharePhotoListener = new
            PZFacebookHelper.SharePhotoListener() {
                @Override
                public void sharePhotoCallback(int code, String message) {
                    sendMessageToUnity(SHARE_PHOTO_CALLBACK, formatMessage(code, message));
                }
            };

    /**
     * Invite and plain game requests implement the same interface; these two listeners differ only
     * in which Unity method they call.
     */
    protected PZFacebookHelper.FBGameRequestListener inviteRequestListener = new PZFacebookHelper.FBGameRequestListener() {
        @Override
        public void requestCallback(int code, String message) {
            sendMessageToUnity(INVITE_CALLBACK, formatMessage(code, message));
        }
    };

    protected PZFacebookHelper.FBGameRequestListener requestListener = new PZFacebookHelper.FBGameRequestListener() {
        @Override
        public void requestCallback(int code, String message) {
            sendMessageToUnity(REQUEST_CALLBACK, formatMessage(code, message));
        }
    };

    protected PZFacebookHelper.FBFriendListener mFriendListener = new PZFacebookHelper.FBFriendListener() {
        @Override
        public void onFriends(int code, String message, List<PZFacebookHelper.FBFriendInfo> friends) {
            // Same pattern as the SDK listener: format into json, log it, then send.
            json = formatFriends(code, message, friends);
            Logger.d(TAG, json.toString());
            sendMessageToUnity(FRIENDS_CALLBACK, json.toString());
        }
    };

    /**
     * RUM event data is forwarded untouched.
     */
    protected PZRUMHelper.RUMHandleEvent rumHandleEvent = new
            PZRUMHelper.RUMHandleEvent() {
                @Override
                public void handleEvent(String jsonData) {
                    sendMessageToUnity(RUM_CALLBACK, jsonData);
                }
            };

    /**
     * Static, so it can be called without an instance; the data is forwarded as is.
     */
    public static void unitySendDeepLinkMessage(String jsonData) {
        sendMessageToUnity(DEEP_LINK_CALLBACK, jsonData);
    }

    /**
     * All messages go to the one GameObject "PZSDKCallback", with callback as the method name and
     * message as its single string argument.
     */
    private static void sendMessageToUnity(String callback, String message) {
        UnityPlayer.UnitySendMessage("PZSDKCallback", callback, message);
    }

    /**
     * The enabled value is forwarded exactly as given, with no JSON wrapping.
     */
    protected void notificationEnable(String enabled) {
        sendMessageToUnity(HAS_GRANTED_CALLBACK, enabled);
    }
}
