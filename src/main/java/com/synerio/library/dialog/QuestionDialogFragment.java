/*
 * Shows a non-cancelable yes/no dialog with an optional title, image and custom button labels, and
 * a message given as plain text or a spannable. A factory or the setters fill the fields, and
 * onCreateView reads them to build the layout. Either button forwards the click to its own
 * listener, if one is set, and then dismisses the dialog. onCreateDialog removes the window title,
 * and onStart widens the window to the screen width once it is showing.
 */
package com.synerio.library.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synerio.library.R;

public class QuestionDialogFragment extends DialogFragment {
    protected int image = 0;
    protected String title;
    protected String text;
    /**
     * Used only when text is null or empty.
     */
    protected Spannable textSpannable;
    /**
     * Each listener receives the clicked button as its View argument and runs before the dialog is
     * dismissed.
     */
    protected View.OnClickListener listenerYes;
    protected View.OnClickListener listenerNo;
    /**
     * No factory sets the labels, so setAcceptText and setCancelText must be called before the
     * view is created; null or empty keeps the layout's own label.
     */
    protected String acceptText;
    protected String cancelText;

    public static QuestionDialogFragment newInstance(String title, String text, View.OnClickListener listenerYes, View.OnClickListener listenerNo) {
        return newInstance(0, title, text, listenerYes, listenerNo);
    }

    public static QuestionDialogFragment newInstance(String title, Spannable text, View.OnClickListener listenerYes, View.OnClickListener listenerNo) {
        return newInstance(0, title, text, listenerYes, listenerNo);
    }

    /**
     * The String and Spannable variants differ only in which message field they fill; the other
     * field stays null.
     */
    public static QuestionDialogFragment newInstance(int image, String title, String text, View.OnClickListener listenerYes, View.OnClickListener listenerNo) {
        QuestionDialogFragment dialog = new QuestionDialogFragment();
        dialog.setImage(image);
        dialog.setText(text);
        dialog.setTitle(title);
        dialog.setListenerYes(listenerYes);
        dialog.setListenerNo(listenerNo);
        return dialog;
    }

    public static QuestionDialogFragment newInstance(int image, String title, Spannable text, View.OnClickListener listenerYes, View.OnClickListener listenerNo) {
        QuestionDialogFragment dialog = new QuestionDialogFragment();
        dialog.setImage(image);
        dialog.setTextSpannable(text);
        dialog.setTitle(title);
        dialog.setListenerYes(listenerYes);
        dialog.setListenerNo(listenerNo);
        return dialog;
    }

    public void setTextSpannable(Spannable textSpannable) {
        this.textSpannable = textSpannable;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public void setListenerYes(View.OnClickListener listenerYes) {
        this.listenerYes = listenerYes;
    }

    public void setListenerNo(View.OnClickListener listenerNo) {
        this.listenerNo = listenerNo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAcceptText(String acceptText) {
        this.acceptText = acceptText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches are ignored, so one of the two listeners, or neither,
        // is the only outcome.
        setCancelable(false);
    }

    /**
     * The message shown is text when non-empty, otherwise textSpannable; for example
     * newInstance(null, "Delete?", yes, no) shows "Delete?" with no title row.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_option, container, false);

        Log.d("CANDELA","Accept="+acceptText+",Cancel="+cancelText);

        // Only a non-empty label replaces the layout default, so passing "" behaves like passing
        // nothing.
        if (!TextUtils.isEmpty(acceptText)) {
            ((Button) rootView.findViewById(R.id.button_aceptar)).setText(acceptText);
        }
        // The accept click calls listenerYes with the button and then dismisses; with a null
        // listener the button just closes the dialog.
        rootView.findViewById(R.id.button_aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listenerYes != null) {
                    listenerYes.onClick(v);
                }
                dismiss();
            }
        });

        if (!TextUtils.isEmpty(cancelText)) {
            ((Button) rootView.findViewById(R.id.button_cancelar)).setText(cancelText);
        }
        // Mirrors the accept button with listenerNo and the cancel label.
        rootView.findViewById(R.id.button_cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listenerNo != null) {
                    listenerNo.onClick(v);
                }
                dismiss();
            }
        });

        ((TextView) rootView.findViewById(R.id.title)).setText(title);
        // A null or empty title hides the row entirely instead of leaving a blank line.
        rootView.findViewById(R.id.title).setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

        ((TextView) rootView.findViewById(R.id.text)).setText(!TextUtils.isEmpty(text) ? text : textSpannable);
        // Only a positive resource id shows the image; 0 or below hides the view so it takes no
        // space.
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
        // The fragment's view becomes the dialog content only after this returns, so the feature
        // request below still succeeds.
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
            // Applied after super.onStart has shown the dialog; without it the window would keep
            // the dialog theme's default size, and the null check covers the fragment being
            // embedded without a dialog.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
