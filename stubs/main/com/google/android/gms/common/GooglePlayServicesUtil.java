// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms:play-services-base, not
// on Maven Central): a device without Play services. Only the members this app calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Play services are always missing in this stub, whatever the device has.
        return ConnectionResult.SERVICE_MISSING;
    }

    /**
     * A dialog telling the user Play services are missing; requestCode is unused, as nothing can
     * be installed from it.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available on this device (" + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
