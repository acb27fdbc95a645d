package com.zalrebex.zangi.core.model.http;

import java.util.List;

/**
 * The rates list: each country's prices, the top destinations and the currency the prices are in.
 */
public class RateRequestItem {
    private List<RatesListItem> countries;
    /**
     * Null, not empty, when never set, like countries.
     */
    private List<String> top;
    /**
     * Code of the currency all prices in countries are in.
     */
    private String currenciesCode;

    public List<RatesListItem> getCountries() {
        return countries;
    }

    public void setCountries(List<RatesListItem> countries) {
        this.countries = countries;
    }

    public List<String> getTop() {
        return top;
    }

    public void setTop(List<String> top) {
        this.top = top;
    }

    public String getCurrenciesCode() {
        return currenciesCode;
    }

    public void setCurrenciesCode(String currenciesCode) {
        this.currenciesCode = currenciesCode;
    }
}
