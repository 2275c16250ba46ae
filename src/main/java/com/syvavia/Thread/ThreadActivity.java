/*
 * Shows one conversation thread: its message list, a compose bar, a sticker popup and photo and
 * video uploads. When the intent carries no thread id, the controller creates the thread and calls
 * back threadCreated, which builds the message collection and adapter that existing threads get
 * straight away in onCreate. Updates reach the screen through the onEventMainThread overloads
 * registered on the collection's and controller's event buses, and through a realm change listener
 * that is active only between onResume and onPause. Long-press actions store a row index that the
 * later dialog callbacks read back. Media pickers return through onActivityResult, which starts
 * either a video or a photo upload that first adds a placeholder message.
 */
package com.syvavia.Thread;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.internal.widget.TintImageView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import com.alexbbb.uploadservice.MultipartUploadRequest;
import com.alexbbb.uploadservice.UploadNotificationConfig;
import com.syvavia.App.Analytics;
import com.syvavia.App.CurrentResumedThread;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.Eko;
import com.syvavia.App.RealmLogger;
import com.syvavia.Collections.MessageCollection;
import com.syvavia.Commendation.ChooseGroupUserActivity;
import com.syvavia.Commendation.CommendationDetailDialogFragment;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Models.Account;
import com.syvavia.Models.Group;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.GroupType;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.Models.Thread;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Models.User;
import com.syvavia.Models.UserDB;
import com.syvavia.Sticker.StickerKeyboardView;
import com.syvavia.Sticker.StickerViewAdapter;
import com.syvavia.UserProfile.UserProfileActivity;
import com.syvavia.crypto.kms.KMS;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.Fragments.ConfirmDialogFragment;
import com.syvavia.eko.Fragments.ErrorDialogFragment;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.FrescoUtils;
import com.syvavia.eko.Utils.ImageService;
import com.syvavia.eko.Utils.ImageUtil;
import com.syvavia.eko.Utils.LocalMediaStore;
import com.syvavia.eko.Utils.Utilities;
import com.syvavia.eko.Utils.WindowSize;
import com.syvavia.eko.Views.ResizeListenerLinearLayout;
import com.syvavia.eko.intent.OpenImageViewerIntent;
import com.syvavia.eko.intent.OpenVideoPreviewerIntent;
import com.syvavia.eko.intent.OpenVideoViewerIntent;
import com.syvavia.eko.intent.ShowChatMemberIntent;
import com.syvavia.eko.intent.ShowUserProfileIntent;
import com.syvavia.uploader.mediaupload.PendingUpload;
import com.f2prateek.rx.preferences.Preference;
import com.f2prateek.rx.preferences.RxSharedPreferences;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.RoundedBitmapDrawable;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.UUID;

import timber.log.Timber;

/**
 * Acts as delegate or listener for the list view, compose bar, message dialogs, sticker keyboard,
 * rename dialog and thread creation, so most public methods here are callbacks from those
 * components.
 */
