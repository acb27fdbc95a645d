/*
 * Shows purchasable credit products and a web top-up option, and turns store purchases into
 * server-confirmed credit. onCreate builds both lists and starts the billing helper; once it is
 * set up, queryProducts loads details for the fixed SKU list, refills the shared product list and
 * sends any purchase still owned to validatePurchase. Tapping a product runs the purchase flow,
 * which also ends in validatePurchase. That check calls the server on a background executor, then
 * on the UI thread consumes the purchase and requests a balance refresh only if the server
 * answered OK.
 */
package com.zalrebex.zangi;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.adapter.BuyCreditAdapter;
import com.zalrebex.zangi.adapter.BuyCreditAdapter2;
import com.zalrebex.zangi.billing.utils.BillingProduct;
import com.zalrebex.zangi.billing.utils.IabHelper;
import com.zalrebex.zangi.billing.utils.IabResult;
import com.zalrebex.zangi.billing.utils.Inventory;
import com.zalrebex.zangi.billing.utils.Purchase;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The buy-credit screen, opened where a call or callback needs balance: the store's credit products
 * (BuyCreditAdapter) and the other ways to pay (BuyCreditAdapter2: the web top-up page). A product
 * bought is validated with the server, which adds the credit, and then consumed; one the server
 * does not confirm stays unconsumed for the next check.
 */
public class BuyCreditActivity extends AbstractZangiActivity {
    private static final String TAG = BuyCreditActivity.class.getCanonicalName();
    /**
     * Products are listed in this order, skipping any the store returns no details for.
     */
    private static final List<String> SKUS = Arrays.asList("zangi.inapp.consumable_0", "zangi.inapp.consumable_1",
            "zangi.inapp.consumable_2", "zangi.inapp.consumable_3");

    /**
     * The adapter holds this same list, so queryProducts refills it in place and then notifies the
     * adapter.
     */
    private final List<BillingProduct> products = new ArrayList<>();
    private IabHelper iabHelper;
    private BuyCreditAdapter productsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_credit_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.buy_credit_title);

        RecyclerView productList = findViewById(R.id.buy_credit_products);
        productList.setLayoutManager(new LinearLayoutManager(this));
        productsAdapter = new BuyCreditAdapter(this, products);
        productList.setAdapter(productsAdapter);
        RecyclerView otherList = findViewById(R.id.buy_credit_other);
        otherList.setLayoutManager(new LinearLayoutManager(this));
        // A single entry whose text onButtonClick(String) matches against the same string
        // resource.
        otherList.setAdapter(new BuyCreditAdapter2(this, Arrays.asList(getString(R.string.buy_credit_web_top_up))));

        // Setup is asynchronous; products are queried only once it succeeds, and a failure is only
        // logged, leaving the list empty.
        iabHelper = new IabHelper(this, AppConstants.rsaPublicKey);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    queryProducts();
                } else {
                    AppLogger.logError(TAG, "Problem setting up In-app Billing: " + result);
                }
            }
        });
    }

    private void queryProducts() {
        try {
            iabHelper.queryInventoryAsync(true, SKUS, null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    // A failed query leaves the list as it was.
                    if (result.isFailure()) {
                        AppLogger.logError(TAG, "Query inventory error: " + result);
                        return;
                    }
                    products.clear();
                    for (String sku : SKUS) {
                        BillingProduct product = inv.getProductDetails(sku);
                        // A product without details is not shown, but an owned purchase of it is
                        // still validated, with null price and currency sent.
                        if (product != null) {
                            products.add(product);
                        }
                        // A purchase still owned was never consumed, e.g. because its validation
                        // failed, so each query of the products retries it.
                        if (inv.hasPurchase(sku)) {
                            validatePurchase(inv.getPurchase(sku), product);
                        }
                    }
                    // One refresh after the whole list is rebuilt.
                    productsAdapter.notifyDataSetChanged();
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            AppLogger.logError(TAG, e.getMessage());
        }
    }

    /** A store product's button: buys it. */
    public void onButtonClick(final BillingProduct product) {
        iabHelper.launchPurchaseFlow(this, product.getProductId(), new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                // Any failure, a user cancel included, only shows the canceled message; nothing is
                // validated.
                if (result.isFailure()) {
                    Toast.makeText(BuyCreditActivity.this, R.string.buy_credit_purchase_canceled, Toast.LENGTH_SHORT).show();
                    return;
                }
                validatePurchase(purchase, product);
            }
        });
    }

    /** Another way to pay: the web top-up page. */
    public void onButtonClick(String text) {
        if (getString(R.string.buy_credit_web_top_up).equals(text)) {
            // Replaces the screen's container with the web top-up fragment without adding to the
            // back stack.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.buy_credit_container, new PayPalWebViewFragment()).commit();
        }
    }

    private void validatePurchase(final Purchase purchase, final BillingProduct product) {
        // The server check runs off the UI thread; its outcome is brought back with runOnUiThread.
        MainApplication.Companion.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ServiceResult<Boolean> result = null;
                try {
                    result = ZangiHttpService.getInstance().verifyAndroidPurchase(getPackageName(), purchase.getProductId(), purchase.getToken(),
                            product == null ? null : String.valueOf(product.getPriceAmountMicros()),
                            product == null ? null : product.getPriceCurrencyCode());
                } catch (Exception e) {
                    // An exception leaves result null, which counts as not validated.
                    AppLogger.logError(TAG, "Error" + e.getMessage());
                }
                final boolean validated = result != null && result.isOk();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An unconfirmed purchase stays unconsumed, so the next query of the
                        // products finds it and validates again.
                        if (!validated) {
                            Toast.makeText(BuyCreditActivity.this, R.string.iab_no_connection, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            // Consumed only after the server confirms; with no listener the
                            // consume result is not observed, and if another helper operation is
                            // running the purchase stays owned.
                            iabHelper.consumeAsync(purchase, null);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            AppLogger.logError(TAG, e.getMessage());
                        }
                        // Broadcast so the balance is fetched again; the success message shows
                        // even if the consume call failed.
                        sendBroadcast(new Intent("com.pcglobalco.bingotelapp.GET_BALANCE_REQUEST"));
                        Toast.makeText(BuyCreditActivity.this, R.string.buy_credit_purchase_done, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        try {
            // Releases the billing helper with the screen; a helper still busy is only logged.
            iabHelper.dispose();
        } catch (IabHelper.IabAsyncInProgressException e) {
            AppLogger.logError(TAG, e.getMessage());
        }
        super.onDestroy();
    }
}
