// Stand-in for the Adjust SDK's AdjustEvent: the event token, callback parameters, order id and revenue.
package com.adjust.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustEvent {

    private final String eventToken;

    private final JSONObject callbackParameters = new JSONObject();

    private String orderId;

    private Double revenue;

    private String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        try {
            callbackParameters.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    @Override
    public String toString() {
        return eventToken + " " + callbackParameters + (revenue != null ? " revenue=" + revenue + " " + currency + " orderId=" + orderId : "");
    }
}
