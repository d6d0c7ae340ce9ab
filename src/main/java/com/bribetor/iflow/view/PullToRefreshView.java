/*
 * Vertical layout that takes over a drag once its first child is scrolled to the top, and on a
 * release more than PULL_DISTANCE pixels below the press calls the listener; refreshing then stays
 * true, blocking further calls, until finishRefresh.
 */
package com.bribetor.iflow.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * 下拉刷新：在顶部下拉时回调 OnRefreshListener，finishRefresh 结束刷新
 */
public class PullToRefreshView extends LinearLayout {
    private static final int PULL_DISTANCE = 120;
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private float downY;

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshView view);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void finishRefresh() {
        refreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The press point serves both the intercept test and the release distance.
            downY = event.getY();
        }
        // 子视图滚到顶部后继续下拉，由本视图处理
        return event.getAction() == MotionEvent.ACTION_MOVE && event.getY() > downY
                && !getChildAt(0).canScrollVertically(-1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pressing at y=10 and releasing at y=300 moves 290 px, over 120, so the listener runs;
        // the intercept above needs at least one child.
        if (event.getAction() == MotionEvent.ACTION_UP && event.getY() - downY > PULL_DISTANCE
                && !refreshing && onRefreshListener != null) {
            refreshing = true;
            onRefreshListener.onRefresh(this);
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
