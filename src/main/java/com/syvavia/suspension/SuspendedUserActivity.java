/*
 * Shows a countdown until the user's suspension ends and closes itself when it runs out. Remaining
 * seconds come from the suspension length on the Realm account plus the stored SuspendedUser
 * timestamp, minus the current time. onCreate and onResume both check that value, and onResume
 * restarts the countdown that onPause stops. The end listener finishes the activity. Back press
 * opens the home intent instead of leaving this screen.
 */
package com.syvavia.suspension;

import android.graphics.Paint;
import android.os.Bundle;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.iwgang.countdownview.CountdownView;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.RealmLogger;
import com.syvavia.App.SecurityActivity;
import com.syvavia.Models.Account;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.Reflection;
import com.syvavia.eko.intent.GoHomeIntent;

import io.realm.Realm;

import timber.log.Timber;

public class SuspendedUserActivity extends BaseActivity implements SecurityActivity {

  private static final String TAG = SuspendedUserActivity.class.getSimpleName();

  @Bind(R.id.suspension_countdown_view)
  CountdownView mCountdownView;

  private final CountdownView.OnCountdownEndListener mCountdownEndListener =
    new CountdownView.OnCountdownEndListener() {
      @Override
      public void onEnd(CountdownView cv) {
        finish();
      }
    };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // finish() only schedules closing, so the layout below is still set and bound.
    if (getRemainingBanTime() <= SuspendedUser.MIN_BAN_TIME_IN_SEC) {
      finish();
    }
    setContentView(R.layout.activity_suspended_user);
    ButterKnife.bind(this);
    // Recolours the view's private time and suffix paints by reflection; any failure is logged and
    // the default colours stay.
    hackCountdownView();
  }

  private void hackCountdownView() {
    try {
      Paint timeTextPaint =
          (Paint) Reflection.getField("mTimeTextPaint", mCountdownView, CountdownView.class);
      timeTextPaint.setColor(CustomNetworkValues.PrimaryColor());
      Paint suffixTextPaint =
          (Paint) Reflection.getField("mSuffixTextPaint", mCountdownView, CountdownView.class);
      suffixTextPaint.setColor(CustomNetworkValues.PrimaryColor());
    } catch (Exception e) {
      Timber.e(e, e.getMessage());
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    long remainingTime = getRemainingBanTime();
    if (remainingTime <= SuspendedUser.MIN_BAN_TIME_IN_SEC) {
      finish();
    } else {
      updateTimer(remainingTime);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stopped here because onResume restarts the countdown from a freshly computed time.
    mCountdownView.stop();
  }

  @Override public void onBackPressed() {
    startActivity(new GoHomeIntent());
  }

  private long getRemainingBanTime() {
    long remainingBanTime;
    Realm realm = null;
    try {
      realm = RealmLogger.getRealmInstance();
      long suspensionTimeInSec = Account.getAccount(realm).db.getUser().getSuspensionTime();
      RealmLogger.closeRealm(realm);
      // Cleared so the catch block does not close this instance a second time.
      realm = null;

      long lastUpdateFromServer = SuspendedUser.lastUpdate().get() / 1000L;

      // Example: stored 1,000,000,000 ms gives 1,000,000 s; with a 600 s suspension and now at
      // 1,000,590 s, 10 s remain. At 3 s or less, callers finish.
      remainingBanTime = lastUpdateFromServer + suspensionTimeInSec - (System.currentTimeMillis() / 1000L);
    } catch (Exception e) {
      Timber.e(e, TAG);
      // Any failure counts as no time left, so both callers finish the activity.
      remainingBanTime = 0;
      if (realm != null) {
        RealmLogger.closeRealm(realm);
      }
    }
    return remainingBanTime;
  }

  private void updateTimer(long suspensionTimeInSec) {
    // Converts seconds to the milliseconds that start() takes.
    mCountdownView.start(suspensionTimeInSec * 1000);
    mCountdownView.setOnCountdownEndListener(mCountdownEndListener);
  }
}
