/*
 * ListView with its own pull-down header as row 0 and a load-more footer. Both are hidden by a
 * negative top padding equal to their measured height. onTouchEvent turns a downward drag at the
 * top of the list into header padding and moves through three states: pull, release, refreshing.
 * Releasing in the release state calls onDownPullRefresh. Reaching the last row when scrolling
 * stops shows the footer and calls onLoadingMore. The caller ends each with hideHeaderView or
 * hideFooterView, which clear what blocks a repeat trigger.
 */
package me.dradetec.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.dradetec.R;

/**
 * 下拉刷新、滑到底部加载更多的列表（第0行是自己的下拉头）
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * The header goes 0→1→2 on drag and release and can fall from 1 back to 0. Only hideHeaderView
	 * brings it out of 2.
	 */
	private static final int DOWN_PULL_REFRESH = 0; // 下拉刷新
	private static final int RELEASE_REFRESH = 1; // 松开刷新
	private static final int REFRESHING = 2; // 正在刷新

	private View headerView;
	private int headerViewHeight;
	private ImageView ivArrow;
	private ProgressBar mProgressBar;
	private TextView tvState;
	private TextView tvLastUpdateTime;
	private RotateAnimation upAnimation;
	private RotateAnimation downAnimation;

	private View footerView;
	private int footerViewHeight;

	private int currentState = DOWN_PULL_REFRESH;
	private boolean isLoadingMore = false;
	/**
	 * -1 means there is no usable start point, so the next move becomes the start.
	 */
	private int downY = -1;
	/**
	 * Set once a drag is taken over. Later moves then only need some header to show, instead of
	 * passing touchSlop again.
	 */
	private boolean pulling = false;
	private final int touchSlop;
	private OnRefreshListener mOnRefreshListener;

	public RefreshListView(Context context) {
		this(context, null);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		initHeaderView();
		initFooterView();
		setOnScrollListener(this);
	}

	private void initHeaderView() {
		headerView = LayoutInflater.from(getContext()).inflate(R.layout.listview_circle_header, null);
		ivArrow = (ImageView) headerView.findViewById(R.id.iv_listview_header_arrow);
		mProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_listview_header);
		tvState = (TextView) headerView.findViewById(R.id.tv_listview_header_state);
		tvLastUpdateTime = (TextView) headerView.findViewById(R.id.tv_listview_header_last_update_time);
		tvLastUpdateTime.setText("最后刷新时间: " + getLastUpdateTime());

		// measure(0, 0) is an UNSPECIFIED spec, which gives the header's natural height before
		// layout so the hiding padding can be computed.
		headerView.measure(0, 0);
		headerViewHeight = headerView.getMeasuredHeight();
		headerView.setPadding(0, -headerViewHeight, 0, 0);
		addHeaderView(headerView, null, false);

		upAnimation = new RotateAnimation(0f, -180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		upAnimation.setDuration(300);
		upAnimation.setFillAfter(true);
		downAnimation = new RotateAnimation(-180f, -360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		downAnimation.setDuration(300);
		downAnimation.setFillAfter(true);
	}

	private void initFooterView() {
		footerView = LayoutInflater.from(getContext()).inflate(R.layout.listview_circle_footer, null);
		footerView.measure(0, 0);
		footerViewHeight = footerView.getMeasuredHeight();
		footerView.setPadding(0, -footerViewHeight, 0, 0);
		addFooterView(footerView, null, false);
	}

	private String getLastUpdateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			int moveY = (int) ev.getY();
			// 不在顶部时重新记下起点
			if (downY == -1 || !atTop()) {
				// Restarting here means a drag that began mid-list pulls the header from where it
				// reaches the top, not from the original down point.
				downY = moveY;
			}
			// The header shows half the drag distance. Example: a 120 px header and a 300 px drag
			// give -120 + 150 = 30, so the header is fully shown with 30 px to spare, and a
			// positive value flips the state to release.
			int paddingTop = -headerViewHeight + (moveY - downY) / 2;
			// Before taking over, the finger must travel down more than touchSlop. After that the
			// pull continues while any part of the header would show.
			if (currentState != REFRESHING && atTop()
					&& (pulling ? paddingTop > -headerViewHeight : moveY - downY > touchSlop)) {
				if (paddingTop > 0 && currentState == DOWN_PULL_REFRESH) {
					currentState = RELEASE_REFRESH;
					updateHeader();
				} else if (paddingTop < 0 && currentState == RELEASE_REFRESH) {
					currentState = DOWN_PULL_REFRESH;
					updateHeader();
				}
				headerView.setPadding(0, paddingTop, 0, 0);
				if (!pulling) {
					// 下拉由这里接管，列表本身取消这次点按
					pulling = true;
					// A copy of the event as CANCEL goes to ListView so it ends its own handling
					// of this gesture. The copy is recycled after use.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			pulling = false;
			// A release past the threshold pins the header at full height and starts the refresh.
			// A short pull snaps the header back to hidden. During REFRESHING the header is left
			// as it is.
			if (currentState == RELEASE_REFRESH) {
				headerView.setPadding(0, 0, 0, 0);
				currentState = REFRESHING;
				updateHeader();
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onDownPullRefresh();
				}
			} else if (currentState == DOWN_PULL_REFRESH) {
				headerView.setPadding(0, -headerViewHeight, 0, 0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean atTop() {
		// Row 0 must be the first visible row and its top must not sit above the list's top
		// padding; an empty list also counts as at the top.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	/**
	 * 按当前状态刷新下拉头
	 */
	private void updateHeader() {
		switch (currentState) {
		case DOWN_PULL_REFRESH:
			tvState.setText("下拉刷新");
			ivArrow.startAnimation(downAnimation);
			break;
		case RELEASE_REFRESH:
			tvState.setText("松开刷新");
			ivArrow.startAnimation(upAnimation);
			break;
		case REFRESHING:
			ivArrow.clearAnimation();
			ivArrow.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			tvState.setText("正在刷新中...");
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 停止滚动且已到最后一行时加载更多
		if (scrollState == SCROLL_STATE_IDLE && !isLoadingMore && mOnRefreshListener != null
				&& getLastVisiblePosition() == getCount() - 1) {
			// The flag blocks repeats until hideFooterView. getCount includes the header and
			// footer rows, so last position count-1 is the footer row itself.
			isLoadingMore = true;
			footerView.setPadding(0, 0, 0, 0);
			setSelection(getCount());
			mOnRefreshListener.onLoadingMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * 刷新完成，隐藏下拉头
	 */
	public void hideHeaderView() {
		// Restores the arrow and spinner that updateHeader swapped for REFRESHING, and stamps a
		// new last-refresh time.
		headerView.setPadding(0, -headerViewHeight, 0, 0);
		ivArrow.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		tvState.setText("下拉刷新");
		tvLastUpdateTime.setText("最后刷新时间: " + getLastUpdateTime());
		currentState = DOWN_PULL_REFRESH;
	}

	/**
	 * 加载更多完成，隐藏底部
	 */
	public void hideFooterView() {
		footerView.setPadding(0, -footerViewHeight, 0, 0);
		isLoadingMore = false;
	}

	/**
	 * 显示正在刷新的下拉头（由调用者自己去刷新）
	 */
	public void refreshHeaderView() {
		headerView.setPadding(0, 0, 0, 0);
		currentState = REFRESHING;
		updateHeader();
		// Scrolls to the header so the spinner is seen. Touches leave the header alone until
		// hideHeaderView runs.
		setSelection(0);
	}
}
