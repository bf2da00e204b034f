/*
 * Shows the end-of-run dialog with the score and device model and lets the user submit the score
 * with a name and comment. Submitting hides the submit button, shows a thank-you label and runs
 * the upload on an AsyncTask. On success, the stored result lets the Browse button open the
 * highlighted score; on failure, an alert closes the dialog. A back press, the Back and Browse
 * buttons and the failure alert each close the dialog and call the callback.
 */
package se.valranor.nenamark;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import se.valranor.utils.Utils;

public class SubmitScoreDialog {
	public interface OnDismiss {
		public void dismissed();
	}
	
	Activity activity;
	Resources resources;
	public ScoreSubmitter scoreSubmitter = new ScoreSubmitter();
	/**
	 * Holds the IDs from the last successful submit, and null means there is nothing to highlight.
	 * showSubmitDialog resets it, so a new dialog never browses to an older score.
	 */
	ScoreSubmitter.SubmitResult lastResult = null;
	Dialog submitDialog;
	
	public SubmitScoreDialog( Activity activity, Resources resources ) {
		this.activity = activity;
		this.resources = resources;
	}
	
	public void showSubmitDialog(final int version, float score, final Map<String, String> extraInfo, final RenderTrace renderTrace, final OnDismiss callback) {
		// Only one dialog is kept; a still-open earlier one is closed without calling its
		// callback.
		if (submitDialog != null)
			submitDialog.dismiss();
		submitDialog = new Dialog(activity, resources.style_OverlayDialog) {
			public void onBackPressed() {
				submitDialog.dismiss();
				callback.dismissed();
			}
		};
		submitDialog.setContentView(resources.layout_finished);
		submitDialog.setCancelable(true);

		lastResult = null;

		final EditText comment = (EditText) submitDialog.findViewById(resources.id_systemField);
		comment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard is hidden on Done or Enter, and returning false leaves the key to
				// the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(comment.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				return false;
			}
		});

		TextView details = (TextView) submitDialog.findViewById(resources.id_finished_details);
		// Locale.US keeps a dot as the decimal mark, so 59.87 prints as " 59.9", padded to width
		// 5.
		details.setText(String.format(Locale.US, "FPS: %5.1f Model: %s", score, Build.MODEL));

		Button back = (Button) submitDialog.findViewById(resources.id_finished_ButtonBack);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitDialog.dismiss();
				submitDialog = null;
				callback.dismissed();
			}
		});

		Button submit = (Button) submitDialog.findViewById(resources.id_finished_ButtonSubmit);
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView nameView = (TextView) submitDialog.findViewById(resources.id_nameField);
				nameView.setEnabled(false);

				TextView systemView = (TextView) submitDialog.findViewById(resources.id_systemField);
				systemView.setEnabled(false);

				fadeOutAndHide(resources, submitDialog.findViewById(resources.id_finished_ButtonSubmit));
				showAndFadeIn(resources, submitDialog.findViewById(resources.id_finished_thankyouLabel));

				// These entries are written into the caller's map and become top-level fields of
				// the submitted JSON.
				extraInfo.put("user-name", nameView.getText().toString());
				extraInfo.put("user-comment", systemView.getText().toString());
				
				submitScore(resources, submitDialog, extraInfo, score, renderTrace, callback);
			}
		});

		submit.requestFocus();

		Button browse = (Button) submitDialog.findViewById(resources.id_finished_ButtonBrowse);
		browse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (lastResult != null) {
					// Without a successful submit, Browse only closes the dialog.
					Uri uri = Server.mkHighlightUri(version, lastResult.dev_id, lastResult.score_id);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(intent);
				}
				submitDialog.dismiss();
				submitDialog = null;
				callback.dismissed();
			}
		});

		submitDialog.show();
	}
	
	AsyncTask<Void, Void, ScoreSubmitter.SubmitResult> asyncTask;
	void submitScore(Resources res, Dialog dialog, Map<String, String> extraInfo, float score, RenderTrace renderTrace, OnDismiss callback) {
		// A score of 0 or less sends nothing, though the thank-you label is already showing.
		if (score > 0) {
			asyncTask = new AsyncTask<Void, Void, ScoreSubmitter.SubmitResult>() {
				@Override
				protected ScoreSubmitter.SubmitResult doInBackground(Void... arg0) {
					// This runs off the UI thread, so the JSON build and the network call both
					// happen there; "%.1f" sends 59.87 as 59.9.
					JSONObject data = scoreSubmitter.prepareSubmitData( activity, String.format(Locale.US, "%.1f", score), renderTrace, extraInfo );
					return scoreSubmitter.submit(data);
				}
				
				@Override
				protected void onPostExecute(ScoreSubmitter.SubmitResult result) {
					// Error results have no dev_id, which marks a failure here.
					if (result.dev_id == null || result.score_id < 0) {
						lastResult = null;
						String err_msg = "Internal error.";
						if (result.error != null)
							err_msg = result.error;
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage("Failed to submit score: " + err_msg)
								.setNeutralButton("Ok", null);
						AlertDialog alert = builder.create();
						alert.setOnDismissListener(new DialogInterface.OnDismissListener() {	
							public void onDismiss(DialogInterface alertDialog) {
								// Back may have closed and notified already.
								if (dialog.isShowing()) {
									dialog.dismiss();
									callback.dismissed();
								}
							}
						});
						alert.show();
					} else {
						lastResult = result;
						// Swaps the thank-you label and first title for the second title and the
						// Browse button, which can now link to lastResult.
						fadeOutAndHide(res, dialog.findViewById(res.id_finished_thankyouLabel));
						fadeOutAndHide(res, dialog.findViewById(res.id_finished_title));
						showAndFadeIn(res, dialog.findViewById(res.id_finished_title2));
						showAndFadeIn(res, dialog.findViewById(res.id_finished_ButtonBrowse));
					}
				}
			};
			asyncTask.execute((Void) null);
		}
	}
	
	void showAndFadeIn(Resources res, View view) {
		Utils.animateAndShow(activity, view, res.anim_fade_in);
	}

	void fadeOutAndHide(Resources res, View view) {
		Utils.animateAndHide(activity, view, res.anim_fade_out);
	}
}
