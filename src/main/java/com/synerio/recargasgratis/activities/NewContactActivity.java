/*
 * Collects a recipient name and mobile number and returns them to the launching activity. onCreate
 * binds the views and reads the country ISO code from a string resource, which drives the flag,
 * the calling-code label, an example-number hint and live formatting. Accept runs aceptar, which
 * validates the fields with libphonenumber and then asks the user to confirm the internationally
 * formatted number. Confirming calls aceptar_close, which returns the name and the E.164 number
 * with RESULT_OK. Cancel and back both finish with RESULT_CANCELED.
 */
package com.synerio.recargasgratis.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synerio.library.activities.BaseActivity;
import com.synerio.library.utils.PhoneNumberFormattingTextWatcher;
import com.synerio.recargasgratis.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class NewContactActivity extends BaseActivity {

    @Bind(R.id.celular)
    protected EditText mTextFieldCelular;

    @Bind(R.id.destinatario)
    protected EditText mTextFieldNombre;

    @Bind(R.id.country_flag)
    protected ImageView mCountryFlag;

    @Bind(R.id.country_code)
    protected TextView mCountryCode;

    /**
     * Region code from R.string.country, set in onCreate. Every flag lookup, hint, formatter and
     * parse in this class depends on it.
     */
    protected String mCountryIsoCode;
    /**
     * Set in aceptar only after validation passes and before the confirmation dialog opens.
     * aceptar_close reads it as the returned mobile.
     */
    protected String mFormmatedNumberE164;
    protected String mFormmatedNumberInternational;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_contact);
        ButterKnife.bind(this);

        mCountryIsoCode = getString(R.string.country);

        if (findViewById(R.id.root_node) != null) {
            Log.d("CANDELA", "[ROOT FOUND]");
            findViewById(R.id.root_node).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("CANDELA", "[ROOT CLICK]");
                }
            });
        }

        mTextFieldNombre.requestFocus();
        // The keyboard call is posted with a 50 ms delay, so it runs after onCreate returns rather
        // than during view setup.
        mTextFieldNombre.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(mTextFieldNombre);
            }
        }, 50);

        // Actualizar la bandera del país
        int flagId = getResourceId("flag_" + mCountryIsoCode.toLowerCase());
        Log.d("CANDELA", "Flag ID: " + flagId);

        // 0 means no drawable matches, e.g. "MX" looks up "flag_mx", and -1 a failed lookup; both
        // show the generic flag.
        if (flagId > 0) {
            mCountryFlag.setImageResource(flagId);
        } else {
            mCountryFlag.setImageResource(R.drawable.flag_unknown);
        }

        // Actualizar el ejemplo del teléfono de acuerdo al país especificado
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The example is a mobile number for the configured region. Its calling code fills the
        // label, so code 52 shows "(+52)", and its international form becomes the input hint.
        Phonenumber.PhoneNumber example = phoneUtil.getExampleNumberForType(mCountryIsoCode, PhoneNumberUtil.PhoneNumberType.MOBILE);
        mCountryCode.setText("(+" + example.getCountryCode() + ")");
        mTextFieldCelular.setHint(phoneUtil.format(example, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));

        // Format the typed number as the user writes it
        mTextFieldCelular.addTextChangedListener(new PhoneNumberFormattingTextWatcher(mCountryIsoCode));
    }

    @OnClick(R.id.button_cancelar)
    protected void onCancelarPressed(View v) {
        cancel();
    }

    @OnClick(R.id.button_aceptar)
    protected void onAceptarPressed(View v) {
        aceptar();
    }

    /**
     * Replaces the default back handling, so back gives the same canceled result, keyboard hiding
     * and slide-down exit as the cancel button.
     */
    @Override
    public void onBackPressed() {
        cancel();
    }

    private void cancel() {
        hideKeyboard();

        setResult(RESULT_CANCELED);

        finish();
        // Called after finish so that the closing activity uses the slide-down exit animation
        // instead of the default one.
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
    }

    private void aceptar_close() {
        // The launching intent is reused as the result, so any extras it already carried go back
        // to the caller along with "nombre" and "mobile".
        Intent output = getIntent();
        output.putExtra("nombre", mTextFieldNombre.getText().toString());
        output.putExtra("mobile", mFormmatedNumberE164);

        // The result must be set before finish for the caller to receive it.
        setResult(RESULT_OK, output);

        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_down);
    }

    /**
     * Validates the entered name and mobile number.
     * If there are form errors (missing fields, invalid number, etc.), the
     * errors are presented; otherwise the user is asked to confirm the number.
     */
    private void aceptar() {
        // Reset errors.
        hideKeyboard();
        mTextFieldCelular.setError(null);
        mTextFieldNombre.setError(null);

        // Store the entered values.
        String celular = mTextFieldCelular.getText().toString();
        String nombre = mTextFieldNombre.getText().toString();

        boolean cancel = false;
        View focusView = null;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;

        // Checks stop at the first failure, in this order: empty number, empty name, parsing,
        // validity, region. Each failing branch also sets focusView, so focusView is never null
        // when cancel is true.
        if (TextUtils.isEmpty(celular)) {
            mTextFieldCelular.setError(getString(R.string.campo_required));
            focusView = mTextFieldCelular;
            cancel = true;
        } else if (TextUtils.isEmpty(nombre)) {
            mTextFieldNombre.setError(getString(R.string.campo_required));
            focusView = mTextFieldNombre;
            cancel = true;
        } else {
            Log.d("CANDELA", "Parsing cel " + celular + " with country: " + mCountryIsoCode);

            try {
                phoneNumber = phoneUtil.parse(celular, mCountryIsoCode);
            } catch (NumberParseException e) {
                Log.e("CANDELA", "Error: " + e.getMessage(), e);
            }

            // A parse failure is caught above and leaves phoneNumber null. That case is reported
            // in a dialog rather than as a field error.
            if (phoneNumber == null) {
                showErrorDialog(getString(R.string.celular_invalido));
                focusView = mTextFieldCelular;
                cancel = true;
            } else {
                boolean isValid = phoneUtil.isValidNumber(phoneNumber);
                if (isValid) {
                    Log.d("CANDELA", "Phone is valid");

                    PhoneNumberUtil.PhoneNumberType type = phoneUtil.getNumberType(phoneNumber);
                    Log.d("CANDELA", "Mobile type: " + type);

                    // Check country if valid
                    if (!PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(phoneNumber.getCountryCode()).
                            equalsIgnoreCase(mCountryIsoCode)) {
                        Log.d("CANDELA", "Phone country is *NOT* valid: " + phoneNumber.getCountryCode() + " vs " + mCountryIsoCode);
                        // Invalid number
                        mTextFieldCelular.setError(getString(R.string.celular_invalido4));
                        focusView = mTextFieldCelular;
                        cancel = true;
                    }
                } else {
                    Log.d("CANDELA", "Phone is *NOT* valid");
                    // Invalid number
                    mTextFieldCelular.setError(getString(R.string.celular_invalido4));
                    focusView = mTextFieldCelular;
                    cancel = true;
                }
            }
        }

        if (cancel) {
            // There was an error; focus the first form field with an error.
            focusView.requestFocus();
        } else {
            // Both formats are computed here. The international one is shown for confirmation, and
            // the E.164 one is kept for aceptar_close.
            mFormmatedNumberInternational = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            mFormmatedNumberE164 = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);

            // Muestra el diálogo pidiendo confirmar el número
            showQuestionDialog(mFormmatedNumberInternational, getString(R.string.celular_revisa_contact), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    aceptar_close();
                }
            }, new View.OnClickListener() {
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
