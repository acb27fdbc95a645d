/*
 * Shows call rates for the user's own country and a set of top destinations, fetched in the
 * background for a value stored in preferences. onCreateView wires the views, starts loadRates
 * when that stored value is non-empty, and hides the rate views with openPhotoCapture. When the
 * fetch returns, showRates reveals them with openVideoCapture, gives the full country list to the
 * host's list view through a new adapter, fills the current-country row and appends one row per
 * top destination. The host activity is set through setRatesHost or taken from the activity in
 * onCreate, and it receives country taps and supplies the list view.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.RateCountryAdapter;
import com.zalrebex.zangi.callbacks.ScreenCallback;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.country.CountryCodeResolver;
import com.zalrebex.zangi.core.model.http.RateRequestItem;
import com.zalrebex.zangi.core.model.http.RatesListItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.RatesFragmentActivity;
import com.zalrebex.zangi.screens.RatesHostActivity;
import com.zalrebex.zangi.utils.MediaUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.pcglobalco.bingotelapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RatesFragment2 extends BaseScreenFragment {
    private static final String className = RatesFragment2.class.getCanonicalName();
    protected FrameLayout progressBarLayout;
    private LinearLayout searchLayout;
    private RelativeLayout ratesListLayout;
    private boolean loading;
    private LinearLayout topDestinationLayout;
    private RateCountryAdapter countryAdapter;
    private TextView countryNameView;
    private TextView landlinePriceView;
    private TextView mobilePriceView;
    private ImageView flagImageView;
    public String savedSearchText;
    private View currentCountryView;
    private View topDestinationView;
    private View horizontalLineView;
    private View ratesYourLocationView;

    private ScreenCallback emptyCallback = new ScreenCallback() {
    };
    /**
     * Starts as an empty item and is replaced by the matching country once rates load; the
     * current-country tap handler acts only when this item has a description.
     */
    private RatesListItem selectedRate = new RatesListItem();
    /**
     * Receives COUNTRY_INFO requests and owns the list view that shows all countries; it stays
     * null until setRatesHost runs.
     */
    private RatesHostActivity host;

    public RatesFragment2() {
        setEmail(className);
        loading = false;
        setCurrentScreen(ScreenId.RATES_FRAGMENT);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If a host was already injected, it is told not to allow going back. Otherwise the
        // activity is adopted as host when it is a RatesHostActivity, and in that case
        // setCanGoBack is not called.
        if (getRatesHost() != null) {
            getRatesHost().setCanGoBack(false);
        } else if (getActivity() instanceof RatesHostActivity) {
            setRatesHost((RatesHostActivity) getActivity());
        }
    }

    public void onSelectionCleared() {
        searchLayout.setVisibility(View.VISIBLE);
    }

    public void openInviteContacts() {
        searchLayout.setVisibility(View.GONE);
    }

    private void showTopDestination() {
        topDestinationView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.rates_fragment, container, false);
        searchLayout = rootView.findViewById(R.id.search_layout);
        ratesListLayout = rootView.findViewById(R.id.rates_list_fragment);
        progressBarLayout = rootView.findViewById(R.id.progress_bar_layout);
        topDestinationLayout = rootView.findViewById(R.id.top_destination_layout);
        countryNameView = rootView.findViewById(R.id.country_name);
        landlinePriceView = rootView.findViewById(R.id.landline_price);
        mobilePriceView = rootView.findViewById(R.id.mobile_price);
        flagImageView = rootView.findViewById(R.id.flag_image_view);
        currentCountryView = rootView.findViewById(R.id.curent_country);
        topDestinationView = rootView.findViewById(R.id.top_destination);
        horizontalLineView = rootView.findViewById(R.id.horizontal_line);
        ratesYourLocationView = rootView.findViewById(R.id.rates_your_loaction);
        // The stored value is passed as the search text of the rates request. An empty value (the
        // default) skips loading, which leaves the rate views hidden and the progress layout as
        // inflated, since only openVideoCapture hides it.
        savedSearchText = getContactManager().getPreference(AppConstants.currencyCodeValueKey, "");
        if (savedSearchText.length() > 0) {
            loadRates(savedSearchText);
        }
        LinearLayout ratesLayout = rootView.findViewById(R.id.rates_Layout);
        ratesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(ratesListLayout);
            }
        });
        currentCountryView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap before a rate has been matched, or on an item without a
                        // description, does nothing.
                        if (selectedRate == null || selectedRate.getDescription() == null) {
                            return;
                        }
                        showCountryInfo(selectedRate, savedSearchText);
                    }
                }
        );
        // Runs after loadRates has started but still takes effect first: AsyncTask delivers
        // onPostExecute on the main thread, which is busy with onCreateView, so the views are
        // hidden before the results can show them.
        openPhotoCapture();
        return rootView;
    }

    /**
     * Reveals the current-country and top-destination views and hides the progress layout; it is
     * called once results arrive and the fragment is still added.
     */
    public void openVideoCapture() {
        topDestinationLayout.setVisibility(View.VISIBLE);
        countryNameView.setVisibility(View.VISIBLE);
        landlinePriceView.setVisibility(View.VISIBLE);
        mobilePriceView.setVisibility(View.VISIBLE);
        flagImageView.setVisibility(View.VISIBLE);
        currentCountryView.setVisibility(View.VISIBLE);
        topDestinationView.setVisibility(View.VISIBLE);
        horizontalLineView.setVisibility(View.VISIBLE);
        ratesYourLocationView.setVisibility(View.VISIBLE);
        progressBarLayout.setVisibility(View.GONE);
    }

    /**
     * Hides every rate view but not the progress layout, so no rate content shows while the
     * request is pending.
     */
    public void openPhotoCapture() {
        topDestinationLayout.setVisibility(View.GONE);
        countryNameView.setVisibility(View.GONE);
        landlinePriceView.setVisibility(View.GONE);
        mobilePriceView.setVisibility(View.GONE);
        flagImageView.setVisibility(View.GONE);
        currentCountryView.setVisibility(View.GONE);
        topDestinationView.setVisibility(View.GONE);
        horizontalLineView.setVisibility(View.GONE);
        ratesYourLocationView.setVisibility(View.GONE);
    }

    /**
     * Hands the item to the host with the COUNTRY_INFO action, so the host must already be set.
     */
    private void showCountryInfo(RatesListItem item, String savedSearchText) {
        getRatesHost().show(RatesFragmentActivity.Action.COUNTRY_INFO, item);
    }

    private void loadRates(final String searchText) {
        loading = false;

        // The network call runs on the application's executor rather than AsyncTask's default
        // serial executor, and its result reaches showRates on the main thread.
        AsyncTask<Void, Void, ServiceResult<RateRequestItem>> task = new AsyncTask<Void, Void, ServiceResult<RateRequestItem>>() {
            @Override
            protected ServiceResult<RateRequestItem> doInBackground(Void... voids) {
                return fetchRates(voids);
            }

            @Override
            protected void onPostExecute(ServiceResult<RateRequestItem> countryServiceResult) {
                showRates(countryServiceResult);
            }

            protected ServiceResult<RateRequestItem> fetchRates(Void... params) {
                ServiceResult<RateRequestItem> result = null;
                try {
                    // An IOException is printed and becomes a null result, which showRates handles
                    // like a missing body: the activity finishes and a server error toast is
                    // shown.
                    result = ZangiHttpService.getInstance().getRates(searchText, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }

            protected void showRates(ServiceResult<RateRequestItem> countryServiceResult){
                super.onPostExecute(countryServiceResult);

                // The fragment may have been detached while the request ran, and reading resources
                // or views would then fail, so the result is dropped.
                if (!isAdded()) {
                    return;
                }
                openVideoCapture();
                List<RatesListItem> countries = new ArrayList<>();

                List<String> top = new ArrayList<>();

                showTopDestination();

                if (countryServiceResult != null) {
                    if (countryServiceResult.getBody() != null) {
                        countries = countryServiceResult.getBody().getCountries();
                        top = countryServiceResult.getBody().getTop();
                        // Built with the application context rather than the activity, and
                        // installed on the host's list view in place of any earlier adapter.
                        countryAdapter = new RateCountryAdapter(countries, MainApplication.Companion.getMainContext());

                        getRatesHost().getCountryListView().setAdapter(countryAdapter);

                        // Holds the device calling code as a string; Integer.parseInt below throws
                        // NumberFormatException if it is not numeric.
                        String zipCodeValue = PhoneUtils.getZipCode();

                        List<Country> countriesZipCodeList = MainApplication.Companion.getCommonStorageService().getCountriesByCode(Integer.parseInt(zipCodeValue));
                        // With no stored country for the code, the list adapter stays set but the
                        // current-country row and the top destinations are left empty.
                        if (countriesZipCodeList == null || countriesZipCodeList.size() <= 0) {
                            return;
                        }
                        // Resolve the country name that belongs to the calling code
                        PhoneNumberUtil phoneNumUtil = PhoneNumberUtil.getInstance();
                        // PhoneNumberUtil returns the main region for a calling code, so a code
                        // shared by several countries resolves to just one. For example, code 1
                        // gives "US", and the loop picks the stored country with that ISO. An
                        // unknown code gives "ZZ".
                        String regionCode = phoneNumUtil.getRegionCodeForCountryCode(Integer.parseInt(zipCodeValue));
                        String countryName = "";
                        // Keeps the last matching entry. If none matches, countryName stays empty,
                        // and the rate loop below finds a country only if one has an empty
                        // description.
                        for (int i = 0; i < countriesZipCodeList.size(); i++) {
                            if (countriesZipCodeList.get(i).getIso().equals(regionCode)) {
                                countryName = countriesZipCodeList.get(i).getName();
                            }
                        }
                        // Takes the first country whose description equals the resolved name,
                        // stores it as selectedRate for the row tap, and fills the row.
                        for (int i = 0; i < countries.size(); i++) {
                            if (countryName.equals(countries.get(i).getDescription())) {
                                Bitmap yourCountryFlag = MediaUtils.loadFlagFromAssets(CountryCodeResolver.getInstance().resolveFlagCode(countries.get(i).getDescription()));
                                selectedRate = countries.get(i);

                                if (countryNameView != null || landlinePriceView != null || mobilePriceView != null || flagImageView != null) {
                                    // Prices are shown with two decimals in the device locale, so
                                    // 1.5 becomes "1.50" ("1,50" in a German locale). The currency
                                    // code and the per-minute suffix string are then appended.
                                    String lendLineRate = String.format(Locale.getDefault(), "%.2f", countries.get(i).getLendline());
                                    String mobileRate = String.format(Locale.getDefault(), "%.2f", countries.get(i).getMobile());
                                    countryNameView.setText(countryName);
                                    landlinePriceView.setText(lendLineRate + " " + countryServiceResult.getBody().getCurrenciesCode() + getResources().getString(R.string.value_minute));
                                    mobilePriceView.setText(mobileRate + " " + countryServiceResult.getBody().getCurrenciesCode() + getResources().getString(R.string.value_minute));
                                    flagImageView.setImageBitmap(yourCountryFlag);
                                }
                                break;
                            }
                        }
                        // Add a row for every country listed as a top destination
                        for (int i = 0; i < countries.size(); i++) {
                            for (int j = 0; j < top.size(); j++) {
                                if (countries.get(i).getDescription().equals(top.get(j))) {
                                    RatesListItem ratesListItem = countries.get(i);
                                    String flagCode = CountryCodeResolver.getInstance().resolveFlagCode(ratesListItem.getDescription());
                                    // createTopDestinationView inflates through getActivity(), so
                                    // rows are built only while an activity is attached.
                                    if (getActivity() != null) {
                                        View topDestinationView = createTopDestinationView(flagCode, ratesListItem.getDescription(), ratesListItem.getLendline(), ratesListItem.getMobile(), countryServiceResult.getBody().getCurrenciesCode(), ratesListItem);
                                        topDestinationLayout.addView(topDestinationView);
                                    }
                                }
                            }
                        }
                    } else {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        showToastRes(R.string.not_connected_server_error);
                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    showToastRes(R.string.not_connected_server_error);
                }
                loading = false;

            }

        };
        task.executeOnExecutor(MainApplication.Companion.getExecutor());
    }


    /**
     * Null until a rates response with a body has been shown.
     */
    public RateCountryAdapter getCountryAdapter() {
        return countryAdapter;
    }

    private View createTopDestinationView(String flagCode, String countryName, double landlinePrice, double mobilePrice, String currenciesCode, RatesListItem item) {
        // Each row is a fresh inflation of the top-destination layout, so its views are looked up
        // on the row rather than taken from the fragment's fields with the same ids.
        View view = getActivity().getLayoutInflater().inflate(R.layout.top_destination_view, null);
        TextView topCountryNameView = view.findViewById(R.id.country_name);
        TextView topLandlinePriceView = view.findViewById(R.id.landline_price);
        TextView topMobilePriceView = view.findViewById(R.id.mobile_price);
        ImageView topFlagImageView = view.findViewById(R.id.flag_image_view);
        Bitmap flagBitmap = MediaUtils.loadFlagFromAssets(flagCode);
        topCountryNameView.setText(countryName);
        String lendLinePrice = String.format(Locale.getDefault(), "%.2f", landlinePrice);
        String mobilePriceText = String.format(Locale.getDefault(), "%.2f", mobilePrice);
        topLandlinePriceView.setText(lendLinePrice + " " + currenciesCode + getResources().getString(R.string.value_minute));
        topMobilePriceView.setText(mobilePriceText + " " + currenciesCode + getResources().getString(R.string.value_minute));
        topFlagImageView.setImageBitmap(flagBitmap);
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCountryInfo(item, currenciesCode);
                    }
                }
        );
        return view;
    }

    public RatesHostActivity getRatesHost() {
        return host;
    }

    public void setRatesHost(RatesHostActivity host) {
        this.host = host;
    }

}
