package com.synerio.library.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synerio.library.R;

/**
 * An info dialog titled with the error string.
 */
public class ErrorDialogFragment extends InfoDialogFragment {

    public static ErrorDialogFragment newInstance(String text) {
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        dialog.text = text;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = getString(R.string.error);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
