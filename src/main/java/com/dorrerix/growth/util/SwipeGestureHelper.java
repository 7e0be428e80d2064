/*
 * Detects a left-to-right swipe by comparing where a touch went down with where it came up, and
 * reports it to a listener. The owner must forward its touch events to onTouchEvent, with the down
 * event before the up event.
 */
package com.dorrerix.growth.util;

import android.content.Context;
import android.view.MotionEvent;

/**
 * 识别从左向右的滑动手势
 */
public class SwipeGestureHelper {
    private static final float MIN_SWIPE_DISTANCE_DP = 100;

    public interface SwipeListener {
        void onSwipeRight();
    }

    private final SwipeListener listener;
    private final float minSwipeDistance;
    private float downX;
    private float downY;

    public SwipeGestureHelper(Context context, SwipeListener listener) {
        this.listener = listener;
        // 100 dp converted to pixels, so at density 2.0 a swipe must cover 200 px.
        this.minSwipeDistance = MIN_SWIPE_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // At density 2.0, dx 250 with dy -80 counts as a swipe, while dx 250 with dy 300
                // does not.
                float dx = event.getX() - downX;
                // 水平距离足够且大于垂直距离才算右滑
                if (dx >= minSwipeDistance && dx > Math.abs(event.getY() - downY)) {
                    listener.onSwipeRight();
                    return true;
                }
                return false;
            default:
                // Move and cancel events are ignored; only the down and up positions matter.
                return false;
        }
    }
}
