/*
 * First step of creating a workspace: the user types a name and may pick a picture through a
 * camera or gallery dialog. The result of that pick comes back through onActivityResult and is
 * handed to ImageService, whose callback stores the uploaded image id and loads a preview.
 * Continue checks that the name is not empty, then starts step 2 with the name and image id. When
 * step 2 returns RESULT_OK, this screen finishes too.
 */
package com.syvavia.NewGroup;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.Fragments.CameraGalleryDialogFragment;
import com.syvavia.eko.Fragments.ErrorDialogFragment;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CustomNetworkAssetCreator;
import com.syvavia.eko.Utils.GlideUtil;
import com.syvavia.eko.Utils.ImageRequestCode;
import com.syvavia.eko.Utils.ImageService;
import com.syvavia.eko.Utils.ImageUtil;
import com.syvavia.eko.Utils.Utilities;
import com.syvavia.eko.intent.NewWorkspaceStep2Intent;

import timber.log.Timber;

public class NewWorkspaceStep1Activity extends BaseActivity {
    /**
     * Lets onActivityResult tell step 2's result apart from the image picker results, which use
     * other request codes.
     */
    private static final int REQ_STEP_2 = 22;

    @Bind(R.id.toolbar) Toolbar mToolbar;
    @Bind(R.id.workspace_logo_imageview) ImageView mWorkspaceLogoImageView;
    @Bind(R.id.workspace_name_edittext) EditText mWorkspaceNameEditText;
    @Bind(R.id.workspace_picture_preview_imageview) ImageView mPreviewImageView;
    @Bind(R.id.continue_layout) View mContinue;
    @Bind(R.id.continue_textview) TextView mContinueTextView;
    @Bind(R.id.submitProgressBar) ProgressBar mSubmitProgressBar;

    /**
     * Stays null until an upload succeeds, and is passed to step 2 as it is.
     */
    private String mImageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_workspace);
        // Binding has to come after setContentView so that the ids can be found in the inflated
        // layout.
        ButterKnife.bind(this);
        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(mToolbar);
        mWorkspaceLogoImageView.setColorFilter(CustomNetworkValues.PrimaryColor());
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable with
        // the same selector.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mContinue.setBackground(CustomNetworkAssetCreator.GenerateButtonSelectorWithPrimary(false));
        } else {
            mContinue.setBackgroundDrawable(CustomNetworkAssetCreator.GenerateButtonSelectorWithPrimary(false));
        }
    }

    @OnClick(R.id.workspace_select_picture_textview)
    public void onSelectPicture() {
        Utilities.hideKeyboard(mContinue);

        // The dialog is created with ImageRequestCode.ForWorkspacePhoto, so the request code of
        // its result is not REQ_STEP_2.
        CameraGalleryDialogFragment pictureSource = CameraGalleryDialogFragment.newInstance(null, ImageRequestCode.ForWorkspacePhoto);
        pictureSource.show(getFragmentManager(), CameraGalleryDialogFragment.FRAG_TAG);
    }

    @OnClick(R.id.continue_layout)
    public void onNextClick() {
        Editable name = mWorkspaceNameEditText.getText();
        // A null or empty name shows an error on the field and does not leave this screen.
        if (TextUtils.isEmpty(name)) {
            mWorkspaceNameEditText.setError(getString(R.string.empty_error));
            return;
        }

        // The image id may be null when no picture was chosen.
        final NewWorkspaceStep2Intent nextStepIntent = new NewWorkspaceStep2Intent(this, name.toString()).withImageId(mImageId);
        startActivityForResult(nextStepIntent, REQ_STEP_2);
    }

    /**
     * Passing false disables continue, hides its text and the preview, and shows the progress bar;
     * passing true reverses all four.
     */
    private void setNextEnable(final boolean enable) {
        mContinue.setEnabled(enable);
        mContinueTextView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        mPreviewImageView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        mSubmitProgressBar.setVisibility(!enable ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;
        // The toolbar's up arrow acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Results other than RESULT_OK, such as a cancel, are ignored.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == REQ_STEP_2) {
                    finish();
                } else {
                    // Any other successful result is treated as a picked image; continue stays
                    // disabled until the callback runs.
                    setNextEnable(false);
                    ImageService.onImageResult(requestCode, resultCode, data, new ImageService.FilePickerCallback() {
                        @Override
                        public void run() {
                            setNextEnable(true);
                            // A null url means the upload failed, and the error dialog is added
                            // only while the activity is not stopped; committing with state loss
                            // allowed avoids an exception after state is saved.
                            if(url == null) {
                                if (!stopped) {
                                    getFragmentManager().beginTransaction().add(ErrorDialogFragment.newInstance(getString(R.string.cannot_upload_image_error)), "com.syvavia.eko.ERROR_DIALOG").commitAllowingStateLoss();
                                }
                                return;
                            }

                            mImageId = url;
                            int width = mPreviewImageView.getWidth();
                            if (!isStopped()) {
                                final String imageUrl = ImageUtil.getImageUrlFromId(mImageId);
                                // The preview keeps a 2.5 to 1 shape: a width of 1000 pixels gives
                                // a height of 400.
                                final int height = (int)Math.round(width/2.5);
                                GlideUtil.load(NewWorkspaceStep1Activity.this, imageUrl).centerCrop().override(width, height).into(mPreviewImageView);
                            }
                        }
                    }, new ImageService.ThumbnailCallback() {
                        @Override
                        public void run() {
                            if (thumbnail != null) {
                            }
                        }
                    }, this, null, ImageService.AspectRatio.asCoverPhoto());
                }
            }
        } catch (Exception exception) {
            // Any exception while handling the result is logged and continue is enabled again, so
            // the screen is not left showing the progress bar.
            Timber.e(exception, exception.getMessage());
            setNextEnable(true);
        }
    }
}
