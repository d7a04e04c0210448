/*
 * Connects the history screen's fragment to its layout: bind looks up four views by id in the
 * inflated source and stores them in the target's fields, casting where the field is narrower than
 * View. unbind clears the same four fields, so the fragment keeps no view references after its
 * view is released.
 */
package com.synerio.recargasgratis.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.synerio.recargasgratis.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public class HistoryFragment$$ViewBinder<T extends HistoryFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted field description is the text the library reports if the id is absent from the
    // layout.
    view = (View) finder.findRequiredView(source, R.id.table_view, "field 'mTableView'");
    target.mTableView = (SwipeMenuListView) finder.castView(view, R.id.table_view, "field 'mTableView'");
    view = (View) finder.findRequiredView(source, R.id.table_view_empty, "field 'mTableViewEmpty'");
    target.mTableViewEmpty = view;
    view = (View) finder.findRequiredView(source, R.id.pull2refresh, "field 'mPull2Refresh'");
    target.mPull2Refresh = (SwipeRefreshLayout) finder.castView(view, R.id.pull2refresh, "field 'mPull2Refresh'");
    view = (View) finder.findRequiredView(source, R.id.tipo_recarga, "field 'mTipoRecarga'");
    target.mTipoRecarga = (SegmentedGroup) finder.castView(view, R.id.tipo_recarga, "field 'mTipoRecarga'");
  }

  @Override public void unbind(T target) {
    target.mTableView = null;
    target.mTableViewEmpty = null;
    target.mPull2Refresh = null;
    target.mTipoRecarga = null;
  }
}
