/*
 * Wraps one native benchmark engine instance: the static create builds it with a resource reader
 * and a result callback, and each Java method passes the stored instance pointer to its native
 * counterpart.
 */
package se.valranor.nenamark1;

import se.valranor.jni.NativeLib;
import se.valranor.jni.ResourceReader;

public class NenaMarkLib extends NativeLib {
  public NenaMarkLib(int nativeInstancePointer) {
    super(nativeInstancePointer);
  }

  public void sendCommand(String command) {
    sendCommand(getNativeInstancePointer(), command);
  }

  public void updateOrientationTarget(float yaw) {
    updateOrientationTarget(getNativeInstancePointer(), yaw);
  }

  private native void sendCommand(long nativeInstancePointer, String command);
  private native void updateOrientationTarget(long nativeInstancePointer, float yaw);

  public static native NenaMarkLib create(ResourceReader resourceReader, Callback callback);

  /**
   * Implemented by the caller to receive a finished run's score, its alternating key and value
   * strings, and the timing and count arrays.
   */
  public interface Callback {
    public void onFinished(float score,
        String []extraInfo,
        int []frames,
        long []walltimes,
        long []rendertimes,
        long []cputimes,
        int []cube,
        int []reflection, 
        int []shadow,
        int []normal, 
        int []meta);
  }
}
