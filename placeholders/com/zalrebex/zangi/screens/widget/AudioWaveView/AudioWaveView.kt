// Compile-only placeholder (not the real class): names what the compiled code refers to. The real
// class of a later issue replaces it; delete this file when that class comes into the build.
package com.zalrebex.zangi.screens.widget.AudioWaveView

abstract class AudioWaveView(context: android.content.Context) : android.view.View(context) {
    fun setProgress(progress: Float) {}
}
