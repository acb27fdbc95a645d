/*
 * Runs the local-network chat transfer screen. onCreate makes this activity the
 * P2PConnectionManager singleton's host, peer listener and status listener, then starts its
 * service; onDestroy stops it. The manager sends found phones through onPeersUpdated into the
 * peers list the adapter reads, and incoming offers through onPeerConnected. The status line
 * reports an abort, a timeout or completion.
 */
package com.zalrebex.zangi.screens.P2PConnection;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;

import app.connection.Endpoint;

/**
 * The screen P2PConnectionManager runs in: phones found on the local network are listed; tapping
 * one offers it this phone's chats ("2"), and a phone that accepts an offer asks for them ("1").
 */
public class DataTransferActivity extends AppCompatActivity implements P2PConnectionManager.PeerListener {

    /**
     * PeerAdapter reads this list directly by position, and only onPeersUpdated changes it.
     */
    private final ArrayList<ConnectedPeer> peers = new ArrayList<>();
    private RecyclerView peerList;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_transfer);
        status = findViewById(R.id.data_transfer_status);
        peerList = findViewById(R.id.recyclerViewForSearch);
        peerList.setLayoutManager(new LinearLayoutManager(this));
        peerList.setAdapter(new PeerAdapter());

        P2PConnectionManager manager = P2PConnectionManager.getInstance();
        manager.setActivity(this);
        manager.setPeerListener(this);
        // Only ABORTED_STATE changes the status text; every other upload state is ignored here.
        manager.setUploadListener(state -> {
            if (state == P2PConnectionManager.ABORTED_STATE) status.setText(R.string.data_transfer_aborted);
        });
        manager.setTimeoutListener(() -> status.setText(R.string.data_transfer_failed));
        manager.setStopListener(() -> status.setText(R.string.data_transfer_done));
        manager.startService();
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen always stops the manager's service, however the transfer ended.
        P2PConnectionManager.getInstance().stopService();
        super.onDestroy();
    }

    @Override
    public void onPeerConnected(Endpoint endpoint, String userNumber) {
        // Nothing is sent unless the user presses OK; cancel only dismisses the dialog and leaves
        // the offer unanswered.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.data_transfer_offer, userNumber))
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        P2PConnectionManager.getInstance().sendConnectionData(endpoint, "1", false))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onTransferStopped() {
        status.setText(R.string.data_transfer_aborted);
    }

    @Override
    public void onPeersUpdated(ArrayList<ConnectedPeer> connectedEndpoints) {
        // The list is refilled in place because the adapter keeps no list of its own.
        peers.clear();
        peers.addAll(connectedEndpoints);
        peerList.getAdapter().notifyDataSetChanged();
    }

    private class PeerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            row.setPadding(32, 32, 32, 32);
            // RecyclerView.ViewHolder is abstract, so the plain TextView row needs this empty
            // anonymous subclass; the padding is in pixels.
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ConnectedPeer peer = peers.get(position);
            ((TextView) holder.itemView).setText(peer.getNumber());
            // Rows are recycled, so the listener is set on every bind and each tap offers the peer
            // now bound at that position.
            holder.itemView.setOnClickListener(v -> {
                status.setText(getString(R.string.data_transfer_offered, peer.getNumber()));
                P2PConnectionManager.getInstance().sendConnectionData(peer.getEndpoint(), "2", false);
            });
        }

        @Override
        public int getItemCount() {
            return peers.size();
        }
    }
}
