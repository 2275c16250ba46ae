/*
 * Shows a user agreement in a web view and makes the user either accept it or be logged out.
 * Acceptance reads the pending agreement URL from shared preferences, clears it, and sets a
 * per-user, per-URL flag through an Rx preference wrapper, so that user is not offered the same
 * agreement again. Declining or pressing back calls the account manager's logout, and both buttons
 * are ignored until the web view is visible.
 */
package com.syvavia.Login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.webkit.WebView;

import com.syvavia.App.AccountManager;
import com.syvavia.App.Eko;
import com.syvavia.App.RealmLogger;
import com.syvavia.Models.Account;
import com.syvavia.eko.Activities.WebViewActivity;
import com.syvavia.eko.R;
import com.f2prateek.rx.preferences.Preference;
import com.f2prateek.rx.preferences.RxSharedPreferences;

import io.realm.Realm;

public class UserAgreementActivity extends WebViewActivity {
    public static final String SHARED_PREF_PRESENT_USER_AGREEMENT = "com.syvavia.eko.present_user_agreement";

    /**
     * The key combines user id and agreement URL: user u1 and URL x give showed_u1_ua_x. A new URL
     * or another user therefore reads as not yet shown, and a null part becomes the text null in
     * the key.
     */
    public static Preference<Boolean> getAlreadyShowedUserAgreementTo(Context context, String userId, String uaUrl) {
        SharedPreferences pref = context.getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        RxSharedPreferences rxPrefs = RxSharedPreferences.create(pref);
        return rxPrefs.getBoolean("showed_"+userId+"_ua_"+uaUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final WebView webView = (WebView) findViewById(R.id.webView);

        View declineButton = findViewById(R.id.decline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the page is visible do nothing.
                if (webView.getVisibility() == View.VISIBLE) {
                    AccountManager.getInstance().logout(UserAgreementActivity.this);
                }
            }
        });

        View acceptButton = findViewById(R.id.accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.getVisibility() == View.VISIBLE) {
                    String currentUserId = null;
                    // Any failure reading the account, such as having no account row, leaves the
                    // id null instead of aborting acceptance.
                    try {
                        Realm realm = RealmLogger.getRealmInstance();
                        currentUserId = Account.getAccount(realm).db.getUser().get_id();
                    } catch (Exception e) {
                        // No account or user available; the user ID stays null.
                    }
                    SharedPreferences pref = UserAgreementActivity.this.getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
                    String uaUrl = pref.getString(UserAgreementActivity.SHARED_PREF_PRESENT_USER_AGREEMENT, null);
                    // Cleared right after reading so the same pending agreement is not presented
                    // again.
                    pref.edit().putString(UserAgreementActivity.SHARED_PREF_PRESENT_USER_AGREEMENT, null).apply();

                    UserAgreementActivity.getAlreadyShowedUserAgreementTo(UserAgreementActivity.this, currentUserId, uaUrl).set(true);
                    UserAgreementActivity.this.finish();
                }
            }
        });
    }

    @Override
    @LayoutRes
    protected int layoutRes() {
        return R.layout.activity_user_agreement;
    }

    @Override
    public void onBackPressed() {
        // Back does not just close the screen: leaving without accepting logs the user out.
        AccountManager.getInstance().logout(this);
    }
}
