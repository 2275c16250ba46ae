/*
 * Sends group RPCs over the app stream (create, update, notification settings) and turns the
 * create result into local data and UI. createGroup builds a member ID array with the account's
 * own user first, then the given users, and a parameter object, then sends "group.create". On a
 * JSON response it stores the group in Realm, attaches the members and count, and passes the new
 * group ID to the callback. CallbackWithErrorAndGroupIdCompat reacts to that result in one of
 * three ways: an error dialog, a confirm dialog when success carries a message, or direct
 * navigation. Notification levels convert to and from lower-case strings.
 */
package com.syvavia.Group;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.syvavia.App.AppManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.Collections.GroupUserCollection;
import com.syvavia.Models.Account;
import com.syvavia.Models.Group;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.GroupType;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Models.UserDB;
import com.syvavia.NewGroup.NewChatCompatDialogFragment;
import com.syvavia.Stream.JSONStream;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.Fragments.ErrorDialogFragment;
import com.syvavia.eko.intent.OpenThreadIntent;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupViewController {
    public static final String TAG = "THREAD_CONTROLLER";

    public enum NotificationLevel {
        ALL, LOW, NONE
    }

    public static String NotificationLevelToString(NotificationLevel level) {
        // ALL gives "all" and LOW gives "low"; any other value, null included, gives "none".
        return (level == NotificationLevel.ALL ? "all" : (level == NotificationLevel.LOW ? "low" : "none"));
    }

    public static NotificationLevel StringToNotificationLevel(String level) {
        // Calls equals on the argument, so a null string throws; any string other than "all" or
        // "low" becomes NONE.
        return (level.equals("all") ? NotificationLevel.ALL : (level.equals("low") ? NotificationLevel.LOW : NotificationLevel.NONE));
    }

    public static String createGroupName(List<UserDB> users) {
        String result = "";
        // Joins first names with ", ", e.g. Ann, Bo, Cy gives "Ann, Bo, Cy"; a null or empty list
        // gives "".
        if (users != null && !users.isEmpty()) {
            result = users.get(0).getFirstname();
            if (users.size() > 1) {
                // Starts at 1 because element 0 was added above without a leading separator.
                for (int i = 1; i < users.size(); i++) {
                    UserDB user = users.get(i);
                    result += ", " + user.getFirstname();
                }
            }
        }
        return result;
    }

    // callback: groupID
    public static void createGroup(Realm realm, String groupName,
                                   List<UserDB> users, String coverPhoto,
                                   boolean isUserInitiated,
                                   CallbackWithErrorAndGroupId callback) {
        // Uses GroupType.Private and passes isUserInitiated through as the shouldArchive argument.
        createGroup(realm, GroupType.Private, groupName, users, coverPhoto, isUserInitiated, callback);
    }

    // callback: groupID
    public static void createGroup(Realm realm, final int groupType, final String groupName,
                                   final List<UserDB> users, String coverPhoto,
                                   boolean shouldArchive, final CallbackWithErrorAndGroupId callback) {
        Account account = Account.getAccount(realm);

        // With no account nothing is sent and the callback is never run.
        if (account != null) {
            JSONArray memberIds = new JSONArray();
            // The own user ID goes first, so the array holds users.size() + 1 IDs; users must be
            // non-null or the loop throws.
            memberIds.put(account.db.getUser().get_id());

            for (UserDB user : users) {
                memberIds.put(user.get_id());
            }

            HashMap<String, Object> groupToSendHash = new HashMap<>();
            groupToSendHash.put("type", GroupType.toString(groupType));
            // Name and picture are left out of the payload when null or empty; the type is always
            // sent.
            if (!TextUtils.isEmpty(groupName)) {
                groupToSendHash.put("name", groupName);
            }
            if(!TextUtils.isEmpty(coverPhoto)) {
                groupToSendHash.put("picture", coverPhoto);
            }

            JSONObject groupToSend = new JSONObject(groupToSendHash);

            // Arguments go in the order group object, member ID array, archive flag.
            AppManager.getInstance().stream.rpcWithParametersAndStandardCallback(
                    "group.create",
                    new Object[] { groupToSend, memberIds, shouldArchive },
                    new JSONStream.StandardRpcCallback() {
                        @Override
                        public void result(Object response) {
                            // The one-argument result is routed to the two-argument form with a
                            // null error.
                            result(response, null);
                        }

                        @Override
                        public void error(String error) {
                            if (callback != null) {
                                callback.run(false, error, null);
                            }
                        }

                        @Override
                        public void result(Object response, Object error) {
                            // A response that is not a JSONObject is dropped, and the callback is
                            // not run.
                            if (response instanceof JSONObject) {
                                JSONObject json = (JSONObject)response;

                                // Opens its own Realm instead of the realm parameter; it is closed
                                // at the end of this branch whether or not a group came back.
                                Realm realm = RealmLogger.getRealmInstance();
                                realm.beginTransaction();
                                Group group = Group.createOrUpdate(realm, json);
                                realm.commitTransaction();

                                if (group != null) {
                                    // A second transaction appends the known users and the own
                                    // user to the stored members and sets the count, e.g. two
                                    // invitees give 3.
                                    realm.beginTransaction();
                                    RealmList<UserDB> members = group.db.getUsers();
                                    members.addAll(users);
                                    members.add(Account.getAccount(realm).db.getUser());
                                    group.db.setUserCount(users.size() + 1);
                                    realm.commitTransaction();

                                    if (callback != null) {
                                        // String.valueOf turns a null error into "null", so null,
                                        // "null" in any case, and "" are all normalized to null; a
                                        // remaining message on success makes the Compat callback
                                        // show its confirm dialog.
                                        String errorString = String.valueOf(error);
                                        if (error == null || "null".equalsIgnoreCase(errorString)
                                                || TextUtils.isEmpty(errorString)) {
                                            errorString = null;
                                        }
                                        callback.run(true, errorString, group.db.get_id());
                                    }

                                }

                                RealmLogger.closeRealm(realm);
                            }
                        }
                    }
            );

        }
    }

    public static void editGroupName(String groupID, String groupName, JSONStream.StandardRpcCallback callback) {
        HashMap<String, String> json = new HashMap<String, String>();
        json.put("name", groupName);
        // Wraps the name in a one-field map for the generic update call.
        editGroup(groupID, json, callback);
    }

    public static void editGroup(String groupID, HashMap<String, String> json, JSONStream.StandardRpcCallback callback) {
        // "group.update" takes the group ID and then a map of the fields to change.
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("group.update",
                new Object [] { groupID, json },
                callback
        );
    }

    public static void getNotificationSettings(String groupID, JSONStream.StandardRpcCallback callback) {
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback(
                "group.getNotificationSetting", new Object [] { groupID }, callback);
    }

    public static void setNotificationSettings(String groupID, NotificationLevel level, JSONStream.StandardRpcCallback callback) {
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback(
                "group.setNotificationSetting", new Object [] { groupID, NotificationLevelToString(level)}, callback);
    }


    // callback: success, error, groupId
    public static abstract class CallbackWithErrorAndGroupId {
        /**
         * On failure from createGroup, success is false, error holds the message, and groupID is
         * null.
         */
        public abstract void run(boolean success, String error, String groupID);
    }

    public static class CallbackWithErrorAndGroupIdCompat extends CallbackWithErrorAndGroupId {
        private final BaseActivity mActivity;

        public CallbackWithErrorAndGroupIdCompat(BaseActivity activity) {
            super();
            mActivity = activity;
        }

        /**
         * Hook for subclasses, empty by default; it runs after the user declines and the group has
         * been archived.
         */
        protected void onCancelCreateGroupCompat() {
        }

        @Override
        public void run(boolean success, final String error, final String groupID) {
            final FragmentManager fragmentManager = mActivity.getFragmentManager();
            // Three outcomes: failure shows an error dialog; success with a message asks whether
            // to open the group; plain success navigates at once.
            if(!success) {
                // The error dialog is skipped while the activity is stopped.
                if (!mActivity.isStopped())
                    ErrorDialogFragment.newInstance(error).show(fragmentManager, "com.syvavia.eko.ERROR_DIALOG");
            } else if (error != null) {
                // Not offered once the activity is stopped, as a dialog then throws.
                if (mActivity.isStopped()) return;
                // The message becomes the title; the positive button opens the group and finishes
                // the activity, and the negative button archives the group.
                new NewChatCompatDialogFragment() {
                    @Override
                    protected CharSequence getTitle() {
                        return error;
                    }

                    @Override
                    protected void onPositiveButtonClick() {
                        super.onPositiveButtonClick();
                        navigateTo(groupID);
                        dismiss();
                        mActivity.finish();
                    }

                    @Override
                    protected void onNegativeButtonClick() {
                        super.onNegativeButtonClick();
                        // Looks the group up in a fresh Realm and archives it before calling the
                        // cancel hook.
                        Realm realm = RealmLogger.getRealmInstance();
                        GroupDB groupDB = Group.findById(realm, groupID);
                        GroupUserCollection.archiveGroup(realm, groupDB, null);
                        RealmLogger.closeRealm(realm);
                        onCancelCreateGroupCompat();


                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        super.onCancel(dialog);
                        // Cancelling the dialog is treated the same as pressing the negative
                        // button.
                        onNegativeButtonClick();
                    }
                }.show(fragmentManager, "group.create.compat");
            } else {
                navigateTo(groupID);
            }
        }

        /**
         * Fast-chat groups open their general discussion thread directly, and other groups open
         * GroupActivity with the group ID extra; the group must already be stored, or the type
         * lookup throws.
         */
        private void navigateTo(String groupID) {
            Realm realm = RealmLogger.getRealmInstance();
            GroupDB groupDB = Group.findById(realm, groupID);

            if (GroupType.FAST_CHAT_GROUPS.contains(groupDB.getGroupType())) {
                ThreadDB discussionThread = Group.getGeneralDiscussionThread(realm, groupID);
                Intent intent = new OpenThreadIntent(mActivity).withId(discussionThread.get_id());
                mActivity.startActivity(intent);
            } else {
                Intent intent = new Intent(mActivity, GroupActivity.class);
                intent.putExtra("com.syvavia.eko.GROUP_ID", groupID);
                mActivity.startActivity(intent);
            }
            RealmLogger.closeRealm(realm);
        }
    }

}
