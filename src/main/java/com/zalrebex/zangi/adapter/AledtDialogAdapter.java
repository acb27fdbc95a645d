/*
 * Supplies the rows of a dialog list of a contact's numbers. Each row shows the number formatted
 * by MediaUtils, or the formatted email when the entry has one. One constructor takes a ready
 * list; the other builds the list from a contact according to a NumberFilter. getView reuses
 * recycled rows through a view holder stored in the row's tag, and hides the icon view when the
 * filter is ZANGI_CONTACTS.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.utils.MediaUtils;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.List;

public class AledtDialogAdapter extends BaseAdapter {

    Context context;
    /**
     * Starts as an empty list so the two filtering branches can add to it; the list constructor
     * and the ALL branch replace it instead.
     */
    List<ZangiNumber> zangiNumbers = new ArrayList<ZangiNumber>();
    Drawable icon;
    AledtDialogViewHolder holder;
    /**
     * Left null when the list constructor is used, so the ZANGI_CONTACTS check in getView never
     * matches for such an adapter.
     */
    private NumberFilter type;

    public AledtDialogAdapter(Context context, List<ZangiNumber> zangiNumbers) {
        this.context = context;
        this.zangiNumbers = zangiNumbers;
    }

    public AledtDialogAdapter(Context context, ZangiContact zangiContact, NumberFilter type) {
        this.type = type;
        this.context = context;
        // The filter must not be null, because switching on a null enum value throws
        // NullPointerException.
        switch (type) {
            case ALL:
                zangiNumbers = zangiContact.getNumbers();
                break;
            case ZANGI_CONTACTS:
                // Keeps only the entries whose isZangi() is true, in the contact's order; a
                // contact with no such numbers gives an empty list and a count of 0.
                for (ZangiNumber zn : zangiContact.getNumbers()) {
                    if(zn.isZangi()) {
                        zangiNumbers.add(zn);
                    }
                }
                break;
            case NO_FAVORITES:
                // Keeps the entries that are not favorites, for example two of three numbers when
                // one is marked favorite.
                for (ZangiNumber zn : zangiContact.getNumbers()) {
                    if (!zn.isFavorite()) {
                        zangiNumbers.add(zn);
                    }
                }
                break;
        }
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return zangiNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public enum NumberFilter {
        ALL,
        ZANGI_CONTACTS,
        NO_FAVORITES
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = vi.inflate(R.layout.alert_dialog_item, null);
            holder = new AledtDialogViewHolder();
            holder.zangiIcon = (TextView) convertView.findViewById(R.id.zangi_icon);
            holder.contactNumber = (TextView) convertView.findViewById(R.id.contact_number);
            convertView.setTag(holder);
        } else {
            holder = (AledtDialogViewHolder) convertView.getTag();
        }
        // With this filter every listed entry has already passed isZangi(), so the icon is hidden
        // on each row.
        if(type == NumberFilter.ZANGI_CONTACTS) {
            holder.zangiIcon.setVisibility(View.GONE);
        }

        ZangiNumber zangiNumber = zangiNumbers.get(position);

        // The email takes priority: an empty or null getEmail() falls back to the number, and
        // otherwise the email goes through the same formatter.
        String number = TextUtils.isEmpty(zangiNumber.getEmail()) ? MediaUtils
                .formatDigitsKeepZeros(zangiNumber.getNumber()) : MediaUtils.formatDigitsKeepZeros(zangiNumber.getEmail());

        holder.contactNumber.setText(number);
        return convertView;
    }

    /**
     * Holds the row's two views so a recycled row skips findViewById; it lives in the row's tag
     * and is also kept in the holder field.
     */
    class AledtDialogViewHolder {
        TextView zangiIcon;
        TextView contactNumber;
    }
}
