/*
 * Shows a user's profile screen. onCreate finds and styles the views, choosing the commend button
 * and commendation row by CustomNetworkValues.commendationsEnabled(), opens the Realm and calls
 * setData. setData reads the UserDB for the id extra from that Realm and fills cover, avatar,
 * name, last seen, mood sticker, status, title, email and commendation status;
 * addDynamicProfileViews then appends one view and divider per network profile field. The realm
 * field serves every lookup and is closed in onDestroy, so the asynchronous callbacks from onStart
 * and favoriteClick check isClosed before using it. Message and favorite clicks hand off to
 * GroupViewController and ContactsManager.
 */
package com.syvavia.UserProfile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.syvavia.App.Analytics;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.RealmLogger;
import com.syvavia.Commendation.CommendationActivity;
import com.syvavia.Commendation.UserCommendationsActivity;
import com.syvavia.Group.GroupViewController;
import com.syvavia.Models.Account;
import com.syvavia.Models.GroupType;
import com.syvavia.Models.NetworkDB;
import com.syvavia.Models.StickerMetaData;
import com.syvavia.Models.User;
import com.syvavia.Models.UserDB;
import com.syvavia.Models.UserProfileFieldDB;
import com.syvavia.People.ContactsManager;
import com.syvavia.Sticker.StickerManager;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.Fragments.ErrorDialogFragment;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CallbackWithError;
import com.syvavia.eko.Utils.ColorFilters;
import com.syvavia.eko.Utils.CustomNetworkAssetCreator;
import com.syvavia.eko.Utils.DateFormatter;
import com.syvavia.eko.Utils.Font;
import com.syvavia.eko.Utils.FrescoUtils;
import com.syvavia.eko.Utils.Utilities;
import com.syvavia.eko.Utils.WindowSize;
import com.syvavia.eko.Views.ProfileDataView;
import com.syvavia.eko.intent.OpenImageViewerIntent;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one user's profile, looked up by the id passed under the "com.syvavia.eko.USER_ID" extra,
 * and reloads it from the server on every start.
 */
public class UserProfileActivity extends BaseActivity {
    private final static String TAG = "USER_PROFILE_FRAGMENT";
    private static final String SCREEN_LABEL = "User Profile";

    private SimpleDraweeView coverPhoto;
    private SimpleDraweeView avatar;

    private TextView name;
    private TextView lastSeen;
    private TextView status;
    private TextView title;
    private TextView email;
    private TextView mCommendButton;
    private TextView mMessageButton;
    private SimpleDraweeView stickerMood;
    /**
     * Stands in for the favorite icon while a contact toggle runs. setData hides it only on other
     * users' profiles.
     */
    private View progressBarContainer;

    private ImageView favoriteIcon;
    private ImageView clockIcon;
    private View favoriteIconContainer;
    private View foldDivider;

    private View buttonContainer;

    private LinearLayout dynamicViewContainer;

    /**
     * Opened in onCreate through RealmLogger and closed in onDestroy. Every UserDB lookup in this
     * class goes through it, so code running after an asynchronous callback must check isClosed
     * first.
     */
    private Realm realm;

    private Toolbar toolbar;
    /**
     * Made visible by setData only for another user whose record is not verified; nothing here
     * hides it again.
     */
    private TextView invitedMessage;
    private ImageView thumbsup;
    /**
     * Assigned only in onCreate's commendations-enabled branch and otherwise stays null, which
     * setData checks before using it.
     */
    private TextView commendationStatus;
    private ProgressBar commendationStatusProgressBar;

    /**
     * Filled by ButterKnife.bind in onCreate. It is package-visible rather than private so the
     * binder can assign it directly.
     */
    @Bind(R.id.titleContainer)
    View titleContainer;

    @Bind(R.id.emailContainer)
    View emailContainer;

