/*
 * Plain holder of integer resource IDs; SubmitScoreDialog looks up its style, layout, views and
 * fade animations through them, so they must be set first.
 */
package se.valranor.nenamark;

public class Resources {
	public int style_OverlayDialog;
	public int layout_finished;
	public int id_finished_title;
	public int id_finished_title2;
	public int id_finished_details;
	public int id_finished_thankyouLabel;
	public int id_finished_ButtonBrowse;
	public int id_finished_ButtonSubmit;
	public int id_finished_ButtonBack;
	public int id_nameField;
	public int id_systemField;
	public int anim_fade_out;
	public int anim_fade_in;
}
