/*
 * Shows the roaming numbers in a RecyclerView added to the shared layout's main frame, and runs
 * each server call on the app executor. load fetches the set, sorts it on the UI thread and hands
 * it to the adapter. A row tap opens a three-option dialog whose choices go through change, or
 * through edit first for a new number. After every change, whether it worked or failed, load runs
 * again. Failures show a toast through showFailure.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.RoamingAdapter;
import com.zalrebex.zangi.core.model.country.CountryCodeResolver;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * The user's roaming numbers (a local number in each country the user travels to), from the server:
 * a tapped number can be set active, edited or deleted.
 */
public class RoamingNumbersActivity extends AppModeNotifierActivity implements RoamingAdapter.OnRoamingClickListener {
    private static final String TAG = RoamingNumbersActivity.class.getCanonicalName();

    private RoamingAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_fragment_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Uses the bar that setSupportActionBar has just made from the layout's toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.roaming_numbers_title);
        RecyclerView list = new RecyclerView(this);
        list.setId(R.id.roaming_numbers_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RoamingAdapter(this);
        adapter.setListener(this);
        list.setAdapter(adapter);
        ((FrameLayout) findViewById(R.id.main_layout_general)).addView(list);
        // The first fetch starts once the list is in place. Later fetches come only from change.
        load();
    }

    private void load() {
        MainApplication.Companion.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ServiceResult<Set<ZangiRoamingNumber>> result = null;
                // Runs on the executor because the request blocks. Any exception leaves result
                // null, which the UI step treats as no connection.
                try {
                    result = ZangiHttpService.getInstance().getRoamingList(false);
                } catch (Exception e) {
                    AppLogger.logError(TAG, "Error" + e.getMessage());
                }
                final ServiceResult<Set<ZangiRoamingNumber>> loaded = result;
                // The adapter and toasts touch views, so the result is applied on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded == null || !loaded.isOk() || loaded.getBody() == null) {
                            showFailure(loaded);
                            return;
                        }
                        List<ZangiRoamingNumber> numbers = new ArrayList<>(loaded.getBody());
                        // the server sends a set: shown by country name
                        Collections.sort(numbers, new Comparator<ZangiRoamingNumber>() {
                            @Override
                            public int compare(ZangiRoamingNumber a, ZangiRoamingNumber b) {
                                // String.valueOf turns a null country name into the text "null",
                                // so the sort does not throw and such an entry sorts as that word.
                                return String.valueOf(a.getCountryName()).compareTo(String.valueOf(b.getCountryName()));
                            }
                        });
                        adapter.setRoamingContacts(numbers);
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(int position) {
        final ZangiRoamingNumber number = (ZangiRoamingNumber) adapter.getItem(position);
        String[] options = {getString(R.string.roaming_set_active), getString(R.string.edit), getString(R.string.delete)};
        new AlertDialog.Builder(this).setTitle(number.getCountryName()).setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The options are indexed 0 for set active and 1 for edit. Every other index,
                // meaning 2 here, deletes.
                if (which == 0) {
                    change(number, Change.SET_ACTIVE);
                } else if (which == 1) {
                    edit(number);
                } else {
                    change(number, Change.DELETE);
                }
            }
        }).show();
    }

    private void edit(final ZangiRoamingNumber number) {
        final EditText numberText = new EditText(this);
        numberText.setText(number.getRoamingNumber());
        new AlertDialog.Builder(this).setTitle(number.getCountryName()).setView(numberText)
                .setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trimmed text is written onto the number object itself before that
                        // object is sent with the edit.
                        number.setRoamingNumber(numberText.getText().toString().trim());
                        change(number, Change.EDIT);
                    }
                }).show();
    }

    private enum Change {SET_ACTIVE, EDIT, DELETE}

    /** Sends the change to the server, then shows the list again. */
    private void change(final ZangiRoamingNumber number, final Change change) {
        // The country code is resolved from the shown name on the calling thread. Set active and
        // delete send only this code, while edit sends the whole number object.
        final String iso = CountryCodeResolver.getInstance().getCountryCode(number.getCountryName());
        MainApplication.Companion.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ServiceResult<String> result = null;
                try {
                    if (change == Change.SET_ACTIVE) {
                        result = ZangiHttpService.getInstance().setRoamingActive(iso, false);
                    } else if (change == Change.EDIT) {
                        result = ZangiHttpService.getInstance().editRoamingNumber(number, false);
                    } else {
                        result = ZangiHttpService.getInstance().deleteRoamingNumber(iso, false);
                    }
                } catch (Exception e) {
                    AppLogger.logError(TAG, "Error" + e.getMessage());
                }
                final ServiceResult<String> answer = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is reloaded either way, so after a refusal it again shows what
                        // the server holds.
                        if (answer == null || !answer.isOk()) {
                            showFailure(answer);
                        }
                        load();
                    }
                });
            }
        });
    }

    /** No answer: no connection; a refusal: the server's own message. */
    private void showFailure(ServiceResult<?> answer) {
        // An answer without a message also gets the not-connected text. For example, a refusal
        // carrying text shows that text.
        String message = answer == null || answer.getMessage() == null ? getString(R.string.not_connected_server_error) : answer.getMessage();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
