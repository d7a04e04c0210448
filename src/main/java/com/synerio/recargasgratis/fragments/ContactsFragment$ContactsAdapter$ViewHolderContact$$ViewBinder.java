/*
 * Looks up the six views of one contact row by id within the row's view and assigns them to the
 * holder's fields, then nulls them all again on unbind. The three plain views are stored as View
 * with no cast. Name, phone and initials are cast to TextView. Each lookup carries the field name
 * used in its error message.
 */
package com.synerio.recargasgratis.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.synerio.recargasgratis.R;

public class ContactsFragment$ContactsAdapter$ViewHolderContact$$ViewBinder<T extends ContactsFragment.ContactsAdapter.ViewHolderContact> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.separator, "field 'mSeparator'");
    target.mSeparator = view;
    view = (View) finder.findRequiredView(source, R.id.separator2, "field 'mSeparator2'");
    target.mSeparator2 = view;
    view = (View) finder.findRequiredView(source, R.id.bg, "field 'mBg'");
    target.mBg = view;
    view = (View) finder.findRequiredView(source, R.id.name, "field 'mName'");
    target.mName = (TextView) finder.castView(view, R.id.name, "field 'mName'");
    view = (View) finder.findRequiredView(source, R.id.phone, "field 'mPhone'");
    target.mPhone = (TextView) finder.castView(view, R.id.phone, "field 'mPhone'");
    view = (View) finder.findRequiredView(source, R.id.initials, "field 'mInitials'");
    target.mInitials = (TextView) finder.castView(view, R.id.initials, "field 'mInitials'");
  }

  @Override
  public void unbind(T target) {
    // Every bound field is cleared so the holder keeps no row view after unbinding.
    target.mSeparator = null;
    target.mSeparator2 = null;
    target.mBg = null;
    target.mName = null;
    target.mPhone = null;
    target.mInitials = null;
  }
}
