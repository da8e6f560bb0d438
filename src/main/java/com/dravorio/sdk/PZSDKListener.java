/*
 * Abstract callback base that combines the account, payment, push-token and notification listener
 * interfaces, so one object can serve them all. It turns the account layer's init callback into
 * onSDKInitFinish and gives purchases an empty default.
 */
package com.dravorio.sdk;

import com.dravorio.sdk.account.PZAccountListener;
import com.dravorio.sdk.fcm.PZFcmPush;
import com.dravorio.sdk.notification.PZNotificationWrapper;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZPaymentListener;

public abstract class PZSDKListener implements PZAccountListener, PZPaymentListener, PZFcmPush.PZPushDeviceTokenListener,PZNotificationWrapper.PZNotificationListener{

    /**
     *标记SDK初始化完成，sdk初始化失败
     *
     *@param errorCode
     *@param msg
     */
    public final void onAccountInitFinish(int errorCode, String msg) {
        // Final, so subclasses get init completion only through onSDKInitFinish. For example, msg
        // "ok" arrives as "SDK init finish & ok" with errorCode unchanged.
        onSDKInitFinish(errorCode, "SDK init finish & " + msg);
    }

    /**
     *标记SDK初始化完成，sdk初始化失败
     *
     *@param errorCode
     *@param msg
     */
    public abstract void onSDKInitFinish(int errorCode, String msg);

    /**
     * Empty default, so subclasses override it only if they handle finished purchases.
     */
    @Override
    public void onPurchasedFinish(PZOrder order) {
    }
}
