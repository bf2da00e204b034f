/*
 * Gathers device details into a caller-supplied JSON object for a score submission: the kernel
 * string, memory and CPU figures parsed from /proc files, cpufreq values from cpu0's sysfs
 * directory, Java heap figures, a fixed list of system properties, the display size and the
 * versions of a few known apps. collectInfo does all of this in one pass, filling the "cpu",
 * "mem", "prop" and "installed" sub-objects as it goes. The static helpers read a file's whole
 * text or first line, or run a command and read its output. They return null (or -1 for an
 * unreadable frequency file) when reading fails, and putting null into a JSONObject stores no key,
 * so missing data simply drops out.
 */
package se.valranor.nenamark;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.valranor.utils.Utils;

public class SystemInfo {
  public void collectInfo(Context c, JSONObject dev) throws JSONException {
    // Each key is read with getprop in its own process in the loop below; a key whose read fails
    // yields null and so gets no entry in "prop".
    final String[] PROPS = new String[] {
      "ro.board.platform",
      "ro.build.version.release",
      "ro.build.description",
      "ro.build.display.id",
      "ro.hardware",
      "ro.modversion",
      "ro.product.brand",
      "ro.product.model",
      "ro.product.name",
      "ro.product.device",
      "ro.product.board",
      "ro.product.manufacturer",
      "ro.product.version",
      "ro.rommanager.developerid"
    };

    dev.put("model", Build.MODEL);

    // This is null when /proc/version can't be read, and putting null leaves no "kernel" key.
    String kernel = getFileContents("/proc/version");
    dev.put("kernel", kernel);

    JSONObject mem = new JSONObject();
    JSONObject cpu = new JSONObject();

    // Memory info
    {
      String mem_info = getFileContents("/proc/meminfo");
      if (mem_info != null) {
        for (String s : mem_info.split("\n")) {
          // Splitting "MemTotal:        513024 kB" on the colon and the whitespace after it gives
          // ["MemTotal", "513024 kB"]; the value keeps its unit text, and lines without exactly
          // two parts are skipped.
          String[] t = s.split(":\\s+");
          if (t.length == 2) {
            if (t[0].equals("MemTotal")) {
              mem.put("total", t[1]);
            } else if (t[0].equals("MemFree")) {
              mem.put("free", t[1]);
            }
          }
        }
      }
    }

    // The same Runtime supplies the processor count here and the heap figures later; those heap
    // figures describe this process's VM, not the device's memory.
    Runtime r = Runtime.getRuntime();

    // CPU info
    {
      JSONArray bogo_mips_array = new JSONArray();
      String cpu_info = getFileContents("/proc/cpuinfo");
      if (cpu_info != null) {
        for (String s : cpu_info.split("\n")) {
          // Here the colon must have whitespace on both sides, as in "BogoMIPS\t: 996.14". A CPU
          // detail such as "CPU implementer\t: 0x41" also splits after "CPU", into three parts.
          String[] t = s.split("(?<=^CPU)\\s+|\\s+:\\s+");
          // A line like "BogoMIPS\t: 996.14" gives two parts. Each core lists its own BogoMIPS, so
          // those values accumulate in an array, while Processor and Features keep the last value
          // seen.
          if (t.length == 2) {
            if (t[0].equals("Processor")) {
              cpu.put("type", t[1]);
            } else if (t[0].equals("BogoMIPS")) {
              bogo_mips_array.put(t[1]);
            } else if (t[0].equals("Features")) {
              cpu.put("features", t[1]);
            }
          } else if (t.length == 3) {
            if (t[0].equals("CPU")) {
              // The second part becomes the key, so "CPU implementer\t: 0x41" stores the key
              // "implementer" with the value "0x41" in cpu.
              cpu.put(t[1], t[2]);
            }
          }
        }
      }

      // The key is left out when no BogoMIPS line was found, rather than being stored as an empty
      // array.
      if (bogo_mips_array.length() > 0) {
        cpu.put("bogomips", bogo_mips_array);
      }

      cpu.put("count", r.availableProcessors());
      // Frequencies come from cpu0 only: the current and minimum frequencies are parsed to int (-1
      // if unreadable), while the maximum frequency and the governor stay as the raw first line of
      // their files.
      cpu.put("scaling_cur_freq", getCPUFrequency("scaling_cur_freq"));
      cpu.put("cpuinfo_min_freq", getCPUFrequency("cpuinfo_min_freq"));
      cpu.put("cpuinfo_max_freq", getCPUInfo("cpuinfo_max_freq"));
      cpu.put("governor", getCPUInfo("scaling_governor"));
    }

    dev.put("cpu", cpu);

    mem.put("vm-total", r.totalMemory());
    mem.put("vm-max", r.maxMemory());
    mem.put("vm-free", r.freeMemory());

    dev.put("mem", mem);

    JSONObject prop = new JSONObject();
    for (String s : PROPS) {
      prop.put(s, getProperty(s));
    }
    dev.put("prop", prop);

    Display d = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // Stored as width and height separated by one space, for example "480 800".
    dev.put("display-size", "" + d.getWidth() + " " + d.getHeight());

    checkInstalledApps(c, dev);
  }

