// Stands for SoundCloud's android-crop crop screen (see Crop.java): crops the image it is given to the
// destination and answers its caller with the output, with no user interaction.
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri destination = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Crop crop = Crop.of(getIntent().getData(), destination);
        if (getIntent().getIntExtra("aspect_x", 0) == 1) crop.asSquare();
        Intent result = new Intent().putExtra(MediaStore.EXTRA_OUTPUT, destination);
        setResult(crop.crop(result), result);
        finish();
    }
}
