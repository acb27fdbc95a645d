package com.zalrebex.zangi.core.model.http;

import java.util.List;
import java.util.Map;

/**
 * A country's call prices by prefix (each with prefix, name and price) and the rate of the chosen currency to the dollar.
 */
public class CountryPriceItem {
    /**
     * Untyped maps: each value has to be checked or converted before it is used as text or as a
     * number.
     */
    private List<Map<String, Object>> price;
    private Double currenciesRate;

    public List<Map<String, Object>> getPrice() {
        return price;
    }

    public void setPrice(List<Map<String, Object>> price) {
        this.price = price;
    }

    public Double getCurrenciesRate() {
        return currenciesRate;
    }

    public void setCurrenciesRate(Double currenciesRate) {
        this.currenciesRate = currenciesRate;
    }
}
