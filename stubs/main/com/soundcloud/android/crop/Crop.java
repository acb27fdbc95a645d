// Stands for SoundCloud's android-crop (com.soundcloud.android:android-crop, built on the old support library,
// which Maven Central doesn't serve). Crops the source image to its centred square, writes it to the destination
// as a PNG and hands the fragment the result under REQUEST_CROP, as the library's crop screen does when done.
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Crop {
    public static final int REQUEST_CROP = 6709;
    public static final int RESULT_ERROR = 404;

    private final Uri source;
    private final Uri destination;
    private boolean square;

    private Crop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    public static Crop of(Uri source, Uri destination) {
        return new Crop(source, destination);
    }

    public Crop asSquare() {
        square = true;
        return this;
    }

    public void start(Context context, Fragment fragment) {
        Intent result = new Intent().putExtra(MediaStore.EXTRA_OUTPUT, destination);
        // Crops at once and answers before start returns, with no screen shown; the library starts
        // its crop screen and answers later.
        fragment.onActivityResult(REQUEST_CROP, crop(result), result);
    }

    /** Opens the crop screen (CropImageActivity), which answers the activity under requestCode. */
    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, CropImageActivity.class)
                .setData(source).putExtra(MediaStore.EXTRA_OUTPUT, destination).putExtra("aspect_x", square ? 1 : 0), requestCode);
    }

    /** Writes the cropped source to the destination; the result code the crop screen answers with. */
    int crop(Intent result) {
        int code;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(source.getPath());
            if (bitmap == null) throw new IOException("not an image: " + source);
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            // Always the centred square in this stub; the library lets the user choose the area.
            if (square) {
                int side = Math.min(width, height);
                bitmap = Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side);
            }
            try (OutputStream out = new FileOutputStream(destination.getPath())) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            code = Activity.RESULT_OK;
        } catch (IOException | RuntimeException e) {
            result.putExtra("error", e);
            code = RESULT_ERROR;
        }
        return code;
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }
}
