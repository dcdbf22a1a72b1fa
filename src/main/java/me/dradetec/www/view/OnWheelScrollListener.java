package me.dradetec.www.view;

/**
 * 滚轮滚动滚动监听
 */
public interface OnWheelScrollListener {
	/**
	 * 滚动刚刚开始时调用
	 */
	void onScrollingStarted(WheelView wheel);

	/**
	 * 当滚动结束时调用
	 */
	void onScrollingFinished(WheelView wheel);
}
