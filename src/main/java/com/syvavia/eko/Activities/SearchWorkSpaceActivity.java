package com.syvavia.eko.Activities;

import android.os.Bundle;

import com.syvavia.App.RealmLogger;
import com.syvavia.Models.Group;
import com.syvavia.eko.Fragments.MessageSearchWorkSpaceFragment;
import com.syvavia.eko.intent.OpenSearchWorkSpaceIntent;

import io.realm.Realm;

/**
 * Hosts MessageSearchWorkSpaceFragment for the group named in OpenSearchWorkSpaceIntent.
 * Cancelling the search closes the screen.
 */
public class SearchWorkSpaceActivity extends BaseActivity implements MessageSearchWorkSpaceFragment.OnSearchResultDelegate {

    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept open while the fragment shows the group's name and searches in it.
        realm = RealmLogger.getRealmInstance();
        String groupId = OpenSearchWorkSpaceIntent.getGroupId(getIntent());

        MessageSearchWorkSpaceFragment fragment = MessageSearchWorkSpaceFragment.newInstance();
        fragment.setGroup(new Group(realm, Group.findById(realm, groupId)));
        fragment.setDelegate(this);
        getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, MessageSearchWorkSpaceFragment.FRAGMENT_TAG)
                .commit();
    }

    @Override
    public void cancelSearch() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RealmLogger.closeRealm(realm);
    }
}
