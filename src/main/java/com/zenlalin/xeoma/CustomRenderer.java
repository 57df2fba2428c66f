/*
 * Passes GLSurfaceView renderer callbacks to native code: each surface size change sends the new
 * width and height, and each frame calls the native draw.
 */
package com.zenlalin.xeoma;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class CustomRenderer implements GLSurfaceView.Renderer {
    private final static String LOG_TAG = "Custom Renderer";

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d(LOG_TAG, "Surface is created");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(LOG_TAG, "Surface is changed. Size: " + width + "x" + height);

        nativeOnInitUI(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Runs on the GL thread for every requested render.
        nativeOnDraw();
    }

    public native void nativeOnDraw();

    public native void nativeOnInitUI(int width, int height);
}
