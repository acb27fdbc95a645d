/*
 * Lists every sticker pack the services return, by title or else by name, in a plain list. The
 * list is rebuilt on each resume and whenever the featured-stickers broadcast arrives. onCreate
 * registers that receiver before asking for the featured packs, so the completion broadcast can
 * reach it, and onDestroy unregisters it. A tap reads the pack from the row's tag and replaces the
 * content with that pack's preview fragment on the back stack.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.util.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker market: the sticker packs the app knows (the featured ones are fetched in the
 * background first); a tap opens the pack's preview, where it is downloaded or bought.
 */
public class StickersTabActivity extends AppCompatActivity {
    private ListView list;
    // the featured packs arrive after the screen opens: the list is shown again then
    private final BroadcastReceiver featuredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showPacks();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ListView(this);
        list.setId(android.R.id.list);
        setContentView(list);
        registerReceiver(featuredReceiver, new IntentFilter(AppConstants.stickerFeaturedBucketCompleteAction));
        Engine.getInstance().getServicesW().loadFeaturedStickers();
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The pack comes from the tag that showPacks' getView set on the row, because the
            // adapter's items are only display names.
            StickerPack pack = (StickerPack) view.getTag();
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, StickerPreviewFragment.newInstance(pack.getId(), pack))
                    .addToBackStack(null).commit();
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(featuredReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showPacks();
    }

    private void showPacks() {
        // The adapter captures packs, so the tag on each row matches the name at the same
        // position; each call installs a new adapter.
        final List<StickerPack> packs = Engine.getInstance().getServicesW().getAllStickers();
        List<String> names = new ArrayList<>();
        for (StickerPack pack : packs) {
            names.add(pack.getTitle() != null ? pack.getTitle() : pack.getName());
        }
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names) {
            @Override
            public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                android.view.View row = super.getView(position, convertView, parent);
                row.setTag(packs.get(position));
                return row;
            }
        });
    }
}
