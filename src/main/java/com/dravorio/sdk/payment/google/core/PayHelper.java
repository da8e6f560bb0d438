/*
 * Sends order calls to the payment backend: creating an order before a Google Play purchase and
 * verifying one after it. createOrderRequest builds a JSON body from app data, configuration, the
 * signed-in account and the product, posts it on ThreadPoolManager.EXECUTOR, and turns the reply
 * into a PZOrder. Verification comes in two forms: an asynchronous one with a VerifyOrderListener
 * and a synchronous one that returns the raw reply. Listeners are called on the executor's thread,
 * except for the 52005 request-building failure, which is reported on the caller's thread; every
 * path checks the listener for null.
 */
package com.dravorio.sdk.payment.google.core;

import android.text.TextUtils;
import android.util.Log;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.utils.OkHttpUtils;
import com.dravorio.sdk.utils.PZAppData;
import com.dravorio.sdk.utils.PZChannelConfig;
import com.dravorio.sdk.utils.ThreadPoolManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayHelper {

    /**
     * Result of order creation: code 0 with a filled PZOrder, otherwise a nonzero code, a message
     * and a null order.
     */
    public interface CreateOrderListener {
        void onCreateOrder(int resultCode, String resultMsg, PZOrder pzOrder);
    }

    /**
     * Result of verification: the server's code and message, or 50001 or 10000 for an unparseable
     * or empty reply.
     */
    public interface VerifyOrderListener {
        void onVerifyOrder(int resultCode, String resultMsg);
    }

    public static void createOrderRequest(final PZProduct product, final CreateOrderListener createOrderListener) {
        // Starts from PZAppData's JSON and adds the order fields; product_id and real_product_id
        // both carry the same product ID, and channel is fixed to googleplay.
        final JSONObject json = PZAppData.getInstance().toJSON();
        try {
            json.put("appid", PZPlatform.getInstance().getConfig().getGameId());
            json.put("appservid", PZPlatform.getInstance().getConfig().getCallbackId());
            json.put("fpid", PZAccount.getInstance().getCurrentUserInfo().getUserId());
            json.put("game_uid", PZPlatform.getInstance().getPlayer().getPlayerId());
            json.put("channel", "googleplay");
            json.put("product_id", product.getProductId());
            json.put("real_product_id", product.getProductId());
            json.put("package_channel", PZChannelConfig.getInstance().getChannel());
            json.put("developer_payload", product.getPayload());
            json.put("currency", product.getCurrency());
        } catch (JSONException e) {
            // A JSONException while building the body is reported as 52005.
            if (createOrderListener != null) {
                createOrderListener.onCreateOrder(52005, "Create order request data Exception !", null);
            }
            e.printStackTrace();
        }
        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("PayHelper", "createOrder request==" + json);
                String result = OkHttpUtils.syncPostRequest(Constant.paymentOrderUrl, json);
                Log.d("PayHelper", "createOrder result=" + result);
                // Code 0 builds the order; any other server code is passed through with the msg
                // field, an unparseable reply gives 50001 and an empty one gives 10000.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int resultCode = resultJson.optInt("code");
                        if (resultCode == 0) {
                            // optString returns the data value as JSON text whether the server
                            // sent an object or a string, so it is parsed a second time. A missing
                            // data field yields an empty string, the parse throws, and the result
                            // is 50001.
                            String dataJsonStr = resultJson.optString("data");
                            JSONObject dataJson = new JSONObject(dataJsonStr);
                            String orderId = dataJson.optString("order_id");
                            // The order combines the product's id, title, payload, amount and
                            // currency with account, player, server and game values read when the
                            // response arrives, not when the request was built.
                            PZOrder pzOrder = new PZOrder();
                            pzOrder.setProductId(product.getProductId());
                            pzOrder.setProductName(product.getTitle());
                            pzOrder.setOrderId(orderId);
                            pzOrder.setPayload(product.getPayload());
                            pzOrder.setUserId(PZAccount.getInstance().getCurrentUserInfo().getUserId());
                            pzOrder.setPlayerId(PZPlatform.getInstance().getPlayer().getPlayerId());
                            pzOrder.setServerId(PZPlatform.getInstance().getPlayer().getServerId());
                            pzOrder.setAmount(product.getAmount());
                            pzOrder.setCurrency(product.getCurrency());
                            pzOrder.setGameId(PZPlatform.getInstance().getConfig().getGameId());
                            pzOrder.setChannel("googleplay");
                            pzOrder.setPackage_channel(PZChannelConfig.getInstance().getChannel());
                            if (createOrderListener != null) {
                                createOrderListener.onCreateOrder(0, "", pzOrder);
                            }
                        } else {
                            if (createOrderListener != null) {
                                String resultMsg = resultJson.optString("msg");
                                createOrderListener.onCreateOrder(resultCode, resultMsg, null);
                            }
                        }
                    } catch (JSONException e) {
                        if (createOrderListener != null) {
                            createOrderListener.onCreateOrder(50001, "Parse create order data exception !", null);
                        }
                        e.printStackTrace();
                    }
                } else {
                    if (createOrderListener != null) {
                        createOrderListener.onCreateOrder(10000, "Network request exception !", null);
                    }
                }
            }
        });
    }

    /**
     * Posts the map, converted by OkHttpUtils.getPostJsonData, to the callback URL on the executor
     * and reports through orderListener; unlike createOrderRequest, the error text comes from
     * message, not msg.
     */
    public static void verifyOrderRequest(final Map<String, Object> data, final VerifyOrderListener orderListener) {
        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = OkHttpUtils.getPostJsonData(data);
                Log.d("PayHelper", "verifyOrder request=" + json);
                String result = OkHttpUtils.syncPostRequest(Constant.paymentCallbackUrl, json);
                Log.d("PayHelper", "verifyOrder result=" + result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        int resultCode = resultJson.optInt("code");
                        String resultMsg = resultJson.optString("message");
                        if (orderListener != null) {
                            orderListener.onVerifyOrder(resultCode, resultMsg);
                        }
                    } catch (JSONException e) {
                        if (orderListener != null) {
                            orderListener.onVerifyOrder(50001, "Parse verify order data exception !");
                        }
                        e.printStackTrace();
                    }
                } else {
                    if (orderListener != null) {
                        orderListener.onVerifyOrder(10000, "Verify order failed !");
                    }
                }
            }
        });
    }

    /**
     * Variant used by GooglePaySub.verifyOrder. It runs on the calling thread, passes 30 * 1000L
     * (30000) as an extra argument to the post, and returns the raw reply, leaving empty and parse
     * handling to the caller.
     */
    public static String verifyOrderRequest(final Map<String, Object> data) {
        JSONObject json = OkHttpUtils.getPostJsonData(data);
        Log.d("PayHelper", "verifyOrder request=" + json);
        String result = OkHttpUtils.syncPostRequest(Constant.paymentCallbackUrl, json, 30 * 1000L);
        Log.d("PayHelper", "verifyOrder result=" + result);
        return result;
    }

}
