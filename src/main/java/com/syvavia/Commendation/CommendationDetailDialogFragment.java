/*
 * Shows one commendation in a dialog with no title bar. startInstance puts the id into the
 * fragment's arguments and shows it, and onCreate opens a Realm. onCreateView looks the
 * commendation up by that id and fills in the sender and receiver avatars and names, the time, the
 * message and the sticker; onDestroy closes the Realm. If no record matches the id, the layout is
 * returned with only the dismiss label coloured and wired. Tapping either avatar opens that user's
 * profile.
 */
package com.syvavia.Commendation;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.RealmLogger;
import com.syvavia.Models.Commendation;
import com.syvavia.Models.CommendationDB;
import com.syvavia.Models.User;
import com.syvavia.UserProfile.UserProfileActivity;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.DateFormatter;
import com.syvavia.eko.Utils.FrescoUtils;
import com.syvavia.eko.Utils.GlideUtil;
import com.syvavia.eko.Utils.WindowSize;
import com.syvavia.eko.Views.CommendBorderView;

import io.realm.Realm;

public class CommendationDetailDialogFragment extends DialogFragment {

    private static final String TAG = CommendationDetailDialogFragment.class.getSimpleName();
    private static final String FRAG_TAG = "com.syvavia.eko" + TAG;

    /**
     * Does nothing when fragmentManager is null. onCreateView reads the id back under the same
     * argument key, so the two strings must stay identical.
     */
    public static void startInstance(String commendId, FragmentManager fragmentManager) {

        if (fragmentManager != null) {
            CommendationDetailDialogFragment commendationDetailDialogFragment = new CommendationDetailDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("com.syvavia.eko.COMMEND_ID", commendId);
            commendationDetailDialogFragment.setArguments(bundle);
            commendationDetailDialogFragment.show(fragmentManager, FRAG_TAG);
        }
    }

    /**
     * Opened in onCreate and closed in onDestroy. The lookup in onCreateView and the Commendation
     * and User wrappers built from its records need it open between those two calls.
     */
    Realm realm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = RealmLogger.getRealmInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs in onCreateView because a window feature has to be requested before the dialog's
        // content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflated with no parent because the DialogFragment attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_commendation_detail_dialog, null);

        String commendId = getArguments().getString("com.syvavia.eko.COMMEND_ID");


        // Null for an unknown id, and every field fill-in below is guarded on that.
        CommendationDB commendationDB = Commendation.findById(realm, commendId);

        View stickerAvatarContainer = v.findViewById(R.id.stickerAvatarContainer);
        // Gives the sticker area the same height that commendations get in a thread, worked out
        // from the host activity.
        stickerAvatarContainer.getLayoutParams().height = WindowSize.getCommendationInThreadHeight(getActivity());

        CommendBorderView senderAvatar = (CommendBorderView) v.findViewById(R.id.senderAvatar);
        TextView senderName = (TextView) v.findViewById(R.id.senderName);

        CommendBorderView receiverAvatar = (CommendBorderView) v.findViewById(R.id.receiverAvatar);
        TextView receiverName = (TextView) v.findViewById(R.id.receiverName);

        ImageView sticker = (ImageView) v.findViewById(R.id.sticker);
        TextView time = (TextView) v.findViewById(R.id.time);

        TextView message = (TextView) v.findViewById(R.id.message);

        TextView dismiss = (TextView) v.findViewById(R.id.dismiss);
        dismiss.setTextColor(CustomNetworkValues.AccentColor());
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        if (commendationDB != null) {

            final Commendation commendation = new Commendation(realm, commendationDB);

            final User sender = commendation.sender();
            // The avatar URL goes through FrescoUtils.appendResizeUrl together with the in-thread
            // avatar size in pixels before it is loaded.
            senderAvatar.setImageURI(FrescoUtils.appendResizeUrl(sender.db.getAvatar(), getResources().getDimensionPixelSize(R.dimen.avatar_width_height_in_thread)));
            // The border is drawn only for users whose level is above zero, so level 0 shows a
            // plain avatar.
            senderAvatar.setDrawBorder(sender.db.getLevel() > 0);
            senderAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // sender is captured final so the click opens the profile of that user's id
                    // after the view is built.
                    UserProfileActivity.startInstance(getActivity(), sender.db.get_id());
                }
            });
            senderName.setText(sender.shortName());

            // Filled in the same way as the sender: resized avatar, border by level, tap to open
            // the profile, short name.
            final User receiver = commendation.receiver();
            receiverAvatar.setImageURI(FrescoUtils.appendResizeUrl(receiver.db.getAvatar(), getResources().getDimensionPixelSize(R.dimen.avatar_width_height_in_thread)));
            receiverAvatar.setDrawBorder(receiver.db.getLevel() > 0);
            receiverAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserProfileActivity.startInstance(getActivity(), receiver.db.get_id());
                }
            });
            receiverName.setText(receiver.shortName());

            // A commendation stored without a type has no first letter to capitalise.
            if (!TextUtils.isEmpty(commendation.db.getType())) {
                StringBuilder sb = new StringBuilder(commendation.db.getType());
                sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
            }

            // The creation time is shown as a full date and time through DateFormatter.
            time.setText(DateFormatter.formatFullDateTime(commendation.db.getCreated()));

            // The message is read from the raw record; the other fields go through the wrapper's
            // db, which is built from the same record.
            message.setText(commendationDB.getMessage());


            String commendationType = commendation.db.getType();
            // With a null type no sticker URL is looked up, and the ImageView keeps whatever its
            // layout gives it.
            if (commendationType != null) {
                String commendationUrl = Commendation.urlForType(realm, commendationType);

                // The URL comes from a Realm lookup by type and is handed to GlideUtil together
                // with this fragment.
                GlideUtil.load(this, commendationUrl).into(sticker);
            }
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the Realm opened in onCreate.
        RealmLogger.closeRealm(realm);
    }
}
