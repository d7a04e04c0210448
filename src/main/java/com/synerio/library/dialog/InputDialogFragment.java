/*
 * Shows a non-cancelable, full-width dialog with a title, an optional image and one text field,
 * and passes the trimmed text to an OnInputFinishedListener when the accept button is pressed. A
 * factory stores title, input type, image and listener in fields through the setters. onCreateView
 * then reads them to fill the inflated layout and wire both buttons. onCreateDialog removes the
 * window title, and onStart widens the window once it is showing.
 */
package com.synerio.library.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synerio.library.R;

public class InputDialogFragment extends DialogFragment {
    /**
     * Drawable resource id for the header image; 0, the default, or any non-positive value hides
     * the image view.
     */
    protected int image = 0;
    protected String title;
    /**
     * Shown only when title is null or empty, so setting both makes the plain title win.
     */
    protected Spannable titleSpannable;
    /**
     * Passed unchanged to EditText.setInputType, so it takes android.text.InputType flag
     * combinations.
     */
    protected int inputType;
    protected OnInputFinishedListener listener;

    /**
     * Delegates with image 0, so a dialog built here has no image.
     */
    public static InputDialogFragment newInstance(String title, int inputType, OnInputFinishedListener listener) {
        return newInstance(0, title, inputType, listener);
    }

    public static InputDialogFragment newInstance(Spannable title, int inputType, OnInputFinishedListener listener) {
        return newInstance(0, title, inputType, listener);
    }

    public static InputDialogFragment newInstance(int image, String title, int inputType, OnInputFinishedListener listener) {
        InputDialogFragment dialog = new InputDialogFragment();
        dialog.setImage(image);
        dialog.setInputType(inputType);
        dialog.setTitle(title);
        dialog.setListener(listener);
        return dialog;
    }

    /**
     * Leaves title null, which makes onCreateView fall back to this spannable.
     */
    public static InputDialogFragment newInstance(int image, Spannable title, int inputType, OnInputFinishedListener listener) {
        InputDialogFragment dialog = new InputDialogFragment();
        dialog.setImage(image);
        dialog.setInputType(inputType);
        dialog.setTitleSpannable(title);
        dialog.setListener(listener);
        return dialog;
    }

    public void setTitleSpannable(Spannable titleSpannable) {
        this.titleSpannable = titleSpannable;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public void setListener(OnInputFinishedListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches do not close the dialog, so only the two buttons
        // dismiss it.
        setCancelable(false);
    }

    /**
     * Builds the view from the current field values; the title text is title when non-empty,
     * otherwise titleSpannable, so setTitle("") with a spannable set shows the spannable.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_input, container, false);
        rootView.findViewById(R.id.button_cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without calling the listener, so the caller gets no callback for a
                // cancelled input.
                dismiss();
            }
        });
        rootView.findViewById(R.id.button_aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The field is read at click time and trimmed, so typing "  42 " delivers
                    // "42"; an untouched field delivers an empty string.
                    listener.onInput(((EditText) rootView.findViewById(R.id.input)).getText().toString().trim());
                }
                // Runs whether or not a listener is set, and after the callback has returned.
                dismiss();
            }
        });
        ((TextView) rootView.findViewById(R.id.title)).setText(!TextUtils.isEmpty(title) ? title : titleSpannable);
        ((EditText) rootView.findViewById(R.id.input)).setInputType(inputType);
        // Puts focus in the input field as soon as the view is built.
        rootView.findViewById(R.id.input).requestFocus();
        // Resource ids are positive, so only a real id shows the image; the view is explicitly
        // hidden otherwise so it takes no space.
        if (image > 0) {
            rootView.findViewById(R.id.image).setVisibility(View.VISIBLE);
            ((ImageView) rootView.findViewById(R.id.image)).setImageResource(image);
        } else
            rootView.findViewById(R.id.image).setVisibility(View.GONE);
        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DialogFragment sets this fragment's view as the dialog content only after this method
        // returns, which is why the feature request below is still allowed here.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Set after super.onStart has shown the dialog, so the window spans the screen width
            // while its height follows the content; getDialog is null when the fragment is
            // embedded as a plain fragment.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Called only from the accept button, with the trimmed and possibly empty text.
     */
    public interface OnInputFinishedListener {
        void onInput(String input);
    }
}
