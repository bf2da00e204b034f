/*
 * A contract with no state or defaults: an implementer supplies all seven methods, and what each
 * boolean result means is left to the caller.
 */
package se.valranor.jni;

/**
 * What the GL view drives: context set-up, size, per-frame simulate and render, and input.
 */
public interface NativeApp {
  public void initializeGL();
  public void resize( int width, int height );
  public void simulate( float dt );
  public boolean render();
  public boolean onKeyDown( int keyCode );
  public boolean onKeyUp( int keyCode );
  public boolean onTouch( int action, long time, float x, float y );
}
