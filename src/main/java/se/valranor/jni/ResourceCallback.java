/*
 * Both calls take the same path string, so the size returned first can be used to allocate the
 * buffer the second call fills.
 */
package se.valranor.jni;

import java.nio.ByteBuffer;

/**
 * How the native engine reads the app's assets: the size first, then the bytes into its buffer.
 */
public interface ResourceCallback {
	public long getResourceSize(String path);
	public void loadResource(String path, ByteBuffer out);
}
