/*
 * Robolectric tests of the audio and asset-reading code. They cover WAV header parsing across
 * short reads and rejected formats, and the sound registry's handles and shared buffers. They also
 * cover looping versus one-shot playback on a shadowed AudioTrack, the release of a track whose
 * write fails, and collection of a dropped sound. The last test checks that ResourceReader reuses
 * the stream opened by getResourceSize. wav builds each file in memory, and DeviceTrack changes
 * device behaviour through static fields, which the tests set before use.
 */
package se.valranor.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioTrack;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {
  /** A WAV file: RIFF header, fmt chunk, an optional LIST chunk, and a data chunk of 1..8. */
  private static InputStream wav(int format, int channels, int rate, int bits, int dataSize, boolean list) {
    // 80 bytes holds the largest file built here: 36 bytes of RIFF and fmt, 14 of LIST, and 16 of
    // data header and samples, 66 in all; the copy trims the array to what was written.
    ByteBuffer b = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
    // Byte rate and block align follow from the other fields, e.g. 44100 × 2 × 16 / 8 = 176400 and
    // 2 × 16 / 8 = 4, the frame size the first test expects.
    b.put("RIFFsizeWAVEfmt ".getBytes()).putInt(16).putShort((short) format).putShort((short) channels)
        .putInt(rate).putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
    if (list) {
      b.put("LIST".getBytes()).putInt(6).put("abcdef".getBytes());
    }
    // dataSize is written as given while exactly eight sample bytes follow, so a header can claim
    // 0 bytes, as one rejection case does.
    b.put("data".getBytes()).putInt(dataSize).put(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
    return new ByteArrayInputStream(Arrays.copyOf(b.array(), b.position()));
  }

  /** A static track as a device plays it: the head stays at the start until the end, and the
   *  loop count set last can be read; writes can be made to fail. */
  @Implements(AudioTrack.class)
  public static class DeviceTrack extends ShadowAudioTrack {
    /**
     * Robolectric makes one shadow per AudioTrack, so the fields are static to reach every track,
     * and volatile because playback threads write them while the test thread polls.
     */
    static volatile int loopCount;
    static volatile boolean failWrites;

    @Implementation
    protected int setLoopPoints(int start, int end, int count) {
      loopCount = count;
      return 0;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
      // The head never moves, so playback never reports reaching the end, and a one-shot keeps
      // waiting until it is stopped.
      return 0;
    }

    @Override
    @Implementation
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
      // Reporting 0 bytes written makes every write fail while failWrites is set.
      return failWrites ? 0 : super.native_write_byte(data, offset, size, format, blocking);
    }
  }

  private static void waitUntil(BooleanSupplier done) throws InterruptedException {
    // Polls up to 100 times, 20 ms apart, about two seconds, then asserts once more so a condition
    // met on the last sleep still passes.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  /**
   * True while any thread is inside a method named play of a class whose name ends in
   * SynchedAudioTrack, the sign that a one-shot is still playing.
   */
  private static boolean oneShotPolling() {
    return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
        .anyMatch(f -> f.getClassName().endsWith("SynchedAudioTrack") && f.getMethodName().equals("play"));
  }

  @Test
  public void headerTakes16BitPcmAndSkipsOtherChunks() throws Exception {
    for (boolean list : new boolean[] { false, true }) {
      // A stream that gives at most 3 bytes a read, as a compressed asset may.
      InputStream in = new FilterInputStream(wav(1, 2, 44100, 16, 8, list)) {
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
          // Capping each read at 3 bytes splits the 4-byte header fields across reads, so
          // readHeader must keep reading until it has each whole field.
          return super.read(b, off, Math.min(len, 3));
        }
      };
      AudioTrackResource.WaveInfo info = AudioTrackResource.readHeader(in);
      assertEquals(44100, info.getSampleRate());
      assertEquals(8, info.getDataSize());
      // Frame size is 2 channels × 2 bytes = 4, so 8 data bytes make 2 frames.
      assertEquals(4, info.getFrameSize());
      assertEquals(2, info.getFrameCnt());
      assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, AudioTrackResource.readWavPcm(info, in));
    }
  }

  @Test
  public void headerRejectsWhatCannotBePlayed() throws Exception {
    // Each case changes one field of an accepted header, and the exception message must match
    // exactly; the rates cover one below and one above the accepted range.
    Object[][] cases = {
      { wav(3, 2, 44100, 16, 8, false), "Unsupported encoding: 3" },
      { wav(1, 3, 44100, 16, 8, false), "Unsupported channels: 3" },
      { wav(1, 1, 8000, 16, 8, false), "Unsupported rate: 8000" },
      { wav(1, 1, 96000, 16, 8, false), "Unsupported rate: 96000" },
      { wav(1, 1, 22050, 8, 8, false), "Unsupported bits: 8" },
      { wav(1, 1, 22050, 16, 0, false), "wrong datasize: 0" },
    };
    for (Object[] c : cases) {
      try {
        AudioTrackResource.readHeader((InputStream) c[0]);
        fail(c[1].toString());
      } catch (AudioTrackResource.DecoderException e) {
        assertEquals(c[1], e.getMessage());
      }
    }
  }

  @Test
  public void registryClonesARepeatedWavAndSkipsUnknownSuffixes() {
    AudioResource.setup(RuntimeEnvironment.getApplication());
    // A path without a known sound suffix gives handle 0, and play on handle 0 returns 0 as well.
    assertEquals(0, AudioResource.load("engine/scene.txt"));
    assertEquals(0, AudioResource.play(0));
    SoundResource first = AudioResource.loadObject("engine/effect.wav");
    SoundResource second = AudioResource.loadObject("engine/effect.wav");
    assertNotSame(first, second);
    // Two loads of the same WAV are separate objects that share one decoded buffer.
    assertSame(ReflectionHelpers.getField(first, "buffer"), ReflectionHelpers.getField(second, "buffer"));
    assertEquals(3, AudioResource.load("engine/effect.wav"));
    assertNull(AudioResource.loadObject("engine/scene.txt"));
    // A path with no sound gets a handle of its own, not the last sound's.
    assertEquals(4, AudioResource.load("engine/scene.txt"));
    assertEquals(0, AudioResource.stop(4));
  }

  @Test
  @Config(shadows = DeviceTrack.class)
  public void aOneShotOnAPooledLoopingTrackPlaysOnceAndStopEndsIt() throws Exception {
    AudioResource.setup(RuntimeEnvironment.getApplication());
    int sound = AudioResource.load("engine/effect.wav");
    // The test presets loopCount to 1 so the wait below passes only once playback has set it to
    // -1, AudioTrack's value for looping without end.
    AudioResource.setPropertyi(sound, SoundResource.PROP_LOOP, 1);
    DeviceTrack.loopCount = 1;
    AudioResource.play(sound);
    waitUntil(() -> DeviceTrack.loopCount == -1);
    AudioResource.stop(sound);
    // After the stop, the same pooled track must be switched to a loop count of 0, and then a
    // thread must sit in play until stop ends it.
    AudioResource.setPropertyi(sound, SoundResource.PROP_LOOP, 0);
    AudioResource.play(sound);
    waitUntil(() -> DeviceTrack.loopCount == 0);
    waitUntil(AudioRulesTest::oneShotPolling);
    AudioResource.stop(sound);
    // Stop must end the waiting thread, not merely leave it polling.
    waitUntil(() -> !oneShotPolling());
  }

  @Test
  @Config(shadows = DeviceTrack.class)
  public void aTrackThatFailsItsWriteIsReleased() throws Exception {
    AudioResource.setup(RuntimeEnvironment.getApplication());
    int sound = AudioResource.load("engine/effect.wav");
    // The count is read before playing; the wait passes once it is back at this value, i.e. the
    // track made for the failed write has been released.
    int tracks = AudioTrackResource.SynchedAudioTrack.mTrackCnt.get();
    DeviceTrack.failWrites = true;
    try {
      AudioResource.play(sound);
      waitUntil(() -> AudioTrackResource.SynchedAudioTrack.mTrackCnt.get() == tracks);
    } finally {
      DeviceTrack.failWrites = false;
    }
  }

  @Test
  public void aDroppedSoundCanBeCollected() throws Exception {
    AudioResource.setup(RuntimeEnvironment.getApplication());
    // The weak reference is the only one the test keeps, so the loop of up to 50 collections
    // passes only if nothing else keeps the new resource reachable.
    WeakReference<SoundResource> sound = new WeakReference<>(new AudioTrackResource("engine/effect.wav"));
    for (int i = 0; i < 50 && sound.get() != null; i++) {
      System.gc();
      Thread.sleep(20);
    }
    assertNull(sound.get());
  }

  @Test
  public void resourceReaderReusesTheSizedStreamOnly() throws Exception {
    ResourceReader reader = new ResourceReader(RuntimeEnvironment.getApplication());
    long size = reader.getResourceSize("engine/scene.txt");
    // getResourceSize leaves the stream it opened in lastFileStream.
    InputStream sized = ReflectionHelpers.getField(reader, "lastFileStream");
    ByteBuffer other = ByteBuffer.allocate(4096);
    reader.loadResource("about/about.html", other);
    // Loading a different path must leave that stream unread: it still has all of its size
    // available.
    assertEquals(size, sized.available());
    assertEquals(new String(RuntimeEnvironment.getApplication().getAssets().open("about/about.html").readAllBytes()),
        new String(other.array(), 0, other.position()));

    ByteBuffer scene = ByteBuffer.allocateDirect((int) size);
    // Loading the sized path reads that same stream and closes it, which the asset stream shows by
    // throwing from available.
    reader.loadResource("engine/scene.txt", scene);
    assertEquals(size, scene.position());
    assertThrows(IllegalStateException.class, sized::available);

    // A path with no asset gives a size of -1, and loadResource then writes nothing into the
    // buffer.
    assertEquals(-1, reader.getResourceSize("engine/missing.txt"));
    ByteBuffer missing = ByteBuffer.allocate(8);
    reader.loadResource("engine/missing.txt", missing);
    assertEquals(0, missing.position());
  }
}
