/*
 * Wraps the Play Billing client for the payment code. It builds and connects the client once, and
 * on a successful setup it prepares the order database, re-reads owned purchases, starts a
 * repeating timer and marks itself initialised. Purchases from the purchase flow or from a
 * re-query update the local order, which is then verified on a pool thread and reported. In-app
 * items are consumed and subscriptions are acknowledged. The timer retries the last unconsumed
 * purchase and re-verifies stored orders every minute. Before the first purchase launch it swaps
 * the client's internal service for a proxy that injects the current order id as the developer
 * payload.
 */
package com.dravorio.sdk.payment.google.core;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.vending.billing.IInAppBillingService;
import com.dravorio.sdk.analyze.Analyze;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.google.PZGooglePlayIAP;
import com.dravorio.sdk.payment.google.db.OperateDatabase;
import com.dravorio.sdk.utils.PZNetUtils;
import com.dravorio.sdk.utils.ThreadPoolManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 初始化流程：通过BillingClient#newBuilder()实例化BillingClient对象 ----> 调用BillingClient的startConnection方法开始连接到Google Play服务
 * --> 实现BillingClientStateListener接口，根据onBillingSetupFinished的响应结果执行下一步 ---> 在线程池中调用BillingClient的queryPurchases方法查询已购商品
 * --> 处理queryPurchases返回的已购商品
 * <p>
 * Hook流程：通过反射BillingClient对象中的mService字段，一个IInAppBillingService类型的对象，该对象最终执行网络请求从而获取Google Play的订单信息，
 * 同时生成一个PendingIntent对象，即支付窗口的意图。
 * 然后创建该对象的动态代理对象：
 * *   getBuyIntent：传入五个参数，分别是api、packageName、inAppProductID（商品ID）、productType（商品类型）和developerPayload（订单号），举例如下
 * *                api=3, packageName='com.dravorio.sdk.example', inAppProductID='puzzlegame_diamond_1', productType='inapp', developerPayload=''
 * *   getBuyIntentToReplaceSkus：传入六个参数，分别是api、packageName、oldSkus、inAppProductID、productType和developerPayload
 * *   getBuyIntentExtraParams：传入六个参数，分别是api、packageName、inAppProductID、productType、developerPayload和Bundle
 */
