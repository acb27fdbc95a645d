/*
 * Jackson fills status, message and body from a reply, and isOk reduces the status to a single
 * yes/no.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A server reply as the JSON {"status": "SUCCESS"|"FAILED", "message": ..., "body": ...}; the
 * body's type is the request's.
 */
public class ServiceResult<T> {

    private ServiceResultEnum status;
    private String message;
    private T body;

    public ServiceResultEnum getStatus() {
        return status;
    }

    public void setStatus(ServiceResultEnum status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    /**
     * JsonIgnore keeps isOk out of the JSON, so no "ok" property is written or expected.
     */
    @JsonIgnore
    public boolean isOk() {
        // A null status, as when the reply has no status field, counts as not OK, just like
        // FAILED.
        return status == ServiceResultEnum.SUCCESS;
    }
}
