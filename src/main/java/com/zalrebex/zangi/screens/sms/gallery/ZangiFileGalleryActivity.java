package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrebex.zangi.core.util.MediaItem;
import com.zalrebex.zangi.screens.sms.gallery.model.GalleryActionType;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;

import java.util.List;

/**
 * The device's photos and videos over the whole window (one GalleryFragment). Opened with
 * DESTINATION_ENUM_KEY: for SELECT_IMAGE_FOR_PROFILE the first photo picked goes back to the opener
 * as a file path under PHOTO_URI; for SELECT_IMAGE_AND_VIDEO the picked items go on to the edit
 * screen and are sent from there.
 */
public class ZangiFileGalleryActivity extends AppCompatActivity implements GalleryFragment.GalleryListener {
    public static final String PHOTO_URI = "com.pcglobalco.bingotelapp.PHOTO_URI";

    private GalleryActionType actionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionType = (GalleryActionType) getIntent().getSerializableExtra("DESTINATION_ENUM_KEY");
        GalleryFragment gallery;
        if (savedInstanceState == null) {
            gallery = new GalleryFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, gallery).commitNow();
        } else {
            gallery = (GalleryFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
        gallery.setListener(this);
    }

    @Override
    public void onSelectionChanged(List<MediaItem> items) {
        if (actionType != GalleryActionType.SELECT_IMAGE_FOR_PROFILE) {
            return;
        }
        for (MediaItem item : items) {
            if (item instanceof PhotoEntry) {
                setResult(RESULT_OK, new Intent().putExtra(PHOTO_URI, ((PhotoEntry) item).path));
                finish();
                return;
            }
        }
    }

    @Override
    public void onEditModeChanged(boolean isInEditMode) {
    }
}
