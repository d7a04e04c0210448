/*
 * Shows a non-cancelable, full-width waiting dialog with a spinning RotateLoading indicator and
 * one line of text. The text is given before showing through newInstance or setTitle, and can be
 * changed while showing through updateTitle. onCreateView binds the two views into fields, and
 * onStart, which runs after it, colours and starts the spinner.
 */
package com.synerio.library.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.synerio.library.R;
import com.victor.loading.rotate.RotateLoading;

public class ProgressDialogFragment extends DialogFragment {
    protected String title;
    protected TextView mTitle;
    protected RotateLoading mLoading;

    public static ProgressDialogFragment newInstance(String title) {
        ProgressDialogFragment d = new ProgressDialogFragment();
        d.setTitle(title);
        return d;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Call only once the view exists, because mTitle is assigned in onCreateView; the field is
     * updated as well so a rebuilt view shows the new text.
     */
    public void updateTitle(String title) {
        setTitle(title);
        mTitle.setText(title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user cannot close it, so the code that showed it must dismiss it when the work ends.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.d("CANDELA", "ProgressDialogFragment.onCreateView");

        View view = inflater.inflate(R.layout.dialog_send_data, container, false);

        mLoading = (RotateLoading) view.findViewById(R.id.rotateloading);
        mTitle = (TextView) view.findViewById(R.id.sending_data);
        // A null title shows an empty line.
        mTitle.setText(title);

        return view;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d("CANDELA", "ProgressDialogFragment.onCreateDialog");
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
            // mLoading is already bound here because onCreateView runs before onStart; the colour
            // is set again on every start.
            mLoading.setLoadingColor(ContextCompat.getColor(dialog.getContext(), R.color.recargadobleacuba));
            mLoading.start();
        }
    }
}
