/*
 * Streams a server video named by the key in the launch intent, sending the session id as a Cookie
 * header. onCreate shows a buffering dialog, sets up the toolbar and controller, fills the header
 * map and then calls setVideoURI. onPrepared dismisses the dialog and starts playback. Touches
 * toggle play and pause, and the imgVideo overlay follows the play state and shows again when the
 * video ends. setVideoURI chooses the header-aware call by API level and falls back to a second
 * URL without headers when anything fails.
 */
package com.syvavia.eko.Activities;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;

import com.syvavia.App.AppManager;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.eko.R;
import com.syvavia.eko.Views.EkoVideoView;
import com.syvavia.eko.intent.OpenVideoViewerIntent;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class VideoViewActivity extends BaseActivity {

    EkoVideoView videoView;
    Toolbar mToolbar;
    ImageView imgVideo;
    /**
     * Read once from AppManager when the activity object is built, before onCreate runs. A later
     * change to the session is not picked up.
     */
    final String cookie = AppManager.getInstance().getSessionId();
    ProgressDialog progressDialog;
    /**
     * Filled in onCreate and passed to setVideoURI, so the Cookie entry must be added before that
     * call.
     */
    HashMap<String, String> header = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);
        String key = OpenVideoViewerIntent.getVideoKey(getIntent());

        videoView = (EkoVideoView) findViewById(R.id.video_viewer);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        imgVideo = (ImageView) findViewById(R.id.img_video_view);

        progressDialog = getDialog(getString(R.string.video_loading), getString(R.string.buffering));
        // onPrepared dismisses this dialog, or onDestroy if it still shows. Touches on the video
        // are ignored while it shows.
        progressDialog.show();

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("");

        MediaController mediaController = new MediaController(this, false);
        // Previous and next rewind to the start and pause instead of changing videos.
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

        header.put("Cookie", "sessionId=" + cookie);

        setVideoURI(key);

        videoView.requestFocus();
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                progressDialog.dismiss();
                // Playback starts on its own as soon as the player is prepared, unlike on the
                // preview screen.
                videoView.start();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // At the end the position moves to 100 ms, since seekTo takes milliseconds, and
                // the overlay shows.
                videoView.seekTo(100);
                imgVideo.setVisibility(View.VISIBLE);
            }
        });

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!progressDialog.isShowing())
                    changeVideoStatus();
                // Returning false lets the view still handle the touch, for example by showing the
                // controller.
                return false;
            }
        });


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
    }

    @Override
    protected void onDestroy() {
        // The buffering dialog may still show here; its window must not outlive the activity.
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Toggles playback from its current state on each accepted touch.
     */
    private void changeVideoStatus() {
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            videoView.start();
        }
    }


    private ProgressDialog getDialog(String title, String message) {
        ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setTitle(title);
        pDialog.setMessage(message);
        pDialog.setIndeterminate(false);
        // Touches outside do not dismiss the dialog. Only onPrepared, a back press or onDestroy
        // can remove it.
        pDialog.setCanceledOnTouchOutside(false);
        return pDialog;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back and sets no result.
            onBackPressed();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mToolbar.setTitle(title);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setVideoURI(String key) {
        try {
        // For a key of abc, the URL is the host from CustomNetworkValues.httpHost followed by
        // /file/video/abc. The key is appended as given, without encoding.
        String videoUrl = CustomNetworkValues.httpHost("https://media.example") + "/file/video/" + key;
            // The overload that takes a Uri and a header map is public from Lollipop on, which the
            // TargetApi annotation covers; older versions reach it through reflection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                videoView.setVideoURI(Uri.parse(videoUrl), header);
            } else {
                // hidden pre-Lollipop overload that accepts request headers
                Method setVideoURIMethod = videoView.getClass().getMethod("setVideoURI", Uri.class, Map.class);
                setVideoURIMethod.invoke(videoView, Uri.parse(videoUrl), header);
            }
        } catch (Exception e) {
            // Any exception from building the URL, the reflection lookup or the invoke lands here.
            // This call uses the /file/insecure-video/ path and passes no headers.
            String videoUrlInsecure = CustomNetworkValues.httpHost("https://media.example") + "/file/insecure-video/" + key;
            videoView.setVideoURI(Uri.parse(videoUrlInsecure));
            Timber.e(e, "Video Exception ");
        }

    }

}
