/*
 * Plays asset sounds through one SoundPool shared by every instance, so setup must run first to
 * create the pool and store the asset manager before any constructor loads an asset into it. Loop,
 * gain and pitch are stored per instance and passed to play, and play stops this instance's
 * previous stream first, so each instance has at most one stream.
 */
package se.valranor.jni;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;

public class SoundPoolResource implements SoundResource {
	public static int setup(Context context) {
		int result = 0;
		mAssMan = context.getAssets();
		// Up to MAX_SOUNDS (32) streams can play at once, counted across all instances.
		mSoundPool = new SoundPool(MAX_SOUNDS, AudioManager.STREAM_MUSIC, 0);
		return result;
	}
	
	public SoundPoolResource(String path) throws IOException {
		AssetFileDescriptor fd = mAssMan.openFd(path);
		mSoundId = mSoundPool.load(fd, 1);
		fd.close();
		mPath = path;
	}
	
	public int setPropertyi(int name, int value) {
		int result = 0;
		switch (name) {
		case PROP_LOOP:
			if (value == 1) {
				// SoundPool treats -1 as endless looping; values other than 0 and 1 leave the
				// setting unchanged.
				mLoop = -1;
			} else if (value == 0) {
				mLoop = 0;
			}
			break;
		}
		return result;
	}
	
	public int setPropertyf(int name, float value) {
		int result = 0;
		switch (name) {
		case PROP_GAIN:
			mGain = value;
			// The value is also stored so the next play uses it, since mStreamId refers only to
			// the current stream.
			mSoundPool.setVolume(mStreamId, value, value);
			break;
		case PROP_PITCH:
			mPitch = value;
			mSoundPool.setRate(mStreamId, value);
			break;
		}
		return result;
	}
	
	public int play() {
		int result = 0;
		if (mStreamId != 0) {
			stop();
		}
		mStreamId = mSoundPool.play(mSoundId, mGain, mGain, 1, mLoop, mPitch);
		// SoundPool.play returns 0 when it cannot start a stream, and the caller then gets 1.
		if (mStreamId == 0) {
			result = 1;
			Log.i("nena AudioResource::play", "Unable to start playback of <" + mPath + ">, SoundId " + mSoundId + ", StreamId " + mStreamId + ", mGain " + mGain + ", mLoop " + mLoop + ", mPitch " + mPitch);
		}
		return result;
	}
	
	public int stop() {
		mSoundPool.stop(mStreamId);
		return 0;
	}
	
	public SoundResource cloneSound() {
		return null;
	}
	
	private static final int MAX_SOUNDS = 32;
	private static AssetManager mAssMan = null;
	private static SoundPool mSoundPool = null;
	public int mId;
	private int mSoundId, mLoop = 0, mStreamId = 0;
	/**
	 * Gain starts at 0, so play is silent until PROP_GAIN is set; a pitch of 1.0 is the normal
	 * rate.
	 */
	private float mGain = 0.0f, mPitch = 1.0f;

	private String mPath;
}
