package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the dialer keypad (DialerTab) on its own, as Home opens it. */
public class ScreenDialerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the fragment manager restores DialerTab, and
        // adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new DialerTab()).commit();
        }
    }
}
