/*
 * Runs a two-step phone verification form. onCreate detects the carrier country and shows its
 * flag, its dialing code and an example mobile number as the hint, and it formats typed digits for
 * that region. The send button runs verify_send, which checks the number with libphonenumber and
 * asks the user to confirm its international form before request_code calls DataService. A
 * successful request calls present_code, which locks the number field and sets mCodeRequired, so
 * the next send goes to validate_code instead. Both server calls use the E.164 string that
 * verify_send stored on the first pass.
 */
package com.synerio.library.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synerio.library.R;
import com.synerio.library.data.services.DataService;
import com.synerio.library.utils.ClientUtils;
import com.synerio.library.utils.PhoneNumberFormattingTextWatcher;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Map;

/**
 * Two-step mobile verification screen. First the number is entered, confirmed and a code is
 * requested. Then the code row appears and the code is validated. The caller gets RESULT_OK with
 * "saldo_sms" and "mobile" extras, or RESULT_CANCELED on cancel.
 */
public class VerifyActivity extends BaseActivity {

    protected EditText mTextFieldCelular;
    protected EditText mTextFieldCodigo;
    protected View mCodigoSeparator;
    /**
     * The code row and its separator become visible only in present_code, once a code has been
     * requested.
     */
    protected View mCodigoRow;

    protected ImageView mCountryFlag;
    protected TextView mCountryCode;
    /**
     * Region used to parse, format and check every number; it comes from the carrier and falls
     * back to "ES" when empty.
     */
    protected String mCountryIsoCode;

