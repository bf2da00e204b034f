/*
 * Launches the NenaMark1 activity through its launcher intent and sends score submissions to a
 * local ScoreServer. It then drives a benchmark run: it wraps the app's engine callback to record
 * the result, gives the GL view's holder its surface callbacks, and moves the paused main looper
 * forward along with real time. The static fields server, launched and finished carry over between
 * calls, so RunTest calls stop after each test to end any render thread still running.
 */
package se.valranor.nenamark1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import se.valranor.nenamark.Server;
import se.valranor.stubs.ScoreServer;

/** Starts the app as Android does and plays the host's part: the window's surface and time. */
final class App {
  private App() {}

  /** The score server stand-in that submissions go to. */
  static ScoreServer server;

  /** Launches the activity that the manifest's launcher entry names, with submissions going to
   *  the score server stand-in. */
  @SuppressWarnings("unchecked")
  static ActivityController<NenaMark1> launch() throws Exception {
    // The class is resolved from the manifest's launcher entry, so the test starts whatever
    // activity that entry names; asSubclass throws if it is not a NenaMark1.
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("se.valranor.nenamark1");
    Class<? extends NenaMark1> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(NenaMark1.class);
    // One server serves every launch in the JVM.
    if (server == null) {
      server = new ScoreServer();
    }
    Server.nena_submit_url = server.submitUri();
    // MediaPlayer plays only what Robolectric has media info for: the theme gets one second.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    // setup takes the activity through create, start and resume and makes it visible, as a real
    // launch does.
    return launched = Robolectric.<NenaMark1>buildActivity((Class<NenaMark1>) cls, launcher).setup();
  }

  private static ActivityController<NenaMark1> launched;

  /** Pauses the last launched activity if a run is still on, so its render thread ends. */
  static void stop() {
    // A non-null nenaMarkView is how this helper tells a run is still on; the pause lets the
    // activity end it.
    if (launched != null && launched.get().nenaMarkView != null) {
      launched.pause();
    }
  }

  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences(NenaMark1.PREFS_NAME, Context.MODE_PRIVATE);
  }

  /** Opens the options menu as Android prepares it and returns its item with this id. */
  static MenuItem optionsItem(NenaMark1 a, int id) {
    // A new menu on each call, prepared as Android would, so titles match the state at the moment
    // of asking.
    RoboMenu menu = new RoboMenu(a);
    a.onPrepareOptionsMenu(menu);
    return menu.findItem(id);
  }

  static String text(NenaMark1 a, int id) {
    return ((TextView) a.mMenuView.findViewById(id)).getText().toString();
  }

  /** The last run's results as the engine handed them to the app: score, the trace's meta
   *  column, and the main looper's clock when the engine finished. */
  static volatile Object[] finished;

  /** Presses Run and gives the GL view its surface, as the window manager would. The app's
   *  engine callback is wrapped so a test sees when, and with what, the engine finished. */
  static void run(NenaMark1 a) {
    // The original callback is kept so the app still handles the result as usual.
    final NenaMarkLib.Callback app = a.nenamarkCallback;
    finished = null;
    a.nenamarkCallback = (score, info, frames, wall, render, cpu, cube, refl, shadow, normal, meta) -> {
      // The clock is read on the callback's thread before forwarding, and finished is set only
      // after the app has handled the result, so a waiter never sees it early.
      long at = SystemClock.uptimeMillis();
      app.onFinished(score, info, frames, wall, render, cpu, cube, refl, shadow, normal, meta);
      // Holds the score, the meta array and the uptime at the callback, in that order.
      finished = new Object[] { score, meta, at };
    };
    a.findViewById(R.id.ButtonRun).performClick();
    // Robolectric's SurfaceView never creates a surface itself; the callbacks are copied before
    // iterating so a callback that changes the list cannot break the loop.
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(a.nenaMarkView).getFakeSurfaceHolder();
    for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
      c.surfaceCreated(holder);
    }
    // A positive size, needed before a view that waits for a sized surface can start rendering.
    holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
  }

  /** Waits for the engine to finish, then for the app's two seconds; returns the submit dialog. */
  static Dialog finishRun() throws InterruptedException {
    waitUntil(() -> finished != null);
    // Only the main looper's clock moves 2 s, enough for the app's delayed step after the result.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    return ShadowDialog.getLatestDialog();
  }

  /** Lets the main looper's clock follow real time until done holds, for at most 20 s. */
  static void waitUntil(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
      // The main looper is paused under Robolectric, so each round runs what the render thread has
      // posted and keeps uptime close to wall time; 20 s gives about 1000 rounds.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
  }
}
