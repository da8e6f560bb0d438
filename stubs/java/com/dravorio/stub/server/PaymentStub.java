// Stand-in for the SDK vendor's payment server: creates orders and delivers each once its Google Play receipt checks out.
package com.dravorio.stub.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaymentStub implements PZStubServer.Route {

    /** Orders by order id, kept across server restarts like a database. */
    private static final Map<String, JSONObject> ORDERS = new HashMap<>();
    private static long nextOrder = 1;

    @Override
    public JSONObject answer(String path, String query, String body) throws Exception {
        JSONObject req = body == null || body.isEmpty() ? new JSONObject() : new JSONObject(body);
        synchronized (ORDERS) {
            switch (path) {
                case "/payment/order":
                    if (req.optString("fpid").isEmpty() || req.optString("product_id").isEmpty()) {
                        return PZStubServer.result(30001, "Missing fpid or product_id", null);
                    }
                    String orderId = "PZ" + System.currentTimeMillis() + "-" + nextOrder++;
                    ORDERS.put(orderId, req);
                    return PZStubServer.result(0, "success", new JSONObject().put("order_id", orderId));
                case "/payment/callback":
                    return deliver(req);
                default:
                    return PZStubServer.result(404, "Unknown path " + path, null);
            }
        }
    }

    /** Checks the order and the purchase the store signed for it, then delivers the order once. */
    private static JSONObject deliver(JSONObject req) throws Exception {
        String orderId = req.optString("order_id");
        JSONObject order = ORDERS.get(orderId);
        if (order == null) {
            return PZStubServer.result(30004, "Order not found", null);
        }
        if (order.optBoolean("delivered")) {
            return PZStubServer.result(30008, "Order already delivered", null);
        }
        JSONObject receipt = req.optJSONObject("receipt_data");
        String data = receipt != null ? receipt.optString("purchase_data") : "";
        JSONObject purchase = data.startsWith("{") ? new JSONObject(data) : new JSONObject();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
        if (receipt == null || !Base64.getEncoder().encodeToString(digest).equals(receipt.optString("data_signature"))
                || purchase.optInt("purchaseState", -1) != 0
                || !orderId.equals(purchase.optString("developerPayload"))
                || !order.optString("product_id").equals(purchase.optString("productId"))
                || !order.optString("fpid").equals(req.optString("fpid"))
                || !purchase.optString("orderId").equals(req.optString("transaction_id"))) {
            return PZStubServer.result(30005, "Invalid receipt", null);
        }
        order.put("delivered", true);
        return PZStubServer.result(0, "success", null);
    }
}
