/*
 * Holds a Realm open for the activity's whole life. It reuses or adds the tagged search fragment,
 * hands it a Group built from that Realm and the intent's group id, and becomes its delegate.
 */
package com.syvavia.eko.Activities;

import android.os.Bundle;

import com.syvavia.App.RealmLogger;
import com.syvavia.Models.Group;
import com.syvavia.eko.R;
import com.syvavia.eko.Fragments.MessageSearchWorkSpaceFragment;
import com.syvavia.eko.intent.OpenSearchWorkSpaceIntent;

import io.realm.Realm;

/**
 * Hosts MessageSearchWorkSpaceFragment over the group the intent names; cancelling the search
 * closes it.
 */
public class SearchWorkSpaceActivity extends BaseActivity implements MessageSearchWorkSpaceFragment.OnSearchResultDelegate {
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_workspace);
        realm = RealmLogger.getRealmInstance();

        // After a re-creation, the fragment manager has already restored the fragment under its
        // tag. It is looked up first so a second one is not added.
        MessageSearchWorkSpaceFragment fragment = (MessageSearchWorkSpaceFragment) getFragmentManager().findFragmentByTag(MessageSearchWorkSpaceFragment.FRAGMENT_TAG);
        if (fragment == null) {
            fragment = MessageSearchWorkSpaceFragment.newInstance();
            getFragmentManager().beginTransaction().add(R.id.container, fragment, MessageSearchWorkSpaceFragment.FRAGMENT_TAG).commit();
        }
        // Group and delegate are set on each creation, the restored fragment included, so the
        // fragment always holds this activity's Realm and this activity as its delegate.
        fragment.setGroup(new Group(realm, Group.findById(realm, OpenSearchWorkSpaceIntent.getGroupId(getIntent()))));
        fragment.setDelegate(this);
    }

    @Override
    protected void onDestroy() {
        // The Realm stays open until this point because the Group handed to the fragment was built
        // from it.
        super.onDestroy();
        RealmLogger.closeRealm(realm);
    }

    @Override
    public void cancelSearch() {
        finish();
    }
}
