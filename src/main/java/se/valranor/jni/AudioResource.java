/*
 * Keeps a process-wide table of sounds addressed by integer handles, which are indices into
 * mResVec. setup must run first, because it creates the table and hands the context to the three
 * resource kinds. load turns an asset path into a handle through loadObject, which picks a
 * resource kind by file suffix and reuses an earlier sound of the same path through cloneSound.
 * play, stop and the property setters look the handle up and skip empty slots. releaseResources
 * empties the table, so handles issued before it no longer index anything.
 */
package se.valranor.jni;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class AudioResource
{
	private static Vector<SoundResource> mResVec;
	/**
	 * Maps each path to the slot of its most recently loaded sound; a later load of the same path
	 * overwrites the entry.
	 */
	private static Map<String,Integer> mIndexMap;
	
	public static void printStats()
	{
		for( SoundResource sr : mResVec )
		{
			if( sr instanceof AudioTrackResource )
			{
				AudioTrackResource atr = (AudioTrackResource)sr;
				atr.printStats();
			}
		}
	}
	
	public static SoundResource loadObject( String path )
	{
		try
		{
			SoundResource sr = null;
			Integer index = mIndexMap.get( path );
			if( index != null )
			{
				// MusicResource.cloneSound returns null, so a second load of an mp3 falls through
				// and opens a new player. A wav clone shares the decoded buffer instead.
				sr = mResVec.elementAt( index ).cloneSound();
			}
			if( sr == null )
			{
				int dot = path.lastIndexOf( "." );
				String suf = path.substring( dot+1 );
				if( suf.equals( "mp3" ) )
					sr = new MusicResource( path );
				else if( suf.equals( "wav" ) )
				{
					try
					{
						sr = new AudioTrackResource( path );
					}
					catch( Exception e )
					{
						 Log.e( "nena/audio","Failed to create buffer for "+path+": "+e );
					}
				}
				else
					return null;
			}
			// Every sound reaching this point gets a new slot, including a wav whose buffer failed
			// and left sr null.
			index = mResVec.size();
			mResVec.add( sr );
			mIndexMap.put( path, index );
			return sr;
		}
		catch( Exception e )
		{
			Log.e( "nena/audio","Unable to load "+path+" ("+e.toString()+")" );
		}
		return null;
	}
	
	public static void releaseResources()
	{
		Log.i( "nena","AudioResource::releaseResources()" );
		mResVec.removeAllElements();
		mIndexMap.clear();
	}
	
	/**
	 * A path that gives no sound still gets its own slot, left null, so the handle never names
	 * another sound.
	 */
	public static int load( String path )
	{
		int index = mResVec.size();
		if( AudioResource.loadObject( path ) == null && mResVec.size() == index )
			mResVec.add( null );
		return index;
	}
	
	public static int play( int aId )
	{
		SoundResource ar = mResVec.elementAt( aId );
		if( ar != null )
			ar.play();
		return 0;
	}
	
	public static int stop( int aId )
	{
		SoundResource ar = mResVec.elementAt( aId );
		if( ar != null )
			ar.stop();
		return 0;
	}
	
	public static int setPropertyi( int aId, int aProperty, int aValue )
	{
		SoundResource ar = mResVec.elementAt( aId );
		if( ar != null )
			ar.setPropertyi( aProperty, aValue );
		return 0;
	}
	
	public static int setPropertyf( int aId, int aProperty, float aValue )
	{
		SoundResource ar = mResVec.elementAt( aId );
		if( ar != null )
			ar.setPropertyf( aProperty, aValue );
		return 0;
	}

	public static int setup( Context ctx )
	{
		mResVec = new Vector<SoundResource>();
		mIndexMap = new HashMap<String,Integer>();
		SoundPoolResource.setup( ctx );
		MusicResource.setup( ctx );
		AudioTrackResource.setup( ctx );
		return 0;
	}
}
