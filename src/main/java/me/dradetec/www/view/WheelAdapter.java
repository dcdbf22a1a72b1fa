/*
 * Supplies a wheel's items as text by index, along with their count and maximum length.
 */
package me.dradetec.www.view;

public interface WheelAdapter {
	/**
	 * 返回项目的数目
	 * 
	 * @return 项目数量
	 */
	int getItemsCount();

	/**
	 * 返回指定项目
	 * 
	 * @param index
	 * @return 项目文字
	 */
	String getItem(int index);

	/**
	 * 返回最大信息长度
	 * 
	 * @return 最大长度
	 */
	int getMaximumLength();
}
