package com.zalrebex.zangi.core.model.http;

/** Outcome of a server request. */
public enum ServiceResultEnum {
    /**
     * Matched by name against the reply's status text, so the names must keep this spelling.
     */
    SUCCESS,
    FAILED
}
