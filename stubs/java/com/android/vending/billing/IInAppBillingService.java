// Stand-in for the Play Store's in-app billing service interface (AIDL IInAppBillingService).
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

public interface IInAppBillingService {

    /** Checks out a product; the answer carries RESPONSE_CODE and, once bought, the purchase data and signature. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
}
