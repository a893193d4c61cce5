/*
 * Looks up the three views a LoadingActivity needs by resource id and assigns them to its fields,
 * failing through the finder if any is absent; unbind clears the same fields.
 */
package com.torvotro.updater;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

public class LoadingActivity$$ViewBinder<T extends LoadingActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.state1, "field 'state1'");
    target.state1 = finder.castView(view, R.id.state1, "field 'state1'");
    view = finder.findRequiredView(source, R.id.state2, "field 'state2'");
    target.state2 = finder.castView(view, R.id.state2, "field 'state2'");
    view = finder.findRequiredView(source, R.id.time, "field 'text'");
    target.text = finder.castView(view, R.id.time, "field 'text'");
  }

  /**
   * Nulling the fields drops the activity's references to its view hierarchy once binding is
   * released.
   */
  @Override public void unbind(T target) {
    target.state1 = null;
    target.state2 = null;
    target.text = null;
  }
}
