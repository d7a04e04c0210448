/*
 * Connects a SettingsFragment to its inflated views. bind looks up each required view by id in
 * source, stores six of them in the fragment's fields, and attaches debounced click listeners that
 * forward clicks to the fragment's handler methods. unbind later nulls only the stored fields and
 * leaves the listeners on the views. bind must run before the fragment touches any of those
 * fields, and every id must exist in the layout passed as source.
 */
package com.synerio.recargasgratis.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.synerio.recargasgratis.R;

public class SettingsFragment$$ViewBinder<T extends SettingsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails instead of returning null when the id is absent, and the quoted text
    // names the field in that failure.
    view = finder.findRequiredView(source, R.id.mi_nombre, "field 'mMyName'");
    target.mMyName = finder.castView(view, R.id.mi_nombre, "field 'mMyName'");
    view = finder.findRequiredView(source, R.id.ajustes_details_version, "field 'mVersion'");
    target.mVersion = finder.castView(view, R.id.ajustes_details_version, "field 'mVersion'");
    view = finder.findRequiredView(source, R.id.mi_celular, "field 'mMyMobile'");
    target.mMyMobile = finder.castView(view, R.id.mi_celular, "field 'mMyMobile'");
    view = finder.findRequiredView(source, R.id.activar_footer, "field 'mActivarFooter'");
    target.mActivarFooter = finder.castView(view, R.id.activar_footer, "field 'mActivarFooter'");
    // This view is both stored and wired, so its description names the field and the handler, and
    // the local variable is reused for setOnClickListener.
    view = finder.findRequiredView(source, R.id.button_activar, "field 'mActivarButton' and method 'onActivarPressed'");
    target.mActivarButton = finder.castView(view, R.id.button_activar, "field 'mActivarButton'");
    // A DebouncingOnClickListener ignores a click that arrives before the previous one has been
    // handled, so a quick double tap calls onActivarPressed once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onActivarPressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.separador_buttons, "field 'mButtonsSeparator'");
    // The separator is stored as a plain View, so no cast is needed.
    target.mButtonsSeparator = view;
    // The container is not stored in a field; only its click is forwarded, to the rename handler.
    view = finder.findRequiredView(source, R.id.mi_nombre_container, "method 'onCambiarNombrePressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCambiarNombrePressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_terminos, "method 'onTerminosPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onTerminosPressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_fb, "method 'onFbPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onFbPressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_ayuda, "method 'onAyudaPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAyudaPressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_privacidad, "method 'onPrivacidadPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPrivacidadPressed(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_valorar, "method 'onValorarPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onValorarPressed(p0);
      }
    });
  }

  /**
   * Drops the fragment's references to the old views; the click listeners set in bind are not
   * removed.
   */
  @Override public void unbind(T target) {
    target.mMyName = null;
    target.mVersion = null;
    target.mMyMobile = null;
    target.mActivarFooter = null;
    target.mActivarButton = null;
    target.mButtonsSeparator = null;
  }
}
