/*
 * Relays the events of one transfer to two receivers: the listener fixed at construction and any
 * extra callback that BaseTransferManager holds for the same id. Every notification is queued on a
 * single-thread executor owned by the dispatcher, so receivers are called off the caller's thread
 * and in the order the events arrive. The constructor queues onStarted at once. On finish, the
 * dispatcher checks the manager's canceledIds to choose between a finished and a cancelled report,
 * then removes its own entries from the manager.
 */
package com.zalrebex.zangi.core.services.transfer;

import com.zalrebex.zangi.core.services.transfer.api.TransferListener;
import com.zalrebex.zangi.core.util.AppLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransferCallbackDispatcher implements TransferListener {
    private final static String logTag = TransferCallbackDispatcher.class.getCanonicalName();

    private TransferListener transferListener;

    private boolean upload;
    private BaseTransferManager manager;

    /**
     * One thread per dispatcher keeps the events of a transfer in order, with no ordering across
     * different transfers.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private int transferId = 0;


    TransferCallbackDispatcher(final BaseTransferManager fileTransferManager, final TransferListener transferListener, boolean upload, int transferId) {
        this.transferListener = transferListener;
        this.manager = fileTransferManager;
        this.upload = upload;
        this.transferId = transferId;
        // Queued during construction, so onStarted reaches the listener before any progress the
        // task reports.
        onStarted(transferId);
    }

    @Override
    public void onStarted(final int transferId) {
        executor.execute(() -> notifyStarted(transferId));
    }

    private void notifyStarted(int transferId) {

        if (transferListener != null)
            transferListener.onStarted(transferId);
    }

    @Override
    public void onProgress(final int transferId, final long percents) {
        // The two tasks run in submission order: the extra callback sees each progress value
        // before the fixed listener does.
        executor.execute(() -> forwardProgress(transferId, percents));
        executor.execute(() -> notifyProgress(percents, transferId));
    }

    private void forwardProgress(int transferId, long percents) {
        TransferListener transferCallback = manager.getTransferCallback(transferId);
        if (transferCallback != null) {
            transferCallback.onProgress(transferId, percents);
        }

    }

    private void notifyProgress(long percents, int transferId) {
        AppLogger.logDebug(logTag, " _FILE_TRANS_LOG_TAG_ onProgressChanged progress = " + percents + " id = " + transferId);

        if (transferListener != null)
            transferListener.onProgress(transferId, percents);

    }

    @Override
    public void onFinished(final int transferId, final String fileKey) {
        // For a marked id, a cancel is queued instead of a finish, and the removal is queued after
        // it, so notifyCancelled reads the callback map before the entries go.
        if (manager.canceledIds.contains(transferId)){
            onCancelled(transferId);
            executor.execute(() -> manager.removeListeners(transferId));
            return;
        }
        // The callback is read before removeListeners runs below; if it were read later, inside
        // the queued task, the entry would already be gone and the extra callback would miss the
        // finish.
        final TransferListener transferCallback = manager.getTransferCallback(transferId);

        executor.execute(() -> notifyFinished(transferId, fileKey, transferCallback));
        manager.removeListeners(transferId);
    }

    private void notifyFinished(int transferId, String fileKey, TransferListener transferCallback) {

        if (transferListener != null)
            transferListener.onFinished(transferId, fileKey);

        if (transferCallback != null) {
            transferCallback.onFinished(transferId, fileKey);
        }


    }

    @Override
    public void onCancelled(final int transferId) {
        executor.execute(() -> notifyCancelled(transferId));
    }

    private void notifyCancelled(int transferId) {
        TransferListener transferCallback = manager.getTransferCallback(transferId);
        if (transferCallback != null) {
            transferCallback.onCancelled(transferId);
        }
        if (transferListener != null) {
            transferListener.onCancelled(transferId);
        }

    }

    /**
     * Translated into onCancelled for this dispatcher's own id on the fixed listener only; the
     * extra callback is not told.
     */
    @Override
    public void onAllDone() {
        executor.execute(this::notifyDone);
    }

    private void notifyDone(){
        if (transferListener != null)
            transferListener.onCancelled(transferId);
    }
}
