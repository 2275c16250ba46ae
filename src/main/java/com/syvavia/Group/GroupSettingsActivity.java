/*
 * Lets the user rename a group and change its cover photo. onCreate loads the group from Realm to
 * fill the name field and the photo. Saving validates the name, disables the button and sends the
 * edit through GroupViewController.editGroup; on success the new name is written to Realm and the
 * activity finishes, and on error the button is re-enabled. A photo picked through
 * CameraGalleryDialogFragment comes back in onActivityResult. There ImageService supplies a
 * thumbnail, shown at once, and a URL sent as the new picture, which is written to Realm once the
 * server accepts it.
 */
package com.syvavia.Group;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syvavia.App.RealmLogger;
import com.syvavia.Models.Group;
import com.syvavia.Models.GroupDB;
import com.syvavia.Stream.JSONStream;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.Fragments.CameraGalleryDialogFragment;
import com.syvavia.eko.Fragments.ErrorDialogFragment;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.FrescoUtils;
import com.syvavia.eko.Utils.ImageRequestCode;
import com.syvavia.eko.Utils.ImageService;
import com.syvavia.eko.Utils.Utilities;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;

import io.realm.Realm;

import java.util.HashMap;

public class GroupSettingsActivity extends BaseActivity {

    private static final String SCREEN_LABEL = "TeamSetting";
    private static final String TAG = "TEAM_SETTING_ACTIVITY";

