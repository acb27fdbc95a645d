package com.zalrebex.zangi.screens.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.pcglobalco.bingotelapp.R;

/**
 * Shares where the device is: the last location the device knows (GPS, else network) shown as coordinates (the map
 * is a plain stand-in view), and OK sends it to the open chat as a location message ("latitude*longitude").
 */
public class MapLocationPicker extends Activity {
    private Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.location_title);
        location = lastKnownLocation();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView map = new TextView(this);
        map.setId(R.id.location_coordinates);
        map.setText(location == null ? getString(R.string.GPS_text) : ScreenMap.coordinates(location.getLatitude(), location.getLongitude()));
        root.addView(map);
        Button send = new Button(this);
        send.setId(R.id.location_send);
        send.setText(R.string.ok);
        // The button stays disabled when no location was found, so sendLocation can read location
        // without a null check.
        send.setEnabled(location != null);
        send.setOnClickListener(v -> sendLocation());
        root.addView(send);
        setContentView(root);
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without location permission the lookup throws SecurityException, which is treated like
        // having no fix and returns null.
        try {
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // GPS wins when both providers have a fix; the network provider is asked only when GPS
            // has nothing.
            return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    private void sendLocation() {
        Conversation chat = Engine.getInstance().getMessagingService().getCurrentConversation();
        if (chat != null) {
            // a location message ("latitude*longitude") stored in the open chat and sent, as the chat's presenter creates one
            Engine.getInstance().getMessagingService().createMessageInCurrentConversation(
                    location.getLatitude() + "*" + location.getLongitude(), chat.isGroup(), "", null);
        }
        // The caller gets the coordinates as doubles even when no chat was open and no message was
        // sent.
        setResult(RESULT_OK, new Intent().putExtra("latitude", location.getLatitude()).putExtra("longitude", location.getLongitude()));
        finish();
    }
}
