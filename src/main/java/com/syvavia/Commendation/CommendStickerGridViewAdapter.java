/*
 * Feeds a grid of commendation stickers, one cell per type name that
 * Commendation.commendationTypes returns when the adapter is built. Each cell is an ImageView that
 * adds the checked drawable state when the grid reports its position as checked, which lets the
 * bg_checked_sticker background show the selection. The owner can set a fixed cell height through
 * setCellHeight, and a height of 0 keeps the default layout.
 */
package com.syvavia.Commendation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syvavia.Models.Commendation;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.GlideUtil;
import com.syvavia.eko.Utils.Utilities;

import io.realm.Realm;

import java.util.ArrayList;

public class CommendStickerGridViewAdapter extends BaseAdapter {
    private ArrayList<String> types;
    Context context;
    Realm realm;
    private int height;
    /**
     * Merged into a cell's drawable state when its position is checked.
     */
    private final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    public CommendStickerGridViewAdapter(Context context, Realm realm) {
        super();
        this.context = context;
        this.realm = realm;
        // Read once here, so types added to Realm later do not appear in this adapter.
        this.types = Commendation.commendationTypes(realm);

    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public String getItem(int position) {
        return types.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, since type names have no numeric id.
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {

            // A fresh view is built on every call, so the drawable-state override is present on
            // each cell.
            view = new ImageView(context) {
                @Override
                public int[] onCreateDrawableState(int extraSpace) {
                    // One extra state slot is reserved so mergeDrawableStates has room for
                    // state_checked. The checked flag is read from the grid's checked item at
                    // this position.
                    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

                    if (((AbsListView)parent).isItemChecked(position)) {
                        mergeDrawableStates(drawableState, CHECKED_STATE_SET);
                    }

                    return drawableState;
                }
            };
            // 16dp of padding above and below keeps the sticker off the cell edges.
            int padding = Utilities.dp(16, context);
            view.setPadding(0, padding, 0, padding);
            view.setBackgroundResource(R.drawable.bg_checked_sticker);

        // Height stays 0 until setCellHeight runs, and until then cells keep their default size.
        if (height != 0) {
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
            view.setLayoutParams(layoutParams);
        }

        // The image URL is looked up in Realm from the type name at this position.
        GlideUtil.load(context, Commendation.urlForType(realm, getItem(position))).into((ImageView)view);
        return view;
    }

    /**
     * Only stores the value, so the caller must call notifyDataSetChanged to redraw, as
     * CommendationActivity does.
     */
    public void setCellHeight(int height) {
        this.height = height;
    }
}
