/*
 * Drives a finished benchmark run through the score dialog under Robolectric and checks each
 * button: Submit posts a JSON record to App's ScoreServer and swaps the dialog's labels, Browse
 * opens the result page only after a submission, and a refused connection shows an error alert.
 * Every test launches the activity through App and finishes a run to get the dialog, and App.stop
 * ends the run afterwards. Assertions read the server's stored submissions, so counts are compared
 * with a number taken before the click.
 */
package se.valranor.nenamark1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.valranor.nenamark.ScoreSubmitter;
import se.valranor.nenamark.Server;
import se.valranor.stubs.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class SubmitTest {
  /**
   * JUnit calls this after every test, including failed ones, so App.stop runs whatever the
   * assertions did.
   */
  @After
  public void stopRun() {
    App.stop();
  }

  private static Dialog finishedRun(NenaMark1 a) throws Exception {
    App.run(a);
    return App.finishRun();
  }

  private static int visibility(Dialog d, int id) {
    return d.findViewById(id).getVisibility();
  }

  /**
   * Throws IndexOutOfBoundsException when the server holds no submission yet.
   */
  private static ScoreServer.Submission last() {
    return App.server.submissions().get(App.server.submissions().size() - 1);
  }

  @Test
  public void submitSendsTheRunAndShowsTheThanks() throws Exception {
    NenaMark1 a = App.launch().get();
    Dialog d = finishedRun(a);
    // Taken before the click because submissions made earlier on the same server stay stored.
    int before = App.server.submissions().size();
    ((EditText) d.findViewById(R.id.nameField)).setText("Ann");
    ((EditText) d.findViewById(R.id.systemField)).setText("fast");
    d.findViewById(R.id.finished_ButtonSubmit).performClick();
    // Checked straight after the click without waiting, so the disabling and the thank-you label
    // must happen during the click itself.
    assertFalse(d.findViewById(R.id.nameField).isEnabled());
    assertFalse(d.findViewById(R.id.systemField).isEnabled());
    assertEquals(View.VISIBLE, visibility(d, R.id.finished_thankyouLabel));
    // finished_title2 showing marks the end of the post; waitUntil polls because the result is not
    // ready when the click returns.
    App.waitUntil(() -> visibility(d, R.id.finished_title2) == View.VISIBLE);
    // Advances the paused main looper one second so UI changes posted with a delay run before the
    // next checks.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(View.INVISIBLE, visibility(d, R.id.finished_ButtonSubmit));
    assertEquals(View.INVISIBLE, visibility(d, R.id.finished_thankyouLabel));
    assertEquals(View.INVISIBLE, visibility(d, R.id.finished_title));
    assertEquals(View.VISIBLE, visibility(d, R.id.finished_ButtonBrowse));

    assertEquals(before + 1, App.server.submissions().size());
    JSONObject data = last().data;
    // Formatted with one decimal in Locale.US, so 123.456f gives "123.5" even where the default
    // locale uses a decimal comma.
    assertEquals(String.format(Locale.US, "%.1f", (Float) App.finished[0]), data.getString("score"));
    assertEquals("1.0", data.getString("version"));
    JSONObject sys = data.getJSONObject("sysinfo");
    assertEquals(Build.MODEL, sys.getString("model"));
    for (String key : new String[] { "kernel", "cpu", "mem", "display-size" }) {
      assertTrue(key, sys.has(key));
    }
    // installed is an array of objects that map a package name to its version.
    assertEquals("1.0", sys.getJSONArray("installed").getJSONObject(0).getString("se.valranor.nenamark1"));
    assertTrue(data.getBoolean("release-build"));
    assertEquals("true", data.getString("music-enabled"));
    assertEquals("Ann", data.getString("user-name"));
    assertEquals("fast", data.getString("user-comment"));
    assertTrue(data.getJSONObject("times").has("load") && data.getJSONObject("times").has("run"));
    // Run time must appear only inside times, not as a top-level key.
    assertFalse(data.has("time-run"));
    JSONArray trace = data.getJSONArray("trace");
    assertEquals(180, trace.length());
    assertEquals(9, trace.getJSONArray(179).length());
  }

  @Test
  public void browseAfterSubmitOpensThisResult() throws Exception {
    NenaMark1 a = App.launch().get();
    // A submission from this device first: the app's one must get its device id and a new score id.
    ScoreSubmitter submitter = new ScoreSubmitter();
    submitter.submit(submitter.prepareSubmitData(a, "1.0", null, new HashMap<String, String>()));
    ScoreServer.Submission first = last();
    Dialog d = finishedRun(a);
    d.findViewById(R.id.finished_ButtonSubmit).performClick();
    App.waitUntil(() -> visibility(d, R.id.finished_ButtonBrowse) == View.VISIBLE);
    ScoreServer.Submission second = last();
    // ScoreServer keys device ids on the sysinfo model, so both posts share one id, while score
    // ids count every stored submission.
    assertEquals(first.deviceId, second.deviceId);
    assertTrue(second.scoreId != first.scoreId);
    d.findViewById(R.id.finished_ButtonBrowse).performClick();
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    // The page is built from the ids in the server's XML reply, so the app must have read both
    // attributes.
    assertEquals(Server.mkHighlightUri(1, second.deviceId, second.scoreId), i.getData());
    assertFalse(d.isShowing());
    // A non-null parent means the menu view is in a view hierarchy once the dialog has closed.
    assertTrue(a.mMenuView.getParent() != null);
  }

  @Test
  public void browseBeforeSubmitOnlyCloses() throws Exception {
    NenaMark1 a = App.launch().get();
    Dialog d = finishedRun(a);
    d.findViewById(R.id.finished_ButtonBrowse).performClick();
    assertNull(shadowOf(a).getNextStartedActivity());
    assertFalse(d.isShowing());
    assertTrue(a.mMenuView.getParent() != null);
  }

  @Test
  public void unreachableServerShowsTheErrorAndClosingItEndsTheDialog() throws Exception {
    NenaMark1 a = App.launch().get();
    int port;
    // Binds a free port and closes it at once, so the URL points at a port with no listener and
    // the connection is refused.
    try (ServerSocket closed = new ServerSocket(0)) {
      port = closed.getLocalPort();
    }
    Server.nena_submit_url = URI.create("http://127.0.0.1:" + port + "/submit");
    Dialog d = finishedRun(a);
    d.findViewById(R.id.finished_ButtonSubmit).performClick();
    App.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    String message = shadowOf(alert).getMessage().toString();
    // Passing the message to assertTrue shows the actual text if the prefix or the word "refused"
    // is missing.
    assertTrue(message, message.startsWith("Failed to submit score: ") && message.contains("refused"));
    // Idling the main looper after the neutral click lets the alert's handling dismiss the score
    // dialog too.
    alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(d.isShowing());
    assertTrue(a.mMenuView.getParent() != null);
  }
}
