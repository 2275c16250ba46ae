/*
 * Composes and sends a commendation to the user named by the USER_ID intent extra. The user picks
 * a sticker type from the grid and types a message. The send button is enabled only while both a
 * type is chosen and the text is not blank, and the enableSend field tracks its current state.
 * Sending goes through Commendation.createInThread when a THREAD_ID extra is present, else
 * Commendation.create. Success logs an analytics event and finishes, while failure shows an error
 * dialog and restores the send button. The Realm opened in onCreate is closed in onDestroy.
 */
package com.syvavia.Commendation;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavia.App.Analytics;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.RealmLogger;
import com.syvavia.Models.Commendation;
import com.syvavia.Models.User;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.Fragments.ErrorDialogFragment;
import com.syvavia.eko.R;

import io.realm.Realm;

public class CommendationActivity extends BaseActivity {
    private static final String TAG = CommendationActivity.class.getSimpleName();
    Realm realm;
    TextView send;
    CommendStickerGridViewAdapter adapter;
    GridView gridView;
    EditText editText;
    /**
     * Mirrors whether the send button is enabled, so the text watcher acts only when that state
     * changes.
     */
    private boolean enableSend;
    /**
     * The chosen sticker type name, null until a grid cell is tapped.
     */
    String commendationName;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commendation);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);
        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        send = (TextView) this.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                create();
            }
        });
        realm = RealmLogger.getRealmInstance();

        TextView name = (TextView) findViewById(R.id.name);
        // Looks up the recipient by id in this Realm to show their full name.
        User user = new User(realm, User.findById(realm, this.getIntent().getStringExtra("com.syvavia.eko.USER_ID")));
        name.setText(user.fullName());
        gridView = (GridView) findViewById(R.id.gridView);
        editText = (EditText) findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty.
                boolean isEmpty = s.toString().trim().length() == 0;
                if (enableSend && isEmpty) {
                    enableSend = false;
                    enableSend(enableSend);
                }
                // Becoming non-empty enables send only if a sticker is already chosen. For
                // example, typing "a" with no sticker leaves send disabled, and choosing a sticker
                // later enables it through onItemClick.
                if (!enableSend && !isEmpty) {
                    enableSend = commendationName != null;
                    enableSend(enableSend);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        adapter = new CommendStickerGridViewAdapter(this, realm);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                commendationName = (String) adapterView.getItemAtPosition(position);
                // Choosing a sticker enables send only when the message is not blank.
                enableSend = editText.getText().toString().trim().length() != 0;
                enableSend(enableSend);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted so the grid has been measured; half its height makes two rows of stickers fill
        // it.
        gridView.post(new Runnable() {

            @Override
            public void run() {
                adapter.setCellHeight(gridView.getHeight() / 2);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RealmLogger.closeRealm(realm);
    }

    public void enableSend(boolean enable) {
        // Enabled uses the network's primary color, and disabled uses gray.
        send.setTextColor(enable ? CustomNetworkValues.PrimaryColor() : getResources().getColor(R.color.gray_medium_time_stamp));
        send.setEnabled(enable);
    }

    private void create() {
        // Disabling and hiding send while the progress bar shows prevents a second submission
        // during the request.
        send.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        send.setVisibility(View.GONE);
        String threadId = this.getIntent().getStringExtra("com.syvavia.eko.THREAD_ID");
        if (threadId != null) {
            // Sends the type's id and name, the message text and the recipient id, tied to the
            // thread.
            Commendation.createInThread(threadId, Commendation.idForType(realm, commendationName), commendationName, editText.getText().toString(), this.getIntent().getStringExtra("com.syvavia.eko.USER_ID"), new Commendation.CallbackWithErrorAndCommendationId() {

                @Override
                public void run(boolean success, String error, String commendationId) {
                    progressBar.setVisibility(View.GONE);
                    // When the inherited stopped flag is set, a failure shows no dialog and the
                    // send button stays hidden.
                    if (!success && !stopped) {
                        ErrorDialogFragment.newInstance(error).show(getFragmentManager(), "com.syvavia.eko.ERROR_DIALOG");
                        send.setVisibility(View.VISIBLE);
                        send.setEnabled(true);
                    }
                    if (success) {
                        Analytics.getInstance().sendEvent(getString(R.string.commendation_sent));
                        CommendationActivity.this.finish();
                    }
                }
            });
        } else {
            // The same request and result handling as above, without a thread.
            Commendation.create(Commendation.idForType(realm, commendationName), commendationName, editText.getText().toString(), this.getIntent().getStringExtra("com.syvavia.eko.USER_ID"), new Commendation.CallbackWithErrorAndCommendationId() {

                @Override
                public void run(boolean success, String error, String commendationId) {
                    progressBar.setVisibility(View.GONE);
                    if (!success && !stopped) {
                        ErrorDialogFragment.newInstance(error).show(getFragmentManager(), "com.syvavia.eko.ERROR_DIALOG");
                        send.setVisibility(View.VISIBLE);
                        send.setEnabled(true);
                    }
                    if (success) {
                        Analytics.getInstance().sendEvent(getString(R.string.commendation_sent));
                        CommendationActivity.this.finish();
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The toolbar's home button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
