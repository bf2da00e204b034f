/*
 * Wraps a native context handle; getGL always returns null here.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * STAND-IN for Android's EGLContextImpl, on the test class path only. EGL10's own static block
 * builds one for EGL_NO_CONTEXT; Android's builds a GLImpl whose natives Robolectric lacks, so
 * this one holds the handle alone and has no GL.
 */
public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
