/*
 * Shows status strings, drawing the row at selectedPosition in the network's primary color and
 * giving every other row back its own text colors. setSelectedPosition only stores the index, so
 * the list must be redrawn before the change shows.
 */
package com.syvavia.Settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syvavia.App.CustomNetworkValues;

/**
 * The status choices; the selected one is drawn in the network's primary color.
 */
public class StatusViewAdapter extends ArrayAdapter<String> {
    private final int textViewResourceId;
    /**
     * -1 matches no row, so until a selection is set every row keeps its own color.
     */
    private int selectedPosition = -1;

    public StatusViewAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
        super(context, resource, textViewResourceId, objects);
        this.textViewResourceId = textViewResourceId;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView text = (TextView) view.findViewById(textViewResourceId);
        // Recycled rows already carry the tag. The saved colors are therefore those from the first
        // time the view was drawn, before any primary color was applied.
        if (text.getTag() == null) {
            // The row's own color, kept for when it is no longer selected.
            text.setTag(text.getTextColors());
        }
        if (position == selectedPosition) {
            text.setTextColor(CustomNetworkValues.PrimaryColor());
        } else {
            text.setTextColor((android.content.res.ColorStateList) text.getTag());
        }
        return view;
    }
}
