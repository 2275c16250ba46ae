/*
 * Pages a group's picture and video messages from Realm, newest created first, into items, and
 * asks the server's group.queryMedia when the local page comes up short. numberOfImagesToLoad is
 * the target window and numberOfImagesLoaded is the item count after each page. initializeForGroup
 * must run first because it creates items and registers for reconnect events. New items are
 * announced by posting true on itemsUpdated, and progress goes out on queryStateEventBus. cleanUp
 * closes the Realm opened in the constructor.
 */
package com.syvavia.Collections;

import com.syvavia.App.AppManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.EventBus.QueryState;
import com.syvavia.EventBus.SessionConnectedEventBus;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.Stream.JSONStream;

import de.greenrobot.event.EventBus;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GroupMediaCollection {

    /**
     * Equal to items.size() after each accepted page, and compared with the target to tell whether
     * a page is still pending.
     */
    private long numberOfImagesLoaded = 0;

    /**
     * Target item count. It grows by recordsPerPage each time another page is requested.
     */
    private long  numberOfImagesToLoad = 100;

    private int recordsPerPage = 100;

    private String groupId;

    /**
     * Set once the server returns fewer rows than a page, after which no more pages are requested.
     */
    private boolean noMoreOldImages = false;

    /**
     * One-shot flag that makes the next digest accept the local page even when it is short, so one
     * server reply cannot start another request. It is reset when the page is accepted.
     */
    private boolean fetchedFromServer = false;

    private Realm realm;

    public List<MessageDB> items;

    public EventBus itemsUpdated;

    public EventBus queryStateEventBus;

    /**
     * Opens a Realm that stays open until cleanUp closes it.
     */
    public GroupMediaCollection(String groupId) {

        realm = RealmLogger.getRealmInstance();

        this.groupId = groupId;

        itemsUpdated = new EventBus();

        queryStateEventBus = new EventBus();
    }

    public void cleanUp() {
        SessionConnectedEventBus.getInstance().unregister(this);
        RealmLogger.closeRealm(realm);
    }


    public void loadMoreOldImages() {
        // Asks for more only when the last page filled the window. For example, 100 loaded of a
        // target of 100 raises the target to 200, while 60 loaded of 100 asks for nothing.
        if (this.numberOfImagesLoaded == this.numberOfImagesToLoad && (!this.noMoreOldImages)) {
            this.numberOfImagesToLoad += recordsPerPage;
            digestCollectionState();
        }
    }

    public void initializeForGroup() {
        this.items = new ArrayList<>();
        SessionConnectedEventBus.getInstance().register(this);
        digestCollectionState();
    }


    /**
     * Reloads from the start after reconnecting. The target is kept, so the reload covers the
     * whole window already reached.
     */
    public void onEventMainThread(SessionConnectedEventBus.SessionConnectedEvent event) {
        this.items.clear();
        this.numberOfImagesLoaded = 0;
        digestCollectionState();
    }

    private void digestCollectionState() {
        realm.executeTransaction(
                new Realm.Transaction() {
                    public void execute(Realm realm) {
                        // Nothing is loaded when the item count has already reached the target.
                        if (GroupMediaCollection.this.numberOfImagesLoaded != GroupMediaCollection.this.numberOfImagesToLoad) {
                            queryStateEventBus.post(QueryState.Querying);
                            List<MessageDB> earlierImages = GroupMediaCollection.this.loadNextPageLocally(realm);
                            // A local page shorter than recordsPerPage asks the server, unless
                            // history is exhausted or this digest follows a server reply.
                            if (earlierImages.size() < recordsPerPage && !noMoreOldImages && !fetchedFromServer) {
                                GroupMediaCollection.this.loadNextPageFromServer();
                            } else {
                                fetchedFromServer = false;
                                GroupMediaCollection.this.items.addAll(earlierImages);
                                GroupMediaCollection.this.itemsUpdated.post(true);
                                // For example, a short page of 60 against a target of 100 leaves
                                // loaded at 60, so loadMoreOldImages will not ask again.
                                GroupMediaCollection.this.numberOfImagesLoaded = GroupMediaCollection.this.items.size();
                                queryStateEventBus.post(QueryState.NotQuerying);
                            }
                        }
                    }
                });
    }

    private List<MessageDB> loadNextPageLocally(Realm realm) {
        RealmResults<MessageDB> messageResults = realm.where(MessageDB.class).equalTo("gid", groupId)
                .beginGroup()
                .equalTo("type", "picture")
                .or()
                .equalTo("type", "video")
                .endGroup()
                .notEqualTo("deleted", true).findAllSorted("created", Sort.DESCENDING);
        ArrayList<MessageDB> messages = new ArrayList<>();
        // Takes the rows from index numberOfImagesLoaded up to, but not including, the target or
        // the row count. For example, loaded 100, target 200 and 150 rows give indexes 100 to 149.
        for (int i = (int) numberOfImagesLoaded; i < numberOfImagesToLoad && i < messageResults.size(); i++) {
            messages.add(messageResults.get(i));
        }
        return messages;
    }

    private void loadNextPageFromServer() {

        final long limit = recordsPerPage;
        // Skipping the number already loaded lines the server page up with the local offset.
        final long skipAmount = numberOfImagesLoaded;
        JSONArray jsonArrayTypeMedia = new JSONArray();
        final JSONObject jsonObjectMedia = new JSONObject();
        jsonArrayTypeMedia.put("picture");
        jsonArrayTypeMedia.put("video");
        try {
            jsonObjectMedia.put("$in", jsonArrayTypeMedia);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The server filter mirrors the local one: this group, not deleted, and type in picture or
        // video.
        JSONObject query = new JSONObject(new HashMap() {{
            put("gid", groupId);
            put("deleted", new HashMap() {{
                put("$ne", true);
            }});
            put("type", jsonObjectMedia);
        }});
        JSONObject options = new JSONObject(new HashMap() {{
            put("limit", limit);
            put("skip", skipAmount);
            put("sort", new HashMap() {{
                put("lastActivity", -1);
            }});
        }});

        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("group.queryMedia", new Object[]{query, options}, new JSONStream.StandardRpcCallback() {
            @Override
            public void result(Object result) {
                if (result instanceof JSONArray) {
                    JSONArray jsonArrayResult = (JSONArray) result;
                    // Fewer rows than the page asked for marks the end of history, for example 60
                    // returned for a limit of 100.
                    if (jsonArrayResult.length() < limit) {
                        GroupMediaCollection.this.noMoreOldImages = true;
                        queryStateEventBus.post(QueryState.NoMoreOldItems);
                    }
                    handleServerData(jsonArrayResult);
                    // Digesting again reads the new rows from Realm and takes them as the page, so
                    // a page still short asks no more.
                    fetchedFromServer = true;
                    digestCollectionState();
                }

            }

            @Override
            public void error(String errorMessage) {
                // On error the page is not retried, and Failed is posted instead of NotQuerying.
                Timber.e("error image %s", errorMessage);
                queryStateEventBus.post(QueryState.Failed);
                return;
            }
        });

    }

    /**
     * Stores each element's message and thread in one transaction. An element missing either
     * object is skipped.
     */
    private void handleServerData(final JSONArray data) {
        realm.executeTransaction(
                new Realm.Transaction() {
                    public void execute(Realm realm) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject outerJSON = data.optJSONObject(i);
                            if (outerJSON != null) {
                                JSONObject messageJSON = outerJSON.optJSONObject("message");
                                JSONObject threadJSON = outerJSON.optJSONObject("thread");
                                if (messageJSON != null && threadJSON != null) {
                                    Message.createOrUpdate(realm, messageJSON);
                                    com.syvavia.Models.Thread.createOrUpdate(realm, threadJSON);
                                }
                            }
                        }
                    }
                });
    }
}
