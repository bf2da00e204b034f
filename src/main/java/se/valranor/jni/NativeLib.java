/*
 * Wraps one native app instance, held as a pointer, and forwards each view call to a native method
 * along with that pointer. Every forwarding call and the release take nativeLock, so calls from
 * different threads reach the native instance one at a time. The nena_jni library is loaded when
 * the class is first used.
 */
package se.valranor.jni;

public class NativeLib implements NativeApp {

  private long nativeInstance;
  /**
   * Protected, so subclasses can take the same lock around their own native calls.
   */
  protected Object nativeLock = new Object();

  static {
    System.loadLibrary( "nena_jni" );
  }

  public NativeLib( long nativeInstancePointer )
  {
    nativeInstance = nativeInstancePointer;
  }

  public long getNativeInstancePointer()
  {
    return this.nativeInstance;
  }

  /**
   * Frees native resources, then the instance, and zeroes the pointer, all under the lock so that
   * no forwarding call runs in between.
   */
  public void releaseInternals()
  {
    synchronized( nativeLock )
    {
      releaseInternals( this.nativeInstance );
      dealloc( this.nativeInstance );
      // From here on, every call passes 0 as the pointer.
      this.nativeInstance = 0;
    }
  }

  @Override
  public void finalize()
  {
    this.dealloc( this.nativeInstance );
  }

  public void initializeGL()
  {
    synchronized( nativeLock )
    {
      initializeGL( this.nativeInstance );
    }
  }

  public void resize( int width, int height )
  { 
    synchronized( nativeLock )
    {
      this.resize( this.nativeInstance, width, height );
    }
  }

  public void simulate( float dt )
  { 
    synchronized( nativeLock )
    {
      this.simulate( this.nativeInstance, dt );
    }
  }

  public boolean render()
  {
    synchronized( nativeLock )
    {
      return this.render( this.nativeInstance );
    }
  }

  public boolean onKeyDown( int keyCode )
  {
    synchronized( nativeLock )
    {
      return this.onKeyDown( this.nativeInstance, keyCode );
    }
  }
  public boolean onKeyUp( int keyCode )
  {
    synchronized( nativeLock )
    {
      return this.onKeyUp( this.nativeInstance, keyCode );
    }
  }
  public boolean onTouch( int action, long time, float x, float y )
  {
    synchronized( nativeLock )
    {
      return this.onTouch( this.nativeInstance, action, time, x, y );
    }
  }

  public static native void debugLog( String message );

  private native void releaseInternals( long objectPointer );
  private native void dealloc( long objectPointer );
  private native void initializeGL( long objectPointer );
  private native void resize( long objectPointer, int width, int height );
  private native void simulate( long objectPointer, float dt );
  private native boolean render( long objectPointer );
  private native boolean onKeyDown( long objectPointer, int keyCode );
  private native boolean onKeyUp( long objectPointer, int keyCode );
  private native boolean onTouch( long objectPointer, int action, long time, float x, float y );
}
