/*
 * Vertical picker that draws the adapter's strings with currentItem on a highlighted centre band.
 * scrollingOffset shifts every row by up to half a row. Drags call doScroll directly. Flings and
 * the final snap go through a Scroller, whose positions computeScroll turns into deltas for
 * doScroll. doScroll moves currentItem whenever the offset passes half a row and stops at both
 * ends. Listeners hear item changes, taps, and one start and one finish per movement.
 */
package me.dradetec.www.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：竖直拖动或甩动，停下时对齐到某一项，中间一项为当前项
 */
public class WheelView extends View {

	private static final int TEXT_COLOR = 0xff888888;
	private static final int CURRENT_TEXT_COLOR = 0xff333333;
	private static final int CENTER_COLOR = 0x22000000;
	private static final int LINE_COLOR = 0xffdddddd;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private int visibleItems = 5;
	/**
	 * 2.2 times an 18 sp text size; with a scaled density of 2 that is 36 px text in 79 px rows.
	 */
	private final int itemHeight;

	// 内容相对当前项的偏移（像素，向下为正）
	private int scrollingOffset;
	/**
	 * Covers a whole movement, including the fling and the snap, so each start notification is
	 * paired with one finish.
	 */
	private boolean scrolling;
	private boolean touching;
	private boolean dragging;
	private float downY;
	private float lastTouchY;
	/**
	 * The last Scroller position read by computeScroll. It is reset to 0 before each fling or
	 * snap, because both start the Scroller at 0.
	 */
	private int lastScrollY;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint centerPaint = new Paint();
	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	private final int touchSlop;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
		textPaint.setTextAlign(Paint.Align.CENTER);
		itemHeight = (int) (textPaint.getTextSize() * 2.2f);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Counts rows from the centre to the tap, allowing for the current offset.
				// Example: height 400, row 80, offset 0 and a tap at y 330 give round(130 / 80) =
				// 2, so currentItem + 2 is reported.
				int items = Math.round((e.getY() - getHeight() / 2f - scrollingOffset) / itemHeight);
				int index = currentItem + items;
				if (adapter != null && index >= 0 && index < adapter.getItemsCount()) {
					for (OnWheelClickedListener l : clickingListeners) {
						l.onItemClicked(WheelView.this, index);
					}
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				lastScrollY = 0;
				// The limits are unbounded; the ends of the list are enforced by doScroll, whose
				// true result makes computeScroll stop the Scroller.
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
				startScrolling();
				invalidate();
				return true;
			}
		});
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Stops any motion and clamps currentItem into the new range, 0 for an empty or null
		// adapter, without notifying change listeners.
		scroller.forceFinished(true);
		scrollingOffset = 0;
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		requestLayout();
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
		scroller.forceFinished(true);
		scrollingOffset = 0;
		changeCurrent(index);
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private void changeCurrent(int index) {
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, old, index);
			}
		}
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener l : scrollingListeners) {
				l.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener l : scrollingListeners) {
				l.onScrollingFinished(this);
			}
		}
	}

	/**
	 * 移动内容，越过半项即换当前项；到头时返回 true
	 */
	private boolean doScroll(int delta) {
		// -1 when there are no items, so nothing moves and the caller is told an end was hit.
		int max = adapter == null ? -1 : adapter.getItemsCount() - 1;
		if (max < 0) {
			return true;
		}
		scrollingOffset += delta;
		// Example: row 80, offset 0 and delta +130 give round(1.625) = 2. Content moving down
		// brings earlier items to the centre, so the current item drops by 2 and the offset
		// becomes 130 - 160 = -30.
		int count = Math.round((float) scrollingOffset / itemHeight);
		int pos = currentItem - count;
		if (pos < 0) {
			pos = 0;
		} else if (pos > max) {
			pos = max;
		}
		// Only the rows actually moved are subtracted, so when pos was clamped the excess stays in
		// the offset.
		scrollingOffset -= (currentItem - pos) * itemHeight;
		changeCurrent(pos);
		int limit = itemHeight / 2;
		// An offset beyond half a row can only remain after clamping, so it signals that the first
		// or last item was reached. The offset is then capped.
		boolean atEnd = scrollingOffset > limit || scrollingOffset < -limit;
		scrollingOffset = Math.max(-limit, Math.min(limit, scrollingOffset));
		invalidate();
		return atEnd;
	}

	/**
	 * 对齐到当前项
	 */
	private void justify() {
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, -scrollingOffset, 300);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			if (doScroll(delta)) {
				scroller.forceFinished(true);
			}
			postInvalidate();
		} else if (scrolling && !touching) {
			if (scrollingOffset != 0) {
				justify();
			} else {
				finishScrolling();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return true;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touching = true;
			dragging = false;
			downY = lastTouchY = event.getY();
			scroller.forceFinished(true);
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
				dragging = true;
				startScrolling();
			}
			if (dragging) {
				int delta = (int) (event.getY() - lastTouchY);
				// Only the integer part of the move is consumed, so fractional pixels carry over
				// to the next move.
				lastTouchY += delta;
				doScroll(delta);
			}
			break;
		}
		// Every event also reaches the gesture detector, which may start a fling or report a tap
		// before the release handling below.
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touching = false;
			// If a fling is running, the snap is left to computeScroll. Otherwise it starts here,
			// and startScrolling covers a release that left an offset without a drag having
			// started.
			if (scroller.isFinished()) {
				if (scrollingOffset != 0) {
					startScrolling();
					justify();
				} else {
					finishScrolling();
				}
			}
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxLength = adapter == null ? 0 : adapter.getMaximumLength();
		// Fits getMaximumLength wide CJK characters plus padding, with one row height as extra
		// margin.
		int width = (int) (maxLength * textPaint.measureText("中")) + getPaddingLeft() + getPaddingRight() + itemHeight;
		int height = visibleItems * itemHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		float center = getHeight() / 2f;
		// 当前项的高亮条
		centerPaint.setColor(CENTER_COLOR);
		canvas.drawRect(0, center - itemHeight / 2f, width, center + itemHeight / 2f, centerPaint);
		centerPaint.setColor(LINE_COLOR);
		canvas.drawRect(0, center - itemHeight / 2f - 1, width, center - itemHeight / 2f + 1, centerPaint);
		canvas.drawRect(0, center + itemHeight / 2f - 1, width, center + itemHeight / 2f + 1, centerPaint);
		if (adapter == null) {
			return;
		}
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Moves the baseline so the glyphs are vertically centred on the row's y.
		float baseline = -(fm.ascent + fm.descent) / 2;
		// One extra row on each side is drawn so rows can slide in from the edges. Example: 5
		// visible rows give half 3, drawing rows -3 to 3.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= adapter.getItemsCount()) {
				continue;
			}
			String text = adapter.getItem(index);
			float y = center + i * itemHeight + scrollingOffset;
			// 离中间越远越淡
			float fade = Math.min(1f, Math.abs(y - center) / (half * itemHeight));
			// Example: half 3 and row 80 put a row 120 px from the centre at fade 0.5, giving
			// alpha 255 × 0.65 = 165.
			textPaint.setColor(i == 0 ? CURRENT_TEXT_COLOR : TEXT_COLOR);
			textPaint.setAlpha((int) (255 * (1 - fade * 0.7f)));
			canvas.drawText(text, width / 2f, y + baseline, textPaint);
		}
	}
}
