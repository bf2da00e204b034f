package se.valranor.jni;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ResourceReader implements ResourceCallback {
	private AssetManager	assets;
	private String			lastFileName;
    private InputStream		lastFileStream;
	/**
	 * Opens the asset and keeps the stream so a following loadResource for the same path reuses
	 * it. Returns -1 if the asset cannot be opened. The size comes from available().
	 */
	public long getResourceSize(String path) {
		long size = -1;
		try {
            lastFileStream = assets.open(path);
            lastFileName = path;
			size = lastFileStream.available();
		} catch (IOException e) {
		}
		return size;
	}
	
	public ResourceReader(Context context) {
		this.assets = context.getAssets();
	}
	
	public void loadResource(String path, ByteBuffer out) {
		try {
            InputStream is;
			// Reuses the stream only when the path matches the one last sized. Any other path
			// opens a fresh stream.
			if (path.equals(lastFileName)) {
                is = lastFileStream;
            } else {
                is = assets.open(path);
            }
			byte[] b = new byte[is.available()];
			is.read(b);
			out.put(b);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public AudioResource loadAudioResource(String path) {
		return null;
	}
}
