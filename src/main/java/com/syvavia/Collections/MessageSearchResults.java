/*
 * Searches stored messages, threads and groups for a term, either across all groups or within one
 * group, and hands the ordered hits to a callback. performSearch first answers from a small LRU
 * cache keyed by scope and term. On a miss with a non-empty term it answers at once from local
 * Realm data through updateSearchResults. It then asks the server, writes the returned hits into
 * Realm with handleSearchResults, and runs the local search again so the callback gets a second,
 * fuller list. The fields group and searchTerm hold the latest request and are read when the
 * server replies. cleanUp ends the object's use by closing its Realm.
 */
package com.syvavia.Collections;

import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.syvavia.App.AppManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.Models.Group;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Stream.JSONStream;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class MessageSearchResults {

    private static final String TAG = "MESSAGE_SEARCH_RESULT";

    /**
     * The LRU cache capacity, so at most five scope and term combinations are kept.
     */
    private static final int MEMOIZED_RESULTS_CAPACITY = 5;

    private Group group;
    /**
     * Opened in the constructor and closed by cleanUp. Realm instances belong to the thread that
     * opened them, so updateSearchResults, which queries this one, must run on the constructor's
     * thread.
     */
    private Realm realm;
    /**
     * Checked when the server replies, so a reply arriving after cleanUp writes nothing and fires
     * no callback.
     */
    private volatile boolean cleanedUp;
    /**
     * Keys are "group:<id>:<term>" or "all:<term>" with the term untrimmed, so "cat" and "cat "
     * are separate entries even though both run the same query.
     */
    LruCache<String, ArrayList<SearchResult>> memoizedResults;
    /**
     * Latest term passed to performSearch; a server reply is delivered only while it still equals
     * the term that reply was for.
     */
    private String searchTerm;
    private String memoizeKey;

    public MessageSearchResults() {
        realm = RealmLogger.getRealmInstance();
        memoizedResults = new LruCache<String, ArrayList<SearchResult>>(MEMOIZED_RESULTS_CAPACITY);
    }

    /**
     * The flag is set first so a pending server reply stops before touching the closed Realm;
     * performSearch must not be called after this.
     */
    public void cleanUp() {
        cleanedUp = true;
        clearResultCache();
        RealmLogger.closeRealm(realm);
    }

    /**
     * Drops every cached list, so the next performSearch for any scope and term queries Realm
     * again.
     */
    public void clearResultCache() {
        memoizedResults.evictAll();
    }

    /**
     * The callback fires once on a cache hit, with no server request. On a miss it fires up to
     * twice: local hits first, then the merged list after the server answers. An empty or null
     * term with no cached entry gets no callback and no request.
     */
    public void performSearch(final String passedSearchTerm, Group group, final SearchResultCallback passedCallback) {
        searchTerm = passedSearchTerm;

        this.group = group;

        if (group != null) {
            // For a group whose id is "g1" and the term "hi" the key is "group:g1:hi".
            memoizeKey = "group:" + group.db.get_id() + ":" + passedSearchTerm;
        } else {
            memoizeKey = "all:" + passedSearchTerm;
        }

        // The cached list object itself is handed over, so a caller that changes it changes the
        // cached entry.
        ArrayList<SearchResult> memoizedResult = memoizedResults.get(memoizeKey);
        if (memoizedResult != null) {
            passedCallback.progress("", memoizedResult, true);
            return;
        }

        if (!TextUtils.isEmpty(passedSearchTerm)) {

            // Local hits go out before the network round trip. This call also fills the cache for
            // this key.
            ArrayList<SearchResult> searchResultsToReturn = updateSearchResults(passedSearchTerm);

            if (searchTerm.equals(passedSearchTerm)) {
                passedCallback.progress("", searchResultsToReturn, true);
            }

            // The second parameter is the group id, or null for a search across all groups.
            AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("search.messages", new Object[]{passedSearchTerm, group != null ? group.db.get_id() : null}, new JSONStream.StandardRpcCallback() {
                @Override
                public void error(String errorMessage) {
                    // Only logged; the callback is not called again, so the local list already
                    // delivered stands.
                    Log.e("MessageSearchResults", "Error while searching");
                }

                @Override
                public void result(Object result) {
                    // After cleanUp the shared Realm is closed, so the reply is ignored.
                    if (!cleanedUp) {

                        if (!(result instanceof JSONArray)) {
                            Log.e("MessageSearchResults", "Error with type of Results: " + result.getClass().toString());
                        } else {
                            JSONArray resultArray = (JSONArray) result;
                            //save models to realm
                            Timber.d("search resultArray %s", resultArray);
                            // A separate instance for the write, closed once the list is rebuilt
                            // below.
                            Realm realm = RealmLogger.getRealmInstance();
                            handleSearchResults(realm, resultArray);

                            // Runs again so the server's hits, now in Realm, merge with local
                            // ones; this overwrites the cache entry for the key.
                            ArrayList<SearchResult> searchResultsToReturn = updateSearchResults(passedSearchTerm);

                            // If the user typed "ca" and then "cat", the reply for "ca" arrives
                            // after searchTerm became "cat" and is not delivered, though its list
                            // is still cached under "ca".
                            if (searchTerm.equals(passedSearchTerm)) {
                                passedCallback.progress("", searchResultsToReturn, true);
                            }

                            RealmLogger.closeRealm(realm);
                        }

                    }
                }
            });
        }

    }

    /**
     * In global scope, name-matching groups come first. Next come up to 30 of the newest matching
     * text messages, each with its thread, group and neighbours. Last come up to 30 name-matching
     * threads, each with its latest message. A message is skipped when its thread is deleted or
     * absent, or when its group is absent. The list, hits without a message first and then the
     * rest by message time, oldest first, is cached under this scope and term's key.
     */
    ArrayList<SearchResult> updateSearchResults(final String passedSearchTerm) {
        Timber.d("updateSearchResults %s", passedSearchTerm);

        // Trimming applies only to the queries; null and "" pass through unchanged.
        final String trimmedPassedSearchTerm = TextUtils.isEmpty(passedSearchTerm) ? passedSearchTerm : passedSearchTerm.trim();

        final RealmResults<MessageDB> messageSearchResults;
        final ArrayList<SearchResult> searchResultsToReturn;
        final RealmResults<ThreadDB> threadSearchResults;
        final HashSet<String> messagesDisplayed;

        messagesDisplayed = new HashSet<>();
        searchResultsToReturn = new ArrayList<SearchResult>();

        // In group scope no group hits are added, only that group's messages and threads.
        if (group != null) {
            messageSearchResults = realm.where(MessageDB.class)
                    .equalTo("deleted", false)
                    .equalTo("gid", group.db.get_id())
                    .equalTo("type", "text")
                    .contains("data", trimmedPassedSearchTerm, Case.INSENSITIVE)
                    .findAllSorted("created", Sort.DESCENDING);
            Timber.d("updateSearchResults messageSearchResults %s", messageSearchResults);
        } else {
            final RealmResults<GroupDB> groupSearchResults;
            // Group names match case-insensitively. Each match becomes a hit with only its group
            // set, newest activity first. That order survives the final sort because the
            // comparator ties all message-less hits and Collections.sort is stable.
            groupSearchResults = realm.where(GroupDB.class)
                    .contains("name", trimmedPassedSearchTerm, Case.INSENSITIVE)
                    .findAllSorted("lastActivity", Sort.DESCENDING);

            // Get all group search results
            {
                for (GroupDB groupDB : groupSearchResults) {
                    SearchResult result;
                    result = new SearchResult();
                    result.group = groupDB;
                    searchResultsToReturn.add(result);
                }
            }

            messageSearchResults = realm.where(MessageDB.class)
                    .equalTo("deleted", false)
                    .equalTo("type", "text")
                    .contains("data", trimmedPassedSearchTerm, Case.INSENSITIVE)
                    .findAllSorted("created", Sort.DESCENDING);
        }

        //Get all message search results
        {
            // The limit counts skipped messages too: if 5 of the 30 newest matches have a deleted
            // thread, 25 message hits are added.
            for (int i = 0; i < messageSearchResults.size() && i < 30; i++) {
                final MessageDB messageDB;
                messageDB = messageSearchResults.get(i);

                SearchResult searchResult;

                final ThreadDB aThread;
                // The group is found through the thread's gid, not the message's, so a message
                // with no live thread is dropped.
                aThread = realm.where(ThreadDB.class)
                        .equalTo("_id", messageDB.getTid())
                        .equalTo("isDeleted", false)
                        .findFirst();
                GroupDB aGroup = null;
                if (aThread != null) {
                    aGroup = realm.where(GroupDB.class)
                            .equalTo("_id", aThread.getGid())
                            .findFirst();
                }

                if (aGroup != null) {
                    searchResult = new SearchResult();
                    searchResult.message = messageDB;
                    searchResult.thread = aThread;
                    searchResult.group = aGroup;

                    // The latest earlier message of the same thread, taken with no filter on type
                    // or deleted flag.
                    RealmResults<MessageDB> messagesBefore;
                    messagesBefore = realm.where(MessageDB.class)
                            .equalTo("tid", messageDB.getTid())
                            .lessThan("created", messageDB.getCreated())
                            .findAllSorted("created", Sort.DESCENDING);

                    if (messagesBefore.size() > 0) {
                        searchResult.messageBefore = messagesBefore.first();
                    }

                    RealmResults<MessageDB> messagesAfter;
                    messagesAfter = realm.where(MessageDB.class)
                            .equalTo("tid", messageDB.getTid())
                            .greaterThan("created", messageDB.getCreated())
                            .findAllSorted("created", Sort.DESCENDING);

                    if (messagesAfter.size() > 0) {
                        searchResult.messageAfter = messagesAfter.first();
                    }

                    // Deduplication by message id, shared with the thread pass below.
                    if (!messagesDisplayed.contains(searchResult.message.get_id())) {

                        messagesDisplayed.add(searchResult.message.get_id());
                        searchResultsToReturn.add(searchResult);

                    }
                }
            }
        }

        // ThreadDB search results
        {
            if (group != null) {
                // In group scope thread names match with Realm's default case-sensitive test; in
                // global scope case is ignored.
                threadSearchResults = realm.where(ThreadDB.class)
                        .equalTo("gid", group.db.get_id())
                        .equalTo("isDeleted", false)
                        .contains("name", trimmedPassedSearchTerm)
                        .findAllSorted("lastActivity", Sort.DESCENDING);
            } else {
                threadSearchResults = realm.where(ThreadDB.class)
                        .equalTo("isDeleted", false)
                        .contains("name", trimmedPassedSearchTerm, Case.INSENSITIVE)
                        .findAllSorted("lastActivity", Sort.DESCENDING);
            }

            for (int i = 0; i < threadSearchResults.size() && i < 30; i++) {
                final ThreadDB threadDB;
                threadDB = threadSearchResults.get(i);

                SearchResult searchResult;

                GroupDB aGroup = null;
                if (threadDB != null) {
                    aGroup = realm.where(GroupDB.class)
                            .equalTo("_id", threadDB.getGid())
                            .findFirst();
                }

                if (aGroup != null) {

                    searchResult = new SearchResult();
                    searchResult.thread = threadDB;
                    searchResult.group = aGroup;

                    // Add most recent message
                    RealmResults<MessageDB> sortedMessages;
                    // The thread's newest message of any type, deleted or not.
                    sortedMessages = realm.where(MessageDB.class)
                            .equalTo("tid", threadDB.get_id())
                            .findAllSorted("created", Sort.DESCENDING);

                    if (sortedMessages.size() > 0) {
                        searchResult.message = sortedMessages.first();
                    }

                    if (searchResult.message != null) {
                        sortedMessages = realm.where(MessageDB.class)
                                .equalTo("tid", threadDB.get_id())
                                .lessThan("created", searchResult.message.getCreated())
                                .findAllSorted("created", Sort.DESCENDING);

                        // A thread is skipped when its newest message is already shown as a
                        // message hit; threads with no messages are always added.
                        if (!messagesDisplayed.contains(searchResult.message.get_id())) {

                            messagesDisplayed.add(searchResult.message.get_id());
                            searchResultsToReturn.add(searchResult); // Display thread
                        }
                    } else {
                        searchResultsToReturn.add(searchResult); // Display thread
                    }
                }
            }
        }

        // Message-less hits first, then by message time, oldest first.
        Collections.sort(searchResultsToReturn, searchResultComparator);

        // The same key format performSearch builds, so the next identical search is served from
        // the cache.
        memoizedResults.put(group != null ? "group:" + group.db.get_id() + ":" + passedSearchTerm : "all:" + passedSearchTerm, searchResultsToReturn);

        return searchResultsToReturn;
    }

    /**
     * A group hit, a message created at 200 and one created at 100 sort as group, 100, 200.
     */
    final Comparator<SearchResult> searchResultComparator = new Comparator<SearchResult>() {
        @Override
        public int compare(SearchResult lhs, SearchResult rhs) {

            int result = 0;

            if (lhs.message == null) {
                result = rhs.message == null ? 0 : -1;
            } else if (rhs.message == null) {
                result = 1;
            } else {
                result = Long.compare(lhs.message.getCreated(), rhs.message.getCreated());
            }

            return result;
        }
    };

    /**
     * Group-name hits carry only group; message hits carry message, thread, group and any context
     * messages; thread-name hits carry thread, group and the newest message if there is one.
     */
    public static class SearchResult {
        public GroupDB group;
        public MessageDB message;
        public ThreadDB thread;
        public MessageDB messageBefore;
        public MessageDB messageAfter;
    }

    /**
     * In this class pattern is always "" and popupVisible always true.
     */
    public abstract static class SearchResultCallback {
        public abstract void progress(String pattern, ArrayList<SearchResult> searchResults, boolean popupVisible);
    }

    /**
     * Each hit object is read for "message", "thread", "group" and the arrays "messagesBefore" and
     * "messagesAfter". Only the first entry of each array is kept. Every hit is stored within one
     * transaction.
     */
    private List<SearchResult> handleSearchResults(Realm realm, JSONArray results) {
        List<SearchResult> ret = new ArrayList<>();
        // An empty array opens no transaction and yields an empty list.
        if (results.length() > 0) {
            realm.beginTransaction();

            for (int i = 0; i < results.length(); ++i) {
                JSONObject hit = results.optJSONObject(i);
                if (hit != null) {
                    SearchResult result = new SearchResult();

                    result.message = Message.createOrUpdate(realm, hit.optJSONObject("message")).db;
                    result.thread = com.syvavia.Models.Thread.createOrUpdate(realm, hit.optJSONObject("thread")).db;
                    result.group = Group.createOrUpdate(realm, hit.optJSONObject("group")).db;

                    JSONArray messagesBefore = hit.optJSONArray("messagesBefore");
                    if (messagesBefore.length() > 0) {
                        result.messageBefore = Message.createOrUpdate(realm, messagesBefore.optJSONObject(0)).db;
                    }

                    JSONArray messagesAfter = hit.optJSONArray("messagesAfter");
                    if (messagesAfter.length() > 0) {
                        result.messageAfter = Message.createOrUpdate(realm, messagesAfter.optJSONObject(0)).db;
                    }

                    ret.add(result);
                }
            }

            // Committed once after every hit is written, so the rebuilt list sees all of them
            // together.
            realm.commitTransaction();
        }
        return ret;
    }
}