  public void checkInstalledApps(Context c, JSONObject dev) throws JSONException {
    PackageManager packageManager = c.getPackageManager();
    checkApp(packageManager, dev, "se.valranor.nenamark1");
    checkApp(packageManager, dev, "se.valranor.nenamark2");
    checkApp(packageManager, dev, "eu.chainfire.cf3d");
    checkApp(packageManager, dev, "eu.chainfire.cf3d.pro");
  }

  /**
   * Each call reuses the "installed" array already in dev, so repeated calls append to one list.
   * The array is put back even when the app is absent, which leaves an empty array when none of
   * the apps is installed. An entry is a one-key object mapping the package name to its
   * versionName; a package without a versionName adds nothing.
   */
  private void checkApp(PackageManager packageManager, JSONObject dev, String packageName) throws JSONException {
    // Collect all installed apps into one shared array.
    JSONArray arr = dev.optJSONArray("installed");
    if (arr == null) {
      arr = new JSONArray();
    }
    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
      if (packageInfo.versionName != null) {
        arr.put(new JSONObject().put(packageName, packageInfo.versionName));
      }
    } catch (PackageManager.NameNotFoundException e) {
      /* Silently ignore */
    }

    dev.put("installed", arr);
  }

  public static String getProperty(String prop) {
    return getCmdOutput("getprop " + prop);
  }

  /**
   * Runs the command without a shell and returns only the first line of its standard output. It
   * returns null when the process can't start, when reading fails or when the output is empty.
   */
  public static String getCmdOutput(String cmd) {
    Process p = null;
    String result = null;
    try {
      p = Runtime.getRuntime().exec(cmd);
    } catch (IOException e) {
      return result;
    }
    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()), 512);
    try {
      result = reader.readLine();
      reader.close();
    } catch (IOException e) {
      result = null;
    }
    // Ends the process and closes its streams, the reader's too when reading failed.
    p.destroy();

    return result;
  }

  /**
   * Collects every output line until the end of the stream. It returns null when the process can't
   * start or a read fails, and an empty list when the command prints nothing.
   */
  public static ArrayList<String> getCmdOutputs(String cmd) {
    ArrayList<String> result = new ArrayList<String>();
    Process p = null;
    try {
      p = Runtime.getRuntime().exec(cmd);
    } catch (IOException e) {
      return null;
    }
    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()), 512);
    try {
      while (true) {
        String line = reader.readLine();
        if (line == null) {
          break;
        }
        result.add(line);
      }
      reader.close();
    } catch (IOException e) {
      return null;
    }

    return result;
  }

  /**
   * Returns -1 when the cpu0 cpufreq file can't be read; otherwise it returns the file's first
   * line parsed as an int.
   */
  public static int getCPUFrequency(String select) {
    int freq = -1;
    String result = getFileLine("/sys/devices/system/cpu/cpu0/cpufreq/"+select);
    if (result != null) {
      freq = Integer.parseInt(result);
    }

    return freq;
  }

  public static String getCPUInfo(String select) {
    return getFileLine("/sys/devices/system/cpu/cpu0/cpufreq/"+select);
  }

  /**
   * Returns the whole file as read by Utils.readAll, or null on any IOException, a missing file
   * included.
   */
  public static String getFileContents(String fn) {
    String result = null;
    try {
      InputStream is = new FileInputStream(fn);
      result = Utils.readAll(is);
      is.close();
    } catch (IOException e) {
    }
    return result;
  }

  /**
   * Returns the file's first line without its line terminator, or null when the file can't be
   * opened or is empty.
   */
  public static String getFileLine(String fn) {
    String result = null;
    try {
      InputStream is = new FileInputStream(fn);
      BufferedReader reader = new BufferedReader(new InputStreamReader(is), 512);
      result = reader.readLine();
      reader.close();
    } catch(IOException e) {
    }
    return result;
  }
}
