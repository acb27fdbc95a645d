/*
 * Deletes a remote file in the background. deleteFile asks ZangiHttpService for a signed URL built
 * from the first three string arguments, sends an HTTP DELETE to it and returns the status code.
 * onPostExecute passes that code to onDeleteResult on the main thread, where a subclass can react
 * to it.
 */
package com.zalrebex.zangi.core.services.transfer.task;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DeleteFileTask extends AsyncTask<String, Integer, Integer> {

    @Override
    protected Integer doInBackground(String... strings) {
        return deleteFile(strings);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        onDeleteResult(integer);
    }

    // Returns 0 when no signed URL is available or the request fails.
    protected Integer deleteFile(String... strings) {
        ZangiHttpService service = ZangiHttpService.getInstance();
        int responseCode = 0;
        // Needs at least three arguments; fewer throws ArrayIndexOutOfBoundsException in
        // doInBackground.
        ServiceResult<String> inResult = service.getSignedUrl(strings[0], strings[1], strings[2], false);
        if (inResult != null && inResult.getBody() != null) {
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(inResult.getBody()).openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("DELETE");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // getResponseCode is what actually sends the request and waits; the status, for
                // example 204, is returned as is.
                responseCode = connection.getResponseCode();
            } catch (Exception e) {
            }
        }

        return responseCode;
    }

    protected void onDeleteResult(Integer result) {
        super.onPostExecute(result);
    }
}
