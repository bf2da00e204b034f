/*
 * Robolectric tests of the start menu: what a fresh launch shows, the About dialog, the Browse
 * intent, the sound and FPS reset options, and Back. Each test launches through App.launch, and
 * the activity reads the same shared preferences that App.prefs returns, so values written before
 * a launch appear on the screen.
 */
package se.valranor.nenamark1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.valranor.nenamark.Server;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
  @Test
  public void launchShowsTheMenu() throws Exception {
    NenaMark1 a = App.launch().get();
    // The manifest's version name shown with a "v" prefix.
    assertEquals("v1.0", App.text(a, R.id.AppVersion));
    assertEquals(Build.MODEL, App.text(a, R.id.TextViewModel));
    // With no stored runs both rates show N/A and the GL info label stays hidden.
    assertEquals("N/A", App.text(a, R.id.FramerateLast));
    assertEquals("N/A", App.text(a, R.id.FramerateBest));
    assertEquals(View.INVISIBLE, a.findViewById(R.id.GlInfoLabel).getVisibility());
    // The Run button is a third of the longer display side, with integer division, e.g. 1280 gives
    // 426.
    int width = Math.max(a.getWindowManager().getDefaultDisplay().getWidth(), a.getWindowManager().getDefaultDisplay().getHeight());
    assertEquals(width / 3, a.findViewById(R.id.ButtonRun).getLayoutParams().width);
    for (int id : new int[] {R.id.ButtonRun, R.id.ButtonBrowse, R.id.ButtonAbout}) {
      View b = a.findViewById(id);
      // Each button must be laid out at its requested height and end inside the menu's bottom
      // padding.
      assertEquals(b.getLayoutParams().height, b.getHeight());
      assertTrue(b.getBottom() <= a.mMenuView.getHeight() - a.mMenuView.getPaddingBottom());
    }
  }

  @Test
  public void aboutShowsThePageAndCloses() throws Exception {
    NenaMark1 a = App.launch().get();
    a.findViewById(R.id.ButtonAbout).performClick();
    Dialog about = ShadowDialog.getLatestDialog();
    assertTrue(about.isShowing());
    WebView page = about.findViewById(R.id.AboutHtml);
    assertEquals("file:///android_asset/about/about.html", shadowOf(page).getLastLoadedUrl());
    // Opening the asset shows the URL the dialog loaded points at a file that exists.
    a.getAssets().open("about/about.html").close();
    about.findViewById(R.id.AboutDismiss).performClick();
    assertFalse(about.isShowing());
  }

  @Test
  public void browseOpensThisModelsScores() throws Exception {
    NenaMark1 a = App.launch().get();
    a.findViewById(R.id.ButtonBrowse).performClick();
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    // The browse address must be the one Server.mkBrowseUri builds for page 1 of this model.
    assertEquals(Server.mkBrowseUri(1, Build.MODEL), i.getData());
  }

  @Test
  public void soundSettingFlipsAndIsKeptAcrossLaunches() throws Exception {
    ActivityController<NenaMark1> c = App.launch();
    MenuItem sound = App.optionsItem(c.get(), NenaMark1.MENU_SND_TOGGLE);
    assertEquals("Sound is ON", sound.getTitle().toString());
    c.get().onOptionsItemSelected(sound);
    assertEquals("Sound is OFF", sound.getTitle().toString());
    // Pausing and stopping the activity stores the setting; the second launch reads it back.
    c.pause().stop();
    // "playSound" defaults to true, so false here can only come from the toggle.
    assertFalse(App.prefs().getBoolean("playSound", true));
    assertEquals("Sound is OFF", App.optionsItem(App.launch().get(), NenaMark1.MENU_SND_TOGGLE).getTitle().toString());
  }

  @Test
  public void resetFpsKeepsTheGlStrings() throws Exception {
    // commit writes synchronously, so the values are stored before the activity reads them.
    App.prefs().edit().putFloat("lastFps", 30.25f).putFloat("bestFps", 42.37f)
        .putString("glVendor", "V").putString("glRenderer", "R").putString("glVersion", "E").commit();
    NenaMark1 a = App.launch().get();
    // %5.1f rounds half up and pads to five characters: 42.37 gives " 42.4" and 30.25 gives "
    // 30.3".
    assertEquals(" 42.4 fps", App.text(a, R.id.FramerateBest));
    assertEquals(" 30.3 fps", App.text(a, R.id.FramerateLast));
    // Reset removes only the rate entries; the GL strings stay, and so the label stays visible.
    a.onOptionsItemSelected(App.optionsItem(a, NenaMark1.MENU_RESET_FPS));
    assertEquals("N/A", App.text(a, R.id.FramerateLast));
    assertEquals("N/A", App.text(a, R.id.FramerateBest));
    assertFalse(App.prefs().contains("bestFps"));
    assertEquals("R", App.prefs().getString("glRenderer", null));
    assertEquals(View.VISIBLE, a.findViewById(R.id.GlInfoLabel).getVisibility());
    assertEquals("R", App.text(a, R.id.GlRenderer));
  }

  @Test
  public void backOnTheMenuFinishes() throws Exception {
    NenaMark1 a = App.launch().get();
    // Back with no run going finishes the activity.
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }
}
