/*
 * Wraps a GroupMediaCollection for one group and relays its event-bus notifications to a single
 * delegate. The constructor initializes the collection and registers for item and query-state
 * events, and the two onEventMainThread overloads forward them. cleanUp unregisters and nulls the
 * collection, so any later call on the controller throws.
 */
package com.syvavia.Group.Media;

import com.syvavia.Collections.GroupMediaCollection;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Models.MessageDB;

import java.util.List;

public class GroupMediaController {

    GroupMediaCollection groupMediaCollection;
    MediaResultDelegate delegate;

    public interface MediaResultDelegate {
        void reloadMediaData(List<MessageDB> messageDBList);
        void setQueryState(QueryState state);
    }

    public GroupMediaController(String groupId) {
        this.groupMediaCollection = new GroupMediaCollection(groupId);
        this.groupMediaCollection.initializeForGroup();
        this.groupMediaCollection.itemsUpdated.register(this);
        this.groupMediaCollection.queryStateEventBus.register(this);
    }

    public void cleanUp() {
        this.groupMediaCollection.itemsUpdated.unregister(this);
        this.groupMediaCollection.queryStateEventBus.unregister(this);
        this.groupMediaCollection.cleanUp();
        this.groupMediaCollection = null;
    }

    public void onEventMainThread(Boolean updated) {
        // Only a true update triggers a reload; false is ignored.
        if(updated && delegate != null) {
            delegate.reloadMediaData(groupMediaCollection.items);
        }
    }

    public void onEventMainThread(QueryState state) {
        if(delegate != null) {
            delegate.setQueryState(state);
        }
    }

    public void setDelegate(MediaResultDelegate delegate){
        this.delegate = delegate;
        // Setting a delegate pushes the current items at once instead of waiting for the next
        // event.
        if (this.delegate != null ) {
            this.delegate.reloadMediaData(groupMediaCollection.items);
        }
    }

    public void loadMoreOldMedia() {
        this.groupMediaCollection.loadMoreOldImages();
    }
}
