package com.syvavia.Thread;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

/**
 * Bubble (or overlay) of one of my own messages. A long press runs the callback the adapter sets
 * (the message's action menu); a tap is handed to the list as a click on the row.
 */
public class MessageRelativeLayout extends RelativeLayout {

    private Runnable callback;
    /**
     * When set, only the rightmost rightOffset pixels take touches: the sticker drawn at the
     * right edge of a full-width row. Touches left of it go to the list.
     */
    private int rightOffset;
    /**
     * Whether this bubble is the last of a run of my messages (the one drawn with a tail).
     */
    private boolean isBottomStack;

    public MessageRelativeLayout(Context context) {
        super(context);
        init();
    }

    public MessageRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessageRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (callback != null) {
                    callback.run();
                    return true;
                }
                return false;
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewParent parent = getParent();
                while (parent != null && !(parent instanceof AbsListView)) {
                    parent = parent.getParent();
                }
                if (parent != null) {
                    AbsListView list = (AbsListView) parent;
                    int position = list.getPositionForView(MessageRelativeLayout.this);
                    if (position != AbsListView.INVALID_POSITION) {
                        list.performItemClick(MessageRelativeLayout.this, position, list.getItemIdAtPosition(position));
                    }
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && rightOffset > 0 && event.getX() < getWidth() - rightOffset) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    public void setRightOffset(int rightOffset) {
        this.rightOffset = rightOffset;
    }

    public void setIsBottomStack(boolean isBottomStack) {
        this.isBottomStack = isBottomStack;
    }
}
