package se.valranor.jni;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ResourceReader implements ResourceCallback {
	private AssetManager	assets;
	private String			lastFileName;
    private InputStream		lastFileStream;
	/**
	 * Opens the asset and keeps the stream so a following loadResource for the same path reuses
	 * it. Returns -1 if the asset cannot be opened. The size comes from available(). A stream kept
	 * from an earlier call is closed first.
	 */
	public long getResourceSize(String path) {
		long size = -1;
		try {
            if (lastFileStream != null)
                lastFileStream.close();
            lastFileName = null;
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
			// Reuses the stream only when the path matches the one last sized, and only once. Any
			// other path opens a fresh stream. Either is closed once read.
			if (path.equals(lastFileName)) {
                is = lastFileStream;
                lastFileName = null;
            } else {
                is = assets.open(path);
            }
			byte[] b = new byte[is.available()];
			// One read may give less than asked, so this reads until b is full.
			new DataInputStream(is).readFully(b);
			out.put(b);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public AudioResource loadAudioResource(String path) {
		return null;
	}
}
