/*
 * Ties KEK rotation to screen state: when the screen turns off it queues a KekRotationRequest on
 * the KMS spice manager, and when it turns on it cancels a pending request by result type and
 * cache key.
 */
package com.syvavia.crypto.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.anotherdev.android.robospice.RoboSpice;
import com.syvavia.App.Eko;
import com.syvavia.crypto.request.KekRotationRequest;
import com.octo.android.robospice.SpiceManager;

public class KmsReceiver extends BroadcastReceiver {
  /**
   * Android delivers screen on and off broadcasts only to receivers registered at runtime, so this
   * call from KMS.initialize is what starts rotation.
   */
  public static void initialize(Context context) {
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_SCREEN_ON);
    context.registerReceiver(new KmsReceiver(), filter);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    SpiceManager kmsSpiceManager = Eko.get().getKmsSpiceManager();
    final KekRotationRequest kekRotation = new KekRotationRequest();
    if (Intent.ACTION_SCREEN_OFF.equals(action)) {
      RoboSpice.with(kmsSpiceManager).execute(kekRotation);
    } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
      kmsSpiceManager.cancel(kekRotation.getResultType(), kekRotation.getCacheKey());
    }
  }
}
