/*
 * An immutable value built from one row of the billing service's product details: the constructor
 * sets all four fields, and afterwards they are only read.
 */
package com.zalrebex.zangi.billing.utils;

/**
 * A product's details from the store: its id, title and price (in micro-units of the currency).
 */
public class BillingProduct {
    private final String productId;
    private final String title;
    /**
     * The price is in millionths of a currency unit: 1990000 with code USD means 1.99.
     */
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public BillingProduct(String productId, String title, long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.title = title;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
