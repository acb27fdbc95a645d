/*
 * Lets the user join or leave a virtual network from a settings screen, switching between a join
 * form (ID field, description and link) and a joined view (label and leave button). The LiveData
 * taken from Identity drives the screen: showNetwork observes it, a successful join writes the
 * server's result into it, and a successful leave sets it to null. A network ID can arrive in the
 * host activity's intent extras; that path looks the network up, asks for confirmation, and only
 * then calls joinNetwork. A typed ID is joined from the done menu item or the keyboard action once
 * its length is 6 to 10 characters.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import androidx.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.model.http.LeaveVirtualNetwork;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.services.impl.ApiErrorCode;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.services.impl.HTTPServices;
import com.zalrebex.zangi.core.services.impl.RequestResponse;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Identity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.AlertDialogs;
import com.pcglobalco.bingotelapp.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VirtualNetworkFragment extends BaseScreenFragment {

    private final String className = VirtualNetworkFragment.class.getCanonicalName();
    private TextView virtualNetworkTitle;
    private TextView virtualNetworkDescription;
    private TextView publicNetworkId;
    private TextView networkIdDescription;
    private EditText networkEditText;
    private LinearLayout joinedLayout;
    private TextView leaveLayout;
    private View progressLayout;
    private MenuItem doneMenuItem;
    private TextView learnMoreLink;
    /**
     * Set from the "id" extra in fetchNetworkFromExtras and read later by joinConfirmListener when
     * the user confirms; stays null when the activity was started without that extra.
     */
    private String pendingNetworkId;
    /**
     * Taken once, at construction, from Identity; every join result and the observer in
     * onCreateView go through this reference.
     */
    private MutableLiveData<VirtualNetwork> virtualNetworkData = Identity.instance.getVirtualNetworkLiveData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.virtual_network_fragment, container, false);
        // Without this, onCreateOptionsMenu is never called and doneMenuItem stays null, which the
        // text watcher guards against.
        setHasOptionsMenu(true);
        progressLayout = view.findViewById(R.id.progress_layout);
        joinedLayout = view.findViewById(R.id.virtual_network_joined_layout);
        leaveLayout = view.findViewById(R.id.leave_virtual_network_layout);
        virtualNetworkTitle = view.findViewById(R.id.virtual_network_title);
        virtualNetworkDescription = view.findViewById(R.id.virtual_network_description);
        publicNetworkId = view.findViewById(R.id.public_network_id);
        networkIdDescription = view.findViewById(R.id.network_id_description);
        networkEditText = view.findViewById(R.id.network_edit_text);
        learnMoreLink = view.findViewById(R.id.virtual_network_link);
        learnMoreLink.setMovementMethod(LinkMovementMethod.getInstance());
        // The string resource holds HTML markup; fromHtml turns it into spans, and the
        // LinkMovementMethod set above makes its links respond to taps.
        learnMoreLink.setText(Html.fromHtml(getString(R.string.virtual_network_learn_more_link)));
        // The observer re-renders on every later change, while the direct call renders the current
        // value at once so the right layout shows as soon as the view is built.
        virtualNetworkData.observe(this, network -> showNetwork(network));
        showNetwork(virtualNetworkData.getValue());

        leaveLayout.setOnClickListener(leaveClickListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both the intent extras and the dialogs below need the host activity, so nothing is wired
        // up once it is gone.
        if (getActivity() == null) {
            return;
        }
        // Extras come from the activity's launching intent, not the fragment's arguments; a
        // non-empty "id" starts the lookup-and-confirm flow.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            fetchNetworkFromExtras(bundle);
        }

        networkEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The menu may be created after the user starts typing; until then there is no
                // item to enable.
                if (doneMenuItem == null) {
                    return;
                }
                // Enables done only for lengths 6 through 10: "12345" (5) stays disabled, "123456"
                // (6) enables it, an 11-character ID disables it again.
                if (networkEditText.getText().toString().length() > 5 && networkEditText.getText().toString().length() < 11){
                    doneMenuItem.setEnabled(true);
                } else {
                    doneMenuItem.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        networkEditText.setOnEditorActionListener((textView, i, keyEvent) -> {
            return handleEditorAction(textView, i, keyEvent);
        });
    }

    private boolean handleEditorAction(TextView textView, int action, KeyEvent keyEvent) {
        // && binds tighter than ||, so this reads as (a key event that is ENTER) or (the IME done
        // action); a null keyEvent with IME_ACTION_DONE still passes.
        if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || action == EditorInfo.IME_ACTION_DONE) {
            if (networkEditText.getText().toString().length() > 5 && networkEditText.getText().toString().length() < 11){
                hideKeyboard(networkEditText);
                joinNetwork(networkEditText.getText().toString());
            } else {
                // Same 6-to-10 length rule as the text watcher; a shorter or longer ID shows a
                // dialog describing the expected format instead of sending a request.
                AlertDialogs.showTitledMessageDialog(getContext(), R.string.network_error_alert_title, R.string.description_public_network_id, true);
            }
        }
        // Returning false leaves the event unconsumed, so the default editor handling still runs
        // after this.
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.network_fragment_menu, menu);
        doneMenuItem = menu.findItem(R.id.done_button);
        // Starts disabled until the text watcher sees a valid length, and is shown only while no
        // network is joined.
        doneMenuItem.setEnabled(false);
        if (virtualNetworkData.getValue() == null) {
            doneMenuItem.setVisible(true);
        } else {
            doneMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done_button) {
            // Disabled before the request so repeat taps can't send it twice; onFailure and the
            // offline branch of joinNetwork enable it again.
            doneMenuItem.setEnabled(false);
            hideKeyboard(networkEditText);
            joinNetwork(networkEditText.getText().toString());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the network named in the extras and, if found, asks the user to confirm before
     * joining; an empty or missing ID does nothing.
     */
    private void fetchNetworkFromExtras(Bundle payload) {
        pendingNetworkId = payload.getString("id");
        if (!TextUtils.isEmpty(pendingNetworkId)) {
            progressLayout.setVisibility(View.VISIBLE);
            HTTPServices.INSTANCE.requestGetVirtualNetwork(pendingNetworkId, new Callback<RequestResponse<VirtualNetwork>>() {
                @Override
                public void onResponse(Call<RequestResponse<VirtualNetwork>> call, Response<RequestResponse<VirtualNetwork>> httpResponse) {
                    progressLayout.setVisibility(View.GONE);
                    // A non-2xx status or an empty body ends here with only the progress overlay
                    // hidden.
                    if (!httpResponse.isSuccessful() || httpResponse.body() == null) {
                        return;
                    }
                    RequestResponse<VirtualNetwork> response = httpResponse.body();
                    if (response.getError()) {
                        AlertDialogs.showTitledMessageDialog(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                    } else {
                        VirtualNetwork network = response.getResult();
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }
                        // A successful reply can still carry no network; that case gets the same
                        // error dialog as an error flag.
                        if (network != null) {
                            // The network label is formatted into the confirmation text; confirm
                            // runs joinConfirmListener, which joins pendingNetworkId, and cancel
                            // runs dismissListener.
                            AlertDialogs.showTitledTwoButtonDialog(context, R.string.join_networ,
                                    String.format(context.getResources().getString(R.string.settings_virtual_network_confirmation_text), network.getLabel()),
                                    R.string.confirm, R.string.cancel, joinConfirmListener, dismissListener, true);
                        } else {
                            AlertDialogs.showTitledMessageDialog(context, R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                        }
                    }
                }

                @Override
                public void onFailure(Call<RequestResponse<VirtualNetwork>> call, Throwable t) {
                    progressLayout.setVisibility(View.GONE);
                    AlertDialogs.showMessageDialog(getContext(), R.string.not_connected, true);
                }
            });
        }
    }

    /**
     * Sends a join request for the given ID and, on success, stores the result in the LiveData and
     * local storage and switches to the joined view; failures show a dialog chosen by the server's
     * error name.
     */
    private void joinNetwork(String id) {
        progressLayout.setVisibility(View.VISIBLE);
        // The offline branch skips the request, hides the progress overlay it just showed and
        // re-enables done so the user can retry.
        if (Engine.getInstance().getNetworkService().isOnline()) {
            HTTPServices.INSTANCE.requestJoinVirtualNetwork(id, new Callback<RequestResponse<VirtualNetwork>>() {
                @Override
                public void onResponse(Call<RequestResponse<VirtualNetwork>> call, Response<RequestResponse<VirtualNetwork>> httpResponse) {
                    // A null context means the fragment is no longer attached, so the callback
                    // returns before touching any view or dialog.
                    if (getContext() == null) {
                        return;
                    }
                    progressLayout.setVisibility(View.GONE);
                    if (!httpResponse.isSuccessful() || httpResponse.body() == null) {
                        AlertDialogs.showTitledMessageDialog(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                        return;
                    }
                    if (!httpResponse.body().getError()) {
                        // Setting the value notifies the observer, which calls showNetwork; a null
                        // result in a non-error reply clears the value and skips the persisting
                        // and toast below.
                        virtualNetworkData.setValue(httpResponse.body().getResult());
                        if (virtualNetworkData.getValue() != null) {
                            // Persists the joined network and records a recent entry keyed by its
                            // network ID with its call name.
                            ChatDataService.getInstance().saveNetwork(virtualNetworkData.getValue());
                            ChatDataService.getInstance().saveRecentForId(virtualNetworkData.getValue().getNetworkId(), virtualNetworkData.getValue().getCallName());
                            String toastString = String.format(getContext().getResources().getString(R.string.settings_referral_success_alert_text),
                                    virtualNetworkData.getValue().getLabel());
                            showToastText(toastString);
                            // Switches to the joined view and hides done, since a joined user has
                            // nothing to submit.
                            onSelectionCleared();
                            doneMenuItem.setVisible(false);
                        }
                    } else {
                        // The server's error message is treated as the name of an ApiErrorCode
                        // constant; an empty message shows no dialog at all.
                        String errorMessage = httpResponse.body().getErrorMessage();
                        if (!TextUtils.isEmpty(errorMessage)) {
                            AppLogger.logInfo("joinVirtualNetwork", " " + httpResponse.body().getErrorMessage());
                            ApiErrorCode errorCode;
                            try {
                                // valueOf throws IllegalArgumentException for a name with no
                                // matching constant, so an unrecognized message such as "FOO"
                                // falls back to UNKNOWN and gets the unable-to-join dialog.
                                errorCode = ApiErrorCode.valueOf(errorMessage);
                            } catch (IllegalArgumentException e) {
                                errorCode = ApiErrorCode.valueOf("UNKNOWN");
                            }
                            switch (errorCode) {
                                case INVALID_NETWORK:
                                case NETWORK_BLOCKED:
                                    AlertDialogs.showTitledMessageDialog(getContext(), R.string.network_error_alert_title, R.string.network_error_alert_text, true);
                                    break;
                                case SERVER_ERROR:
                                case UNKNOWN:
                                case NOT_JOINED:
                                case VALIDATION_ERROR:
                                case INVALID_USER:
                                case BILLING_SERVICE_ERROR:
                                    AlertDialogs.showTitledMessageDialog(getContext(), R.string.network_unable_join_alert_title, R.string.network_unable_join_alert_text, true);
                                    break;
                                // Any other ApiErrorCode constant is logged above but shows
                                // nothing to the user.
                                default:
                                    break;
                            }
                        }
                    }
                    // Runs after every server reply, success or error; the empty text also
                    // triggers the watcher, which disables done because the length is 0.
                    networkEditText.setText("", TextView.BufferType.EDITABLE);
                }

                @Override
                public void onFailure(Call<RequestResponse<VirtualNetwork>> call, Throwable t) {
                    if (getContext() == null) {
                        return;
                    }
                    // A transport failure re-enables done so the same ID can be sent again.
                    doneMenuItem.setEnabled(true);
                    progressLayout.setVisibility(View.GONE);
                    AlertDialogs.showMessageDialog(getContext(), R.string.not_connected, true);
                }
            });
        } else {
            progressLayout.setVisibility(View.GONE);
            doneMenuItem.setEnabled(true);
            AlertDialogs.showMessageDialog(getContext(), R.string.not_connected, true);
        }
    }

    /**
     * Asks the server to leave the current network; switchButton is the leave view that was tapped
     * and is hidden once local state is cleared.
     */
    private void leaveNetwork(View switchButton) {
        if (Engine.getInstance().getNetworkService().isOnline()) {
            // With no joined network or no network ID there is nothing to leave, so it returns
            // before showing progress.
            if (virtualNetworkData.getValue() == null || virtualNetworkData.getValue().getNetworkId() == null) {
                return;
            }
            progressLayout.setVisibility(View.VISIBLE);
            HTTPServices.INSTANCE.requestLeaveVirtualNetwork(virtualNetworkData.getValue().getNetworkId(), new Callback<RequestResponse<LeaveVirtualNetwork>>() {
                @Override
                public void onResponse(Call<RequestResponse<LeaveVirtualNetwork>> call, Response<RequestResponse<LeaveVirtualNetwork>> httpResponse) {
                    progressLayout.setVisibility(View.GONE);
                    if (!httpResponse.isSuccessful() || httpResponse.body() == null) {
                        AlertDialogs.showTitledMessageDialog(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                        return;
                    }
                    // Default description text, kept when the server's error message matches none
                    // of the cases below.
                    int errorTitle = R.string.virtual_network_text;
                    if (!httpResponse.body().getError()) {
                        LeaveVirtualNetwork leaveVirtualNetwork = httpResponse.body().getResult();
                        // getLeave is a Boolean, so it is null-checked before unboxing; only an
                        // explicit true clears local state.
                        if (leaveVirtualNetwork != null && leaveVirtualNetwork.getLeave() != null && leaveVirtualNetwork.getLeave()) {
                            // Clears stored networks and sets the Identity LiveData to null, after
                            // which the join form and done item come back.
                            ChatDataService.getInstance().clearNetworks();
                            Identity.instance.getVirtualNetworkLiveData().setValue(null);
                            doneMenuItem.setVisible(true);
                            openInviteContacts();
                            switchButton.setVisibility(View.GONE);
                            virtualNetworkDescription.setText(R.string.virtual_network_text);
                            showToastResId(R.string.settings_referral_success_alert_title);
                        }
                    } else if (httpResponse.body() != null && httpResponse.body().getError() && httpResponse.body().getErrorMessage() != null) {
                        switch (httpResponse.body().getErrorMessage()) {
                            case "INVALID_NETWORK":
                            case "NOT_JOINED":
                                errorTitle = R.string.virtual_network_error_title;
                                break;
                            case "VALIDATION_ERROR":
                            case "SERVER_ERROR":
                            case "BILLING_SERVICE_ERROR":
                            case "INVALID_USER":
                                errorTitle = R.string.network_unable_join_alert_title;
                                break;
                            default:
                                break;
                        }
                        ChatDataService.getInstance().clearNetworks();
                        Identity.instance.getVirtualNetworkLiveData().setValue(null);
                        doneMenuItem.setVisible(true);
                        openInviteContacts();
                        switchButton.setVisibility(View.GONE);
                        virtualNetworkDescription.setText(errorTitle);
                    } else {
                        // An error without a message leaves local state as it was and shows a
                        // generic error dialog.
                        AlertDialogs.showTitledMessageDialog(getContext(), R.string.virtual_network_error_title, R.string.virtual_network_error, true);
                    }
                }

                @Override
                public void onFailure(Call<RequestResponse<LeaveVirtualNetwork>> call, Throwable t) {
                    // A transport failure only hides the overlay; no message is shown and the
                    // joined view stays.
                    progressLayout.setVisibility(View.GONE);
                }
            });
        } else {
            progressLayout.setVisibility(View.GONE);
            // Offline, no request is sent and a toast tells the user there is no connection.
            showToastResId(R.string.settings_referral_nointernet_alert_text);
        }
    }

    /**
     * Picks the layout from the given network: non-null shows the joined view with its label, null
     * shows the join form with the default description.
     */
    private void showNetwork(VirtualNetwork netWork) {
        if (netWork != null) {
            onSelectionCleared();
            virtualNetworkTitle.setText(netWork.getLabel());
        } else {
            openInviteContacts();
            virtualNetworkDescription.setText(R.string.virtual_network_text);
        }
    }

    private void onSelectionCleared() {
        joinedLayout.setVisibility(View.VISIBLE);
        leaveLayout.setVisibility(View.VISIBLE);
        // The label is read from the LiveData rather than a parameter; with no value the title
        // becomes an empty string.
        String label =  virtualNetworkData.getValue() != null ? virtualNetworkData.getValue().getLabel() : "";
        virtualNetworkTitle.setText(label);
        virtualNetworkDescription.setVisibility(View.GONE);
        learnMoreLink.setVisibility(View.GONE);
        publicNetworkId.setVisibility(View.GONE);
        networkIdDescription.setVisibility(View.GONE);
        networkEditText.setVisibility(View.GONE);
    }

    /**
     * Shows the join form (description, link, ID label and field) and hides the joined view and
     * leave button, the exact inverse of onSelectionCleared.
     */
    private void openInviteContacts() {
        joinedLayout.setVisibility(View.GONE);
        leaveLayout.setVisibility(View.GONE);
        virtualNetworkDescription.setVisibility(View.VISIBLE);
        learnMoreLink.setVisibility(View.VISIBLE);
        publicNetworkId.setVisibility(View.VISIBLE);
        networkIdDescription.setVisibility(View.VISIBLE);
        networkEditText.setVisibility(View.VISIBLE);
    }

    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Runs only from the confirmation dialog in fetchNetworkFromExtras, so pendingNetworkId has
     * already been set from the extras.
     */
    private DialogInterface.OnClickListener joinConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            joinNetwork(pendingNetworkId);
        }
    };

    /**
     * Confirms before leaving, formatting the current label into the message; confirm passes the
     * tapped view on to leaveNetwork, and cancel runs ignoreClick.
     */
    private View.OnClickListener leaveClickListener = view -> {
        if (getContext() == null) {
            return;
        }
        String label = virtualNetworkData.getValue() != null ? virtualNetworkData.getValue().getLabel() : "";
        AlertDialogs.showTitledTwoButtonDialog(getContext(), R.string.leave_network,
                String.format(getContext().getString(R.string.leave_network_description), label), R.string.confirm, R.string.cancel,
                (dialog, which) -> leaveConfirmed(view, dialog, which),
                (dialog, which) -> ignoreClick(dialog, which), false);
    };

    /**
     * The dialog and button index are not used; only the tapped view is passed on so it can be
     * hidden after leaving.
     */
    private void leaveConfirmed(View view, DialogInterface dialog, int which) {
        leaveNetwork(view);
    }

    private static void ignoreClick(DialogInterface dialog, int which) {
    }
}
