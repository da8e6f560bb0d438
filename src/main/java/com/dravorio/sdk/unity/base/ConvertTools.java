/*
 * Turns SDK result objects (user info, products, orders, Facebook friends, or a bare code and
 * message) into JSON for the Unity side, and parses flat JSON strings into a Map or an Android
 * Bundle. Every method writes into the shared protected json field, so the field only ever holds
 * the most recent result or parsed input. The two parsers also reuse one cached Map and one cached
 * Bundle, clearing them on each call, so a collection returned earlier is emptied and refilled by
 * the next parse. JSON errors are printed and swallowed, and the method returns whatever it had
 * built when the error occurred.
 */
package com.dravorio.sdk.unity.base;

import android.os.Bundle;

import com.dravorio.sdk.account.PZUserInfo;
import com.dravorio.sdk.facebook.PZFacebookHelper;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZProduct;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConvertTools {
    /**
     * Cached map reused by json2Map: created on first use, then cleared and refilled on each later
     * call, so every caller gets the same instance.
     */
    private Map<String, Object> values;
    private Bundle bundle;
    /**
     * Shared with subclasses, which assign the formatters' results back into it before sending.
     */
    protected JSONObject json;
    /**
     * Scratch object for the "result" envelope; formatUserInfoResult nulls it on exit, formatOrder
     * leaves it set.
     */
    private JSONObject data;
    private JSONObject user;

    /**
     * Builds {"type", "result": {"code", "message", "user"}}; "user" is added only when userInfo
     * is non-null. With type 0, code 0, message "ok" and a null userInfo the result is
     * {"type":0,"result":{"code":0,"message":"ok"}}.
     */
    protected JSONObject formatUserInfoResult(final int type, final int code,
            final String message, PZUserInfo userInfo) {
        json = new JSONObject();
        data = new JSONObject();

        try {
            user = new JSONObject();
            if (userInfo != null) {
                // Each social account block is added only when that account's data is present, so
                // "facebook" and "twitter" may each be absent.
                if (userInfo.getFacebookSocialData() != null) {
                    JSONObject fb = new JSONObject();
                    fb.put("openId", userInfo.getFacebookSocialData().getId());
                    fb.put("nickname", userInfo.getFacebookSocialData().getName());
                    fb.put("avatarUrl", userInfo.getFacebookSocialData().getAvatar());
                    fb.put("email", userInfo.getFacebookSocialData().getEmail());
                    fb.put("type", userInfo.getFacebookSocialData().getType());
                    fb.put("token", userInfo.getFacebookSocialData().getToken());
                    user.put("facebook", fb);
                }

                if (userInfo.getTwitterSocialData() != null) {
                    JSONObject tw = new JSONObject();
                    tw.put("openId", userInfo.getTwitterSocialData().getId());
                    tw.put("nickname", userInfo.getTwitterSocialData().getName());
                    tw.put("avatarUrl", userInfo.getTwitterSocialData().getAvatar());
                    tw.put("email", userInfo.getTwitterSocialData().getEmail());
                    tw.put("type", userInfo.getTwitterSocialData().getType());
                    tw.put("token", userInfo.getTwitterSocialData().getToken());
                    user.put("twitter", tw);
                }

                // Unlike the social blocks, "gameParams" is always written for a non-null user, as
                // an empty object when the user has no game parameters.
                JSONObject gameParams = new JSONObject();
                if (userInfo.getGameParams() != null) {
                    gameParams.put("host", userInfo.getGameParams().getHost());
                    gameParams.put("port", userInfo.getGameParams().getPort());
                    gameParams.put("status", userInfo.getGameParams().getStatus());
                }

                user.put("clientId", userInfo.getClientId());
                // The user id is exported under the key "fpId", not "userId".
                user.put("fpId", userInfo.getUserId());
                user.put("sessionKey", userInfo.getSessionKey());
                user.put("isNew", userInfo.isNew());
                user.put("createTime", userInfo.getUserIdCreateTs());
                user.put("gameParams", gameParams);

                data.put("user", user);
            }

            data.put("code", code);
            // With org.json, put with a null value removes the key, so a null message leaves
            // "message" out. The same holds for any null user or order field.
            data.put("message", message);
            json.put("type", type);
            json.put("result", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the scratch fields are cleared; the returned object is still held in json.
        user = null;
        data = null;
        return json;
    }

    /**
     * Unlike the user and order formatters, the result is flat, {"products", "code", "message"},
     * with no "type" or "result" wrapper; "products" is left out when the list is null or empty.
     */
    protected JSONObject formatProducts(final int code, final String message,
            final List<PZProduct> products) {
        json = new JSONObject();
        try {
            if (products != null && products.size() > 0) {
                final JSONArray array = new JSONArray();
                for (final PZProduct product : products) {
                    // This local shadows the data field, so the field is not touched here.
                    final JSONObject data = new JSONObject();
                    data.put("productId", product.getProductId());
                    data.put("title", product.getTitle());
                    data.put("description", product.getDescription());
                    data.put("currency", product.getCurrency());
                    data.put("price", product.getPrice());
                    data.put("amount", product.getAmount());
                    array.put(data);
                }
                json.put("products", array);
            }

            json.put("code", code);
            json.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Uses the same {"type", "result"} envelope as formatUserInfoResult, with "order" added to the
     * result only when order is non-null.
     */
    protected JSONObject formatOrder(final int type, final int code,
            final String message, PZOrder order) {
        json = new JSONObject();
        data = new JSONObject();
        try {
            if (order != null) {
                JSONObject orderObj = new JSONObject();
                orderObj.put("userId", order.getUserId());
                orderObj.put("playerId", order.getPlayerId());
                orderObj.put("serverId", order.getServerId());
                orderObj.put("orderId", order.getOrderId());
                orderObj.put("productId", order.getProductId());
                orderObj.put("productName", order.getProductName());
                orderObj.put("payload", order.getPayload());
                orderObj.put("amount", order.getAmount());
                orderObj.put("currency", order.getCurrency());
                orderObj.put("transactionId", order.getTransactionId());
                data.put("order", orderObj);
            }

            data.put("code", code);
            data.put("message", message);
            json.put("type", type);
            json.put("result", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Flat {"friends", "code", "message"}; "friends" is omitted for a null or empty list, and each
     * entry carries only id, name and avatar.
     */
    protected JSONObject formatFriends(final int code, final String message,
            final List<PZFacebookHelper.FBFriendInfo> friends) {
        json = new JSONObject();
        try {
            if (friends != null && friends.size() > 0) {
                final JSONArray friendArray = new JSONArray();
                for (final PZFacebookHelper.FBFriendInfo friend : friends) {
                    final JSONObject friendObj = new JSONObject();
                    friendObj.put("openId", friend.getId());
                    friendObj.put("nickname", friend.getName());
                    friendObj.put("avatarUrl", friend.getAvatar());
                    friendArray.put(friendObj);
                }
                json.put("friends", friendArray);
            }

            json.put("code", code);
            json.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns the serialized string rather than the object; for code 1 and message "x" the string
     * contains "code":1 and "message":"x".
     */
    protected String formatMessage(final int code, final String message) {
        json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Reads only top-level keys and stores each value as a string via optString, so
     * {"a":1,"b":true} becomes a → "1" and b → "true", and a nested object becomes its JSON text.
     * On invalid JSON the cleared, or partly filled, cached map is returned.
     */
    protected Map<String, Object> json2Map(final String value) {
        if (values == null)
            values = new ConcurrentHashMap<String, Object>();
        else
            values.clear();

        try {
            // Overwrites the shared json field with the parsed input.
            json = new JSONObject(value);
            final Iterator<String> keyIterator = json.keys();
            while (keyIterator.hasNext()) {
                final String key = keyIterator.next();
                values.put(key, json.optString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Same flattening as json2Map, but into the cached Bundle with every value put as a
     * CharSequence string.
     */
    protected Bundle json2Bundle(final String value) {
        if (bundle == null)
            bundle = new Bundle();
        else
            bundle.clear();

        try {
            json = new JSONObject(value);
            final Iterator<String> keyIterator = json.keys();
            while (keyIterator.hasNext()) {
                final String key = keyIterator.next();
                bundle.putCharSequence(key, json.optString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }
}
