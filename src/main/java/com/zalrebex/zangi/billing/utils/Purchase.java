package com.zalrebex.zangi.billing.utils;

/**
 * A purchase the store reported: the product bought and the token that proves it.
 */
public class Purchase {
    private final String productId;
    private final String token;

    public Purchase(String productId, String token) {
        this.productId = productId;
        this.token = token;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * The token consumeAsync hands to the service to consume this purchase.
     */
    public String getToken() {
        return token;
    }
}