    /**
     * Both are set by verify_send before the confirmation dialog. The E.164 form goes to
     * DataService for the request and for validation, and the international form is returned to
     * the caller as "mobile".
     */
    protected String mFormmatedNumberE164;
    protected String mFormmatedNumberInternational;
    /**
     * False while the number is entered. present_code sets it true, after which every send also
     * requires the code field and calls validate_code. Nothing here sets it back to false.
     */
    protected Boolean mCodeRequired = Boolean.FALSE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activar_celular);

        mTextFieldCelular = (EditText) findViewById(R.id.celular);
        mTextFieldCodigo = (EditText) findViewById(R.id.codigo);

        mCodigoSeparator = findViewById(R.id.codigo_separator);
        mCodigoRow = findViewById(R.id.codigo_row);

        mCountryFlag = (ImageView) findViewById(R.id.country_flag);
        mCountryCode = (TextView) findViewById(R.id.country_code);

        findViewById(R.id.button_cancelar).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        verify_cancel();
                    }
                }
        );

        findViewById(R.id.button_enviar).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        verify_send();
                    }
                }
        );

        // Clicks on the root node, when the layout has one, are only logged.
        if (findViewById(R.id.root_node) != null){
            Log.d("APP_LOG", "[ROOT FOUND]");
            findViewById(R.id.root_node).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d("APP_LOG", "[ROOT CLICK]");
                        }
                    }
            );
        }

        mTextFieldCelular.requestFocus();
        // The 50 ms delay lets the focus request take effect before the keyboard is asked for.
        mTextFieldCelular.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(mTextFieldCelular);
            }
        }, 50);

        // Upper-cased to match libphonenumber's region codes, which are used below for the example
        // number, parsing and the country code check.
        mCountryIsoCode = ClientUtils.carrierCountry().toUpperCase();
        Log.d("APP_LOG", "Found country: " + mCountryIsoCode);

        if (!TextUtils.isEmpty(mCountryIsoCode)){
            // Flag drawables are looked up by name, e.g. "ES" gives "flag_es". A result of 0 (no
            // such drawable) or -1 (the lookup failed) shows flag_unknown.
            int flag = getResourceId("flag_" + mCountryIsoCode.toLowerCase());
            Log.d("APP_LOG", "Flag ID: " + flag);

            if (flag > 0){
                mCountryFlag.setImageResource(flag);
            }
            else {
                mCountryFlag.setImageResource(R.drawable.flag_unknown);
            }
        }
        else {
            mCountryFlag.setImageResource(R.drawable.flag_unknown);
        }

        mCountryIsoCode = mCountryIsoCode.toUpperCase();

        // An empty detection falls back to "ES", so the example number, the watcher and later
        // parsing always get a region.
        if (TextUtils.isEmpty(mCountryIsoCode)){
            mCountryIsoCode = "ES";
        }

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber exampleNumber = phoneUtil.getExampleNumberForType(mCountryIsoCode, PhoneNumberUtil.PhoneNumberType.MOBILE);

        // For example, region "ES" gives the label "(+34)" and an international-format Spanish
        // mobile as the hint.
        mCountryCode.setText("(+" + exampleNumber.getCountryCode() + ")");
        mTextFieldCelular.setHint(phoneUtil.format(exampleNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));

        // The watcher formats with the same region that verify_send uses to parse, so the
        // displayed digits match what is parsed.
        mTextFieldCelular.addTextChangedListener(new PhoneNumberFormattingTextWatcher(mCountryIsoCode));
    }

    @Override
    public void onBackPressed() {
        // Back acts exactly like the cancel button, with RESULT_CANCELED and the slide-down exit.
        verify_cancel();
    }

    private void verify_cancel(){
        hideKeyboard();

        setResult(Activity.RESULT_CANCELED);
        finish();
        // Called after finish so that the closing transition slides the screen down.
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
    }

    private void verify_verified(Intent intent){
        // The intent is the one that started this activity, now carrying the extras that
        // validate_code added.
        setResult(Activity.RESULT_OK, intent);
        finish();

        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
    }

    /**
     * Checks stop at the first failure in this order: empty number, then an empty code once one is
     * pending, then parsing, validity and country code. Only that failure is marked and focused.
     * When all checks pass, it validates the code on the second step, or on the first step formats
     * the number and asks for confirmation.
     */
    private void verify_send(){
        hideKeyboard();

        mTextFieldCelular.setError(null);
        mTextFieldCodigo.setError(null);

        String telefono = mTextFieldCelular.getText().toString();
        String codigo = mTextFieldCodigo.getText().toString();

        boolean cancel = false;
        View focusView = null;

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;

        if (TextUtils.isEmpty(telefono)) {
            mTextFieldCelular.setError(getString(R.string.campo_required));
            focusView = mTextFieldCelular;

            cancel = true;
        } else if (mCodeRequired && TextUtils.isEmpty(codigo)){
            mTextFieldCodigo.setError(getString(R.string.campo_required));
            focusView = mTextFieldCodigo;

            cancel = true;
        } else {
            try {
                // The detected region is the default, so a local number without a prefix gets that
                // region's country code. A leading "+" sets its own code, which is then checked
                // below. A parse failure leaves phoneNumber null.
                phoneNumber = phoneUtil.parse(telefono, mCountryIsoCode);
            } catch (NumberParseException e) {
                Log.e("APP_LOG", "Error: " + e.getMessage(), e);
            }

            // A number that cannot be parsed gets a dialog, while an invalid or foreign number
            // gets an error on the field.
            if (phoneNumber == null){
                showErrorDialog(getString(R.string.celular_invalido));
                focusView = mTextFieldCelular;

                cancel = true;
            }
            else {
                boolean isValid = phoneUtil.isValidNumber(phoneNumber);

                if (isValid){
                    // The type is only logged. A valid non-mobile number with the right country
                    // code still passes.
                    PhoneNumberUtil.PhoneNumberType type = phoneUtil.getNumberType(phoneNumber);
                    Log.d("APP_LOG", "Mobile type: " + type);

                    // Only numbers with the detected region's country code are accepted. For
                    // example, a +44 number is rejected while the region is ES.
                    if (phoneUtil.getCountryCodeForRegion(mCountryIsoCode) != phoneNumber.getCountryCode()){
                        mTextFieldCelular.setError(getString(R.string.celular_invalido3));
                        focusView = mTextFieldCelular;

                        cancel = true;
                    }
                }
                else {
                    mTextFieldCelular.setError(getString(R.string.celular_invalido3));
                    focusView = mTextFieldCelular;

                    cancel = true;
                }
            }
        }

        if (cancel) {
            // There was an error; don't attempt any request and focus the first
            // form field with an error.
            focusView.requestFocus();
        }
        else {
            // On the second step the number is not formatted again. The strings from the first
            // pass are reused, and the field is disabled, so it cannot differ.
            if (mCodeRequired){
                validate_code();
            }
            else {
                // INTERNATIONAL keeps the "+" and the spacing for display, and E164 is the same
                // digits without separators for the server.
                mFormmatedNumberInternational = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                mFormmatedNumberE164 = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

                // Confirming requests the code. Declining returns focus to the number field and
                // shows the keyboard.
                showQuestionDialog(
                        mFormmatedNumberInternational,
                        getString(R.string.celular_revisa),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                request_code();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mTextFieldCelular.requestFocus();
                                mTextFieldCelular.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showKeyboard(mTextFieldCelular);
                                    }
                                }, 50);
                            }
                        });
            }
        }
    }

    /**
     * Moves the form to its second step: the number can no longer be edited, the flag makes later
     * sends validate the code, and the code row appears with the keyboard on the code field.
     */
    private void present_code(){
        mTextFieldCelular.setEnabled(false);

        mCodeRequired = Boolean.TRUE;

        mCodigoRow.setVisibility(View.VISIBLE);
        mCodigoSeparator.setVisibility(View.VISIBLE);

        mTextFieldCodigo.requestFocus();
        mTextFieldCodigo.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The same 50 ms delay as in onCreate, so the focus change lands before the soft
                // keyboard is requested.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mTextFieldCodigo, 0);
            }
        }, 50);
    }

    /**
     * Sends the E.164 number behind a progress dialog, and both callbacks hide it. A response with
     * "error" shows that text and stays on the number step. A "msg" is shown in an info dialog
     * titled by "title" or a default, and the code step appears only from that dialog's listener.
     * Any other response shows the code step at once.
     */
    private void request_code(){
        showProgressDialog(getString(R.string.sending_data));

        DataService.getInstance().requestCode(
                mFormmatedNumberE164,
                new DataService.MapListener() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        hideProgressDialog();

                        if (response.containsKey("error")) {
                            showErrorDialog(response.get("error").toString());
                        } else if (response.containsKey("msg")) {
                            showInfoDialog(
                                    response.containsKey("title") ? response.get("title").toString() : getString(R.string.atencion),
                                    response.get("msg").toString(),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            present_code();
                                        }
                                    }
                            );
                        } else {
                            present_code();
                        }
                    }
                },
                new DataService.ErrorListener() {
                    @Override
                    public void onError(DataService.DataServiceException e) {
                        hideProgressDialog();
                        // Transport failures show a generic message and leave the form on its
                        // current step, so sending can be retried.
                        showErrorDialog(getString(R.string.en_estos_momentos));
                    }
                });
    }

    /**
     * Sends the stored E.164 number with the typed code. Any response without "error" counts as
     * verified: the SMS balance and the number are stored in App and returned to the caller as
     * extras.
     */
    private void validate_code(){
        showProgressDialog(getString(R.string.sending_data));

        DataService.getInstance().validateCode(
                mFormmatedNumberE164,
                mTextFieldCodigo.getText().toString(),
                new DataService.MapListener() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        hideProgressDialog();

                        if (response.containsKey("error")) {
                            showErrorDialog(response.get("error").toString());
                        } else {
                            // The balance starts at the App's stored value when it is positive,
                            // otherwise 0, and a "saldo_sms" in the response overrides it. For
                            // example, a stored 5 and no key gives 5, and a key of 12 gives 12.
                            Integer saldoSMS = 0;
                            if (getBaseApplication().getMySMS() > 0) saldoSMS = getBaseApplication().getMySMS();

                            final Intent intent = getIntent();

                            if(response.containsKey("saldo_sms")){
                                saldoSMS = Integer.parseInt("" + response.get("saldo_sms"));
                            }

                            // App keeps the E.164 form, while the caller receives the
                            // international form under "mobile".
                            getBaseApplication().setMySMS(saldoSMS);
                            getBaseApplication().setMyMobile(mFormmatedNumberE164);

                            intent.putExtra("saldo_sms", saldoSMS);
                            intent.putExtra("mobile", mFormmatedNumberInternational);

                            // As in request_code, a "msg" delays finishing until the info dialog's
                            // listener runs.
                            if (response.containsKey("msg")) {
                                showInfoDialog(
                                        response.containsKey("title") ? response.get("title").toString() : getString(R.string.atencion),
                                        response.get("msg").toString(),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                verify_verified(intent);
                                            }
                                        }
                                );
                            } else {
                                verify_verified(intent);
                            }
                        }
                    }
                },
                new DataService.ErrorListener() {
                    @Override
                    public void onError(DataService.DataServiceException e) {
                        hideProgressDialog();
                        showErrorDialog(getString(R.string.en_estos_momentos));
                    }
                });
    }
}
