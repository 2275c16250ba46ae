/*
 * Fills gallery grid cells from a list of media strings, with a parallel list of types. Each cell
 * is square at the column width, loads its image through a resized Fresco URL, and shows a video
 * footer when the type at that index is "video". getView indexes the type list, so it must be set
 * and at least as long as the items before cells are drawn.
 */
package com.syvavia.Group.Media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.syvavia.eko.R;
import com.syvavia.eko.Utils.FrescoUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class ImageGalleryViewAdapter extends ArrayAdapter<String> {

    private int colWidth;
    /**
     * Parallel to the adapter items: index i gives the media type of item i.
     */
    private ArrayList<String> type;
    private class ImageViewHolder {
        SimpleDraweeView imageView;
        RelativeLayout relativeLayout;
    }
    private final String VIDEO = "video";
    public ImageGalleryViewAdapter(Context context) {
        // Resource 0 is passed because getView inflates its own layout.
        super(context, 0);
    }

    public void setMediaType(ArrayList<String> type){
        this.type = type;
    }

    public ArrayList<String> getMediaType(){
        return type;
    }

    public void setColWidth(int colWidth){
        this.colWidth = colWidth;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageViewHolder viewHolder = null;
        // a fresh view is inflated for every item; recycled views are not reused
        View view = null;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_media_preview, parent, false);
            // Width and height are both colWidth, which keeps every cell square.
            view.setLayoutParams(new AbsListView.LayoutParams(colWidth, colWidth));
            viewHolder = new ImageViewHolder();
            viewHolder.imageView = (SimpleDraweeView)view.findViewById(R.id.image_preview);
            viewHolder.relativeLayout = (RelativeLayout)view.findViewById(R.id.footer_video);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ImageViewHolder) view.getTag();
        }
        String url = getItem(position);
        // Asks for an image resized to the cell size in both dimensions.
        viewHolder.imageView.setImageURI(FrescoUtils.appendResizeUrl(url, colWidth, colWidth));
        if(VIDEO.equals(type.get(position))){
            viewHolder.relativeLayout.setVisibility(View.VISIBLE);
        }else{
            viewHolder.relativeLayout.setVisibility(View.GONE);
        }
        return view;
    }
}
