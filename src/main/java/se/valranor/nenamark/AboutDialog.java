/*
 * Builds a cancelable dialog from the given style and layout IDs and shows the bundled about page
 * in its web view. Whenever the dialog is dismissed, whether by the close button or by back, the
 * callback is called.
 */
package se.valranor.nenamark;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

public class AboutDialog {
	public interface OnDismiss {
		public void dismissed();
	}
	
	private Dialog dialog = null;
	
	public AboutDialog(Context activity, int style, int layout, int webview, int closeButton, final OnDismiss callback) {
		if (dialog == null) {
			dialog = new Dialog(activity, style);	
			dialog.setContentView(layout);
			dialog.setCancelable(true);	
			WebView webView = (WebView) dialog.findViewById(webview);
			// Without the web view, no listeners are attached, so the close button does nothing
			// and the callback never fires.
			if (webView == null)
			{
				Log.e("nena","Failed to find web view in about dialog!");
			}
			else
			{
				webView.loadUrl("file:///android_asset/about/about.html");
				webView.setBackgroundColor(Color.BLACK);
				dialog.findViewById(closeButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AboutDialog.this.dialog.dismiss();
					}
				});
			
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						callback.dismissed();
					}
				});
			}
		}
	}
	
	public void show() {
		dialog.show();
	}
}
