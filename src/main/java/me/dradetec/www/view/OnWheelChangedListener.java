/*
 * Callback that receives a WheelView and its old and new values when they change.
 */
package me.dradetec.www.view;

public interface OnWheelChangedListener {

	/**
	 * 
	 * 滚轮变了时调用
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
