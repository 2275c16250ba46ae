/*
 * Shows a screen that asks the user to upgrade, with a message and a button that opens a link in a
 * browser. Message and link come from the starting intent, and an empty link falls back to a fixed
 * web address. Each resume rereads the shared upgrade-required flag and closes the screen once it
 * is false or absent. Back press goes home rather than returning to the previous screen.
 */
package com.syvavia.upgrade;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.syvavia.App.Eko;
import com.syvavia.App.SecurityActivity;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.R;
import com.syvavia.eko.intent.GoHomeIntent;
import com.syvavia.eko.intent.OpenForceUpgradeActivityIntent;

public class ForceUpgradeActivity extends BaseActivity implements SecurityActivity {
    @Bind(R.id.message) TextView txtMessage;
    @Bind(R.id.btn_upgrade) Button btnUpgrade;
    String link;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_upgrade);
        ButterKnife.bind(this);

        String message = OpenForceUpgradeActivityIntent.getMessage(getIntent());
        link = OpenForceUpgradeActivityIntent.getLink(getIntent());

        // An empty or absent message keeps the layout's own text.
        if (!TextUtils.isEmpty(message)) {
            txtMessage.setText(message);
        }

        if (TextUtils.isEmpty(link))
            link = "https://www.google.co.th";

        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // link is read at click time, so it is the fallback address when the intent
                // carried none.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(browserIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPrefs = getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, MODE_PRIVATE);
        boolean isRequired = sharedPrefs.getBoolean(Eko.EKO_SHARED_PRE_UPGRADE_REQUIRED_KEY, false);
        // The default false means a missing key also closes the screen.
        if(!isRequired) finish();
    }

    @Override public void onBackPressed() {
        startActivity(new GoHomeIntent());
    }
}
