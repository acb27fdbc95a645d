package com.zalrebex.zangi.core.model.http;

import java.util.List;

/**
 * The body of a sign-in reply: the access token the app then sends as its password, the user's
 * number and the virtual networks the user belongs to.
 */
public class SignInResponse {
    /**
     * Sent later as the password, so handle it like one.
     */
    private String accessToken;
    private String number;
    /**
     * Null when never set; check before iterating.
     */
    private List<VirtualNetwork> virtualNetworkList;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<VirtualNetwork> getVirtualNetworkList() {
        return virtualNetworkList;
    }

    public void setVirtualNetworkList(List<VirtualNetwork> virtualNetworkList) {
        this.virtualNetworkList = virtualNetworkList;
    }
}
