/*
 * An ArrayAdapter over CommendationDB records; each row shows the sender's name and avatar, the
 * creation time, and a type label with its colour and sticker. Row views are reused through a
 * holder kept in the view's tag. The Realm given to the constructor is used to wrap each record in
 * a Commendation and to look up type colours and sticker URLs, so it has to stay open while the
 * list is shown. Avatar taps go to an optional delegate with the sender's id, and setData swaps
 * the whole list with a single change notification.
 */
package com.syvavia.Commendation;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.Models.Commendation;
import com.syvavia.Models.CommendationDB;
import com.syvavia.Models.User;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.DateFormatter;
import com.syvavia.eko.Utils.FrescoUtils;
import com.syvavia.eko.Utils.GlideUtil;
import com.syvavia.eko.Utils.Utilities;
import com.syvavia.eko.Views.CommendBorderView;

import io.realm.Realm;

import java.util.ArrayList;

/**
 * Handles table view duties for all commendations.
 */
public class UserCommendationsViewAdapter extends ArrayAdapter<CommendationDB> {

    private Realm realm;
    private AvatarClickDelegate delegate;

    public UserCommendationsViewAdapter(Context context, Realm realm) {
        // The layout id given to the superclass is not used for inflation, because getView
        // inflates the row layout itself.
        super(context, R.layout.item_user_commendation);
        this.realm = realm;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        CommendationHolder commendationHolder;
        // A new row view is inflated only when no recycled one is offered; a recycled view brings
        // its holder back from the tag.
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.item_user_commendation, parent, false);
            commendationHolder = new CommendationHolder();
            commendationHolder.category = (TextView) v.findViewById(R.id.category);
            commendationHolder.name = (TextView) v.findViewById(R.id.name);
            commendationHolder.avatar = (CommendBorderView) v.findViewById(R.id.avatar);
            commendationHolder.sticker = (ImageView) v.findViewById(R.id.sticker);
            commendationHolder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            commendationHolder.time = (TextView) v.findViewById(R.id.time);
            commendationHolder.readCommendation = (TextView) v.findViewById(R.id.readCommendation);
            // The accent colour does not depend on the row, so it is set once when the view is
            // created.
            commendationHolder.readCommendation.setTextColor(CustomNetworkValues.AccentColor());
            v.setTag(commendationHolder);
        } else {
            commendationHolder = (CommendationHolder) v.getTag();
        }

        CommendationDB commendationDB = getItem(position);
        // Each bind wraps the record in a fresh Commendation, which resolves the sender through
        // the shared Realm.
        final Commendation commendation = new Commendation(realm, commendationDB);
        final User sender = commendation.sender();
        commendationHolder.name.setText(sender.shortName());
        commendationHolder.time.setText(DateFormatter.formatFullDateTime(commendationDB.getCreated()));
        // The avatar URL asks for a size of 40dp converted to pixels for this context.
        commendationHolder.avatar.setImageURI(FrescoUtils.appendResizeUrl(sender.db.getAvatar(), Utilities.dp(40, getContext())));
        // The border is drawn only when the sender's level is above zero.
        commendationHolder.avatar.setDrawBorder(sender.db.getLevel() > 0);
        // The listener is replaced on each bind, so a recycled row reports its current sender, and
        // the delegate is checked at tap time, so one set later still works.
        commendationHolder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onClick(sender.db.get_id());
                }
            }
        });
        String type = commendationDB.getType();
        if (!TextUtils.isEmpty(type)) {
            // Capitalises the first letter of the type for display; for example, "kudos" becomes
            // "Kudos".
            String displayType = type.substring(0, 1).toUpperCase() + type.substring(1, type.length());
            commendationHolder.category.setText(displayType);
            commendationHolder.category.setBackgroundColor(Commendation.ColorForType(realm, type));

            String url = Commendation.urlForType(realm, type);
            GlideUtil.load(getContext(), url).into(commendationHolder.sticker);
        } else {
            // A recycled row keeps nothing of the commendation it showed before.
            commendationHolder.category.setText("");
            commendationHolder.category.setBackgroundColor(Commendation.ColorForType(realm, type));
            Glide.clear(commendationHolder.sticker);
        }

        return v;
    }

    public void setData(ArrayList<CommendationDB> data) {
        // Auto-notification is turned off so that clear and addAll do not each refresh the list;
        // notifyDataSetChanged sends one refresh and turns auto-notification back on.
        setNotifyOnChange(false);
        clear();
        addAll(data);
        notifyDataSetChanged();
    }

    public void setAvatarClickDelegate(AvatarClickDelegate avatarClickDelegate) {
        delegate = avatarClickDelegate;
    }

    /**
     * Holds a row's child views so that binding a recycled row skips the findViewById lookups.
     */
    private class CommendationHolder {

        TextView category;
        TextView name;
        CommendBorderView avatar;
        ImageView sticker;
        ProgressBar progressBar;
        TextView time;
        TextView readCommendation;
    }

    /**
     * Lets a screen react to avatar taps; it receives the sender's user id.
     */
    public interface AvatarClickDelegate {
        void onClick(String userId);
    }
}
