/*
 * Shows the wall-clock time while the view is attached, by reposting one Runnable on the view's
 * handler. Attaching starts the loop and detaching stops it; the ticking flag also stops a run
 * that is already queued.
 */
package me.dradetec.www.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 数字时钟：显示当前时间 HH:mm:ss，每秒走一次
 */
public class CustomDigitalClock extends TextView {

	private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	private boolean ticking;

	private Runnable ticker = new Runnable() {
		@Override
		public void run() {
			if (!ticking) {
				return;
			}
			setText(sdf.format(new Date()));
			// 对齐到下一整秒
			postDelayed(this, 1000 - System.currentTimeMillis() % 1000);
		}
	};

	public CustomDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ticking = true;
		// Runs at once so the time appears without waiting for the next second.
		ticker.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		ticking = false;
		removeCallbacks(ticker);
		super.onDetachedFromWindow();
	}
}