public class ThreadActivity extends BaseActivity implements ThreadListView.ThreadActivityDelegate,
        ThreadComposeView.ThreadComposeListener, MessageActionDialogFragment.MessageActionListener,
        StickerViewAdapter.StickerKeyboardListener, MessageEditDialogFragment.MessageEditDelegate, MessageRetryDialogFragment.MessageRetryDelegate,
        ChangeThreadNameDialogFragment.ChangeThreadNameClickedListener, ThreadViewController.ThreadCreatedListener {

    private static final String TAG = "THREAD_ACTIVITY";

    protected ThreadListView threadListView;
    protected Toolbar toolbar;
    protected ThreadComposeView composeView;

    protected ThreadViewController threadViewController;
    /**
     * Null while a new thread is still being created; threadCreated sets it once the controller
     * reports the new id.
     */
    protected String threadId;

    /**
     * Name shown in the toolbar and prefilled in the rename dialog while threadId is still null.
     */
    private String threadNameForCreation;

    /**
     * Added to the realm in onResume and removed in onPause, so read counts refresh only while the
     * screen is in the foreground.
     */
    private RealmChangeListener realmChangeListener;

    /**
     * List position saved by didLongClickRow; copy, edit, delete and messageEdit look the message
     * up again from this position when their dialogs return.
     */
    private int recentlyLongClickedRow;

    /**
     * Created on the first request to show stickers and reused afterwards.
     */
    private PopupWindow stickerPopup;

    /**
     * Inferred by the resize listener from layout height changes, not reported by the input
     * method.
     */
    private boolean keyboardVisible = false;

    /**
     * Stays null until a thread id exists, which is why several lifecycle and event methods check
     * it first.
     */
    protected MessageCollection collection;
    protected ThreadViewAdapter adapter;

    protected Realm realm;

    /**
     * Set by setAnnouncementDisplay; hides the compose bar and makes onResume show the broadcast
     * title.
     */
    private boolean isAnnouncement;

    private RxSharedPreferences mPreferences;
    /**
     * Draft text for this thread, keyed by thread id inside a per-user preference file; null until
     * the collection is initialized.
     */
    private Preference<String> mDraft;

    private View rootView;
    /**
     * Made visible only when the collection reports QueryState.NoItems.
     */
    private View hint;

    /**
     * onActivityResult treats these two request codes as video results; any other code is handled
     * as a photo result.
     */
    private static final int SELECT_RECORD_VDO = 9;
    private static final int SELECT_VDO = 10;
    private static final String DRAFT = "draft";
    private static final String RECORD = "record";
    private static final String VIDEO = "video";

    /**
     * Upload endpoint for startUploadVideo: a default host is passed through
     * CustomNetworkValues.httpHost and the upload path is appended.
     */
    final String urlUploadVideo = CustomNetworkValues.httpHost("https://media-host.example") + "/file/upload-video";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Subclasses can override layoutResId, but the layout they return must contain the ids
        // looked up below.
        setContentView(layoutResId());
        rootView = findViewById(android.R.id.content);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        hint = findViewById(R.id.hint);
        SimpleDraweeView hintSticker = (SimpleDraweeView) findViewById(R.id.hintSticker);
        // Not every layout contains the hint sticker, so it is configured only when present.
        if (hintSticker != null) {
            hintSticker.setController(
                    FrescoUtils.draweeControllerForStickerPath("/default/0", hintSticker));
        }

        setSupportActionBar(toolbar);

        composeView = (ThreadComposeView) findViewById(R.id.composeView);
        composeView.setDelegate(this);

        // One realm instance serves the whole activity and is closed in onDestroy after the
        // collection and controller have cleaned up.
        realm = RealmLogger.getRealmInstance();

        threadId = getIntent().getStringExtra("com.syvavia.eko.THREAD_ID");
        // The controller gets the thread id even when it is null, because thread creation also
        // goes through it.
        threadViewController = new ThreadViewController(threadId, realm);

        threadListView = (ThreadListView) findViewById(R.id.listView);
        threadListView.setThreadActivityDelegate(this);

        Account account = Account.getAccount(realm);
        String uId = account != null ? account.db.getUser().get_id() : "";
        // Drafts live in a preference file named after the current user id, or after an empty id
        // when no account is stored.
        mPreferences = RxSharedPreferences.create(getSharedPreferences("draft_" + uId, MODE_PRIVATE));

        // Creation mode: this activity is passed as the ThreadCreatedListener, so the collection,
        // adapter and draft remain null until threadCreated runs.
        if (threadId == null) {
            threadNameForCreation = getIntent().getStringExtra("com.syvavia.eko.THREAD_NAME");
            String groupIdForCreation = getIntent().getStringExtra("com.syvavia.eko.GROUP_ID");
            threadViewController.setCreateThreadContext(threadNameForCreation, groupIdForCreation, this);
            threadViewController.createThreadIfNeeded();
        } else {
            initializeThreadCollectionAndAdapter();
        }

        // Must run before the sticker popup is used, since the popup's padding depends on
        // keyboardVisible.
        setOnResizeListener();

        // Defined here but registered only in onResume.
        realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange() {
                refreshReadCount();
            }
        };
        // A NO_THREAD_COMPOSE_BAR extra switches the screen to announcement display with no
        // compose bar.
        boolean noThreadCompose = getIntent().getBooleanExtra("com.syvavia.eko.NO_THREAD_COMPOSE_BAR", false);
        setAnnouncementDisplay(noThreadCompose);
    }

    protected int layoutResId() {
        return R.layout.activity_thread;
    }

    /**
     * Runs from onCreate for an existing thread or from threadCreated after creation, and needs
     * threadId to be set already. It wires the collection into the list and adapter, subscribes
     * this activity to item and query-state events, loads the first page, restores the saved draft
     * and gives the compose view the thread's group.
     */
    protected void initializeThreadCollectionAndAdapter() {
        collection = new MessageCollection(realm);

        adapter = new ThreadViewAdapter(this, collection);
        adapter.setCommendationHeight(WindowSize.getCommendationInThreadHeight(this));
        adapter.setRealm(realm);

        threadListView.setAdapter(adapter);
        threadListView.setCollection(collection);
        // These registrations route the Boolean and QueryState events to the matching
        // onEventMainThread overloads below.
        collection.itemsUpdated.register(this);
        collection.queryStateEventBus.register(this);

        collection.setupAndLoadInitialDataWithThread(threadId, null);

        // A thread with no saved draft gets the empty-string default, so setText receives an empty
        // string rather than null.
        mDraft = mPreferences.getString(threadId, "");
        composeView.setText(mDraft.get());

        ThreadDB threadDB = Thread.findById(this.realm, this.threadId);
        // The group lookup is skipped when the thread is not yet stored locally, leaving the
        // compose view without a group.
        if (threadDB != null) {
            Thread thread = new Thread(this.realm, threadDB);
            Group group = thread.getGroup();
            composeView.setGroupDB(group.db);
        }
    }

    protected void onResume() {

        super.onResume();

        // An empty thread puts focus on the compose bar so the user can start typing at once.
        if (collection != null && collection.messageCount() == 0) {
            composeView.requestFocus();
        }

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        // Title order: announcement screens show the broadcast title; otherwise fast-chat groups
        // show the group name, discussion threads show a general discussion label built from the
        // team name, and all other threads show their own name. In creation mode the pending name
        // is shown.
        if (!TextUtils.isEmpty(threadId)) {
            ThreadDB threadDB = Thread.findById(realm, threadId);
            if (threadDB != null) {

                Thread thread = new Thread(realm, threadDB);

                Group group = thread.getGroup();
                int type = group.db.getGroupType();

                if (isAnnouncement) {
                    toolbar.setTitle(R.string.broadcast);
                } else {

                    if (GroupType.FAST_CHAT_GROUPS.contains(type)) {
                        toolbar.setTitle(group.db.getName());
                    } else if ("discussion".equals(threadDB.getType())) {
                        String teamName = thread.getGroup().db.getName();
                        toolbar.setTitle(getString(R.string.general_discussion_x, teamName));
                    } else {
                        toolbar.setTitle(threadDB.getName());
                    }

                }
                // The thread is marked read both here and in onPause, covering messages that
                // arrived while the screen was open.
                thread.markAsRead();
            }
        } else {
            toolbar.setTitle(threadNameForCreation);
        }

        realm.addChangeListener(realmChangeListener);

        // Refreshes right away because the listener fires only on later realm changes.
        refreshReadCount();

        // Typing alerts are received only while resumed; onPause unregisters.
        threadViewController.typeAlertEventBus.register(this);

        // Records this thread as the foreground one until onPause clears it; in creation mode this
        // stores null.
        CurrentResumedThread.getInstance().setCurrentThread(threadId);

    }

    protected void onPause() {
        super.onPause();
        if (threadId != null) {
            ThreadDB threadDB = Thread.findById(realm, threadId);
            if (threadDB != null) {
                Thread thread = new Thread(realm, threadDB);
                thread.markAsRead();
            }
        }

        // Undoes the onResume registration so read counts stop refreshing while paused.
        RealmLogger.removeRealmChangeListener(realm, realmChangeListener);

        threadViewController.typeAlertEventBus.unregister(this);

        CurrentResumedThread.getInstance().setCurrentThread(null);

    }

    protected void onDestroy() {
        super.onDestroy();
        // The collection and list view hold resources only when a thread was initialized, so their
        // cleanup is conditional.
        if (collection != null) {
            collection.cleanUp();
            threadListView.cleanUp();
        }
        threadViewController.cleanUp();
        // The realm is closed last because the cleanups above may still use it.
        RealmLogger.closeRealm(realm);
    }

    /**
     * After each update, the compose bar's acknowledge control depends on the newest message: it
     * is enabled only when the last message exists and was not sent by the current user. Example:
     * if the last message is one of mine, acknowledging is disabled.
     */
    public void onEventMainThread(Boolean itemsUpdated) {
        if (itemsUpdated && collection != null && collection.messageCount() != 0) {
            MessageDB messageDB = collection.messageForIndex(collection.messageCount() - 1);
            Message message = new Message(realm, messageDB);
            boolean isMessageFromOthers = messageDB != null && !message.isMine();
            composeView.setCanAcknowledge(isMessageFromOthers);
        }
    }

    public void onEventMainThread(ThreadViewController.TypeAlertEvent typeAlertEvent) {
        // Passes the controller's typing count and name straight to the list view.
        threadListView.displayTypeAlert(typeAlertEvent.typeCount, typeAlertEvent.name);
    }

    /**
     * Besides the empty-thread hint, the list header is updated for every query state.
     */
    public void onEventMainThread(QueryState state) {

        if (state == QueryState.NoItems) {
            hint.setVisibility(View.VISIBLE);
        } else {
            hint.setVisibility(View.GONE);
        }
        threadListView.setHeader(state);
    }

    /**
     * Reads the read-by count from the stored thread; nothing happens in creation mode or when the
     * thread is not stored.
     */
    public void refreshReadCount() {
        if (this.threadId != null) {
            ThreadDB threadDB = Thread.findById(realm, this.threadId);
            if (threadDB != null) {
                int readBy = threadDB.getReadByCount();
                threadListView.displayReadCount(readBy);
            }

        }
    }

    /**
     * Results other than RESULT_OK are ignored. Video results carry the file path in a "path"
     * extra; camera and gallery picks, started with request codes 1 and 2, fall through to
     * startUploadPhoto with the whole result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (resultCode == RESULT_OK) {

            if (requestCode == SELECT_VDO || requestCode == SELECT_RECORD_VDO) {
                String selectedPath = imageReturnedIntent.getExtras().getString("path");
                startUploadVideo(selectedPath);

            } else {
                startUploadPhoto(requestCode, resultCode, imageReturnedIntent);

            }

        }

    }

    /**
     * Message data is decrypted through KMS using the message id before it goes to the clipboard
     * as plain text.
     */
    public void copy() {
        MessageDB msg = (MessageDB) threadListView.getItemAtPosition(recentlyLongClickedRow);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("copied_text", KMS.get().decrypt(msg.get_id(), msg.getData()));
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Opens the edit dialog with the decrypted text; the edited result comes back through
     * messageEdit.
     */
    public void edit() {
        MessageDB msg = (MessageDB) threadListView.getItemAtPosition(recentlyLongClickedRow);
        MessageEditDialogFragment.newInstance(getFragmentManager(),
                KMS.get().decrypt(msg.get_id(), msg.getData()));
    }

    /**
     * The row is looked up again only after confirmation, when the confirm callback runs.
     */
    public void delete() {
        ConfirmDialogFragment.newInstance(new ConfirmDialogFragment.ConfirmDialogCallback() {
            @Override
            public void run(boolean confirmed) {
                if (confirmed) {
                    MessageDB messageDB = (MessageDB) threadListView.getItemAtPosition(recentlyLongClickedRow);
                    threadViewController.deleteMessage(messageDB.get_id());
                }
            }
        }, getString(R.string.delete_message_dialog_title))
                .show(getFragmentManager(), ConfirmDialogFragment.FRAG_TAG);
    }

    public void removePrepared(String tag) {
        threadViewController.removePreparedMessage(tag);
    }

    /**
     * Applies the edited text to the message at the stored long-click position.
     */
    public void messageEdit(String edited) {
        MessageDB messageDB = (MessageDB) threadListView.getItemAtPosition(recentlyLongClickedRow);
        threadViewController.updateData(edited, messageDB.get_id());
    }

    /**
     * Reaching the top of the list loads the next page of older messages.
     */
    public void didScrollToTop() {
        collection.loadOldMessages();
    }


    /**
     * Clears the compose bar before sending. Empty text only scrolls, and the return value tells
     * the compose view whether anything was sent.
     */
    public boolean sendClicked() {
        String text = composeView.getText();
        composeView.clearText();
        if (text.length() != 0) {
            threadViewController.sendTextMessage(text);
        }
        threadListView.scrollToEnd();

        return text.length() != 0;
    }

    /**
     * Closing the sticker popup before opening the keyboard keeps only one input surface on
     * screen.
     */
    public void textClicked() {
        showStickerPopup(false);
        composeView.showKeyboard();
        composeView.setTextIconActive(true);
    }

    public void editTextClicked() {
        showStickerPopup(false);
        composeView.showKeyboard();
        composeView.setTextIconActive(true);
    }

    @Override
    public void stickerClicked() {
        showStickerPopup(true);
    }

    /**
     * Sends an acknowledgment message and scrolls to show it.
     */
    public void ackClicked() {
        threadViewController.sendAckMessage();
        threadListView.scrollToEnd();
    }

    /**
     * Opens and closes its own realm instance rather than using the activity's. The placeholder
     * message is found through the message id LocalMediaStore associates with the local uri; only
     * when both that message and imageId exist is the pending upload marked ready and imageId
     * written as the message data.
     */
    protected void sendPicture(Uri localPath, String imageId) {

        showStickerPopup(false);

        Realm mRealm = RealmLogger.getRealmInstance();

        String messageID = LocalMediaStore.getInstance().getIdForUri(localPath);
        MessageDB messageDB = Message.findById(mRealm, messageID);

        Timber.d("sendPicture: %s", imageId);
        if (imageId != null && messageDB != null) {
            PendingUpload.setStateReadySync(messageDB.get_id(), imageId, messageDB.get_id());
            threadViewController.updateData(mRealm, imageId, messageDB.get_id());
        }
        RealmLogger.closeRealm(mRealm);
        if (threadListView != null) {
            threadListView.scrollToEnd();
        }
    }

    /**
     * Adds a thumbnail placeholder message with the given orientation before the full image upload
     * finishes.
     */
    protected void preparePicture(Uri thumbnailUri, int orientation) {
        showStickerPopup(false);
        threadViewController.prepareThumbnailImageMessage(thumbnailUri, this, orientation);
        if (threadListView != null)
            threadListView.scrollToEnd();

    }

    /**
     * Creates a video placeholder with the given aspect ratio and maps the passed string, parsed
     * as a Uri, to the new message id. startUploadVideo passes its upload id here, so the upload
     * id maps to the placeholder message.
     */
    protected void prepareVideo(String thumbnailUri, double ratio) {
        showStickerPopup(false);
        Message message = threadViewController.createWithType(Message.VIDEO, "", ratio, 2);
        LocalMediaStore.getInstance().put(Uri.parse(thumbnailUri), message.db.get_id());
        if (threadListView != null)
            threadListView.scrollToEnd();
    }

    public void cameraClicked() {
        // Request code 1 is not a video code, so the result goes to startUploadPhoto.
        ImageService.pickImageWithRequestCode(this, false, 1, true, null);
    }


    public void galleryClicked() {
        // Request code 2, like the camera's, reaches startUploadPhoto.
        ImageService.pickImageWithRequestCode(this, true, 2, true, null);
    }

    public void recordVideoClicked() {
        // Recording and picking use the same previewer and differ only in the type and request
        // code.
        OpenVideoPreviewerIntent intent = new OpenVideoPreviewerIntent(this).setType(RECORD);
        startActivityForResult(intent, SELECT_RECORD_VDO);
    }

    public void filmVideoClicked() {
        OpenVideoPreviewerIntent intent = new OpenVideoPreviewerIntent(this).setType(VIDEO);
        startActivityForResult(intent, SELECT_VDO);
    }

    /**
     * Needs an existing thread, since the chooser is given the thread's group id.
     * FLAG_ACTIVITY_NO_HISTORY keeps the chooser out of the back stack.
     */
    public void commendClicked() {

        if (threadId != null) {

            Intent intent = new Intent(this, ChooseGroupUserActivity.class);
            ThreadDB threadDB = Thread.findById(realm, threadId);
            intent.putExtra("com.syvavia.eko.GROUP_ID", threadDB.getGid());
            intent.putExtra("com.syvavia.eko.THREAD_ID", threadId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);

            Analytics.getInstance().sendEvent(getString(R.string.thread_commendation_started));
        }

    }

    /**
     * Every text change sends a typing alert and saves the draft; empty text is saved as null.
     */
    public void textChanged() {
        threadViewController.sendTypeAlert();

        if (mDraft != null) {
            String text = composeView.getText();
            mDraft.set(TextUtils.isEmpty(text) ? null : text);
        }
    }

    /**
     * Showing builds the popup once, at the content view's width. The height is set on every show,
     * and while the keyboard is hidden the root view gets bottom padding equal to the popup height
     * so the popup does not cover the content. Hiding dismisses the popup and resets the padding,
     * and does nothing at all if the popup was never created.
     */
    private void showStickerPopup(boolean isShow) {

        if (isShow) {

            composeView.setStickerIconActive(true);
            if (stickerPopup == null) {
                int width = findViewById(android.R.id.content).getWidth();
                StickerKeyboardView
                        stickerKeyboard = new StickerKeyboardView(this, width, this);
                stickerPopup = new PopupWindow(stickerKeyboard);
                stickerPopup.setWidth(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY));
                stickerPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_very_light_gray));
            }
            // Height is measured on each show because the keyboard height saved by the resize
            // listener can change between shows.
            stickerPopup.setHeight(View.MeasureSpec.makeMeasureSpec(StickerKeyboardView.measureStickerPopupHeight(this), View.MeasureSpec.EXACTLY));
            if (!keyboardVisible) {
                rootView.setPadding(0, 0, 0, StickerKeyboardView.measureStickerPopupHeight(this));
                stickerPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
            }
            stickerPopup.showAsDropDown(rootView);

        } else {
            if (stickerPopup != null) {

                composeView.setStickerIconActive(false);
                stickerPopup.dismiss();
                rootView.setPadding(0, 0, 0, 0);
            }

        }

    }

    public void didSelectSticker(String path) {
        // Sends the sticker by its path and scrolls so the new message is visible.
        threadViewController.sendSticker(path);
        threadListView.scrollToEnd();
    }

    public void didSingleTapUp() {
        // Tapping the list closes both the keyboard and the sticker popup.
        Utilities.hideKeyboard(getCurrentFocus());
        showStickerPopup(false);
    }

    public void didStartScrolling() {
        // Scrolling closes input surfaces the same way a single tap does.
        Utilities.hideKeyboard(getCurrentFocus());
        showStickerPopup(false);
    }

    public void didClickUserAvatar(String userId) {
        UserProfileActivity.startInstance(this, userId);
    }

    public void didResendMessage(String messageId) {
        // Opens the retry dialog, which answers through messageRetry with the same id.
        MessageRetryDialogFragment.newInstance(getFragmentManager(), messageId);
    }

    public void messageRetry(String messageId) {
        threadViewController.retrySending(messageId);
    }

    /**
     * While the sticker popup is showing, the keyboard state drives the sticker icon; otherwise it
     * drives the text icon.
     */
    public void keyboardVisibilityChanged(boolean visible) {
        threadListView.setIsKeyboardVisible(visible);
        if (stickerPopup != null && stickerPopup.isShowing()) {
            composeView.setStickerIconActive(visible);
        } else {
            composeView.setTextIconActive(visible);
        }
    }

    /**
     * Infers the keyboard from height changes of the thread layout: when the layout shrinks, dy is
     * positive and is saved as the keyboard height. Example: 1800 to 1100 gives dy 700, so the
     * keyboard counts as visible and 700 is stored. Growing back from 1100 to 1800 gives dy -700,
     * which means hidden and stores nothing. keyboardVisibilityChanged is called only when the
     * state flips.
     */
    private void setOnResizeListener() {
        ResizeListenerLinearLayout threadLayout = (ResizeListenerLinearLayout) findViewById(R.id.thread_activity_layout);
        threadLayout.setOnResizeListener(new ResizeListenerLinearLayout.OnResizeListener() {
            @Override
            public void onResize(int w, int h, int oldW, int oldH) {
                // need both heights to be set
                if (h != 0 && oldH != 0) {
                    final int dy = oldH - h;
                    final boolean oldVisible = keyboardVisible;
                    keyboardVisible = (dy > 0);
                    if (keyboardVisible) {

                        getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putInt(StickerKeyboardView.SHARED_PREF_KEYBOARD_HEIGHT, dy).commit();

                    }

                    if (keyboardVisible != oldVisible) {

                        keyboardVisibilityChanged(keyboardVisible);
                    }
                }
            }
        });
    }

    /**
     * In creation mode only the pending name changes. For an existing thread the name is written
     * and the thread unarchived in one realm transaction, then Thread.sync is called with null.
     * The toolbar title is updated in both cases.
     */
    public void changeName(String newName) {

        if (threadId == null) {
            threadNameForCreation = newName;
        } else {
            ThreadDB threadDB = Thread.findById(realm, threadId);
            realm.beginTransaction();
            threadDB.setName(newName);
            threadDB.setArchived(false);
            realm.commitTransaction();

            Thread thread = new Thread(realm, threadDB);
            thread.sync(null);

        }
        toolbar.setTitle(newName);

    }

    /**
     * Handled items return true; any other item is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                // Back navigation is followed by hiding whatever keyboard still has focus.
                Utilities.hideKeyboard(getCurrentFocus());
                break;

            case R.id.edit_name:

                ChangeThreadNameDialogFragment dialog = new ChangeThreadNameDialogFragment();
                dialog.setDelegate(this);

                final Bundle args = new Bundle();
                // The rename dialog is prefilled with the pending name in creation mode, otherwise
                // with the stored name.
                if (threadId == null) {
                    args.putString(ChangeThreadNameDialogFragment.BUNDLE_EXTRA_THREAD_NAME, threadNameForCreation);
                } else {
                    ThreadDB threadDB = Thread.findById(realm, threadId);
                    if (threadDB != null) {
                        args.putString(ChangeThreadNameDialogFragment.BUNDLE_EXTRA_THREAD_NAME, threadDB.getName());
                    }
                }

                dialog.setArguments(args);
                dialog.show(getFragmentManager(), "editName");

                break;
            case R.id.show_team_member:
                if (this.threadId != null) {

                    ThreadDB threadDB = Thread.findById(this.realm, this.threadId);
                    Thread thread = new Thread(this.realm, threadDB);
                    if (threadDB != null) {
                        UserDB selfDB = Account.getAccount(realm).db.getUser();

                        Group group = thread.getGroup();
                        UserDB userDB = User.getFirstNotSelf(realm, group.db.getUsers());
                        GroupDB groupDB = group.db;
                        Intent intent;

                        int type = groupDB.getGroupType();

                        // isPublicMember is true only for public groups when the current user is
                        // not a network admin.
                        boolean isPublicMember = false;
                        if (type == GroupType.Public) {
                            isPublicMember = selfDB != null && !selfDB.isNetworkAdmin();
                        }
                        // A direct chat with a known other user opens that user's profile; every
                        // other case opens the group member list.
                        if (type == GroupType.DirectChat && userDB != null) {

                            intent = new ShowUserProfileIntent(this, userDB.get_id());
                        } else {
                            String groupId = groupDB.get_id();

                            intent = new ShowChatMemberIntent(this, groupId, isPublicMember);
                        }

                        startActivity(intent);
                    }

                }
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }

        return success;
    }

    /**
     * Fetches the decoded avatar through the Fresco pipeline and sets it as a rounded icon. The
     * subscriber runs on the UI-thread executor, so setIcon runs on the main thread; a null bitmap
     * or a failure is only logged with the image id.
     */
    private void setMemberProfileImage(final MenuItem item, final String imageId) {
        final ImageRequest imageRequest = ImageRequest.fromUri(ImageUtil.getImageUrlFromId(imageId));
        final ImagePipeline imagePipeline = Fresco.getImagePipeline();
        final DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(imageRequest, null);

        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                if (bitmap != null) {
                    RoundedBitmapDrawable icon = new RoundedBitmapDrawable(getResources(), bitmap);
                    item.setIcon(icon);
                } else {
                    Timber.e(TAG, "onNewResultImpl: " + imageId);
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                Timber.e(TAG, "onFailureImpl: " + imageId);
            }
        }, UiThreadImmediateExecutorService.getInstance());

    }

    /**
     * Adds the edit menu for threads owned by the user that are not general discussions. Fast-chat
     * groups get the member item; with two or fewer users it first shows a default icon, which the
     * first member other than self then replaces with an avatar loaded asynchronously.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (this.threadId != null) {
            ThreadDB threadDB = Thread.findById(this.realm, this.threadId);
            Thread thread = new Thread(this.realm, threadDB);

            if (threadDB != null) {
                GroupDB groupDB = thread.getGroup().db;

                if (thread.isMine() && !thread.isGeneralDiscussionThread()) {
                    getMenuInflater().inflate(R.menu.thread_edit, menu);
                }

                if (GroupType.FAST_CHAT_GROUPS.contains(groupDB.getGroupType())) {
                    getMenuInflater().inflate(R.menu.thread_member, menu);
                    final MenuItem item = menu.findItem(R.id.show_team_member);

                    if (groupDB.getUserCount() <= 2) {
                        item.setIcon(R.drawable.ic_nav_me_active);
                        UserDB selfDB = Account.getAccount(realm).db.getUser();
                        for (UserDB userDB : groupDB.getUsers()) {
                            if (!selfDB.get_id().equals(userDB.get_id())) {
                                setMemberProfileImage(item, userDB.getAvatar());
                                break;
                            }
                        }
                    }
                }

            }

        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Searches the toolbar's children for the ActionMenuView and sets the overflow image on every
     * TintImageView inside it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Toolbar tool = (Toolbar) findViewById(R.id.toolbar);
        ActionMenuView actionMenuView;
        for (int i = 0; i < tool.getChildCount(); i++) {

            if (tool.getChildAt(i) instanceof ActionMenuView) {

                actionMenuView = (ActionMenuView) tool.getChildAt(i);

                for (int j = 0; j < actionMenuView.getChildCount(); j++) {

                    if (actionMenuView.getChildAt(j) instanceof TintImageView) {
                        ((TintImageView) actionMenuView.getChildAt(j)).setImageResource(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);

                    }

                }
            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Back closes an open sticker popup first and leaves the screen only on a later press.
     */
    @Override
    public void onBackPressed() {
        if (stickerPopup != null && stickerPopup.isShowing()) {
            showStickerPopup(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Taps on deleted messages are ignored. Images open the gallery viewer, commendations open
     * their detail dialog and log an analytics event, and videos open the video viewer unless
     * their sync state is 2 or 3.
     */
    public void didClickRow(int row) {
        MessageDB msgObj = (MessageDB) this.threadListView.getItemAtPosition(row);
        if (msgObj.isDeleted()) {
            return;
        }

        Message message = new Message(this.realm, msgObj);
        int type = message.getType();

        // For an image, the data of every picture message in the collection is gathered in list
        // order, and the viewer opens at the tapped one. Example: [text, pic A, text, pic B],
        // tapping B gives [A, B] and start index 1.
        if (type == Message.MESSAGE_TYPE_IMAGE) {
            String data = msgObj.getData();

            if (!TextUtils.isEmpty(data)) {
                int msgCount = collection.messageCount();
                ArrayList<String> imagesIds = new ArrayList<String>();
                // If the tapped message is not among the collected picture messages, the start
                // index stays at the message count.
                int currentIdx = msgCount;
                int idx = 0;
                for (int i = 0; i < msgCount; i++) {

                    MessageDB item = collection.messageForIndex(i);

                    if (Message.PICTURE.equals(item.getType())) {
                        imagesIds.add(item.getData());

                        if (msgObj.get_id().equals(item.get_id())) {
                            currentIdx = idx;
                        }
                        idx++;
                    }
                }

                Intent intent = new OpenImageViewerIntent(this).add(imagesIds)
                        .startAt(currentIdx);

                startActivity(intent);
            }

        } else if (type == Message.MESSAGE_TYPE_COMMENDATION) {
            CommendationDetailDialogFragment.startInstance(msgObj.getData(), getFragmentManager());

            Analytics.getInstance().sendEvent(getString(R.string.commendation_message_selected));

        } else if (type == Message.MESSAGE_TYPE_VIDEO) {

            int syncState = msgObj.getSyncState();
            if (syncState != 2 && syncState != 3) {

                String data = msgObj.getData();
                OpenVideoViewerIntent openVideoViewerIntent = new OpenVideoViewerIntent(ThreadActivity.this)
                        .setVideoKey(data);

                startActivity(openVideoViewerIntent);
            }
        }

    }

    /**
     * Opens the action dialog with whether the sender is self, the message type, sync state and
     * id, then stores the row that the action callbacks will read.
     */
    public void didLongClickRow(int row) {
        MessageDB msgObj = (MessageDB) this.threadListView.getItemAtPosition(row);

        if (msgObj.isDeleted()) {
            return;
        }

        Message message = new Message(this.realm, msgObj);

        User user = message.getUser();

        MessageActionDialogFragment.newInstance(this.getFragmentManager(), user.isSelf(),
                message.getType(), msgObj.getSyncState(), msgObj.get_id());
        recentlyLongClickedRow = row;

    }

    /**
     * Only the true case changes the UI, by rebuilding the options menu and hiding the compose
     * bar; false just records the flag.
     */
    protected void setAnnouncementDisplay(boolean isAnnouncement) {

        this.isAnnouncement = isAnnouncement;

        if (this.isAnnouncement) {
            invalidateOptionsMenu();
            composeView.setVisibility(View.GONE);
            return;
        }

    }

    /**
     * Callback from the controller in creation mode. The new id is stored before the collection is
     * set up because initializeThreadCollectionAndAdapter reads threadId. Title and current-thread
     * tracking change only on the next onResume.
     */
    public void threadCreated(String threadId) {
        this.threadId = threadId;
        initializeThreadCollectionAndAdapter();
    }

    /**
     * Sends the file as the multipart field "file" with a notification that clears itself on
     * success and plays no ringtone. The pending upload is marked uploading only after startUpload
     * returns; any exception is logged and the state is left unchanged.
     */
    public void uploadMultipart(
            final Context context,
            final String uploadID,
            final String filePathInput,
            final String fullyQualifiedPathServer) {

        try {
            new MultipartUploadRequest(context, uploadID, fullyQualifiedPathServer)
                    .addFileToUpload(filePathInput, "file") //Adding file
                    .setNotificationConfig(new UploadNotificationConfig()
                            .setTitle(getString(R.string.uploading))
                            .setAutoClearOnSuccess(true)
                            .setRingToneEnabled(false)
                    )
                    .startUpload(); //Starting the upload

            PendingUpload.setStateUploading(uploadID);

        } catch (Exception exc) {
            Log.e("AndroidUploadService", exc.getMessage(), exc);
        }
    }

    /**
     * Each video gets a random upload id. The aspect ratio comes from a mini thumbnail, for
     * example 320 by 180 gives about 1.78, and falls back to 1.0 when no thumbnail can be made.
     * The pending record and placeholder message are created before the upload starts.
     */
    public void startUploadVideo(String filePathVdo) {
        final String uploadId = UUID.randomUUID().toString();

        Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(filePathVdo, MediaStore.Video.Thumbnails.MINI_KIND);

        double ratio = 1.0d;
        if (videoThumbnail != null) {
            ratio = (double) videoThumbnail.getWidth() / (double) videoThumbnail.getHeight();
        }

        PendingUpload.createUploadMediaDB(uploadId, ratio, VIDEO, filePathVdo);
        prepareVideo(uploadId, ratio);
        uploadMultipart(this, uploadId, filePathVdo, urlUploadVideo);
    }

    public void startUploadPhoto(int requestCode, int resultCode, Intent data) {
        // Without result data or an orientation extra, the orientation defaults to normal.
        final int orientation = data == null ? ExifInterface.ORIENTATION_NORMAL : data.getIntExtra("orientation", ExifInterface.ORIENTATION_NORMAL);
        ImageService.onImageResult(requestCode, resultCode, data, new ImageService.FilePickerCallback() {
            @Override
            public void run() {


                Timber.d("log photo");
                // A non-null url means the image was uploaded, so the placeholder gets linked to
                // it through sendPicture.
                if (url != null) {
                    sendPicture(localPath, url);
                } else {
                    // The error dialog is shown only when stopped is not set; the placeholder is
                    // removed either way.
                    if (!stopped) {
                        getFragmentManager().beginTransaction()
                                .add(ErrorDialogFragment
                                                .newInstance(getString(R.string.cannot_upload_image_error))
                                        , "com.syvavia.eko.ERROR_DIALOG").commit();
                    }
                    String messageID = LocalMediaStore.getInstance().getIdForUri(localPath);

                    // The placeholder is found through LocalMediaStore; when no id is mapped to
                    // the uri, only an error is logged.
                    if (messageID != null) {
                        Realm mRealm = RealmLogger.getRealmInstance();
                        MessageDB messageDB = Message.findById(mRealm, messageID);

                        PendingUpload.setDeletePhotoById(messageDB.get_id());
                        threadViewController.removePreparedMessage(messageID);
                    } else {
                        Log.e(TAG, "TheShouldNeverHappenedCase", new Exception());
                    }
                }
            }
        }, new ImageService.ThumbnailCallback() {
            @Override
            public void run() {
                // Runs when the thumbnail is ready and adds the placeholder message with the
                // orientation read above.
                preparePicture(thumbnail, orientation);
            }
        }, this, null);
    }
}
