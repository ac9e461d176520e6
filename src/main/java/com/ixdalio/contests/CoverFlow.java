package com.ixdalio.contests;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The home screen's gallery of contest covers; it tells whether a fling is still moving it.
 */
public class CoverFlow extends Gallery {

    /**
     * A fling is over once the gallery has not moved for this long.
     */
    private static final long FLING_IDLE_MS = 100;

    private volatile boolean mFling;
    private volatile long mLastMove;

    public CoverFlow(Context context) {
        super(context);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mLastMove = SystemClock.uptimeMillis();
        mFling = true;
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Gallery calls this at each step of its own scrolling.
        mLastMove = SystemClock.uptimeMillis();
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public boolean isFling() {
        if (mFling && SystemClock.uptimeMillis() - mLastMove > FLING_IDLE_MS) {
            mFling = false;
        }
        return mFling;
    }
}
