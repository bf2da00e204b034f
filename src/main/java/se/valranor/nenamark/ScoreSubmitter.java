/*
 * Turns a benchmark run into a JSON document and posts it, signed, to the score server.
 * prepareSubmitData gathers the score, app version, system info, the report map and an optional
 * per-frame trace. submit serializes that object, signs the text, sends both as form fields and
 * reads back two identifiers. Every outcome of submit, including network and parse failures, comes
 * back as a SubmitResult rather than an exception.
 */
package se.valranor.nenamark;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.valranor.config.Config;
import se.valranor.utils.Utils;

public class ScoreSubmitter {
	/**
	 * Either error is set, or dev_id and score_id are both set, and the remaining fields stay
	 * null.
	 */
	public static class SubmitResult {
		Integer dev_id;
		Integer score_id;
		String error;
		
		public static SubmitResult mkError(String error) {
			SubmitResult sr = new SubmitResult();
			sr.error = error;
			return sr;
		}
		
		public static SubmitResult mkSuccess(Integer dev, Integer score) {
			SubmitResult sr = new SubmitResult();
			sr.dev_id = dev;
			sr.score_id = score;
			return sr;
		}
	}
	
	private static String nenaSigKey = "YOUR_SIGNING_KEY";
	
	public JSONObject prepareSubmitData(Context context, String score, RenderTrace renderTrace, Map<String, String> report) {
		if (Config.LOG) Log.i("nena", "NenaMark score to submit: " + score);
		JSONObject data = null;
		try {
			SystemInfo systemInfo = new SystemInfo();
			data = new JSONObject();
			data.put("score", score);
			try {
				PackageManager packageManager = context.getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				// If the package cannot be found, the version key is simply left out.
				data.put("version", packageInfo.versionName);
			} catch (NameNotFoundException e) {
			}

			JSONObject sys_data = new JSONObject();
			systemInfo.collectInfo(context, sys_data);
			data.put("sysinfo", sys_data);
			data.put("release-build", Config.RELEASE);
			JSONObject times = new JSONObject();
			for (Map.Entry<String, String> e : report.entrySet()) {
				String key = e.getKey();
				// Keys with the time- prefix go into the nested times object with the prefix cut,
				// so time-load becomes load; all other keys are top-level and can overwrite keys
				// put above, such as score.
				if (key.startsWith("time-")) {
					times.put(key.substring(5), e.getValue());
				} else {
					data.put(e.getKey(), e.getValue());
				}
			}
			data.put("times", times);
			if (Config.LOG) Log.i("nena", "Submit data (excl. trace):\n" + data.toString(2));
			JSONArray trace = new JSONArray();
		if (renderTrace != null) {
			// Each frame becomes a nine-element array in a fixed order: frame, wall time, render
			// time and CPU time, then the cube, reflection, shadow, normal and meta values. Every
			// trace array must be at least as long as frames.
			for (int i = 0; i < renderTrace.frames.length; i++) {
				JSONArray frame_info = new JSONArray();
				frame_info.put(0, renderTrace.frames[i]);
				frame_info.put(1, renderTrace.walltimes[i]);
				frame_info.put(2, renderTrace.rendertimes[i]);
				frame_info.put(3, renderTrace.cputimes[i]);
				frame_info.put(4, renderTrace.cube[i]);
				frame_info.put(5, renderTrace.reflection[i]);
				frame_info.put(6, renderTrace.shadow[i]);
				frame_info.put(7, renderTrace.normal[i]);
				frame_info.put(8, renderTrace.meta[i]);
				trace.put(i, frame_info);
			}
			data.put("trace", trace);
		}
		} catch (JSONException e) {
			// A null return stands for any JSON failure; submit then fails on it and reports an
			// error.
			data = null;
		}
		return data;
	}
	
	public SubmitResult submit(JSONObject data) {
		SubmitResult result = null;
		try {
			String data_string = data.toString();
			// The signature covers exactly the string sent as data, so both must come from the
			// same toString call.
			String sig_string = Utils.signString(data_string, nenaSigKey);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("data", data_string));
			nameValuePairs.add(new BasicNameValuePair("sig", sig_string));
			HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
			HttpPost request = new HttpPost(Server.nena_submit_url);
			request.setEntity(entity);
			HttpParams httpParameters = new BasicHttpParams();
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpResponse response = client.execute(request);
			final int status_code = response.getStatusLine().getStatusCode();
			boolean success = status_code == 200;
			if (Config.LOG) Log.i("nena", "Submit status: " + status_code);
			
			if( success ) {
				InputStream stream = response.getEntity().getContent();
				String[] values = Utils.parseSimpleXML(stream, "identifier");
				// The response must yield exactly two identifier values, device ID first and score
				// ID second; a non-numeric value throws and becomes an error result below.
				if( values.length == 2 && values[0] != null && values[1] != null ) {
					int dev_id = Integer.parseInt(values[0]);
					int score_id = Integer.parseInt(values[1]);
					if ( Config.LOG ) Log.i("nena", "Submit result: " + dev_id + " " + score_id);
					result = SubmitResult.mkSuccess(dev_id, score_id);
				} else {
					result = SubmitResult.mkError("Failed to parse server response.");
				}
			} else {
				// On any status other than 200, the response body itself becomes the error
				// message.
				String message = Utils.readAll(response.getEntity().getContent());
				result = SubmitResult.mkError(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = SubmitResult.mkError(e.toString());
		}
		
		return result;
	}
}
