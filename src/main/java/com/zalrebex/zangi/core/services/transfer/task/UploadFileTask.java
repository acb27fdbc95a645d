/*
 * Uploads one local file in the background to a signed URL with an HTTP PUT. The constructor sends
 * onStarted at once. uploadFile uses the first three strings to get the signed URL from
 * ZangiHttpService, the fifth as the source file path, and the fourth as the value returned on
 * success. The body is streamed in 4096-byte chunks while tracker.canceledIds is checked, with
 * progress sent to the TransferCallbackDispatcher from the worker thread. onPostExecute turns null
 * into onCancelled and any other value into onFinished with the source path.
 */
package com.zalrebex.zangi.core.services.transfer.task;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.services.transfer.BaseTransferManager;
import com.zalrebex.zangi.core.services.transfer.TransferCallbackDispatcher;
import com.zalrebex.zangi.core.util.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class UploadFileTask extends AsyncTask<String, String, String> {
    private static final String TAG = UploadFileTask.class.getCanonicalName();

    @Override
    protected String doInBackground(String... paths) {
        return uploadFile(paths);
    }

    @Override
    protected void onPostExecute(String s) {
        finishUpload(s);
    }

    private TransferCallbackDispatcher callback;
    private int transferId;
    private long progress;
    private BaseTransferManager tracker;
    private String filePath;


    public UploadFileTask(int transferId, TransferCallbackDispatcher callback, BaseTransferManager tracker) {
        this.transferId = transferId;
        this.callback = callback;
        this.tracker = tracker;
        notifyStart(transferId);
    }

    private void notifyStart(int id) {
        this.callback.onStarted(id);
    }

    private void updateProgress(long progress) {
        this.progress = progress;
        // Once a cancel is seen here, transferId becomes 0, and every later callback from this
        // task carries 0.
        if (this.tracker.canceledIds.contains(transferId)) {
            this.callback.onCancelled(transferId);
            transferId = 0;
        }
        this.callback.onProgress(this.transferId, this.progress);
    }

    protected String uploadFile(String... strings) {
        ZangiHttpService service = ZangiHttpService.getInstance();
        ServiceResult<String> userResult = service.getSignedUrl(strings[0], strings[1], strings[2], false);
        filePath = strings[4];
        // No signed URL means no upload is attempted, and the task reports onCancelled.
        if (userResult == null || userResult.getBody() == null) {
            return null;
        }

        File sourceFile = new File(strings[4]);
        long totalFileSize;
        int maxBufferSize = 4096;
        FileInputStream fileInputStream;
        HttpsURLConnection connection;
        try {
            totalFileSize = sourceFile.length();
            fileInputStream = new FileInputStream(sourceFile);
            connection = (HttpsURLConnection) new URL(userResult.getBody()).openConnection();
        } catch (Exception e) {
            return null;
        }
        connection.setDoOutput(true);
        try {
            connection.setRequestMethod("PUT");
            // The length is cast to int, so sizes of 2^31 bytes or more do not fit and wrap. A
            // negative result makes setFixedLengthStreamingMode throw, and the outer catch returns
            // null.
            connection.setFixedLengthStreamingMode((int) totalFileSize);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream outStream = connection.getOutputStream();
            byte[] buffer = new byte[maxBufferSize];
            // A priming read before the loop: an empty file reads -1, so the loop body never runs
            // and the division by totalFileSize is never reached.
            int bytesRead = fileInputStream.read(buffer, 0, maxBufferSize);
            try {
                long total = 0;
                while (bytesRead > 0) {
                    if (tracker.canceledIds.contains(transferId)) {
                        callback.onCancelled(transferId);
                        return null;
                    }
                    total = total + (long) bytesRead;
                    // Integer percent: for example, 8192 of 16384 bytes gives 50.
                    updateProgress((100 * total) / totalFileSize);
                    outStream.write(buffer, 0, bytesRead);
                    bytesRead = fileInputStream.read(buffer, 0, maxBufferSize);
                }
                AppLogger.logInfo(TAG, "OUT OF WHILE!!!!!");
                outStream.flush();
            } catch (Exception e) {
                return null;
            } finally {
                // Closes the source file on every exit from the inner block, including the cancel
                // return.
                fileInputStream.close();
            }
            // Any status other than 200 returns null, as a failure.
            if (connection.getResponseCode() == 200) {
                publishProgress("100");
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        // strings[3] is the success marker; if it is null, finishUpload reports the upload as
        // cancelled.
        return strings[3];
    }

    protected void finishUpload(String s) {
        if (s == null) {
            this.callback.onCancelled(transferId);
        } else {
            // Reports filePath, the source file that was uploaded, not the strings[3] value.
            this.callback.onFinished(this.transferId, this.filePath);
        }
    }
}
