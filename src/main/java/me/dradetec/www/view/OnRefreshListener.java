/*
 * Two callbacks: one for a pull-down refresh, one for loading more.
 */
package me.dradetec.www.view;

public interface OnRefreshListener {

	// 下拉刷新
	public void onDownPullRefresh();

	// 加载更多
	public void onLoadingMore();

}
