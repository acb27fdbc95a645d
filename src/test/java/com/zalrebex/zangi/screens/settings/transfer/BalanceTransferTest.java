/*
 * Drives the balance transfer screens through Robolectric against StandInServer and EngineStandIn.
 * Each test starts in the @Before signIn. It registers OTHER on the server, then signs in as
 * SignedInEngine.ME with a 12.50 balance. It reaches BalanceTransferActivity by clicking the first
 * row of the settings tab and building the activity from the intent that tab started. The tests
 * read the balance view, type into the amount field, and check the Next menu item, the intent
 * handed to ForwardMessageActivity, the latest toast, and the balances the server holds after a
 * confirmed transfer. signOut uninstalls the engine so the next test installs its own.
 */
package com.zalrebex.zangi.screens.settings.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.SignedInEngine;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.settings.more.settings.SettingsFragment;
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * The transfer screens: the balance shown, the amount checked against it, the
 * recipient list opened in transfer mode, and a confirmed transfer moving credit between the two
 * users and leaving the balance message in the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceTransferTest {

    /**
     * The recipient of every transfer here. It gets its own signed-in engine and server entry
     * before ME signs in.
     */
    private static final String OTHER = "37491000002";

    private BalanceTransferActivity activity;

    private static void signIn(String number) {
        SignedInEngine.install(number);
        SignedInEngine.onServer(number);
    }

    @Before
    public void signIn() throws Exception {
        // Both shared stores are reset first, so balances, users and sent messages from an earlier
        // test do not carry in.
        EngineStandIn.reset();
        StandInServer.reset();
        signIn(OTHER);
        // OTHER's engine is removed before ME's is installed, so the rest of each test runs as ME.
        SignedInEngine.uninstall();
        signIn(SignedInEngine.ME);
        // This 12.50 is what the screen must show as "12.50 USD". The transfer test expects 12.50
        // - 5.00 = 7.50 to remain after sending 5.00.
        StandInServer.current().setBalance(SignedInEngine.ME, new BigDecimal("12.50"));
        Engine engine = SignedInEngine.register();
        // the more tab's first row opens the transfer screen
        Intent more = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class).putExtra(BaseFragmentActivity.FRAGMENT_NAME, SettingsFragment.class);
        FragmentActivity tab = Robolectric.buildActivity(BaseFragmentActivity.class, more).setup().get();
        RecyclerView rows = tab.findViewById(R.id.screen_tab_recycler);
        // The row is clicked through its view holder, which exists only because setup() above has
        // laid the recycler out.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The transfer screen is built from the intent the tab really started, so the test also
        // proves that the first row leads here.
        activity = Robolectric.buildActivity(BalanceTransferActivity.class, shadowOf(tab).getNextStartedActivity()).setup().visible().get();
    }

    @After
    public void signOut() {
        SignedInEngine.uninstall();
        EngineStandIn.reset();
    }

    /**
     * Reads whether the Next item of the activity's options menu is visible, through the
     * Robolectric shadow. The amount field's content decides it.
     */
    private boolean nextShown() {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.next_button).isVisible();
    }

    @Test
    public void theBalanceShowsAndTheAmountGoesToTheRecipientList() throws Exception {
        TextView balance = activity.findViewById(R.id.balance);
        // The balance text is polled for up to 5 seconds rather than read once, since it is not
        // there when the screen is built.
        assertTrue(SignedInEngine.within(5000, () -> "12.50 USD".equals(balance.getText().toString())));

        ((EditText) activity.findViewById(R.id.amount_count_edit_text)).setText("5");
        assertTrue(nextShown());
        shadowOf(activity).clickMenuItem(R.id.next_button);

        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForwardMessageActivity.class.getName(), list.getComponent().getClassName());
        // The class comment's transfer mode reaches the list as the TYP extra with value 1.
        assertEquals(1, list.getIntExtra("TYP", -1));
        // The amount typed as "5" is passed on as "5.0", together with the currency from the
        // balance.
        assertEquals("5.0", list.getStringExtra("balanceForTransfer"));
        assertEquals("USD", list.getStringExtra("currencyCode"));
    }

    @Test
    public void anEmptyAmountOffersNoNextAndOneAboveTheBalanceIsRefused() throws Exception {
        EditText amount = activity.findViewById(R.id.amount_count_edit_text);
        assertTrue(SignedInEngine.within(5000, () -> "12.50 USD".equals(((TextView) activity.findViewById(R.id.balance)).getText().toString())));
        // Typing a value and then clearing it takes the field from non-empty to empty, which must
        // hide Next again.
        amount.setText("3");
        amount.setText("");
        assertFalse(nextShown());

        // 13 is above the 12.50 balance, so the screen toasts the too-much text and clears the
        // field instead of keeping the amount.
        amount.setText("13");
        assertEquals(activity.getString(R.string.import_amount_is_much_text), toastText());
        assertEquals("", amount.getText().toString());
    }

    @Test
    public void aConfirmedTransferMovesTheCreditAndLeavesTheBalanceMessage() throws Exception {
        // Jumps straight to the CONFIRM screen with the amount "5.00 USD" and OTHER as the
        // recipient, without going through the recipient list.
        activity.show(BalanceTransferActivity.ScreenType.CONFIRM, "5.00 USD", null, OTHER, null);
        // Idling the main looper lets the screen switch finish before its amount view is read. The
        // view shows "5.00" without the currency.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("5.00", ((TextView) activity.findViewById(R.id.amount_count_text)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.confirm_item);

        // Polled for up to 10 seconds. BigDecimal.equals compares scale too, so OTHER's balance
        // must be exactly 5.00, not 5 or 5.0.
        assertTrue(SignedInEngine.within(10000, () -> new BigDecimal("5.00").equals(StandInServer.current().balanceOf(OTHER))));
        // Read once, after OTHER's credit has arrived: 12.50 - 5.00 = 7.50.
        assertEquals(new BigDecimal("7.50"), StandInServer.current().balanceOf(SignedInEngine.ME));
        // the balance message is in the chat with the recipient and goes out to the engine
        assertTrue(SignedInEngine.within(5000, () -> Engine.getInstance().getStorageService().findConversation(OTHER) != null));
        assertTrue(SignedInEngine.within(5000, () -> !EngineStandIn.sentMessages().isEmpty()));
        // Only the first recorded outgoing message is checked, and only for containing a msgId
        // field.
        assertTrue(EngineStandIn.sentMessages().get(0).contains("msgId"));
    }

    /** The text of the app's latest toast (its own toast layout). */
    private static String toastText() {
        // ShadowToast gives the latest toast, or null when none was shown; null is returned as is.
        android.widget.Toast toast = ShadowToast.getLatestToast();
        // The app inflates its own toast layout, so the text is read from its toast_layout_text
        // view.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_layout_text)).getText().toString();
    }
}
