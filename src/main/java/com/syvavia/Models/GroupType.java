/*
 * Maps each group kind between three forms: the API string key, the numeric id kept in
 * GroupDB.groupType, and the UI resources for its menu icon and leave-confirmation text. Static
 * int constants copy the ids for callers that work with plain ints, and two lists group those ids
 * by where they are used. Both lookups scan values() in order. Unknown input falls back
 * differently in each direction: a string becomes UNKNOWN, and an int becomes PRIVATE's key.
 */
package com.syvavia.Models;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.syvavia.eko.R;

import java.util.Arrays;
import java.util.List;

public enum GroupType {

	/**
	 * UNKNOWN, with id -1, is what fromApiString and parse produce for any string that matches no
	 * key, null included.
	 */
	UNKNOWN("unknown", -1, R.drawable.ic_menu_workspace, R.string.leave_workspace_confirm_text),
	PRIVATE("private", 0, R.drawable.ic_menu_workspace, R.string.leave_workspace_confirm_text),
	PUBLIC("public", 1, R.drawable.ic_menu_workspace, R.string.leave_workspace_confirm_text),
	SUPPORT("support", 2, R.drawable.ic_menu_workspace, R.string.leave_workspace_confirm_text),
	ANNOUNCEMENT("announcement", 3, R.drawable.ic_nav_notification_inactive, R.string.leave_workspace_confirm_text),
	DIRECT("direct_chat", 4, R.drawable.ic_menu_direct_message, R.string.leave_direct_message_confirm_text),
	GROUP("group_chat", 5, R.drawable.ic_menu_group_chat, R.string.leave_group_chat_confirm_text),
	NETWORK("network", 6, R.drawable.ic_menu_workspace, R.string.leave_workspace_confirm_text);

	/**
	 * The enum constants are built before these static fields, so getId() can already be called
	 * here.
	 */
	public static final int Undefined = UNKNOWN.getId();
	public static final int Private = PRIVATE.getId();
	public static final int Public = PUBLIC.getId();
	public static final int Support = SUPPORT.getId();
	public static final int Announcement = ANNOUNCEMENT.getId();
	public static final int DirectChat = DIRECT.getId();
	public static final int GroupChat = GROUP.getId();
	public static final int Network = NETWORK.getId();

	/**
	 * HOME_GROUPS includes Undefined but leaves out Public.
	 */
	public static final List<Integer> HOME_GROUPS = Arrays.asList(Undefined, Private, Support, Announcement, DirectChat, GroupChat, Network);
	public static final List<Integer> FAST_CHAT_GROUPS = Arrays.asList(DirectChat, GroupChat);

	/**
	 * For example, "group_chat" gives 5, and "foo" or null gives -1.
	 */
	public static int parse(String type) {
		return fromApiString(type).getId();
	}

	/**
	 * An id with no match returns "private", not "unknown": 99 gives "private", while -1 gives
	 * "unknown".
	 */
	public static String toString(int groupTypeId) {
		for (GroupType groupType : values()) {
			if (groupType.getId() == groupTypeId) {
				return groupType.getApiKey();
			}
		}

		return PRIVATE.getApiKey();
	}

	@NonNull
	public static GroupType fromApiString(String type) {
		for (GroupType groupType : values()) {
			// equals is called on the non-null key, so a null argument matches nothing and reaches
			// UNKNOWN instead of throwing.
			if (groupType.getApiKey().equals(type)) {
				return groupType;
			}
		}

		return UNKNOWN;
	}

	private final String mApiKey;
	private final int mId;

	@DrawableRes
	private final int mMenuIconResId;

	@StringRes
	private final int mLeaveGroupConfirmTextResId;

	GroupType(@NonNull String apiKey, int id,
	          @DrawableRes int menuIconResId, @StringRes int leaveGroupConfirmTextResId)
	{
		mApiKey = apiKey;
		mId = id;
		mMenuIconResId = menuIconResId;
		mLeaveGroupConfirmTextResId = leaveGroupConfirmTextResId;
	}

	public String getApiKey() {
		return mApiKey;
	}

	public int getId() {
		return mId;
	}

	@DrawableRes
	public int getMenuIconResId() {
		return mMenuIconResId;
	}

	@StringRes
	public int getLeaveGroupConfirmTextResId() {
		return mLeaveGroupConfirmTextResId;
	}
}
