package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.RatesFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * Promo codes, rates and the about-credit text, each screen opened as the app's
 * navigator opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class) // the country list the rates screens read
public class CreditScreensTest {

    @Before
    public void signIn() throws Exception {
        EngineStandIn.reset();
        StandInServer.reset();
        SignedInEngine.install();
        SignedInEngine.onServer(SignedInEngine.ME);
        SignedInEngine.register();
    }

    @After
    public void signOut() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    /**
     * Builds the intent the way the navigator does, with the host activity and the fragment class
     * in FRAGMENT_NAME; setup() runs the lifecycle, and callers look up the fragment's views on
     * the returned activity.
     */
    private static FragmentActivity open(Class<?> screen) {
        Intent intent = new Intent(MainApplication.Companion.getContext(), BaseFragmentActivity.class);
        intent.putExtra(BaseFragmentActivity.FRAGMENT_NAME, screen);
        return Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
    }

    /**
     * Fills the code field and presses the toolbar's done item, the same path a user's tap takes;
     * it returns at once, so callers poll for the outcome.
     */
    private static void redeem(FragmentActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.code_place_holder)).setText(code);
        shadowOf(activity).clickMenuItem(R.id.done_button);
    }

    @Test
    public void aValidPromoCodeRaisesTheBalanceAndAnInvalidOneIsRefused() throws Exception {
        // Only this code, worth 3.00, exists on the server, so any other code is refused.
        StandInServer.current().addCard("SPRING2026", new BigDecimal("3.00"));
        redeem(open(PromoCodeFragment.class), "WRONG-CODE");
        String incorrect = MainApplication.Companion.getContext().getString(R.string.settings_promo_code_incorrect_server_alert_text);
        assertTrue(SignedInEngine.within(10000, () -> incorrect.equals(toastText())));
        // A refused code leaves the balance at 0.00; BigDecimal.equals also compares scale, so the
        // expected value must be "0.00" and not "0".
        assertEquals(new BigDecimal("0.00"), StandInServer.current().balanceOf(SignedInEngine.ME));

        redeem(open(PromoCodeFragment.class), "SPRING2026");
        // The balance becomes exactly 3.00, the card's value added to the starting 0.00.
        assertTrue(SignedInEngine.within(10000, () -> new BigDecimal("3.00").equals(StandInServer.current().balanceOf(SignedInEngine.ME))));
        String success = MainApplication.Companion.getContext().getString(R.string.settings_promo_code_success_alert_title);
        assertTrue(SignedInEngine.within(5000, () -> success.equals(toastText())));
    }

    @Test
    public void ratesShowMyCountryTopDestinationsAndAPrefixsDetail() throws Exception {
        // The currency preference sets the unit in the price texts, which gives the "USD/min"
        // suffix checked below.
        Engine.getInstance().getStorageService().setPreference(AppConstants.currencyCodeValueKey, "USD");
        RatesFragmentActivity activity = Robolectric.buildActivity(RatesFragmentActivity.class).setup().get();
        TextView myCountry = activity.findViewById(R.id.country_name);
        // The rates load after setup, so the country name is polled until it reads Armenia; only
        // after that is the landline price read, once.
        assertTrue(SignedInEngine.within(10000, () -> "Armenia".equals(myCountry.getText().toString())));
        assertEquals("0.08 USD/min", ((TextView) activity.findViewById(R.id.landline_price)).getText().toString());
        LinearLayout top = activity.findViewById(R.id.top_destination_layout);
        assertEquals(1, top.getChildCount()); // the one user's country
        ListView all = activity.getCountryListView();
        // The full list's adapter holds 8 entries, taken from the country list of the application
        // set in @Config.
        assertEquals(8, all.getAdapter().getCount());

        top.getChildAt(0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the country's screen is committed
        ListView prefixes = activity.findViewById(R.id.choosen_country_number_info);
        // Polls until the adapter is set and holds 2 prefixes; the null check keeps the poll from
        // throwing before the list is filled.
        assertTrue(SignedInEngine.within(10000, () -> prefixes.getAdapter() != null && prefixes.getAdapter().getCount() == 2));
        assertEquals("+374", ((TextView) activity.findViewById(R.id.geo_code_text)).getText().toString());
    }

    @Test
    public void theAboutCreditTextIsShown() {
        FragmentActivity activity = open(AboutCreditFragment.class);
        String text = ((TextView) activity.findViewById(R.id.about_credit_text)).getText().toString();
        // The text has to start with "Credit" and contain no literal "<b>", meaning the markup was
        // rendered and not shown raw; on failure the text itself is the assertion message.
        assertTrue(text, text.startsWith("Credit") && !text.contains("<b>"));
        assertTrue(((TextView) activity.findViewById(R.id.about_zangi_out_text)).getText().length() > 0);
    }

    /** The text of the app's latest toast (its own toast layout). */
    private static String toastText() {
        // Returns null when no toast has been shown yet, so a caller polling with equals sees
        // false instead of an exception.
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_layout_text)).getText().toString();
    }
}
