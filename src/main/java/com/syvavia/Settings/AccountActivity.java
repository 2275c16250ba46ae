/*
 * Shows the signed-in user's full name and opens dialogs to change the name or the password.
 * onCreate opens a Realm instance that setUser reads the user record from, and onDestroy closes
 * it. The activity registers itself as the name dialog's listener, so a successful save calls
 * nameChanged, which re-reads the record and refreshes the label. The password dialog gets no
 * listener, so nothing on this screen changes after a password update.
 */
package com.syvavia.Settings;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.syvavia.App.RealmLogger;
import com.syvavia.Models.Account;
import com.syvavia.Models.User;
import com.syvavia.Models.UserDB;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.R;

import io.realm.Realm;

public class AccountActivity extends BaseActivity implements ChangeNameDialogFragment.NameChangedListener {
    private static final String TAG = "Account", SCREEN_LABEL = "Account";
    private TextView name;
    private Realm realm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // The Realm is held for the activity's whole lifetime and must be open before setUser runs
        // at the end of onCreate.
        realm = RealmLogger.getRealmInstance();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.my_account);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        name = (TextView) findViewById(R.id.name);

        findViewById(R.id.nameContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangeNameDialog();
            }
        });

        findViewById(R.id.passwordContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangePasswordDialog();
            }
        });

        setUser();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RealmLogger.closeRealm(realm);
    }

    private void setUser() {
        // If there is no stored user record, the name label keeps whatever text the layout gives
        // it.
        UserDB me = Account.getAccount(realm).db.getUser();
        if(me != null) {
            User user = new User(realm, me);
            name.setText(user.fullName());
        }
    }


    private void showChangeNameDialog() {
        ChangeNameDialogFragment nameFrag = new ChangeNameDialogFragment();
        // Without this delegate the dialog would still validate the input but would skip the
        // server update, and the label would not refresh.
        nameFrag.setDelegate(this);
        nameFrag.show(getFragmentManager(), "changeName");
    }

    private void showChangePasswordDialog() {
        ChangePasswordDialogFragment pwdFrag = new ChangePasswordDialogFragment();
        pwdFrag.show(getFragmentManager(), "changePwd");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The home id comes from the back-arrow navigation icon set on the toolbar, and
            // tapping it behaves like the system back key.
            case android.R.id.home: {
                onBackPressed();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    public void nameChanged() {
        // Reads the name again from Realm rather than from the dialog, so the label shows whatever
        // the update stored.
        setUser();
    }
}
