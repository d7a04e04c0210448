/*
 * Attaches ContactsFragment's table view field to the inflated layout on bind and clears it on
 * unbind, so the fragment holds no RecyclerView reference between views.
 */
package com.synerio.recargasgratis.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.synerio.recargasgratis.R;

public class ContactsFragment$$ViewBinder<T extends ContactsFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field name if the layout has no table_view, and
    // castView checks that the view is a RecyclerView.
    view = (View) finder.findRequiredView(source, R.id.table_view, "field 'mTableView'");
    target.mTableView = (RecyclerView) finder.castView(view, R.id.table_view, "field 'mTableView'");
  }

  @Override
  public void unbind(T target) {
    target.mTableView = null;
  }
}
