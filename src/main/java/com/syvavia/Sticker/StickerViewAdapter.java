/*
 * Supplies the cells of one sticker pack's grid, with the pack chosen by index at construction and
 * the count taken from packsLength. Each cell is a square FrameLayout around a SimpleDraweeView
 * whose image controller is built from the path "pack/position". A tap reports that same path to
 * the listener. setCellSize must be called before the grid asks for views, or the cells have size
 * 0.
 */
package com.syvavia.Sticker;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.syvavia.eko.R;
import com.syvavia.eko.Utils.FrescoUtils;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

public class StickerViewAdapter extends BaseAdapter {
    private Context context;
    private int currentPackIdx = 0;
    private int size;
    private StickerKeyboardListener delegate;

    private static final String TAG = "STICKER_ADAPTER";

    /**
     * Names are index-aligned with packsLength and with the keyboard's tab icons.
     */
    private static final String packs[] = {
            "default",
            "nero",
            "aqualien",
            "bunny",
            "beaver",
            "bat",
            "veggie"
    };

    /**
     * Number of stickers in each pack: nero has 40, so its cells map to nero/0 through nero/39.
     */
    private static final int packsLength[] = {
            32,
            40,
            56,
            32,
            24,
            16,
            16
    };

    /**
     * Must equal the length of packs and packsLength, because the keyboard builds one adapter for
     * each index below it.
     */
    public static int STICKER_PACKS_TOTAL = 7;

    public StickerViewAdapter(Context c, int idx) {
        context = c;
        currentPackIdx = idx;
    }

    private String makePathFromPos(int position) {
        // For example, pack index 2 and position 7 give "aqualien/7".
        return StickerViewAdapter.packs[currentPackIdx] + "/" + position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout cell;
        ViewHolder viewHolder;
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            cell = new FrameLayout(context);
            viewHolder = new ViewHolder();

            viewHolder.stickerView = new SimpleDraweeView(context);

            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    size,
                    size
            );

            cell.setLayoutParams(layoutParams);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_normal);
            viewHolder.stickerView.setPadding(padding, padding, padding, padding);
            GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyBuilder.newInstance(context.getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setPlaceholderImage(new ColorDrawable(context.getResources().getColor(R.color.gray_light_two)))
                    .build();
            viewHolder.stickerView.setHierarchy(hierarchy);
            // The click reads the position from the view tag when the tap happens, so a recycled
            // cell reports the position it currently shows, not the one it was created for.
            viewHolder.stickerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delegate is read when the tap happens, so a later setDelegate also
                    // applies to cells that already exist.
                    if(delegate != null) {
                        delegate.didSelectSticker(makePathFromPos((int)v.getTag()));
                    }
                }
            });
            cell.addView(viewHolder.stickerView);
            convertView = cell;
            // The holder is stored on the cell so that recycled cells skip all of the setup above.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        // The tag is reset on every bind, for new and recycled cells alike, which keeps the click
        // path in step with the image.
        viewHolder.stickerView.setTag(position);
        // A new controller is set on every bind, which replaces any image request left over from
        // the cell's previous position.
        viewHolder.stickerView.setController(FrescoUtils.draweeControllerForStickerPath(makePathFromPos(position), viewHolder.stickerView));

        return convertView;
    }

    public void setCellSize(int s) {
        this.size = s;
    }

    public int getCount() {
        return StickerViewAdapter.packsLength[currentPackIdx];
    }

    /**
     * Item objects and ids are not used; taps go through each cell's own click listener instead.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public void setDelegate(StickerKeyboardListener del) {
        this.delegate = del;
    }

    public interface StickerKeyboardListener {
        void didSelectSticker(String stickerPath);
    }


    private class ViewHolder {
        SimpleDraweeView stickerView;
    }
}
