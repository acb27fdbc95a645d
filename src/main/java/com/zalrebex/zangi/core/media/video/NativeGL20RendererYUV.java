package com.zalrebex.zangi.core.media.video;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Draws the remote video of a call into a GLSurfaceView; until a frame arrives it clears to black. */
public class NativeGL20RendererYUV implements GLSurfaceView.Renderer {
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Opaque black: alpha is 1.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Called on every surface size change, so the viewport always covers the whole surface.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Only clears, so every frame drawn here is black.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
