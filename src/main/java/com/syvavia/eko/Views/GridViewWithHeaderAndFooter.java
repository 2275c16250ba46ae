package com.syvavia.eko.Views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView that can show footer views below its items, each across the whole width. The items
 * keep their adapter positions; the last item row is filled with empty cells and every footer
 * takes one row of its own.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    private static class FixedViewInfo {
        View view;
        Object data;
        boolean isSelectable;
    }

    private final ArrayList<FixedViewInfo> footerViewInfos = new ArrayList<>();
    private int numColumns = 1;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called before setAdapter.
     */
    public void addFooterView(View v, Object data, boolean isSelectable) {
        FixedViewInfo info = new FixedViewInfo();
        FrameLayout container = new FullWidthFixedViewLayout(getContext());
        container.addView(v);
        info.view = container;
        info.data = data;
        info.isSelectable = isSelectable;
        footerViewInfos.add(info);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        this.numColumns = numColumns;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(footerViewInfos.isEmpty() ? adapter : new FooterViewGridAdapter(adapter));
    }

    /**
     * Measures to the grid's full inner width instead of one column.
     */
    private class FullWidthFixedViewLayout extends FrameLayout {
        FullWidthFixedViewLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
                    - GridViewWithHeaderAndFooter.this.getPaddingLeft()
                    - GridViewWithHeaderAndFooter.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    private class FooterViewGridAdapter implements ListAdapter {
        private final ListAdapter adapter;

        FooterViewGridAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        private int paddedItemCount() {
            int count = adapter == null ? 0 : adapter.getCount();
            return (count + numColumns - 1) / numColumns * numColumns;
        }

        /**
         * The footer at the given position, or null for an item, a filler cell or the cells beside
         * a footer.
         */
        private FixedViewInfo footerAt(int position) {
            int footerCell = position - paddedItemCount();
            if (footerCell >= 0 && footerCell % numColumns == 0) {
                return footerViewInfos.get(footerCell / numColumns);
            }
            return null;
        }

        private boolean isItem(int position) {
            return adapter != null && position < adapter.getCount();
        }

        @Override
        public int getCount() {
            return paddedItemCount() + footerViewInfos.size() * numColumns;
        }

        @Override
        public Object getItem(int position) {
            if (isItem(position)) return adapter.getItem(position);
            FixedViewInfo info = footerAt(position);
            return info != null ? info.data : null;
        }

        @Override
        public long getItemId(int position) {
            return isItem(position) ? adapter.getItemId(position) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return adapter != null && adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (isItem(position)) return adapter.getView(position, convertView, parent);
            FixedViewInfo info = footerAt(position);
            if (info != null) return info.view;
            // Filler cell: keeps the row's place and is never drawn.
            View filler = new View(parent.getContext());
            filler.setVisibility(View.INVISIBLE);
            return filler;
        }

        @Override
        public int getItemViewType(int position) {
            return isItem(position) ? adapter.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            return adapter != null ? adapter.getViewTypeCount() : 1;
        }

        @Override
        public boolean isEmpty() {
            return adapter == null || adapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (isItem(position)) return adapter.isEnabled(position);
            FixedViewInfo info = footerAt(position);
            return info != null && info.isSelectable;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            if (adapter != null) adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (adapter != null) adapter.unregisterDataSetObserver(observer);
        }
    }
}
