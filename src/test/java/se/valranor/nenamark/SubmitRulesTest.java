/*
 * Robolectric tests of score submission and device information: how prepareSubmitData lays out a
 * report and an optional trace, and how submit reports a refusal and an incomplete reply. They
 * also check the Utils hex, HMAC-SHA1 and simple XML helpers, and what SystemInfo reads from /proc
 * and the display. The submission tests point the static Server.nena_submit_url at a local server,
 * and the setting stays after the test ends.
 */
package se.valranor.nenamark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.valranor.stubs.ScoreServer;
import se.valranor.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class SubmitRulesTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void prepareSubmitDataSortsTheReport() throws Exception {
    Map<String, String> report = new HashMap<>();
    // Keys starting with "time-" are expected in a "times" object without the prefix; the other
    // keys stay at the top level.
    report.put("time-load", "5");
    report.put("gl-vendor", "V");
    report.put("score", "99.9");
    ScoreSubmitter submitter = new ScoreSubmitter();
    // A null trace leaves out the "trace" key altogether.
    JSONObject data = submitter.prepareSubmitData(context, "12.3", null, report);
    assertEquals("5", data.getJSONObject("times").getString("load"));
    assertEquals(1, data.getJSONObject("times").length());
    assertEquals("V", data.getString("gl-vendor"));
    assertEquals("99.9", data.getString("score"));
    assertFalse(data.has("trace"));

    RenderTrace trace = new RenderTrace(new int[] { 0, 1 }, new long[] { 10, 20 }, new long[] { 1, 2 },
        new long[] { 100, 200 }, new int[] { 1, 0 }, new int[] { 0, 1 }, new int[] { 0, 0 }, new int[] { 0, 0 },
        new int[] { 0, 1 });
    JSONArray frames = submitter.prepareSubmitData(context, "12.3", trace, report).getJSONArray("trace");
    // Row i holds index i of every array in constructor order, so frame 1 gives
    // [1,20,2,200,0,1,0,0,1].
    assertEquals(new JSONArray("[[1,20,2,200,0,1,0,0,1]]").get(0).toString(), frames.get(1).toString());
  }

  @Test
  public void submitReportsTheServersRefusalsAsErrors() throws Exception {
    ScoreServer scores = new ScoreServer();
    Server.nena_submit_url = scores.submitUri();
    // Data without a score is refused; submit returns the refusal as error, with dev_id left null.
    ScoreSubmitter.SubmitResult refused = new ScoreSubmitter().submit(new JSONObject().put("version", "1.0"));
    assertEquals("data has no score.", refused.error);
    assertNull(refused.dev_id);

    // Port 0 lets the system pick a free loopback port, read back below for the URL.
    HttpServer half = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    half.createContext("/", exchange -> {
      // The reply has only an identifier attribute, which submit must report as a parse failure
      // rather than a result.
      byte[] reply = "<result identifier=\"7\"/>".getBytes();
      exchange.sendResponseHeaders(200, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    half.start();
    try {
      Server.nena_submit_url = URI.create("http://127.0.0.1:" + half.getAddress().getPort() + "/");
      ScoreSubmitter.SubmitResult partial = new ScoreSubmitter().submit(new JSONObject().put("score", "1.0"));
      assertEquals("Failed to parse server response.", partial.error);
    } finally {
      half.stop(0);
    }
  }

  @Test
  public void utilsHexSigningAndXml() throws Exception {
    // Each pair of hex digits becomes one signed byte: ff is 255, stored as -1.
    assertArrayEquals(new byte[] { -1, 1 }, Utils.parseHexBytes("ff01"));
    try {
      // An odd number of digits has to throw, not drop the last digit.
      Utils.parseHexBytes("abc");
      fail();
    } catch (NumberFormatException expected) {
    }
    // A key that is not hex gives null instead of an exception.
    assertNull(Utils.signString("data", "YOUR_SIGNING_KEY"));
    // RFC 2202's second HMAC-SHA1 case: key "Jefe".
    assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
        Utils.signString("what do ya want for nothing?", Utils.showHexBytes("Jefe".getBytes())));
    // Expects the identifier and submit_id of the last result element, not those of the first.
    assertArrayEquals(new String[] { "3", "4" }, Utils.parseSimpleXML(
        new ByteArrayInputStream("<r><result identifier='1'/><result identifier='3' submit_id='4'/></r>".getBytes()), "identifier"));
    // An unfinished document gives null.
    assertNull(Utils.parseSimpleXML(new ByteArrayInputStream("<result".getBytes()), "identifier"));
  }

  @Test
  public void systemInfoReadsProcAndTheDevice() throws Exception {
    JSONObject dev = new JSONObject();
    new SystemInfo().collectInfo(context, dev);
    String meminfo = SystemInfo.getFileContents("/proc/meminfo");
    // The MemTotal value is expected verbatim, unit included.
    Matcher total = Pattern.compile("(?m)^MemTotal:\\s+(.*)$").matcher(meminfo);
    total.find();
    assertEquals(total.group(1), dev.getJSONObject("mem").getString("total"));
    assertEquals(SystemInfo.getFileContents("/proc/version"), dev.getString("kernel"));
    // Whether "bogomips" is expected depends on the host's own cpuinfo, so the test holds on
    // machines with or without that line.
    boolean bogomips = Pattern.compile("(?m)^BogoMIPS\\s+:\\s+").matcher(SystemInfo.getFileContents("/proc/cpuinfo")).find();
    assertEquals(bogomips, dev.getJSONObject("cpu").has("bogomips"));
    // CPU details, as an Arm kernel gives them: "CPU implementer\t: 0x41" is kept as implementer.
    Matcher detail = Pattern.compile("(?m)^CPU (\\w+)\\s+:\\s+(.*)$").matcher(SystemInfo.getFileContents("/proc/cpuinfo"));
    Map<String, String> details = new HashMap<>();
    while (detail.find()) {
      details.put(detail.group(1), detail.group(2));
    }
    for (Map.Entry<String, String> e : details.entrySet()) {
      assertEquals(e.getValue(), dev.getJSONObject("cpu").getString(e.getKey()));
    }
    // The "count" value must equal the processors the runtime reports.
    assertEquals(Runtime.getRuntime().availableProcessors(), dev.getJSONObject("cpu").getInt("count"));
    android.view.Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // "display-size" is width and height joined by one space.
    assertEquals(d.getWidth() + " " + d.getHeight(), dev.getString("display-size"));
    // The first entry of "installed" maps the package name to its version name.
    assertEquals("1.0", dev.getJSONArray("installed").getJSONObject(0).getString("se.valranor.nenamark1"));
  }
}
