/*
 * Callbacks that carry product lookups, payment results, finished purchases and repaired orders
 * back to the caller, mostly with a status code and message.
 */
package com.dravorio.sdk.payment;

import java.util.List;

public interface PZPaymentListener {

    void onLocalizedProducts(int statusCode, String msg, List<PZProduct> productList);

    void onPayFinish(int statusCode, String msg, PZOrder pzOrder);

    void onPurchasedFinish(PZOrder pzOrder);

    void onRepairOrder(int statusCode, String msg, PZOrder pzOrder);

}
