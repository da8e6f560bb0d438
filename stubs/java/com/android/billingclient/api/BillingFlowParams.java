// Stand-in for Google Play Billing Library's BillingFlowParams.
package com.android.billingclient.api;

public class BillingFlowParams {

    private SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static final class Builder {

        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        /** Replacing an owned subscription is not modelled by this stand-in. */
        public Builder setOldSku(String oldSku) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
