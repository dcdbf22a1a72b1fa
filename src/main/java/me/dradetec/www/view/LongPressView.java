/*
 * Image view that repeats its long click while held. Each performLongClick posts the repeat
 * runnable 150 ms later, and that runnable calls performLongClick again. The chain ends on finger
 * up or cancel, when the view is no longer pressed, or when the window has lost focus.
 */
package me.dradetec.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 长按不放时连续触发长按事件，直到松手
 */
public class LongPressView extends ImageView {

	private static final int REPEAT_DELAY = 150;

	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			// 弹出对话框（失去焦点）后不再连发
			if (isPressed() && hasWindowFocus()) {
				performLongClick();
			}
		}
	};

	public LongPressView(Context context) {
		super(context);
	}

	public LongPressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean performLongClick() {
		boolean handled = super.performLongClick();
		// Removing before posting keeps at most one repeat pending, even when the system also
		// delivers a long click.
		removeCallbacks(repeat);
		postDelayed(repeat, REPEAT_DELAY);
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			removeCallbacks(repeat);
		}
		return super.onTouchEvent(event);
	}
}
