/*
 * Connects the credits screen's layout views to the fragment's fields and click handlers. bind
 * looks up each view by id in the source, casts it to the field's type and stores it on the
 * target. The two tappable views also get listeners that forward to the fragment's handlers.
 * unbind clears the same eight fields, so the fragment keeps no views once its layout is gone.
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

public class CreditsFragment$$ViewBinder<T extends CreditsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every lookup is required, so a missing id makes binding fail, and the quoted text names the
    // field in that failure.
    view = finder.findRequiredView(source, R.id.progress_bar_2, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.progress_bar_2, "field 'mProgressBar'");
    view = finder.findRequiredView(source, R.id.progreso, "field 'mProgressTextView'");
    target.mProgressTextView = finder.castView(view, R.id.progreso, "field 'mProgressTextView'");
    view = finder.findRequiredView(source, R.id.progress_desc, "field 'mProgressDesc'");
    target.mProgressDesc = finder.castView(view, R.id.progress_desc, "field 'mProgressDesc'");
    view = finder.findRequiredView(source, R.id.progress_button, "field 'mProgressButton' and method 'onCompletedPressed'");
    target.mProgressButton = finder.castView(view, R.id.progress_button, "field 'mProgressButton'");
    // The debouncing listener lets rapid repeat taps reach onCompletedPressed only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCompletedPressed(p0);
      }
    });
    // The card with id button_video is stored in mImageBg and is also the tap target that starts
    // the ad flow through onVideoPressed.
    view = finder.findRequiredView(source, R.id.button_video, "field 'mImageBg' and method 'onVideoPressed'");
    target.mImageBg = finder.castView(view, R.id.button_video, "field 'mImageBg'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onVideoPressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_video_image, "field 'mImage'");
    target.mImage = finder.castView(view, R.id.button_video_image, "field 'mImage'");
    view = finder.findRequiredView(source, R.id.loading, "field 'mLoading'");
    target.mLoading = finder.castView(view, R.id.loading, "field 'mLoading'");
    view = finder.findRequiredView(source, R.id.loading_ad, "field 'mLoadingAd'");
    target.mLoadingAd = finder.castView(view, R.id.loading_ad, "field 'mLoadingAd'");
  }

  /**
   * Clears every field that bind set, but the click listeners stay attached to the views
   * themselves.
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
