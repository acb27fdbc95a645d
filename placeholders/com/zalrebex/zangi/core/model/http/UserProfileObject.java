// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.model.http;

public abstract class UserProfileObject {
    public abstract String getFirstName(); public abstract String getLastName(); public abstract String getImg();
}
