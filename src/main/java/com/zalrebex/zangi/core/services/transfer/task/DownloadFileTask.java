/*
 * Downloads one file to local storage in the background and reports progress and the outcome. The
 * constructor calls listener.onStarted at once, before execute. doInBackground takes five strings:
 * type, auth token, file id, result path and local path. It fetches a signed URL through
 * ZangiHttpService, streams the body to the local path, and checks tracker.canceledIds on every
 * chunk. Progress goes to both the listener and the TransferCallbackDispatcher from the worker
 * thread. onPostExecute reports onFinished with the local path, or onCancelled when null came
 * back.
 */
package com.zalrebex.zangi.core.services.transfer.task;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.services.transfer.BaseTransferManager;
import com.zalrebex.zangi.core.services.transfer.TransferCallbackDispatcher;
import com.zalrebex.zangi.core.services.transfer.api.TransferListener;
import com.zalrebex.zangi.core.util.AppLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileTask extends AsyncTask<String, Long, String> {

    @Override
    protected String doInBackground(String... sUrl) {
        return startDownload(sUrl);
    }

    @Override
    protected void onPostExecute(String s) {
        finishDownload(s);
    }

    private Long progress;
    private TransferCallbackDispatcher callback;
    private TransferListener listener;
    private String localPath;
    private int transferId;
    /**
     * Only its canceledIds set is read, to see whether this transfer id has been cancelled.
     */
    private BaseTransferManager tracker;

    public DownloadFileTask(int id, TransferListener listener, TransferCallbackDispatcher callback, BaseTransferManager tracker) {
        this.listener = listener;
        this.callback = callback;
        this.transferId = id;
        this.tracker = tracker;
        notifyStart(id);
    }

    private void notifyStart(int id) {
        this.listener.onStarted(this.transferId);
    }

    /**
     * Called on the worker thread for every chunk, so the listener and the dispatcher must accept
     * calls off the main thread.
     */
    private void updateProgress(long progress) {
        this.progress = progress;
        if (this.tracker.canceledIds.contains(transferId)) {
            this.listener.onCancelled(transferId);
            this.callback.onCancelled(transferId);
        }
        this.listener.onProgress(this.transferId, this.progress);
        this.callback.onProgress(this.transferId, (long) Math.ceil(progress));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected String startDownload(String... strings) {
        // Argument order is type, authToken, fileId, resultPath, filePath; fewer than five strings
        // throws ArrayIndexOutOfBoundsException.
        return downloadWithRetry(strings[0], strings[1], strings[2], strings[3], strings[4], 0);
    }

    // Retries the download up to two more times after a failure.
    String downloadWithRetry(String type, String authToken, String fileId, String resultPath, String filePath, int index) {
        ZangiHttpService service = ZangiHttpService.getInstance();
        // A fresh signed URL is requested on every attempt, because each retry enters this method
        // again.
        ServiceResult<String> inResult = service.getSignedUrl(type, authToken, fileId, false);
        localPath = filePath;
        try {
            URL url = null;
            if (inResult != null && inResult.getBody() != null) {
                url = new URL(inResult.getBody());

                // This connection supplies only the content length; url.openStream() below opens a
                // second connection for the body.
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();
                AppLogger.logInfo("Amazon", "Downloaded url -> " + url.getHost());

                // getContentLength returns -1 when the server sends no length.
                int fileLength = urlConnection.getContentLength();

                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream(localPath);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    if (tracker.canceledIds.contains(transferId)) {
                        // A cancelled transfer deletes the partial file and returns null;
                        // finishDownload then sees null and calls callback.onCancelled as well.
                        new File(localPath).delete();
                        listener.onCancelled(transferId);
                        callback.onCancelled(transferId);
                        return null;
                    }
                    total += count;
                    // Integer percent: for example, 512000 of 1024000 bytes gives 50.
                    updateProgress((total * 100) / ((long) (fileLength)));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } else {
                // Without a signed URL the method returns null with no retry.
                return null;
            }

        } catch (Exception e) {
            AppLogger.logError("Amazon", e.getMessage() != null ? ("Error -> " + e.getMessage() + "index -> " + index) : "Error -> e.getMessage() is null");
            // index counts attempts from 0, so attempts 0, 1 and 2 run and the third failure
            // returns null. Each retry reopens the output file from the start, which truncates
            // what the earlier attempt wrote.
            int next = index + 1;
            return next < 3 ? downloadWithRetry(type, authToken, fileId, resultPath, filePath, next) : null;
        }

        // resultPath serves only as a non-null success marker; finishDownload reports localPath
        // instead.
        return resultPath;
    }

    protected void finishDownload(String path) {
        if (path == null) {
            this.callback.onCancelled(transferId);
        } else {
            this.callback.onFinished(this.transferId, localPath);
        }
    }
}
