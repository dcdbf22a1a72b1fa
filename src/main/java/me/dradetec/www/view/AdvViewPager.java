/*
 * Keeps the parent from taking horizontal swipes. On touch-down the pager stores the down point
 * and asks the parent not to intercept. A later move that has drifted further vertically than
 * horizontally from that point hands interception back to the parent.
 */
package me.dradetec.www.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 广告轮播：横向滑动时不让外层列表抢走触摸
 */
public class AdvViewPager extends ViewPager {

	private float downX;
	private float downY;

	public AdvViewPager(Context context) {
		super(context);
	}

	public AdvViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// 竖向滑动交还给外层
			if (Math.abs(ev.getY() - downY) > Math.abs(ev.getX() - downX)) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			break;
		}
		// The superclass result is returned unchanged; the parent requests only decide who may
		// intercept later events.
		return super.dispatchTouchEvent(ev);
	}
}
