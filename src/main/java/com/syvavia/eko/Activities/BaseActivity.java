package com.syvavia.eko.Activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. stopped is true between onStop and the next onStart, so callbacks
 * that arrive then skip fragment transactions such as error dialogs.
 */
public class BaseActivity extends AppCompatActivity {
    protected boolean stopped;

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        stopped = true;
        super.onStop();
    }

    public boolean isStopped() {
        return stopped;
    }
}
