/*
 * Lists, for one message, the recipients in each status group. The message id comes from the host
 * activity's intent extras. Statuses are read from storage on the application executor, and the
 * finished list reaches the adapter on the main thread. A receiver registered in onCreateView
 * reloads the list when a status-change broadcast names the same message id. onDestroyView
 * unregisters that receiver, so the two calls stay paired.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.MessageStatusAdapter;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.List;

public class GroupMsgStatusFragment extends Fragment {
    private MessageStatusAdapter adapter;
    private BroadcastReceiver statusReceiver = null;
    private String messageId;

    /**
     * Header row placed before each group; statusType holds the same code that was passed to
     * getMessageStatuses.
     */
    public class MessageStatusItem {
        MessageStatusItem(int type) {
            this.statusType = type;
        }

        int statusType;

        public int getStatusType() {
            return statusType;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.group_msg_status_info_layout, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        adapter = new MessageStatusAdapter(getContext());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        messageId = getActivity().getIntent().getExtras().getString("com.pcglobalco.bingotelapp.msg_id");
        loadStatuses(messageId);
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msgId = intent.getStringExtra("com.pcglobalco.bingotelapp.msg_id");
                // Broadcasts naming other messages are ignored, so only this message's list
                // reloads.
                if (messageId.equals(msgId)) {
                    loadStatuses(msgId);
                }
            }
        };
        getActivity().registerReceiver(statusReceiver, new IntentFilter("com.pcglobalco.bingotelapp.GROUP_MSG_STATUS_CHANGE"));
        return rootView;
    }

    private void loadStatuses(final String messageId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread: code 3 is fetched into delivered and code 4 into seen.
                List<MessageStatusInfo> delivered = Engine.getInstance().getStorageService().getMessageStatuses(messageId, 3);
                List<MessageStatusInfo> seen = Engine.getInstance().getStorageService().getMessageStatuses(messageId, 4);

                // The raw list mixes MessageStatusItem headers with MessageStatusInfo rows. Seen
                // comes first, then delivered, and a null or empty group adds no header. For
                // example, two seen and one delivered give header 4, two rows, header 3, one row.
                final List list = new ArrayList();
                if (seen != null && !seen.isEmpty()) {
                    list.add(new MessageStatusItem(4));
                    list.addAll(seen);
                }

                if (delivered != null && !delivered.isEmpty()) {
                    list.add(new MessageStatusItem(3));
                    list.addAll(delivered);
                }

                // The adapter is updated on the main thread, so the result is posted through a
                // main-looper handler.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(list);
                    }
                });
            }
        };
        MainApplication.Companion.getExecutor().execute(runnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view creation registers a new receiver, so it is released here to keep
        // registrations balanced.
        getActivity().unregisterReceiver(statusReceiver);
    }
}
