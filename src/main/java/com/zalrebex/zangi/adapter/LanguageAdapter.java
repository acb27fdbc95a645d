/*
 * Lists LanguageItem entries. Each row shows the language's name and code, a check icon when the
 * item is selected, and a divider line on every row except the last. Row taps report the current
 * adapter position to the fragment, but only if that fragment implements LanguageSelectListener.
 * The listener reference is dropped when the adapter is detached from its RecyclerView, and taps
 * after that are ignored. The caller's list is kept by reference, so selection changes made in
 * that list appear once the caller notifies the adapter.
 */
package com.zalrebex.zangi.adapter;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.items.LanguageItem;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter {

    private LanguageSelectListener listener;
    /**
     * The constructor replaces this empty list. A null models argument therefore leaves languages
     * null, and getItemCount guards that case by returning 0.
     */
    private List<LanguageItem> languages = new ArrayList<>();

    public interface LanguageSelectListener {
        public void onLanguageSelected(int position);
    }

    public LanguageAdapter(Fragment fragment, List<LanguageItem> models) {
        this.languages = models;

        // If the fragment does not implement the interface, listener stays null and row taps do
        // nothing.
        if (fragment instanceof LanguageSelectListener)
            this.listener = (LanguageSelectListener) fragment;
    }

    public LanguageAdapter.LanguageViewHolder createLanguageViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_language_adapter, null);
        LanguageAdapter.LanguageViewHolder vh = new LanguageAdapter.LanguageViewHolder(v);
        return vh;
    }

    public void bindLanguage(LanguageAdapter.LanguageViewHolder holder, int position) {

        holder.nameText.setText(languages.get(position).getName());
        holder.codeText.setText(languages.get(position).getCode());

        // For example, with 4 languages, positions 0 to 2 show the divider and position 3 hides
        // it. INVISIBLE keeps the line's space in the layout.
        if (position == languages.size() - 1) {
            holder.bottomLine.setVisibility(View.INVISIBLE);
        } else {
            holder.bottomLine.setVisibility(View.VISIBLE);
        }

        // GONE, unlike INVISIBLE, frees the icon's space on rows that are not selected.
        if (languages.get(position).isSelected()) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return languages != null ? languages.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LanguageViewHolder language_holder = (LanguageViewHolder) holder;
        bindLanguage(language_holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (RecyclerView.ViewHolder) createLanguageViewHolder(parent, viewType);
    }

    public class LanguageViewHolder extends RecyclerView.ViewHolder {

        ImageView checkIcon;
        TextView nameText;
        TextView codeText;
        View bottomLine;

        public LanguageViewHolder(View itemView) {
            super(itemView);

            checkIcon = (ImageView) itemView.findViewById(R.id.row_img);
            nameText = (TextView) itemView.findViewById(R.id.row_current_language);
            codeText = (TextView) itemView.findViewById(R.id.row_current_def_lang_code);
            bottomLine = (View) itemView.findViewById(R.id.bottom_line);
            itemView.setTag(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so it reflects where the row sits now.
                    // Taps on a holder with no current position, such as one whose item was just
                    // removed, are skipped.
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION)
                        listener.onLanguageSelected(position);
                }
            });
        }


    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Clearing the listener drops this adapter's reference to the fragment once the list is
        // detached.
        if (listener != null)
            listener = null;
    }
}
