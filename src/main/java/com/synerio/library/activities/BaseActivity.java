/*
 * Base activity that the app's screens extend. It carries the shared App session state (name,
 * mobile, user, location, SMS balance, like flag and send-balance country) across activity
 * recreation by writing it into the instance-state Bundle and reading it back. It also wraps the
 * support FragmentManager so that dialog fragments are shown under fixed tags. onCreate and
 * onResume hand the activity to ClientUtils, so subclasses must call super in both. The progress
 * helpers find the fragment again by PROGRESS_DIALOG_FRAGMENT, so showProgressDialog has to come
 * first before updateProgressDialog or hideProgressDialog can act on it.
 */
package com.synerio.library.activities;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.synerio.library.app.App;
import com.synerio.library.data.model.User;
import com.synerio.library.dialog.ErrorDialogFragment;
import com.synerio.library.dialog.InfoDialogFragment;
import com.synerio.library.dialog.InputDialogFragment;
import com.synerio.library.dialog.ProgressDialogFragment;
import com.synerio.library.dialog.QuestionDialogFragment;
import com.synerio.library.utils.ClientUtils;

import java.util.Map;

public class BaseActivity extends AppCompatActivity {
    /**
     * Fixed FragmentManager tags: each show helper passes one, and the progress helpers look their
     * dialog up again by PROGRESS_DIALOG_FRAGMENT.
     */
    public static final String PROGRESS_DIALOG_FRAGMENT = "progressDialog";
    public static final String ERROR_DIALOG_FRAGMENT = "errorDialog";
    public static final String INFO_DIALOG_FRAGMENT = "infoDialog";
    public static final String QUESTION_DIALOG_FRAGMENT = "questionDialog";
    public static final String INPUT_DIALOG_FRAGMENT = "inputDialog";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CANDELA",""+getClass().getName()+".onCreate");
        // ClientUtils receives this activity on every creation, before any subclass code that
        // follows super.onCreate.
        ClientUtils.init(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d("CANDELA","onSaveInstanceState: "+getClass().getName());
        // Each optional value is written only when non-null, because the restore side reads a
        // missing key as "leave App unchanged"; the SMS count and like flag are always written.
        App app = getBaseApplication();

        if ( app.getSendBalanceCountry() != null ) {
            savedInstanceState.putString("send_balance", app.getSendBalanceCountry());
        }
        if ( app.getMyMobile() != null ) {
            savedInstanceState.putString("mobile", app.getMyMobile());
        }
        if ( app.getMyName() != null ) {
            savedInstanceState.putString("name", app.getMyName());
        }
        if ( app.getMyUser() != null ) {
            savedInstanceState.putString("user", app.getMyUser().toJson());
        }
        // Longitude and latitude are saved as a pair, and only when a location exists.
        if ( app.getMyLocation() != null ) {
            savedInstanceState.putDouble("longitude", app.getMyLocation().getLongitude());
            savedInstanceState.putDouble("latitude", app.getMyLocation().getLatitude());
        }
        savedInstanceState.putInt("saldo_sms", app.getMySMS());
        savedInstanceState.putBoolean("like_required", app.getLikeRequired());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("CANDELA","onRestoreInstanceState: "+getClass().getName());

        // Bundle.getString returns null for a missing key, so each null check keeps whatever value
        // App already holds.
        App app = getBaseApplication();
        if ( savedInstanceState.getString("name") != null )
            app.setMyName(savedInstanceState.getString("name"));

        if ( savedInstanceState.getString("send_balance") != null )
            app.setSendBalanceCountry(savedInstanceState.getString("send_balance"));

        if ( savedInstanceState.getString("mobile") != null )
            app.setMyMobile(savedInstanceState.getString("mobile"));

        // The user is restored before the location so that the block below can copy the
        // coordinates into it; fromJson reads back what toJson wrote in onSaveInstanceState.
        if ( savedInstanceState.getString("user") != null )
            app.setUser(User.fromJson(savedInstanceState.getString("user")));

        // Bundle.getDouble returns 0 for an absent key, so 0 means "not saved"; a location with
        // either coordinate exactly 0 is not restored.
        if ( savedInstanceState.getDouble("longitude") != 0 &&
                savedInstanceState.getDouble("latitude") != 0 ) {
            // The provider string only labels where this Location came from.
            Location location = new Location("onRestoreInstanceState");
            location.setLongitude(savedInstanceState.getDouble("longitude"));
            location.setLatitude(savedInstanceState.getDouble("latitude"));
            app.setMyLocation(location);
            if ( app.getMyUser() != null ) {
                app.getMyUser().Longitude = location.getLongitude();
                app.getMyUser().Latitude = location.getLatitude();
            }
        }
        // Missing keys read as 0 and false, so these two always overwrite the values in App.
        app.setMySMS(savedInstanceState.getInt("saldo_sms"));
        app.setLikeRequired(savedInstanceState.getBoolean("like_required"));
        Log.d("CANDELA","Restored settings: "+app);
    }

    protected void onResume() {
        super.onResume();
        ClientUtils.resume(this);
    }

