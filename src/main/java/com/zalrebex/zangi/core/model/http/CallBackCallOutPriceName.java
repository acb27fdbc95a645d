package com.zalrebex.zangi.core.model.http;

/**
 * The price a minute of a call out to a number and of a callback to it, with the destination's name.
 */
public class CallBackCallOutPriceName {
    private String name;
    /**
     * Boxed, so either price may be null when not set; unboxing a missing price throws.
     */
    private Double callOutPrice;
    private Double callBackPrice;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getCallOutPrice() {
        return callOutPrice;
    }

    public void setCallOutPrice(Double callOutPrice) {
        this.callOutPrice = callOutPrice;
    }

    public Double getCallBackPrice() {
        return callBackPrice;
    }

    public void setCallBackPrice(Double callBackPrice) {
        this.callBackPrice = callBackPrice;
    }
}
