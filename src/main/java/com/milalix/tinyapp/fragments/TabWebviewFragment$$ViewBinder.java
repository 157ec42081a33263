/*
 * Wires TabWebviewFragment's views and click handlers from an inflated layout. bind looks up each
 * id in source, casts and stores it into the fragment's package-visible fields, attaches debounced
 * click listeners to the four controller buttons, and gathers the same four buttons into an array.
 * unbind nulls the stored view references so the fragment stops holding the old view tree.
 */
package com.milalix.tinyapp.fragments;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.milalix.haoxiguan.R;

public class TabWebviewFragment$$ViewBinder<T extends TabWebviewFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Must run after the layout is inflated; findRequiredView rejects an absent id and reports the
   * quoted field or method text, so every id used here has to exist in source.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tool_bar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.tool_bar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.wv_content, "field 'webview'");
    target.webview = finder.castView(view, R.id.wv_content, "field 'webview'");
    view = finder.findRequiredView(source, R.id.pb_webload, "field 'loadProgressBar'");
    target.loadProgressBar = finder.castView(view, R.id.pb_webload, "field 'loadProgressBar'");
    view = finder.findRequiredView(source, R.id.loading, "field 'loadingView'");
    target.loadingView = view;
    view = finder.findRequiredView(source, R.id.wv_bottom_controller, "field 'webViewController'");
    target.webViewController = view;
    // DebouncingOnClickListener suppresses repeated clicks that arrive in quick succession, so a
    // double tap reaches the handler once.
    view = finder.findRequiredView(source, R.id.wvc_back, "method 'onControllerBackPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onControllerBackPressed();
      }
    });
    view = finder.findRequiredView(source, R.id.wvc_forward, "method 'onControllerForwardPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onControllerForwardPressed();
      }
    });
    view = finder.findRequiredView(source, R.id.wvc_refresh, "method 'onControllerRefreshPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onControllerRefreshPressed();
      }
    });
    view = finder.findRequiredView(source, R.id.wvc_close, "method 'onControllerClosePressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onControllerClosePressed();
      }
    });
    // The array order (back, forward, refresh, close) matches the @Bind id list, so index 0 is the
    // back button.
    target.controllerButtons = ButterKnife.Finder.arrayOf(
        finder.<ImageButton>findRequiredView(source, R.id.wvc_back, "field 'controllerButtons'"), 
        finder.<ImageButton>findRequiredView(source, R.id.wvc_forward, "field 'controllerButtons'"), 
        finder.<ImageButton>findRequiredView(source, R.id.wvc_refresh, "field 'controllerButtons'"), 
        finder.<ImageButton>findRequiredView(source, R.id.wvc_close, "field 'controllerButtons'"));
  }

  /**
   * Only the fields are cleared; the click listeners stay attached to the views and keep
   * referencing target until those views are released.
   */
  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.webview = null;
    target.loadProgressBar = null;
    target.loadingView = null;
    target.webViewController = null;
    target.controllerButtons = null;
  }
}
