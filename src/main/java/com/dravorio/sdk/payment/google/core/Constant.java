/*
 * Builds the payment server endpoints from a base address: a system property override if one is
 * set, otherwise the test or production base chosen by PZGooglePlayIAP's sandbox flag.
 */
package com.dravorio.sdk.payment.google.core;

import com.dravorio.sdk.payment.google.PZGooglePlayIAP;

public class Constant {

    //////////////////////////// 服务器地址 ////////////////////////////
    private static final String paymentBaseTestUrl = "https://test-payment.sdk.example"; // 测试环境地址
    private static final String paymentBaseUrl = "https://payment.sdk.example"; // 正式环境地址

    /**
     * Both URLs are computed once, when the class is first loaded. initGooglePlay must set the
     * sandbox flag before then, because later changes are not picked up.
     */
    public static final String paymentOrderUrl = getPaymentBaseUrl() + "/payment/order"; // 创建订单
    public static final String paymentCallbackUrl = getPaymentBaseUrl() + "/payment/callback"; // 充值回调

    private static String getPaymentBaseUrl() {
        // The pz.payment.url property, when set, wins over both built-in addresses.
        return System.getProperty("pz.payment.url", PZGooglePlayIAP.getInstance().isSandbox() ? paymentBaseTestUrl : paymentBaseUrl);
    }
}
