/*
 * The screen for one group. It reads the group id from the launching intent and loads the group
 * record from a Realm instance that is opened in onCreate and closed in onDestroy. A GroupListView
 * shows threads through a GroupViewAdapter backed by a ThreadCollection; that collection's
 * query-state events toggle the welcome prompt and the list footer. While the activity is resumed,
 * a Realm change listener refreshes the adapter and the header counts and cover photo. Scrolling
 * fades the toolbar background and blends the status bar tint from black toward a final color. A
 * create button opens an overlay with a ComposeTopicView whose send action starts a new thread
 * screen. Menus lead to archive, delete, leave, notification and search flows, and the
 * notification level is cached in notifLevel.
 */
package com.syvavia.Group;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v7.internal.widget.TintImageView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.RealmLogger;
import com.syvavia.Collections.GroupCollection;
import com.syvavia.Collections.GroupUserCollection;
import com.syvavia.Collections.ThreadCollection;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Group.Media.GroupMediaGalleryActivity;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Models.Account;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.GroupType;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Models.UserDB;
import com.syvavia.Stream.JSONStream;
import com.syvavia.Thread.SearchThreadResultActivity;
import com.syvavia.Thread.ThreadActivity;
import com.syvavia.UserProfile.UserProfileActivity;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.Fragments.ConfirmDialogFragment;
import com.syvavia.eko.Fragments.ErrorDialogFragment;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CallbackWithError;
import com.syvavia.eko.Utils.CustomNetworkAssetCreator;
import com.syvavia.eko.Utils.Dialogs;
import com.syvavia.eko.Utils.Utilities;
import com.syvavia.eko.Utils.WindowSize;
import com.syvavia.eko.Views.OnScrollChangedCallback;
import com.syvavia.eko.intent.OpenArchivedThreadIntent;
import com.syvavia.eko.intent.OpenSearchWorkSpaceIntent;
import com.syvavia.eko.intent.ShowChatMemberIntent;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import io.realm.Realm;
import io.realm.RealmChangeListener;

