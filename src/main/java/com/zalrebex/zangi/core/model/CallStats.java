package com.zalrebex.zangi.core.model;

/** Statistics of one call; a call session holds one. */
public class CallStats {
}
