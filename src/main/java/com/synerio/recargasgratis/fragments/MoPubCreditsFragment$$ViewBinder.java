/*
 * Connects each field of MoPubCreditsFragment to its view in the inflated layout, and clears those
 * fields again. bind looks up every ID with findRequiredView, casts the view to the field's type,
 * and wires the progress button and the video card to the fragment's click handlers. unbind sets
 * the same eight fields back to null. ButterKnife.bind in the fragment's onCreateView is what
 * calls bind, so the fields are null before that point.
 */
package com.synerio.recargasgratis.fragments;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.synerio.recargasgratis.R;
import com.daasuu.ahp.AnimateHorizontalProgressBar;
import com.victor.loading.rotate.RotateLoading;

public class MoPubCreditsFragment$$ViewBinder<T extends MoPubCreditsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted text only names the field in the exception ButterKnife throws when the ID is
    // missing or the view has the wrong type. A layout change that drops any of these IDs
    // therefore fails when bind runs.
    view = finder.findRequiredView(source, R.id.progress_bar_2, "field 'mProgressBar'");
    target.mProgressBar = finder.<AnimateHorizontalProgressBar>castView(view, R.id.progress_bar_2, "field 'mProgressBar'");
    view = finder.findRequiredView(source, R.id.progreso, "field 'mProgressTextView'");
    target.mProgressTextView = finder.<TextView>castView(view, R.id.progreso, "field 'mProgressTextView'");
    view = finder.findRequiredView(source, R.id.progress_desc, "field 'mProgressDesc'");
    target.mProgressDesc = finder.<TextView>castView(view, R.id.progress_desc, "field 'mProgressDesc'");
    view = finder.findRequiredView(source, R.id.progress_button, "field 'mProgressButton' and method 'onCompletedPressed'");
    target.mProgressButton = finder.<Button>castView(view, R.id.progress_button, "field 'mProgressButton'");
    // The debouncing listener ignores a click that follows another one before the next frame, so a
    // quick double tap calls onCompletedPressed only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCompletedPressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_video, "field 'mImageBg' and method 'onVideoPressed'");
    target.mImageBg = finder.<CardView>castView(view, R.id.button_video, "field 'mImageBg'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onVideoPressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_video_image, "field 'mImage'");
    target.mImage = finder.<ImageView>castView(view, R.id.button_video_image, "field 'mImage'");
    view = finder.findRequiredView(source, R.id.loading, "field 'mLoading'");
    target.mLoading = finder.<RotateLoading>castView(view, R.id.loading, "field 'mLoading'");
    view = finder.findRequiredView(source, R.id.loading_ad, "field 'mLoadingAd'");
    target.mLoadingAd = finder.<RotateLoading>castView(view, R.id.loading_ad, "field 'mLoadingAd'");
  }

  /**
   * Only the fields are cleared here; the click listeners set in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.mProgressBar = null;
    target.mProgressTextView = null;
    target.mProgressDesc = null;
    target.mProgressButton = null;
    target.mImageBg = null;
    target.mImage = null;
    target.mLoading = null;
    target.mLoadingAd = null;
  }
}
