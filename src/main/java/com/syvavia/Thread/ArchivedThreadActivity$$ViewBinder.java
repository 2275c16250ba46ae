/*
 * Connects the archived-thread screen's toolbar, list and empty-state text to the activity's
 * fields and clears them again. bind finds each view by id as required, so a missing view fails
 * with the quoted field name, and casts it to the field's type.
 */
package com.syvavia.Thread;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.syvavia.eko.R;

public class ArchivedThreadActivity$$ViewBinder<T extends ArchivedThreadActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.listView, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.listView, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.no_archived_topics_textview, "field 'mEmptyTextView'");
    target.mEmptyTextView = finder.castView(view, R.id.no_archived_topics_textview, "field 'mEmptyTextView'");
  }

  /**
   * Nulls each bound field so the activity no longer holds its views after unbinding.
   */
  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.mListView = null;
    target.mEmptyTextView = null;
  }
}
