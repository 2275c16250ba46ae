/*
 * Pages a user's network contacts from the server into the account's Realm contact list and
 * exposes a growing window of that list to a UI. setupAndLoadInitialData must run first: it binds
 * the Realm and the cached list, then fetches page one, while loadMoreUsers fetches each later
 * page. Each reply is written by handleServerData, which swaps a slice of the cached list for the
 * server rows. The list changes are announced on itemsUpdated, and loading or end-of-data states
 * are announced on queryStateEventBus through setLoadingUsers. After cleanUp, the collection stops
 * reacting to writes and to Realm changes.
 */
package com.syvavia.Collections;

import com.syvavia.App.AppManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Models.Account;
import com.syvavia.Models.AccountDB;
import com.syvavia.Models.User;
import com.syvavia.Models.UserDB;
import com.syvavia.People.ContactsManager;
import com.syvavia.Stream.JSONStream;

import de.greenrobot.event.EventBus;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCollection {

    private static final String TAG = UserCollection.class.getSimpleName();

    /**
     * Set in setupAndLoadInitialData; every transaction and listener here depends on it.
     */
    Realm realm;
    /**
     * The account's own network-contacts list, so edits here change the stored account data.
     */
    RealmList<UserDB> users;
    private RealmChangeListener realmChangeListener;
    private static final int recordsPerPage = 50;
    /**
     * Number of cached rows shown through userCount; it starts at one page and grows by 50 per
     * loadMoreUsers call.
     */
    private int recordsToDisplay = recordsPerPage;
    private AtomicBoolean noMoreUsers = new AtomicBoolean(false);
    /**
     * True when the first page returned exactly one user; it decides between NoItems and
     * NoMoreOldItems.
     */
    private AtomicBoolean noItems = new AtomicBoolean(false);
    private AtomicBoolean loadingUsers = new AtomicBoolean(false);
    private volatile boolean cleanedUp = false;
    /**
     * Records whether loadMoreUsers already widened the window from cache, so the reply does not
     * widen it a second time.
     */
    private volatile boolean addedRecords = false;
    /**
     * Posts true whenever the visible list may have changed.
     */
    public EventBus itemsUpdated = new EventBus();
    /**
     * Posts a QueryState each time loading starts or stops.
     */
    public EventBus queryStateEventBus = new EventBus();

    /**
     * Sets the flag first, so a late server reply or Realm change that arrives afterwards posts
     * nothing.
     */
    public void cleanUp() {
        cleanedUp = true;
        RealmLogger.removeRealmChangeListener(realm, realmChangeListener);
    }

    public UserCollection() {
        recordsToDisplay = recordsPerPage;
    }

    /**
     * Replaces up to count rows starting at index with the rows in data. For example, with index
     * 50, count 50 and 20 rows in data, up to 50 rows are removed at position 50, then the 20 rows
     * are inserted there. Empty data changes nothing, even when count is nonzero.
     */
    public void handleServerData(final JSONArray data, final int index, final int count) {
        if (data.length() == 0 || cleanedUp) return;
        realm.executeTransaction(new Realm.Transaction() {

            @Override
            public void execute(Realm realm) {
                // The index < size check stops removal at the list's end, so a count larger than
                // what remains is safe.
                for (int i = count; i > 0 && index < users.size(); i--) {
                    users.remove(index);
                }
                // Inserting from last to first at the same index leaves data[0] at index, so the
                // server order is kept.
                for (int i = data.length() - 1; i >= 0; i--) {
                    UserDB userDB = User.createOrUpdate(realm, data.optJSONObject(i)).db;
                    users.add(index, userDB);
                }
            }
        });
        // Posts after the transaction commits, so listeners read the new rows.
        itemsUpdated.post(true);
    }

    @SuppressWarnings("unchecked")
    public void setupAndLoadInitialData(final Realm realm) {
        this.realm = realm;
        // Any write to this Realm, from any source, tells the UI to refresh until cleanUp runs.
        realmChangeListener = new RealmChangeListener() {

            @Override
            public void onChange() {
                if (cleanedUp) return;
                itemsUpdated.post(true);
            }
        };
        AccountDB accountDB = Account.getAccount(realm).db;
        if (accountDB != null) {
            users = accountDB.getNetworkContacts();
        }
        realm.addChangeListener(realmChangeListener);
        // Shows cached contacts at once, before the server answers.
        if (users.size() > 0) {
            itemsUpdated.post(true);
        }
        setLoadingUsers(true);

        final JSONObject options = new JSONObject(new HashMap() {
            {
                put("limit", recordsPerPage);
            }
        });

        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("user.queryNetworkContacts", new Object[]{options}, new JSONStream.StandardRpcCallback() {

            @Override
            public void error(String errorMessage) {
                setLoadingUsers(false);
            }

            @Override
            public void result(Object result) {
                if (!(result instanceof JSONArray)) return;
                JSONArray resultDataArray = (JSONArray)result;
                // A reply holding exactly one row, on the first page only, marks the network as
                // having no other users.
                noItems.set(resultDataArray.length() == 1 && recordsToDisplay == recordsPerPage);
                ContactsManager.setNetworkHasNoOtherUsers(noItems.get());
                // A short page, fewer than 50 rows, means the server has nothing further.
                noMoreUsers.set(resultDataArray.length() < recordsPerPage);
                // The last page also replaces every cached row after it, since the server has none.
                handleServerData(resultDataArray, 0, noMoreUsers.get() ? users.size() : recordsPerPage);
                setLoadingUsers(false);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void loadMoreUsers() {
        // Ignores calls while a page is loading or after the last page, so pages never overlap.
        if (noMoreUsers.get() || loadingUsers.get()) return;
        addedRecords = false;
        setLoadingUsers(true);
        // Captured before the window grows, so skip points at the first row not yet shown. For
        // example, 50 shown gives skip 50.
        final int contactsQueryIndex = recordsToDisplay;

        final JSONObject options = new JSONObject(new HashMap() {
            {
                put("limit", recordsPerPage);
                put("skip", contactsQueryIndex);
            }
        });

        // When the cache already holds more rows than are shown, the next page appears at once.
        // For example, with 120 cached and 50 shown, the window becomes 100 before the server
        // replies.
        if (users.size() > recordsToDisplay) {
            recordsToDisplay += recordsPerPage;
            itemsUpdated.post(true);
            addedRecords = true;
        }
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("user.queryNetworkContacts", new Object[]{options}, new JSONStream.StandardRpcCallback() {

            @Override
            public void error(String errorMessage) {
                setLoadingUsers(false);
            }

            @Override
            public void result(Object result) {
                if (!(result instanceof JSONArray)) return;
                if (!addedRecords)
                    recordsToDisplay += recordsPerPage;
                JSONArray resultDataArray = (JSONArray)result;
                // The window has already grown by at least one page here, so this path always sets
                // noItems to false.
                noItems.set(resultDataArray.length() == 1 && recordsToDisplay == recordsPerPage);
                ContactsManager.setNetworkHasNoOtherUsers(noItems.get());
                noMoreUsers.set(resultDataArray.length() < recordsPerPage);
                // The last page also replaces every cached row after it, since the server has none.
                handleServerData(resultDataArray, contactsQueryIndex, noMoreUsers.get() ? users.size() : recordsPerPage);
                setLoadingUsers(false);
            }
        });
    }


    /**
     * Callers must keep i below userCount().
     */
    public UserDB userForIndex(int i) {
        return users.get(i);
    }

    public int userCount() {
        // Caps the cached list at the window. For example, 120 cached with a window of 100 gives
        // 100.
        return users == null ? 0 : Math.min(users.size(), recordsToDisplay);
    }

    /**
     * The result paths set noMoreUsers and noItems before calling this with false, so the posted
     * state reflects the newest page.
     */
    private void setLoadingUsers(boolean loadingUsers) {
        this.loadingUsers.set(loadingUsers);
        if (loadingUsers) {
            queryStateEventBus.post(QueryState.Querying);
        } else {
            if (noMoreUsers.get()) {
                if (noItems.get()) {
                    queryStateEventBus.post(QueryState.NoItems);
                } else {
                    queryStateEventBus.post(QueryState.NoMoreOldItems);
                }
            } else {
                queryStateEventBus.post(QueryState.NotQuerying);
            }
        }
    }
}
