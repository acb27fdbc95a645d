/*
 * Shows a chat transfer's progress as a bar and an "n / total" line, and on the sending side tells
 * the peer when everything is out. The setters must run before the view is created, because
 * onCreateView reads the count, the number and the endpoint. onCreateView also registers this
 * fragment with P2PConnectionManager to receive progress reports.
 */
package com.zalrebex.zangi.screens.P2PConnection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pcglobalco.bingotelapp.R;

import app.connection.Endpoint;

/**
 * The progress of a chat transfer, sending or receiving. The sending side tells the peer "finish"
 * once every message is out; cancelling tells it "0" (see P2PConnectionManager).
 */
public class DataTransferFragment extends Fragment implements TransferProgressListener {

    private int messageCount;
    private String peerNumber;
    private Endpoint endpoint;
    private boolean receiving;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Makes sure the "finish" notice goes out at most once per fragment.
     */
    private boolean finished;

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public void setPeerNumber(String peerNumber) {
        this.peerNumber = peerNumber;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void setReceiving(boolean receiving) {
        this.receiving = receiving;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.data_transfer_fragment, container, false);
        ((TextView) view.findViewById(R.id.data_transfer_peer)).setText(peerNumber);
        progressBar = view.findViewById(R.id.data_transfer_progress);
        // The max is kept at least 1 so an empty transfer still has a valid bar: messageCount 0
        // gives max 1.
        progressBar.setMax(Math.max(messageCount, 1));
        progressText = view.findViewById(R.id.data_transfer_progress_text);
        // the chats' texts may be stored before this screen is up
        showProgress(P2PConnectionManager.getInstance().getProgress());
        view.findViewById(R.id.data_transfer_cancel).setOnClickListener(v -> {
            P2PConnectionManager.getInstance().sendConnectionData(endpoint, "0", false);
            P2PConnectionManager.getInstance().stopService();
            requireActivity().finish();
        });
        P2PConnectionManager.getInstance().setProgressListener(this);
        return view;
    }

    @Override
    public void onUploadProgress(int progress) {
        showProgress(progress);
        // Only the sender signals completion. With messageCount 10, the report of 10 sends
        // "finish" and later reports of 10 or more send nothing more. With messageCount 0, the
        // first report already sends it.
        if (!receiving && !finished && progress >= messageCount) {
            finished = true;
            P2PConnectionManager.getInstance().sendConnectionData(endpoint, "finish", false);
        }
    }

    @Override
    public void onDownloadProgress(int progress) {
        showProgress(progress);
    }

    private void showProgress(int progress) {
        // Does nothing until onCreateView has found the views.
        if (progressBar == null) return;
        progressBar.setProgress(progress);
        // For example, progress 3 of 10 messages reads "3 / 10".
        progressText.setText(progress + " / " + messageCount);
    }
}
