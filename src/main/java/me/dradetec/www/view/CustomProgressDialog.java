/*
 * Loading dialog with a message line and an image whose background is a frame animation chosen by
 * resource id. The animation starts on every show(). removeCache() stops it, detaches its callback
 * and clears the view's background, so the view no longer holds the drawable.
 */
package me.dradetec.www.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import me.dradetec.R;

/**
 * 加载中对话框：逐帧动画加提示文字
 */
public class CustomProgressDialog extends android.app.Dialog {

	private ImageView loadingIv;
	private AnimationDrawable animation;

	public CustomProgressDialog(Context context, String message, int animResId) {
		super(context, R.style.CommonDialog);
		setContentView(R.layout.progress_dialog);
		setCanceledOnTouchOutside(false);
		loadingIv = (ImageView) findViewById(R.id.loadingIv);
		loadingIv.setBackgroundResource(animResId);
		// The cast assumes animResId names an animation-list drawable; any other drawable type
		// throws ClassCastException here.
		animation = (AnimationDrawable) loadingIv.getBackground();
		((TextView) findViewById(R.id.loadingTv)).setText(message);
	}

	@Override
	public void show() {
		super.show();
		if (animation != null) {
			animation.start();
		}
	}

	/**
	 * 停止并释放帧动画
	 */
	public void removeCache() {
		if (animation != null) {
			animation.stop();
			animation.setCallback(null);
			animation = null;
		}
		// Runs even when animation is already null, so a second removeCache call only clears the
		// background again.
		loadingIv.setBackgroundDrawable(null);
	}
}
