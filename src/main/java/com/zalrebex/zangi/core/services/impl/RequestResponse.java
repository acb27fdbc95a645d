package com.zalrebex.zangi.core.services.impl;

/**
 * A virtual-network reply: {"error": false, "result": ...} or {"error": true, "errorMessage": ...}.
 */
public class RequestResponse<T> {
    private boolean error;
    private String errorMessage;
    private T result;

    public boolean getError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
