/*
 * Builds JSON event strings of the form {"ev":...,"attrs":{...}} and hands them to a handler
 * registered through setRUMHandleEvent. Without a handler, each event is logged as a warning and
 * dropped. KPI events start from the app's KPI attributes, then add msg_type and the caller's
 * attributes. traceEvent then adds the RUM attributes, so on equal keys later sources override
 * earlier ones.
 */
package com.dravorio.sdk.analyze;

import android.util.Log;

import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.utils.PZAppData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class PZRUMHelper {

    private static PZRUMHelper _instance;

    private RUMHandleEvent rumHandleEvent;

    /**
     * Guards initialize, so repeated calls send the launch KPI event only once.
     */
    private boolean initialized = false;

    private PZRUMHelper() {
    }

    public static PZRUMHelper getInstance() {
        if (_instance == null) {
            synchronized (PZRUMHelper.class) {
                if (_instance == null) {
                    _instance = new PZRUMHelper();
                }
            }
        }
        return _instance;
    }

    @Deprecated
    public void initialize(Map<String, Object> attrs) {
        if (!initialized) {
            traceKPIEvent("launch", attrs);
            initialized = true;
        }
    }

    @Deprecated
    public void traceKPIEvent(String msgType) {
        traceKPIEvent(msgType, null);
    }

    @Deprecated
    public void tracePaymentKPIEvent(String msgType, PZOrder order) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("currency", order.getCurrency());
        attrs.put("amount", order.getAmount());
        attrs.put("transaction_id", order.getTransactionId());
        attrs.put("payment_processor", "googleplay");
        attrs.put("iap_product_id", order.getProductId());
        attrs.put("action", "success");
        traceKPIEvent(msgType, attrs);
    }

    void tracePurchaseDetail(String action, String reason) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("action", action);
        attrs.put("reason", reason);
        traceKPIEvent("purchasing", attrs);
    }

    private void traceKPIEvent(String msgType, Map<String, Object> attrs) {
        // Copies into a ConcurrentHashMap, which rejects null keys and values. A null in the KPI
        // attributes or in attrs therefore throws NullPointerException here, outside any try.
        Map<String, Object> ret = new ConcurrentHashMap<>(PZAppData.getInstance().getKPIAttrs());
        ret.put("msg_type", msgType);
        if (attrs != null && attrs.size() > 0) {
            // Caller attributes go in after msg_type, so an attrs entry named msg_type replaces
            // it.
            ret.putAll(attrs);
        }
        traceEvent("kpi", ret);
    }

    public void traceEvent(String ev, Map<String, Object> attrs) {
        // Adds the RUM attributes into the caller's map itself, so attrs must be non-null and
        // mutable.
        attrs.putAll(PZAppData.getInstance().getRUMAttrs());
        try {
            JSONObject object = new JSONObject();
            object.put("ev", ev);
            object.put("attrs", new JSONObject(attrs));

            if (rumHandleEvent != null) {
                rumHandleEvent.handleEvent(object.toString());
            } else {
                Log.w("PZRUMHelper", "rumHandleEvent is null, Unity need call setRUMHandleEvent method.");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRUMHandleEvent(RUMHandleEvent handleEvent) {
        this.rumHandleEvent = handleEvent;
    }

    public interface RUMHandleEvent {
        void handleEvent(String jsonStr);
    }
}
