// Stand-in for Google Play Billing (Play's billing service is not here): the details of a product that a query found.
package com.android.billingclient.api;

public class ProductDetails {
    final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }
}
