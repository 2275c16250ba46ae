/*
 * Renders the leaderboard list that LeaderboardActivity builds, where each item is either a leader
 * JSON object or null for a divider. Two view types keep a recycled row of one kind from being
 * reused for the other. Leader rows take rank and score from the JSON, and name and contact or
 * self status from the user stored in the shared Realm under the leader's user id.
 */
package com.syvavia.Commendation;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.Models.User;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.Font;

import io.realm.Realm;

import java.util.ArrayList;

import org.json.JSONObject;

public class LeaderboardViewAdapter extends ArrayAdapter<JSONObject> {
    private static final int LEADER = 0;
    private static final int DIVIDER = 1;

    private Realm realm;

    public LeaderboardViewAdapter(Context context, Realm realm) {
        super(context, R.layout.item_leaderboard);
        this.realm = realm;
    }

    @Override
    public int getItemViewType(int position) {
        // A null item marks a divider between rank groups; every other item is a leader.
        return getItem(position) == null ? DIVIDER : LEADER;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two distinct values getItemViewType returns, otherwise the list cannot
        // keep separate recycle pools.
        return 2;
    }

    private class LeaderViewHolder {
        TextView rank;
        ImageView favoriteIcon;
        TextView name;
        TextView score;
        View root;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);

        switch (viewType) {
            case LEADER: {
                LeaderViewHolder holder;

                // A new row stores its holder in the tag so recycled rows skip the findViewById
                // lookups.
                if (convertView == null) {
                    holder = new LeaderViewHolder();
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_leaderboard, parent, false);

                    holder.rank = (TextView) convertView.findViewById(R.id.rank);
                    holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.favoriteIcon);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.score = (TextView) convertView.findViewById(R.id.score);
                    holder.score.setTextColor(CustomNetworkValues.PrimaryColor());
                    holder.root = convertView.findViewById(R.id.root);

                    convertView.setTag(holder);
                } else {
                    holder = (LeaderViewHolder) convertView.getTag();
                }

                JSONObject leader = getItem(position);
                int rank = leader.optInt("rank");
                int score = leader.optInt("score");

                JSONObject juser = leader.optJSONObject("user");
                // The user must already be in Realm; LeaderboardActivity stores each leader's user
                // before it calls reloadData.
                User user = new User(realm, User.findById(realm, juser.optString("_id")));

                // Concatenating with "" passes a String, so setText does not treat the int as a
                // resource id.
                holder.rank.setText("" + rank);
                holder.score.setText("" + score);
                // INVISIBLE rather than GONE keeps the icon's space, so names line up whether or
                // not the icon shows.
                holder.favoriteIcon.setVisibility(user.isContact() || user.isSelf() ? View.VISIBLE : View.INVISIBLE);
                holder.name.setText(user.fullName());
                // The signed-in user's row gets a medium font and a light gray background to stand
                // out.
                holder.name.setTypeface(user.isSelf() ? Font.RobotoMedium(getContext()) : Typeface.DEFAULT);
                holder.root.setBackgroundResource(user.isSelf() ? R.drawable.item_selector_light_gray : R.drawable.item_selector);
            }
            break;

            case DIVIDER: {
                // Divider rows are inflated fresh each time and the convertView is not reused.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.divider_leaderboard, parent, false);
            }
            break;
        }

        return convertView;
    }

    public void reloadData(ArrayList<JSONObject> list) {
        // Turning auto-notify off stops clear and addAll from each firing a change.
        // notifyDataSetChanged then fires once and turns auto-notify back on.
        setNotifyOnChange(false);
        clear();
        addAll(list);
        notifyDataSetChanged();
    }
}