public class GroupActivity extends BaseActivity implements GroupListView.GroupActivityDelegate,
        GroupNotificationDialogFragment.NotifSettingSelected,
        OnScrollChangedCallback,
        ComposeTopicView.ComposeBarDelegate
{
    private static final String TAG = "GROUP_ACTIVITY";
    private static final String SCREEN_LABEL = "Team";

    private Toolbar toolbar;
    private GroupListView listView;
    private GroupViewAdapter adapter;

    private SystemBarTintManager statusBarManager;
    /**
     * Start and end colors of the status bar blend: opaque black at the top of the list and the
     * end color when fully scrolled.
     */
    private int initialStatusBarColor;
    /**
     * Begins as darker gray and is replaced once by the cover photo color in didLoadCoverPhoto.
     */
    private int finalStatusBarColor;
    /**
     * Set once a cover photo color has been applied, so later photo loads do not change the colors
     * again.
     */
    private boolean setSwatchColor = false;

    private Realm realm;
    private RealmChangeListener realmChangeListener;
    private ThreadCollection collection;

    private ComposeTopicView composeTopicView;
    private View newTopicHint;
    private View header;
    /**
     * Drawable captured from the toolbar in onCreate. Its alpha is changed by scrolling.
     */
    private Drawable actionBarBackgroundDrawable;
    private View overlay;
    private View welcomePrompt;
    private View create;

    private String groupId;
    private GroupDB groupDB;

    /**
     * Ordinal of GroupViewController.NotificationLevel, or -1 while no level has been fetched or
     * set successfully.
     */
    private int notifLevel = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);

        // Looks up a platform bool resource by name. An id of 0 means the resource does not exist
        // on this device, so the translucent status flag is skipped.
        int id = getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");
        if (id != 0)
        {
            boolean hasTranslucentStatusBar = getResources().getBoolean(id);
            if (hasTranslucentStatusBar)
            {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The background is set first so that the following line captures the gray drawable whose
        // alpha scrolling later changes.
        toolbar.setBackgroundResource(android.R.color.darker_gray);
        actionBarBackgroundDrawable = toolbar.getBackground();

        setSupportActionBar(toolbar);

        statusBarManager = new SystemBarTintManager(this);
        statusBarManager.setStatusBarTintEnabled(true);

        // Opaque black, the status bar color while the list is at the top.
        initialStatusBarColor = 0xFF000000;
        finalStatusBarColor = getResources().getColor(android.R.color.darker_gray);

        listView = (GroupListView) findViewById(R.id.listView);
        listView.setCoverPhotoHeight(WindowSize.getCoverPhotoHeight(this));
        listView.setDelegate(this);
        header = listView.getHeader();
        listView.setOnScrollChangedCallback(this);

        create = findViewById(R.id.create);

        composeTopicView = (ComposeTopicView) findViewById(R.id.composeView);
        // Hidden until the create button is pressed; setComposeViewVisible controls it from then
        // on.
        composeTopicView.setVisibility(View.GONE);
        composeTopicView.setDelegate(this);

        newTopicHint = findViewById(R.id.newTopicHint);
        overlay = findViewById(R.id.overlay);
        welcomePrompt = findViewById(R.id.welcomePrompt);

        create.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setComposeViewVisible(true);
            }
        });

        // The create button is tinted with the network's primary color. setBackground exists only
        // from API 16, so older devices use the deprecated setter.
        Drawable bg = CustomNetworkAssetCreator.GenerateButtonSelectorWithColor(
                CustomNetworkValues.PrimaryColor(), false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            create.setBackground(bg);

        else
            //noinspection deprecation
            create.setBackgroundDrawable(bg);

        overlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setComposeViewVisible(false);
            }
        });

        // This id is used for the Realm lookup, the list, the adapter's collection, and several
        // intents built later.
        groupId = getIntent().getStringExtra("com.syvavia.eko.GROUP_ID");
        realm = RealmLogger.getRealmInstance();
        groupDB = realm.where(GroupDB.class).equalTo("_id", groupId).findFirst();
        listView.setTeamId(groupId);

        collection = new ThreadCollection(realm);
        adapter = new GroupViewAdapter(this, collection);
        adapter.setRealm(realm);

        listView.setGroupViewAdapter(adapter);

        // Long presses on list rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        // Registers before loading begins, so the activity is subscribed before the initial load
        // starts.
        collection.queryStateEventBus.register(this);
        collection.setupAndLoadInitialDataWithGroup(groupId);
    }

    /**
     * Opening hides the welcome prompt and create button, shows the overlay, hint and compose bar,
     * then focuses the text field so the keyboard attaches to it. Closing does not restore the
     * welcome prompt; onEventMainThread controls that from query results.
     */
    private void setComposeViewVisible(boolean visible)
    {
        if (visible)
        {
            welcomePrompt.setVisibility(View.GONE);
            create.setVisibility(View.GONE);

            overlay.setVisibility(View.VISIBLE);
            newTopicHint.setVisibility(View.VISIBLE);
            composeTopicView.setVisibility(View.VISIBLE);
            composeTopicView.getEditText().requestFocus();

            Utilities.showKeyboard(getCurrentFocus());

        } else {

            create.setVisibility(View.VISIBLE);

            overlay.setVisibility(View.GONE);
            newTopicHint.setVisibility(View.GONE);
            composeTopicView.setVisibility(View.GONE);

            Utilities.hideKeyboard(getCurrentFocus());
        }
    }

    /**
     * Receives QueryState values from the collection's bus. NoItems shows the welcome prompt, and
     * every state is passed to the list footer.
     */
    public void onEventMainThread(QueryState qs)
    {
        if (qs == QueryState.NoItems)
            welcomePrompt.setVisibility(View.VISIBLE);
        else
            welcomePrompt.setVisibility(View.GONE);

        listView.setFooter(qs);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Pre-fetches the notification level so the dialog can open at once. Errors are ignored,
        // which leaves notifLevel at -1, so presentNotifDialog fetches again.
        GroupViewController.getNotificationSettings(groupDB.get_id(), new JSONStream.StandardRpcCallback()
        {
            @Override
            public void result(Object payload)
            {
                GroupViewController.NotificationLevel nLevel = GroupViewController.StringToNotificationLevel(payload.toString());
                notifLevel = nLevel.ordinal();
            }

            @Override
            public void error(String error)
            {

            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        GroupCollection.getAllHomeGroups();
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // Refreshed on every resume.
        toolbar.setTitle(groupDB.getName());

        // Rebuilds the options menu so onCreateOptionsMenu can pick the public or regular menu for
        // the current group.
        invalidateOptionsMenu();

        // Each return to the screen starts with the compose overlay closed.
        setComposeViewVisible(false);

        // A new listener is created on each resume and removed in onPause, so at most one is
        // registered at a time.
        realmChangeListener = new RealmChangeListener()
        {
            @Override
            public void onChange()
            {
                adapter.notifyDataSetChanged();
                setHeaderGroup();
            }
        };

        realm.addChangeListener(realmChangeListener);
        // Invoked once directly so the list and header match current data without waiting for a
        // change.
        realmChangeListener.onChange();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        RealmLogger.removeRealmChangeListener(realm, realmChangeListener);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Teardown order: the adapter and the collection, both of which were handed this realm,
        // are cleaned up before the realm is closed last.
        adapter.cleanUp();
        collection.queryStateEventBus.unregister(this);
        collection.cleanUp();

        RealmLogger.closeRealm(realm);
    }

    // implementing delegate methods
    @Override
    public void didScrollListToBottom()
    {
        // Pages in older threads when the list reaches its end.
        collection.loadMoreOldThreads();
    }

    @Override
    public void didClickAvatar(String userID)
    {
        UserProfileActivity.startInstance(this, userID);
    }

    @Override
    public void didClickImage(String messageId)
    {
        // Ignores a null or empty id. Otherwise it looks up the message to find its thread and
        // opens the search result screen positioned at that message.
        if (!TextUtils.isEmpty(messageId)) {
            MessageDB messageDB = Message.findById(realm, messageId);
            Intent searchThreadResultIntent = new Intent(GroupActivity.this, SearchThreadResultActivity.class);
            searchThreadResultIntent.putExtra("com.syvavia.eko.THREAD_ID", messageDB.getTid());
            searchThreadResultIntent.putExtra("com.syvavia.eko.MESSAGE_ID", messageId);
            GroupActivity.this.startActivity(searchThreadResultIntent);
        }
    }

    @Override
    public void didClickThread(String threadID)
    {
        Intent intent = new Intent(this, ThreadActivity.class);
        intent.putExtra("com.syvavia.eko.THREAD_ID", threadID);
        startActivity(intent);
    }

    @Override
    public void didLoadCoverPhoto(@ColorInt final int rgb)
    {
        // Posts the work to the UI thread, because the toolbar and drawable must be changed there
        // whatever thread calls this.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The first color delivered wins. It becomes the end color of the status bar blend
                // and the toolbar's color.
                if (!setSwatchColor)
                {
                    finalStatusBarColor = rgb;
                    setSwatchColor = true;

                    toolbar.setBackgroundColor(rgb);
                    actionBarBackgroundDrawable.setAlpha(0);
                }
            }
        });
    }

    @Override
    public void didClickTeamMembers()
    {
        UserDB userdb = Account.getAccount(realm).db.getUser();

        // Member list is admin-managed only in network groups, for non-admin users
        boolean isAdminManaged = false;
        // Only network-type groups can be admin-managed, and only for a user who is not a network
        // admin. A missing user leaves the flag false.
        if (GroupType.toString(GroupType.Network).equals(groupDB.getType()))
        {
            isAdminManaged = userdb != null && !userdb.isNetworkAdmin();
        }

        String teamId = getIntent().getStringExtra("com.syvavia.eko.GROUP_ID");
        Intent intent = new ShowChatMemberIntent(this, teamId, isAdminManaged);
        startActivity(intent);
    }

    @Override
    public void didClickTeamMedia()
    {
        Intent intent = new Intent(this, GroupMediaGalleryActivity.class);
        intent.putExtra("com.syvavia.eko.GROUP_ID", getIntent().getStringExtra("com.syvavia.eko.GROUP_ID"));
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        // Public groups get the public menu. A null group or any other type gets the regular group
        // menu.
        if ((groupDB != null) && (groupDB.getGroupType() == GroupType.Public))
            menuInflater.inflate(R.menu.public_group, menu);

        else
            menuInflater.inflate(R.menu.group_activity, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Scans the toolbar for its ActionMenuView and gives every TintImageView inside it the
        // overflow drawable.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
        {
            if (toolbar.getChildAt(i) instanceof ActionMenuView)
            {
                ActionMenuView actionMenuView = (ActionMenuView) toolbar.getChildAt(i);
                for (int j = 0; j < actionMenuView.getChildCount(); j++)
                {
                    if (actionMenuView.getChildAt(j) instanceof TintImageView)
                    {
                        ((TintImageView) actionMenuView.getChildAt(j)).setImageResource(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // Handled items return true. Unknown ids fall through to the superclass.
        switch (itemId)
        {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_archived_topics:
                openArchivedThread();
                break;

            case R.id.action_team_settings:
                navigateTeamSettingsActivity();
                break;

            case R.id.leaveGroup:
                presentLeaveGroupDialog();
                break;

            case R.id.action_team_notif:
                presentNotifDialog();
                break;

            case R.id.action_search:
                openSearchActivity();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void openSearchActivity(){
        OpenSearchWorkSpaceIntent intent = new OpenSearchWorkSpaceIntent(this).setGroupId(groupId);
        startActivity(intent);
    }
    @Override
    public void onBackPressed()
    {
        // Back first closes an open compose overlay, and only otherwise performs the normal back
        // action.
        if (overlay.getVisibility() == View.VISIBLE)
        {
            setComposeViewVisible(false);
        }
        else
        {
            super.onBackPressed();
        }
    }

    private void presentLeaveGroupDialog()
    {
        ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(new ConfirmDialogFragment.ConfirmDialogCallback()
        {
            @Override
            public void run(boolean confirm)
            {
                // Cancelling the confirmation does nothing.
                if (!confirm) return;

                GroupUserCollection.leaveGroup(realm, groupDB, new CallbackWithError()
                {
                    @Override
                    public void run(boolean success, String errorMessage)
                    {
                        // The error dialog appears only for a failure while the activity is not
                        // stopped. Every other outcome, including a failure after stopping, takes
                        // the else branch and goes home.
                        if (!success && !stopped)
                        {
                            getFragmentManager().beginTransaction()
                                    .add(ErrorDialogFragment.newInstance(errorMessage), "com.syvavia.eko.ERROR_DIALOG").commit();
                        }
                        else
                        {
                            Intent intent = new Intent(GroupActivity.this, HomeActivity.class);
                            // NEW_TASK combined with CLEAR_TOP removes the activities above an
                            // existing HomeActivity in its task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                });
            }
        }, getString(R.string.leave_workspace_confirm_text), getString(R.string.leave_group_dialog_confirm));
        dialogFragment.show(getFragmentManager(), ConfirmDialogFragment.FRAG_TAG);
    }

    private void openArchivedThread()
    {
        OpenArchivedThreadIntent intent = new OpenArchivedThreadIntent(this).withGroupId(groupDB.get_id());
        startActivity(intent);
    }

    private void presentNotifDialog()
    {
        final GroupNotificationDialogFragment fragment = new GroupNotificationDialogFragment();
        fragment.setDelegate(this);

        // A cached level opens the dialog at once. Otherwise it opens only after a successful
        // fetch, and a fetch error shows the error dialog. Neither is shown once stopped.
        if (notifLevel != -1)
        {
            fragment.setNotifSelected(notifLevel);
            fragment.show(getFragmentManager(), GroupNotificationDialogFragment.FRAG_TAG);
        }

        else
        {
            GroupViewController.getNotificationSettings(groupDB.get_id(), new JSONStream.StandardRpcCallback()
            {
                @Override
                public void result(Object payload)
                {
                    GroupViewController.NotificationLevel nLevel = GroupViewController.StringToNotificationLevel(payload.toString());
                    // Caching the level lets the next open skip the fetch.
                    notifLevel = nLevel.ordinal();

                    fragment.setNotifSelected(notifLevel);
                    // A result that arrives after stopping still updates the cache but shows
                    // nothing.
                    if (!stopped)
                        fragment.show(getFragmentManager(), GroupNotificationDialogFragment.FRAG_TAG);
                }

                @Override
                public void error(String error)
                {
                    if (!stopped)
                        ErrorDialogFragment.newInstance(error).show(getFragmentManager(), "com.syvavia.eko.ERROR_DIALOG");
                }
            });
        }
    }

    private void navigateTeamSettingsActivity()
    {
        Intent intent = new Intent(this, GroupSettingsActivity.class);
        intent.putExtra("com.syvavia.eko.GROUP_ID", getIntent().getStringExtra("com.syvavia.eko.GROUP_ID"));
        startActivity(intent);
    }

    @Override
    public void setNotifOpt(final int opt)
    {
        // opt indexes NotificationLevel.values(). The cache changes only on success, so a failed
        // update keeps the old level.
        GroupViewController.setNotificationSettings(groupDB.get_id(), GroupViewController.NotificationLevel.values()[opt], new JSONStream.StandardRpcCallback()
        {
            @Override
            public void result(Object payload)
            {
                notifLevel = opt;
            }

            @Override
            public void error(String error)
            {
                if (!stopped)
                    ErrorDialogFragment.newInstance(error).show(getFragmentManager(), "com.syvavia.eko.ERROR_DIALOG");
            }
        });
    }

    @Override
    public void onScroll(int scrollY)
    {
        if (header != null)
        {
            // Scroll distance over which the fade runs. For example, a header of 600px and a
            // toolbar of 150px give 450, so scrollY 225 yields 0.5 and scrollY 450 or more yields
            // 1.0. A non-positive scroll or threshold leaves 0.
            int threshold = header.getHeight() - toolbar.getHeight();
            float percentage = 0.0f;

            if ((scrollY > 0) && (threshold > 0))
            {
                float contained = Math.min(Math.max(scrollY, 0), threshold);
                percentage = contained / threshold;
            }

            updateActionBarTransparency(percentage);
            updateStatusBarColor(percentage);
        }
    }

    private void updateActionBarTransparency(float scrollRatio)
    {
        // Maps 0..1 onto alpha 0..255, so a ratio of 0.5 gives 127 after truncation.
        int newAlpha = (int) (255.0f * scrollRatio);
        actionBarBackgroundDrawable.setAlpha(newAlpha);
        toolbar.invalidate();
    }

    private void updateStatusBarColor(float scrollRatio)
    {
        // Passing 1 - ratio makes ratio 0 produce the initial color and ratio 1 the final color.
        // For example, a red channel from 0 to 200 at ratio 0.25 gives 0*0.75 + 200*0.25 = 50.
        int finalRed = interpolate(Color.red(initialStatusBarColor), Color.red(finalStatusBarColor), 1.0f - scrollRatio);
        int finalGreen = interpolate(Color.green(initialStatusBarColor), Color.green(finalStatusBarColor), 1.0f - scrollRatio);
        int finalBlue = interpolate(Color.blue(initialStatusBarColor), Color.blue(finalStatusBarColor), 1.0f - scrollRatio);

        int finalColor = Color.rgb(finalRed, finalGreen, finalBlue);

        statusBarManager.setTintColor(finalColor);
    }

    /**
     * Weight ratio goes to valA and 1 - ratio to valB. The int cast truncates any fraction.
     */
    private int interpolate(int valA, int valB, float ratio)
    {
        // f(R) = A*R + B(1 - R) where R is 0.0 - 1.0
        return (int) (valA * ratio + valB * (1.0f - ratio));
    }

    /*
    These methods below will handle the Compose Bar View.
     */

    @Override
    public void sendClicked()
    {
        // The new thread screen receives the typed name and the group id. The text is cleared
        // after launch, and the overlay stays open until onResume closes it on return.
        String topicName = composeTopicView.getText();
        Intent intent = new Intent(this, ThreadActivity.class);
        intent.putExtra("com.syvavia.eko.THREAD_NAME", topicName);
        intent.putExtra("com.syvavia.eko.GROUP_ID", groupDB.get_id());
        startActivity(intent);

        composeTopicView.clearText();
    }

    //THE FOLLOWING IS USED TO HANDLE CONTEXT MENU
    private ThreadDB getThreadAt(ContextMenu.ContextMenuInfo menuInfo)
    {
        // Returns a thread only for adapter-backed menu info whose row item is a ThreadDB, and
        // null otherwise.
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
        {
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo =
                    (AdapterView.AdapterContextMenuInfo) menuInfo;
            Object object = listView.getItemAtPosition(adapterContextMenuInfo.position);
            if (object instanceof ThreadDB)
            {
                return (ThreadDB) object;
            }
        }
        return null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        ThreadDB threadDB = getThreadAt(menuInfo);

        // Discussion-type threads get no items. Each item uses its string resource as both group
        // and item id, which is what onContextItemSelected matches on.
        if (threadDB != null && !"discussion".equals(threadDB.getType()))
        {
            menu.add(R.string.archive_topic, R.string.archive_topic, 0, R.string.archive_topic);
            menu.add(R.string.delete_topic, R.string.delete_topic, 1, R.string.delete_topic);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (R.string.archive_topic == itemId)
        {
            // The thread is resolved again from the selected item's menu info.
            archiveThread(getThreadAt(item.getMenuInfo()));
        }
        else if (R.string.delete_topic == itemId)
        {
            deleteThread(getThreadAt(item.getMenuInfo()));
        }
        else
        {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private void archiveThread(ThreadDB threadDB)
    {
        collection.setArchiveState(threadDB.get_id(), true);
    }

    private void deleteThread(final ThreadDB threadDB)
    {
        ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(new ConfirmDialogFragment.ConfirmDialogCallback()
        {
            @Override
            public void run(boolean result)
            {
                if (result)
                {
                    // Success needs no handling here. An error shows a dialog only while the
                    // activity is not stopped.
                    collection.deleteThread(threadDB.get_id(), new JSONStream.StandardRpcCallback()
                    {
                        @Override
                        public void result(Object payload)
                        {

                        }

                        @Override
                        public void error(String error)
                        {
                            if (!isStopped())
                            {
                                FragmentManager fragmentManager = getFragmentManager();
                                DialogFragment dialogFragment = ErrorDialogFragment.newInstance(error);
                                Dialogs.show(fragmentManager, dialogFragment, "com.syvavia.eko.ERROR_DIALOG");
                            }
                        }
                    });
                }
            }
        }, getString(R.string.deleting_a_topic), getString(R.string.delete));

        confirmDialogFragment.show(getFragmentManager(), ConfirmDialogFragment.FRAG_TAG);
    }

    private void setHeaderGroup()
    {
        // Re-queries the group so the header reflects the record as it stands after the Realm
        // change.
        groupDB = realm.where(GroupDB.class).equalTo("_id", groupId).findFirst();

        listView.setTeamMediaCount(groupDB.getMediaCount());
        listView.setTeamMemberCount(groupDB.getUserCount());
        listView.setCoverPhoto(groupDB.getPicture());

        // Public groups only ever have the member count hidden here; this code never shows it
        // again.
        if (groupDB.getGroupType() == GroupType.Public)
            listView.setTeamMemberVisibility(View.GONE);
    }

}
