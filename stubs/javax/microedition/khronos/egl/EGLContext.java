/*
 * Serves every EGL call from fixed in-memory objects, so code that sets up a GL surface runs under
 * Robolectric without a GPU.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * STAND-IN for the GPU's EGL driver, on the test class path only: it replaces Android's
 * EGLContext, whose getEGL() needs natives Robolectric lacks. getEGL() hands out an EGL10 with
 * one display, one OpenGL ES 2.0 config, contexts whose GL answers glGetString, and a window
 * surface for any holder; eglSwapBuffers returns at the next 1/60 s tick, as a display's vsync
 * would. It draws nothing. setEs2Available(false) makes it offer no ES 2.0 config.
 */
public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new StandInEgl();
    private static volatile boolean es2Available = true;

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    /** For a test of the failure path: false makes eglChooseConfig find no ES 2.0 config. */
    public static void setEs2Available(boolean available) {
        es2Available = available;
    }

    public abstract GL getGL();

    private static final class StandInContext extends EGLContext {
        private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[] { GL10.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "glGetString":
                            int name = (Integer) args[0];
                            // Only glGetString answers; every other GL call throws
                            // UnsupportedOperationException, where a real context would run it.
                            return name == GL10.GL_VENDOR ? "EGL stand-in"
                                    : name == GL10.GL_RENDERER ? "no GPU (EGL stand-in)"
                                    : name == GL10.GL_VERSION ? "OpenGL ES 2.0 (EGL stand-in)" : null;
                        case "toString":
                            return "stand-in GL10";
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            throw new UnsupportedOperationException("stand-in GL10: " + method.getName());
                    }
                });

        @Override
        public GL getGL() {
            return gl;
        }
    }

    private static final class StandInEgl implements EGL10 {
        private static final long FRAME_NS = 1000000000L / 60;
        private static final int EGL_OPENGL_ES2_BIT = 4;
        private final EGLDisplay display = new EGLDisplay() { };
        private final EGLConfig es2Config = new EGLConfig() { };

        public EGLDisplay eglGetDisplay(Object nativeDisplay) {
            return nativeDisplay == EGL_DEFAULT_DISPLAY ? display : EGL_NO_DISPLAY;
        }

        public boolean eglInitialize(EGLDisplay d, int[] version) {
            if (version != null) {
                version[0] = 1;
                version[1] = 4;
            }
            return d == display;
        }

        public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] count) {
            boolean wantsEs2 = false;
            // Only EGL_RENDERABLE_TYPE is read, so other attributes never narrow the match as a
            // real EGL's would.
            for (int i = 0; attribs != null && i + 1 < attribs.length && attribs[i] != EGL_NONE; i += 2) {
                if (attribs[i] == EGL_RENDERABLE_TYPE) {
                    wantsEs2 = (attribs[i + 1] & EGL_OPENGL_ES2_BIT) != 0;
                }
            }
            count[0] = d == display && (es2Available || !wantsEs2) ? 1 : 0;
            if (count[0] > 0 && configs != null && size > 0) {
                configs[0] = es2Config;
            }
            return d == display;
        }

        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig config, EGLContext share, int[] attribs) {
            return d == display && config == es2Config ? new StandInContext() : EGL_NO_CONTEXT;
        }

        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig config, Object window, int[] attribs) {
            return d == display && window != null ? new EGLSurface() { } : EGL_NO_SURFACE;
        }

        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) {
            return d == display;
        }

        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface surface) {
            long now = System.nanoTime();
            // With FRAME_NS at 16,666,666 ns, a call exactly on a tick waits a full frame, not
            // zero.
            long wait = FRAME_NS - Math.floorMod(now, FRAME_NS);
            try {
                Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return d == display;
        }

        public boolean eglDestroySurface(EGLDisplay d, EGLSurface surface) {
            return d == display;
        }

        public boolean eglDestroyContext(EGLDisplay d, EGLContext context) {
            return d == display;
        }

        public boolean eglTerminate(EGLDisplay d) {
            return d == display;
        }

        public int eglGetError() {
            // Always EGL_SUCCESS, even after a call above returned false, unlike a real EGL, which
            // reports the last error.
            return EGL_SUCCESS;
        }

        // Not called by the app: a stand-in has nothing to answer with.
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object pixmap) { return false; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return EGL_NO_SURFACE; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return EGL_NO_SURFACE; }
        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] count) { return false; }
        /**
         * Stays EGL_NO_CONTEXT even after eglMakeCurrent, which records nothing here.
         */
        public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
        public EGLDisplay eglGetCurrentDisplay() { return EGL_NO_DISPLAY; }
        public EGLSurface eglGetCurrentSurface(int readdraw) { return EGL_NO_SURFACE; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) { return false; }
        public String eglQueryString(EGLDisplay d, int name) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) { return false; }
        public boolean eglReleaseThread() { return true; }
        public boolean eglWaitGL() { return true; }
        public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
    }
}
