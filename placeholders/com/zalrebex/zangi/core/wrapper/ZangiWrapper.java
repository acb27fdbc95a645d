// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.wrapper;

public class ZangiWrapper {
    public static String getUrlByType(int type) { return null; }
    public static int httpRequest(String method, String url, String body) { return 0; }
    public static void setRequestCallBack(RequestCallback requestCallBack) { }
}
