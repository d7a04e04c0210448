/*
 * Binds a product row's views onto its ViewHolderProduct. The value, received and image views are
 * cast to their widget types, and the container and veil are stored as plain View. unbind nulls
 * all five fields bound here.
 */
package com.synerio.recargasgratis.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.synerio.recargasgratis.R;

public class ProductsFragment$ProductAdapter$ViewHolderProduct$$ViewBinder<T extends com.synerio.recargasgratis.fragments.ProductsFragment.ProductAdapter.ViewHolderProduct> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.value, "field 'mValue'");
    target.mValue = (TextView) finder.castView(view, R.id.value, "field 'mValue'");
    view = finder.findRequiredView(source, R.id.received, "field 'mReceived'");
    target.mReceived = (TextView) finder.castView(view, R.id.received, "field 'mReceived'");
    // The image, container and veiled ids also appear in the operator row, but each lookup
    // searches only within this row's source view.
    view = finder.findRequiredView(source, R.id.image, "field 'mImage'");
    target.mImage = (ImageView) finder.castView(view, R.id.image, "field 'mImage'");
    view = finder.findRequiredView(source, R.id.container, "field 'mBg'");
    target.mBg = view;
    // The veil covers unselected products; the holder toggles its visibility, and this binder only
    // stores the reference.
    view = finder.findRequiredView(source, R.id.veiled, "field 'mBgVeiled'");
    target.mBgVeiled = view;
  }

  @Override public void unbind(T target) {
    target.mValue = null;
    target.mReceived = null;
    target.mImage = null;
    target.mBg = null;
    target.mBgVeiled = null;
  }
}
