/*
 * ViewPager that reports the direction of each finished drag to an optional listener, which can
 * veto it. onInterceptTouchEvent records the X of every ACTION_DOWN, including touches that end up
 * in child views. onTouchEvent compares that X with the X at ACTION_UP and calls the matching
 * listener method. A false return rewrites the event to ACTION_CANCEL before ViewPager handles it.
 */
package it.fenletec.gea5.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeViewPager extends ViewPager {
    float x = 0;
    public interface OnSwipeOutListener {
        public boolean onSwipeOutLeft();
        public boolean onSwipeOutRight();
    }

    OnSwipeOutListener mOnSwipeOutListener;
    float mStartDragX;

    private Context mCtx;

    public SwipeViewPager(Context context) {
        super(context);
        mCtx = context;
    }

    public SwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCtx = context;
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mOnSwipeOutListener = listener;
    }

    /**
     * Without a listener the gesture is always allowed; the same default holds for the right-hand
     * case below.
     */
    private boolean onSwipeOutLeft()
    {
        if (mOnSwipeOutListener != null)
            return mOnSwipeOutListener.onSwipeOutLeft();
        else
            return true;
    }
    private boolean onSwipeOutRight()
    {
        if (mOnSwipeOutListener != null)
            return mOnSwipeOutListener.onSwipeOutRight();
        else
            return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only the start point is stored here; the event still goes to ViewPager, so paging
        // behaviour is unchanged.
        if((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
            mStartDragX = ev.getX();

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float currentXPosition = event.getX();

        switch (action & MotionEvent.ACTION_MASK) {
            case (MotionEvent.ACTION_UP) : {
                // Ending to the right of the start (for example 100 → 300) calls onSwipeOutLeft,
                // and ending to the left calls onSwipeOutRight. An equal X calls neither.
                if (currentXPosition > mStartDragX) {
                    Log.d("LOG_PAGER_READINGS", "swipe left");
                    if (!onSwipeOutLeft())
                        event.setAction(MotionEvent.ACTION_CANCEL);
                } else if (currentXPosition < mStartDragX) {
                    Log.d("LOG_PAGER_READINGS", "swipe right");
                    if (!onSwipeOutRight())
                        event.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
            }
        }

        // Every event, rewritten or not, still reaches ViewPager.
        return super.onTouchEvent(event);
    }

}
