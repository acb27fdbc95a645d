/*
 * Every call goes through the provider: getCount asks it for the number of smileys, and getView
 * asks it for the drawable at a position, so the grid shows whatever set the provider holds when
 * it draws. getItem builds a fresh SmileItem on each call, passing the pair's string first and its
 * drawable id second.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.util.Pair;

import com.zalrebex.zangi.items.SmileItem;
import com.zalrebex.zangi.utils.MediaUtils;
import com.zalrebex.zangi.utils.SmileyProvider;

/** The quick chat's smiley grid: one picture per smiley of the provider, in its order. */
public class QuickChatSmileAdapter extends BaseAdapter {
    private final Context context;
    private final SmileyProvider provider;

    public QuickChatSmileAdapter(Context context, SmileyProvider provider) {
        this.context = context;
        this.provider = provider;
    }

    @Override
    public int getCount() {
        return provider.getSmileyCount();
    }

    @Override
    public Object getItem(int position) {
        Pair<Integer, String> smiley = provider.getSmiley(position);
        return new SmileItem(smiley.second, smiley.first);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only an ImageView is reused; any other recycled view is replaced by a new ImageView.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        // 4 dp of padding on each side is set on every bind, so new and recycled views look the
        // same.
        view.setPadding(MediaUtils.dpToPx(4), MediaUtils.dpToPx(4), MediaUtils.dpToPx(4), MediaUtils.dpToPx(4));
        view.setImageResource(provider.getSmiley(position).first);
        return view;
    }
}
