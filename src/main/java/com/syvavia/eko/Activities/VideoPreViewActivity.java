/*
 * Lets the user pick a video from the gallery or record one, previews it, and hands the choice
 * back to the caller. onCreate reads the requested type and launches either the picker or the
 * camera. onActivityResult resolves the chosen video to a file path, keeps the result code and
 * result intent in fields, and wires up the player. Tapping the footer returns those stored fields
 * with setResult and closes the screen. While the video plays the imgVideo overlay is hidden, and
 * it shows again on pause or completion.
 */
package com.syvavia.eko.Activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.Thread.ImageFilePath;
import com.syvavia.eko.R;
import com.syvavia.eko.Views.EkoVideoView;
import com.syvavia.eko.intent.OpenVideoPreviewerIntent;

public class VideoPreViewActivity extends BaseActivity implements View.OnClickListener {
    EkoVideoView videoView;
    Toolbar mToolbar;
    FrameLayout mFooter;
    ImageView imgVideo;
    MediaController mediaController;
    /**
     * Both are copied from the picker or camera result in onActivityResult, and the footer tap
     * returns them unchanged. Until an OK result arrives they stay 0, which equals
     * Activity.RESULT_CANCELED, and null.
     */
    int resultCode;
    Intent data;
    /**
     * Request codes for the two launches. onActivityResult never checks requestCode, so both
     * results take the same path.
     */
    private final int SELECT_RECORD_VDO = 9;
    private final int SELECT_VDO = 10;
    /**
     * Passed as MediaStore.EXTRA_DURATION_LIMIT, which is in seconds, so recordings are limited to
     * 90 seconds.
     */
    private final int MAX_DURATION = 90;
    /**
     * Compared with the type extra in onCreate. A null type or any other value launches neither
     * the picker nor the camera.
     */
    private final String VIDEO = "video";
    private final String RECORD = "record";
    String vdoPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);
        String type = OpenVideoPreviewerIntent.getType(getIntent());
        // The false argument builds a controller without fast-forward and rewind buttons.
        mediaController = new MediaController(this, false);
        videoView = (EkoVideoView) findViewById(R.id.video_viewer);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mFooter = (FrameLayout) findViewById(R.id.send_vdo);
        imgVideo = (ImageView) findViewById(R.id.img_video_view);

        mFooter.setOnClickListener(this);
        setUpFooter(getText(R.string.send));
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("");

        if (type != null && type.equals(VIDEO)) {
            openGalleryVideo();
        } else if (type != null && type.equals(RECORD)) {
            recordVideo();
        }
    }

    public void openGalleryVideo() {
        //use standard intent to select video
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("video/*");
        startActivityForResult(galleryIntent, SELECT_VDO);

    }

    public void recordVideo() {
        Intent recordVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        recordVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_DURATION);
        recordVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        startActivityForResult(recordVideoIntent, SELECT_RECORD_VDO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the user leaving the picker, is passed straight back to the
        // caller and the activity closes.
        if (resultCode == Activity.RESULT_OK) {

            Uri selectedVideoUri = data.getData();

            vdoPath = ImageFilePath.getPath(getApplicationContext(), selectedVideoUri);

            if (vdoPath == null) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
            this.resultCode = resultCode;
            this.data = data;
            // The resolved path is added under the key "path" to the picker's own result intent,
            // which onClick returns to the caller.
            this.data.putExtra("path", vdoPath);


            // Both the previous and the next buttons rewind to the start and pause instead of
            // changing videos.
            mediaController.setPrevNextListeners(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    videoView.seekTo(0);
                    videoView.pause();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    videoView.seekTo(0);
                    videoView.pause();
                }
            });
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(selectedVideoUri);
            videoView.requestFocus();
            this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // seekTo takes milliseconds, so once prepared the player rests 100 ms in, not
                    // playing, with the overlay shown.
                    videoView.seekTo(100);
                    imgVideo.setVisibility(View.VISIBLE);
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    imgVideo.setVisibility(View.VISIBLE);
                }
            });

            // Each touch toggles play and pause. Returning false lets the view still handle the
            // touch itself, for example by showing the controller.
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    changeVideoStatus();
                    return false;
                }
            });
            // Keeps the overlay in step with playback: onPlay hides it and onPause shows it, each
            // only when it is in the other state.
            videoView.setPlayPauseListener(new EkoVideoView.PlayPauseListener() {
                @Override
                public void onPlay() {
                    if (imgVideo.getVisibility() == View.VISIBLE) {
                        imgVideo.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPause() {
                    if (imgVideo.getVisibility() == View.GONE) {
                        imgVideo.setVisibility(View.VISIBLE);
                    }
                }
            });

        } else {
            setResult(resultCode, data);
            finish();

        }
    }

    /**
     * Toggles playback based on the current state and is called for every touch on the video.
     */
    private void changeVideoStatus() {
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            videoView.start();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            // Up marks the result as cancelled before going back, so the caller does not get the
            // stored result.
            setResult(Activity.RESULT_CANCELED);
            onBackPressed();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_vdo:
                // Returns whatever onActivityResult stored, including the path extra.
                setResult(resultCode, data);
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Reuses an action text view already in the footer or inflates one, then sets its text, paints
     * the footer in the primary color and shows it.
     */
    private void setUpFooter(CharSequence text) {
        TextView tv = (TextView) mFooter.findViewById(R.id.action_textview);
        if (tv == null) {
            tv = (TextView) LayoutInflater.from(this).inflate(R.layout.view_footer_action_textview, mFooter, false);
            mFooter.addView(tv);
        }

        tv.setText(text);
        mFooter.setBackgroundColor(CustomNetworkValues.PrimaryColor());
        //Show Footer
        mFooter.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the toolbar title in step with the activity title. mToolbar must be assigned before
     * any call, and onCreate calls it only after findViewById has set it.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mToolbar.setTitle(title);
    }
}
