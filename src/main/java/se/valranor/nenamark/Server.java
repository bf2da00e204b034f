/*
 * Builds links into the score site, one highlighting a submitted score and one highlighting a
 * device model.
 */
package se.valranor.nenamark;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

public class Server {
	private static String nena_view_url = "http://benchmark.example/view";	
	public static URI nena_submit_url = URI.create("http://score.benchmark.example/submit");
	
	public static Uri mkHighlightUri(int version, int dev_id, int score_id) {
		// For version 2, dev 5 and score 9, the query is ?version=2&highlight_id=5&score_id=9 with
		// the fragment dev_id-5.
		return Uri.parse(nena_view_url + "?version=" + version + "&highlight_id=" + dev_id + "&score_id=" + score_id + "#dev_id-" + dev_id);
	}
	
	public static Uri mkBrowseUri(int version, String model) {
		try {
			// URLEncoder turns spaces into +, which is swapped for %20, so "My Phone" becomes
			// My%20Phone; if UTF-8 is unsupported, only the version is kept.
			String encoded_model = URLEncoder.encode(model, "utf-8").replace("+", "%20");
			return Uri.parse(nena_view_url+"?version="+version+"&highlight_model="+encoded_model+"#dev_model-"+encoded_model);
		} catch (UnsupportedEncodingException e) {
			return Uri.parse(nena_view_url+"?version="+version);
		}
	}
}
