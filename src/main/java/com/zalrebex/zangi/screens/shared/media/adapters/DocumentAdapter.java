/*
 * Shows document messages in a RecyclerView, one row per message with a file-type icon, a name, a
 * size and a short date. Callers hand messages in through setMessages, which filters them into a
 * new list, and RecyclerView then calls onCreateViewHolder and onBindViewHolder for each row.
 * Selection state lives in the selectedIds list shared with the caller. Binding only reads that
 * list to pick between two background colors resolved once in the constructor. Taps and long taps
 * go to the ConversationItemListener with the row view and the bound position.
 */
package com.zalrebex.zangi.screens.shared.media.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.interfaces.ConversationItemListener;
import com.zalrebex.zangi.core.util.MediaFileUtils;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.utils.ViewUtils;
import com.zalrebex.zangi.utils.TimeFormatter;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.List;

public class DocumentAdapter extends RecyclerView.Adapter {

    private Activity activity;
    /**
     * Null until setMessages is first called. getItemCount treats null as empty, but
     * indexOfMessage and getItem dereference it and throw before then.
     */
    private List<ZangiMessage> messages;
    private ConversationItemListener listener;
    /**
     * Holds the message ids of selected rows. The getter hands out this same list and the setter
     * swaps a list in without copying. Changes made by the caller appear only when rows are bound
     * again, so the caller must notify the adapter.
     */
    private List<String> selectedIds = new ArrayList<>();

    /**
     * Both colors are resolved once by applyColors in the constructor and reused by every bind.
     */
    private int selectedColor;
    private int defaultColor;

    public DocumentAdapter(Activity activity, ConversationItemListener listener) {
        this.activity = activity;
        applyColors(activity);
        this.listener = listener;
    }

    public List<String> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<String> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public void setMessages(List<ZangiMessage> messages) {
        this.messages = filterMessages(messages);
    }

    /**
     * Searches the filtered list linearly by message id, so the index matches adapter positions.
     * Returns -1 when no message has that id.
     */
    public int indexOfMessage(String messageId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(messageId)) return i;
        }
        return -1;
    }

    /**
     * Builds a fresh list and leaves the caller's list untouched. It keeps, in their original
     * order, the messages whose type ordinal is not 4. Five input messages with two of ordinal 4
     * give a three-item result. A null list throws.
     */
    private List<ZangiMessage> filterMessages(List<ZangiMessage> list) {
        ZangiMessage[] arrayMessages = new ZangiMessage[list.size()];
        list.toArray(arrayMessages);
        list = new ArrayList<>();
        for (ZangiMessage message : arrayMessages) {
            if (message.getMsgType().ordinal() != 4) {
                list.add(message);
            }
        }
        return list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_document_item, parent, false);

        return new DocumentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final DocumentViewHolder documentHolder = (DocumentViewHolder) holder;
        final ZangiMessage message = messages.get(position);

        // Rows without file info are cleared, get the default background and have no click
        // listeners, so a recycled view does not keep the previous row's content.
        if (message.getZangiFileInfo() == null) {
            documentHolder.thumbnail.setImageDrawable(null);
            documentHolder.displayName.setText("");
            documentHolder.sizeText.setText("");
            documentHolder.dateText.setText("");
            documentHolder.itemView.setOnClickListener(null);
            documentHolder.itemView.setOnLongClickListener(null);
            documentHolder.itemView.setBackgroundColor(defaultColor);
            return;
        }

        // The icon and the name rule below both depend on this extension type, derived from the
        // file info's type string.
        FileExtensionType fileExtensionType = MediaFileUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
        ViewUtils.setFileTypeIcon(activity, documentHolder.thumbnail, fileExtensionType);
        // A null size leaves the size text empty instead of being formatted.
        String fileSizeString = message.getZangiFileInfo().getFileSize() != null ? MediaFileUtils.formatFileSize(message.getZangiFileInfo().getFileSize(), false) : "";
        documentHolder.sizeText.setText(fileSizeString);
        documentHolder.dateText.setText(TimeFormatter.formatShortDate(message.getTime()));

        // Unknown or unsupported document types show the message text as the name. Other types
        // show the file info's name.
        if (fileExtensionType == FileExtensionType.UNKNOWN || fileExtensionType == FileExtensionType.UNSUPPORTED_DOCUMENT) {
            if (message.getMsg() != null) {
                documentHolder.displayName.setText(message.getMsg());
            }
        } else {
            if (message.getFileName() != null) {
                documentHolder.displayName.setText(message.getZangiFileInfo().getFileName());
            }
        }

        // Both listeners capture the position of this bind, and that is the position the listener
        // receives.
        documentHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(documentHolder, position, v);
            }
        });

        documentHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleLongClick(documentHolder, position, v);
            }
        });

        // The background is set on every bind, in both branches, so a recycled row never keeps
        // another row's selection color.
        if (selectedIds.contains(message.getMsgId())) {
            documentHolder.itemView.setBackgroundColor(selectedColor);
        } else {
            documentHolder.itemView.setBackgroundColor(defaultColor);
        }
    }

    private void handleClick(DocumentViewHolder holder, int position, View view) {
        listener.onItemClick(holder.itemView, position);
    }

    /**
     * Returning true marks the long press as consumed, so no click event follows it.
     */
    private boolean handleLongClick(DocumentViewHolder holder, int position, View view) {
        listener.onItemLongClick(holder.itemView, position);
        return true;
    }

    private void applyColors(Context context) {
        // From API 23 the theme-aware getColor overload is used. Older versions fall back to the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            selectedColor = context.getResources().getColor(R.color.shared_media_selected_background_color, context.getTheme());
            defaultColor = context.getResources().getColor(R.color.color_white, context.getTheme());
        } else {
            selectedColor = context.getResources().getColor(R.color.shared_media_selected_background_color);
            defaultColor = context.getResources().getColor(R.color.color_white);
        }
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    public ZangiMessage getItem(int position) {
        return messages.get(position);
    }

    /**
     * Looks up the four row views once per holder so that each bind can reuse them.
     */
    class DocumentViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView displayName;
        TextView sizeText;
        TextView dateText;

        DocumentViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.image);
            displayName = itemView.findViewById(R.id.display_name);
            sizeText = itemView.findViewById(R.id.size);
            dateText = itemView.findViewById(R.id.date);
        }
    }
}
