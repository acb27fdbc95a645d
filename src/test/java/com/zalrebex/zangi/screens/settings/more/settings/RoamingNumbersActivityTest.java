package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.RoamingAdapter;
import com.zalrebex.zangi.core.SignedInEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.engine.EngineStandIn;
import standin.server.StandInServer;

/**
 * The roaming-numbers screen: the user's numbers from the server, one set active, one edited, one
 * deleted through the tapped row's options.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class) // the country list the rows name their countries from
public class RoamingNumbersActivityTest {

    private RoamingNumbersActivity activity;
    private RecyclerView list;

    @Before
    public void signIn() throws Exception {
        EngineStandIn.reset();
        StandInServer.reset();
        SignedInEngine.install();
        SignedInEngine.onServer(SignedInEngine.ME);
        StandInServer.current().addRoamingNumber(SignedInEngine.ME, "GB", "447700900123");
        StandInServer.current().addRoamingNumber(SignedInEngine.ME, "DE", "4915100000001");
        // setup() takes the activity through create, start and resume, so its list is filled from
        // the server the same way the app fills it.
        activity = Robolectric.buildActivity(RoamingNumbersActivity.class).setup().get();
        list = activity.findViewById(R.id.roaming_numbers_list);
    }

    @After
    public void signOut() {
        SignedInEngine.uninstall();
    }

    private RoamingAdapter.RoamingViewHolder row(int position) {
        // A RecyclerView only binds view holders during layout, and
        // findViewHolderForAdapterPosition returns null for unbound positions. Measuring and
        // laying out again on every call brings in rows that async updates have added or changed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return (RoamingAdapter.RoamingViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** Taps a row and picks an option (0 set active, 1 edit, 2 delete), then waits for the list to show changed. */
    private void choose(int position, int option) {
        row(position).itemView.performClick();
        // The click above has just opened the row's options, so the latest dialog is that list.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs the option's view, so it is built from the dialog's own adapter.
        // The option index is passed as both position and id.
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
    }

    private boolean rowsAre(int count) throws InterruptedException {
        // The adapter fills asynchronously, so this polls for up to 5000 ms instead of reading the
        // count once.
        return SignedInEngine.within(5000, () -> list.getAdapter().getItemCount() == count);
    }

    @Test
    public void roamingNumbersAreListedSetActiveEditedAndDeleted() throws Exception {
        assertTrue(rowsAre(2));
        // The GB number was added first, yet row 0 holds the DE number. Row 1, the GB one, carries
        // the check mark.
        assertEquals("Germany", row(0).getRoamingCountryView().getText().toString());
        assertEquals(View.GONE, row(0).getCheckImageView().getVisibility());
        assertEquals(View.VISIBLE, row(1).getCheckImageView().getVisibility()); // the first one given

        // Sets row 0 (DE) active, which should move the check mark off row 1.
        choose(0, 0);
        assertTrue(SignedInEngine.within(5000, () -> row(0).getCheckImageView().getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, row(1).getCheckImageView().getVisibility());

        choose(0, 1);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(edit).setText("4915100000002");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(SignedInEngine.within(5000, () -> row(0).getRoamingNumberView().getText().toString().equals("4915100000002")));

        // Deletes row 1 (GB), so the one row left is the edited German number.
        choose(1, 2);
        assertTrue(rowsAre(1));
        assertEquals("Germany", row(0).getRoamingCountryView().getText().toString());
    }

    /** A number the server refuses gets the server's own answer, and the list keeps the old number. */
    @Test
    public void aNumberTheServerRefusesShowsItsAnswer() throws Exception {
        assertTrue(rowsAre(2));
        choose(0, 1);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // "12" is passed on to the server, and the toast text checked below is what the server
        // sends back.
        findEditText(edit).setText("12");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(SignedInEngine.within(5000, () -> "Invalid number".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(SignedInEngine.within(5000, () -> row(0).getRoamingNumberView().getText().toString().equals("4915100000001")));
    }

    private static EditText findEditText(AlertDialog dialog) {
        // The decor view holds the whole dialog window, including the EditText the edit dialog
        // supplies.
        return findEditText(dialog.getWindow().getDecorView());
    }

    /**
     * Searches depth-first and returns the first EditText found, or null when the tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
