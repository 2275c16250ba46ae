package com.syvavia.eko.Activities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Starts a RoboSpiceActivity's SpiceManager when the activity starts and stops it when the
 * activity stops, so its requests run only while the activity is started.
 */
public class RoboSpiceActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof RoboSpiceActivity) {
            ((RoboSpiceActivity) activity).getSpiceManager().start(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof RoboSpiceActivity) {
            ((RoboSpiceActivity) activity).getSpiceManager().shouldStop();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
