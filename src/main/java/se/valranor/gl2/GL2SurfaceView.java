/*
 * Runs an OpenGL ES 2.0 render loop on its own thread behind a SurfaceView. The holder callbacks
 * on the UI thread, queueEvent and requestStop change shared fields under lock and notify it. The
 * render thread waits on that lock for a surface with a positive size, then sets up the EGL
 * display, context and window surface. Each iteration then runs the queued events, reports a size
 * change, draws, and swaps when the renderer asks. setRenderer starts the thread, so it must be
 * called once the view exists; any Throwable reaches Renderer.onError before EGL is released.
 */
package se.valranor.gl2;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView rendered by an OpenGL ES 2.0 context on its own thread. The thread waits for the
 * surface, sets up EGL, then runs queued events and draws until requestStop.
 */
public class GL2SurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
    public interface Renderer
    {
        void onContextCreated( GL10 gl, EGLConfig config );
        void onSurfaceChanged( GL10 gl, int width, int height );
        /** Returns true when a frame was drawn and the buffers should be swapped. */
        boolean onDrawFrame( GL10 gl );
        /** Any Throwable on the render thread ends up here, and the thread then ends. */
        void onError( Throwable t );
    }

    /**
     * EGL 1.3+ values that the EGL10 interface lacks: the ES 2.0 bit for EGL_RENDERABLE_TYPE, and
     * the attribute key that asks eglCreateContext for a client version.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    public GL2SurfaceView( Context context )
    {
        super( context );
        getHolder().addCallback( this );
    }

    public void setRenderer( Renderer r )
    {
        renderer = r;
        // Each call starts another render thread and keeps only the newest one in thread, which
        // requestStop joins.
        thread = new Thread( new Runnable() { public void run() { renderLoop(); } }, "GLThread" );
        thread.start();
    }

    /**
     * Runs r on the render thread before the next frame.
     */
    public void queueEvent( Runnable r )
    {
        // Events run in the order they were added, at the top of the next loop iteration, and only
        // once a sized surface is present; events queued after a stop never run.
        synchronized( lock )
        {
            events.add( r );
            lock.notifyAll();
        }
    }

    /**
     * Ends the render thread, which releases EGL, and waits for it.
     */
    public void requestStop()
    {
        synchronized( lock )
        {
            stopped = true;
            lock.notifyAll();
        }
        // The join is skipped when called on the render thread itself, from a renderer callback or
        // queued event, because waiting for its own end would never return; an interrupt restores
        // the flag and returns without waiting.
        if( thread != null && thread != Thread.currentThread() )
        {
            try
            {
                thread.join();
            }
            catch( InterruptedException e )
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void surfaceCreated( SurfaceHolder holder )
    {
        synchronized( lock )
        {
            hasSurface = true;
            lock.notifyAll();
        }
    }

    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int w, int h )
    {
        synchronized( lock )
        {
            // Only the newest size is kept; the loop compares it with its own copy, so
            // onSurfaceChanged fires once per actual change, not once per callback.
            width = w;
            height = h;
            lock.notifyAll();
        }
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder )
    {
        synchronized( lock )
        {
            // No notify is needed: the loop checks hasSurface at the start of its next iteration
            // and blocks there, keeping its EGL context and surface.
            hasSurface = false;
        }
    }

    /**
     * Returns false when stopped while waiting. Call with lock held.
     */
    private boolean waitForSurface() throws InterruptedException
    {
        // The while guards against spurious wakeups, and a size of zero counts as no surface, so
        // surfaceCreated alone is not enough; drawing starts only after surfaceChanged reports,
        // e.g., 800 by 480.
        while( !stopped && ( !hasSurface || width <= 0 || height <= 0 ) )
            lock.wait();
        return !stopped;
    }

    private void renderLoop()
    {
        EGL10 egl = null;
        EGLDisplay display = null;
        EGLContext context = null;
        EGLSurface surface = null;
        try
        {
            synchronized( lock )
            {
                // A stop before any surface returns here with egl still null, so the finally block
                // touches no EGL state.
                if( !waitForSurface() )
                    return;
            }
            egl = (EGL10) EGLContext.getEGL();
            display = egl.eglGetDisplay( EGL10.EGL_DEFAULT_DISPLAY );
            // The two-element array receives the EGL major and minor version, which are not used.
            if( display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize( display, new int[2] ) )
                throw new RuntimeException( "eglInitialize failed: " + egl.eglGetError() );

            int[] attribs = { EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Only one matching config is asked for; a count of 0 means the display offers none
            // with the ES 2.0 bit.
            if( !egl.eglChooseConfig( display, attribs, configs, 1, count ) || count[0] < 1 )
                throw new RuntimeException( "No OpenGL ES 2.0 config" );

            int[] contextAttribs = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            context = egl.eglCreateContext( display, configs[0], EGL10.EGL_NO_CONTEXT, contextAttribs );
            if( context == null || context == EGL10.EGL_NO_CONTEXT )
                throw new RuntimeException( "eglCreateContext failed: " + egl.eglGetError() );

            surface = egl.eglCreateWindowSurface( display, configs[0], getHolder(), null );
            if( surface == null || surface == EGL10.EGL_NO_SURFACE )
                throw new RuntimeException( "eglCreateWindowSurface failed: " + egl.eglGetError() );
            if( !egl.eglMakeCurrent( display, surface, surface, context ) )
                throw new RuntimeException( "eglMakeCurrent failed: " + egl.eglGetError() );

            GL10 gl = (GL10) context.getGL();
            renderer.onContextCreated( gl, configs[0] );

            // Starting at 0 guarantees a resize on the first iteration, since waitForSurface only
            // lets the loop pass with a positive width and height.
            int w = 0, h = 0;
            while( true )
            {
                ArrayList<Runnable> todo;
                boolean resized = false;
                synchronized( lock )
                {
                    if( !waitForSurface() )
                        break;
                    // The events are copied and cleared under the lock and run after leaving it,
                    // so the UI thread can queue more meanwhile; those wait for the next
                    // iteration.
                    todo = new ArrayList<Runnable>( events );
                    events.clear();
                    if( width != w || height != h )
                    {
                        w = width;
                        h = height;
                        resized = true;
                    }
                }
                for( Runnable r : todo )
                    r.run();
                if( resized )
                    renderer.onSurfaceChanged( gl, w, h );
                // A false result skips eglSwapBuffers for that iteration.
                if( renderer.onDrawFrame( gl ) )
                    egl.eglSwapBuffers( display, surface );
            }
        }
        catch( Throwable t )
        {
            // Called on the render thread; the thread then releases EGL in finally and ends, so
            // the view draws nothing more.
            renderer.onError( t );
        }
        finally
        {
            if( egl != null && display != null )
            {
                // The context is unbound first so the surface and context can be destroyed; each
                // is destroyed only if it was created, and eglTerminate runs whenever a display
                // was obtained, even after a failed initialize.
                egl.eglMakeCurrent( display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT );
                if( surface != null )
                    egl.eglDestroySurface( display, surface );
                if( context != null )
                    egl.eglDestroyContext( display, context );
                egl.eglTerminate( display );
            }
        }
    }

    /**
     * Guards events, stopped, hasSurface, width and height, which both the UI thread and the
     * render thread read and write.
     */
    private final Object lock = new Object();
    private final ArrayList<Runnable> events = new ArrayList<Runnable>();
    private Renderer renderer;
    private Thread thread;
    private boolean stopped;
    private boolean hasSurface;
    private int width;
    private int height;
}
