/*
 * Builds the sticker keyboard as a vertical layout: an icon tab strip sits above a ViewPager that
 * has one four-column GridView per sticker pack. The constructor stores the width and the
 * listener, and init then builds every grid up front. The pager adapter only attaches and detaches
 * those prebuilt grids, so every page keeps its adapter for the life of the view.
 * measureStickerPopupHeight gives callers the height to use before the view exists.
 */
package com.syvavia.Sticker;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.Eko;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.Utilities;

import java.util.ArrayList;

import org.telegram.messenger.PagerSlidingTabStrip;

public class StickerKeyboardView extends LinearLayout {
    private ArrayList<GridView> views;
    private ArrayList<StickerViewAdapter> adapters;
    private StickerViewAdapter.StickerKeyboardListener stickerKeyboardListener;

    private int width;

    public static final String SHARED_PREF_KEYBOARD_HEIGHT = "com.syvavia.eko.keyboard_height";
    public static final int DEFAULT_HEIGHT = 270;

    public StickerKeyboardView(Context context, int w, StickerViewAdapter.StickerKeyboardListener skl) {
        super(context);
        this.adapters = new ArrayList<>();
        this.views = new ArrayList<>();
        // Width and listener must be assigned before init, because init reads both when it builds
        // each pack adapter.
        this.width = w;
        this.stickerKeyboardListener = skl;
        init();
    }

    public static int measureStickerPopupHeight(Context context) {
        // -1 marks a height that has not been saved, because the stored value is otherwise a real
        // height.
        int savedHeight = context.getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE).getInt(StickerKeyboardView.SHARED_PREF_KEYBOARD_HEIGHT, -1);
        if(savedHeight == -1) {
            savedHeight = Utilities.dp(StickerKeyboardView.DEFAULT_HEIGHT, context);
        }
        return savedHeight;
    }

    public void setHeight(int newHeight) {
        // Changing the height requires layout params, so the view must already have been added to
        // a parent.
        getLayoutParams().height = newHeight;
        requestLayout();
    }

    private void init() {
        LinearLayout linearLayout;

        setOrientation(LinearLayout.VERTICAL);
        // Each pack index from 0 to STICKER_PACKS_TOTAL-1 gets one grid, and that index also picks
        // the tab icon in StickerPagesAdapter.
        for(int i = 0; i < StickerViewAdapter.STICKER_PACKS_TOTAL; i++) {
            GridView gridview = new GridView(getContext());
            StickerViewAdapter stickerViewAdapter = new StickerViewAdapter(getContext(), i);
            stickerViewAdapter.setDelegate(stickerKeyboardListener);
            // Four equal columns share the width using integer division: a width of 1080 gives
            // 270-pixel cells, and a width of 1082 also gives 270, with the remainder left over.
            stickerViewAdapter.setCellSize(this.width / 4);
            gridview.setNumColumns(4);

            gridview.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.padding_small));
            gridview.setAdapter(stickerViewAdapter);
            adapters.add(stickerViewAdapter);
            views.add(gridview);
        }

        ViewPager pager = new ViewPager(getContext());
        pager.setAdapter(new StickerPagesAdapter());

        PagerSlidingTabStrip tabs = new PagerSlidingTabStrip(getContext());
        // The pager already has its adapter at this point, so the strip can read the page count
        // and icons from it.
        tabs.setViewPager(pager);
        tabs.setIndicatorColor(CustomNetworkValues.PrimaryColor());

        // Border color of 'underline'
        tabs.setUnderlineColorResource(R.color.White);

        linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0F));
        // The 48dp strip height becomes pixels through the display density; at density 2.0 it is
        // 96 pixels tall.
        addView(linearLayout, new LayoutParams(LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STRIP_HEIGHT, getResources().getDisplayMetrics())));

        addView(pager);

    }

    private static final int STRIP_HEIGHT = 48;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions become EXACTLY at the sizes offered, so this view fills the space its
        // parent gives it whatever mode was requested.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only the field changes here; the pack adapters built in init keep the listener they were
     * given.
     */
    public void setListener(StickerViewAdapter.StickerKeyboardListener skl) {
        this.stickerKeyboardListener = skl;
    }

    /**
     * Rebuilds the visible cells of every grid so that each one is bound again by its adapter.
     */
    public void invalidateViews() {
        for(GridView view : views) {
            if(view != null) {
                view.invalidateViews();
            }
        }
    }

    private class StickerPagesAdapter extends PagerAdapter implements PagerSlidingTabStrip.IconTabProvider {
        /**
         * Icon order must match the pack order in StickerViewAdapter, because a page position
         * indexes this array directly.
         */
        private int icons[] = {
                R.drawable.ic_sticker_default,
                R.drawable.ic_sticker_nero,
                R.drawable.ic_sticker_aqualien,
                R.drawable.ic_sticker_bunny,
                R.drawable.ic_sticker_beaver,
                R.drawable.ic_sticker_bat,
                R.drawable.ic_sticker_veggie,
        };

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The grid is only detached and stays in views, so instantiateItem reuses the same
            // instance later.
            View v = StickerKeyboardView.this.views.get(position);
            container.removeView(v);
        }

        @Override
        public int getCount() {
            return StickerKeyboardView.this.views.size();
        }

        @Override
        public int getPageIconResId(int position) {
            return this.icons[position];
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Each page's key object is its grid view, so a view matches its page only by
            // identity.
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = StickerKeyboardView.this.views.get(position);
            container.addView(v);
            return v;
        }
    }
}
