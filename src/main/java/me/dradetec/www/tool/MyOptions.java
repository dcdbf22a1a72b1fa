/*
 * Builds a new options object on every call; callers who want a shared instance must keep it
 * themselves.
 */
package me.dradetec.www.tool;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import me.dradetec.R;

/**
 * 列表图片的显示参数
 */
public class MyOptions {

	/**
	 * 加载中、地址为空、加载失败都显示ic_nopic；内存和磁盘都缓存
	 */
	public static DisplayImageOptions getListOptions() {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_nopic)
				.showImageForEmptyUri(R.drawable.ic_nopic)
				.showImageOnFail(R.drawable.ic_nopic)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}
}
