/*
 * Copies another animation's frames, durations and one-shot flag, then calls onAnimationEnd after
 * one full pass. start() sums the frame durations and posts the end callback that many
 * milliseconds later, replacing any callback still pending.
 */
package me.dradetec.www.view;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

/**
 * 帧动画，放完最后一帧时回调 onAnimationEnd
 */
public abstract class MyAnimationDrawable extends AnimationDrawable {

	private final Handler handler = new Handler();

	private final Runnable end = new Runnable() {
		@Override
		public void run() {
			onAnimationEnd();
		}
	};

	public MyAnimationDrawable(AnimationDrawable src) {
		for (int i = 0; i < src.getNumberOfFrames(); i++) {
			addFrame(src.getFrame(i), src.getDuration(i));
		}
		setOneShot(src.isOneShot());
	}

	@Override
	public void start() {
		super.start();
		// Example: three frames of 100 ms each give a callback 300 ms after start.
		int total = 0;
		for (int i = 0; i < getNumberOfFrames(); i++) {
			total += getDuration(i);
		}
		handler.removeCallbacks(end);
		handler.postDelayed(end, total);
	}

	abstract void onAnimationEnd();
}
