package com.zalrebex.zangi.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.Identity;

/**
 * The web login's QR scan: the device's code scanner reads the code shown on the web page, and the
 * code is sent with this account's credentials so that the web session signs in as this account.
 */
public class CaptureCameraActivity extends AppCompatActivity {
    private static final String TAG = CaptureCameraActivity.class.getSimpleName();
    public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    public static final String SCAN_RESULT = "SCAN_RESULT";
    private static final int SCAN_REQUEST = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the scanner was already started, and its result still arrives in
        // onActivityResult, so it is not started again.
        if (savedInstanceState != null) {
            return;
        }
        try {
            startActivityForResult(new Intent(SCAN_ACTION).putExtra("SCAN_MODE", "QR_CODE_MODE"), SCAN_REQUEST);
        } catch (ActivityNotFoundException e) {
            // Thrown when no app handles the scan action.
            AppLogger.logError(TAG, "no code scanner: " + e.getMessage());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String code = data == null ? null : data.getStringExtra(SCAN_RESULT);
        // A cancelled scan, another request or a missing code closes the screen with no result
        // set, which the caller receives as RESULT_CANCELED.
        if (requestCode != SCAN_REQUEST || resultCode != RESULT_OK || code == null) {
            finish();
            return;
        }
        String username = Identity.INSTANCE.getUsername();
        // An empty password when none is stored.
        String password = Engine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
        // The login request runs off the main thread. Its outcome returns through runOnUiThread,
        // which alone touches the UI and finishes.
        new Thread(() -> {
            String message;
            boolean ok;
            try {
                ServiceResult<String> result = ZangiHttpService.getInstance().qrCodeLogin(code, username, password, false);
                ok = result != null && result.isOk();
                message = result == null ? null : result.getMessage();
            } catch (Exception e) {
                AppLogger.logError(TAG, "QR login failed: " + e.getMessage());
                ok = false;
                message = e.getMessage();
            }
            // Final copies for the lambda.
            boolean signedIn = ok;
            String answer = message;
            runOnUiThread(() -> {
                // A toast appears only for a failure that has a message. A null result fails
                // silently.
                if (!signedIn && answer != null) {
                    Toast.makeText(this, answer, Toast.LENGTH_LONG).show();
                }
                setResult(signedIn ? RESULT_OK : RESULT_CANCELED);
                finish();
            });
        }).start();
    }
}
