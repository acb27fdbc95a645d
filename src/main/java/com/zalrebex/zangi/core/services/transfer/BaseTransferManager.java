/*
 * Starts uploads and downloads of files that a subclass describes, running one task per file. A
 * subclass's buildTransferInfos produces a list of FileTransferInfo and hands it back through a
 * TransferInfoCallback. For each entry that has a file, the callback picks a random id, stores a
 * TransferCallbackDispatcher under that id in transferDispatchers, and starts an upload or
 * download task bound to that dispatcher. setListener adds extra per-id listeners to
 * transferCallbacks, which the dispatchers read when they report progress and results. canceledIds
 * is checked by the dispatcher when a transfer finishes, and removeListeners drops both map
 * entries once a transfer is over.
 */
package com.zalrebex.zangi.core.services.transfer;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.services.transfer.api.TransferListener;
import com.zalrebex.zangi.core.services.transfer.api.TransferManager;
import com.zalrebex.zangi.core.services.transfer.task.DeleteFileTask;
import com.zalrebex.zangi.core.services.transfer.task.DownloadFileTask;
import com.zalrebex.zangi.core.services.transfer.task.UploadFileTask;
import com.zalrebex.zangi.core.util.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseTransferManager<T, V> implements TransferManager<T, V> {

    /**
     * Maps each running transfer id to the dispatcher its task reports to; a callback can only be
     * registered for an id present here.
     */
    private final Map<Integer, TransferCallbackDispatcher> transferDispatchers = new ConcurrentHashMap<>();
    /**
     * Holds the extra listeners added through setListener, keyed by boxed transfer id; dispatchers
     * look them up on each event, so an entry removed here stops further forwarding.
     */
    private final Map<Object, TransferListener> transferCallbacks = new ConcurrentHashMap<>();

    /**
     * Ids that isTransferring has marked; the dispatcher checks this list in onFinished to report
     * a cancel in place of a finish.
     */
    public List<Integer> canceledIds = Collections.synchronizedList(new ArrayList<Integer>());

    /**
     * Downloads run on this pool; uploads use AsyncTask's shared pool. It keeps ten core threads,
     * and because the LinkedBlockingQueue has no bound, tasks beyond those ten wait in the queue
     * rather than starting more threads.
     */
    private ExecutorService executor = new ThreadPoolExecutor(10, Math.max(10, Runtime.getRuntime().availableProcessors() * 2 - 1),
            100, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), BaseTransferManager::newThread);

    protected BaseTransferManager() {}

    /**
     * Thread factory for the pool: each worker gets the same fixed name and normal priority.
     */
    private static Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "AWS CALLBACK ThreadExecutor");
        thread.setPriority(Thread.NORM_PRIORITY);
        return thread;
    }


    /**
     * Asks the subclass for upload descriptions of the item and starts one UploadFileTask per
     * entry with a file. An entry that is null or has no file makes the listener receive onAllDone
     * instead.
     */
    @Override
    public void startItemTransfer(final T item, final TransferListener listener, final int uploadType) {
        buildTransferInfos(item, false, new TransferInfoCallback(){

            @Override
            public void onItemsUpdated(final List<FileTransferInfo> items) {
            for (FileTransferInfo info : items) {
                if (info != null) {
                    if (info.getFile() != null) {
                        // The id falls in 1000 to 9000999: nextInt(9000000) gives 0 to 8999999,
                        // and 1000 is added.
                        final int id = new Random().nextInt(9000000) + 1000;
                        // The dispatcher must be stored before the task is built, because the task
                        // receives it through transferDispatchers.get(id).
                        transferDispatchers.put(id, new TransferCallbackDispatcher(BaseTransferManager.this, listener, false, id));
                        UploadFileTask uploadFileTask = new UploadFileTask(id, transferDispatchers.get(id), BaseTransferManager.this);
                        // The task receives, in order: remote path, the "PUT" method, folder, file
                        // name, absolute local path and the upload type as a string.
                        uploadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info.getRemotePath(), "PUT", info.getFolder(), info.getFile().getName(), info.getFile().getAbsolutePath(), String.valueOf(uploadType));
                    } else {
                        AppLogger.logError(TAG, " _FILE_TRANS_LOG_TAG_ upload().onError NULL FileTransferInfo id = " + getKey(item));
                        if ( listener != null){
                            listener.onAllDone();
                        }
                    }
                } else {
                    AppLogger.logError(TAG, " _FILE_TRANS_LOG_TAG_ upload().onError NULL FileTransferInfo id = " + getKey(item));
                    if ( listener != null){
                        listener.onAllDone();
                    }
                }
            }
    }

    // Called through the callback's onStart; here it only ends the listener's wait with onAllDone
    // and logs that no transfer info was fetched.
    @Override
    public void onStart() {
        if ( listener != null){
            listener.onAllDone();
        }
        AppLogger.logError(TAG, "upload() Can not fetch Transfer info ");
    }

});
    }

    /**
     * Download counterpart of startItemTransfer: asks the subclass for download descriptions and
     * starts one DownloadFileTask per entry on this class's own executor. A null list, null entry
     * or entry without a file sends onAllDone to the listener.
     */
    @Override
    public void setItemListener(final T item, final TransferListener listener) {
        buildTransferInfos(item, true, new TransferInfoCallback() {
            @Override
            public void onItemsUpdated(final List<FileTransferInfo> items) {
                if (items != null) {
                    for (FileTransferInfo info : items) {
                        if (info != null) {
                            if (info.getFile() != null) {
                                final int id = new Random().nextInt(9000000) + 1000;
                                transferDispatchers.put(id, new TransferCallbackDispatcher(BaseTransferManager.this, listener, false, id));
                                // Unlike the upload path, the listener is passed to the task
                                // directly as well as through the dispatcher.
                                DownloadFileTask downloadFileTask = new DownloadFileTask(id, listener, transferDispatchers.get(id), BaseTransferManager.this);
                                // The last argument is the item's key as a string, where the
                                // upload path passes the upload type.
                                downloadFileTask.executeOnExecutor(executor, info.getRemotePath(), "GET", info.getFolder(), info.getFile().getName(), info.getFile().getAbsolutePath(),
                                        String.valueOf(getKey(item)));
                            } else {
                                if (listener != null){
                                    listener.onAllDone();
                                }
                            }
                        } else {
                            if (listener != null){
                                listener.onAllDone();
                            }
                        }
                    }
                }else{
                    if (listener != null){
                        listener.onAllDone();
                    }
                }

            }

            @Override
            public void onStart() {
                AppLogger.logInfo(TAG, "onFail");
                if (listener != null){
                    listener.onAllDone();
                }
            }

        });

    }

    /**
     * Fire-and-forget delete on AsyncTask's shared pool; no listener or dispatcher is registered,
     * so no result is reported.
     */
    public void deleteRemoteFile(String bucket, String url) {
        DeleteFileTask downloadFileTask = new DeleteFileTask();
        downloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bucket, "DELETE", url);
    }

    /**
     * Marks the transfer as cancelled and drops its dispatcher and callback.
     */
    @Override
    public boolean isTransferring(int id) {
        // The id stays in canceledIds, so when its dispatcher later gets onFinished it reports a
        // cancel instead. The method returns true in every case.
        canceledIds.add(id);
        transferDispatchers.remove(id);
        transferCallbacks.remove(id);
        return true;
    }

    /**
     * Removes the dispatcher and the extra callback for an id. A ConcurrentHashMap holds no null
     * values, so a null from get after containsKey only happens if another thread removed the
     * entry in between.
     */
    public void removeListeners(int id) {
        if (transferDispatchers.containsKey(id)) {
            TransferCallbackDispatcher listener = transferDispatchers.get(id);
            if (listener != null) {
                transferDispatchers.remove(id);
            } else {
                AppLogger.logDebug(TAG, " _FILE_TRANS_LOG_TAG_ _removeTransferListenerFromMap_ NOT containsKey _transferId = " + id);
            }
        }

        if (transferCallbacks.containsKey(id)) {
            TransferListener callback = transferCallbacks.get(id);
            if (callback != null) {
                transferCallbacks.remove(id);
            } else {
                AppLogger.logDebug(TAG, " _FILE_TRANS_LOG_TAG_ _removeTransferListenerFromMap_ NOT containsKey _transferId = " + id);
            }
        }

    }

    /**
     * Returns null when no extra callback was registered for the id or when it has already been
     * removed.
     */
    public TransferListener getTransferCallback(int transferId) {
        return transferCallbacks.get(transferId);
    }

    /**
     * Registers a listener for a transfer that has already been started.
     * Transfer id and listener pairs are kept in a map.
     */

    @Override
    public void setListener(final int transferId, final TransferListener listener) {
        // Registered at once rather than queued behind the transfers on the executor, so a
        // callback set while its transfer runs is stored before the transfer ends.
        doRegisterCallback(transferId, listener);
    }

    /**
     * Stores the callback only while a dispatcher exists for the id. For an unknown or already
     * finished id, the callback is logged and dropped, so it never receives events.
     */
    private void doRegisterCallback(final int transferId, final TransferListener transferCallback) {
        long tsLong = System.currentTimeMillis();
        if (transferDispatchers.get(transferId) != null) {
            transferCallbacks.put(transferId, transferCallback);
            AppLogger.logInfo(TAG, " _FILE_TRANS_LOG_TAG_ _registerAwsCallback_ registerAwsCallback ");
        } else {
            AppLogger.logDebug(TAG, " _FILE_TRANS_LOG_TAG_ _registerAwsCallback_ NOT containsKey ");
        }
        // Elapsed time of the registration in milliseconds, written to the debug log.
        long durationL = System.currentTimeMillis() - tsLong;
        AppLogger.logDebug(TAG, "AWS_ADAPTER_DURATIO = " + durationL + "  registerAwsCallback ");
    }

    /**
     * Identifier for the item, used in log lines and as the last argument of download tasks.
     */
    abstract public V getKey(T item);

    /**
     * Must eventually call listener.onItemsUpdated with the list of files to move; download
     * selects GET descriptions over PUT ones.
     */
    abstract public void buildTransferInfos(T item, final boolean download, final TransferInfoCallback listener);

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isSuspended() {
        return true;
    }
}
