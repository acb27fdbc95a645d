/*
 * Backs a RecyclerView list of countries, each row showing a flag, its dialing code in parentheses
 * and its name. The row whose ISO code equals the ACTIVE_COUNTRY_ISO preference gets a visible
 * check mark. That preference is read once, in the constructor. Flags load through a
 * BaseImageLoader subclass that reads each image from assets by ISO string. Row taps report the
 * bound position to the CountrySelectListener given to setListener.
 */
package com.zalrebex.zangi.adapter;

import android.graphics.Bitmap;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.services.PreferencesService;
import com.zalrebex.zangi.utils.MediaUtils;
import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends RecyclerView.Adapter {

    private static final String TAG = CountryAdapter.class.getCanonicalName();

    private String countryIso = null;
    CountrySelectListener listener = null;
    private List<Country> countries = new ArrayList<>();

    private com.zalrebex.zangi.screens.utils.BaseImageLoader flagLoader;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vHolder, int position) {
        CountryAdapter.CountryViewHolder viewHolder = (CountryAdapter.CountryViewHolder)vHolder;
        bindCountry(viewHolder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createCountryHolder(viewGroup,i);
    }

    public CountryAdapter(List<Country> countries) {
        this.countries = countries;
        // Read once, so later preference changes show only in a new adapter; the "" default keeps
        // the equals call in bindCountry from meeting null.
        countryIso = getServices().getString("ACTIVE_COUNTRY_ISO", "");
        flagLoader = new com.zalrebex.zangi.screens.utils.BaseImageLoader(MainApplication.Companion.getMainContext(), false) {
            @Override
            protected Bitmap loadBitmap(Object data) {
                // Only String keys, the ISO codes, produce a bitmap; any other key gives null.
                return data instanceof String ? MediaUtils.loadFlagFromAssets((String) data) : null;
            }
        };
    }

    public void setListener(CountrySelectListener listener) {
        this.listener = listener;
    }

    protected PreferencesService getServices() {
        return com.zalrebex.zangi.Engine.getInstance().getConfigurationService();
    }

    /**
     * Does not notify the RecyclerView; the caller must trigger a refresh.
     */
    public void setCountries(List<Country> countries) {
        this.countries = countries;
    }

    @Override
    public long getItemId(int i)  {
        // Row ids come from each country's own id, not from the position.
        return getCountry(i).getId();
    }

    public CountryViewHolder createCountryHolder (ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_item, parent, false);
        CountryViewHolder holder = new CountryViewHolder(v);
        v.setTag(holder);
        return holder;
    }

    public void bindCountry(CountryViewHolder holder, final int position) {
        Country country = getCountry(position);
        if (flagLoader != null && country.getIso() != null) {
            // Rows whose country has no ISO code skip the flag load.
            flagLoader.loadImage(country.getIso(), holder.flagView, 0);
        }
        // A null country ISO never equals the stored code, so that row stays unchecked.
        if (countryIso.equals(country.getIso())) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        if (holder.codeView != null) {
            String zipCode = "(" + MediaUtils.formatDigitsKeepZeros(String.valueOf(country.getCode())) + ")";
            holder.codeView.setText(zipCode);
        }
        if (holder.nameView != null) {
            String countryName;
            countryName = country.getName();
            // Names longer than 20 characters are cut, e.g. a 25-character name becomes its first
            // 20 characters plus "...", 23 characters in all.
            if (countryName.length() > 20) {
                countryName = countryName.substring(0, 20) + "...";
            }
            holder.nameView.setText(countryName);
        }


        // The position is fixed when the row is bound; setListener must be called before any row
        // can be tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCountrySelected(position);
            }
        });
    }

    public Country getCountry(int position) {
        return countries.get(position);
    }

    @Override
    public int getItemCount() {
         return countries.size();
    }

    public class CountryViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView codeView;
        public ImageView flagView;
        public ImageView checkBox;


        /**
         * Views are looked up once per holder; bindCountry null-checks only the code and name
         * views.
         */
        public CountryViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.itemCountry);
            codeView = (TextView) itemView.findViewById(R.id.itemZipCode);
            flagView = (ImageView) itemView.findViewById(R.id.flag_image_view);
            checkBox = (ImageView) itemView.findViewById(R.id.chakc_box);

        }
    }

    public interface CountrySelectListener{
         void onCountrySelected(int position);
    }
}
