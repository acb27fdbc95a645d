// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.utils;

public abstract class MediaUtils {
    public static int dipToPx(float dips, android.content.res.Resources resources) { return 0; }
    public static int amplitudeToLevel(double amplitude) { return 0; }
    public static double getSmoothedAmplitude(android.media.MediaRecorder recorder) { return 0; }
}
