/*
 * Lists broadcast groups fetched with the "broadcast.getGroups" RPC and lets the user select some.
 * It then opens BroadcastComposeActivity with the selected names as "data" and their ids as "id".
 * Loading happens on each resume and on each connection-state event, since the fragment listens to
 * the bus only between onResume and onPause. Nothing is requested unless the state is Connected.
 * Each reply is stored in Realm in one transaction and replaces the adapter, so earlier selections
 * in the list are dropped.
 */
package com.syvavia.BroadcastCompose;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.syvavia.App.AppManager;
import com.syvavia.App.EkoFragment;
import com.syvavia.BroadcastCompose.adapter.BoardcastCompostAdapter;
import com.syvavia.EventBus.ConnectionState;
import com.syvavia.EventBus.ConnectionStateEventBus;
import com.syvavia.Models.Group;
import com.syvavia.Models.GroupDB;
import com.syvavia.Stream.JSONStream;
import com.syvavia.eko.Fragments.ErrorDialogFragment;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CustomNetworkAssetCreator;
import com.syvavia.eko.Utils.Dialogs;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadcastComposeFragment extends EkoFragment {
	private static final String RPC_BROADCAST_GET_GROUPS  = "broadcast.getGroups";
	private ListView listView;
	private BoardcastCompostAdapter adapter;
	
    @Override
    protected int getFragmentLayoutRes()
    {
        return R.layout.fragment_broadcast_compose;
    }
   
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Activity activity = getActivity();
		listView = (ListView) view.findViewById(R.id.broadcast_group_recyclerview);
		// An empty adapter is set first, so the list shows nothing until the server replies.
		adapter = new BoardcastCompostAdapter(activity, new ArrayList<GroupDB>());
		listView.setAdapter(adapter);
		
		View createButton = view.findViewById(R.id.create);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			createButton.setBackground(CustomNetworkAssetCreator.GenerateButtonSelectorWithPrimary(false));
		} else {
			createButton.setBackgroundDrawable(CustomNetworkAssetCreator.GenerateButtonSelectorWithPrimary(false));
		}
		createButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selection is read before clearData is called. An empty selection shows the
				// not_select_group error and does not start the compose screen.
				ArrayList<CharSequence> data = adapter.getGroup();
				ArrayList<CharSequence> ids = adapter.getID();
				adapter.clearData();
				if(data.size() > 0){					
					Intent intent = new Intent(getActivity(),BroadcastComposeActivity.class);
					intent.putCharSequenceArrayListExtra("data", data);	
					intent.putCharSequenceArrayListExtra("id", ids);
					startActivity(intent);
				} else {
					getFragmentManager().beginTransaction()
	        		.add(ErrorDialogFragment.newInstance(getString(R.string.not_select_group)), "com.syvavia.eko.ERROR_DIALOG")
	        		.commit();
				}
			}
		});
	}
	
    @Override
	public void onResume() {
        super.onResume();

        // Registration here pairs with the unregister in onPause, so bus events arrive only while
        // resumed. The direct load covers the current state, because no event may come if the
        // connection is already up.
        ConnectionStateEventBus.getInstance().register(this);
        loadBroadcastGroups(AppManager.getInstance().getConnectionState());
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        ConnectionStateEventBus.getInstance().unregister(this);
    }

    /**
     * Called by the event bus on the main thread for each connection-state change. A change to
     * Connected reloads the list; other states do nothing.
     */
    public void onEventMainThread(ConnectionState connectionState) {
        loadBroadcastGroups(connectionState);
    }
	
    private void loadBroadcastGroups(ConnectionState connectionState) {
        // When not connected no request is made, and the list keeps whatever it last showed.
        if (ConnectionState.Connected.equals(connectionState)) {
        	AppManager.getInstance().stream.rpcWithParametersAndStandardCallback(RPC_BROADCAST_GET_GROUPS, null, new JSONStream.StandardRpcCallback() {

    			@Override
    			public void result(Object outcome) {
                    // Replies that are not a JSON array are ignored. optJSONObject returns null
                    // for entries that are not objects, and those are skipped.
                    if (outcome instanceof JSONArray) {
                            JSONArray json = (JSONArray) outcome;
                            Realm realm = getRealm();
                            realm.beginTransaction();

                            try {
                                    RealmList<GroupDB> dbs = new RealmList<GroupDB>();
                                    for (int index = 0; index < json.length(); index++) {
                                            JSONObject element = json.optJSONObject(index);

                                            if (element != null) {
                                                    Group group = Group.createOrUpdate(getRealm(), element);
                                                    dbs.add(group.db);
                                            }
                                    }

                                    // The commit happens before the new adapter is built, so the
                                    // adapter sees the stored groups.
                                    realm.commitTransaction();                              
                                    adapter = new BoardcastCompostAdapter(getActivity(), dbs);
                                    listView.setAdapter(adapter);
                            } catch (Exception exception) {
                                    exception.printStackTrace();
                                    realm.cancelTransaction();
                                    error(exception.getMessage());
                            }
                    }
    			}

				@Override
				public void error(String errorMessage) {
					ConnectionState state = AppManager.getInstance().getConnectionState();
	            	
	            	// Errors are shown only while resumed and still connected. A disconnected load
	            	// does nothing, and the next Connected event reloads the list.
	            	if (isResumed() && ConnectionState.Connected.equals(state)) {
	                    FragmentManager fm = getFragmentManager();
	                    Dialogs.show(fm, ErrorDialogFragment.newInstance(errorMessage), "com.syvavia.eko.ERROR_DIALOG");
	                }
					
				}
    				
			});
		}
		
    }
}
