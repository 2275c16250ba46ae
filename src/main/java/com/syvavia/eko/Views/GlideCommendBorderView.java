/*
 * Inflates a layout holding an image view and a CommendBorderView, then binds both with
 * ButterKnife. Every constructor does this, so the fields are ready before any setter runs.
 * setDrawBorder passes through to the border view. setImageURI loads a picture through GlideUtil
 * or falls back to the default user placeholder.
 */
package com.syvavia.eko.Views;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.syvavia.eko.R;
import com.syvavia.eko.Utils.DefaultPlaceholder;
import com.syvavia.eko.Utils.GlideUtil;

public class GlideCommendBorderView extends FrameLayout {

    public GlideCommendBorderView(Context context) {
        super(context);
        initView();
    }

    public GlideCommendBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GlideCommendBorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GlideCommendBorderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    protected void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_glide_commend_border, this);
        // Binding must follow inflation because the ids are looked up among the children just
        // added to this frame.
        ButterKnife.bind(this);
    }

    @Bind(R.id.commend_imageview) ImageView mCommendImageView;
    @Bind(R.id.commend_border_view) CommendBorderView mCommendBorder;

    public void setDrawBorder(boolean drawBorder) {
        mCommendBorder.setDrawBorder(drawBorder);
    }

    public void setImageURI(Uri imageUri) {
        // A null or empty URI shows the user placeholder straight away. Otherwise only the URI's
        // path is handed to GlideUtil, so its scheme and host are dropped. The launcher icon shows
        // while the image loads, and the user placeholder shows on error.
        if (imageUri != null && !TextUtils.isEmpty(imageUri.toString())) {
            GlideUtil.load(getContext(),imageUri.getPath())
                    .placeholder(R.drawable.ic_launcher)
                    .error(DefaultPlaceholder.getPlaceholderUser(getResources()))
                    .into(mCommendImageView);
        } else {
            mCommendImageView.setImageDrawable(DefaultPlaceholder.getPlaceholderUser(getResources()));
        }
    }
}
