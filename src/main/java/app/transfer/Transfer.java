/*
 * Holds a transfer's length, progress and status flags, and passes lifecycle events to optional
 * listeners. Progress moves only through addProgress, which reports progress and, at exactly the
 * length, completion. Completion and failure both end in notifyFinished, which subclasses may
 * override to release resources.
 */
package app.transfer;

import java.util.UUID;

public abstract class Transfer {

    public interface ProgressListener {
        void onProgress(Transfer transfer);
    }

    public interface CompletionListener {
        void onCompleted(Transfer transfer);
    }

    public interface StartListener {
        void onStarted(Transfer transfer);
    }

    public interface FailureListener {
        void onFailed(Transfer transfer);
    }

    public interface FinishedListener {
        void onFinished(Transfer transfer);
    }

    private StartListener startListener;

    private ProgressListener progressListener;

    private CompletionListener completionListener;

    private FailureListener failureListener;

    private FinishedListener finishedListener;

    private boolean started;

    private boolean cancelled;

    private boolean completed;

    private boolean failed;

    private int progress;

    private final int length;

    private final UUID uuid;

    private final TransferHost host;

    public void setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public Transfer(TransferHost host, int length, UUID uuid) {
        this.length = length;
        this.uuid = uuid;
        this.host = host;
    }

    public boolean isFinished() {
        // A zero-length transfer counts as finished from creation.
        return this.progress == this.length;
    }

    public int getProgress() {
        return progress;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getLength() {
        return length;
    }

    void addProgress(int alreadyTransferred) {
        // Example: length 10, progress 8, adding 3 gives 11 and throws with progress unchanged;
        // adding 2 reaches 10 and completes.
        if (this.length < this.progress + alreadyTransferred) {
            throw new IllegalArgumentException(
                    "You may not update the progress beyond the Transfer's length."
            );
        }
        this.progress += alreadyTransferred;
        // Progress is reported before completion, so a progress listener sees the final value
        // first.
        this.notifyProgress();

        // Fires on every call that leaves progress equal to length, including a call that adds
        // zero at the end.
        if (isFinished()) this.notifyComplete();
    }

    /**
     * Only records the flag; no listener is told.
     */
    void setCancelled(boolean b) {
        cancelled = b;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isCompleted() {
        return completed;
    }

    void notifyStarted() {
        this.started = true;
        if (this.startListener != null) {
            this.startListener.onStarted(this);
        }
    }

    void notifyProgress() {
        if (this.progressListener != null) {
            this.progressListener.onProgress(this);
        }
    }

    void notifyFailed() {
        this.failed = true;
        if (this.failureListener != null ) {
            this.failureListener.onFailed(this);
        }
        // Failure still ends with the finished event, as completion does.
        this.notifyFinished();
    }

    void notifyComplete() {
        this.completed = true;
        if (this.completionListener != null ) {
            this.completionListener.onCompleted(this);
        }
        this.notifyFinished();
    }

    void notifyFinished() {
        if (this.finishedListener != null ) {
            this.finishedListener.onFinished(this);
        }
    }

    /**
     * Sets progress directly, with no range check and no listener calls.
     */
    void setProgress(int progress) {
        this.progress = progress;
    }
}
