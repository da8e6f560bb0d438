// Stand-in for Google Play Billing Library's BillingClient, with the Play Store's side of it: products from
// billing_catalog.json, purchases kept on the device until consumed, each pending (unpaid) until its payment arrives.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static final String STORE_PACKAGE = "com.android.vending";
    private static final String PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String DEBUG_MESSAGE = "DEBUG_MESSAGE";
    private static final String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final int PAID = 0;
    private static final int PENDING = 4;

    private static List<SkuDetails> catalog;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService mService;
    private BroadcastReceiver receiver;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {

        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return mService != null;
    }

    /** Binds the Play Store's billing service (unavailable while the Play Store app is disabled); answers on the main thread. */
    public void startConnection(final BillingClientStateListener stateListener) {
        final BillingResult result;
        if (storeDisabled()) {
            result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        } else {
            mService = new StoreService(context);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    listener.onPurchasesUpdated(result(intent.getExtras()), purchases(intent.getExtras()));
                }
            };
            context.registerReceiver(receiver, new IntentFilter(PURCHASES_UPDATED), Context.RECEIVER_NOT_EXPORTED);
            result = new BillingResult(BillingResponseCode.OK, "");
        }
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result));
    }

    public void endConnection() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        mService = null;
    }

    public BillingResult isFeatureSupported(String feature) {
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
    }

    /** The catalog's products of that type among the ids asked; ids unknown to the store are left out. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails details = catalogItem(sku, params.getSkuType());
            if (details != null) {
                list.add(details);
            }
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), list));
    }

    /** Checks out through the billing service; its answer reaches the PurchasesUpdatedListener as the Play Store's broadcast. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.getSkuDetails();
        Bundle answer;
        try {
            answer = mService.getBuyIntent(3, activity.getPackageName(), details.getSku(), details.getType(), null);
        } catch (RemoteException e) {
            answer = response(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.", null);
        }
        context.sendBroadcast(new Intent(PURCHASES_UPDATED).setPackage(context.getPackageName()).putExtras(answer));
        return result(answer);
    }

    /** The purchases owned and not consumed, paid or pending, of that type. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Object data : records(context).getAll().values()) {
            Purchase purchase = purchase((String) data);
            if (catalogItem(purchase.getSku(), skuType) != null) {
                list.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(list);
    }

    /** A paid purchase is used up and no longer owned. */
    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.getPurchaseToken();
        final BillingResult result;
        synchronized (BillingClient.class) {
            JSONObject json = record(context, token);
            if (json != null && json.optInt("purchaseState") == PAID) {
                records(context).edit().remove(token).commit();
                result = new BillingResult(BillingResponseCode.OK, "");
            } else {
                result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
            }
        }
        mainHandler.post(() -> responseListener.onConsumeResponse(result, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final BillingResult result;
        synchronized (BillingClient.class) {
            JSONObject json = record(context, params.getPurchaseToken());
            if (json != null && json.optInt("purchaseState") == PAID) {
                save(context, put(json, "acknowledged", true));
                result = new BillingResult(BillingResponseCode.OK, "");
            } else {
                result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
            }
        }
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    /**
     * The buyer's payment arrives for every pending purchase on this device (only a test or the example calls this).
     * A connected app hears of it through its PurchasesUpdatedListener; otherwise at its next queryPurchases.
     */
    public static List<Purchase> payPendingPurchases(Context context) {
        ArrayList<String> paid = new ArrayList<>();
        synchronized (BillingClient.class) {
            Random random = new Random();
            for (Object data : records(context).getAll().values()) {
                JSONObject json = parse((String) data);
                if (json.optInt("purchaseState") == PENDING) {
                    put(json, "purchaseState", PAID);
                    put(json, "orderId", String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                            random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)));
                    save(context, json);
                    paid.add(json.toString());
                }
            }
        }
        if (!paid.isEmpty()) {
            context.sendBroadcast(new Intent(PURCHASES_UPDATED).setPackage(context.getPackageName())
                    .putExtras(response(BillingResponseCode.OK, "", paid)));
        }
        return purchases(response(BillingResponseCode.OK, "", paid));
    }

    /** The Play Store's billing service: a checkout records a pending purchase carrying the developer payload. */
    private static final class StoreService implements IInAppBillingService {

        private final Context context;

        StoreService(Context context) {
            this.context = context;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (catalogItem(sku, type) == null) {
                return response(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.", null);
            }
            synchronized (BillingClient.class) {
                for (Object data : records(context).getAll().values()) {
                    if (sku.equals(parse((String) data).optString("productId"))) {
                        return response(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.", null);
                    }
                }
                JSONObject json = new JSONObject();
                put(json, "packageName", packageName);
                put(json, "productId", sku);
                put(json, "purchaseTime", System.currentTimeMillis());
                put(json, "purchaseState", PENDING);
                put(json, "developerPayload", developerPayload);
                put(json, "purchaseToken", UUID.randomUUID().toString());
                put(json, "acknowledged", false);
                save(context, json);
                ArrayList<String> data = new ArrayList<>();
                data.add(json.toString());
                return response(BillingResponseCode.OK, "", data);
            }
        }
    }

    private boolean storeDisabled() {
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting(STORE_PACKAGE);
            return state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
        } catch (IllegalArgumentException e) {
            return false; // no Play Store package listed on this device: this stand-in is its billing side
        }
    }

    private static synchronized SkuDetails catalogItem(String sku, String type) {
        if (catalog == null) {
            catalog = new ArrayList<>();
            try (InputStream in = BillingClient.class.getClassLoader().getResourceAsStream("billing_catalog.json")) {
                JSONArray items = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                for (int i = 0; i < items.length(); i++) {
                    catalog.add(new SkuDetails(items.getJSONObject(i).toString()));
                }
            } catch (Exception e) {
                throw new IllegalStateException("billing_catalog.json: " + e);
            }
        }
        for (SkuDetails details : catalog) {
            if (details.getSku().equals(sku) && details.getType().equals(type)) {
                return details;
            }
        }
        return null;
    }

    private static SharedPreferences records(Context context) {
        return context.getApplicationContext().getSharedPreferences("com.android.vending.billing.purchases", Context.MODE_PRIVATE);
    }

    private static JSONObject record(Context context, String token) {
        String data = records(context).getString(token, null);
        return data != null ? parse(data) : null;
    }

    private static void save(Context context, JSONObject json) {
        records(context).edit().putString(json.optString("purchaseToken"), json.toString()).commit();
    }

    private static Bundle response(int code, String message, ArrayList<String> purchaseData) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, code);
        bundle.putString(DEBUG_MESSAGE, message);
        if (purchaseData != null) {
            bundle.putStringArrayList(PURCHASE_DATA_LIST, purchaseData);
        }
        return bundle;
    }

    private static BillingResult result(Bundle bundle) {
        return new BillingResult(bundle.getInt(RESPONSE_CODE), bundle.getString(DEBUG_MESSAGE));
    }

    private static List<Purchase> purchases(Bundle bundle) {
        List<String> data = bundle.getStringArrayList(PURCHASE_DATA_LIST);
        if (data == null) {
            return null;
        }
        List<Purchase> list = new ArrayList<>();
        for (String item : data) {
            list.add(purchase(item));
        }
        return list;
    }

    /** The purchase with the store's signature over its data (a SHA-256 digest, checked by the payment server). */
    private static Purchase purchase(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return new Purchase(data, Base64.getEncoder().encodeToString(digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject parse(String data) {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject put(JSONObject json, String name, Object value) {
        try {
            return json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
