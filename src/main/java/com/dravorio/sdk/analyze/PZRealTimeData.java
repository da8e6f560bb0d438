/*
 * Posts KPI events (launch, login, new user, payment) to a logging endpoint as signed HTTP
 * requests. Tag, key and base URL are read from channel config once, when the singleton is built.
 * Each event stamps the current second, signs "pid:tag:key:timestamp" with MD5, formats the
 * request URL and posts a JSON body {"ev":"kpi","ts":...,"attrs":{...}} on the shared thread pool.
 * Attributes merge KPI data, then RUM data, then msg_type and event fields, with later keys
 * winning. Only launchEvent reads the debug flag, so it must run first for the other events to be
 * skipped in sandbox mode.
 */
package com.dravorio.sdk.analyze;

import android.text.TextUtils;

import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.utils.OkHttpUtils;
import com.dravorio.sdk.utils.PZAppData;
import com.dravorio.sdk.utils.PZChannelConfig;
import com.dravorio.sdk.utils.PZUtils;
import com.dravorio.sdk.utils.ThreadPoolManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PZRealTimeData {

    /**
     * The placeholders take, in order: base URL, pid, tag, timestamp and signature.
     */
    private String URL_FORMAT = "%s/log?pid=%d&tag=%s&timestamp=%s&signature=%s";

    /**
     * Set only by launchEvent; until then it stays false, so the other events are posted.
     */
    private boolean isSandbox = false;
    /**
     * Nothing in this class changes it, so the signed string and URL always carry pid 0.
     */
    private int pid = 0;
    private String tag = "";
    private String key = "";
    private String url = "";
    /**
     * timestamp, signature, realUrl and json are shared fields that every event call overwrites.
     * Each call hands its freshly built values to postData straight away.
     */
    private String timestamp = "";
    private String signature = "";
    private String realUrl = "";
    private JSONObject json;

    private static PZRealTimeData _instance = null;

    /**
     * Config values are captured only here, so later changes to channel config do not reach this
     * instance.
     */
    private PZRealTimeData() {
        tag = PZChannelConfig.getInstance().getTag_BI();
        key = PZChannelConfig.getInstance().getKey_BI();
        url = PZChannelConfig.getInstance().getUrl_BI();
    }

    public static PZRealTimeData getInstance() {
        if (_instance == null) {
            synchronized (PZRealTimeData.class) {
                if (_instance == null) {
                    _instance = new PZRealTimeData();
                }
            }
        }
        return _instance;
    }

    public void launchEvent(final Map<String, Object> attrs) {
        // In debug builds nothing is posted. The stored flag also makes later login, new-user and
        // payment calls return early.
        isSandbox = PZPlatform.getInstance().getConfig().isDebug();
        if (isSandbox) {
            return;
        }

        if (checkParameters()) {
            // Seconds since the epoch; for example, 1234567 ms gives "1234".
            timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            // With pid 0, tag "t", key "k" and timestamp "1234", the hashed string is
            // "0:t:k:1234". The key enters only the hash, never the URL.
            signature = PZUtils.md5(pid + ":" + tag + ":" + key + ":" + timestamp);
            // Yields "<url>/log?pid=0&tag=t&timestamp=1234&signature=<hash>".
            realUrl = String.format(URL_FORMAT, url, pid, tag, timestamp, signature);

            Map<String, Object> ret = new HashMap<>();
            ret.putAll(PZAppData.getInstance().getKPIAttrs());
            ret.putAll(PZAppData.getInstance().getRUMAttrs());
            // Set after the KPI and RUM maps, so it overrides any msg_type they carry; caller
            // attrs come last and can override it in turn.
            ret.put("msg_type", "launch");

            if (attrs != null && attrs.size() > 0) {
                ret.putAll(attrs);
            }

            try {
                json = new JSONObject();
                json.put("ev", "kpi");
                json.put("ts", timestamp);
                json.put("attrs", new JSONObject(ret));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The posted body repeats the signed timestamp as "ts".
            postData(realUrl, json);
        } else {
            Logger.w("'tag' or 'key' or 'url' is empty, please check assets/SDKConfig_Android.json config.");
        }
    }

    public void loginEvent() {
        // Uses the flag left by the last launchEvent instead of reading the config again.
        if (isSandbox) {
            return;
        }

        if (checkParameters()) {
            timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            signature = PZUtils.md5(pid + ":" + tag + ":" + key + ":" + timestamp);
            realUrl = String.format(URL_FORMAT, url, pid, tag, timestamp, signature);

            Map<String, Object> ret = new HashMap<>();
            ret.putAll(PZAppData.getInstance().getKPIAttrs());
            ret.putAll(PZAppData.getInstance().getRUMAttrs());
            ret.put("msg_type", "login");

            try {
                json = new JSONObject();
                json.put("ev", "kpi");
                json.put("ts", timestamp);
                json.put("attrs", new JSONObject(ret));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            postData(realUrl, json);
        } else {
            Logger.w("'tag' or 'key' or 'url' is empty, please check assets/SDKConfig_Android.json config.");
        }
    }

    public void newUserEvent() {
        if (isSandbox) {
            return;
        }

        if (checkParameters()) {
            timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            signature = PZUtils.md5(pid + ":" + tag + ":" + key + ":" + timestamp);
            realUrl = String.format(URL_FORMAT, url, pid, tag, timestamp, signature);

            Map<String, Object> ret = new HashMap<>();
            ret.putAll(PZAppData.getInstance().getKPIAttrs());
            ret.putAll(PZAppData.getInstance().getRUMAttrs());
            ret.put("msg_type", "new_user");

            try {
                json = new JSONObject();
                json.put("ev", "kpi");
                json.put("ts", timestamp);
                json.put("attrs", new JSONObject(ret));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            postData(realUrl, json);
        } else {
            Logger.w("'tag' or 'key' or 'url' is empty, please check assets/SDKConfig_Android.json config.");
        }
    }

    public void paymentEvent(final PZOrder order) {
        if (isSandbox) {
            return;
        }

        if (checkParameters()) {
            timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            signature = PZUtils.md5(pid + ":" + tag + ":" + key + ":" + timestamp);
            realUrl = String.format(URL_FORMAT, url, pid, tag, timestamp, signature);

            Map<String, Object> ret = new HashMap<>();
            ret.putAll(PZAppData.getInstance().getKPIAttrs());
            ret.putAll(PZAppData.getInstance().getRUMAttrs());
            ret.put("msg_type", "payment");
            // The payment fields are added last and replace any KPI or RUM attributes with the
            // same name.
            ret.put("currency", order.getCurrency());
            ret.put("amount", order.getAmount());
            ret.put("transaction_id", order.getTransactionId());
            ret.put("payment_processor", "googleplay");
            ret.put("iap_product_id", order.getProductId());
            ret.put("action", "success");

            try {
                json = new JSONObject();
                json.put("ev", "kpi");
                json.put("ts", timestamp);
                json.put("attrs", new JSONObject(ret));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            postData(realUrl, json);
        } else {
            Logger.w("'tag' or 'key' or 'url' is empty, please check assets/SDKConfig_Android.json config.");
        }
    }

    private boolean checkParameters() {
        // A null or empty tag, key or URL disables every event; pid is not checked.
        return !TextUtils.isEmpty(tag) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(url);
    }

    private void postData(final String url, final JSONObject json) {
        // The synchronous POST runs on a pool thread, so the calling thread does not wait for the
        // network. The result is only logged, never returned or retried.
        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String result = OkHttpUtils.syncPostRequest(url, json);
                Logger.d("Post RealTimeData result: " + result);
            }
        });
    }

}