    private Realm realm;
    private String groupId;
    private EditText name;
    private SimpleDraweeView coverPhoto;
    private Button saveButton;
    private ProgressBar coverPhotoProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.action_group_settings);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);

        name = (EditText) findViewById(R.id.teamName);

        coverPhoto = (SimpleDraweeView) findViewById(R.id.teamCoverPhoto);
        coverPhotoProgressBar = (ProgressBar) findViewById(R.id.coverPhotoProgressBar);

        View coverPhotoContainer = findViewById(R.id.teamCoverPhotoContainer);
        coverPhotoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraGalleryDialogFragment dialogFragment =
                        CameraGalleryDialogFragment.newInstance(null, ImageRequestCode.ForWorkspacePhoto);
                dialogFragment.show(getFragmentManager(), CameraGalleryDialogFragment.FRAG_TAG);
            }
        });

        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveClicked();
            }
        });

        // The group to edit arrives in this extra, and every edit and Realm lookup below uses this
        // id.
        groupId = getIntent().getStringExtra("com.syvavia.eko.GROUP_ID");

        // The realm opened here is closed in onDestroy. The server callbacks below write through
        // a realm of their own, since they may arrive after the activity is destroyed.
        realm = RealmLogger.getRealmInstance();
        // Wraps the stored record found by groupId, so the form starts from the current name and
        // picture.
        Group group = new Group(realm, Group.findById(realm, groupId));
        name.setText(group.db.getName());
        setPicture(group.db.getPicture());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RealmLogger.closeRealm(realm);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // A cancelled pick does nothing. Only RESULT_OK shows the spinner and hands the intent to
        // ImageService.
        if (resultCode == RESULT_OK) {

            coverPhotoProgressBar.setVisibility(View.VISIBLE);

            ImageService.onImageResult(requestCode, resultCode, imageReturnedIntent,
                    new ImageService.FilePickerCallback() {
                        @Override
                        public void run() {
                            // url is set by ImageService. When it is null, an error dialog is
                            // shown instead of calling the server.
                            if (url != null) {

                                // Only the picture field is sent, so this edit leaves the group's
                                // name as it is.
                                HashMap<String, String> params = new HashMap<String, String>() {{
                                    put("picture", url);
                                }};

                                GroupViewController.editGroup(groupId, params, new JSONStream.StandardRpcCallback() {
                                    @Override
                                    public void error(String error) {
                                        // The error dialog is shown only while stopped is false.
                                        if (!stopped) {
                                            ErrorDialogFragment.newInstance(error).show(
                                                    getFragmentManager(),
                                                    "com.syvavia.eko.ERROR_DIALOG"
                                            );
                                        }
                                    }

                                    @Override
                                    public void result(Object object) {
                                        Toast toast = Toast.makeText(
                                                GroupSettingsActivity.this,
                                                R.string.success_change_group_photo,
                                                Toast.LENGTH_SHORT
                                        );
                                        toast.show();
                                        Realm writeRealm = RealmLogger.getRealmInstance();
                                        writeRealm.executeTransaction(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                // Writes the accepted URL into the local record with
                                                // this id, so readers of Realm see the new picture.
                                                GroupDB groupDB = realm.where(GroupDB.class)
                                                        .equalTo("_id", groupId)
                                                        .findFirst();
                                                groupDB.setPicture(url);
                                            }
                                        });
                                        RealmLogger.closeRealm(writeRealm);
                                    }
                                });

                            } else if (!stopped) {
                                ErrorDialogFragment.newInstance("Error selecting image, please try again.").show(
                                        getFragmentManager(),
                                        "com.syvavia.eko.ERROR_DIALOG"
                                );
                            }
                            // Runs on both branches, so the spinner is hidden once the picker
                            // result is handled, not when the server answers.
                            coverPhotoProgressBar.setVisibility(View.GONE);
                        }
                    },
                    new ImageService.ThumbnailCallback() {
                        @Override
                        public void run() {
                            if (thumbnail != null) {
                                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                                // The thumbnail's entry is evicted from Fresco's memory cache
                                // first, so an image cached earlier at the same URI is not shown
                                // in place of the new one.
                                imagePipeline.evictFromMemoryCache(thumbnail);
                                DraweeController controller = FrescoUtils.draweeControllerForLocalReq(thumbnail, coverPhoto);
                                coverPhoto.setController(controller);
                            }
                        }
                    }, this, null, ImageService.AspectRatio.asCoverPhoto());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the soft keyboard each time the screen resumes, using whichever view holds focus.
        Utilities.hideKeyboard(getCurrentFocus());
    }

    private void updateGroupName(final String name) {
        HashMap<String, String> params = new HashMap<String, String>() {{
            put("name", name);
        }};
        GroupViewController.editGroup(groupId, params, new JSONStream.StandardRpcCallback() {
            @Override
            public void error(String error) {
                if (!stopped) {
                    ErrorDialogFragment.newInstance(error).show(
                            getFragmentManager(),
                            "com.syvavia.eko.ERROR_DIALOG"
                    );
                }
                // enableSave is posted with runOnUiThread so the button is changed on the main
                // thread, whatever thread this callback runs on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableSave();
                    }
                });
            }

            @Override
            public void result(Object object) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableSave();
                    }
                });
                Toast toast = Toast.makeText(
                        GroupSettingsActivity.this,
                        R.string.success_change_group_name,
                        Toast.LENGTH_SHORT
                );
                toast.show();
                // Sets the stored name to the value that was sent, inside a transaction, and then
                // closes the write realm.
                Realm writeRealm = RealmLogger.getRealmInstance();
                writeRealm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        GroupDB groupDB = realm.where(GroupDB.class)
                                .equalTo("_id", groupId)
                                .findFirst();
                        groupDB.setName(name);
                    }
                });
                RealmLogger.closeRealm(writeRealm);
                Utilities.hideKeyboard(GroupSettingsActivity.this.getCurrentFocus());
                // finish comes after the Realm write, so the stored name is updated before the
                // screen closes.
                finish();
            }
        });
    }

    private void saveClicked() {
        if (validateFieldsAndUpdateView()) {
            // The button stays disabled until the request answers and enableSave runs, which stops
            // a second save from being sent in the meantime.
            saveButton.setEnabled(false);
            saveButton.setTextColor(getResources().getColor(R.color.White));
            saveButton.setText(getString(R.string.saveing));
            saveButton.setAlpha(0.8f);
            updateGroupName(name.getText().toString());
            name.clearFocus();
        }

    }

    /**
     * Restores the button to its enabled, fully opaque Save state after a name request answers.
     */
    public void enableSave() {
        saveButton.setEnabled(true);
        saveButton.setAlpha(1f);
        saveButton.setText(getString(R.string.save));
    }

    private void setPicture(String url) {

        // Requests the picture resized to the avatar_width_height dimension.
        Uri uri = FrescoUtils.appendResizeUrl(url, getResources().getDimensionPixelSize(R.dimen.avatar_width_height));
        coverPhoto.setImageURI(uri);
    }

    private boolean validateFieldsAndUpdateView() {
        boolean valid = true;

        // Only an empty field fails. The error is shown on the field and nothing is sent.
        if (name.getText().length() == 0) {
            valid = false;
            name.setError(getString(R.string.empty_error));
        }
        return valid;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch (item.getItemId()) {
            // The toolbar's navigation icon arrives as android.R.id.home and acts like the back
            // button. Other items go to the superclass.
            case android.R.id.home:
                onBackPressed();
                done = true;
                break;
            default:
                done = super.onOptionsItemSelected(item);
        }
        return done;
    }

}
