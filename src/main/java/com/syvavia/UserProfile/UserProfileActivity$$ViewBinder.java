/*
 * Connects the activity's titleContainer and emailContainer fields to views found in the source;
 * findRequiredView fails when either id is missing. Unbind clears both fields so the activity
 * stops holding the views.
 */
package com.syvavia.UserProfile;

import android.view.View;

import butterknife.ButterKnife;

import com.syvavia.eko.R;

public class UserProfileActivity$$ViewBinder<T extends UserProfileActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.titleContainer, "field 'titleContainer'");
        target.titleContainer = view;

        view = finder.findRequiredView(source, R.id.emailContainer, "field 'emailContainer'");
        target.emailContainer = view;
    }

    @Override
    public void unbind(T target) {
        target.titleContainer = null;
        target.emailContainer = null;
    }
}
