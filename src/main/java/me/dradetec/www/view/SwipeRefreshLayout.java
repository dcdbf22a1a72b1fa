/*
 * Frame layout around its first ListView child, which is found lazily and made to report scroll
 * state here. A downward drag at the list's top is intercepted, tracked as pullDistance and drawn
 * as a bar that grows from the centre. Releasing past refreshDistance sets refreshing and calls
 * onRefresh. An upward drag that leaves the list at its bottom sets loading, adds a footer row and
 * calls onLoad; this is checked on finger up and when scrolling stops. Refresh and load exclude
 * each other, and the caller clears them with setRefreshing(false) and setLoading(false).
 */
package me.dradetec.www.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import me.dradetec.R;

/**
 * 包着一个ListView：在顶部下拉刷新，滑到底部上拉加载更多
 */
public class SwipeRefreshLayout extends FrameLayout implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	public enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH, DISABLED
	}

	private final int touchSlop;
	private final int barHeight;
	/**
	 * 64 dp is about 128 px at density 2. pullDistance is half the finger travel, so that needs
	 * 256 px of finger movement.
	 */
	private final int refreshDistance;
	private final Paint paint = new Paint();
	private int[] colors = { 0xff33b5e5, 0xff99cc00, 0xffffbb33, 0xffff4444 };

	private ListView listView;
	private View footerView;
	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;
	private Mode mode = Mode.PULL_FROM_START;
	private boolean loadNoFull = false;
	private boolean refreshing = false;
	private boolean loading = false;

	private float downY;
	private float lastY;
	private float pullDistance = -1; // 大于等于0表示正在下拉

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		barHeight = (int) (4 * density);
		refreshDistance = (int) (64 * density);
		setWillNotDraw(false);
	}

	private ListView getListView() {
		// Once found, the list is cached and given this layout as its scroll listener, replacing
		// any earlier one.
		if (listView == null) {
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i) instanceof ListView) {
					listView = (ListView) getChildAt(i);
					listView.setOnScrollListener(this);
					break;
				}
			}
		}
		return listView;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		getListView();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Recorded before the children see the event, so the pull check and the load check
			// measure from the real down point even when the list consumes the touches.
			downY = lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			lastY = ev.getY();
			break;
		}
		boolean handled = super.dispatchTouchEvent(ev);
		// Checked after dispatch, so an upward drag that leaves the list at its end can load
		// without waiting for a scroll-state change.
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			tryLoad();
		}
		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		ListView lv = getListView();
		// canScrollVertically(-1) false means the list is at its top. Only then does a downward
		// drag past touchSlop become a pull that this layout takes over.
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && lv != null && canRefresh()
				&& ev.getY() - downY > touchSlop && !lv.canScrollVertically(-1)) {
			pullDistance = 0;
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pullDistance >= 0) {
				// Never negative, so moving back above the start point shrinks the bar to nothing
				// without ending the pull.
				pullDistance = Math.max(0, (ev.getY() - downY) / 2);
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A CANCEL never refreshes, however far the pull went.
			boolean release = pullDistance >= refreshDistance && ev.getActionMasked() == MotionEvent.ACTION_UP;
			pullDistance = -1;
			invalidate();
			if (release) {
				setRefreshing(true);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean canRefresh() {
		return (mode == Mode.PULL_FROM_START || mode == Mode.BOTH) && !refreshing && !loading;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			tryLoad();
		}
	}

	/**
	 * 上拉到列表底部时加载更多
	 */
	private void tryLoad() {
		ListView lv = getListView();
		// downY - lastY being positive means the finger moved up. !canScrollVertically(1) means
		// the list is at its bottom. Unless loadNoFull is set, the list must also be able to
		// scroll up, which leaves out lists shorter than the view.
		if ((mode == Mode.PULL_FROM_END || mode == Mode.BOTH) && onLoadListener != null && !loading && !refreshing
				&& downY - lastY >= touchSlop && lv != null && !lv.canScrollVertically(1)
				&& (loadNoFull || lv.canScrollVertically(-1))) {
			setLoading(true);
			onLoadListener.onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int width = getWidth();
		// The colour index steps every 250 ms, cycling through the four colours.
		// postInvalidateDelayed keeps redrawing until refreshing is cleared.
		if (refreshing) {
			// 刷新中：顶部色条轮流变色
			paint.setColor(colors[(int) (System.currentTimeMillis() / 250 % colors.length)]);
			canvas.drawRect(0, 0, width, barHeight, paint);
			postInvalidateDelayed(250);
		} else if (pullDistance > 0) {
			// 下拉中：色条从中间向两边变长，够长松手即刷新
			float half = width / 2f * Math.min(1f, pullDistance / refreshDistance);
			// Example: refreshDistance 128 px, pull 64 px and width 720 give half = 360 × 0.5 =
			// 180, a bar from 180 to 540.
			paint.setColor(colors[0]);
			canvas.drawRect(width / 2f - half, 0, width / 2f + half, barHeight, paint);
		}
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void setOnLoadListener(OnLoadListener listener) {
		onLoadListener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		invalidate();
	}

	/**
	 * 显示或去掉列表底部的加载中
	 */
	public void setLoading(boolean loading) {
		// Same-value calls return early, so the footer is never added twice.
		if (this.loading == loading) {
			return;
		}
		this.loading = loading;
		ListView lv = getListView();
		if (lv == null) {
			return;
		}
		if (loading) {
			if (footerView == null) {
				footerView = LayoutInflater.from(getContext()).inflate(R.layout.listview_circle_footer, lv, false);
			}
			lv.addFooterView(footerView, null, false);
			// The new footer is the last row, so this brings the loading row into view.
			lv.setSelection(lv.getCount() - 1);
		} else if (footerView != null) {
			lv.removeFooterView(footerView);
		}
	}

	/**
	 * 四个颜色资源id
	 */
	public void setColor(int color1, int color2, int color3, int color4) {
		// The resolved values replace the default palette, which both the pull bar and the
		// refreshing cycle read.
		colors = new int[] { getResources().getColor(color1), getResources().getColor(color2),
				getResources().getColor(color3), getResources().getColor(color4) };
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * 列表不满一屏时是否也能加载更多
	 */
	public void setLoadNoFull(boolean loadNoFull) {
		this.loadNoFull = loadNoFull;
	}
}
