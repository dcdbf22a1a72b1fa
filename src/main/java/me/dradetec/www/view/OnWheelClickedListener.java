package me.dradetec.www.view;

/**
 * 滚轮项改变调用点击事件
 */
public interface OnWheelClickedListener {

	/**
	 * 调用回调函数
	 * 
	 * @param wheel
	 *            - 轮子
	 */
	void onItemClicked(WheelView wheel, int itemIndex);
}
