/*
 * Robolectric tests of a benchmark run from start to end. A run shows the GL view, holds a wake
 * lock and plays music. The engine's result is stored two seconds after it finishes and then
 * offered in a submit dialog. Back or pause stops the render thread. Each test starts a run
 * through App.launch and App.run, and the After method turns ES 2.0 back on and pauses any run
 * still going, so no GLThread outlives its test.
 */
package se.valranor.nenamark1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import se.valranor.jni.NativeGlView;

@RunWith(RobolectricTestRunner.class)
public class RunTest {
  private ActivityController<NenaMark1> controller;

  private NenaMark1 start() throws Exception {
    controller = App.launch();
    App.run(controller.get());
    return controller.get();
  }

  @After
  public void stopRun() {
    EGLContext.setEs2Available(true);
    App.stop();
  }

  private static MediaPlayer music(NenaMark1 a) {
    // The player is read reflectively; it is null until the app creates it, and stays null with
    // sound off.
    return ReflectionHelpers.getField(a, "mMediaPlayer");
  }

  private static boolean renderThreadAlive() {
    // Looks for a live thread named GLThread, the name the render thread is given.
    return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("GLThread") && t.isAlive());
  }

  @Test
  public void runShowsTheGlViewAndHoldsTheWakeLock() throws Exception {
    NenaMark1 a = start();
    assertTrue(a.nenaMarkView.getParent() != null && a.mMenuView.getParent() == null);
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    // Music starts after the run begins, so the test waits for the player.
    App.waitUntil(() -> music(a) != null);
    assertTrue(music(a).isPlaying());
  }

  @Test
  public void finishedRunIsStoredTwoSecondsLaterAndOffered() throws Exception {
    NenaMark1 a = start();
    App.waitUntil(() -> App.finished != null);
    float score = (Float) App.finished[0];
    // Accepts any score strictly between 30 and 90.
    assertTrue(score > 30 && score < 90);
    // Moves the clock to 10 ms before two seconds after the callback: e.g. a callback at 5000 with
    // the clock at 5030 idles 960 ms, to 5990.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((Long) App.finished[2] + 1990 - SystemClock.uptimeMillis()));
    assertFalse(App.prefs().contains("lastFps"));
    // Another 100 ms crosses the two-second mark, when the results are stored.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(score, App.prefs().getFloat("lastFps", 0), 0);
    assertEquals(score, App.prefs().getFloat("bestFps", 0), 0);
    assertEquals("nena_jni stand-in", App.prefs().getString("glVendor", null));
    assertEquals("OpenGL ES 2.0 (stand-in)", App.prefs().getString("glVersion", null));
    Dialog submit = ShadowDialog.getLatestDialog();
    assertTrue(submit.isShowing());
    // Locale.US fixes the decimal point as ".", and %5.1f pads the score to five characters.
    assertEquals(String.format(Locale.US, "FPS: %5.1f Model: %s", score, Build.MODEL),
        ((TextView) submit.findViewById(R.id.finished_details)).getText().toString());
  }

  @Test
  public void backInTheDialogShowsTheMenuWithTheResults() throws Exception {
    NenaMark1 a = start();
    // finishRun returns the submit dialog, and its Back button returns to the menu.
    App.finishRun().findViewById(R.id.finished_ButtonBack).performClick();
    assertTrue(a.mMenuView.getParent() != null);
    assertEquals(String.format("%5.1f fps", App.prefs().getFloat("lastFps", 0)), App.text(a, R.id.FramerateLast));
    assertEquals("no GPU (stand-in)", App.text(a, R.id.GlRenderer));
    // The music is paused, not released: the player still exists in the PAUSED state.
    assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(music(a)).getState());
  }

  @Test
  public void runWithSoundOffAndAHigherBestKeepsTheBest() throws Exception {
    // A best of 1000 is above any score this suite accepts, so it must survive the run.
    App.prefs().edit().putBoolean("playSound", false).putFloat("bestFps", 1000f).commit();
    NenaMark1 a = start();
    App.finishRun();
    assertEquals((Float) App.finished[0], App.prefs().getFloat("lastFps", 0), 0);
    assertEquals(1000f, App.prefs().getFloat("bestFps", 0), 0);
    assertNull(music(a));
  }

  @Test
  public void fpsMeterReachesTheEngine() throws Exception {
    NenaMark1 a = start();
    // The toggle is selected during the run, before the engine finishes.
    MenuItem fps = App.optionsItem(a, NenaMark1.MENU_FPS_TOGGLE);
    assertEquals("FPS Meter", fps.getTitle().toString());
    a.onOptionsItemSelected(fps);
    App.finishRun();
    int[] meta = (int[]) App.finished[1];
    // The last entry of the meta column must show the FPS meter as on.
    assertEquals(1, meta[meta.length - 1]);
  }

  @Test
  public void backAndPauseDuringARunStopIt() throws Exception {
    NenaMark1 a = start();
    App.waitUntil(() -> music(a) != null);
    NativeGlView view = a.nenaMarkView;
    a.onBackPressed();
    // After Back the old view no longer handles key events.
    assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    assertTrue(a.mMenuView.getParent() != null);
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertFalse(renderThreadAlive());
    // Back during a run only stops the run; the activity stays open.
    assertFalse(a.isFinishing());

    // A second run in the same activity shows that pause stops a run as well.
    App.run(a);
    assertTrue(renderThreadAlive());
    controller.pause();
    assertTrue(a.mMenuView.getParent() != null);
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertFalse(renderThreadAlive());
  }

  @Test
  public void touchReachesTheEngineOnTheRenderThread() throws Exception {
    NenaMark1 a = start();
    // Idling lets the view be laid out, so getHeight below is its real height.
    shadowOf(Looper.getMainLooper()).idle();
    NativeGlView view = a.nenaMarkView;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // The touch report is printed to standard output with the thread's name, so output is captured
    // to check it.
    System.setOut(new PrintStream(out, true));
    try {
      long t = SystemClock.uptimeMillis();
      view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 80f, 0));
      // Action 0 is ACTION_DOWN, the time is expected as 0, and y is flipped to height minus 80;
      // the thread name proves the event was handled on GLThread.
      String expected = String.format(Locale.US, "nena_jni [GLThread] touch: action 0 time 0 x 100.0 y %.1f", view.getHeight() - 80f);
      App.waitUntil(() -> out.toString().contains(expected));
    } finally {
      System.setOut(stdout);
    }
  }

  @Test
  public void noOpenGlEs2ShowsTheFailureAndTheMenu() throws Exception {
    // Makes EGL offer no ES 2.0 support for this test; the After method turns it back on.
    EGLContext.setEs2Available(false);
    NenaMark1 a = start();
    App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Failed to initialize OpenGL ES 2.0", shadowOf(alert).getMessage().toString());
    assertTrue(a.mMenuView.getParent() != null);
    // After the failure the view is dropped, so nenaMarkView is null and App.stop does nothing.
    assertNull(a.nenaMarkView);
  }
}
