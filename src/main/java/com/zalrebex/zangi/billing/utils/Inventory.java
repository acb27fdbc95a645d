/*
 * Two maps keyed by product id. IabHelper's inventory query fills them through the package-private
 * add methods, and callers read them through the public lookups.
 */
package com.zalrebex.zangi.billing.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Product details and unconsumed purchases returned by an inventory query, by product id.
 */
public class Inventory {
    private final Map<String, BillingProduct> products = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    public BillingProduct getProductDetails(String sku) {
        // Null for any id the query returned no details for.
        return products.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addProduct(BillingProduct product) {
        // A second entry with the same product id replaces the first.
        products.put(product.getProductId(), product);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getProductId(), purchase);
    }
}
