/*
 * Bridges a GL surface view to a NativeApp. Renderer callbacks initialize GL, forward size
 * changes, and on each frame advance the simulation by the elapsed time before rendering. Key
 * events go to the native side first. Touch events are reduced to an action code, the time since
 * the press began and bottom-up coordinates, then sent through queueEvent. Two-finger horizontal
 * spread is tracked as a pinch ratio and reported through onPinch, and requestStop drops the app
 * reference, after which input falls back to the view.
 */
package se.valranor.jni;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import se.valranor.gl2.GL2SurfaceView;

public class NativeGlView extends GL2SurfaceView
{
    public interface Callback { void onInit(); void onError( Throwable e ); }
    public class Renderer implements GL2SurfaceView.Renderer
    {
        @Override
        public void onContextCreated( GL10 gl, EGLConfig config )
        {
            // Vendor, renderer and version strings are kept for getRendererName, which returns
            // null until the context exists.
            glRenderInfo = new String[3];
            glRenderInfo[0] = gl.glGetString( GL10.GL_VENDOR );
            glRenderInfo[1] = gl.glGetString( GL10.GL_RENDERER );
            glRenderInfo[2] = gl.glGetString( GL10.GL_VERSION );

            nativeApp.initializeGL();
            if( callback != null )
                callback.onInit();
            // Reset here so the first frame does not count the time spent creating the context.
            last = System.nanoTime();
		    }

        @Override
        public void onSurfaceChanged( GL10 gl, int width, int height )
        {
            nativeApp.resize( width, height );
        }

        @Override
        public boolean onDrawFrame( GL10 gl )
        {
            long now = System.nanoTime();
            long diff = now-last;
            last = now;
            // Converts nanoseconds to seconds, e.g. a diff of 16,666,667 gives about 0.0167.
            float dt = diff/1000000000.0f;
            nativeApp.simulate( dt );
            return nativeApp.render();
        }

        @Override
	      public void onError( Throwable t )
		    {
			      if( callback != null )
				        callback.onError( t );
		    }
    } 

    public NativeGlView( Activity ac, NativeApp app, Context context )
    {
        super( context );
        activity = ac;
        nativeApp = app;
        last = System.nanoTime();
        setRenderer( new Renderer() );
    }

    public void resumeTime()
    {
      // Call after a pause so that the next frame's dt does not include the paused time.
      last=System.nanoTime();
    }

    @Override
    public void requestStop()
    {
      // After this, touch and keys fall through to the view while nativeApp is null.
      super.requestStop();
      nativeApp = null;
      activity=null;
    }

	  @Override
	  public boolean onKeyDown( final int keyCode, KeyEvent event )
	  {
		    return ( nativeApp != null && nativeApp.onKeyDown( keyCode ) ) || super.onKeyDown( keyCode, event );
	  }

	  @Override
	  public boolean onKeyUp( final int keyCode, KeyEvent event )
	  {
		    return ( nativeApp != null && nativeApp.onKeyUp( keyCode ) ) || super.onKeyUp( keyCode, event );
	  }

	  @Override
	  public boolean onTouchEvent( final MotionEvent event )
	  {
        if( nativeApp == null )
            return super.onTouchEvent( event );
        int action = event.getAction( );
        long time = event.getEventTime()-event.getDownTime();
        int actionCode = action&MotionEvent.ACTION_MASK;
        // The pointer index comes from the action bits, so x and y belong to the finger that
        // caused the event.
        int touchIdx = (action&MotionEvent.ACTION_POINTER_ID_MASK)>>MotionEvent.ACTION_POINTER_ID_SHIFT;
        float x = event.getX( touchIdx );
        float y = event.getY( touchIdx );

        int touchAction=0;
        switch( actionCode )
        {
            case MotionEvent.ACTION_DOWN:
                touchAction = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                isMultiTouching = true;
                pinchState=1;
                touchX1 = event.getX(0);
                touchX2 = event.getX(1);
                pinchValue = 1.0f;
                touchAction = 0;
                break;
            // There is no break here, so a lifted second finger is also reported as action 1, up.
            case MotionEvent.ACTION_POINTER_UP:
                isMultiTouching=false;
                pinchState=3;
            case MotionEvent.ACTION_UP:
                touchAction = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                touchAction = 2;
                break;
        }

        if( isMultiTouching && actionCode == MotionEvent.ACTION_MOVE )
        {
            float p1 = Math.abs( touchX2-touchX1 );
            float p2 = Math.abs( event.getX(1)-event.getX(0) );
            // The ratio of the current horizontal spread to the starting one, e.g. fingers 100 px
            // apart that move to 150 px give 1.5.
            pinchValue = p2/p1;
        }

        if( pinchState > 0 )
            onPinch( pinchState, pinchValue );

        // State 1 is reported once and then becomes 2 while the fingers move. State 3 is reported
        // once on lift and then becomes 0.
        if( pinchState == 1 )
            pinchState = 2;
        if( pinchState == 3 )
            pinchState = 0;

        final int taction = touchAction;
        // Y is flipped to count from the bottom, e.g. y 100 on an 800-pixel view becomes 700.
        queueEvent( new Runnable()
            { public void run() { nativeApp.onTouch( taction, time, x , getHeight() - y ); } } );

        return true;
	  }

    public void setCallbackHandler( Callback c )
    {
        callback = c;
    }

		public String[] getRendererName()
		{
				return glRenderInfo;
		}

    /**
     * Does nothing here, so subclasses override it to act on pinch states and ratios.
     */
    public void onPinch( int state, float value )
    {
    }

    private NativeApp nativeApp;
    private Callback callback;
    private String glRenderInfo[];
    long last;
    boolean isMultiTouching;
    float touchX1;
    float touchX2;
    float touchY1;
    float touchY2;
    float pinchValue;
    int pinchState = 0;
    Activity activity;
}
