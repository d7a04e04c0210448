/*
 * Binds NewContactActivity's four view fields and two button clicks from its layout when
 * ButterKnife.bind runs in onCreate, and unbind clears the same fields. Each lookup is required,
 * so a missing id makes binding fail with the quoted field or method name in the message.
 */
package com.synerio.recargasgratis.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.synerio.recargasgratis.R;

// Generated code from Butter Knife. Do not modify!
public class NewContactActivity$$ViewBinder<T extends com.synerio.recargasgratis.activities.NewContactActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each view is looked up and then cast to the declared field type. The quoted string only
    // labels the field in the error raised when the view is missing or has the wrong type.
    view = finder.findRequiredView(source, R.id.celular, "field 'mTextFieldCelular'");
    target.mTextFieldCelular = finder.castView(view, R.id.celular, "field 'mTextFieldCelular'");
    view = finder.findRequiredView(source, R.id.destinatario, "field 'mTextFieldNombre'");
    target.mTextFieldNombre = finder.castView(view, R.id.destinatario, "field 'mTextFieldNombre'");
    view = finder.findRequiredView(source, R.id.country_flag, "field 'mCountryFlag'");
    target.mCountryFlag = finder.castView(view, R.id.country_flag, "field 'mCountryFlag'");
    view = finder.findRequiredView(source, R.id.country_code, "field 'mCountryCode'");
    target.mCountryCode = finder.castView(view, R.id.country_code, "field 'mCountryCode'");
    view = finder.findRequiredView(source, R.id.button_cancelar, "method 'onCancelarPressed'");
    // DebouncingOnClickListener makes rapid repeated taps on a button trigger its handler only
    // once.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onCancelarPressed(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.button_aceptar, "method 'onAceptarPressed'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onAceptarPressed(p0);
        }
      });
  }

  /**
   * Resets the four view fields bound above. The button listeners set in bind are not touched
   * here.
   */
  @Override public void unbind(T target) {
    target.mTextFieldCelular = null;
    target.mTextFieldNombre = null;
    target.mCountryFlag = null;
    target.mCountryCode = null;
  }
}
