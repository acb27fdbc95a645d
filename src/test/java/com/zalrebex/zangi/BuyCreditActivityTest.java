/*
 * Runs the buy-credit screen and the HTTP service under Robolectric for a signed-in user, against
 * a server object and a billing service whose next purchase a test can mark complete. Every test
 * starts from reset server, engine and billing state, and balance() reads the user's credit from
 * the server. Store purchases go through the activity's product list, the web top-up through its
 * second list, and card payments straight through the HTTP service.
 */
package com.zalrebex.zangi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.InAppBillingService;
import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * Buying credit as the buy-credit screen does it: the store's products listed, a purchase the store
 * leaves unpaid changing nothing, one it reports credited by the server; the web top-up page; the
 * card payment's server calls.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyCreditActivityTest {

    private ZangiHttpService http;

    @Before
    public void signIn() throws Exception {
        // Resetting before install keeps one test's users, purchases and balances out of the next.
        EngineStandIn.reset();
        StandInServer.reset();
        InAppBillingService.get().reset();
        SignedInEngine.install();
        http = ZangiHttpService.getInstance();
        // Registers the signed-in user with the server, so balances and payments have an account
        // to use.
        SignedInEngine.onServer(SignedInEngine.ME);
        // purchases are validated over the engine's channel, so the engine is started as MainApp does
        SignedInEngine.register();
    }

    @After
    public void signOut() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
        InAppBillingService.get().reset();
    }

    private static Button button(BuyCreditActivity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // Measuring the list at 480 px wide and up to 800 px tall, then laying it out, makes it
        // bind rows so getChildAt can find them; only rows that fit within 800 px can be reached.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list.getChildAt(position).findViewById(R.id.buy_credit_button);
    }

    private static BigDecimal balance() {
        return StandInServer.current().balanceOf(SignedInEngine.ME);
    }

    @Test
    public void theStoreProductsAreListedAndAnUnpaidPurchaseChangesNothing() throws Exception {
        BuyCreditActivity activity = Robolectric.buildActivity(BuyCreditActivity.class).setup().get();
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.buy_credit_products)).getAdapter().getItemCount());
        Button first = button(activity, R.id.buy_credit_products, 0);
        assertEquals("1.99 USD credit", first.getText().toString());

        first.performClick();
        // Runs what the click posted to the main thread, the toast included.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.buy_credit_purchase_canceled), ShadowToast.getTextOfLatestToast());
        // BigDecimal.equals compares scale too, so the server's balance must read 0.00, not 0.
        assertEquals(new BigDecimal("0.00"), balance());
        assertTrue(InAppBillingService.get().getPurchases().isEmpty());
    }

    @Test
    public void aPurchaseTheStoreReportsIsCreditedOnceAndConsumed() throws Exception {
        BuyCreditActivity activity = Robolectric.buildActivity(BuyCreditActivity.class).setup().get();
        // Without this the store leaves the purchase unpaid, as in the test above.
        InAppBillingService.get().completeNextPurchase();
        button(activity, R.id.buy_credit_products, 1).performClick();

        // Waits up to 10 s for the purchase to be consumed; once the list is empty, the purchase
        // cannot be credited a second time.
        assertTrue(SignedInEngine.within(10000, () -> InAppBillingService.get().getPurchases().isEmpty()));
        assertEquals(new BigDecimal("4.99"), balance());
        assertEquals(activity.getString(R.string.buy_credit_purchase_done), ShadowToast.getTextOfLatestToast());
    }

    /** A store purchase is credited at the price of the product the store says is owned, whatever amount the request names. */
    @Test
    public void aStorePurchaseIsCreditedAtItsProductsPrice() throws Exception {
        InAppBillingService.get().completeNextPurchase();
        // Buys directly from the billing service to get a purchase token, without the screen.
        String token = InAppBillingService.get().buy("zangi.inapp.consumable_0");
        // The amount 99990000 is far above the product's price, yet the credit comes to 1.99.
        assertTrue(http.verifyAndroidPurchase("com.pcglobalco.bingotelapp", "zangi.inapp.consumable_0", token, "99990000", "USD").isOk());
        assertEquals(new BigDecimal("1.99"), balance());
    }

    @Test
    public void theWebTopUpPageOpensWithTheUsersCredentials() {
        BuyCreditActivity activity = Robolectric.buildActivity(BuyCreditActivity.class).setup().get();
        button(activity, R.id.buy_credit_other, 0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        WebView page = activity.findViewById(R.id.payPalWebView);
        assertEquals(StandInServer.urlFor("WEB_TOPUP"), shadowOf(page).getLastLoadedUrl());
        // NO_WRAP keeps line breaks out of the encoding, so it fits one header value; for example,
        // a:b encodes as YTpi.
        String credentials = Base64.encodeToString((SignedInEngine.ME + ":" + SignedInEngine.PASSWORD).getBytes(), Base64.NO_WRAP);
        assertEquals(credentials, shadowOf(page).getLastAdditionalHttpHeaders().get("credentials"));
    }

    @Test
    public void aCardPaymentIsDeclinedUntilPaidAndThenCredited() {
        assertTrue(http.getStripeKey().isOk());
        // Until setPaid is called, the server declines the payment and the balance stays at 0.00.
        assertFalse(http.makeStripePayment("tok_1", 500).isOk());
        assertEquals(new BigDecimal("0.00"), balance());

        StandInServer.current().setPaid(true);
        assertTrue(http.makeStripePayment("tok_2", 500).isOk());
        // 500 is credited as 5.00, so the amount is given in hundredths.
        assertEquals(new BigDecimal("5.00"), balance());
    }
}
