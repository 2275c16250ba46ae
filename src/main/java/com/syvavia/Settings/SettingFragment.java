/*
 * Builds the signed-in user's settings and profile screen. It wires clicks to dialogs and
 * activities, and fills the views from the user's Realm record in setData. The Realm and user
 * record come from the host activity in onActivityCreated, which runs after onCreateView; onStart
 * and onResume then read them. Edits from the sticker, status, job-title and profile-field dialogs
 * go to the server through AccountManager or the stream RPC, and each completion calls setData
 * again on the UI thread. Picked images return through onActivityResult, which shows a local
 * thumbnail first and then the uploaded URL. The stopped flag (set in onStop, cleared in onStart)
 * gates late callbacks, and a Realm listener, attached from onResume to onPause, keeps the
 * clear-unreads button current.
 */
package com.syvavia.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvavia.App.AccountManager;
import com.syvavia.App.Analytics;
import com.syvavia.App.AppManager;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.SimpleEditDialogFragment;
import com.syvavia.Commendation.RecentCommendationsDialogFragment;
import com.syvavia.Commendation.UserCommendationsActivity;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Home.RealmProvider;
import com.syvavia.Login.TutorialActivity;
import com.syvavia.Models.Account;
import com.syvavia.Models.Commendation;
import com.syvavia.Models.NetworkDB;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Models.User;
import com.syvavia.Models.UserDB;
import com.syvavia.Models.UserProfileFieldDB;
import com.syvavia.Sticker.StickerKeyboardDialogFragment;
import com.syvavia.Sticker.StickerManager;
import com.syvavia.Stream.JSONStream;
import com.syvavia.Thread.ThreadActivity;
import com.syvavia.UserProfile.DynamicProfileViewFactory;
import com.syvavia.crypto.PinLock;
import com.syvavia.eko.Fragments.CameraGalleryDialogFragment;
import com.syvavia.eko.Fragments.ConfirmDialogFragment;
import com.syvavia.eko.Fragments.ErrorDialogFragment;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CallbackWithError;
import com.syvavia.eko.Utils.ColorFilters;
import com.syvavia.eko.Utils.DefaultPlaceholder;
import com.syvavia.eko.Utils.FrescoUtils;
import com.syvavia.eko.Utils.GlideUtil;
import com.syvavia.eko.Utils.ImageService;
import com.syvavia.eko.Utils.ImageUtil;
import com.syvavia.eko.Utils.Utilities;
import com.syvavia.eko.Utils.WindowSize;
import com.syvavia.eko.Views.ProfileDataView;
import com.syvavia.eko.intent.PinLockSettingIntent;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.HashMap;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements the job-title, sticker, status and home-tab callback interfaces, so those dialogs and
 * the tab host call straight back into this fragment with their results.
 */
public class SettingFragment extends Fragment implements ChangeJobTitleDialogFragment.ChangeJobTitleClickedListener, StickerKeyboardDialogFragment.StickerSelected, StatusDialogFragment.StatusChangedListener, HomeActivity.OnTabReselectListener, HomeActivity.OnTabSelectedListener {
    /**
     * Sent to Analytics from both onStart and onTabSelect, so the screen is reported when the
     * fragment starts and again each time its tab is chosen.
     */
    private static final String SCREEN_LABEL = "Settings";
    /**
     * These three commendation views are only bound when commendations are enabled; otherwise they
     * stay null, which is why onActivityCreated and setData null-check them.
     */
    private TextView commendationStatus;
    private ImageView thumbsUp;
    private ProgressBar commendationStatusProgressBar;

    private LinearLayout dynamicViewContainer;
    private Realm mRealm;
    /**
     * The signed-in user's Realm record, set in onActivityCreated; setData, the click handlers and
     * onResume all read it.
     */
    private UserDB mMe;
    private SimpleDraweeView stickerMood;
    private ProgressBar stickerProgressBar;
    private View emailContainer;

    private TextView email;
    private TextView headerFullName;
    private ImageView coverPhoto;
    private ScrollView scrollView;
    /**
     * True between onStop and the next onStart; async server callbacks check it before committing
     * an error dialog transaction or re-running setData.
     */
    private boolean stopped;

