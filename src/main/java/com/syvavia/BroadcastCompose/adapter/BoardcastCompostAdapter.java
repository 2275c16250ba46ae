/*
 * Shows a list of groups where each row can be ticked, and returns the names and ids of the ticked
 * groups. Each group is wrapped with a selection flag that starts false. getView draws the name,
 * member count, last-activity day and, for selected rows, a circle image. Tapping a row flips its
 * flag and redraws the list. getGroup and getID read the flags in list order, and clearData turns
 * them all off.
 */
package com.syvavia.BroadcastCompose.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavia.Models.GroupDB;
import com.syvavia.Models.UserDB;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CustomNetworkAssetCreator;
import com.syvavia.eko.Utils.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public class BoardcastCompostAdapter extends BaseAdapter {
	Activity mActivity;
	private ArrayList<ItemBoardCast> itemBoardCasts = new ArrayList<ItemBoardCast>();
	/**
	 * Pairs one group with whether the user has selected it in this list.
	 */
	class ItemBoardCast {
		GroupDB groupDB;
		boolean select;
		public ItemBoardCast(GroupDB groupDB , boolean select) {
			this.groupDB = groupDB;
			this.select = select;
		}
		public GroupDB getGroupDB() {
			return groupDB;
		}
		public boolean isSelect() {
			return select;
		}
		public void setGroupDB(GroupDB groupDB) {
			this.groupDB = groupDB;
		}
		public void setSelect(boolean select) {
			this.select = select;
		}
	}
	/**
	 * Builds the adapter's own list with one unselected item per group, in the order given, so
	 * later changes to mGroups are not seen here.
	 */
	public BoardcastCompostAdapter(Activity mActivity, List<GroupDB> mGroups) {
		this.mActivity = mActivity;
		for(GroupDB db : mGroups){
			itemBoardCasts.add(new ItemBoardCast(db, false));
		}
	}

	@Override
	public int getCount() {
		return itemBoardCasts.size();
	}

	@Override
	public UserDB getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ItemBoardCast item = itemBoardCasts.get(position);
		final GroupDB groupDB = item.getGroupDB();
		final boolean isSelect = item.isSelect();
		Resources res = mActivity.getResources();
		int userCount = groupDB.getUserCount();
		PeopleHolder holder = null;
		// Recycled rows keep their looked-up child views in a holder stored as the tag, so
		// findViewById runs only when a row is first inflated.
		if (v == null) {
			v = LayoutInflater.from(mActivity)
					.inflate(R.layout.boardcast_group, parent, false);
			holder = new PeopleHolder();
			holder.userCount = (TextView) v.findViewById(R.id.lastMessage);
			holder.title = (TextView) v.findViewById(R.id.title);
			holder.time = (TextView) v.findViewById(R.id.time);
			holder.status = (ImageView) v.findViewById(R.id.statusIndicator);
			v.setTag(holder);
		} else {
			holder = (PeopleHolder) v.getTag();
		}
		holder.title.setText(groupDB.getName());
		// getQuantityString picks the plural form from userCount and also fills it in as the
		// number, so 1 and 5 can get different wording.
		holder.userCount.setText(res.getQuantityString(R.plurals.members,
				userCount, userCount));
		holder.time.setText(DateFormatter.formatDay(groupDB.getLastActivity()));
		// A null drawable clears the circle, which a recycled row may still show from an earlier
		// group.
		holder.status
				.setImageDrawable(isSelect ? CustomNetworkAssetCreator
						.GenerateSelectedCircle(res) : null);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isSelect was captured when this row was bound, and notifyDataSetChanged rebinds
				// every row, so the next tap sees the new value.
				itemBoardCasts.get(position).setSelect(!isSelect);
				notifyDataSetChanged();
			}
		});
		return v;
	}
	private class PeopleHolder {
		TextView userCount;
		TextView title;
		TextView time;
		ImageView status;
	}
	/**
	 * Returns names only for selected items, in list order, and an empty list when none are
	 * selected.
	 */
	public ArrayList<CharSequence> getGroup(){
		ArrayList<CharSequence> names = new ArrayList<CharSequence>();
		for(ItemBoardCast item : itemBoardCasts){
			if(item.isSelect()){
				names.add(item.getGroupDB().getName());
			}
		}
		return names;
	}
	/**
	 * Walks the list in the same order as getGroup, so the ids line up index by index with the
	 * names.
	 */
	public ArrayList<CharSequence> getID(){
		ArrayList<CharSequence> ids = new ArrayList<CharSequence>();
		for(ItemBoardCast item : itemBoardCasts){
			if(item.isSelect()){
				ids.add(item.getGroupDB().get_id());
				Log.d("", "ID ="+item.getGroupDB().get_id());
			}
		}
		return ids;
	}
	/**
	 * Deselects every item and redraws, so the circle is removed from all rows.
	 */
	public void clearData() {
		 for(ItemBoardCast item : itemBoardCasts){
			 item.setSelect(false);
		 }
		 notifyDataSetChanged();
	}
}
