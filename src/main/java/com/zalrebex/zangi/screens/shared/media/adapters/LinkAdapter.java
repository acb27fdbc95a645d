/*
 * Lists link messages in a RecyclerView, each row showing a description, the link's host and a
 * thumbnail. Binding reads the message's first link for the labels. It then picks a thumbnail from
 * a saved file, a remote image URL, or a letter image that it generates and saves for later binds.
 * Selection is shown through the row background, driven by the shared selectedIds list. Taps and
 * long taps go to the ConversationItemListener with the row view and the bound position. The
 * message list is never null, because the constructor and setMessages both replace null with an
 * empty list.
 */
package com.zalrebex.zangi.screens.shared.media.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.interfaces.ConversationItemListener;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.services.impl.ChatDataService;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.screens.utils.LetterImageLoader;
import com.zalrebex.zangi.utils.MediaUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pcglobalco.bingotelapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class LinkAdapter extends RecyclerView.Adapter {
    private static final String TAG = LinkAdapter.class.getCanonicalName();
    private int spacing = MediaUtils.dpToPx(5);
    private List<ZangiMessage> messages;
    /**
     * Holds the message ids of selected rows and is shared with the caller through the getter and
     * setter without copying. It is read only during binds.
     */
    private List<String> selectedIds = new ArrayList<>();
    private LinkImageLoader imageLoader;
    private ConversationItemListener listener;

    /**
     * Used to start link intents, to build letter thumbnails and to resolve colors.
     */
    private Context context;

    private int selectedColor;
    private int defaultColor;

    public LinkAdapter(Context context, ConversationItemListener listener) {
        this.messages = new ArrayList<>();
        this.context = context;
        imageLoader = new LinkImageLoader(context, true);
        this.listener = listener;
        applyColors(context);
    }

    public List<String> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<String> selectedIds) {
        this.selectedIds = selectedIds;
    }

    /**
     * Searches linearly by message id and returns -1 when no message matches.
     */
    public int indexOfMessage(String messageId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(messageId)) return i;
        }
        return -1;
    }

    public void setMessages(List<ZangiMessage> messages) {
        if (messages == null) {
            this.messages = new ArrayList<>();
        } else {
            this.messages = messages;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_link_item, parent, false);

        return new LinkViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        LinkViewHolder linkHolder = (LinkViewHolder) holder;
        final ZangiMessage message = messages.get(position);
        // Only the first link is shown. A message with an empty link list throws here.
        final MessageLink messageLink = message.getMessageLinks().get(0);

        String categoryLabel = "";
        String urlLabel = "";

        // The description falls back from the link title to the raw URI, and stays empty if both
        // are missing.
        if (messageLink.getTitle() != null) {
            categoryLabel = messageLink.getTitle();
        } else if (messageLink.getUri() != null && !messageLink.getUri().isEmpty()) {
            categoryLabel = messageLink.getUri();
        }

        // A null URI is parsed as an empty one, so the domain label ends up empty. For a relative
        // URI, getHost returns null and the domain label ends up empty.
        try {
            URI uri = new URI(messageLink.getUri() == null ? "" : messageLink.getUri());
            urlLabel = uri.getHost();
        } catch (URISyntaxException e) {
            // On a syntax error the domain label stays empty and the error is only logged.
            AppLogger.logDebug(TAG, "Ex = " + e.toString());
        }

        linkHolder.description.setText(categoryLabel);
        linkHolder.domain.setText(urlLabel);

        // Saved thumbnails are keyed by message id: id abc maps to linkThumbDir plus abc.jpg.
        // loadLetterThumbnail writes to this same path, so a generated image is found on later
        // binds.
        String linkImagePath = ChatDataService.linkThumbDir + message.getMsgId() + ".jpg";
        if (new File(linkImagePath).exists()) {
            imageLoader.loadImage(linkImagePath, linkHolder.thumbnail, 0);
        } else if (message.getImageUrl() != null && !message.getImageUrl().equals("NONE")) {
            linkHolder.thumbnail.setImageURI(Uri.parse(message.getImageUrl()));
        } else {
            loadLetterThumbnail(linkHolder, message, linkImagePath);
        }

        // Extra text that is non-empty and not NONE overrides the description set above.
        if (message.getExtra() != null && !TextUtils.isEmpty(message.getExtra()) && !message.getExtra().equals("NONE")) {
            linkHolder.description.setText(message.getExtra());
        }

        // the selection listener set right after replaces this one
        linkHolder.itemView.setOnClickListener(view -> openLink(messageLink, view));

        linkHolder.itemView.setOnClickListener(view -> handleClick(linkHolder, position, view));

        linkHolder.itemView.setOnLongClickListener(view -> handleLongClick(linkHolder, position, view));

        if (selectedIds.contains(message.getMsgId())) {
            linkHolder.itemView.setBackgroundColor(selectedColor);
        } else {
            linkHolder.itemView.setBackgroundColor(defaultColor);
        }
    }

    /**
     * Opens the link's URI with an ACTION_VIEW intent started through the stored context.
     */
    private void openLink(MessageLink link, View view) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(link.getUri()));
        context.startActivity(webIntent);
    }

    private void handleClick(LinkViewHolder holder, int position, View view) {
        listener.onItemClick(holder.itemView, position);
    }

    private boolean handleLongClick(LinkViewHolder holder, int position, View view) {
        listener.onItemLongClick(holder.itemView, position);
        return true;
    }

    /**
     * Generates a 90 dp letter image from the link text and saves it as a JPEG of quality 85 at
     * linkImagePath. It then flags and stores the message and shows the image.
     */
    private void loadLetterThumbnail(LinkViewHolder holder, ZangiMessage message, String linkImagePath) {
        LetterImageLoader loader = new LetterImageLoader(context, true);
        String urlTitle = message.getMsg();
        if (!TextUtils.isEmpty(urlTitle)) {
            urlTitle = message.getMsg().replace("https://www.", "").replace("https://", "").replace("http://www.", "").replace("http://", "");
        }
        Bitmap bitmap = loader.createLetterBitmapWithColor(urlTitle, context.getResources().getColor(R.color.letter_background_color), MediaUtils.dpToPx(90));
        if (bitmap != null) {
            FileOutputStream out = null;
            try {
                File dir = new File(ChatDataService.linkThumbDir);
                if (!dir.exists()) {
                    // Creates the thumbnail directory on first use so that the output stream can
                    // open the file.
                    dir.mkdirs();
                }
                File file = new File(linkImagePath);
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Uri uri = Uri.fromFile(new File(linkImagePath));
            // The message is marked and saved through the storage service after the write attempt.
            message.setMsgInfo("isTailPhoto");
            Engine.getInstance().getStorageService().updateMessage(message);
            holder.thumbnail.setImageURI(uri);
            imageLoader.cacheBitmap(linkImagePath, bitmap);
        }
    }

    @Override
    public int getItemCount() {
        // No null check is needed here because messages is never null.
        return messages.size();
    }

    public ZangiMessage getItem(int position) {
        return messages.get(position);
    }

    /**
     * From API 23 the theme-aware getColor overload is used. Older versions fall back to the
     * single-argument form.
     */
    private void applyColors(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            selectedColor = context.getResources().getColor(R.color.shared_media_selected_background_color, context.getTheme());
            defaultColor = context.getResources().getColor(R.color.color_white, context.getTheme());
        } else {
            selectedColor = context.getResources().getColor(R.color.shared_media_selected_background_color);
            defaultColor = context.getResources().getColor(R.color.color_white);
        }
    }

    /**
     * Looks up the row's three views once per holder.
     */
    class LinkViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView thumbnail;
        TextView description;
        TextView domain;

        LinkViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.link_simple_drawee_view);
            description = itemView.findViewById(R.id.link_description);
            domain = itemView.findViewById(R.id.link_domain);
        }
    }

    private class LinkImageLoader extends BaseImageLoader {
        /**
         * Stays false as shown, so cacheBitmap adds nothing to the cache.
         */
        private boolean cacheEnabled = false;

        LinkImageLoader(Context context, boolean fadeAnimation) {
            super(context, fadeAnimation);
        }

        void cacheBitmap(String key, Bitmap bitmap) {
            if (bitmap != null && cache != null && cacheEnabled) {
                cache.putBitmap(key, bitmap);
            }
        }

        @Override
        protected Bitmap loadBitmap(Object path) {
            return BitmapFactory.decodeFile((String) path);
        }
    }
}
