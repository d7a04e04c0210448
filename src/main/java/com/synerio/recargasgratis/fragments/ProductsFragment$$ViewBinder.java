/*
 * Wires the products screen's views into the fragment. bind looks up each view by resource id
 * inside source, casts it to the field's type and stores it on the target. It also attaches a
 * debounced click handler to the continue button that calls onContinuarPressed. unbind clears the
 * same six fields, so it must stay in step with bind whenever a bound field is added or removed.
 */
package com.synerio.recargasgratis.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.synerio.recargasgratis.R;

public class ProductsFragment$$ViewBinder<T extends com.synerio.recargasgratis.fragments.ProductsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string only shows up in the failure message, when the id is missing from the
    // layout or the view has the wrong type.
    view = finder.findRequiredView(source, R.id.nombre, "field 'mNombreTextView'");
    target.mNombreTextView = (TextView) finder.castView(view, R.id.nombre, "field 'mNombreTextView'");
    view = finder.findRequiredView(source, R.id.celular, "field 'mCelularTextView'");
    target.mCelularTextView = (TextView) finder.castView(view, R.id.celular, "field 'mCelularTextView'");
    view = finder.findRequiredView(source, R.id.line4, "field 'mLine4'");
    target.mLine4 = (LinearLayout) finder.castView(view, R.id.line4, "field 'mLine4'");
    view = finder.findRequiredView(source, R.id.table_view, "field 'mTableView'");
    target.mTableView = (RecyclerView) finder.castView(view, R.id.table_view, "field 'mTableView'");
    view = finder.findRequiredView(source, R.id.table_view_operators, "field 'mOperatorsTableView'");
    target.mOperatorsTableView = (RecyclerView) finder.castView(view, R.id.table_view_operators, "field 'mOperatorsTableView'");
    // One lookup serves both the field and the click method, so its description names both.
    view = finder.findRequiredView(source, R.id.continuar, "field 'mContinuarButton' and method 'onContinuarPressed'");
    target.mContinuarButton = (Button) finder.castView(view, R.id.continuar, "field 'mContinuarButton'");
    // The listener goes on the same view object that was just stored in mContinuarButton, and it
    // debounces rapid repeated taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContinuarPressed();
      }
    });
  }

  /**
   * Nulling each reference stops the fragment from holding views after its layout is gone.
   */
  @Override public void unbind(T target) {
    target.mNombreTextView = null;
    target.mCelularTextView = null;
    target.mLine4 = null;
    target.mTableView = null;
    target.mOperatorsTableView = null;
    target.mContinuarButton = null;
  }
}
