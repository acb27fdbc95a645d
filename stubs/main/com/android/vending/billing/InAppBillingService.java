// Stand-in for Google Play's in-app billing service (the Play Store's billing that billing.utils.IabHelper talks to),
// which no registry serves and a device without the Play Store lacks. It sells the app's four consumable credit
// products and answers unpaid: nothing is owned and every purchase flow ends cancelled, unless a test's own call
// (completeNextPurchase) lets the next purchase go through. A purchase stays owned until it is consumed.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    // product id, title, price in micro-units, currency
    private static final String[][] PRODUCTS = {
            {"zangi.inapp.consumable_0", "1.99 USD credit", "1990000", "USD"},
            {"zangi.inapp.consumable_1", "4.99 USD credit", "4990000", "USD"},
            {"zangi.inapp.consumable_2", "9.99 USD credit", "9990000", "USD"},
            {"zangi.inapp.consumable_3", "19.99 USD credit", "19990000", "USD"},
    };

    private static final InAppBillingService instance = new InAppBillingService();

    /** Owned purchases: token -> product id. */
    private final Map<String, String> owned = new LinkedHashMap<>();
    private boolean payNext;

    public static InAppBillingService get() {
        return instance;
    }

    /** Product id, title, price in micro-units and currency of each asked-for product the store sells. */
    public synchronized List<String[]> getSkuDetails(List<String> productIds) {
        List<String[]> details = new ArrayList<>();
        for (String[] product : PRODUCTS) {
            if (productIds.contains(product[0])) details.add(product.clone());
        }
        return details;
    }

    /** The owned purchases: token -> product id. */
    public synchronized Map<String, String> getPurchases() {
        return new LinkedHashMap<>(owned);
    }

    /** Runs the purchase flow for a product: the new purchase's token, or null when it ends unpaid. */
    public synchronized String buy(String productId) {
        boolean sold = false;
        for (String[] product : PRODUCTS) sold |= product[0].equals(productId);
        if (!sold || !payNext) return null;
        payNext = false;
        String token = UUID.randomUUID().toString();
        owned.put(token, productId);
        return token;
    }

    public synchronized int consume(String token) {
        return owned.remove(token) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    /** Whether token is an owned purchase of productId (what a server asks the store before crediting it). */
    public synchronized boolean isOwned(String productId, String token) {
        return token != null && productId != null && productId.equals(owned.get(token));
    }

    /** For tests only: the next purchase flow is paid. */
    public synchronized void completeNextPurchase() {
        payNext = true;
    }

    /** For tests only: back to nothing owned and unpaid. */
    public synchronized void reset() {
        owned.clear();
        payNext = false;
    }
}
