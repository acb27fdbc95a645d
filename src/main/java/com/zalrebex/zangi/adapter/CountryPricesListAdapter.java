/*
 * Two lists carry the rows: prices holds every entry for the adapter's whole life, and shown is
 * what the list draws, starting as that same list. getFilter builds a Filter that scans prices
 * rather than shown, so each new query starts from the full set, and publishResults swaps shown
 * and redraws. getView reads each entry's price as text, parses it and scales it by the rate fixed
 * at construction.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pcglobalco.bingotelapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One country's prices by number prefix ({prefix, name, price} from the server, the price in the
 * server's currency): each shown in the user's currency (price times currenciesRate), filtered to
 * the prefixes a typed number starts with.
 */
public class CountryPricesListAdapter extends BaseAdapter implements Filterable {
    private final List<Map<String, Object>> prices;
    private List<Map<String, Object>> shown;
    private final Context context;
    private final double rate;
    private final String currencyCode;

    public CountryPricesListAdapter(List<Map<String, Object>> prices, Context context, Double currenciesRate, String currencyCode) {
        // A null price list becomes empty, so getCount returns 0 instead of failing.
        this.prices = prices == null ? new ArrayList<Map<String, Object>>() : prices;
        this.shown = this.prices;
        this.context = context;
        // A missing rate counts as 1, which leaves prices in the server's currency.
        this.rate = currenciesRate == null ? 1 : currenciesRate;
        this.currencyCode = currencyCode;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        Map<String, Object> item = getItem(position);
        // String.valueOf lets both a numeric and a text price parse; e.g. "0.05" at rate 2.0 shows
        // as 0.10 followed by the currency code and the per-minute suffix. An entry with no price
        // parses "null" and throws NumberFormatException.
        double price = Double.parseDouble(String.valueOf(item.get("price"))) * rate;
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.get("name") + "  +" + item.get("prefix"));
        ((TextView) view.findViewById(android.R.id.text2)).setText(String.format(Locale.getDefault(), "%.2f %s%s",
                price, currencyCode, context.getString(R.string.value_minute)));
        return view;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is returned on each call; it keeps no state of its own and always reads the
        // full prices list.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence number) {
                List<Map<String, Object>> matching = new ArrayList<>();
                for (Map<String, Object> item : prices) {
                    String prefix = String.valueOf(item.get("prefix"));
                    // a prefix matches a number that starts with it, or a number still being typed that it starts with
                    if (number == null || prefix.startsWith(number.toString()) || number.toString().startsWith(prefix)) {
                        matching.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matching;
                results.count = matching.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence number, FilterResults results) {
                // publishResults runs on the UI thread after performFiltering's background pass,
                // so shown changes only here.
                shown = (List<Map<String, Object>>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
