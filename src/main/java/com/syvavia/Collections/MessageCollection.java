/*
 * Shows a window over one thread's stored messages, newest first, and fetches more from the server
 * when the stored rows run out. Setup queries the thread's messages sorted by created time and
 * then thread segment, both descending, picks a centered message, computes rangeToDisplay and adds
 * a realm change listener that recomputes the range and posts on itemsUpdated on each realm
 * change. loadOldMessages grows the display limit by a page and either reveals more stored rows or
 * sends "message.query"; loadNewMessages asks for segments beyond the newest shown. Replies are
 * written by handleServerData on a background thread, and the resulting realm change reaches the
 * listener. Load progress and end-of-data states are posted on queryStateEventBus, and each load
 * returns early while either load is flagged as running. Setup must run first, as messages and
 * rangeToDisplay stay null until then.
 */
package com.syvavia.Collections;

import com.syvavia.App.AppManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.Stream.JSONStream;

import de.greenrobot.event.EventBus;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageCollection {
    /**
     * One page: the server query limit, the starting display limit and the amount the display
     * limit grows by.
     */
    private static final int recordsPerPage = 15;
    private static final String TAG = MessageCollection.class.getSimpleName();
    private RealmChangeListener realmChangeListener;
    public EventBus itemsUpdated;
    public EventBus queryStateEventBus;
    /**
     * Anchor whose index centres the window; when not searching it is reset to the newest message.
     */
    MessageDB centeredMessage;
    String threadId;
    RealmResults<MessageDB> messages;
    DisplayRange rangeToDisplay;
    /**
     * Half-width of the window passed to rangeOfConsecutiveMessagesCenteredAtIndex; set to one
     * page in setup and only ever grows.
     */
    AtomicInteger recordsToDisplayLimit = new AtomicInteger();
    AtomicBoolean loadingNewMessages = new AtomicBoolean(false);
    AtomicBoolean loadingOldMessages = new AtomicBoolean(false);
    /**
     * True when setup is given a message to centre on; it stops the range code from moving the
     * centre back to the newest message.
     */
    private boolean searching = false;
    private Realm realm;

    public MessageCollection(Realm realm) {
        this.realm = realm;
        itemsUpdated = new EventBus();
        queryStateEventBus = new EventBus();
    }

    /**
     * Also posts NoItems or NoMoreOldItems as a side effect. Since messages are sorted newest
     * first, last() is the oldest: with 10 stored messages, segments 9 down to 0, no gaps and a
     * limit of 15, it posts NoMoreOldItems and returns true.
     */
    public boolean noMoreOldMessages() {
        if (messages.size() == 0) { // If there are no records, dont handle no more old messages logic yet
            queryStateEventBus.post(QueryState.NoItems);
            return true;
        }
        if (messages.size() > recordsToDisplayLimit.get()) return false; // We have records in the realm that we havent displayed
        if (dataIsConsecutive() && messages.last().getThreadSegment() == 0) {
            queryStateEventBus.post(QueryState.NoMoreOldItems); // No data left
            return true;
        }
        return false;
    }

    public void cleanUp() {
        RealmLogger.removeRealmChangeListener(realm, realmChangeListener);
    }

    /**
     * Finds the centred message by id in the sorted results; falls back to 0, the newest message,
     * when there is no valid centre or it is not found.
     */
    public int centeredIndex() {
        if (centeredMessage != null && centeredMessage.isValid()) {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).isValid() && messages.get(i).get_id().equals(centeredMessage.get_id())) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Segment -1 is left out of the check. The first and last remaining messages give the top and
     * bottom segment, and the data is consecutive when the count fills that span: segments 20 to 6
     * need 15 messages, and 14 means a gap.
     */
    public boolean dataIsConsecutive() { // the less messages in realm, the faster this runs
        if (messages.size() < 2) return true; // 1 message is always consecutive
        RealmResults<MessageDB> validMessages = messages.where().notEqualTo("threadSegment", -1).findAll();
        if (validMessages.size() < 2) {
            return true;
        }
        long segmentMax = validMessages.first().getThreadSegment();
        long segmentMin = validMessages.last().getThreadSegment();
        long expectedCount = segmentMax - segmentMin + 1;
        return validMessages.size() == expectedCount;
    }

    /**
     * index is the window's centre. The window reaches limit-1 on each side, clamped to the list.
     * With 40 messages, index 10 and limit 15: max = min(39,24) = 24, min = max(0,-4) = 0, length
     * 25.
     */
    public DisplayRange rangeOfConsecutiveMessagesCenteredAtIndex(int index, int limit) {
        int maxRange = Math.min(messages.size() - 1, index + limit - 1);
        int minRange = Math.max(0, index - limit + 1);


        // With gaps present, the window is cut at the first break in the segment sequence on each
        // side of the centre, and -1 segments are noted without cutting it.
        if (!dataIsConsecutive()) {
            boolean outOfOrder = false;
            long segment = -1;
            // Towards older messages each segment must be one lower than the last: centre segments
            // 30, 29, 27 stop at 27 and set maxRange to the index before it.
            for (int i = index; i <= maxRange; i++) {
                MessageDB message = messages.get(i);
                if (!message.isValid()) {
                    continue;
                }
                if (message.getThreadSegment() == -1) {
                    outOfOrder = true;
                } else if (segment == -1) {
                    segment = message.getThreadSegment();
                } else {
                    segment = segment - 1;
                    if (message.getThreadSegment() != segment) {
                        maxRange = i - 1;
                        outOfOrder = true;
                        break;
                    }
                }

            }
            segment = -1;
            // Towards newer messages each segment must be one higher; the first break sets
            // minRange to the index just after it.
            for (int i = index; i >= minRange; i--) {
                MessageDB message = messages.get(i);
                if (!message.isValid()) {
                    continue;
                }
                if (message.getThreadSegment() == -1) {
                    outOfOrder = true;
                } else if (segment == -1) {
                    segment = message.getThreadSegment();
                } else {
                    segment = segment + 1;
                    if (message.getThreadSegment() != segment) {
                        minRange = i + 1;
                        outOfOrder = true;
                        break;
                    }
                }

            }


            // The centre moves to the newest message in the window only when no break or -1
            // segment was found and no search is active.
            if (!outOfOrder && !searching) {
                if (!messages.isEmpty())
                    centeredMessage = messages.get(minRange);
            }
            return new DisplayRange(minRange, maxRange - minRange + 1);

        }
        // Consecutive data always recentres on the newest message unless searching, so later
        // ranges start from index 0.
        if (!searching && !messages.isEmpty())
            centeredMessage = messages.first();

        return new DisplayRange(minRange, maxRange - minRange + 1);
    }

    /**
     * An empty reply is ignored. The writes run on a new thread with its own realm instance
     * because Realm instances are bound to the thread that opened them.
     */
    public void handleServerData(final JSONArray data) {
        if (data.length() == 0) return;

        Thread backgroundThread = new Thread() {
            @Override
            public void run() {
                Realm backgroundThreadRealm = RealmLogger.getRealmInstance();
                backgroundThreadRealm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        for (int i = 0; i < data.length(); i++) {
                            Message.createOrUpdate(realm, data.optJSONObject(i));
                        }
                    }
                });
                RealmLogger.closeRealm(backgroundThreadRealm);
            }
        };
        backgroundThread.start();
    }

    /**
     * Leaving search mode recentres the view on the newest message, if any are stored.
     */
    public void setSearching(boolean searching) {
        this.searching = searching;
        if (!searching && messages != null && !messages.isEmpty()) {
            centeredMessage = messages.first();
        }
    }

    public void setupAndLoadInitialDataWithThread(String threadId, MessageDB centeredMessage) {
        this.threadId = threadId;
        this.centeredMessage = centeredMessage;
        if (this.centeredMessage != null) searching = true;
        // The listener keeps the centre and limit but recomputes the range, so rows written by
        // handleServerData become visible.
        realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange() {
                rangeToDisplay = rangeOfConsecutiveMessagesCenteredAtIndex(centeredIndex(), recordsToDisplayLimit.get());
                itemsUpdated.post(true);
            }
        };
        realm.addChangeListener(realmChangeListener);
        messages = realm.where(MessageDB.class).equalTo("tid", this.threadId).findAllSorted("created", Sort.DESCENDING, "threadSegment", Sort.DESCENDING);
        if (centeredMessage == null && !messages.isEmpty()) {
            this.centeredMessage = messages.first();
        }
        recordsToDisplayLimit.set(recordsPerPage);
        rangeToDisplay = rangeOfConsecutiveMessagesCenteredAtIndex(centeredIndex(), recordsToDisplayLimit.get());
        // Nothing is posted when the window is empty, for example for a thread with no stored
        // messages yet.
        if (rangeToDisplay.length > 0) {
            itemsUpdated.post(true);
        }
        setLoadingNewMessages(false);
        // A window shorter than one page means the stored rows are too few, so older ones are
        // fetched at once.
        if (rangeToDisplay.length < recordsToDisplayLimit.get()) {
            loadOldMessages();
        } else {
            setLoadingOldMessages(false);
        }
    }

    /**
     * Returns early while either load is running or nothing is shown. The smallest index in the
     * window is the newest shown message: if its segment is 40, the query skips 41 and asks for
     * 15.
     */
    public void loadNewMessages() {
        if (loadingNewMessages.get()) return;
        if (loadingOldMessages.get()) return;
        if (rangeToDisplay.length <= 0) return;
        setLoadingNewMessages(true);

        final MessageDB newestMessage = messages.get(rangeToDisplay.location);
        // Double-brace HashMap subclasses build the JSON query object and options object.
        JSONObject queryJson = new JSONObject(new HashMap() {{
            put("tid", threadId);
        }});
        JSONObject optionsJson = new JSONObject(new HashMap() {{
            put("limit", recordsPerPage);
            put("skip", newestMessage.getThreadSegment() + 1);
            put("sort", new JSONObject(new HashMap() {{
                put("lastActivity", 1);
            }}));
        }});
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("message.query", new Object[]{queryJson, optionsJson}, new JSONStream.StandardRpcCallback() {
            @Override
            public void result(Object result) {
                if (result instanceof JSONArray) {
                    JSONArray resultArray = (JSONArray) result;
                    // The limit grows only when the new rows would overflow it: with 15 shown, a
                    // limit of 15 and 5 results, it becomes 20.
                    if (rangeToDisplay.length + resultArray.length() > recordsToDisplayLimit.get()) {
                        recordsToDisplayLimit.getAndAdd(resultArray.length());
                    }
                    handleServerData(resultArray);
                    setLoadingNewMessages(false);
                }
            }

            @Override
            public void error(String errorMessage) {
                setLoadingNewMessages(false);
            }
        });
    }

    /**
     * noMoreOldMessages is checked first, so an empty or fully loaded thread posts its state and
     * starts no query.
     */
    public void loadOldMessages() {
        if (noMoreOldMessages()) return;
        if (loadingOldMessages.get()) return;
        if (loadingNewMessages.get()) return;
        setLoadingOldMessages(true);
        //Check if the display limit needs to grow by a page
        if (rangeToDisplay.length + recordsPerPage > recordsToDisplayLimit.get()) {
            recordsToDisplayLimit.getAndAdd(recordsPerPage); //Increase the limit of the range
        }
        // We surely have more records than we are displaying, either already in the realm, or we will have to query for them
        DisplayRange oldRange = rangeToDisplay;
        rangeToDisplay = rangeOfConsecutiveMessagesCenteredAtIndex(centeredIndex(), recordsToDisplayLimit.get());
        // The oldest shown message before and after widening the window; the same segment means
        // the stored rows could not extend it.
        MessageDB oldOldestMessage = messages.get(oldRange.location + oldRange.length - 1);
        MessageDB newOldestMessage = messages.get(rangeToDisplay.location + rangeToDisplay.length - 1);

        if (oldOldestMessage.getThreadSegment() == newOldestMessage.getThreadSegment()) { // If we reached the end of the realm (due to non-consecutive groups), we need to query the server
            // Segment 20 gives skip 5 and segment 8 gives skip 0, since the value is floored at
            // zero.
            final long skip = Math.max(newOldestMessage.getThreadSegment() - recordsPerPage, 0);

            JSONObject queryJson = new JSONObject(new HashMap() {{
                put("tid", threadId);
            }});
            JSONObject optionsJson = new JSONObject(new HashMap() {{
                put("limit", recordsPerPage);
                put("skip", skip);
                put("sort", new JSONObject(new HashMap() {{
                    put("lastActivity", 1);
                }}));
            }});

            AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("message.query", new Object[]{queryJson, optionsJson}, new JSONStream.StandardRpcCallback() {
                @Override
                public void result(Object result) {
                    if (result instanceof JSONArray) {
                        JSONArray resultArray = (JSONArray) result;
                        handleServerData(resultArray);
                        setLoadingOldMessages(false);
                    }
                }

                @Override
                public void error(String errorMessage) {
                    setLoadingOldMessages(false);
                }
            });

        } else { // We just got more records out of the realm, no need to query the server.
            // The wider window came entirely from stored rows, so the view is refreshed without a
            // server call.
            setLoadingOldMessages(false);
            itemsUpdated.post(true);
        }
    }

    public MessageDB messageForIndex(int index) {
        // Index 0 maps to the oldest row of the window: with location 3 and length 10, index 0
        // gives 12 and index 9 gives 3.
        int translatedIndex = (rangeToDisplay.length - index - 1) + rangeToDisplay.location; // The messages are inverted due to the chat being anchored at the bottom of the screen
        return translatedIndex >= 0 ? messages.get(translatedIndex) : null;
    }

    public int messageCount() {
        // Returns 0 before setup, when no range exists yet.
        return rangeToDisplay == null ? 0 : rangeToDisplay.length;
    }

    /**
     * Both load setters post on the same bus, so listeners see Querying and NotQuerying without
     * knowing which load changed.
     */
    private void setLoadingNewMessages(boolean loadingNewMessages) {
        this.loadingNewMessages.set(loadingNewMessages);
        if (loadingNewMessages) {
            queryStateEventBus.post(QueryState.Querying);
        } else {
            queryStateEventBus.post(QueryState.NotQuerying);
        }
    }

    private void setLoadingOldMessages(boolean loadingOldMessages) {
        this.loadingOldMessages.set(loadingOldMessages);
        if (loadingOldMessages) {
            queryStateEventBus.post(QueryState.Querying);
        } else {
            queryStateEventBus.post(QueryState.NotQuerying);
        }
    }

}
