/*
 * Shows the user's name, app version and activated mobile number, and drives the activation of
 * that number. Tapping activate opens a phone sign-in screen. When the fragment resumes with a
 * signed-in Firebase user but no stored mobile, onResume normalizes the signed-in number and
 * checks its calling code against the SIM carrier's. It then sends the number to verifyCode, which
 * stores the returned SMS balance and mobile and signs the session out. Each stage reports a
 * status map to DataService.activationStatus. updateUI redraws from the application's stored
 * values, and renaming plus the footer links are independent side actions.
 */
package com.synerio.recargasgratis.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synerio.library.activities.NavigatorActivity;
import com.synerio.library.activities.VerifyActivity;
import com.synerio.library.data.services.DataService;
import com.synerio.library.fragments.BaseFragment;
import com.synerio.library.utils.ClientUtils;
import com.synerio.library.utils.FormatUtils;
import com.synerio.recargasgratis.R;
import com.synerio.recargasgratis.activities.MainActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends BaseFragment {
    /**
     * Request code for VerifyActivity; a RESULT_OK carrying it only redraws the view in
     * onActivityResult.
     */
    private static final int VERIFY_RESULT = 202;
    /**
     * Request code for the phone sign-in screen started by onActivarPressed.
     */
    private static final int RC_SIGN_IN = 123;

    /**
     * The bound fields stay null until ButterKnife.bind runs in onCreateView, so updateUI must not
     * be called before that.
     */
    @Bind({R.id.mi_nombre})
    protected TextView mMyName;

    @Bind({R.id.ajustes_details_version})
    protected TextView mVersion;

    @Bind({R.id.mi_celular})
    protected TextView mMyMobile;

    @Bind({R.id.activar_footer})
    protected TextView mActivarFooter;

    @Bind({R.id.button_activar})
    protected Button mActivarButton;

    @Bind({R.id.separador_buttons})
    protected View mButtonsSeparator;

    // *********************************************
    // Lifecycle Management
    // *********************************************

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CANDELA", getClass().getName() + ".onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("CANDELA", getClass().getName() + ".onCreateView");

        // Inflated with a null parent, so the container's layout parameters are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.fragment_settings, null);
        // Binding has to precede updateUI, which dereferences the bound fields.
        ButterKnife.bind(this, view);

        ((MainActivity)getBaseActivity()).setElevation(5.0f);

        // Fills the views once at creation; onResume redraws again on its non-activation path.
        updateUI();

        navigateUp(false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("CANDELA", "Found firebase session: " + FirebaseAuth.getInstance().getCurrentUser());

        // Activation only proceeds with a Firebase user and no stored mobile. Once verifyCode
        // stores the mobile, later resumes always take the else branch.
        if (FirebaseAuth.getInstance().getCurrentUser() != null && TextUtils.isEmpty(getBaseApplication().getMyMobile())) {
            String phoneNumber = FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber();
            // Normalizes the signed-in number to E.164, using the SIM carrier's country,
            // uppercased, as the default region.
            String mobile = FormatUtils.formatPhoneE164(phoneNumber, ClientUtils.carrierCountry().toUpperCase());

            // credentials holds one key/value pair that goes to validateCode; status starts as a
            // copy of it and gains diagnostic entries.
            Map<String,String> credentials = new HashMap<String, String>();
            String value = String.valueOf(new char[] {'f','i','r','e','b','a','s','e'});
            String key = String.valueOf(new char[]{'o','a','u','t','h','_','c','o','n','s','u','m','e','r','_','k','e','y'});
            credentials.put(key, value);

            // status is diagnostic only and is sent to activationStatus whether or not
            // verification goes ahead.
            Map<String,String> status = new HashMap<String, String>();
            status.putAll(credentials);
            status.put("FormatUtils.formatPhoneE164 (mobile)",""+mobile);
            status.put("FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber() (phoneNumber)",""+phoneNumber);
            status.put("Country",""+ClientUtils.carrierCountry().toUpperCase());

            // The libphonenumber results only feed status. A parse failure is logged and the flow
            // continues with mobile as computed above.
            try {
                Phonenumber.PhoneNumber thePhoneNumber = PhoneNumberUtil.getInstance().parse(phoneNumber, ClientUtils.carrierCountry().toUpperCase());
                String region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(thePhoneNumber.getCountryCode());
                status.put("PhoneNumberUtil.Region",""+region);
                status.put("PhoneNumberUtil.IsValid",""+PhoneNumberUtil.getInstance().isValidNumber(thePhoneNumber));
                status.put("PhoneNumberUtil.PhoneType",""+PhoneNumberUtil.getInstance().getNumberType(thePhoneNumber));
                status.put("PhoneNumberUtil.formatted",""+PhoneNumberUtil.getInstance().format(thePhoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164));
            } catch (Exception ex) {
                Log.e("CANDELA", "Error: " + ex.getLocalizedMessage());
            }

            // Falls back to the raw Firebase number when E.164 formatting gives nothing, so a
            // non-empty sign-in number still reaches the calling-code check.
            if (TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(phoneNumber)) {
                mobile = phoneNumber;
            }

            DataService.getInstance().activationStatus(status);

            // An empty mobile is only logged. The Firebase session is not signed out on this path,
            // so the next onResume tries again with the same user.
            if (TextUtils.isEmpty(mobile) || credentials.isEmpty()) {
                Log.d("CANDELA", "mobile is empty: " + mobile);
            } else {
                // The number must begin with "+" and the carrier's calling code. For example, with
                // prefix "52", "+52…" passes while "+34…" shows the error dialog.
                if (!mobile.startsWith("+" + ClientUtils.carrierPrefix())) {
                    String msg = getString(R.string.error_calling_code);
                    // Substitutes the number for [PHONE] and the expected prefix for
                    // [CALLING_CODE] in the localized message.
                    msg = TextUtils.replace(msg, new String[]{"[PHONE]", "[CALLING_CODE]"}, new String[]{mobile, ClientUtils.carrierPrefix()}).toString();

                    new AlertDialog.Builder(getBaseActivity())
                            .setTitle(getString(R.string.error))
                            .setMessage(msg)
                            .setNeutralButton(R.string.aceptar, null)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                    // Signing out on a mismatch removes the Firebase user, so a later resume does
                    // not retry this number; the user has to activate again.
                    clearCredentials();
                } else {
                    // verifyCode signs the session out after both success and failure.
                    verifyCode(mobile, credentials);
                }
            }
        } else {
            // Reached with no Firebase user or with a mobile already stored: reports that state,
            // redraws and signs out any leftover session.
            Map<String,String> status = new HashMap<String, String>();
            status.put("FirebaseAuth.getInstance().getCurrentUser()",""+FirebaseAuth.getInstance().getCurrentUser());
            status.put("getBaseApplication().getMyMobile()",""+getBaseApplication().getMyMobile());
            DataService.getInstance().activationStatus(status);

            updateUI();
            clearCredentials();
        }

    }

    /**
     * Redraws from the application's stored values, showing a null name or mobile as empty text.
     */
    private void updateUI() {
        mVersion.setText(ClientUtils.clientInfo().get("version"));
        mMyName.setText(getBaseApplication().getMyName() != null ? getBaseApplication().getMyName() : "");
        mMyMobile.setText(getBaseApplication().getMyMobile() != null ? "" + getBaseApplication().getMyMobile() : "");

        // The activate button, its footer and the separator appear together only while no mobile
        // is stored. GONE also removes them from the layout.
        if (TextUtils.isEmpty(getBaseApplication().getMyMobile())) {
            mActivarButton.setVisibility(View.VISIBLE);
            mActivarFooter.setVisibility(View.VISIBLE);
            mButtonsSeparator.setVisibility(View.VISIBLE);
        } else {
            mActivarButton.setVisibility(View.GONE);
            mActivarFooter.setVisibility(View.GONE);
            mButtonsSeparator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("CANDELA", getClass().getName()+".onActivityResult requestCode: "+requestCode+", resultCode: "+resultCode);
        Log.d("CANDELA", "data: "+data+", "+(data != null ? data.getExtras() : "no data"));

        // Process debug data
        if (data != null && data.getExtras() != null) {
            // The extras are only logged; nothing from them is used apart from the IdpResponse
            // parsed below.
            for (String key : data.getExtras().keySet()) {
                Object value = data.getExtras().get(key);
                Log.d("CANDELA", String.format("%s %s (%s)", key, value != null ? value.toString() : "", value != null ? value.getClass().getName() : ""));

            }
        }

        // Process request
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RC_SIGN_IN: // Activity result
                    IdpResponse idpResponse = IdpResponse.fromResultIntent(data);
                    Log.d("CANDELA", "IdpResponse: " + idpResponse);

                    Map<String,String> status = new HashMap<String, String>();
                    status.put("IdpResponse.fromResultIntent(data)",""+idpResponse);
                    // The phone number is read only when a response was parsed; otherwise just the
                    // null response is reported.
                    if (idpResponse != null) {
                        status.put("idpResponse.getPhoneNumber()", "" + idpResponse.getPhoneNumber());
                    }

                    DataService.getInstance().activationStatus(status);

                    break;

                // VerifyActivity success only redraws, so updateUI shows whatever mobile the
                // application holds at that point.
                case VERIFY_RESULT: // Activity result

                    updateUI();
                    break;

                default: // Ignored
            }
        } else {
            // Any non-OK result is logged; only the sign-in request code triggers the fallback
            // below.
            Log.w("CANDELA", "Warning: activity result not ok (" + resultCode + ") for request code " + requestCode);
            // A phone sign-in that gave no number falls back to verifying the mobile by SMS code.
            if (requestCode == RC_SIGN_IN) {
                startActivityForResult(new Intent(getBaseActivity(), VerifyActivity.class), VERIFY_RESULT);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.d("CANDELA", getClass().getName() + ".onSaveInstanceState: " + outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        Log.d("CANDELA", getClass().getName() + ".onViewStateRestored: " + savedInstanceState);
    }

    // *********************************************
    // Cross selection
    // *********************************************

    protected void onCross1Pressed(View view) {
        // Opens the URI from a string resource with ACTION_VIEW. Failures such as no app able to
        // handle it are logged instead of crashing. These cross handlers have no click binding in
        // this class.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.cross1_app)));
            startActivity(intent);
        } catch (Exception ex) {
            Log.e("CANDELA", "Error", ex);
        }
    }

    protected void onCross2Pressed(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.cross2_app)));
            startActivity(intent);
        } catch (Exception ex) {
            Log.e("CANDELA", "Error", ex);
        }
    }

    protected void onCross3Pressed(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.cross3_app)));
            startActivity(intent);
        } catch (Exception ex) {
            Log.e("CANDELA", "Error", ex);
        }
    }

    // *********************************************
    // Header Events
    // *********************************************

    @OnClick(R.id.button_activar)
    protected void onActivarPressed(View view) {
        // An empty carrier country is taken to mean no SIM, which shows an error instead of
        // starting sign-in.
        String carrierCountry = ClientUtils.carrierCountry();
        boolean simPresent = !TextUtils.isEmpty(carrierCountry);

        if (!simPresent) {
            showErrorDialog(getString(R.string.error_no_sim));
        } else {
            // Reports the activation tap before the sign-in screen opens.
            Map<String,String> status = new HashMap<String, String>();
            status.put("onActivarPressed()","1");
            DataService.getInstance().activationStatus(status);

            // Start authorization
            startActivityForResult(
                    AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setProviders(Arrays.asList(new AuthUI.IdpConfig.Builder("phone").build()))
                            .setIsSmartLockEnabled(false)
                            .build(),
                    RC_SIGN_IN);
        }
    }

    @OnClick(R.id.mi_nombre_container)
    protected void onCambiarNombrePressed(View view) {
        // A single-line field is created for each dialog, and the listeners capture it as final.
        final EditText txtName = new EditText(getBaseActivity());

        txtName.setLines(1);
        txtName.setMaxLines(1);
        txtName.setSingleLine();

        new AlertDialog.Builder(getBaseActivity())
                .setTitle(getString(R.string.mis_datos))
                .setMessage(getString(R.string.introduce_nombre))
                .setView(txtName)
                .setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both buttons hide the keyboard first so it does not stay open after the
                        // dialog closes.
                        hideKeyboard(txtName);

                        String name = txtName.getText().toString();
                        // Uploads only a non-empty name that differs from the stored one. Empty or
                        // unchanged input closes the dialog with no request.
                        if (!TextUtils.isEmpty(name) && !name.equals(getBaseApplication().getMyName()))
                            upload_settings(name);
                    }
                })
                .setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeyboard(txtName);
                    }
                })
                .show();
    }

    /**
     * Keeps a progress dialog up until a callback arrives. Even a successful reply is treated as a
     * failure when it has an "error" key. Otherwise the server's "name" is preferred over the
     * typed one.
     */
    private void upload_settings(final String name) {
        showProgressDialog(getString(R.string.sending_data));
        DataService.getInstance().updateSettings(name, new DataService.MapListener() {
            @Override
            public void onSuccess(Map<String, Object> map) {
                hideProgressDialog();

                if (map.containsKey("error")) {
                    showErrorDialog(map.get("error").toString());
                } else {
                    if (map.containsKey("name")) {
                        mMyName.setText(map.get("name").toString());
                    } else {
                        mMyName.setText(name);
                    }

                    // Saved from the TextView text so the stored name always matches what is
                    // displayed.
                    getBaseApplication().setMyName("" + mMyName.getText());
                    showInfoDialog(getString(R.string.atencion), getString(R.string.tus_datos_ok));
                }
            }
        }, new DataService.ErrorListener() {
            @Override
            public void onError(DataService.DataServiceException error) {
                hideProgressDialog();

                // On a service error a generic message is shown and the stored name is left
                // unchanged.
                showErrorDialog(getString(R.string.en_estos_momentos));
            }
        });
    }

    // *********************************************
    // Footer Events
    // *********************************************

    @OnClick(R.id.button_terminos)
    protected void onTerminosPressed(View view) {
        // The language comes from the preferences file named by the client's "app" value and
        // defaults to "es" when unset.
        final String lang = getBaseApplication().getSharedPreferences(ClientUtils.clientInfo().get("app"), Activity.MODE_PRIVATE).getString("language", "es");
        // The current-millis ts parameter makes every opened URL distinct.
        final String url = "file:///android_asset/terminos.html?lang="+lang+"&ts="+System.currentTimeMillis();

        try {
            Intent intent = new Intent(getBaseActivity(), NavigatorActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);

            // Sets a slide-up enter and a static exit animation; it has to follow startActivity to
            // apply to that transition.
            getBaseActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
        } catch (Exception ex) {
            Log.e("CANDELA", "Error", ex);
        }
    }

    @OnClick(R.id.button_fb)
    protected void onFbPressed(View view) {
        // Logs a Share event with Action "Intent" before sharing. A second event with Action
        // "Success" follows only on a successful callback; cancel and error are only logged.
        Map<String,Object> params = new HashMap<String, Object>() {{
            put("Referer", "Facebook");
            put("Action", "Intent");
        }};
        analytics_event("Share", params);

        ((MainActivity)getBaseActivity()).shareFb(new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(com.facebook.share.Sharer.Result result) {
                Map<String,Object> params = new HashMap<String, Object>() {{
                    put("Referer", "Facebook");
                    put("Action", "Success");
                }};
                analytics_event("Share", params);

                Log.d("CANDELA", "Shared FB OK? " + result.getPostId());

                showInfoDialog(getString(R.string.gracias),getString(R.string.share_gracias));
            }

            @Override
            public void onCancel() {
                Log.d("CANDELA", "Share FB Cancel");
            }

            @Override
            public void onError(FacebookException e) {
                Log.e("CANDELA", "Share FB Error: " + e.getMessage(), e);
            }
        });
    }

    @OnClick(R.id.button_ayuda)
    protected void onAyudaPressed(View view) {
        ((MainActivity)getBaseActivity()).help();
    }

    @OnClick(R.id.button_privacidad)
    protected void onPrivacidadPressed(View view) {
        // Same language lookup and cache-distinct URL as the terms page, for the privacy asset.
        final String lang = getBaseApplication().getSharedPreferences(ClientUtils.clientInfo().get("app"), Activity.MODE_PRIVATE).getString("language", "es");
        final String url = "file:///android_asset/privacidad.html?lang="+lang+"&ts="+System.currentTimeMillis();

        try {
            Intent intent = new Intent(getBaseActivity(), NavigatorActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);

            getBaseActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.no_anim);
        } catch (Exception ex) {
            Log.e("CANDELA", "Error", ex);
        }
    }

    @OnClick(R.id.button_valorar)
    protected void onValorarPressed(View view) {
        // The Rate event is logged before the store link opens, so it is counted even when opening
        // fails.
        Map<String,Object> params = new HashMap<String, Object>() {{
            put("Referer", "Settings");
        }};
        analytics_event("Rate", params);

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.market_url)));
            startActivity(intent);
        } catch (Exception ex) {
            Log.e("CANDELA", "Error", ex);
        }
    }

    // *********************************************
    // Internal methods
    // *********************************************

    private void clearCredentials() {
        // Every verification outcome and the calling-code mismatch end here. Signing out clears
        // the Firebase user, so onResume does not verify the same session twice.
        Log.d("CANDELA", "Clearing Firebase Session");
        AuthUI.getInstance().signOut(getBaseActivity());
    }

    /**
     * Sends the mobile and credentials to validateCode behind a progress dialog. On success it
     * stores the SMS balance and the mobile, which hides the activation controls. Either outcome
     * signs the session out.
     */
    private void verifyCode(final String mobile, Map<String, String> credentials) {
        showProgressDialog(getString(R.string.sending_data));
        DataService.getInstance().validateCode(mobile, credentials, new DataService.MapListener() {
            @Override
            public void onSuccess(Map<String, Object> map) {
                hideProgressDialog();
                clearCredentials();

                // A successful reply carrying "error" shows that text and stores nothing, so the
                // mobile stays unset and activation can be retried.
                if (map.containsKey("error")) {
                    showErrorDialog(map.get("error").toString());
                } else {
                    // Keeps the stored balance, floored at 0, unless the reply has saldo_sms. That
                    // value is parsed through Double so "12.0" becomes 12. getMySMS must not be
                    // null here.
                    Integer saldo = getBaseApplication().getMySMS().intValue() > 0 ? getBaseApplication().getMySMS().intValue() : 0;
                    if (map.containsKey("saldo_sms"))
                        saldo = Double.valueOf("" + map.get("saldo_sms")).intValue();

                    getBaseApplication().setMySMS(saldo);
                    // Storing the mobile makes updateUI hide the activation controls and makes
                    // onResume skip verification from now on.
                    getBaseApplication().setMyMobile(mobile);

                    // With a "msg" the redraw waits until the info dialog's button is pressed. The
                    // title falls back to the atencion string.
                    if (map.containsKey("msg")) {
                        showInfoDialog(map.containsKey("title") ? map.get("title").toString() : getString(R.string.atencion), map.get("msg").toString(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updateUI();
                            }
                        });
                    } else {
                        updateUI();
                    }
                }
            }
        }, new DataService.ErrorListener() {
            @Override
            public void onError(DataService.DataServiceException error) {
                hideProgressDialog();
                clearCredentials();

                // Service errors show a generic message. The session is already signed out, so the
                // user must sign in again.
                showErrorDialog(getString(R.string.en_estos_momentos));
            }
        });
    }

}
