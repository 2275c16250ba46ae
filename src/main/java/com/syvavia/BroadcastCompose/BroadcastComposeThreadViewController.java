/*
 * A thread controller that sends messages through the broadcast API, to the group id of the thread
 * it was created for. Non-picture messages are sent directly, and no local Message is created.
 * Pictures are created locally by the base class. When updateData fills in the post, the picture
 * is broadcast with its stored ratio and the prepared local message is removed.
 */
package com.syvavia.BroadcastCompose;

import com.syvavia.BroadcastCompose.api.BroadcastComposeUtil;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Thread.ThreadViewController;

import io.realm.Realm;

public class BroadcastComposeThreadViewController extends ThreadViewController {
	private ThreadDB mThreadDB;
	
	public BroadcastComposeThreadViewController(String threadID, Realm realm) {
		super(threadID, realm);
		mThreadDB = com.syvavia.Models.Thread.findById(realm, threadID);
	}

	@Override
	public Message createWithType(String type, String post, double ratio, int syncState) {
		final Message message;
		if (Message.PICTURE.equals(type)) {
			message = super.createWithType(type, post, ratio, syncState);
		} else {
			BroadcastComposeUtil.send(mThreadDB.getGid(), post, type,ratio, null);
			message = null;
		}
		
		return message;
	}
	
	@Override
	public void updateData(Realm realm, String post, String messageId) {
		super.updateData(realm, post, messageId);
		MessageDB msgDB = Message.findById(realm, messageId);
		if (msgDB != null && Message.PICTURE.equals(msgDB.getType())) {
			BroadcastComposeUtil.send(mThreadDB.getGid(), post, Message.PICTURE, msgDB.getRatio(),null);
            removePreparedMessage(messageId);
        }
	}
}
