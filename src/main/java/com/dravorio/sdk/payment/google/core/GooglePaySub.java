/*
 * Loads localized product details from Google Play Billing and hands orders to the payment backend
 * for verification, reporting each outcome to the payment listener held by PZGooglePlayIAP.
 * Product lookups go through repository, first as in-app items and, when some requested IDs are
 * missing, again as subscriptions. Each SkuDetails found is cached by SKU in inapp or subs, so
 * querySkuDetailsByProductId can return it later for an order. Verification posts the order
 * through PayHelper, removes the locally stored order when the server accepts it, and routes the
 * result to either the purchase callback or the repair callback.
 */
package com.dravorio.sdk.payment.google.core;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dravorio.sdk.analyze.Analyze;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.payment.google.PZGooglePlayIAP;
import com.dravorio.sdk.payment.google.db.OperateDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GooglePaySub {

    protected static final String TAG = "pz_google_iap";

    /**
     * Every SKU query in this class goes through this repository, so it has to be assigned before
     * getSkuDetails or getSkuDetail is called.
     */
    protected BillingRepository repository;

    protected Activity mActivity;

    /**
     * Cache of in-app SkuDetails keyed by SKU, filled from query responses; values are stored as
     * Object and cast back on lookup.
     */
    private Map<String, Object> inapp = new HashMap<>();

    /**
     * Cache of subscription SkuDetails keyed by SKU, filled only when the subscription fallback
     * query runs.
     */
    private Map<String, Object> subs = new HashMap<>();


    /**
     * Synchronized, so concurrent verifications run one after another; it waits for the string
     * returned by the single-argument PayHelper.verifyOrderRequest instead of using a callback.
     */
    public synchronized void verifyOrder(PZOrder pzOrder, boolean isRepairOrder) {
        String result = PayHelper.verifyOrderRequest(formatRequestData(pzOrder));
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject resultJson = new JSONObject(result);
                int resultCode = resultJson.optInt("code");
                String resultMsg = resultJson.optString("message");
                // Both code 0 and code 30008 remove the stored order, but only code 0 is traced as
                // a payment.
                if (resultCode == 0 || resultCode == 30008) {
                    OperateDatabase.getInstance().deleteOrder(pzOrder.getOrderId());
                }
                if (resultCode == 0) {
                    Analyze.tracePayment(pzOrder);
                }
                // A repair pass reports only success; any other code, an empty response or a parse
                // failure leaves the repair listener silent.
                if (isRepairOrder) {
                    if (resultCode == 0) {
                        PZGooglePlayIAP.getInstance().getPaymentListener().onRepairOrder(resultCode, "Repair order successful !", pzOrder);
                    }
                } else {
                    // A normal purchase reports the server's own code and message, failure codes
                    // included.
                    PZGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(resultCode, resultMsg, pzOrder);
                }
            } catch (JSONException e) {
                if (!isRepairOrder) {
                    PZGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(10000, "Parse verify order data failed !", null);
                }
                e.printStackTrace();
            }
        } else {
            // An empty response, like an unparseable one, reports code 10000 with a null order,
            // but only outside a repair pass.
            if (!isRepairOrder) {
                PZGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(10000, "Verify order failed !", null);
            }
        }
    }

    /**
     * Maps each order field to the key sent to the callback endpoint; the store receipt goes under
     * receipt_data and the transaction id under transaction_id.
     */
    private Map<String, Object> formatRequestData(PZOrder pzOrder) {
        Map<String, Object> map = new HashMap<>();
        map.put("fpid", pzOrder.getUserId());
        map.put("game_uid", pzOrder.getPlayerId());
        map.put("appid", pzOrder.getGameId());
        map.put("appservid", pzOrder.getServerId());
        map.put("package_channel", pzOrder.getPackage_channel());
        map.put("channel", pzOrder.getChannel());
        map.put("order_id", pzOrder.getOrderId());
        map.put("developer_payload", pzOrder.getPayload());
        map.put("amount", pzOrder.getAmount());
        map.put("currency", pzOrder.getCurrency());
        map.put("transaction_id", pzOrder.getTransactionId());
        map.put("receipt_data", pzOrder.getReceipt());
        return map;
    }

    /**
     * Keeps the caller's product ID and payload but takes amount, currency, display price, title
     * and description from the store details. Micros are divided by one million, so 4990000
     * becomes 4.99.
     */
    protected PZProduct formatProductForOrder(PZProduct pzProduct, SkuDetails skuDetails) {
        PZProduct newProduct = new PZProduct();
        newProduct.setProductId(pzProduct.getProductId());
        newProduct.setPayload(pzProduct.getPayload());
        newProduct.setAmount((float) (skuDetails.getPriceAmountMicros() / 1000000f));
        newProduct.setCurrency(skuDetails.getPriceCurrencyCode());
        newProduct.setPrice(skuDetails.getPrice());
        newProduct.setTitle(skuDetails.getTitle());
        newProduct.setDescription(skuDetails.getDescription());
        return newProduct;
    }

    /**
     * An empty ID list is rejected with 52001 before any query is made; otherwise the IDs are
     * queried as in-app items first.
     */
    protected void getSkuDetails(final List<String> productIds) {
        if (productIds.isEmpty()) {
            PZGooglePlayIAP.getInstance().getPaymentListener().onLocalizedProducts(52001, "Product IDs list is empty !", null);
            return;
        }
        repository.querySkuDetailsAsync(BillingClient.SkuType.INAPP, productIds, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    // Fewer in-app results than requested IDs triggers the subscription fallback.
                    // For example, 3 IDs with 2 in-app hits caches those 2, re-queries all 3 IDs
                    // as subscriptions, and merges the answers before reporting.
                    if (productIds.size() > list.size()) {//订阅型号与内购型号共存情况，当订阅型号没有在谷歌后台生效时。则会导致查询到的商品数量小于实际的商品数量
                        //商品型号分开，需要单独获取内购型号与订阅型号，待获取到时再统一到这里返回
                        for (SkuDetails skuDetail : list) {
                            inapp.put(skuDetail.getSku(), skuDetail);
                        }
                        getSkuDetailsSubs(productIds, list);
                    } else {
                        //商品型号无需区分
                        for (SkuDetails skuDetail : list) {
                            inapp.put(skuDetail.getSku(), skuDetail);
                        }
                        convert(list);
                    }
                } else {
                    // A failed or null in-app response reports 52001 with the billing debug
                    // message and no products.
                    PZGooglePlayIAP.getInstance().getPaymentListener().onLocalizedProducts(52001, billingResult.getDebugMessage(), null);
                }
            }
        });
    }

    /**
     * 获取订阅型号
     *
     * @param productIds
     * @param skuDetailsList
     */
    private void getSkuDetailsSubs(List<String> productIds, final List<SkuDetails> skuDetailsList) {
        // Queries the full ID list again under the subscription type, not only the IDs missing
        // from the in-app answer.
        repository.querySkuDetailsAsync(BillingClient.SkuType.SUBS, productIds, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (SkuDetails skuDetail : list) {
                        subs.put(skuDetail.getSku(), skuDetail);
                    }
                } else {
                    Log.w(TAG, "Acquire  subs skuDetails failed !");
                }
                // Even when the subscription query fails, the in-app results collected so far are
                // still reported through convert with code 0.
                int size = 0;
                if (skuDetailsList != null) {
                    size += skuDetailsList.size();
                }
                if (list != null) {
                    size += list.size();
                }
                List<SkuDetails> totalList = new ArrayList<>(size);
                if (skuDetailsList != null) {
                    totalList.addAll(skuDetailsList);
                }
                if (list != null) {
                    totalList.addAll(list);
                }
                convert(totalList);
            }
        });
    }

    /**
     * Turns store details into PZProduct objects and reports them with code 0; an empty list
     * yields a successful report with no products.
     */
    private void convert(List<SkuDetails> list) {
        List<PZProduct> pzProducts = new ArrayList<>();
        for (SkuDetails skuDetails : list) {//执行到这里的list一定不会为null
            PZProduct pzProduct = new PZProduct();
            pzProduct.setProductId(skuDetails.getSku());
            pzProduct.setTitle(skuDetails.getTitle());
            pzProduct.setDescription(skuDetails.getDescription());
            pzProduct.setPrice(skuDetails.getPrice());
            pzProduct.setCurrency(skuDetails.getPriceCurrencyCode());
            pzProduct.setAmount(skuDetails.getPriceAmountMicros() / 1000000f);
            pzProducts.add(pzProduct);
        }
        PZGooglePlayIAP.getInstance().getPaymentListener().onLocalizedProducts(0, "Acquire product details successful !", pzProducts);
    }

    /**
     * Looks in the in-app cache first, then the subscription cache. It returns null when no
     * earlier getSkuDetails response held the ID, and a failed cast is logged and also gives null.
     */
    protected SkuDetails querySkuDetailsByProductId(String productId) {
        SkuDetails skuDetails = null;
        try {
            skuDetails = (SkuDetails) inapp.get(productId);
            if (skuDetails == null) {
                skuDetails = (SkuDetails) subs.get(productId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return skuDetails;
    }

    public interface GetSkuDetailListener {
        void onSkuDetail(SkuDetails skuDetail);
    }

    /**
     * Single-ID in-app query that bypasses both caches; the listener gets the first result, or
     * null on failure or when no details come back.
     */
    protected void getSkuDetail(final String productId, final GetSkuDetailListener skuDetailListener) {
        List<String> productIds = new ArrayList<>();
        productIds.add(productId);
        repository.querySkuDetailsAsync(BillingClient.SkuType.INAPP, productIds, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
                    skuDetailListener.onSkuDetail(list.get(0));
                } else {
                    Log.e(TAG, billingResult.getDebugMessage());
                    skuDetailListener.onSkuDetail(null);
                }
            }
        });
    }

}
