/*
 * Shows a screen whose scan-code entry opens CaptureCameraActivity once camera permission is
 * available. requestCameraPermission starts the activity at once when PermissionHelper reports the
 * permission is granted. Otherwise the result comes later through onPhotoPermissionResult, which
 * starts the same activity only when the permission was granted.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangi.core.enums.UrlType;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CaptureCameraActivity;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;

public class WebDeskFragment extends BaseScreenFragment {

    /**
     * Both paths are built once, when the fragment is created, from ChatDataService.baseDir and
     * the PREFIX URL. They differ only by the .gz suffix, and later changes to either source are
     * not reflected.
     */
    public String userDataGzPath = ChatDataService.baseDir + "/" + ZangiWrapper.getUrlByType(UrlType.PREFIX.ordinal()) + "userdata.txt.gz";
    public String userDataPath = ChatDataService.baseDir + "/" + ZangiWrapper.getUrlByType(UrlType.PREFIX.ordinal()) + "userdata.txt";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.web_desk_layout, container, false);

        root.findViewById(R.id.scan_code_container).setOnClickListener(view -> requestCameraPermission(view));
        return root;
    }

    private void requestCameraPermission(View view) {
        // Uses request code 1002. A true return means the permission is already available;
        // otherwise the lambda receives the result later.
        if (PermissionHelper.requestPermissionWithDialog(getContext(), 1002, true, (list, b) -> onPhotoPermissionResult(list, b))) {
            Intent captureIntent = new Intent(getActivity(), CaptureCameraActivity.class);
            startActivity(captureIntent);
        }
    }

    /**
     * When the permission is denied, nothing happens and the user stays on this screen.
     */
    private void onPhotoPermissionResult(ArrayList list, boolean permissionSet) {
        if (permissionSet) {
            Intent captureIntent = new Intent(getActivity(), CaptureCameraActivity.class);
            startActivity(captureIntent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
