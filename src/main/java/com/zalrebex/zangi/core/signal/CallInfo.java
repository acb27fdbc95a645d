package com.zalrebex.zangi.core.signal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The call details the engine sends with a call as JSON; internal marks an app-to-app call. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallInfo {
    private boolean internal;

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }
}
