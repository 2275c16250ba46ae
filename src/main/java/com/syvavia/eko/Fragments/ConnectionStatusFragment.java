/*
 * Shows a one-line connection status while the fragment is resumed. It registers on
 * ConnectionStateEventBus and redraws both from AppManager's current state on resume and from each
 * ConnectionState event delivered on the main thread. Connecting shows a lasting "not connected"
 * text. Any other state shows "connected" for SHOW_CONNECTED_DURATION milliseconds, but only if
 * the disconnected text was on screen, and then hides it. The showingDisconnected flag links these
 * steps.
 */
package com.syvavia.eko.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvavia.App.AppManager;
import com.syvavia.EventBus.ConnectionState;
import com.syvavia.EventBus.ConnectionStateEventBus;
import com.syvavia.eko.R;

public class ConnectionStatusFragment extends Fragment {
    private static final String TAG = "CONNECTION_FRAGMENT";

    /**
     * Milliseconds, used as the postDelayed delay before the connected text is hidden.
     */
    public static final int SHOW_CONNECTED_DURATION = 1000;
    private TextView mStatusTextView;
    /**
     * True while the not-connected text is showing. It decides whether showConnected does anything
     * and whether the delayed clear hides the view.
     */
    private volatile boolean showingDisconnected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.connection_status, container, false);

        mStatusTextView = (TextView) rootView.findViewById(R.id.status);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectionStateEventBus.getInstance().register(this);
        // Events that arrived while paused were missed, so the view is synced with the current
        // state here.
        invalidate(AppManager.getInstance().getConnectionState());
    }

    @Override
    public void onPause() {
        ConnectionStateEventBus.getInstance().unregister(this);

        super.onPause();
    }

    private void invalidate(ConnectionState state) {
        if (state == ConnectionState.Connecting) {
            showConnecting();
        }
        else {
            showConnected();
        }
    }

    public void onEventMainThread(ConnectionState state) {
        invalidate(state);
    }

    private void clear() {
        // If Connecting arrived during the delay, the flag is true again and the not-connected
        // text stays visible.
        if (!showingDisconnected) {
            mStatusTextView.setVisibility(View.GONE);
        }
    }

    private void updateStatus(@StringRes int textResId, int visibility, boolean showDisconnect) {
        mStatusTextView.setText(textResId);
        mStatusTextView.setVisibility(visibility);
        showingDisconnected = showDisconnect;
    }

    public void showConnecting() {
        updateStatus(R.string.not_connected_status, View.VISIBLE, true);
    }

    public void showConnected() {
        // A detached fragment, or a state change while no disconnected notice is showing, leaves
        // the view as it is.
        if (getActivity() != null && showingDisconnected) {
            // Show connected status briefly, then clear
            updateStatus(R.string.connected_status, View.VISIBLE, false);
            mStatusTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clear();
                }
            }, SHOW_CONNECTED_DURATION);
        }
    }
}