    private ImageView avatarCameraIcon;
    private ProgressBar avatarSavingIndicator;
    private ImageView coverPhotoCameraIcon;
    private ProgressBar coverPhotoSavingIndicator;
    /**
     * Each proxy flag is true while a local thumbnail of a picked image is on screen; setData then
     * skips loading the stored server image so the thumbnail stays until the upload callback
     * clears the flag.
     */
    private boolean showingAvatarProxy;
    private boolean showingCoverPhotoProxy;
    private SimpleDraweeView avatar;
    private View titleContainer;
    private TextView status;
    private TextView title;
    private ProgressBar statusProgressBar;
    private ProgressBar titleProgressBar;
    private TextView clearUnreadsTextView;
    private SwitchCompat mPinLockSwitch;

    private static final String TAG = "SETTING_FRAGMENT";

    /**
     * Kept in a field so the same instance that onResume adds can be removed in onPause; it
     * forwards each Realm change to onRealmChange.
     */
    private final RealmChangeListener realmChangeListener = new RealmChangeListener() {
        @Override
        public void onChange() {
            SettingFragment.this.onRealmChange();
        }
    };

    /**
     * Empty public constructor, which the Android framework needs to recreate the fragment after a
     * configuration change or process restart.
     */
    public SettingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setting, container, false);

        scrollView = (ScrollView) v.findViewById(R.id.scrollView);
        headerFullName = (TextView) v.findViewById(R.id.headerFullName);

        coverPhoto = (ImageView) v.findViewById(R.id.coverPhoto);
        // Sets the cover height from WindowSize before the first layout pass, so the image area
        // has its computed size rather than the layout's.
        coverPhoto.getLayoutParams().height = WindowSize.getCoverPhotoHeight(getActivity());
        coverPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCoverPhotoEdit();
            }
        });

        coverPhotoCameraIcon = (ImageView) v.findViewById(R.id.coverPhotoEdit);
        coverPhotoCameraIcon.setColorFilter(ColorFilters.AccentColor());
        coverPhotoCameraIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCoverPhotoEdit();
            }
        });

        coverPhotoSavingIndicator = (ProgressBar) v.findViewById(R.id.coverPhotoProgressBar);

        avatar = (SimpleDraweeView) v.findViewById(R.id.avatar);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAvatarEdit();
            }
        });

        avatarCameraIcon = (ImageView) v.findViewById(R.id.avatarEdit);
        avatarCameraIcon.setColorFilter(ColorFilters.AccentColor());
        avatarCameraIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAvatarEdit();
            }
        });

        avatarSavingIndicator = (ProgressBar) v.findViewById(R.id.avatarProgressBar);

        View stickerMoodContainer = v.findViewById(R.id.stickerMoodContainer);
        stickerMoodContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores clicks once the view is gone; the fragment view's width is passed on so
                // the sticker keyboard can size itself to it.
                if (getView() == null) return;

                StickerKeyboardDialogFragment frag = new StickerKeyboardDialogFragment();
                frag.setDelegate(SettingFragment.this);
                Bundle args = new Bundle();
                args.putInt(StickerKeyboardDialogFragment.BUNDLE_EXTRA_STICKER_KB_WIDTH, getView().getWidth());
                frag.setArguments(args);
                frag.show(getFragmentManager(), StickerKeyboardDialogFragment.FRAG_TAG);
            }
        });

        stickerMood = (SimpleDraweeView) v.findViewById(R.id.stickerMood);
        stickerProgressBar = (ProgressBar) v.findViewById(R.id.stickerProgressBar);

        View statusContainer = v.findViewById(R.id.statusContainer);
        statusContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getView() == null) return;

                StatusDialogFragment frag = new StatusDialogFragment();
                frag.setDelegate(SettingFragment.this);
                Bundle args = new Bundle();
                // An empty status falls back to the default text formatted with the app name, the
                // same fallback setData shows, so the dialog opens with the text the user sees.
                args.putString(StatusDialogFragment.BUNDLE_EXTRA_CURRENT_STATUS, TextUtils.isEmpty(mMe.getStatus()) ? getString(R.string.default_status, getString(R.string.app_name)) : mMe.getStatus());
                frag.setArguments(args);
                frag.show(getFragmentManager(), StatusDialogFragment.FRAG_TAG);
            }
        });
        status = (TextView) v.findViewById(R.id.status);
        statusProgressBar = (ProgressBar) v.findViewById(R.id.statusProgressBar);

        // Commendation rows are shown and wired only when the network enables them; when it does
        // not, thumbsUp and the status views remain null.
        if (CustomNetworkValues.commendationsEnabled()) {
            v.findViewById(R.id.commendDivider).setVisibility(View.VISIBLE);
            View viewCommendation = v.findViewById(R.id.viewCommendation);
            viewCommendation.setVisibility(View.VISIBLE);
            viewCommendation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), UserCommendationsActivity.class);
                    intent.putExtra("com.syvavia.eko.USER_ID", mMe.get_id());
                    startActivity(intent);
                    Analytics.getInstance().sendEvent(getString(R.string.own_commendation_viewed));
                }
            });
            thumbsUp = (ImageView) v.findViewById(R.id.thumbsup);
            commendationStatus = (TextView) v.findViewById(R.id.commendationStatus);
            commendationStatusProgressBar = (ProgressBar) v.findViewById(R.id.commendationStatusProgressBar);
        }

        titleContainer = v.findViewById(R.id.titleContainer);
        titleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The current position goes in as the dialog's starting text; the edited value comes
            // back through changeJobTitle.
            if (getView() == null) return;

            ChangeJobTitleDialogFragment changeJobTitleDialogFragment = new ChangeJobTitleDialogFragment();
            Bundle args = new Bundle();
            args.putString(ChangeJobTitleDialogFragment.BUNDLE_EXTRA_JOB_TITLE, mMe.getPosition());
            changeJobTitleDialogFragment.setArguments(args);
            changeJobTitleDialogFragment.setDelegate(SettingFragment.this);
            changeJobTitleDialogFragment.show(getActivity().getFragmentManager(), "changeJobTitle");
            }
        });
        title = (TextView) v.findViewById(R.id.title);
        titleProgressBar = (ProgressBar) v.findViewById(R.id.titleProgressBar);

        emailContainer = v.findViewById(R.id.emailContainer);
        emailContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangeEmailDialog();
            }
        });
        email = (TextView) v.findViewById(R.id.email);

        dynamicViewContainer = (LinearLayout) v.findViewById(R.id.dynamicViewContainer);

        TextView myAccount = (TextView) v.findViewById(R.id.myAccount);
        myAccount.setTextColor(CustomNetworkValues.AccentColor());
        // The account button is shown or removed entirely according to the network setting.
        myAccount.setVisibility(CustomNetworkValues.showUpdateAccountButton() ? View.VISIBLE : View.GONE);
        myAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AccountActivity.class);
                startActivity(intent);
            }
        });

        // Only colored here; the switch's checked state and listener are set in onResume from the
        // stored PIN.
        mPinLockSwitch = (SwitchCompat) v.findViewById(R.id.pin_lock_switch);
        mPinLockSwitch.setTextColor(CustomNetworkValues.AccentColor());

        TextView contactSupport = (TextView) v.findViewById(R.id.contactSupport);
        contactSupport.setTextColor(CustomNetworkValues.AccentColor());
        contactSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateHelpThread();
            }
        });

        clearUnreadsTextView = (TextView) v.findViewById(R.id.clearUnreads);
        clearUnreadsTextView.setTextColor(CustomNetworkValues.AccentColor());
        clearUnreadsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearNotifications();
            }
        });

        TextView restartTutorial = (TextView) v.findViewById(R.id.restartTutorial);
        restartTutorial.setTextColor(CustomNetworkValues.AccentColor());
        restartTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TutorialActivity.class);
                startActivity(intent);
            }
        });

        TextView version = (TextView) v.findViewById(R.id.version);
        String versionString = "7.1.0 - 1455104242";
        version.setText(String.format(getString(R.string.version), versionString));

        TextView logout = (TextView) v.findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        // Both pickers start idle: progress spinners hidden and camera icons visible.
        setAvatarSavingState(false);
        setCoverPhotoSavingState(false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The Realm and user are loaded only if the host activity provides a Realm; otherwise mMe
        // stays null and setData does nothing.
        if (getActivity() instanceof RealmProvider) {
            mRealm = ((RealmProvider) getActivity()).getRealm();
            mMe = Account.getAccount(mRealm).db.getUser();
            // A user level above 0 swaps in the yellow thumbs-up; at level 0 the layout's image is
            // kept.
            if (CustomNetworkValues.commendationsEnabled() && thumbsUp != null && mMe.getLevel() > 0) {
                thumbsUp.setImageResource(R.drawable.ic_thumbsup_yellow_45dp);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared before setData so that callbacks started during this visible period are allowed
        // to update the screen.
        stopped = false;
        Analytics.getInstance().sendScreen(SCREEN_LABEL);
        setData();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utilities.hideKeyboard(getView());

        // Get, update and set new data from server
        User.queryForUpdate(mMe.get_id(), new CallbackWithError() {
            @Override
            public void run(boolean success, String error) {
                if (success && !stopped) setData();
            }
        });


        // The PIN state is read from the key store on every resume: any non-empty stored value
        // counts as enabled.
        String encryptedPinLock = PinLock.keyStore(getActivity()).get();

        final boolean pinLockEnabled = !TextUtils.isEmpty(encryptedPinLock);
        // The switch is set before this resume's listener is attached. The listener compares each
        // toggle against the state read here, and only a toggle away from it opens the PIN setting
        // screen. For example, with a PIN stored (true), switching off gives isChecked false,
        // which differs from true, so the intent starts; switching back on matches and does
        // nothing.
        mPinLockSwitch.setChecked(pinLockEnabled);
        mPinLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Timber.e("onCheckedChanged: stored: %s, isChecked %s", pinLockEnabled , isChecked);
                if (pinLockEnabled != isChecked) {
                    PinLockSettingIntent intent = new PinLockSettingIntent(getActivity());
                    startActivity(intent);
                }
            }
        });


        // Registered here and removed in onPause; the direct onChange call updates the
        // clear-unreads button at once instead of waiting for the first Realm change.
        mRealm.addChangeListener(realmChangeListener);
        realmChangeListener.onChange();
    }

    protected void onRealmChange() {
        checkUnreadCount();
    }

    /**
     * Sums the unread counts of every thread with a count above 0. For example, threads with 2, 0
     * and 5 unread give a query of two threads and a total of 7, so the button is enabled and
     * accent-colored; with no such threads the total is 0 and the button is disabled and greyed.
     */
    private void checkUnreadCount() {
        boolean hasUnread = false;
        RealmResults<ThreadDB> threads = mRealm.where(ThreadDB.class).greaterThan("unreadCount", 0).findAll();
        int unreadCount = 0;
        for (ThreadDB threadDB : threads) {
            int unread = threadDB.getUnreadCount();
            Timber.i("Thread %s has %s unread", threadDB.getName(), unread);
            unreadCount += unread;
        }

        hasUnread = unreadCount > 0;
        Timber.i("Unread count: " + unreadCount);

        clearUnreadsTextView.setEnabled(hasUnread);
        clearUnreadsTextView.setTextColor(hasUnread ? CustomNetworkValues.AccentColor() : getResources().getColor(R.color.EkoSettingGrey));
    }

    @Override
    public void onPause() {
        super.onPause();
        mRealm.removeChangeListener(realmChangeListener);

    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // A cancelled or failed pick resets both saving states, whichever picker started it, and
        // nothing else is done.
        if (resultCode != Activity.RESULT_OK) {
            setAvatarSavingState(false);
            setCoverPhotoSavingState(false);
            return;
        }
        // Request codes 4 and 5 take the avatar path with a square crop; 7 and 8 take the cover
        // path with the cover aspect ratio. Any other code is ignored.
        if (requestCode == 4 || requestCode == 5) {
            setAvatarSavingState(true);
            ImageService.onImageResult(requestCode, resultCode, imageReturnedIntent, new ImageService.FilePickerCallback() {
                @Override
                public void run() {
                    // Returns early if the fragment is no longer visible, so no views are touched
                    // after it leaves the screen.
                    if (!isVisible()) return;
                    setAvatarSavingState(false);
                    // Clearing the proxy flag lets later setData calls load the stored avatar
                    // again.
                    showingAvatarProxy = false;
                    // The server is updated and the final image shown only when an upload URL was
                    // produced.
                    if (url != null) {
                        HashMap<String, String> params = new HashMap<String, String>() {{
                            put("avatar", url);
                        }};

                        int px = getResources().getDimensionPixelSize(R.dimen.user_profile_avatar_max_width_height);

                        // The controller is built with the local path and with the remote URL
                        // resized to the avatar's maximum pixel size.
                        avatar.setController(FrescoUtils.draweeControllerBuilderForLocalAndNetworkRequests(localPath,avatar)
                                        .setUri(FrescoUtils.appendResizeUrl(url, px))
                                        .build());


                        // Saves the new avatar URL on the user. A failure shows an upload error
                        // dialog, unless the fragment has stopped by then.
                        AccountManager.getInstance().updateUserWithJSON(params, new CallbackWithError() {
                            @Override
                            public void run(boolean success, String error) {
                                if (!success && !stopped) //noinspection ConstantConditions
                                    getFragmentManager().beginTransaction().add(ErrorDialogFragment.newInstance(getString(R.string.cannot_upload_image_error)), "com.syvavia.eko.ERROR_DIALOG").commit();
                            }
                        });
                    }
                }
            }, new ImageService.ThumbnailCallback() {
                @Override
                public void run() {
                    // Shows the local thumbnail right away and sets the proxy flag so a setData
                    // run during the upload does not overwrite it.
                    avatar.setController(FrescoUtils.draweeControllerForLocalReq(thumbnail,avatar));
                    showingAvatarProxy = true;
                }
            }, getActivity(), this, ImageService.AspectRatio.asSquare());
        } else if (requestCode == 7 || requestCode == 8) {
            setCoverPhotoSavingState(true);
            ImageService.onImageResult(requestCode, resultCode, imageReturnedIntent, new ImageService.FilePickerCallback() {
                @Override
                public void run() {
                    if (!isVisible()) return;
                    setCoverPhotoSavingState(false);
                    showingCoverPhotoProxy = false;
                    if (url != null) {
                        HashMap<String, String> params = new HashMap<String, String>() {{
                            put("coverPhoto", url);
                        }};
                        // The cover photo is drawn straight from the upload URL with a center
                        // crop, then saved on the user like the avatar.
                        GlideUtil.load(SettingFragment.this, String.valueOf(url)).centerCrop().into(coverPhoto);
                        AccountManager.getInstance().updateUserWithJSON(params, new CallbackWithError() {
                            @Override
                            public void run(boolean success, String error) {
                                if (!success && !stopped) //noinspection ConstantConditions
                                    getFragmentManager().beginTransaction().add(ErrorDialogFragment.newInstance(getString(R.string.cannot_upload_image_error)), "com.syvavia.eko.ERROR_DIALOG").commit();
                            }
                        });
                    }
                }
            }, new ImageService.ThumbnailCallback() {
                @Override
                public void run() {
                    // Shows the local cover thumbnail and sets the proxy flag, as the avatar
                    // thumbnail callback does.
                    GlideUtil.load(SettingFragment.this, String.valueOf(thumbnail)).centerCrop().into(coverPhoto);
                    showingCoverPhotoProxy = true;
                }
            }, getActivity(), this, ImageService.AspectRatio.asCoverPhoto());
        }
    }

    private void setData() {
        // Does nothing until mMe is set. Each call reapplies every field, so it can run any number
        // of times, from onStart, onResume's refresh or any dialog result.
        if (mMe != null) {
            User user = new User(mRealm, mMe);

            headerFullName.setText(user.fullName());

            // A visible progress bar means a commendation-status fetch is already running, so
            // repeated setData calls do not start overlapping fetches; the callback hides the bar
            // and shows the text.
            if (CustomNetworkValues.commendationsEnabled() && commendationStatus != null && commendationStatusProgressBar.getVisibility() == View.GONE) {
                commendationStatus.setVisibility(View.GONE);
                commendationStatusProgressBar.setVisibility(View.VISIBLE);
                user.getCommendationStatus(new User.CallbackWithString() {
                    @Override
                    public void run(String text) {
                        commendationStatusProgressBar.setVisibility(View.GONE);
                        commendationStatus.setText(text);
                        commendationStatus.setVisibility(View.VISIBLE);
                    }
                });
            }

            email.setText(mMe.getEmail());

            title.setText(mMe.getPosition());
            // The visibility of the title and email rows is reapplied from the network settings on
            // every call.
            titleContainer.setVisibility(CustomNetworkValues.showUserJobTitleInSettingPage() ? View.VISIBLE : View.GONE);
            emailContainer.setVisibility(CustomNetworkValues.showUserEmailInSettingPage() ? View.VISIBLE : View.GONE);

            if (TextUtils.isEmpty(mMe.getStatus())) {
                status.setText(getString(R.string.default_status, getString(R.string.app_name)));
            } else {
                status.setText(mMe.getStatus());
            }
            // The stored avatar and cover are loaded only while no local thumbnail is being shown
            // for a pending upload.
            if (!showingAvatarProxy) {
                int px = getResources().getDimensionPixelSize(R.dimen.user_profile_avatar_max_width_height);
                avatar.setImageURI(FrescoUtils.appendResizeUrl(mMe.getAvatar(), px));
            }
            if (!showingCoverPhotoProxy) {
                GlideUtil.load(this, ImageUtil.getImageUrlFromId(mMe.getCoverPhoto())).placeholder(DefaultPlaceholder.getCoverPhoto(getResources())).centerCrop().into(coverPhoto);
            }

            // An empty mood sticker is replaced with the default inside setMoodSticker.
            setMoodSticker(mMe.getMood_sticker());

            // The dynamic profile rows are rebuilt from scratch on every setData.
            addDynamicProfileViews();
        }
    }

    private void addDynamicProfileViews() {
        // Nothing is built when there is no network record or it has no profile fields.
        NetworkDB network = Account.getAccount(mRealm).db.getNetwork();
        if (network == null || network.getUserProfileFields() == null) {
            return;
        }

        UserDB userDB = User.findById(mRealm, mMe.get_id());

        // The user's extra data is parsed as JSON. If parsing fails, an empty object is used, so
        // every field then shows an empty value instead of the screen failing.
        String userExtra = userDB.getExtraData();
        JSONObject json;
        try {
            json = new JSONObject(userExtra);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            json = new JSONObject();
        }
        // Cleared first so repeated calls do not duplicate rows; each field then adds one data
        // view followed by one divider.
        dynamicViewContainer.removeAllViews();
        for (UserProfileFieldDB field : network.getUserProfileFields()) {
            final String key = field.getName();
            final String type = field.getType();
            final String id = field.get_id();
            // Values are looked up by field id, not by display name; optString returns an empty
            // string for a missing key.
            final String value = json.optString(field.get_id());

            ProfileDataView v = DynamicProfileViewFactory.getInstance().createViewWithFieldAndData(getActivity(), key, type, false, false, value);
            // Inflated with no parent, so the divider gets default layout params when it is added
            // to the container.
            ImageView divider = (ImageView) LayoutInflater.from(getActivity()).inflate(R.layout.divider_settings, null);
            divider.setMaxHeight(1);
            dynamicViewContainer.addView(v);
            dynamicViewContainer.addView(divider);
            // The view is drawn only after it and its divider have been added to the container.
            v.draw();

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The edit dialog is prefilled with the value captured when the row was built,
                    // and titled with the field name. Save sends the field id and the entered
                    // text, then dismisses. The field id is also the dialog's fragment tag.
                    SimpleEditDialogFragment edit = new SimpleEditDialogFragment() {
                        @Override
                        protected void onBuildDialog(@Nullable Bundle savedState, AlertDialog.Builder builder, LayoutInflater inflater) {
                            super.onBuildDialog(savedState, builder, inflater);
                            setDialogText(value);
                        }

                        @Override
                        protected CharSequence getTitle() {
                            return key;
                        }

                        @Override
                        protected CharSequence getPositiveText() {
                            return getString(R.string.save);
                        }

                        @Override
                        protected void onPositiveButtonClick() {
                            updateDynamicProfileField(id, String.valueOf(getDialogText()));
                            dismiss();
                        }
                    };
                    edit.show(getActivity().getFragmentManager(), id);
                }
            });
        }
    }

    private void updateDynamicProfileField(String id, final String newValue) {
        // Parameter order matters to the RPC: the field id first, then the new value.
        final String params[] = new String[]{id, newValue};

        AppManager.getInstance().stream.
                rpcWithParametersAndStandardCallback("user.updateProfileField", params, new JSONStream.StandardRpcCallback() {
                    @Override
                    public void error(String error) {
                        // Server errors are shown in an error dialog unless the fragment has
                        // stopped.
                        if (!stopped) getFragmentManager().beginTransaction().add(ErrorDialogFragment.newInstance(error), "com.syvavia.eko.ERROR_DIALOG").commit();

                    }

                    @Override
                    public void result(Object result) {
                        // The RPC result itself is not read; the user is queried again, and on
                        // success the screen is redrawn on the UI thread.
                        User.queryForUpdate(mMe.get_id(), new CallbackWithError() {
                            @Override
                            public void run(boolean success, String error) {
                                if (success) {
                                    Utilities.runOnUIThread(getActivity(), new Runnable() {
                                        @Override
                                        public void run() {
                                            setData();
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
    }

    private void setMoodSticker(String moodSticker) {
        // An empty or null mood falls back to the default sticker path.
        if (TextUtils.isEmpty(moodSticker)) {
            moodSticker = getString(R.string.default_mood);
        }

        // The height is the profile sticker dimension, and the width is that same dimension times
        // the sticker's ratio. For example, a 100 px dimension with a ratio of 1.5 gives a box 150
        // wide and 100 high.
        double ratio = StickerManager.getInstance().getStickerDataForPath(moodSticker).ratio;
        double height = getActivity().getResources().getDimensionPixelSize(R.dimen.sticker_in_profile_width_height);
        double width = getActivity().getResources().getDimensionPixelSize(R.dimen.sticker_in_profile_width_height);
        width *= ratio;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stickerMood.getLayoutParams();
        layoutParams.height = (int) height;
        layoutParams.width = (int) width;
        stickerMood.setLayoutParams(layoutParams);

        DraweeController controller = FrescoUtils.draweeControllerForStickerPath(moodSticker, stickerMood);
        stickerMood.setController(controller);
    }

    @Override
    public void changeMoodSticker(final String newMood) {
        // The spinner shows while the new sticker is saved. On completion, successful or not, it
        // is hidden and setData runs on the UI thread; an error dialog appears only on failure
        // while the fragment is not stopped.
        stickerProgressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<String, String>() {{
            put("mood_sticker", newMood);
        }};

        AccountManager.getInstance().updateUserWithJSON(params, new CallbackWithError() {

            @Override
            public void run(boolean success, String error) {
                if (!success && !stopped) getFragmentManager().beginTransaction().add(ErrorDialogFragment.newInstance(error), "com.syvavia.eko.ERROR_DIALOG").commit();

                Utilities.runOnUIThread(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        stickerProgressBar.setVisibility(View.GONE);
                        setData();
                    }
                });

            }
        });
    }

    // The returned value from the status dialog
    @Override
    public void changeStatus(final String userProvidedStatus) {
        // Follows the sticker flow with the "status" key. The status spinner is hidden and the
        // screen redrawn whether or not the update succeeded.
        statusProgressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<String, String>() {{
            put("status", userProvidedStatus);
        }};

        AccountManager.getInstance().updateUserWithJSON(params, new CallbackWithError() {
            @Override
            public void run(boolean success, String error) {
                if (!success && !stopped) getFragmentManager().beginTransaction().add(ErrorDialogFragment.newInstance(error), "com.syvavia.eko.ERROR_DIALOG").commit();

                Utilities.runOnUIThread(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        statusProgressBar.setVisibility(View.GONE);
                        setData();
                    }
                });
            }
        });
    }

    // The returned value from the change title dialog
    @Override
    public void changeJobTitle(final String userProvidedJobTitle) {
        // Saves the value under the "position" key, the same field setData shows as the title; the
        // spinner is cleared on either outcome.
        titleProgressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<String, String>() {{
            put("position", userProvidedJobTitle);
        }};

        AccountManager.getInstance().updateUserWithJSON(params, new CallbackWithError() {

            @Override
            public void run(boolean success, String error) {
                if (!success && !stopped) getFragmentManager().beginTransaction().add(ErrorDialogFragment.newInstance(error), "com.syvavia.eko.ERROR_DIALOG").commit();

                Utilities.runOnUIThread(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        titleProgressBar.setVisibility(View.GONE);
                        setData();
                    }
                });
            }
        });
    }

    private void showChangeEmailDialog() {
        // The email cannot be edited here: tapping the row only shows the cant_change_email
        // message, and nothing at all while stopped.
        if (!stopped) getFragmentManager().beginTransaction().add(ErrorDialogFragment.newInstance(getString(R.string.cant_change_email)), "com.syvavia.eko.ERROR_DIALOG").commit();
    }

    private void clickAvatarEdit() {
        // Opens the camera/gallery chooser with this fragment and code 3; the avatar branch of
        // onActivityResult handles request codes 4 and 5.
        CameraGalleryDialogFragment cameraGalleryDialogFragment = CameraGalleryDialogFragment.newInstance(null, this, 3);
        cameraGalleryDialogFragment.show(getFragmentManager(), CameraGalleryDialogFragment.FRAG_TAG);
    }

    private void setAvatarSavingState(boolean saving) {
        // INVISIBLE rather than GONE keeps each view's space, so swapping the spinner and camera
        // icon does not shift the layout.
        avatarSavingIndicator.setVisibility(saving ? View.VISIBLE : View.INVISIBLE);
        avatarCameraIcon.setVisibility(!saving ? View.VISIBLE : View.INVISIBLE);
    }

    private void clickCoverPhotoEdit() {
        // Same chooser with code 6; the cover branch of onActivityResult handles request codes 7
        // and 8.
        CameraGalleryDialogFragment cameraGalleryDialogFragment = CameraGalleryDialogFragment.newInstance(null, this, 6);
        cameraGalleryDialogFragment.show(getFragmentManager(), CameraGalleryDialogFragment.FRAG_TAG);
    }

    private void setCoverPhotoSavingState(boolean saving) {
        coverPhotoSavingIndicator.setVisibility(saving ? View.VISIBLE : View.INVISIBLE);
        coverPhotoCameraIcon.setVisibility(!saving ? View.VISIBLE : View.INVISIBLE);
    }

    private void clearNotifications() {
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(new ConfirmDialogFragment.ConfirmDialogCallback() {
            @Override
            public void run() {
                // All threads are marked read only when the user confirms; dismissing changes
                // nothing.
                if (doConfirm) {
                    AccountManager.getInstance().markAllAsRead();
                }
            }
        }, getString(R.string.clear_unreads_dialog_title));
        dialog.show(getFragmentManager(), ConfirmDialogFragment.FRAG_TAG);
    }

    private void navigateHelpThread() {
        // Opens the support group thread, whose id comes from AppManager.
        String threadId = AppManager.getInstance().getSupportGroupThreadId(mRealm);
        Intent intent = new Intent(getActivity(), ThreadActivity.class);
        intent.putExtra("com.syvavia.eko.THREAD_ID", threadId);
        startActivity(intent);
    }

    private void logout() {
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(new ConfirmDialogFragment.ConfirmDialogCallback() {
            @Override
            public void run() {
                if (doConfirm) {
                    // Logout runs only on confirmation, with the host activity passed to
                    // AccountManager.
                    AccountManager.getInstance().logout(getActivity());
                }
            }
        }, getString(R.string.logout_dialog_title), getString(R.string.logout));
        dialog.show(getFragmentManager(), ConfirmDialogFragment.FRAG_TAG);
    }

    @Override
    public boolean onTabReselect() {
        // Reselecting the tab scrolls the settings back to the top.
        scrollView.smoothScrollTo(0, 0);
        return false;
    }

    @Override
    public void onTabSelect() {
        Analytics.getInstance().sendScreen(SCREEN_LABEL);
        // Choosing the tab reports the screen view; if there are unread commendations, the
        // recent-commendations dialog is shown.
        if (CustomNetworkValues.commendationsEnabled() && Commendation.unreads(mRealm).size() > 0) {
            RecentCommendationsDialogFragment.showInstance(getFragmentManager());
        }
    }
}
