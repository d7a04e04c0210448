/*
 * Base fragment that forwards navigation, keyboard, dialog and analytics requests to its hosting
 * BaseActivity, or to the App it exposes, so subclasses can call them directly. Every forwarder
 * looks up the host through getBaseActivity. When the fragment is not attached, a forwarder
 * silently does nothing, and a getter returns null. The fragment keeps no state of its own, so
 * each call reflects the host at that moment.
 */
package com.synerio.library.fragments;

import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.view.View;

import com.synerio.library.activities.BaseActivity;
import com.synerio.library.app.App;
import com.synerio.library.dialog.InputDialogFragment;

import java.util.Map;

public class BaseFragment extends Fragment {

    protected BaseActivity getBaseActivity() {
        // The host must be a BaseActivity, otherwise the cast throws ClassCastException; before
        // attach or after detach this returns null.
        return (getActivity() != null) ? (BaseActivity) getActivity() : null;
    }

    /**
     * Forwards val unchanged; a call while detached is dropped without error.
     */
    public void navigateUp(boolean val) {
        BaseActivity c = getBaseActivity();
        if (c != null) {
            c.navigateUp(val);
        }
    }

    /**
     * back is a drawable resource id passed through to the activity as is.
     */
    public void navigateUp(boolean val, @DrawableRes int back) {
        BaseActivity c = getBaseActivity();
        if (c != null) {
            c.navigateUp(val, back);
        }
    }

    /**
     * Returns null when detached, so callers must check the result before use.
     */
    protected App getBaseApplication() {
        BaseActivity c = getBaseActivity();
        return (c != null) ? c.getBaseApplication() : null;
    }

    public void hideKeyboard() {
        BaseActivity c = getBaseActivity();
        if (c != null) {
            c.hideKeyboard();
        }
    }

    public void hideKeyboard(View view) {
        BaseActivity c = getBaseActivity();
        if (c != null) {
            c.hideKeyboard(view);
        }
    }

    public void showKeyboard(View view) {
        BaseActivity c = getBaseActivity();
        if (c != null) {
            c.showKeyboard(view);
        }
    }

    /**
     * Searches the activity's whole view hierarchy, not just this fragment's layout, so it can
     * return views owned by other fragments; returns null when detached.
     */
    public View findViewById(int id) {
        BaseActivity c = getBaseActivity();
        return (c != null) ? c.findViewById(id) : null;
    }

    /**
     * Like every dialog forwarder here, a call made after the fragment has been detached, for
     * instance from a late callback, is skipped.
     */
    protected void showProgressDialog(String title) {
        BaseActivity c = getBaseActivity();
        if (c != null) {
            c.showProgressDialog(title);
        }
    }

    protected void showInfoDialog(String title, String text) {
        // Passes a null listener, so nothing extra runs when the dialog closes.
        showInfoDialog(title, text, null);
    }

    protected void showInfoDialog(String title, String text, View.OnClickListener listener) {
        BaseActivity c = getBaseActivity();
        if (c != null) {
            c.showInfoDialog(title, text, listener);
        }
    }

    protected void showInfoDialog(String title, Spannable text, View.OnClickListener listener) {
        BaseActivity c = getBaseActivity();
        if (c != null) {
            c.showInfoDialog(title, text, listener);
        }
    }

    public void showInputDialog(String title, int inputType, InputDialogFragment.OnInputFinishedListener listener) {
        BaseActivity c = getBaseActivity();
        if (c != null) {
            c.showInputDialog(title, inputType, listener);
        }
    }

    public void showInputDialog(Spannable title, int inputType, InputDialogFragment.OnInputFinishedListener listener) {
        BaseActivity c = getBaseActivity();
        if (c != null) {
            c.showInputDialog(title, inputType, listener);
        }
    }

    protected void showQuestionDialog(String title, String text, View.OnClickListener listenerYes, View.OnClickListener listenerNo) {
        BaseActivity c = getBaseActivity();
        if (c != null) {
            c.showQuestionDialog(title, text, listenerYes, listenerNo);
        }
    }

    /**
     * aceptar and cancelar are forwarded unchanged alongside the two listeners.
     */
    protected void showQuestionDialog(String title, String text, String aceptar, String cancelar, View.OnClickListener listenerYes, View.OnClickListener listenerNo) {
        BaseActivity c = getBaseActivity();
        if (c != null) {
            c.showQuestionDialog(title, text, aceptar, cancelar, listenerYes, listenerNo);
        }
    }

    protected void showQuestionDialog(int image, String title, String text, View.OnClickListener listenerYes, View.OnClickListener listenerNo) {
        BaseActivity c = getBaseActivity();
        if (c != null) {
            c.showQuestionDialog(image, title, text, listenerYes, listenerNo);
        }
    }

    /**
     * The Spannable variant lets the message carry styling spans.
     */
    protected void showQuestionDialog(int image, String title, Spannable text, View.OnClickListener listenerYes, View.OnClickListener listenerNo) {
        BaseActivity c = getBaseActivity();
        if (c != null) {
            c.showQuestionDialog(image, title, text, listenerYes, listenerNo);
        }
    }

    protected void showErrorDialog(String text) {
        BaseActivity c = getBaseActivity();
        if (c != null) {
            c.showErrorDialog(text);
        }
    }

    /**
     * Skipped while detached, just like showProgressDialog.
     */
    protected void hideProgressDialog() {
        BaseActivity c = getBaseActivity();
        if (c != null) {
            c.hideProgressDialog();
        }
    }

    protected void analytics_event(String event, Map<String, Object> params) {
        BaseActivity c = getBaseActivity();
        if (c != null) {
            // Attachment is checked first because getBaseApplication looks the host up again and
            // returns null when detached.
            getBaseApplication().analytics_event(event, params);
        }
    }

    protected void analytics_charge(Integer id, Integer topUp, Float amount, String currency, String number) {
        BaseActivity c = getBaseActivity();
        if (c != null) {
            // All five values are passed to the App unchanged, including any nulls in the boxed
            // arguments.
            getBaseApplication().analytics_charge(id, topUp, amount, currency, number);
        }
    }
}
