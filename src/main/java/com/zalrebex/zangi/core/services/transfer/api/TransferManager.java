package com.zalrebex.zangi.core.services.transfer.api;

import com.zalrebex.zangi.core.services.BaseService;
import com.zalrebex.zangi.core.services.transfer.TransferItem;

import java.util.List;

/**
 * Transfer manager keyed by integer ids, with a progress listener per transfer id or per item.
 */
public interface TransferManager<T, V> extends BaseService {
    String TAG = TransferManager.class.getCanonicalName();

    void setListener(int transferId, TransferProgressListener listener);

    void setItemListener(T item, TransferProgressListener listener);

    void startItemTransfer(T var, TransferProgressListener callback, int id);

    boolean isTransferring(int id);

    /**
     * Notified when transfers start and when the item list changes.
     */
    interface TransferListener {
        void onStart();

        void onItemsUpdated(List<TransferItem> items);
    }
}
