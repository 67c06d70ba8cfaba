/*
 * A dialog fragment that shows a title, a message, an icon and a Done button, and can report an
 * integer result to its activity. newInstance packs the values into the fragment's arguments.
 * onCreateView reads them back, fills or hides the views and wires the button. Tapping Done
 * dismisses the dialog and passes actionResult to the activity if it implements
 * OnActionDialogDismissListener. onStart then stretches the dialog window to full width.
 */
package com.obravan.main.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obravan.main.R;

public class HAActionResultDialogFragment extends DialogFragment {

	/**
	 * Bundle keys that newInstance writes and onCreateView reads back.
	 */
	private static final String DIALOG_TITLE = "dialog_title";
	private static final String DIALOG_CONTENT = "dialog_content";
	private static final String DIALOG_IMAGE = "dialog_image";
	private static final String DIALOG_RESULT = "dialog_result";
	/**
	 * The result sent when the caller gave none.
	 */
	public static final int ACTION_NO_RESULT = -1;
	private String title;
	private CharSequence message;
	private int imageResourceID;
	private int actionResult = ACTION_NO_RESULT;

	/**
	 * Implemented by the hosting activity to receive the result once Done is tapped.
	 */
	public interface OnActionDialogDismissListener {
		void onActionDialogDismiss(int result);
	}

	/**
	 * Creates the dialog with ACTION_NO_RESULT as its result.
	 */
	public static HAActionResultDialogFragment newInstance(String title, CharSequence message,
														   int imageResource) {
		return newInstance(title, message, imageResource, ACTION_NO_RESULT);
	}


	/**
	 * Values travel in the arguments Bundle rather than in fields, so they survive when the
	 * framework re-creates the fragment.
	 */
	public static HAActionResultDialogFragment newInstance(String title, CharSequence message,
														   int imageResource, int actionResult) {

		HAActionResultDialogFragment info = new HAActionResultDialogFragment();

		Bundle args = new Bundle();
		args.putString(DIALOG_TITLE, title);
		args.putCharSequence(DIALOG_CONTENT, message);
		args.putInt(DIALOG_IMAGE, imageResource);
		args.putInt(DIALOG_RESULT, actionResult);

		info.setArguments(args);
		return info;

	}

	/**
	 * The framework needs a public no-argument constructor to re-create the fragment.
	 */
	public HAActionResultDialogFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.action_result_dialog, container);

		setStyle(DialogFragment.STYLE_NO_TITLE, DialogFragment.STYLE_NORMAL);
		// Back presses and outside touches do not close the dialog; only the Done button dismisses
		// it.
		setCancelable(false);
		Bundle args = getArguments();
		// Without arguments, the views keep their layout defaults and the Done button gets no
		// listener.
		if (args != null) {
			this.title = args.getString(DIALOG_TITLE);
			this.message = args.getCharSequence(DIALOG_CONTENT);
			this.imageResourceID = args.getInt(DIALOG_IMAGE);
			this.actionResult = args.getInt(DIALOG_RESULT, ACTION_NO_RESULT);

			TextView textView = (TextView) v.findViewById(R.id.dialog_title);
			if (textView != null) {
				// A null title or message hides its view, so the layout does not leave an empty
				// gap.
				if (this.title == null) {
					textView.setVisibility(View.GONE);
				} else {
					textView.setText(this.title);
					textView.setVisibility(View.VISIBLE);
				}
			}

			TextView subtitleTextView = (TextView) v.findViewById(R.id.dialog_content);
			if (subtitleTextView != null) {
				if (this.message == null) {
					subtitleTextView.setVisibility(View.GONE);
				} else {
					subtitleTextView.setText(this.message);
					subtitleTextView.setVisibility(View.VISIBLE);
				}
			}

			ImageView imageView = (ImageView) v.findViewById(R.id.dialog_icon);
			if (imageView != null) {
				imageView.setImageResource(imageResourceID);
			}

			final Button doneButton = (Button) v.findViewById(R.id.dialog_done);
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps are ignored while the fragment is not resumed, so dismiss is never run
					// from a paused state.
					if (isResumed()) {
						// The activity is read before dismiss so that the callback target does not
						// depend on the fragment's state afterwards.
						Activity a = getActivity();
						dismiss();

						if (a instanceof OnActionDialogDismissListener) {
							((OnActionDialogDismissListener) a).onActionDialogDismiss(actionResult);
						}
					}
				}
			});
		}
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The no-title feature must be requested before the dialog's content is set, which happens
		// after this method returns.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
		Dialog d = getDialog();
		if (d != null) {
			// The width fills the screen and the height fits the content.
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			d.getWindow().setLayout(width, height);
		}
	}
}
