/*
 * Binds the views of NewWorkspaceStep1Activity: it looks up each required view by id, casts it
 * into the matching field, and hooks the continue layout and the select-picture text up to their
 * click methods. unbind sets the bound fields back to null.
 */
package com.syvavia.NewGroup;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.syvavia.eko.R;

public class NewWorkspaceStep1Activity$$ViewBinder<T extends NewWorkspaceStep1Activity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the layout lacks the id, so
    // the layout and the fields must stay in step.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.workspace_logo_imageview, "field 'mWorkspaceLogoImageView'");
    target.mWorkspaceLogoImageView = finder.castView(view, R.id.workspace_logo_imageview, "field 'mWorkspaceLogoImageView'");
    view = finder.findRequiredView(source, R.id.workspace_name_edittext, "field 'mWorkspaceNameEditText'");
    target.mWorkspaceNameEditText = finder.castView(view, R.id.workspace_name_edittext, "field 'mWorkspaceNameEditText'");
    view = finder.findRequiredView(source, R.id.workspace_picture_preview_imageview, "field 'mPreviewImageView'");
    target.mPreviewImageView = finder.castView(view, R.id.workspace_picture_preview_imageview, "field 'mPreviewImageView'");
    // The continue layout is stored as a plain View without a cast, and the same view also gets
    // the onNextClick listener.
    view = finder.findRequiredView(source, R.id.continue_layout, "field 'mContinue' and method 'onNextClick'");
    target.mContinue = view;
    // A DebouncingOnClickListener drops repeated clicks that come in quick succession, so one tap
    // starts step 2 only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onNextClick();
      }
    });
    view = finder.findRequiredView(source, R.id.continue_textview, "field 'mContinueTextView'");
    target.mContinueTextView = finder.castView(view, R.id.continue_textview, "field 'mContinueTextView'");
    view = finder.findRequiredView(source, R.id.submitProgressBar, "field 'mSubmitProgressBar'");
    target.mSubmitProgressBar = finder.castView(view, R.id.submitProgressBar, "field 'mSubmitProgressBar'");
    // The picture text view gets only a click listener and is not kept in a field.
    view = finder.findRequiredView(source, R.id.workspace_select_picture_textview, "method 'onSelectPicture'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSelectPicture();
      }
    });
  }

  /**
   * Only the fields are cleared here; the click listeners set in bind stay on their views.
   */
  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.mWorkspaceLogoImageView = null;
    target.mWorkspaceNameEditText = null;
    target.mPreviewImageView = null;
    target.mContinue = null;
    target.mContinueTextView = null;
    target.mSubmitProgressBar = null;
  }
}
