/*
 * Runs a benchmark activity that switches between a menu screen and a full-screen native OpenGL
 * view, keeps the best and last frame rates in SharedPreferences and offers each result for
 * submission. changeToView is the single switch point: it dismisses any dialog, stops and drops
 * the current native view, sets the wake lock and the content view, and records currentView, which
 * back handling and the options menu read. A finished run reaches nenamarkCallback, which waits
 * two seconds, stores the stats and opens the submit dialog. Dismissing that dialog returns to the
 * menu through backFromNenamark, which refreshes the figures shown. Pausing or resuming always
 * lands back on the menu, abandoning any run.
 */
package se.valranor.nenamark1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import se.valranor.jni.AudioResource;
import se.valranor.jni.NativeGlView;
import se.valranor.jni.ResourceReader;
import se.valranor.nenamark.AboutDialog;
import se.valranor.nenamark.RenderTrace;
import se.valranor.nenamark.Resources;
import se.valranor.nenamark.Server;
import se.valranor.nenamark.SubmitScoreDialog;

public class NenaMark1 extends Activity {

  /********************************************************/
  /** Activity baseclass Implementation                  **/
  /********************************************************/

  @Override protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    final Context ctx = getApplicationContext();

    // SubmitScoreDialog lives in another package, so it receives this app's layout, view,
    // animation and style ids through this object.
    Resources r = new Resources();

    // Reference the resources used by the SubmitScoreDialog.
    r.anim_fade_in              = R.anim.fade_in;
    r.anim_fade_out             = R.anim.fade_out;
    r.id_finished_ButtonBack    = R.id.finished_ButtonBack;
    r.id_finished_ButtonBrowse  = R.id.finished_ButtonBrowse;
    r.id_finished_ButtonSubmit  = R.id.finished_ButtonSubmit;
    r.id_finished_details       = R.id.finished_details;
    r.id_finished_thankyouLabel = R.id.finished_thankyouLabel;
    r.id_finished_title         = R.id.finished_title;
    r.id_finished_title2        = R.id.finished_title2;
    r.id_nameField              = R.id.nameField;
    r.id_systemField            = R.id.systemField;
    r.layout_finished           = R.layout.finished;
    r.style_OverlayDialog       = R.style.OverlayDialog;

    submitScoreDialog = new SubmitScoreDialog(this, r);

    aboutDialog = new AboutDialog(this, R.style.OverlayDialog, R.layout.about_dialog, R.id.AboutHtml, R.id.AboutDismiss, new AboutDialog.OnDismiss() {
      public void dismissed() {
        /* Currently we do nothing here */
      }
    });

    // Sound is on by default the first time; the flag is written back in onStop.
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    mPlaySound = settings.getBoolean("playSound", true);

    // The engine loads its sounds through AudioResource, which must be set up before any load.
    AudioResource.setup(ctx);

