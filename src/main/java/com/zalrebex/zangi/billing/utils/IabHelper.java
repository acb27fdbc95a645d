/*
 * Wraps the service from InAppBillingService.get(): startSetup stores it, and every later
 * operation first checks for disposal, then answers BILLING_UNAVAILABLE while no service is held.
 * Otherwise it calls the service and hands the outcome to the listener before returning. Queries
 * fill an Inventory, a purchase turns the returned token into a Purchase, and a consume passes on
 * the service's response code. dispose drops the service, and after that every public operation
 * except dispose throws.
 */
package com.zalrebex.zangi.billing.utils;

import android.app.Activity;
import android.content.Context;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * In-app billing through the store's billing service: setup connects to it, then products and
 * owned purchases are queried, products bought and purchases consumed. The operations that need a
 * completed setup report BILLING_UNAVAILABLE before it.
 */
public class IabHelper {
    /**
     * These response codes are shared with IabResult, which counts 0 as success and any other code
     * as failure.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final Context context;
    /**
     * Null until startSetup and again after dispose, and every operation tests it before using the
     * service.
     */
    private InAppBillingService service;
    /**
     * Once set, nothing resets it, so a disposed helper cannot be set up again.
     */
    private boolean disposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
        // Only the application context is kept, not the one passed in.
        this.context = context.getApplicationContext();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // If get() returns null, setup still reports OK, but the later operations answer
        // BILLING_UNAVAILABLE.
        service = InAppBillingService.get();
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    public void queryInventoryAsync(boolean querySkuDetails, List moreItemSkus, List moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        if (service == null) {
            if (listener != null) listener.onQueryInventoryFinished(notSetUp(), null);
            return;
        }
        Inventory inventory = new Inventory();
        // Details are fetched only when asked for and a list is given. Each element goes through
        // String.valueOf, so ids of any type become strings.
        if (querySkuDetails && moreItemSkus != null) {
            List<String> skus = new ArrayList<>();
            for (Object sku : moreItemSkus) skus.add(String.valueOf(sku));
            for (String[] d : service.getSkuDetails(skus)) {
                // Each row holds id, title, price in micros as decimal text, and currency code,
                // for example {"coins", "Coins", "990000", "EUR"}. A non-numeric price makes
                // parseLong throw NumberFormatException out of this call.
                inventory.addProduct(new BillingProduct(d[0], d[1], Long.parseLong(d[2]), d[3]));
            }
        }
        // The map's key is the token and its value is the product id. Inventory keys purchases by
        // product id, so two tokens for one product leave only the later one.
        for (Map.Entry<String, String> owned : service.getPurchases().entrySet()) {
            inventory.addPurchase(new Purchase(owned.getValue(), owned.getKey()));
        }
        if (listener != null) {
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
        }
    }

    /** Buys one product; the listener gets the purchase, or a failed result when the flow ends unpaid. */
    public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener) {
        checkNotDisposed();
        IabResult result;
        Purchase purchase = null;
        if (service == null) {
            result = notSetUp();
        } else {
            String token = service.buy(sku);
            // A null token is read as a cancellation: response 1 and no purchase.
            if (token == null) {
                result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
            } else {
                purchase = new Purchase(sku, token);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            }
        }
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        // The response from consume is passed on unchanged, so the result counts as success only
        // when the service returns 0.
        IabResult result = service == null ? notSetUp()
                : new IabResult(service.consume(purchase.getToken()), "Consume: " + purchase.getProductId());
        if (listener != null) {
            listener.onConsumeFinished(purchase, result);
        }
    }

    /**
     * dispose does not check disposal itself, so calling it twice does not throw.
     */
    public void dispose() throws IabAsyncInProgressException {
        disposed = true;
        service = null;
    }

    /**
     * Response 3, given by every operation while no service is held.
     */
    private IabResult notSetUp() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }
}
