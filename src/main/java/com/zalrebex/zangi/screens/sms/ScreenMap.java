package com.zalrebex.zangi.screens.sms;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.pcglobalco.bingotelapp.R;

import java.util.Locale;

/**
 * Opens a received location: the "latitude"/"longitude" float extras, shown as coordinates (the map is a plain
 * stand-in view).
 */
public class ScreenMap extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.location_title);
        TextView map = new TextView(this);
        map.setId(R.id.location_coordinates);
        map.setText(coordinates(getIntent().getFloatExtra("latitude", 0f), getIntent().getFloatExtra("longitude", 0f)));
        setContentView(map);
    }

    static String coordinates(double latitude, double longitude) {
        return String.format(Locale.US, "%.6f, %.6f", latitude, longitude);
    }
}
