/*
 * Opens a message thread positioned on a search hit. It replaces the parent activity's setup with
 * a SearchThreadListView, passes it the hit's id from the intent, and starts loading the
 * collection around that message. Search mode lasts until the user sends a sticker, a picture, an
 * acknowledgement or a text that was actually sent. After that the collection and the list both
 * switch back to normal behaviour. Reaching the bottom while in search mode loads newer messages.
 */
package com.syvavia.Thread;

import android.net.Uri;

import com.syvavia.Collections.MessageCollection;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Models.Message;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.WindowSize;

public class SearchThreadResultActivity extends ThreadActivity implements SearchThreadListView.SearchResultDelegate {

    private SearchThreadListView searchThreadListView;

    @Override
    protected int layoutResId() {
        return R.layout.activity_search_thread_result;
    }

    @Override
    protected void initializeThreadCollectionAndAdapter() {
        threadListView = (ThreadListView) findViewById(R.id.listView);
        threadListView.setThreadActivityDelegate(this);
        searchThreadListView = (SearchThreadListView) threadListView;
        searchThreadListView.setSearchResultDelegate(this);
        // The id is given to the list before loading starts, so that an update can jump to the
        // hit.
        searchThreadListView.setSearchResultMessageId(getIntent().getStringExtra("com.syvavia.eko.MESSAGE_ID"));
        threadViewController = new ThreadViewController(threadId, realm);
        collection = new MessageCollection(realm);
        adapter = new ThreadViewAdapter(this, collection);
        adapter.setCommendationHeight(WindowSize.getCommendationInThreadHeight(this));
        adapter.setRealm(realm);
        threadListView.setAdapter(adapter);
        threadListView.setCollection(collection);
        collection.itemsUpdated.register(this);
        collection.queryStateEventBus.register(this);
        // Loading starts from the hit message looked up in realm, not from the end of the thread.
        collection.setupAndLoadInitialDataWithThread(threadId, Message.findById(realm, getIntent().getStringExtra("com.syvavia.eko.MESSAGE_ID")));
        setDisplayingSearchResults(true);
    }

    private void setDisplayingSearchResults(boolean displayingSearchResults) {
        // The collection and the list are switched together so that both are always in the same
        // mode.
        collection.setSearching(displayingSearchResults);
        searchThreadListView.setDisplayingSearchResults(displayingSearchResults);
    }

    @Override
    public void didSelectSticker(String path) {
        super.didSelectSticker(path);
        setDisplayingSearchResults(false);
    }

    @Override
    protected void sendPicture(Uri localPath, String imageId) {
        super.sendPicture(localPath, imageId);
        setDisplayingSearchResults(false);
    }

    @Override
    public void ackClicked() {
        super.ackClicked();
        setDisplayingSearchResults(false);
    }

    @Override
    public void onEventMainThread(QueryState queryState) {
        // Query progress is shown in the list header.
        threadListView.setHeader(queryState);
    }

    @Override
    public boolean sendClicked() {
        boolean messageSent = super.sendClicked();
        // Search mode ends only when the parent reports that the message was sent.
        if (messageSent) {
            setDisplayingSearchResults(false);
        }
        return messageSent;
    }

    @Override
    public void didScrollToBottom() {
        collection.loadNewMessages();
    }
}
