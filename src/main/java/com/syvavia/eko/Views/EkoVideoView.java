/*
 * Wraps VideoView so that every start or pause, whether it comes from the media controller or from
 * code, is followed by a call to the listener set here, if there is one.
 */
package com.syvavia.eko.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells its PlayPauseListener when playback starts or pauses, whether through
 * the media controller or a call.
 */
public class EkoVideoView extends VideoView {

    public interface PlayPauseListener {
        void onPlay();

        void onPause();
    }

    private PlayPauseListener mListener;

    public EkoVideoView(Context context) {
        super(context);
    }

    public EkoVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EkoVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        mListener = listener;
    }

    @Override
    public void start() {
        super.start();
        // The listener runs after the superclass call, so it sees the player already started. With
        // no listener set, nothing is reported.
        if (mListener != null) {
            mListener.onPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (mListener != null) {
            mListener.onPause();
        }
    }
}
