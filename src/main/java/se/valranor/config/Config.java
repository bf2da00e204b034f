package se.valranor.config;

/**
 * Program-wide build switches held as plain mutable statics, so any code can change them at run
 * time.
 */
public class Config
{
	static public boolean LOG = false; // Log or not
	static public boolean RELEASE = true; // Is this a release build or not
}
