/*
 * Opens a Realm for the length of onCreate and finds the message by the id in the extra
 * com.syvavia.eko.MESSAGE_ID. It passes the message's id and data through KMS.decrypt and shows
 * the text. The toolbar's back arrow finishes the screen.
 */
package com.syvavia.eko.Activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.syvavia.App.RealmLogger;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.crypto.kms.KMS;
import com.syvavia.eko.R;

import io.realm.Realm;

/**
 * Shows the whole text of a long message, which the thread list cuts short (ReadMoreIntent).
 */
public class ReadMoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_more);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);

        Realm realm = RealmLogger.getRealmInstance();
        MessageDB messageDB = Message.findById(realm, getIntent().getStringExtra("com.syvavia.eko.MESSAGE_ID"));
        // If the id is unknown or missing, nothing is looked up into the view, so the text view
        // keeps what the layout sets.
        if (messageDB != null) {
            ((TextView) findViewById(R.id.message)).setText(KMS.get().decrypt(messageDB.get_id(), messageDB.getData()));
        }
        // Nothing reads messageDB after this point, so the Realm can close before the screen is
        // shown.
        RealmLogger.closeRealm(realm);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's navigation icon reports as android.R.id.home, so tapping the back arrow
        // closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
