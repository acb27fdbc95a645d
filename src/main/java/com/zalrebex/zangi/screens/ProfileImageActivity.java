package com.zalrebex.zangi.screens;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.pcglobalco.bingotelapp.R;
import com.zalrebex.zangi.core.services.impl.ChatDataService;

/**
 * A profile's picture at full size (the account screen opens it from its avatar): the original kept
 * on this device for the PROFILE_IMAGE_KEY number, else its small copy.
 */
public class ProfileImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extra the key is null; both files then fail to decode, and the default avatar
        // shows.
        String key = getIntent().getStringExtra("com.pcglobalco.bingotelapp.PROFILE_IMAGE_KEY");
        // The full-size original comes first; avatar.png is the small copy used when the original
        // cannot be decoded.
        Bitmap picture = BitmapFactory.decodeFile(ChatDataService.profilePictureDir + key + "/image.png");
        if (picture == null) {
            picture = BitmapFactory.decodeFile(ChatDataService.profilePictureDir + key + "/avatar.png");
        }
        ImageView image = new ImageView(this);
        // Must match the transition name the opening screen gives its avatar, or the
        // shared-element animation does not join them.
        image.setTransitionName(getString(R.string.profile_image_transition_name));
        if (picture != null) {
            image.setImageBitmap(picture);
        } else {
            image.setImageResource(R.drawable.ic_default_contact_avatar);
        }
        setContentView(image);
    }
}