    /**
     * Does nothing when the activity has no support action bar; back is the drawable resource id
     * used for the up arrow.
     */
    public void navigateUp(boolean val, @DrawableRes int back){
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(val);
            getSupportActionBar().setHomeAsUpIndicator(back);
        }
    }

    public void navigateUp( boolean val ){
        if ( getSupportActionBar() != null ){
            getSupportActionBar().setDisplayHomeAsUpEnabled(val);
            // The icon id comes from a runtime name lookup through getResourceId, which gives 0
            // when no such drawable exists and -1 on an exception.
            getSupportActionBar().setHomeAsUpIndicator(getResourceId("ic_arrow_back_white_24dp"));
        }
    }


    /**
     * Each call creates a new fragment and shows it under the same tag.
     */
    public void showProgressDialog(String title) {
        ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(title);
        fragment.show(getSupportFragmentManager(), PROGRESS_DIALOG_FRAGMENT);
    }

    public void updateProgressDialog(String title){
        ProgressDialogFragment f = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_FRAGMENT);
        // Only a dialog that is on screen gets the new title; otherwise the call just logs a
        // warning.
        if (f != null && f.getDialog() != null && f.getDialog().isShowing()){
            f.updateTitle(title);
        }else{
            Log.w("CANDELA","Nothing to update!");
        }
    }

    public void showInfoDialog(String title, String text) {
        // Passes a null listener through to InfoDialogFragment.
        showInfoDialog(title, text, null);
    }

    public void showInfoDialog(String title, String text, View.OnClickListener listener) {
        InfoDialogFragment fragment = InfoDialogFragment.newInstance(title, text, listener);
        fragment.show(getSupportFragmentManager(), INFO_DIALOG_FRAGMENT);
    }

    public void showInfoDialog(String title, Spannable text, View.OnClickListener listener) {
        InfoDialogFragment fragment = InfoDialogFragment.newInstance(title, text, listener);
        fragment.show(getSupportFragmentManager(), INFO_DIALOG_FRAGMENT);
    }

    public void showInputDialog(String title, int input_type, InputDialogFragment.OnInputFinishedListener listener) {
        InputDialogFragment fragment = InputDialogFragment.newInstance(title, input_type, listener);
        fragment.show(getSupportFragmentManager(), INPUT_DIALOG_FRAGMENT);
    }

    public void showInputDialog(Spannable title, int input_type, InputDialogFragment.OnInputFinishedListener listener) {
        InputDialogFragment fragment = InputDialogFragment.newInstance(title, input_type, listener);
        fragment.show(getSupportFragmentManager(), INPUT_DIALOG_FRAGMENT);
    }

    public void showQuestionDialog(String title, String text,
                                   View.OnClickListener listenerYes, View.OnClickListener listenerNo) {
        QuestionDialogFragment fragment = QuestionDialogFragment.newInstance(title, text, listenerYes, listenerNo);
        fragment.show(getSupportFragmentManager(), QUESTION_DIALOG_FRAGMENT);
    }

    public void showQuestionDialog(String title, String text, String accept, String cancel,
                                   View.OnClickListener listenerYes, View.OnClickListener listenerNo){
        QuestionDialogFragment fragment = QuestionDialogFragment.newInstance(title, text, listenerYes, listenerNo);
        // Custom button labels are set on the fragment after newInstance and before show.
        fragment.setAcceptText(accept);
        fragment.setCancelText(cancel);
        fragment.show(getSupportFragmentManager(), QUESTION_DIALOG_FRAGMENT);
    }

    public void showQuestionDialog(String title, Spannable text,
                                   View.OnClickListener listenerYes, View.OnClickListener listenerNo) {
        QuestionDialogFragment fragment = QuestionDialogFragment.newInstance(title, text, listenerYes, listenerNo);
        fragment.show(getSupportFragmentManager(), QUESTION_DIALOG_FRAGMENT);
    }

    public void showQuestionDialog(int resId, String title, Spannable text,
                                   View.OnClickListener listenerYes, View.OnClickListener listenerNo) {
        QuestionDialogFragment fragment = QuestionDialogFragment.newInstance(resId, title, text, listenerYes, listenerNo);
        fragment.show(getSupportFragmentManager(), QUESTION_DIALOG_FRAGMENT);
    }

    public void showQuestionDialog(int resId, String title, String text,
                                   View.OnClickListener listenerYes, View.OnClickListener listenerNo) {
        QuestionDialogFragment fragment = QuestionDialogFragment.newInstance(resId, title, text, listenerYes, listenerNo);
        fragment.show(getSupportFragmentManager(), QUESTION_DIALOG_FRAGMENT);
    }

    public void showErrorDialog(String text) {
        ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(text);
        fragment.show(getSupportFragmentManager(), ERROR_DIALOG_FRAGMENT);
    }

    public void hideProgressDialog(){
        try {
            ProgressDialogFragment f = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_FRAGMENT);
            // Any fragment found under the progress tag is dismissed, whether or not its dialog is
            // showing; a warning is logged only when none exists.
            if (f != null && f.getDialog() != null && f.getDialog().isShowing()){
                f.dismiss();
            }else if (f != null){
                f.dismiss();
            } else{
                Log.w("CANDELA","Nothing to hide");
            }
        }catch(Exception ex){
            Log.w("CANDELA","Error hideProgressDialog: "+ex.getMessage());
        }
    }

    public App getBaseApplication() {
        // The cast requires the Application object to be an App or a subclass, otherwise it throws
        // ClassCastException.
        return (App)getApplication();
    }

    public void hideKeyboard() {
        // When no view has focus there is no window token to use, so nothing happens.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, 0);
    }

    public int getResourceId(String drawableName) {
        try {
            // getIdentifier searches this package's drawables and returns 0 when no name matches;
            // -1 comes only from the catch below.
            return getResources().getIdentifier(drawableName, "drawable", getPackageName());
        } catch (Exception e) {
            Log.e("CANDELA","Error: "+e.getMessage(), e);
            return -1;
        }
    }

    public void analytics_event(String event, Map<String,Object> params) {
        // Analytics calls go straight through to App.
        getBaseApplication().analytics_event(event, params);
    }

    public void analytics_charge(Integer id, Integer topUp, Float amount, String currency,
                              String number) {
        getBaseApplication().analytics_charge(id, topUp, amount, currency, number);
    }


} // BaseActivity
