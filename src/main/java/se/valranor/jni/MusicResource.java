/*
 * Plays an mp3 asset through one MediaPlayer per resource, opened and prepared in the constructor.
 * Looping is applied at each play, and stop rewinds to the start. setup must run first to supply
 * the asset manager.
 */
package se.valranor.jni;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class MusicResource implements SoundResource
{
  private boolean mIsLooping = false;
  private MediaPlayer mPlayer = new MediaPlayer();
  static private AssetManager mAssMan = null;

  public MusicResource( String path ) throws IOException
  {
    mPlayer.reset();
    AssetFileDescriptor afd = mAssMan.openFd( path );
    try
    {
      mPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
    }
    catch( Exception e )
    {
      // The caller gets no resource, so the player is released here.
      mPlayer.release();
      throw e;
    }
    finally
    {
      afd.close();
    }
    // Preparing synchronously here lets play start the player at once.
    mPlayer.prepare();
  }

  public static void setup( Context ctx )
  {
    mAssMan = ctx.getAssets();
  }

  @Override
  public SoundResource cloneSound()
  {
    // Returning null makes AudioResource build a fresh player for each load of the same path.
    return null;
  }

  @Override
  public int setPropertyi( int property, int value )
  {
    switch( property )
    {
      case PROP_LOOP:
        mIsLooping = value == 1;
        break;
    }
    return 0;
  }

  @Override
  public int setPropertyf( int property, float value )
  {
    // Only gain applies. Offset and pitch are ignored.
    switch( property )
    {
      case PROP_GAIN:
        mPlayer.setVolume( value, value );
        break;
    }
    return 0;
  }

  @Override
  public int play()
  {
    mPlayer.setLooping( mIsLooping );
    mPlayer.start();
    return 0;
  }

  @Override
  public int stop()
  {
    if( mPlayer.isPlaying() )
    {
      // Pausing and seeking to 0 leaves the player prepared, so a later play restarts from the
      // beginning.
      mPlayer.pause();
      mPlayer.seekTo( 0 );
    }
    return 0;
  }
}
