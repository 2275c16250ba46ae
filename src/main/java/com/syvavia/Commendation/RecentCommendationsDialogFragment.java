/*
 * Shows a dialog with no title that lists the commendations still marked unread in the local Realm
 * store, with their count in the title, and marks every one of them read when the dialog is
 * dismissed. The fragment opens its own Realm in onCreate, shares it with the list adapter and
 * closes it in onDestroy, so rows depend on that instance staying open while the view exists.
 * Tapping a row opens a detail dialog for that commendation, and tapping an avatar opens the
 * sender's profile. Analytics events are sent when the dialog is created and when a row is picked.
 */
package com.syvavia.Commendation;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavia.App.Analytics;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.RealmLogger;
import com.syvavia.Models.Commendation;
import com.syvavia.Models.CommendationDB;
import com.syvavia.UserProfile.UserProfileActivity;
import com.syvavia.eko.R;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

/**
 * The presentation of all new commendation data.
 * <p/>
 * Permits tapping each content item to see commendation details.
 */
public class RecentCommendationsDialogFragment extends DialogFragment implements UserCommendationsViewAdapter.AvatarClickDelegate {

    private static final String TAG = RecentCommendationsDialogFragment.class.getSimpleName();
    /**
     * The dialog is added under this tag, made of the package string joined directly to the simple
     * class name with no separator.
     */
    private static final String FRAG_TAG = "com.syvavia.eko" + TAG;
    private Realm realm;

    public static void showInstance(FragmentManager fragmentManager) {
        // With a null manager no dialog is created and the call returns without any effect.
        if (fragmentManager == null) return;

        RecentCommendationsDialogFragment recentCommendationsDialogFragment = new RecentCommendationsDialogFragment();
        recentCommendationsDialogFragment.show(fragmentManager, FRAG_TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.getInstance().sendEvent(getString(R.string.commendation_received_modal_presented));

        // This fragment owns the instance: it is handed to the adapter below and closed in
        // onDestroy.
        realm = RealmLogger.getRealmInstance();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog's content is set, which is why
        // this is the first step of onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.fragment_recent_commendations_dialog, null);

        // One query feeds both the count shown in the title and the rows copied into the list
        // further down.
        RealmResults<CommendationDB> unreads = Commendation.unreads(realm);
        View congrats = rootView.findViewById(R.id.congrats);
        congrats.setBackgroundColor(CustomNetworkValues.PrimaryColor());

        TextView title = (TextView) rootView.findViewById(R.id.title);
        // The resource string is used as a format pattern, with the unread count as its single
        // argument.
        title.setText(String.format(getString(R.string.you_received_new_thumbs_up), unreads.size()));

        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        UserCommendationsViewAdapter adapter = new UserCommendationsViewAdapter(getActivity(), realm);
        adapter.setAvatarClickDelegate(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds only CommendationDB objects, so this cast matches whatever row
                // was tapped.
                CommendationDB commendationDB = (CommendationDB) parent.getItemAtPosition(position);

                Analytics.getInstance().sendEvent(getString(R.string.commendation_received_modal_commendation_selected));

                CommendationDetailDialogFragment.startInstance(commendationDB.get_id(), getFragmentManager());
            }
        });

        // Copying into a plain list fixes which rows are shown, so they stay listed even after
        // their unread flag is cleared.
        ArrayList<CommendationDB> arrayList = new ArrayList<>(unreads.size());
        arrayList.addAll(unreads);
        adapter.setData(arrayList);

        TextView dismiss = (TextView) rootView.findViewById(R.id.dismiss);
        dismiss.setTextColor(CustomNetworkValues.AccentColor());
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs on every kind of dismissal, not only when the dismiss text is tapped.
        markCommendationsRead();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RealmLogger.closeRealm(realm);
    }

    @Override
    public void onClick(String userId) {
        // Avatar taps from the adapter arrive here with the sender's id.
        UserProfileActivity.startInstance(getActivity(), userId);
    }

    private void markCommendationsRead() {
        // Re-query until no unread commendations remain.
        RealmResults<CommendationDB> unreads = Commendation.unreads(realm);
        // Each pass clears the flag on the current results inside one write transaction and then
        // queries again; the loop ends only when a fresh query returns nothing.
        while (unreads.size() != 0) {
            realm.beginTransaction();
            for (int i = 0; i < unreads.size(); i++) {
                unreads.get(i).setUnread(false);
            }
            realm.commitTransaction();
            unreads = Commendation.unreads(realm);
        }
    }
}
