/*
 * Binds an operator row's views onto its ViewHolderOperator. The name label and logo are cast to
 * their widget types, while the container and veil are stored as plain View because those fields
 * are typed View. unbind nulls the same four fields.
 */
package com.synerio.recargasgratis.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.synerio.recargasgratis.R;

public class ProductsFragment$OperatorAdapter$ViewHolderOperator$$ViewBinder<T extends com.synerio.recargasgratis.fragments.ProductsFragment.OperatorAdapter.ViewHolderOperator> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.name, "field 'mName'");
    target.mName = (TextView) finder.castView(view, R.id.name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.image, "field 'mImage'");
    target.mImage = (ImageView) finder.castView(view, R.id.image, "field 'mImage'");
    // The container is the view the holder uses as the row's tap target.
    view = finder.findRequiredView(source, R.id.container, "field 'mBg'");
    target.mBg = view;
    view = finder.findRequiredView(source, R.id.veiled, "field 'mBgVeiled'");
    target.mBgVeiled = view;
  }

  @Override public void unbind(T target) {
    target.mName = null;
    target.mImage = null;
    target.mBg = null;
    target.mBgVeiled = null;
  }
}