public class BillingRepository implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "pz_google_iap";

    private static BillingRepository _instance;
    /**
     * Static and overwritten on every getInstance call. It is used to build the client from its
     * application context, to open the order database and to check the network.
     */
    private static Context mContext;

    private BillingClient billingClient;

    /**
     * Set to true only by a setup result of OK. PZGooglePlayIAP checks it before it queries
     * products or starts a payment.
     */
    private boolean mInitialized = false;
    /**
     * Debug message from the last failed setup. It stays null until a setup fails.
     */
    private String mInitErrorInfo;
    /**
     * Keeps the proxy from being installed more than once. If hooking throws, it stays false, and
     * the next launch tries again.
     */
    private boolean hooked = false;
    /**
     * Order id of the latest launchBillingFlowWrapper call. The proxy reads it when the buy intent
     * is requested, so it must be set before the flow launches.
     */
    private String payload;
    /**
     * Last PURCHASED in-app purchase seen. It is cleared when a consume succeeds, and while it is
     * set the timer keeps retrying consumption.
     */
    private Purchase mPurchase;
    private Timer mTimer;

    /**
     * Double-checked creation gives one shared instance, but the context argument still replaces
     * the static mContext on every call.
     */
    public static BillingRepository getInstance(Context context) {
        BillingRepository.mContext = context;
        if (_instance == null) {
            synchronized (BillingRepository.class) {
                if (_instance == null) {
                    _instance = new BillingRepository();
                }
            }
        }
        return _instance;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // The order matters here. The database helper must exist before queryPurchasesAsync,
        // because purchase processing reads and updates orders. mInitialized is set last.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            Log.d(TAG, "onBillingSetupFinished successfully");

            OperateDatabase.getInstance().createDbHelper(mContext);

            // The billing client is ready. You can query purchases here.
            // This doesn't mean that your app is set up correctly in the console -- it just
            // means that you have a connection to the Billing service.
            queryPurchasesAsync();

            startTimer();

            mInitialized = true;

            Log.d(TAG, "onBillingSetupFinished !");
        } else {
            Log.d(TAG, billingResult.getDebugMessage());

            mInitErrorInfo = billingResult.getDebugMessage();

            Analyze.tracePurchaseDetail("device", billingResult.getDebugMessage());
        }
    }

    /**
     * Only logged. A reconnect is started later, when onPurchasesUpdated or
     * isSubscriptionSupported sees SERVICE_DISCONNECTED.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    /**
     * Maps each result to the listener: OK with a list is processed as a new purchase;
     * ITEM_ALREADY_OWNED gives 52004; SERVICE_DISCONNECTED gives 52001; USER_CANCELED gives 52002;
     * anything else gives 52005. OK with a null list falls through to the final branch and reports
     * 52005.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

            processPurchases(purchases, false);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            // 商品未被消耗，重新查询已购商品并进行处理
            Log.d(TAG, billingResult.getDebugMessage());

            Analyze.tracePurchaseDetail("purchase", billingResult.getDebugMessage());

            // The re-query finds the owned, unconsumed item, so it gets processed and consumed and
            // can be bought again.
            queryPurchasesAsync();

            PZGooglePlayIAP.getInstance().getPaymentListener()
                    .onPayFinish(52004, billingResult.getDebugMessage(), null);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {

            Analyze.tracePurchaseDetail("purchase", billingResult.getDebugMessage());

            // Starts a new connection, so the next attempt can succeed once setup finishes again.
            connectToPlayBillingService();

            PZGooglePlayIAP.getInstance().getPaymentListener()
                    .onPayFinish(52001, billingResult.getDebugMessage(), null);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.i(TAG, billingResult.getDebugMessage());

            Analyze.tracePurchaseDetail("purchase", billingResult.getDebugMessage());

            PZGooglePlayIAP.getInstance().getPaymentListener()
                    .onPayFinish(52002, billingResult.getDebugMessage(), null);
        } else {
            // Handle any other error codes.
            Log.i(TAG, billingResult.getDebugMessage());

            Analyze.tracePurchaseDetail("purchase", billingResult.getDebugMessage());

            PZGooglePlayIAP.getInstance().getPaymentListener()
                    .onPayFinish(52005, billingResult.getDebugMessage(), null);
        }
    }

    public void startDataSourceConnections() {
        Log.d(TAG, "startDataSourceConnections");
        instantiateAndConnectToPlayBillingService();
    }

    private void instantiateAndConnectToPlayBillingService() {
        // The client is built only once. Later calls, including any after dispose, reuse the
        // existing client.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(mContext.getApplicationContext())
                    .enablePendingPurchases() // 设置支持延迟支付
                    .setListener(this).build();

            connectToPlayBillingService();
        }
    }

    /**
     * The connection starts only when a client exists and is not ready, so repeated calls do not
     * open a second connection while connected.
     */
    private void connectToPlayBillingService() {
        Log.d(TAG, "connectToPlayBillingService");
            /*
             * Note: The onBillingSetupFinished() method lists several response codes that are useful
             * for game features. For example, a response code of BillingResponseCode.BILLING_UNAVAILABLE
             * indicates that either the device is not eligible for in-app purchases in the current region,
             * or the purchase the user wants requires an updated version of Google Play.
             * You can modify your app to account for these cases.
             */
        if (billingClient != null && !billingClient.isReady()) {
            billingClient.startConnection(this);
        }
    }

    /**
     * Runs on the shared pool. In-app purchases are handled with isRepair set to true, and
     * subscriptions are queried only when the feature check succeeds.
     */
    private void queryPurchasesAsync() {
        Log.d(TAG, "queryPurchasesAsync called.");
        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // 查询已购商品
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                if (purchasesResult != null && purchasesResult.getPurchasesList() != null) {
                    Log.d(TAG, "queryPurchasesAsync INAPP results: " + purchasesResult.getPurchasesList().size());
                    processPurchases(purchasesResult.getPurchasesList(), true);
                }

                if (isSubscriptionSupported()) {
                    purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (purchasesResult != null && purchasesResult.getPurchasesList() != null) {
                        Log.d(TAG, "queryPurchasesAsync SUBS results: " + purchasesResult.getPurchasesList().size());
                        processPurchasesSubs(purchasesResult.getPurchasesList());
                    }
                }
            }
        });
    }

    // 该方法执行的时机：1、onPurchasesUpdated回调中；2、queryPurchasesAsync回调中
    private void processPurchases(List<Purchase> purchases, boolean isRepair) {
        // Only PURCHASED and PENDING states are acted on; any other state is skipped.
        for (final Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                // Stored before consumption so the timer can retry it if consumeAsync fails.
                mPurchase = purchase;

                // 更新本地订单
                int rowId = OperateDatabase.getInstance().updateOrder(purchase);
                Log.d(TAG, "Update order count=" + rowId);

                // 查询订单
                final PZOrder order = OperateDatabase.getInstance().queryOrder(purchase);
                // A purchase with no matching local order is still consumed, but it is neither
                // verified nor reported.
                if (order != null) {

                    // 子线程验证
                    ThreadPoolManager.EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            PZGooglePlayIAP.getInstance().verifyOrder(order, isRepair);
                        }
                    });

                    PZGooglePlayIAP.getInstance().getPaymentListener().onPurchasedFinish(order);
                }

                // Every purchased in-app item is consumed, so all in-app products are handled as
                // consumables.
                handleConsumablePurchasesAsync(purchase);

            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {

                Log.d(TAG, "Received a pending purchase of SKU: " + purchase.getSku());
                // A pending purchase only reports 52006 with a null order and leaves the local
                // order unchanged.
                PZGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(52006, "Not paid !", null);
            }
        }
    }

    // 该方法执行的时机：queryPurchasesAsync回调中
    private void processPurchasesSubs(List<Purchase> purchases) {
        for (final Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                // 更新本地订单
                OperateDatabase.getInstance().updateOrder(purchase);

                acknowledgeNonConsumablePurchasesAsync(purchase);

            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {

                Log.d(TAG, "Received a pending purchase of SKU: " + purchase.getSku());
                PZGooglePlayIAP.getInstance().getPaymentListener().onPayFinish(52006, "Not paid !", null);
            }
        }
    }

    /**
     * Consumes the purchase asynchronously; on success the pending purchase is cleared.
     */
    private void handleConsumablePurchasesAsync(Purchase purchase) {
        Log.d(TAG, "handleConsumablePurchasesAsync called");
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // The callback runs asynchronously. Only an OK result clears mPurchase; a failure
                // leaves it set for the timer to retry.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "Consume successful ! purchaseToken=" + purchaseToken);

                    mPurchase = null;

                } else {
                    Log.w(TAG, billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Acknowledges a non-consumable purchase asynchronously.
     */
    private void acknowledgeNonConsumablePurchasesAsync(Purchase nonConsumables) {

        AcknowledgePurchaseParams params =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(nonConsumables.getPurchaseToken())
                        .build();

        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    Log.w(TAG, "onAcknowledgePurchaseResponse successful !");

                } else {
                    Log.d(TAG, "acknowledgeNonConsumablePurchasesAsync response is " + billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * A disconnected service starts a reconnect and returns false, so subscriptions are skipped
     * for this query round.
     */
    private boolean isSubscriptionSupported() {
        boolean success = false;
        BillingResult billingResult =
                billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            success = true;
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            connectToPlayBillingService();
        } else {
            Log.w(TAG, "isSubscriptionSupported() error: " + billingResult.getDebugMessage());
        }
        return success;
    }

    // 查询商品详情，仅支持ITEM_TYPE_INAPP和ITEM_TYPE_SUBS两种类型
    void querySkuDetailsAsync(final String skuType, final List<String> productIds, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(productIds)
                .setType(skuType).build();
        Log.d(TAG, "querySkuDetailsAsync for " + skuType);
        billingClient.querySkuDetailsAsync(params, listener);
    }

    // 启动google支付流程
    public void launchBillingFlow(Activity activity, String oldSku, SkuDetails skuDetails) {
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
        // The old SKU is set only when it is non-empty. PZGooglePlayIAP passes an empty string, so
        // its purchases never replace an old SKU.
        if (!TextUtils.isEmpty(oldSku)) {
            billingFlowParamsBuilder.setOldSku(oldSku);
        }
        billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build());
    }

    public void launchBillingFlowWrapper(Activity activity, String oldSku, SkuDetails details, String orderId) {
        // Stored first because the proxy reads this field at the moment the buy request is made,
        // not when it is installed.
        this.payload = orderId;

        if (!hooked) {
            hook(billingClient);
        }

        launchBillingFlow(activity, oldSku, details);
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public String getInitErrorInfo() {
        return mInitErrorInfo;
    }

    /**
     * Stops the timer, closes the order database and ends the connection. billingClient and
     * mInitialized keep their values.
     */
    public void dispose() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        OperateDatabase.getInstance().closeDatabase();

        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * The task runs on the Timer's own thread, first after 1 second and then every 60 seconds,
     * until dispose cancels it.
     */
    private void startTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 处理未Consume订单
                    if (mPurchase != null && PZNetUtils.isNetworkAvailable(mContext)) {
                        handleConsumablePurchasesAsync(mPurchase);
                    }

                    // 处理未验证订单
                    handleValidOrders();
                }
            }, 1000, 60000);
        }
    }

    /**
     * Returns at once without network. Otherwise it loads the database's valid orders on a pool
     * thread and re-verifies each one with isRepair set to true.
     */
    private void handleValidOrders() {
        if (!PZNetUtils.isNetworkAvailable(mContext)) {
            return;
        }

        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<PZOrder> orderList = OperateDatabase.getInstance().queryValidOrders();

                if (orderList.size() > 0) {
                    for (PZOrder order : orderList) {
                        PZGooglePlayIAP.getInstance().verifyOrder(order, true);
                    }
                }
            }
        });
    }

    /**
     * 创建代理对象，让代理对象去请求网络，而不是真实对象，实现手动设置orderId
     */
    private void hook(Object object) {
        try {
            Field field = object.getClass().getDeclaredField("mService");
            field.setAccessible(true);
            // 获取真实对象
            Object origin = field.get(object);
            // 获取代理对象
            Object proxy = Proxy.newProxyInstance(IInAppBillingService.class.getClassLoader(), new Class[]{IInAppBillingService.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // 通过获取方法名，知道当前的方法是什么
                    String methodName = method.getName();
                    // 替换developerPayload为订单号
                    if ("getBuyIntent".equals(methodName)) {
                        // getBuyIntent's fifth argument is the payload. For example, (3, package,
                        // sku, "inapp", "") is sent with args[4] set to the current order id.
                        args[4] = payload;
                    } else if ("getBuyIntentToReplaceSkus".equals(methodName)) {
                        // getBuyIntentToReplaceSkus has oldSkus as an extra third argument, which
                        // moves the payload to index 5.
                        args[5] = payload;
                    } else if ("getBuyIntentExtraParams".equals(methodName)) {
                        // getBuyIntentExtraParams keeps the payload at index 4, before the
                        // trailing Bundle.
                        args[4] = payload;
                    }
                    // 执行真实对象的方法
                    return method.invoke(origin, args);
                }
            });
            // 将真实对象替换成代理对象
            field.set(object, proxy);
            hooked = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
