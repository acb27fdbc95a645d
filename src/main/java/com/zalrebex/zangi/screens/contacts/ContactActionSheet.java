/*
 * Bottom sheet that shows an optional contact name above a list of call types and reports which
 * row was tapped. Callers set the adapter, name, name visibility and listeners before show,
 * because onCreateView reads those fields when it builds the view. A tap dismisses the sheet and
 * passes the row position to the CallTypeListener. Any dismissal goes through onDismiss, which
 * fires the DismissCallback. The dim level comes from the fragment arguments and is applied to the
 * window in onStart.
 */
package com.zalrebex.zangi.screens.contacts;

import android.content.DialogInterface;
import android.os.Bundle;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangi.listeners.CallTypeListener;
import com.pcglobalco.bingotelapp.R;

public class ContactActionSheet extends BottomSheetDialogFragment {
    private BaseAdapter adapter;
    private String contactName;
    private boolean contactNameVisible;
    private DismissCallback dismissCallback;
    /**
     * Dim level applied to the window behind the sheet in onStart; onCreateView overwrites it with
     * 0 or 0.6 whenever arguments are present.
     */
    private float dimAmount = 0.6f;
    private TextView nameView;
    private View dividerView;
    private CallTypeListener callTypeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bottom_sheet_layout, container, false);
        nameView = (TextView) rootView.findViewById(R.id.contact_name);
        dividerView = rootView.findViewById(R.id.divider_line);
        nameView.setText(contactName);
        // The visibility setter may have run before these views existed, when updateVisibility did
        // nothing, so the stored flag is applied here.
        updateVisibility(contactNameVisible);
        if (getArguments() != null) {
            // Bundle.getBoolean returns false for a missing key, so arguments without this flag
            // keep the 0.6 dim, while a true flag turns dimming off entirely.
            dimAmount = getArguments().getBoolean("DimAmountMinValue") ? 0 : 0.6f;
        }
        ListView list = (ListView) rootView.findViewById(R.id.call_type_list);
        list.setAdapter(adapter);

        ContactActionSheet window = this;
        list.setOnItemClickListener((parent, view, position, id) -> window.onItemClick(parent, view, position, id));

        return rootView;
    }

    private void onItemClick(AdapterView parent, View view, int position, long id) {
        // The sheet is closed first; the listener then receives only the row position, for example
        // 0 for the first row, not the item or its id.
        dismissAllowingStateLoss();
        if (callTypeListener != null) {
            callTypeListener.onClick(position);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = dimAmount;
        // OR-ing the flag keeps the other window flags, and dimAmount only takes effect while
        // FLAG_DIM_BEHIND is set.
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Fires for every kind of dismissal, tap or otherwise, before the base class tears the
        // dialog down.
        if (dismissCallback != null) {
            dismissCallback.onDismissed();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // A null manager means nothing is shown; commitAllowingStateLoss lets the sheet be added
        // even after the host has saved its state, without throwing.
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (transaction != null) {
                transaction.add(this, tag);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setContactNameVisible(boolean contactNameVisible) {
        this.contactNameVisible = contactNameVisible;
        updateVisibility(contactNameVisible);
    }

    /**
     * Has no effect until onCreateView has found the views. The name and divider are always shown
     * or hidden together, and GONE also removes the space they take.
     */
    private void updateVisibility(boolean contactNameVisible) {
        if (nameView != null) {
            if (contactNameVisible) {
                nameView.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
            } else {
                nameView.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
            }
        }
    }

    public interface DismissCallback {
        void onDismissed();
    }

    public void setDismissCallback(DismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    public void setCallTypeListener(CallTypeListener callTypeListener) {
        this.callTypeListener = callTypeListener;
    }
}
