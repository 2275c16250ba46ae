package com.syvavia.eko.Activities;

import android.support.annotation.NonNull;

import com.octo.android.robospice.SpiceManager;

/**
 * An activity whose SpiceManager runs its requests. RoboSpiceActivityLifecycleCallback starts and
 * stops it with the activity.
 */
public interface RoboSpiceActivity {
  @NonNull SpiceManager getSpiceManager();
}