    /**
     * Puts the id under the same extra key that setData, addDynamicProfileViews, onStart and the
     * click handlers read back with getIntent().
     */
    public static void startInstance(Activity activity, String userId) {
        Intent intent = new Intent(activity, UserProfileActivity.class);
        intent.putExtra("com.syvavia.eko.USER_ID", userId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        // Must come after setContentView, because the binder looks the two views up in that layout
        // and onCreate sets their visibility further down.
        ButterKnife.bind(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Gives the toolbar a transparent background and a blank title. The back arrow set here is
        // set again in every onResume.
        toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);

        invitedMessage = (TextView) findViewById(R.id.invitedMessage);
        coverPhoto = (SimpleDraweeView) findViewById(R.id.coverPhoto);
        // The gradient drawable goes on as a Fresco overlay, so it is drawn above whatever cover
        // image loads.
        GenericDraweeHierarchyBuilder builder = FrescoUtils.hierarchyBuilderForCoverPhoto(getResources())
                .setOverlay(getResources().getDrawable(R.drawable.gradient_cover_photo_profile));
        coverPhoto.setHierarchy(builder.build());
        // Uses the same WindowSize height that setData passes to the resize URL, so the view and
        // the requested image match.
        coverPhoto.getLayoutParams().height = WindowSize.getCoverPhotoHeight(this);

        avatar = (SimpleDraweeView) findViewById(R.id.avatar);

        View favoriteButton = findViewById(R.id.favoriteButton);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteClick();
            }
        });
        favoriteIconContainer = findViewById(R.id.favoriteIconContainer);
        favoriteIcon = (ImageView) findViewById(R.id.favoriteIcon);

        buttonContainer = findViewById(R.id.buttonContainer);
        progressBarContainer = findViewById(R.id.progressBarContainer);

        name = (TextView) findViewById(R.id.name);
        foldDivider = findViewById(R.id.dividerFold);
        clockIcon = (ImageView) findViewById(R.id.clockIcon);
        clockIcon.setColorFilter(ColorFilters.Black());
        lastSeen = (TextView) findViewById(R.id.lastSeen);

        mMessageButton = (TextView) findViewById(R.id.messageButton);
        Drawable buttonBg = CustomNetworkAssetCreator.GenerateButtonSelectorWithAccent(true);

        // View.setBackground exists only from API 16 (JELLY_BEAN); older devices fall back to the
        // deprecated setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            mMessageButton.setBackground(buttonBg);
        else
            mMessageButton.setBackgroundDrawable(buttonBg);
        mMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageClick();
            }
        });

        mCommendButton = (TextView) findViewById(R.id.commendButton);
        if (CustomNetworkValues.commendationsEnabled()) {
            String thumbUp = getString(R.string.thumbs_up);
            // The label is the thumbs_up text, a space, then icon_thumbs_up. The FontAwesome span
            // covers only the final character: for a 9-character label and a 1-character icon the
            // length is 11 and the span is [10, 11).
            SpannableString content = new SpannableString(thumbUp + " " + getString(R.string.icon_thumbs_up));
            content.setSpan(Font.FontAwesomeSpan(this), content.length() - 1, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mCommendButton.setText(content);
            mCommendButton.setTextColor(CustomNetworkValues.AccentColor());

            mCommendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commendClicked();
                }
            });
        } else {
            // With commendations off, the button is removed. buttonContainer is aligned to the
            // left of lastSeenContainer, with margins of 8dp on the left and 16dp on the right
            // converted to pixels.
            mCommendButton.setVisibility(View.GONE);
            View buttonContainer = findViewById(R.id.buttonContainer);
            ((RelativeLayout.LayoutParams) buttonContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_LEFT, R.id.lastSeenContainer);
            ((RelativeLayout.LayoutParams) buttonContainer.getLayoutParams()).setMargins(Utilities.dp(8, this), 0, Utilities.dp(16, this), 0);
        }

        stickerMood = (SimpleDraweeView) findViewById(R.id.stickerMood);
        status = (TextView) findViewById(R.id.status);

        title = (TextView) findViewById(R.id.title);
        email = (TextView) findViewById(R.id.email);

        // These flags only control visibility; setData still writes title and email into the views
        // either way.
        titleContainer.setVisibility(CustomNetworkValues.showUserJobTitleInSettingPage() ? View.VISIBLE : View.GONE);
        emailContainer.setVisibility(CustomNetworkValues.showUserEmailInSettingPage() ? View.VISIBLE : View.GONE);

        // thumbsup, commendationStatus and its progress bar are looked up only in this branch,
        // which is why later uses are guarded by the same flag.
        if (CustomNetworkValues.commendationsEnabled()) {
            findViewById(R.id.dividerCommend).setVisibility(View.VISIBLE);
            View viewCommendation = findViewById(R.id.commendContainer);
            viewCommendation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UserProfileActivity.this, UserCommendationsActivity.class);
                    // Forwards the profile's user id under the same extra key so the list opens
                    // for this user.
                    intent.putExtra("com.syvavia.eko.USER_ID", getIntent().getStringExtra("com.syvavia.eko.USER_ID"));
                    startActivity(intent);
                    Analytics.getInstance().sendEvent(getString(R.string.user_commendation_viewed));
                }
            });
            thumbsup = (ImageView) findViewById(R.id.thumbsup);
            viewCommendation.setVisibility(View.VISIBLE);
            commendationStatus = (TextView) findViewById(R.id.commendationStatus);
            commendationStatusProgressBar = (ProgressBar) findViewById(R.id.commendationStatusProgressBar);
        }

        dynamicViewContainer = (LinearLayout) findViewById(R.id.dynamicViewContainer);

        // The Realm must be open before setData, which looks the user up in it immediately.
        realm = RealmLogger.getRealmInstance();
        setData();
        Analytics.getInstance().sendEvent(getString(R.string.user_profile_opened));
    }

    private void commendClicked() {
        Intent intent = new Intent(this, CommendationActivity.class);
        // Passes the same user id on, so the commendation is addressed to the profile being
        // viewed.
        intent.putExtra("com.syvavia.eko.USER_ID", getIntent().getStringExtra("com.syvavia.eko.USER_ID"));
        startActivity(intent);
        Analytics.getInstance().sendEvent(getString(R.string.user_commendation_started));
    }

    /**
     * Runs from onCreate and again from onStart's callback after a refresh, so each step
     * overwrites view state rather than adding to it. If the id is not in Realm it returns at once
     * and every view keeps its current content.
     */
    private void setData() {
        final UserDB userDB = User.findById(realm, getIntent().getStringExtra("com.syvavia.eko.USER_ID"));
        if (userDB == null) {
            return;
        }

        // Requests the cover resized to the full window width by the cover height used for the
        // view.
        Uri uri = FrescoUtils.appendResizeUrl(userDB.getCoverPhoto(),
                WindowSize.getWindowWidth(this), WindowSize.getCoverPhotoHeight(this));
        coverPhoto.setImageURI(uri);

        // Loads the avatar in two stages. Fresco first shows the image resized to the smaller
        // people-list size, then the full request at the profile's maximum size. Passing the old
        // controller lets repeated setData calls reuse the existing one.
        int widthHeight = getResources().getDimensionPixelSize(R.dimen.avatar_width_height_people_view);
        ImageRequest lowResReq = ImageRequest.fromUri(FrescoUtils.appendResizeUrl(userDB.getAvatar(), widthHeight));
        DraweeController avatarController = Fresco.newDraweeControllerBuilder()
                .setLowResImageRequest(lowResReq)
                .setUri(FrescoUtils.appendResizeUrl(userDB.getAvatar(), getResources().getDimensionPixelSize(R.dimen.user_profile_avatar_max_width_height)))
                .setOldController(avatar.getController())
                .build();

        avatar.setController(avatarController);
        // Opens the image viewer on the avatar URL of the userDB captured in this call.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new OpenImageViewerIntent(UserProfileActivity.this)
                        .add(userDB.getAvatar());

                startActivity(intent);
            }
        });

        // Wraps the record to get fullName, isSelf and isContact, which setData and the favorite
        // refresh read.
        final User user = new User(realm, userDB);

        // An empty full name leaves the name view's previous text in place.
        if (!TextUtils.isEmpty(user.fullName()))
            name.setText(user.fullName());

        // On one's own profile the message and commend buttons, fold divider and last-seen row are
        // all hidden. progressBarContainer is left as it is.
        if (user.isSelf()) {
            buttonContainer.setVisibility(View.GONE);
            foldDivider.setVisibility(View.GONE);
            clockIcon.setVisibility(View.GONE);
            lastSeen.setVisibility(View.GONE);
        } else {
            progressBarContainer.setVisibility(View.GONE);

            // The favorite star is yellow for a contact and gray otherwise; favoriteClick
            // recomputes it the same way after a toggle.
            favoriteIcon.setImageResource(user.isContact() ? R.drawable.ic_fav_yellow : R.drawable.ic_fav_gray);

            // A last-activity value of 0 hides both the clock and the text, although the text
            // below is still formatted.
            lastSeen.setVisibility(userDB.getLastActivity() == 0 ? View.GONE : View.VISIBLE);
            clockIcon.setVisibility(userDB.getLastActivity() == 0 ? View.GONE : View.VISIBLE);

            lastSeen.setText(String.format(getString(R.string.last_seen), DateFormatter.formatFullDateTime(userDB.getLastActivity())));

            if (!userDB.isVerified()) {
                invitedMessage.setVisibility(View.VISIBLE);
            }

            // Without chat reachability permission, the message button becomes a gray "not
            // reachable" label with no click listener. The commend button is INVISIBLE, keeping
            // its space, when commendations are on, and GONE otherwise.
            if (!userDB.isReachabilityPermissionChat()) {
                mMessageButton.setText(R.string.not_reachable);
                mMessageButton.setTextColor(getResources().getColor(R.color.EkoSettingGrey));
                mMessageButton.setBackgroundResource(R.drawable.bg_message_selector);
                mMessageButton.setOnClickListener(null);
                mCommendButton.setVisibility(CustomNetworkValues.commendationsEnabled() ? View.INVISIBLE : View.GONE);
            }
        }

        String mood = userDB.getMood_sticker();

        // An empty mood sticker path falls back to the default_mood string, so a sticker is always
        // requested.
        if (TextUtils.isEmpty(mood)) {
            mood = getString(R.string.default_mood);
        }

        StickerManager stickerManager = StickerManager.getInstance();
        StickerMetaData data = stickerManager.getStickerDataForPath(mood);

        // Width and height both start at the square sticker size, and only the width is scaled by
        // the sticker's ratio: a 48px size and a ratio of 1.5 give 72 by 48.
        double w, h;
        w = getResources().getDimensionPixelSize(R.dimen.sticker_in_profile_width_height);
        h = getResources().getDimensionPixelSize(R.dimen.sticker_in_profile_width_height);

        w = data.ratio * w;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stickerMood.getLayoutParams();
        params.height = (int) h;
        params.width = (int) w;

        stickerMood.setLayoutParams(params);

        DraweeController controller = FrescoUtils.draweeControllerForStickerPath(mood, stickerMood);
        stickerMood.setController(controller);

        // An empty status is replaced by default_status formatted with the app name.
        status.setText(TextUtils.isEmpty(userDB.getStatus()) ? getString(R.string.default_status, getString(R.string.app_name)) : userDB.getStatus());

        // The null check covers the case where commendations were off when onCreate ran. The
        // spinner shows until getCommendationStatus returns the text.
        if (CustomNetworkValues.commendationsEnabled() && commendationStatus != null) {
            commendationStatusProgressBar.setVisibility(View.VISIBLE);
            commendationStatus.setVisibility(View.GONE);
            user.getCommendationStatus(new User.CallbackWithString() {
                @Override
                public void run(String string) {
                    commendationStatusProgressBar.setVisibility(View.GONE);
                    commendationStatus.setText(string);
                    commendationStatus.setVisibility(View.VISIBLE);
                }
            });

            // Level above 0 switches to the yellow thumbs-up; no other branch here sets the icon
            // back.
            if (userDB.getLevel() > 0)
                thumbsup.setImageResource(R.drawable.ic_thumbsup_yellow_45dp);
        }

        // Title and email are written only when non-empty, so an empty value leaves the earlier
        // text.
        if (!TextUtils.isEmpty(userDB.getPosition())) {
            title.setText(userDB.getPosition());
        }

        if (!TextUtils.isEmpty(userDB.getEmail())) {
            email.setText(userDB.getEmail());
        }

        addDynamicProfileViews();
    }

    /**
     * Returns without touching the container when the network has no field list, the user has no
     * extra data or the JSON fails to parse. Otherwise it clears the container and rebuilds it, so
     * a repeated setData does not duplicate rows.
     */
    private void addDynamicProfileViews() {
        NetworkDB networkDB = Account.getAccount(realm).db.getNetwork();
        if(networkDB == null || networkDB.getUserProfileFields() == null) return;

        UserDB userDB = User.findById(realm, getIntent().getStringExtra("com.syvavia.eko.USER_ID"));
        String jsonString = userDB.getExtraData();
        if(TextUtils.isEmpty(jsonString)) return;

        JSONObject extraDataJsonObj = null;
        try {
            extraDataJsonObj = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(extraDataJsonObj != null) {
            dynamicViewContainer.removeAllViews();

            // Fields come in the network's order. Each value is looked up in the user's extra JSON
            // by the field's _id, and optString yields an empty string when that key is absent.
            for (UserProfileFieldDB field : networkDB.getUserProfileFields()) {
                String fieldName = field.getName();
                String type = field.getType();
                String value = extraDataJsonObj.optString(field.get_id());

                ProfileDataView view = DynamicProfileViewFactory.getInstance().createViewWithFieldAndData(this, fieldName, type, false, true, value);
                // The divider is inflated with no parent and capped at a maximum height of 1
                // before being added after its field view.
                ImageView vDivider = (ImageView) LayoutInflater.from(this).inflate(R.layout.divider_settings, null);
                vDivider.setMaxHeight(1);
                dynamicViewContainer.addView(view);
                dynamicViewContainer.addView(vDivider);
                // draw is called only after the view has been added to the container.
                view.draw();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only a successful query triggers a reload; on failure, or once onDestroy has closed the
        // Realm, the current data stays on screen.
        User.queryForUpdate(getIntent().getStringExtra("com.syvavia.eko.USER_ID"), new CallbackWithError() {
            @Override
            public void run(boolean success, String error) {
                if (success && !realm.isClosed()) {
                    setData();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The navigation icon is set again on every resume, in addition to the one set in
        // onCreate.
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    @Override
    protected void onDestroy() {
        // After this, callbacks from onStart and favoriteClick find realm closed and return
        // without touching views.
        super.onDestroy();
        RealmLogger.closeRealm(realm);
    }

    // region Message/Favorite

    private void messageClick() {
        // The list holds only the profiled user, looked up again from Realm at click time, and
        // becomes the single member of a DirectChat group.
        List<UserDB> users = new ArrayList<>();
        users.add(User.findById(realm, getIntent().getStringExtra("com.syvavia.eko.USER_ID")));

        GroupViewController.createGroup(realm, GroupType.DirectChat, null, users, null, false,
                new GroupViewController.CallbackWithErrorAndGroupIdCompat(this));

        Analytics.getInstance().sendEvent(getString(R.string.user_message_selected));
    }

    /**
     * Swaps the star for the progress indicator, then asks ContactsManager to toggle the contact.
     * On failure it shows an error dialog while stopped is false. In every case it then restores
     * the star from Realm.
     */
    private void favoriteClick() {
        favoriteIconContainer.setVisibility(View.GONE);
        progressBarContainer.setVisibility(View.VISIBLE);
        ContactsManager.toggleContact(getIntent().getStringExtra("com.syvavia.eko.USER_ID"), new CallbackWithError() {
            @Override
            public void run(boolean success, String error) {
                // The error dialog is added only while stopped is false; the icon refresh below
                // runs on success and failure alike.
                if (!success && !stopped) {
                    UserProfileActivity.this.getFragmentManager().beginTransaction()
                            .add(ErrorDialogFragment.newInstance(error), "com.syvavia.eko.ERROR_DIALOG")
                            .commit();
                }

                // View changes are posted through runOnUIThread because Android views may only be
                // changed on the main thread.
                Utilities.runOnUIThread(UserProfileActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        // Nothing to redraw once onDestroy has closed the Realm.
                        if (realm.isClosed())
                            return;
                        progressBarContainer.setVisibility(View.GONE);

                        // The star is rebuilt from the record now in Realm rather than flipped
                        // locally, so it shows whatever contact state the toggle left.
                        UserDB userDB = User.findById(realm, getIntent().getStringExtra("com.syvavia.eko.USER_ID"));
                        User user = new User(realm, userDB);
                        favoriteIconContainer.setVisibility(View.VISIBLE);
                        favoriteIcon.setImageResource(user.isContact() ? R.drawable.ic_fav_yellow : R.drawable.ic_fav_gray);
                    }
                });
            }
        });
    }

    // endregion

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home item, the back arrow, behaves like the device back button. All other
        // items go to the base class.
        boolean consumed;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }
}
