// Stand-in for Google Play Billing (Play's billing service is not here): the parameters of a purchase query.
package com.android.billingclient.api;

public class QueryPurchasesParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /** Every purchase here is a one-time product, so the type is not kept. */
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
