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
import android.widget.TextView;

import com.synerio.library.R;

/**
 * Non-cancelable message dialog with a title and one OK button, which runs the listener, if any,
 * then dismisses. Set every field before it is shown.
 */
public class InfoDialogFragment extends DialogFragment {
    protected String title;
    protected String text;
    protected Spannable textSpannable;
    protected View.OnClickListener listener;

    public static InfoDialogFragment newInstance(String title, String text, View.OnClickListener listener) {
        InfoDialogFragment dialog = new InfoDialogFragment();
        dialog.title = title;
        dialog.text = text;
        dialog.listener = listener;
        return dialog;
    }

    public static InfoDialogFragment newInstance(String title, Spannable text, View.OnClickListener listener) {
        InfoDialogFragment dialog = new InfoDialogFragment();
        dialog.title = title;
        dialog.textSpannable = text;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_info, container, false);
        rootView.findViewById(R.id.button_aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
        ((TextView) rootView.findViewById(R.id.title)).setText(title);
        ((TextView) rootView.findViewById(R.id.title)).setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.text)).setText(!TextUtils.isEmpty(text) ? text : textSpannable);
        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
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
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
