package com.zalrebex.zangi;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrebex.zangi.screens.stikers.StickerPreviewFragment2;

/**
 * The sticker market's page of one pack (the pack id is stored under AppConstants.stickersGroupIdKey
 * by the opener): StickerPreviewFragment2 shows it, its price, and downloads or buys it.
 */
public class StickerMarketActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation. After recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new StickerPreviewFragment2()).commit();
        }
    }
}
