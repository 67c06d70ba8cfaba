/*
 * Shows a platform dialog without its own title bar whose content is an optional title, a message
 * and a dismiss button. newInstance stores title and message in the fragment arguments, which
 * onCreateView reads back. onDismiss forwards to the listener set by newInstance.
 */
package com.obravan.main.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.obravan.main.R;

/**
 * An information dialog with a title, a scrollable message and a dismiss button. The listener
 * hears every dismissal, whether by the button, back or a tap outside.
 */
public class HASimpleInfoDialogFragment extends DialogFragment {

    /**
     * Argument keys, written only by newInstance and read only by onCreateView.
     */
    private static final String DIALOG_TITLE = "dialog_title";
    private static final String DIALOG_MESSAGE = "dialog_message";

    public interface OnInfoDialogDismissListener {
        void onDialogDismiss();
    }

    private OnInfoDialogDismissListener listener;

    public static HASimpleInfoDialogFragment newInstance(String title, CharSequence message,
                                                         OnInfoDialogDismissListener listener) {
        HASimpleInfoDialogFragment fragment = new HASimpleInfoDialogFragment();

        Bundle args = new Bundle();
        args.putString(DIALOG_TITLE, title);
        args.putCharSequence(DIALOG_MESSAGE, message);
        fragment.setArguments(args);

        // The listener can't go into the arguments; after a recreation there is none.
        fragment.listener = listener;
        return fragment;
    }

    /**
     * The platform recreates the fragment through this no-argument constructor. That is why title
     * and message live in the arguments rather than in fields.
     */
    public HASimpleInfoDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window feature must be requested before content is set. Doing it here, before
        // onCreateView's view is attached, removes the platform title bar so only the layout's
        // title shows.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.simple_info_dialog, container, false);

        Bundle args = getArguments();
        // Arguments are null when the fragment was built with the bare constructor. The title is
        // then hidden and the message set to null, which shows as empty text.
        String title = args != null ? args.getString(DIALOG_TITLE) : null;
        CharSequence message = args != null ? args.getCharSequence(DIALOG_MESSAGE) : null;

        TextView titleView = (TextView) v.findViewById(R.id.info_dialog_title);
        // A null title hides the view entirely rather than leaving an empty line.
        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        ((TextView) v.findViewById(R.id.info_dialog_message)).setText(message);

        v.findViewById(R.id.info_dialog_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button goes through dismiss(), so it reaches the same onDismiss callback as
                // back or an outside tap.
                dismiss();
            }
        });
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The null check matters after a recreation, when the listener field is empty and
        // dismissing would otherwise fail.
        if (listener != null) {
            listener.onDialogDismiss();
        }
    }
}
