package com.zalrebex.zangi.mediabrowser;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The full-screen viewer of a chat's photos and videos (extras "message_jid" and "message_id": the chat and the
 * message to open on), one MediaBrowserFragment over the whole window.
 */
public class ApplicationGalleryBrowser extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the browser; adding it again would stack a
        // second one.
        if (savedInstanceState == null) {
            // The chat and message come only from the extras, and either may be null.
            MediaBrowserFragment browser = MediaBrowserFragment.newInstance(null,
                    getIntent().getStringExtra("message_id"), getIntent().getStringExtra("message_jid"), false);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, browser, MediaBrowserFragment.TAG).commit();
        }
    }
}