    this.powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    // The lock is held only while the benchmark view is shown; changeToView acquires and releases
    // it.
    this.screenWakeLock = this.powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);

    // Load both the main menu and the finished view.
    this.mMenuView = getLayoutInflater().inflate(R.layout.main, null);
    this.mFinishedView = getLayoutInflater().inflate(R.layout.finished, null);

    // fetchStats needs mMenuView to be inflated first. changeToView must set the menu as the
    // content view before updateLayout and the button setup, because those look views up through
    // the activity's content view.
    fetchStats();
    changeToView(VIEW_MAIN);
    updateLayout();

    /** Set some common graphic components of the application. */
    {
      try {
        // The label shows the package's version name; the static version field used for the server
        // and the dialog is a separate value.
        String version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        setMenuText(R.id.AppVersion, "v" + version);
      } catch (PackageManager.NameNotFoundException e) {
        // nothing.
      }

      setMenuText(R.id.TextViewModel, Build.MODEL);
    }

    /** Setup button actions **/
    {
      Button but = (Button) findViewById(R.id.ButtonRun);

      but.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          changeToView(VIEW_NENAMARK);
        }
      });

      Button aboutButton = (Button) findViewById(R.id.ButtonAbout);
      aboutButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View arg0) {
          aboutDialog.show();
        }
      });

      Button browse = (Button) mMenuView.findViewById(R.id.ButtonBrowse);
      browse.setOnClickListener(new View.OnClickListener() {
        public void onClick(View arg0) {
          // Opens the browse address, built from the static version and the device model, in
          // whatever app handles ACTION_VIEW.
          Intent i = new Intent(Intent.ACTION_VIEW, Server.mkBrowseUri(version, Build.MODEL));
          startActivity(i);
        }
      });
    }
  }

  private void showSubmitDialog(float score, Map<String, String> extraInfo, RenderTrace renderTrace) {
    // Adds the sound setting to the extra info that goes out with the submission.
    extraInfo.put("music-enabled", (mPlaySound ? "true" : "false"));
    this.submitScoreDialog.showSubmitDialog(
        version,
        score,
        extraInfo,
        renderTrace,
        new SubmitScoreDialog.OnDismiss() {
          public void dismissed() {
              // Dismissing the submit dialog returns to the menu and refreshes the stats shown
              // there.
              backFromNenamark();
          }
        });
  }

  private void changeToView(int to) {
    // Any open submit dialog is closed before the content view changes.
    if (submitDialog != null) {
      submitDialog.dismiss();
      submitDialog = null;
    }

    // Every switch, even to the same view, ends a running benchmark, so entering VIEW_NENAMARK
    // always builds a fresh native instance and view.
    if (nenaMarkView != null) {
      /* Make sure this is null so the callbacks early out. */
      nenaMarkView.requestStop();
      nenaMarkView = null;
      nativeLib = null;
    }

    switch (to) {
      case VIEW_MAIN:
        if (this.screenWakeLock.isHeld()) {
          this.screenWakeLock.release();
        }

        setContentView(mMenuView);
        break;

      case VIEW_NENAMARK:
        if (!this.screenWakeLock.isHeld()) {
          this.screenWakeLock.acquire();
        }

        // A new resource reader and native engine are made for each run and are dropped again by
        // the next switch.
        resourceReader = new ResourceReader(getApplicationContext());
        nativeLib = NenaMarkLib.create(resourceReader, nenamarkCallback);
        nenaMarkView = new NativeGlView(this, nativeLib, getApplicationContext());
        nenaMarkView.setCallbackHandler(new NativeGlView.Callback() {
          public void onInit() {
            if (mPlaySound) {
              // The last run's player is released before the new one is made. MediaPlayer.create
              // returns null on failure, so music is then simply skipped.
              if (mMediaPlayer != null) {
                mMediaPlayer.release();
              }
              mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.theme);
              if (mMediaPlayer != null) {
                mMediaPlayer.start();
              }
            }
          }

          public void onError(Throwable throwable) {
            // The recovery runs through the view's post, so it executes on the UI thread.
            nenaMarkView.post(new Runnable() {
              public void run() {
                // The field is cleared first so that changeToView does not call requestStop on the
                // view that failed.
                nenaMarkView = null;
                changeToView(VIEW_MAIN);
                AlertDialog.Builder builder = new AlertDialog.Builder(NenaMark1.this);
                builder.setMessage("Failed to initialize OpenGL ES 2.0")
                    .setNeutralButton("Ok", null);
                AlertDialog alert = builder.create();
                alert.show();
              }
            });
          }
        });

        setContentView(nenaMarkView);
        break;

      case VIEW_ABOUT: 
        // Only the wake lock changes here; the content view stays as it was.
        if (this.screenWakeLock.isHeld()) {
          this.screenWakeLock.release();
        }
        break;
    }

    // onBackPressed and onPrepareOptionsMenu both read this value.
    currentView = to;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }


  /**
   * Sizes the menu's images and buttons from the display as if it were in landscape: width is the
   * larger side and height the smaller. On a 480x800 display, width is 800 and height 480. The run
   * button then becomes 266 by 80 with a top margin of 19, and the browse and about buttons 123 by
   * 60 with a margin of 16. The layout padding comes out at 53 horizontally and 32 vertically.
   */
  private void updateLayout() {
    WindowManager windowMgr = getWindowManager();
    Display d = windowMgr.getDefaultDisplay();
    int w = d.getWidth(), h = d.getHeight();
    {
      int width = Math.max(w, h);
      int height = Math.min(w, h);

      setImageMaxDim(R.id.ImageViewMonster, width, height/4);
      setImageMaxDim(R.id.ImageViewLogo, width, height/5);
      setImageMaxDim(R.id.ImageViewTechdemo, height/10, height*7/10);

      ImageView img = (ImageView) findViewById(R.id.ImageViewMonster);
      ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) img.getLayoutParams();
      img.setLayoutParams(mlp);

      RelativeLayout layout = (RelativeLayout) findViewById(R.id.RelativeLayoutMain);
      int pad_val_h = width/15;
      int pad_val_v = height/15;
      layout.setPadding(pad_val_h, pad_val_v, pad_val_h, pad_val_v);

      Button but = (Button) findViewById(R.id.ButtonRun);

      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) but.getLayoutParams();
      params.width = width/3;
      params.height = height/6;
      params.topMargin = height/25;
      but.setLayoutParams(params);

      Button but2 = (Button) findViewById(R.id.ButtonBrowse);
      ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) but2.getLayoutParams();
      params2.width = ((int)(width/6.5f));
      params2.height = height/8;
      params2.topMargin = height/30;
      but2.setLayoutParams(params2);

      Button but3 = (Button) findViewById(R.id.ButtonAbout);
      ViewGroup.MarginLayoutParams params3 = (ViewGroup.MarginLayoutParams) but3.getLayoutParams();
      params3.width = ((int)(width/6.5f));
      params3.height = height/8;
      params3.topMargin = height/30;
      but3.setLayoutParams(params3);
    }
  }

  /**
   * Sets the image's layout width and height to exactly the given values. It returns 1 when the id
   * finds no view and 0 otherwise; the loop body runs once and uses break only as an early exit.
   */
  private int setImageMaxDim(int image_id, int aMaxWidth, int aMaxHeight) {
    int result = 0;
    final ImageView img = (ImageView) findViewById(image_id);

    for (;;) {
      if (img == null) {
        result = 1;
        break;
      }

      ViewGroup.LayoutParams layout = img.getLayoutParams();
      layout.width = aMaxWidth;
      layout.height = aMaxHeight;
      img.setLayoutParams(layout);

      break;
    }

    return result;
  }

  void storeStats(float fps,
            String glVendor, String glRenderer, String glVersion) {
    // Results from a run that changeToView has already torn down are not saved.
    if (nativeLib == null || nenaMarkView == null) {
      return;
    }

    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    float bestFps;
    bestFps = settings.getFloat("bestFps", -1.0f);

    SharedPreferences.Editor editor = settings.edit();
    // A non-positive fps leaves both figures unchanged, while the GL strings below are saved
    // regardless. With a best of 30.0 and a new 25.0, lastFps becomes 25.0 and bestFps stays 30.0;
    // a stored -1 means no best exists yet.
    if (fps > 0.0f) {
      editor.putFloat("lastFps", fps);

      if (bestFps < 0.0f || fps > bestFps) {
        editor.putFloat("bestFps", fps);
      }
    }

    editor.putString("glVendor", glVendor);
    editor.putString("glRenderer", glRenderer);
    editor.putString("glVersion", glVersion);

    editor.commit();
  }

  void fetchStats() {
    // Returns early when the menu view hasn't been inflated yet.
    if (mMenuView == null) {
      return;
    }
    
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    float bestFps = settings.getFloat("bestFps", -1.0f);
    float lastFps = settings.getFloat("lastFps", -1.0f);
    String glVendor = settings.getString("glVendor", null);
    String glRenderer = settings.getString("glRenderer", null);
    String glVersion = settings.getString("glVersion", null);

    // The GL info label is shown only once a run has stored all three strings.
    if (glVendor == null || glRenderer == null || glVersion == null) {
      View glInfoLabel = mMenuView.findViewById(R.id.GlInfoLabel);
      if (glInfoLabel != null) glInfoLabel.setVisibility(View.INVISIBLE);
    } else {
      View glInfoLabel = mMenuView.findViewById(R.id.GlInfoLabel);
      if (glInfoLabel != null) glInfoLabel.setVisibility(View.VISIBLE);

      setMenuText(R.id.GlVendor, glVendor);
      setMenuText(R.id.GlRenderer, glRenderer);
      setMenuText(R.id.GlVersion, glVersion);
    }

    // Values read as -1 until stored, so a missing figure and a non-positive one both show "N/A".
    // A value of 24.56 is shown as " 24.6 fps", padded to a width of five.
    if (bestFps > 0.0f) {
      String fpsString = String.format("%5.1f fps", bestFps);
      setMenuText(R.id.FramerateBest, fpsString);
    } else {
      setMenuText(R.id.FramerateBest, "N/A");
    }

    if (lastFps > 0.0f) {
      String fpsString = String.format("%5.1f fps", lastFps);
      setMenuText(R.id.FramerateLast, fpsString);
    } else {
      setMenuText(R.id.FramerateLast, "N/A");
    }
  }

  /**
   * Looks the id up in mMenuView rather than in the current content view, so it works while the
   * benchmark view is showing; an id that finds no view is ignored.
   */
  private void setMenuText(int view_id, String text) {
    TextView tv = (TextView) mMenuView.findViewById(view_id);

    if (tv != null) {
      tv.setText(text);
    }
  }

  private void backFromNenamark() {
    // Stats are refreshed before switching, so the menu shows the run just stored.
    fetchStats();
    // The player is paused here. The next run with sound releases it.
    if (this.mMediaPlayer != null) {
        this.mMediaPlayer.pause();
    }
    changeToView(VIEW_MAIN);
  }

  @Override
  public void onBackPressed() {
    // Back ends a running benchmark, closes the activity from the menu, or returns to the menu
    // from the about state.
    switch (currentView) {
    case VIEW_NENAMARK:
      backFromNenamark();
      break;

    case VIEW_MAIN:
      finish();
      break;

    case VIEW_ABOUT: 
      changeToView(VIEW_MAIN);
      break;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Leaving the activity mid-run stops the native view through changeToView, so a run doesn't
    // continue in the background.
    fetchStats();
    changeToView(VIEW_MAIN);
    if (this.mMediaPlayer != null) {
        this.mMediaPlayer.pause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Resuming always shows the menu; an abandoned run is not restarted.
    changeToView(VIEW_MAIN);
  }

  @Override
  protected void onStop() {
    super.onStop();

    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    // Only the sound flag is saved here; stats are saved when a run finishes.
    editor.putBoolean("playSound", mPlaySound);
    editor.commit();
  }

  private static String TAG = "NenaMark";

  // Which view the currently should be visible.
  private static final int VIEW_MAIN = 2;
  private static final int VIEW_NENAMARK = 1;
  private static final int VIEW_ABOUT = 3;

  ResourceReader resourceReader;
  View mMenuView;
  View mFinishedView;

  private AboutDialog aboutDialog;
  SubmitScoreDialog submitScoreDialog;
  MediaPlayer mp;
  private PowerManager powerManager;
  private PowerManager.WakeLock screenWakeLock;
  private int currentView;

  NenaMarkLib nativeLib;
  NativeGlView nenaMarkView;

  Dialog submitDialog;
  
  /**
   * Passed to the submit dialog and to the browse address; it is not read from the package.
   */
  private static int version = 1;
  
  // Used to store values like best fps, etc.
  public static final String PREFS_NAME = "NenaMark1DB";

  private boolean mPlaySound = true;

  private MediaPlayer mMediaPlayer;
  /* Used to override the options menu when we are not in the
   * main menu since we want to be able to display suitable
   * options for the different views. */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning true lets the menu open; its items are built each time in onPrepareOptionsMenu.
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
      // The menu is rebuilt on every opening, so its items match currentView and the sound title
      // reflects the current flag.
      menu.clear();
      if (currentView == VIEW_NENAMARK) {
        menu.add(Menu.NONE, MENU_FPS_TOGGLE, Menu.NONE,
               "FPS Meter");
      }
      else {
          menu.add(1, MENU_SND_TOGGLE, 1, mPlaySound ? "Sound is ON" : "Sound is OFF");
          menu.add(2, MENU_RESET_FPS, 2, "Reset FPS");
      }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
    case MENU_FPS_TOGGLE:
      if (nativeLib != null) {
        // Sends a text command to the running native engine; the command is ignored when no run is
        // active.
        nativeLib.sendCommand("toggleFps");
      }
      break;
    case MENU_ABOUT:
        changeToView(VIEW_ABOUT);
        break;
    case MENU_SND_TOGGLE:
        // Changes only the in-memory flag, which the next run's onInit reads and onStop saves.
        mPlaySound = !mPlaySound;
        item.setTitle(mPlaySound ? "Sound is ON" : "Sound is OFF");
        break;
    case MENU_RESET_FPS:
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        // Only the fps figures are removed, so the menu shows "N/A" for both while the GL strings
        // stay.
        editor.remove("lastFps");
        editor.remove("bestFps");
        editor.commit();
        fetchStats();
        break;
    default:
      result = false;
    }

    return result;
  }
  /**
   * Ids count up from Menu.FIRST, so each item has a distinct id.
   */
  public static final int MENU_FPS_TOGGLE = Menu.FIRST;
  public static final int MENU_SND_TOGGLE = MENU_FPS_TOGGLE + 1;
  public static final int MENU_RESET_FPS = MENU_SND_TOGGLE + 1;
  public static final int MENU_ABOUT = MENU_RESET_FPS + 1;

  /********************************************************/
  /** Callback Implementation                            **/
  /********************************************************/

  NenaMarkLib.Callback nenamarkCallback = new NenaMarkLib.Callback() {
    public void onFinished(final float score,
                final String[] extraInfoList,
                final int []frames,
                final long []walltimes,
                final long []rendertimes,
                final long []cputimes,
                final int []cube,
                final int []reflection,
                final int []shadow,
                final int []normal, 
                final int []meta) {
      // The view is captured now so that the delayed check can tell whether the same run is still
      // showing.
      final NativeGlView view = nenaMarkView;
      view.postDelayed(new Runnable() {
        public void run() {
          // A run left during the delay is dropped: no stats and no dialog.
          if (nenaMarkView != view) {
            return;
          }
          Map<String, String> extraInfo = new HashMap<String, String>();

          // extraInfoList holds keys and values alternately. With five elements, n/2 is 2, so two
          // pairs are read and the odd last element is ignored; a repeated key keeps its later
          // value.
          final int n = extraInfoList.length; 
          for (int i = 0; i < n/2; i++) {
            extraInfo.put(extraInfoList[2*i], extraInfoList[2*i+1]);
          }

          // The GL strings come from the gl-vendor, gl-renderer and gl-version keys of that map.
          storeStats(score, extraInfo.get("gl-vendor"), extraInfo.get("gl-renderer"), extraInfo.get("gl-version"));

          // The timing and count arrays are handed on unchanged inside a RenderTrace.
          showSubmitDialog(score, extraInfo, new RenderTrace(frames, walltimes, rendertimes, cputimes, cube, reflection, shadow, normal, meta));
        }
      }, 2000);

    }
  };
}
