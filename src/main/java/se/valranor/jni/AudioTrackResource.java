/*
 * Plays 16-bit PCM wav assets through static AudioTracks, giving each play call its own track and
 * thread. A Buffer reads and checks the header and PCM bytes once. cloneSound hands the same
 * Buffer and idle pool to a new instance, so every clone of one path draws tracks from one pool
 * while keeping its own gain, rate and looping. play takes a pooled track or builds one, then an
 * AudioRunnable writes or reloads the data and plays it, and cleanup moves finished tracks back to
 * the pool or releases them. A shared count of live tracks and a weak set of all instances let
 * play release spare tracks across sounds.
 */
package se.valranor.jni;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioTrackResource implements SoundResource
{
  /**
   * Decodes the whole asset before any play. setup must have set the asset manager, and a header
   * that fails a check throws DecoderException.
   */
  public AudioTrackResource( String path ) throws DecoderException, IOException
  {
    init( new Buffer( path ), new Vector<SynchedAudioTrack>() );
  }
  public AudioTrackResource( Buffer buf, Vector<SynchedAudioTrack> idlePool )
  {
    init( buf, idlePool );
  }

  private synchronized void init( Buffer buf, Vector<SynchedAudioTrack> idlePool )
  {
    buffer = buf;
    mSynchedTracks = new Vector<SynchedAudioTrack>();
    mIdleTrackPool = idlePool;
    mIsLooping = false;
    mGain = 1.0f;
    // Playback starts at the file's own rate, and setPitch scales from that same base.
    mPlaybackRate = this.buffer.waveInfo.getSampleRate();
    mATRs.add( this );
  }

  @Override
  public int setPropertyi( int key, int val )
  {
    // As in MusicResource, only the value 1 turns looping on.
    switch( key )
    {
      case PROP_LOOP:
        setLooping( val );
        break;
    }
    return 0;
  }
  @Override
  public int setPropertyf( int key, float val )
  {
    // The start offset has no effect here. Unknown keys are ignored.
    switch( key )
    {
      case PROP_OFFSET:
        setStartOffset( val );
        break;
      case PROP_GAIN:
        setGain( val );
        break;
      case PROP_PITCH:
        setPitch( val );
        break;
    }
    return 0;
  }

  private void setLooping( int val )
  {
    mIsLooping = val == 1;
  }

  private void setStartOffset( float offset )
  {
  }
  private synchronized void setPitch( float val )
  {
    // Scales the file rate and truncates, e.g. 22050 Hz at 1.5 gives 33075. Tracks already playing
    // change at once, and later plays read mPlaybackRate.
    int rate = (int)(this.buffer.waveInfo.getSampleRate() * val);
    mPlaybackRate = rate;
    Iterator<SynchedAudioTrack> itr = mSynchedTracks.iterator();
    while( itr.hasNext() )
    {
      SynchedAudioTrack sat = itr.next();
      if( sat != null )
      {
        if( sat.mTrack != null )
          sat.mTrack.setPlaybackRate( rate );
      }
    }
  }
  private synchronized void setGain( float val )
  {
    // Stored so that tracks started later get the same volume, which is applied equally to both
    // channels.
    mGain = val;
    Iterator<SynchedAudioTrack> itr = mSynchedTracks.iterator();
    while( itr.hasNext() )
    {
      SynchedAudioTrack sat = itr.next();
      if( sat != null )
      {
        if( sat.mTrack != null )
          sat.mTrack.setStereoVolume( mGain, mGain );
      }
    }
  }

  private synchronized void cleanup()
  {
    cleanup( 0 );
  }

  /**
   * A new track gets the raw bytes to write on its first prepare. A pooled track already holds
   * them and only reloads.
   */
  synchronized SynchedAudioTrack getTrack()
  {
    SynchedAudioTrack track;
    if( mIdleTrackPool.isEmpty() )
      track = new SynchedAudioTrack( this, this.buffer.waveInfo, this.buffer.rawDat );
    else
    {
      track = mIdleTrackPool.elementAt( 0 );
      mIdleTrackPool.remove( 0 );
    }
    return track;
  }

  synchronized void returnTrack( SynchedAudioTrack track )
  {
    // Makes this resource the track's owner, and the track's next play reads this owner's gain,
    // rate and looping.
    track.reset( this );
    mIdleTrackPool.add( track );
  }

  /**
   * At level 0 a finished track goes back to the idle pool, unless it failed, in which case it is
   * released. At any higher level every finished track is released and the idle pool is emptied
   * too. Tracks still playing are kept at both levels.
   */
  private synchronized void cleanup( int level )
  {
    int failed=0;
    int returned=0;
    int invalid=0;
    Iterator<SynchedAudioTrack> itr = mSynchedTracks.iterator();
    while( itr.hasNext() )
    {
      SynchedAudioTrack sat = itr.next();
      if( sat != null )
      {
        if( sat.done() )
        {
          if( sat.failed() || level > 0 )
          {
            sat.release();
            ++failed;
          }
          else
          {
            returnTrack( sat );
            ++returned;
          }
          // Removing through the iterator keeps the walk valid while finished tracks leave the
          // list.
          itr.remove();
        }
      }
      else
      {
        ++invalid;
      }
    }
    if( level > 0 )
    {
      itr = mIdleTrackPool.iterator();
      while( itr.hasNext() )
      {
        SynchedAudioTrack sat = itr.next();
        sat.release();
        itr.remove();
      }
    }
  }

  public void printStackTraceToLog( String info, Exception e )
  {
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    String exceptionAsString = sw.toString();
    Log.i("nena "+info,"Stack: "+exceptionAsString);
  }

  @Override
  public synchronized int play()
  {
		// Above 16 live tracks, each instance in turn releases its finished and idle tracks,
		// stopping once fewer than 4 remain. For example, at 17 live tracks the walk goes on until
		// releases bring the count to 3 or every instance has been cleaned.
		if( SynchedAudioTrack.mTrackCnt.get() > MAX_SIMULTANEOUS_AUDIOTRACKS )
    {
      Iterator<AudioTrackResource> itr = mATRs.iterator();
      while( itr.hasNext() )
      {
        AudioTrackResource atr = itr.next();
        atr.cleanup(1);
        if( SynchedAudioTrack.mTrackCnt.get() < REC_SIMULTANEOUS_AUDIOTRACKS )
          break;
      }
    }
    SynchedAudioTrack strack = this.getTrack();
    if( strack.mTrack == null )
      return 1;
    mSynchedTracks.add( strack );
    // Each play gets its own thread, because a one-shot blocks in SynchedAudioTrack.play while it
    // polls the playhead.
    new Thread( new AudioRunnable( strack ) ).start();
    return 0;
  }
  @Override
  public synchronized int stop()
  {
    Iterator<SynchedAudioTrack> itr = mSynchedTracks.iterator();
    while( itr.hasNext() )
    {
      SynchedAudioTrack sat = itr.next();
      if( sat != null )
        sat.stop();
    }
    // Stopped tracks are now done, so level 0 returns those that did not fail to the idle pool.
    cleanup();
    return 0;
  }

  @Override
  protected void finalize() throws Throwable
  {
    try
    {
      stop();
      cleanup();
    }
    catch( Exception e ) { }
    finally
    {
      super.finalize();
    }
  }
  
  @Override
  public AudioTrackResource cloneSound()
  {
  	// Shares the decoded buffer and idle pool with this instance, so repeated loads of one wav do
  	// not decode again.
  	return new AudioTrackResource( buffer, mIdleTrackPool );
  }
  public void printStats()
  {
  }

	private static void checkFormat(boolean value, String info) throws DecoderException
  {
    if( !value )
      throw new DecoderException(info);
  }

	/**
	 * Reads into an array sized by the header until it is full or the stream ends. Any bytes the
	 * stream does not deliver stay zero.
	 */
	public static byte[] readWavPcm(WaveInfo info, InputStream stream) throws IOException
  {
    byte[] buffer = new byte[ info.getDataSize() ];
    readFully(stream, buffer, 0, buffer.length);
    return buffer;
  }

  /**
   * A stream may deliver fewer bytes than asked in one read, so this reads until len bytes are in
   * or the stream ends.
   */
  private static void readFully(InputStream stream, byte[] b, int off, int len) throws IOException
  {
    int n;
    while( len > 0 && (n = stream.read(b, off, len)) > 0 )
    {
      off += n;
      len -= n;
    }
  }
  public static WaveInfo readHeader(InputStream wavStream) throws IOException,DecoderException
	{
    // The 44 bytes cover the canonical WAV header: the RIFF and fmt fields up to offset 36, then
    // the id and size of the next chunk.
    final int HEADER_SIZE = 44;

    ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    readFully(wavStream, buffer.array(), buffer.arrayOffset(), buffer.capacity());
    buffer.rewind();
    // Offset 20 is the format field, and only 1, plain PCM, passes.
    buffer.position(buffer.position() + 20);

    int format = buffer.getShort();
    checkFormat(format == 1, "Unsupported encoding: " + format);
    int channels = buffer.getShort();
    checkFormat(channels == 1 || channels == 2, "Unsupported channels: " + channels);
    int rate = buffer.getInt();
    checkFormat(rate <= 48000 && rate >= 11025, "Unsupported rate: " + rate);

    // Skips byte rate and block align to reach bits per sample.
    buffer.position( buffer.position() + 6 );
    int bits = buffer.getShort();
    checkFormat(bits == 16, "Unsupported bits: " + bits);

    // skip chunks until the "data" chunk
    while(buffer.getInt() != 0x61746164)
    {
      // Skipping the chunk body works because the header read has already consumed this chunk's id
      // and size. The next 8 bytes go to the start of the buffer and are compared again.
      int size = buffer.getInt();
      wavStream.skip(size);

      buffer.rewind();
      readFully(wavStream, buffer.array(), buffer.arrayOffset(), 8);
      buffer.rewind();
    }

    // After the loop the position sits just past the data id, so this is the data size, which
    // sizes the PCM array.
    int dataSize = buffer.getInt();
    checkFormat(dataSize > 0, "wrong datasize: " + dataSize);

    // Bytes per sample come from bits, so after the 16-bit check this is always 2.
    return new WaveInfo(rate, channels, dataSize, bits / 8);
  }

  public static class Buffer
  {
    String path;
    WaveInfo waveInfo;
    byte[] rawDat;
    public Buffer( String p ) throws DecoderException, IOException
    {
      this.path = p;
      InputStream is = mAssMan.open( this.path );
      try
      {
        this.waveInfo = AudioTrackResource.readHeader( is );
        this.rawDat = AudioTrackResource.readWavPcm( this.waveInfo, is );
      }
      finally
      {
        is.close();
      }
    }
  }

  public static class WaveInfo
  {
    public WaveInfo( int aRate, int aChannels, int aDataSize, int aSmplSize )
    {
      this.mRate = aRate;
      this.mChannels = aChannels;
      this.mDataSize = aDataSize;
      this.mSmplSize = aSmplSize;
      // Frame size and count follow from the header. For example, 16-bit stereo gives 4-byte
      // frames, so 176400 data bytes hold 44100 frames. The count bounds the loop points and the
      // playhead poll.
      this.mFrmSize = mSmplSize * aChannels;
      this.mFrmCnt = mDataSize / mFrmSize;
    }
    public int getFrameSize() { return mFrmSize; }
    public int getFrameCnt() { return mFrmCnt; }

    public int getDataSize()
    {
      return mDataSize;
    }

    public int getSampleRate()
    {
      return mRate;
    }

    public int getChannelConfig()
    {
      // Channel counts other than 1 and 2 fail the header check, so readHeader never yields a
      // WaveInfo that reaches -1.
      return mChannels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO
          : mChannels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : -1;
    }

    public int getEncoding()
    {
      return AudioFormat.ENCODING_PCM_16BIT;
    }

    private int mRate;
    private int mChannels;
    private int mDataSize;
    private int mSmplSize;
    private int mFrmSize;
    private int mFrmCnt;
  }

  public static class DecoderException extends Exception
  {
    public DecoderException(String message) { super(message); }
  }

  class AudioRunnable implements Runnable
  {
    SynchedAudioTrack mSTrack;

    public AudioRunnable() { }
     
    public AudioRunnable( SynchedAudioTrack strack )
    {
      this.mSTrack = strack;
    }
    @Override
    public void run()
    {
      try
      {
        // prepare also returns 0 when writing threw and the exception was only logged.
        if( mSTrack.prepare() == 0 )
        {
          mSTrack.mUsedCnt += 1;
          mSTrack.play();
        }
      }
      catch( Exception e ) { }
      // A failed track is done, so cleanup releases it rather than returning it to the pool.
      if( mSTrack.failed() )
        cleanup();
    }
  }

  static class SynchedAudioTrack
  {
    SynchedAudioTrack( AudioTrackResource atr, WaveInfo info, byte[] buf )
    {
      owner=atr;
      mDone = false;
      mFailed = false;
      mInfo = info;
      mBuf = buf;
      mUsedCnt = 0;
      // MODE_STATIC with the whole data as buffer size lets the track hold the sound once and
      // replay it through reloadStaticData.
      mTrack = new AudioTrack( AudioManager.STREAM_MUSIC, info.getSampleRate(), info.getChannelConfig(),
        info.getEncoding(), buf.length, AudioTrack.MODE_STATIC );
      // Every constructed track counts toward the global limit until release takes it off.
      mTrackCnt.incrementAndGet();
    }
    public boolean failed()
    {
      return mFailed;
    }

    void reset( AudioTrackResource atr )
    {
      owner = atr;
      if( !mDone )
      {
        mTrack.stop();
        mDone = false;
      }
    }
    public int prepare()
    {
      mDone=false;
      if( mBuf != null )
      {
        try
        {
          // A static track takes the full data in one write. A short count marks the track failed
          // and done, so cleanup releases it.
          int wb = mTrack.write( mBuf, 0, mInfo.getDataSize() );
          // Cleared so that later prepares of this pooled track reload rather than write again.
          mBuf = null;
          if( wb != mInfo.getDataSize() )
          {
            mDone = true;
            mFailed=true;
            return 1;
          }
        }
        catch( Exception e )
        {
          Log.i( "nena/audio","ATR::SAT::prepare "+owner.buffer.path+", mTrack "+mTrack+", mBuf"+mBuf+", mInfo "+mInfo+", Exception "+e.toString() );
        }
      }
      else
      {
        // A nonzero result marks the track failed and done.
        int r = mTrack.reloadStaticData();
        if( r != 0 )
        {
          mDone = true;
          mFailed=true;
          return 1;
        }
      }
      return 0;
    }
    public int play()
    {
      try
      {
        // A pooled track keeps its loop points, so a one-shot clears them with a count of 0.
        mTrack.setLoopPoints( 0, mInfo.mFrmCnt, owner.mIsLooping ? -1 : 0 );
        mTrack.setStereoVolume( owner.mGain, owner.mGain );
        mTrack.setPlaybackRate( owner.mPlaybackRate );
        mTrack.play();
        // A looping track returns at once and plays until stop; only a one-shot waits here.
        if( !owner.mIsLooping )
        {
          // A one-shot polls every 100 ms until the head reaches the last frame, then stops and
          // hands itself back through cleanup. A stop from outside, which rewinds the head and
          // has handed the track back already, ends the poll.
          while( !done() && mTrack.getPlaybackHeadPosition() < mInfo.getFrameCnt() )
          {
            Thread.sleep(100);
          }
          if( !done() )
          {
            stop();
            owner.cleanup();
          }
        }
        return 0;
      }
      catch( Exception e ) { }
      // Any exception, such as an interrupt of the sleep, makes play return 1.
      return 1;
    }
    /**
     * Only a track that has not failed is stopped. Every track is released and taken off
     * mTrackCnt, and mTrack is cleared, so a second call does nothing.
     */
    public void release()
    {
      if( mTrack != null )
      {
        if( !mFailed )
          stop();
        mTrack.release();
        mTrackCnt.decrementAndGet();
        mTrack = null;
      }
    }
    public synchronized int stop()
    {
      if( mTrack != null )
      {
        // A failed track is left as it is, because prepare has already marked it done.
        if( !mFailed )
        {
          if( mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING )
            mTrack.stop();
          // Setting done ends the poll loop in play and lets cleanup collect the track.
          mDone = true;
        }
      }
      return 0;
    }
    @Override
    public void finalize() throws Throwable
    {
      if( mTrack != null )
        release();
      super.finalize();
    }
    public synchronized boolean done() { return mDone; }

    AudioTrackResource owner;
    boolean mDone;
    boolean mFailed;
    WaveInfo mInfo;
    byte[] mBuf;
    public int mUsedCnt;

    AudioTrack mTrack;
    /**
     * Shared by every resource and every play thread, hence atomic.
     */
    public static final AtomicInteger mTrackCnt = new AtomicInteger();
  }

  public static int setup( Context ctx )
  {
    // Must run before any Buffer is built, because Buffer opens assets through this manager.
    mAssMan = ctx.getAssets();
    return 0;
  }

  private Buffer buffer;
  private Vector<SynchedAudioTrack> mSynchedTracks;
  /**
   * Shared with clones. Tracks here already hold written data and wait to be reused.
   */
  private Vector<SynchedAudioTrack> mIdleTrackPool;
  private boolean mIsLooping;
  private float mGain;
  private int mPlaybackRate;

  static private AssetManager mAssMan = null;

  // somehow we can end up with a lot of audiotracks in the device, we need to limit this
  private final static int MAX_SIMULTANEOUS_AUDIOTRACKS = 16;
	// cleanup stops once the track count falls below this
	private final static int REC_SIMULTANEOUS_AUDIOTRACKS = 4;
  /**
   * Holds every live instance, weakly, so play can reclaim tracks from sounds other than its own
   * while dropped sounds can still be collected.
   */
  private static Set<AudioTrackResource> mATRs =
    Collections.synchronizedSet( Collections.newSetFromMap( new WeakHashMap<AudioTrackResource,Boolean>() ) );
}
