/*
 * Shows call rates for the country given by setSelectedRate: its name, flag, dialing code and
 * per-minute landline and mobile prices, plus a list of prices for more specific number prefixes
 * fetched from the server. The currency code is read from a stored preference when the fragment is
 * constructed. After inflation, showCountryInfo fills the header and starts loadCountryPrices,
 * whose result becomes the list adapter. The search field filters that adapter by the typed digits
 * and stays disabled until loading finishes.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.CountryPricesListAdapter;
import com.zalrebex.zangi.core.model.country.CountryCodeResolver;
import com.zalrebex.zangi.core.model.http.CountryPriceItem;
import com.zalrebex.zangi.core.model.http.RatesListItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.RatesHostActivity;
import com.zalrebex.zangi.utils.MediaUtils;
import com.pcglobalco.bingotelapp.R;

import java.io.IOException;
import java.util.Locale;

public class RatesFragment extends BaseScreenFragment {

    private static final String TAG = RatesFragment.class.getCanonicalName();

    private TextView countryNameText;
    private ImageView flagImageView;
    private TextView landlinePriceText;
    private TextView mobilePriceText;
    private EditText numberSearchEditText;
    private TextView geoCodeText;
    private ListView countryNumberList;
    private CountryPricesListAdapter pricesAdapter;
    private FrameLayout progressBarLayout;
    private LinearLayout ratesInfoLayout;

    /**
     * Must be set before onCreateView, because showCountryInfo dereferences it without a null
     * check.
     */
    private RatesListItem selectedRate;
    private RatesHostActivity host;

    /**
     * Holds the stored currency-code preference, read once at construction with an empty-string
     * default. It is used both in the price labels and in the price request.
     */
    private String lastCountryCode;
    /**
     * Length of the search text at its last change, used to tell typing forward from deleting.
     */
    private int lastSearchLength;

    public RatesFragment() {
        this.setEmail(TAG);
        setCurrentScreen(ScreenId.RATES_FRAGMENT);
        lastCountryCode = BaseScreenFragment.getContactManager().getPreference(AppConstants.currencyCodeValueKey,"");
    }

    public void setSelectedRate(RatesListItem selectedRate) {
        this.selectedRate = selectedRate;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu,  MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public RatesHostActivity getRatesHost() {
        return host;
    }

    public void setRatesHost(RatesHostActivity host) {
        this.host = host;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // host is only set through setRatesHost; if that has not happened before onCreate,
        // setCanGoBack is skipped.
        if (getRatesHost() != null) {
            getRatesHost().setCanGoBack(true);
        }
    }

    public void openInviteContacts() {
        // Shows the rates info layout; before onCreateView has bound it, the call does nothing.
        if (ratesInfoLayout != null)
            ratesInfoLayout.setVisibility(View.VISIBLE);
    }

    public void openVideoCapture() {
        // Hides the same layout that openInviteContacts shows, and likewise does nothing before
        // the view exists.
        if (ratesInfoLayout != null)
            ratesInfoLayout.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.rate_country_info, container, false);
        progressBarLayout = (FrameLayout) view.findViewById(R.id.progress_bar_layout);

        countryNameText = (TextView) view.findViewById(R.id.choose_country_name);
        flagImageView = (ImageView) view.findViewById(R.id.choose_country_flag_image_view);
        landlinePriceText = (TextView) view.findViewById(R.id.choose_country_landline_price);
        mobilePriceText = (TextView) view.findViewById(R.id.choose_country_mobile_price);
        numberSearchEditText = (EditText) view.findViewById(R.id.number_search_et);
        geoCodeText = (TextView) view.findViewById(R.id.geo_code_text);
        countryNumberList = (ListView) view.findViewById(R.id.choosen_country_number_info);

        numberSearchEditText.addTextChangedListener(numberSearchWatcher);

        ratesInfoLayout = (LinearLayout) view.findViewById(R.id.rates_info_our_layout);
        ratesInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardFrom(numberSearchEditText);
            }
        });

        countryNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboardFrom(numberSearchEditText);
            }
        });

        // Runs last so every view field it touches is already bound.
        showCountryInfo(selectedRate, lastCountryCode, progressBarLayout);
        return view;
    }

    private TextWatcher numberSearchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String phone = numberSearchEditText.getText().toString();
            // While typing forward, filtering only helps once more than one entry is listed
            if (lastSearchLength < phone.length()) {
                lastSearchLength = phone.length();
                if (pricesAdapter != null && pricesAdapter.getCount() > 1) {
                    // The plus sign is stripped so only the digits are matched by the adapter's
                    // filter.
                    phone = phone.replace("+", "");
                    pricesAdapter.getFilter().filter(phone);
                }
            } else if (pricesAdapter != null){
                lastSearchLength = phone.length();
                phone = phone.replace("+", "");
                pricesAdapter.getFilter().filter(phone);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    private void showCountryInfo(RatesListItem rateItem, String mCurrencyCode, FrameLayout progressBarLayout) {

        String mCountryName = rateItem.getDescription();
        // A rate without a description leaves the header views as inflated and starts no price
        // request.
        if (mCountryName == null) {
            return;
        }
        loadCountryPrices(mCountryName, mCurrencyCode,progressBarLayout);
        countryNameText.setText(mCountryName);
        // Formats with two decimals in the device locale: a rate of 0.1 shows as "0.10", or as
        // "0,10" where the comma is the decimal separator.
        String lendLine = String.format(Locale.getDefault(), "%.2f", Double.valueOf(rateItem.getLendline()));
        String mobile = String.format(Locale.getDefault(), "%.2f", Double.valueOf(rateItem.getMobile()));
        // The phone code goes through formatDigitsKeepZeros before the "+" is prefixed.
        String zipCode = "+" + MediaUtils.formatDigitsKeepZeros(rateItem.getPhoneCode());

        landlinePriceText.setText(lendLine + " " + mCurrencyCode + getResources().getString(R.string.value_minute));
        mobilePriceText.setText(mobile + " " + mCurrencyCode + getResources().getString(R.string.value_minute));
        geoCodeText.setText(zipCode);

        // Stores the raw, unformatted phone code under a fixed key in the shared preferences.
        getPreferences().putString("CHOOSEN_COUNRTY_ZIP_CODEcom.beint.zangi.core.c.b", rateItem.getPhoneCode());

        // The flag bitmap is looked up by the country code that the resolver maps from the country
        // name.
        String code = CountryCodeResolver.getInstance().getCountryCode(mCountryName);
        Bitmap flag = MediaUtils.loadFlagFromAssets(code);
        flagImageView.setImageBitmap(flag);
    }

    private void loadCountryPrices(final String mCountryName, final String mCurrencyCode, final FrameLayout progressBarLayout) {
        progressBarLayout.setVisibility(View.VISIBLE);
        // Disabled during the request so no search can run before an adapter exists.
        numberSearchEditText.setEnabled(false);
        new AsyncTask<Void,Void, ServiceResult<CountryPriceItem>>(){
            @Override
            protected ServiceResult<CountryPriceItem> doInBackground(Void[] params) {
               return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ServiceResult<CountryPriceItem> result) {
                handleResult(result);
            }

            protected ServiceResult<CountryPriceItem> runInBackground(Void... params) {
                // Stays null if getAdditionalPrices throws IOException; handleResult then returns
                // early.
                ServiceResult<CountryPriceItem> result = null;
                try {
                    result = ZangiHttpService.getInstance().getAdditionalPrices(mCountryName, mCurrencyCode, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return result;
            }

            protected void handleResult(ServiceResult<CountryPriceItem> result) {
                super.onPostExecute(result);
                // The progress bar is hidden and the search field re-enabled before the null
                // check, so a failed load still unlocks the screen. The list then keeps its
                // previous adapter, or has none on the first load.
                progressBarLayout.setVisibility(View.GONE);
                numberSearchEditText.setEnabled(true);
                if (result == null || result.getBody() == null)
                    return;

                // Each successful load replaces the adapter, and the search watcher always filters
                // whichever adapter is current.
                pricesAdapter = new CountryPricesListAdapter(result.getBody().getPrice(), MainApplication.Companion.getContext(), result.getBody().getCurrenciesRate(), mCurrencyCode);
                countryNumberList.setAdapter(pricesAdapter);
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }
}
