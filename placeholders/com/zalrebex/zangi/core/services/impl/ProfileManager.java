// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.core.services.impl;

public abstract class ProfileManager implements com.zalrebex.zangi.core.services.ProfileService {
    public static ProfileManager getInstance() { return null; }
    public static String buildDisplayName(com.zalrebex.zangi.core.model.contact.Profile profile, String defaultName) { return null; }
}
