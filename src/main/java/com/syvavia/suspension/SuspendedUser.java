/*
 * Holds, as a reactive preference in the app's shared preferences, a Long timestamp in
 * milliseconds that SuspendedUserActivity adds the suspension length to.
 */
package com.syvavia.suspension;

import android.content.SharedPreferences;

import com.syvavia.App.Eko;
import com.f2prateek.rx.preferences.Preference;
import com.f2prateek.rx.preferences.RxSharedPreferences;

public class SuspendedUser {
  /**
   * Remaining ban time, in seconds, at or below which the activity closes instead of counting
   * down.
   */
  public static final long MIN_BAN_TIME_IN_SEC = 3;

  private static final String PREFERENCE_KEY = "com.ekocustom.csos.suspension.time.last.update";

  public static Preference<Long> lastUpdate() {
    SharedPreferences pref = Eko.get().getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, 0);
    RxSharedPreferences rxPref = RxSharedPreferences.create(pref);
    // With nothing stored, the default is the current time, so the ban is measured as if it
    // started now.
    return rxPref.getLong(PREFERENCE_KEY, System.currentTimeMillis());
  }

}
