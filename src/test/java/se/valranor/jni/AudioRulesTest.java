package se.valranor.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {
  /** A WAV file: RIFF header, fmt chunk, an optional LIST chunk, and a data chunk of 1..8. */
  private static InputStream wav(int format, int channels, int rate, int bits, int dataSize, boolean list) {
    ByteBuffer b = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFFsizeWAVEfmt ".getBytes()).putInt(16).putShort((short) format).putShort((short) channels)
        .putInt(rate).putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
    if (list) {
      b.put("LIST".getBytes()).putInt(6).put("abcdef".getBytes());
    }
    b.put("data".getBytes()).putInt(dataSize).put(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
    return new ByteArrayInputStream(Arrays.copyOf(b.array(), b.position()));
  }

  @Test
  public void headerTakes16BitPcmAndSkipsOtherChunks() throws Exception {
    for (boolean list : new boolean[] { false, true }) {
      InputStream in = wav(1, 2, 44100, 16, 8, list);
      AudioTrackResource.WaveInfo info = AudioTrackResource.readHeader(in);
      assertEquals(44100, info.getSampleRate());
      assertEquals(8, info.getDataSize());
      assertEquals(4, info.getFrameSize());
      assertEquals(2, info.getFrameCnt());
      assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, AudioTrackResource.readWavPcm(info, in));
    }
  }

  @Test
  public void headerRejectsWhatCannotBePlayed() throws Exception {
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
    SoundResource first = AudioResource.loadObject("engine/effect.wav");
    SoundResource second = AudioResource.loadObject("engine/effect.wav");
    assertNotSame(first, second);
    assertSame(ReflectionHelpers.getField(first, "buffer"), ReflectionHelpers.getField(second, "buffer"));
    assertEquals(2, AudioResource.load("engine/effect.wav"));
    assertNull(AudioResource.loadObject("engine/scene.txt"));
    assertEquals(2, AudioResource.load("engine/scene.txt"));
  }

  @Test
  public void resourceReaderReusesTheSizedStreamOnly() throws Exception {
    ResourceReader reader = new ResourceReader(RuntimeEnvironment.getApplication());
    long size = reader.getResourceSize("engine/scene.txt");
    InputStream sized = ReflectionHelpers.getField(reader, "lastFileStream");
    ByteBuffer other = ByteBuffer.allocate(4096);
    reader.loadResource("about/about.html", other);
    assertEquals(size, sized.available());
    assertEquals(new String(RuntimeEnvironment.getApplication().getAssets().open("about/about.html").readAllBytes()),
        new String(other.array(), 0, other.position()));

    ByteBuffer scene = ByteBuffer.allocateDirect((int) size);
    reader.loadResource("engine/scene.txt", scene);
    assertEquals(0, sized.available());
    assertEquals(size, scene.position());

    assertEquals(-1, reader.getResourceSize("engine/missing.txt"));
    ByteBuffer missing = ByteBuffer.allocate(8);
    reader.loadResource("engine/missing.txt", missing);
    assertEquals(0, missing.position());
  }
}
