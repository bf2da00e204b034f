/*
 * Common interface for a playable sound: setPropertyi takes the int keys below, setPropertyf takes
 * the float keys, and each returns a status code.
 */
package se.valranor.jni;

public interface SoundResource {
	// Int properties
	public static final int PROP_LOOP = 0;
	public static final int PROP_OFFSET = 1;
	
	// Float properties
	public static final int PROP_GAIN = 2;
	public static final int PROP_PITCH = 3;

	public int setPropertyi(int name, int value);
	public int setPropertyf(int name, float value);
	public int play();
	public int stop();
	public SoundResource cloneSound();
}
