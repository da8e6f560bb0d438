/*
 * Singleton front end for Google Play in-app payments that checks preconditions and then hands
 * work to the shared BillingRepository. initGooglePlay must run first: it stores the activity,
 * sandbox flag and listener, and starts the billing connection, which completes asynchronously.
 * pay checks, in order, for a payment already in progress, a ready repository, and a logged-in
 * user with an entered player. It then resolves SKU details from the cache or by a lookup, creates
 * a server order, stores it locally and launches the Play purchase with the order id. Results come
 * back through the stored listener, here and from BillingRepository.
 */
package com.dravorio.sdk.payment.google;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.analyze.Analyze;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZPaymentListener;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.payment.google.core.BillingRepository;
import com.dravorio.sdk.payment.google.core.GooglePaySub;
import com.dravorio.sdk.payment.google.core.PayHelper;
import com.dravorio.sdk.payment.google.db.OperateDatabase;
import com.dravorio.sdk.utils.Logger;

import java.util.List;

public class PZGooglePlayIAP extends GooglePaySub {

    /**
     * Read through isSandbox() by Constant when it picks the payment server base address.
     */
    private boolean isSandbox = false;
    private PZPaymentListener mPaymentListener;
    /**
     * Re-entry guard for pay. While it is true, further pay calls return without any callback. It
     * is cleared on each early failure and after the billing flow is launched.
     */
    private boolean mPaying = false;

    private PZGooglePlayIAP() {

    }

    /**
     * The holder class creates the instance on first access, with thread safety from the JVM's
     * class initialisation.
     */
    public static PZGooglePlayIAP getInstance() {
        return GooglePayHolder.INSTANCE;
    }

    private static final class GooglePayHolder {
        private static final PZGooglePlayIAP INSTANCE = new PZGooglePlayIAP();
    }

    /**
     * When Play services are unavailable, only status 52001 is reported and repository stays null,
     * so later calls take their not-initialised paths. Otherwise the repository only becomes ready
     * once its setup callback reports OK.
     */
    public void initGooglePlay(@NonNull Activity activity, boolean isSandbox, @NonNull PZPaymentListener paymentListener) {

        Log.d("pz_google_iap", "Execute initGooglePlay method.");

        this.mActivity = activity;
        this.isSandbox = isSandbox;
        this.mPaymentListener = paymentListener;

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
                != ConnectionResult.SUCCESS) {
            if (this.mPaymentListener != null) {

                Analyze.tracePurchaseDetail("device", "Google Service not available !");
                this.mPaymentListener.onPayFinish(52001, "Google Service not available !", null);
            }
            return;
        }
        // The repository is a process-wide singleton, and this call also replaces the context that
        // it keeps.
        repository = BillingRepository.getInstance(activity);
        repository.startDataSourceConnections();
    }

    public boolean isSandbox() {
        return isSandbox;
    }

    /**
     * A null repository only logs a warning without calling the listener. A repository whose setup
     * failed reports its stored error with status 52001 and a null list.
     */
    public void localizedProducts(List<String> productIds) {

        Log.d("pz_google_iap", "productIds=" + productIds);

        if (repository == null) {

            Log.w("pz_google_iap", "PZGooglePlayIAP is not initialize, repository is null, you should call it after enter game.");
            return;
        }

        if (!repository.isInitialized()) {

            Log.w("pz_google_iap", "PZGooglePlayIAP initialize fail, reason: " + repository.getInitErrorInfo());

            if (mPaymentListener != null) {

                mPaymentListener.onLocalizedProducts(52001, repository.getInitErrorInfo(), null);
            }
            return;
        }
        getSkuDetails(productIds);
    }

    public void pay(final Activity activity, final PZProduct product) {

        Log.d("pz_google_iap", "Execute google pay method. product=" + product.toString());

        // A repeated call while a payment is in flight is dropped silently.
        if (mPaying) {
            return;
        }

        mPaying = true;

        // repository can be null here when Play services were unavailable, so the message falls
        // back to a fixed text.
        if (repository == null || !repository.isInitialized()) {
            Log.d("pz_google_iap", "PZGooglePlayIAP is not initialize, Can't perform operation: pay");
            if (mPaymentListener != null) {

                mPaymentListener.onPayFinish(52001,
                        repository != null ? repository.getInitErrorInfo() : "PZGooglePlayIAP is not initialize", null);
            }
            mPaying = false;
            return;
        }

        // Both the account user id and the platform player id must be non-empty, otherwise status
        // 21001 is reported.
        if (TextUtils.isEmpty(PZAccount.getInstance().getCurrentUserInfo().getUserId())
                || TextUtils.isEmpty(PZPlatform.getInstance().getPlayer().getPlayerId())) {
            Logger.d("User not login or not enter game.");
            Analyze.tracePurchaseDetail("login", "Not login or not enter game !");
            if (mPaymentListener != null) {

                mPaymentListener.onPayFinish(21001, "User not login or not enter game !", null);
            }
            mPaying = false;
            return;
        }

        // Cached SKU details are used directly. Otherwise a lookup runs, and its callback either
        // reports 52003 for a missing product or continues the same way.
        SkuDetails skuDetails = querySkuDetailsByProductId(product.getProductId());
        if (skuDetails != null) {

            startPayment(activity, formatProductForOrder(product, skuDetails), skuDetails);
        } else {

            getSkuDetail(product.getProductId(), new GetSkuDetailListener() {
                @Override
                public void onSkuDetail(SkuDetails skuDetail) {

                    if (skuDetail == null) {
                        Logger.e("Not find product form Google Play !");
                        if (mPaymentListener != null) {

                            mPaymentListener.onPayFinish(52003, "Not find product form Google Play !", null);
                        }

                        mPaying = false;
                        return;
                    }
                    startPayment(activity, formatProductForOrder(product, skuDetail), skuDetail);
                }
            });
        }
    }

    /**
     * Creates the server order, persists it locally, then launches the purchase. Only status 0
     * with a non-null order goes on; any other create result is not passed to the listener from
     * here.
     */
    private void startPayment(final Activity activity, final PZProduct product, final SkuDetails skuDetails) {

        PayHelper.createOrderRequest(product, new PayHelper.CreateOrderListener() {
            @Override
            public void onCreateOrder(int statusCode, String msg, PZOrder pzOrder) {

                if (statusCode == 0 && pzOrder != null) {

                    long rowId = OperateDatabase.getInstance().insertOrder(pzOrder);
                    // A row id of zero or less from insertOrder counts as a failed insert, and no
                    // purchase is launched.
                    if (rowId <= 0) {
                        if (mPaymentListener != null) {

                            mPaymentListener.onPayFinish(10001, "Insert local order failed !", null);
                        }
                        return;
                    }

                    // The order id becomes the repository's payload. The proxy installed by
                    // BillingRepository.hook writes it into the buy request, where
                    // processPurchases later matches it to the local order.
                    repository.launchBillingFlowWrapper(activity, "", skuDetails, pzOrder.getOrderId());
                    mPaying = false;
                }
            }
        });
    }

    /**
     * Stops the repository's timer, closes the order database and ends the billing connection.
     */
    public void dispose() {
        if (repository != null) {
            repository.dispose();
        }
    }

    /**
     * BillingRepository uses this to report purchase results. It is null until initGooglePlay has
     * run.
     */
    public PZPaymentListener getPaymentListener() {
        return mPaymentListener;
    }
}
