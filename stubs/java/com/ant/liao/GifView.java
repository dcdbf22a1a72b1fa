/*
 * Stand-in for the GifView library view (com.ant.liao.GifView), which no registry serves. Only the
 * members the app calls: it shows the GIF resource it is given, animated through
 * android.graphics.Movie, or as a still picture through BitmapFactory when Movie cannot decode it,
 * drawn at the size set by setShowDimension (centred in the view).
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

public class GifView extends View {

	/** 加载方式：先加载后显示、边加载边显示、只显示第一帧再显示 */
	public enum GifImageType {
		WAIT_FINISH, SYNC_DECODER, COVER
	}

	private Movie movie;
	private Bitmap bitmap;
	private int showWidth = -1;
	private int showHeight = -1;
	/** 这里在setGifImage中一次解码完成，三种方式显示效果相同 */
	private GifImageType imageType = GifImageType.SYNC_DECODER;
	private long start;

	public GifView(Context context) {
		super(context);
	}

	/** 显示一个GIF资源 */
	public void setGifImage(int resId) {
		movie = Movie.decodeStream(getResources().openRawResource(resId));
		bitmap = null;
		if (movie == null || movie.duration() <= 0) {
			movie = null;
			bitmap = BitmapFactory.decodeResource(getResources(), resId);
		}
		start = SystemClock.uptimeMillis();
		invalidate();
	}

	/** 显示的宽高（像素），拉伸或压缩 */
	public void setShowDimension(int width, int height) {
		showWidth = width;
		showHeight = height;
		invalidate();
	}

	public void setGifImageType(GifImageType type) {
		imageType = type;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w, h;
		if (movie != null) {
			w = showWidth > 0 ? showWidth : movie.width();
			h = showHeight > 0 ? showHeight : movie.height();
			int left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
			canvas.save();
			canvas.translate(left, top);
			canvas.scale((float) w / movie.width(), (float) h / movie.height());
			movie.setTime((int) ((SystemClock.uptimeMillis() - start) % movie.duration()));
			movie.draw(canvas, 0, 0);
			canvas.restore();
			postInvalidateDelayed(50);
		} else if (bitmap != null) {
			w = showWidth > 0 ? showWidth : bitmap.getWidth();
			h = showHeight > 0 ? showHeight : bitmap.getHeight();
			int left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
			canvas.drawBitmap(bitmap, null, new Rect(left, top, left + w, top + h), null);
		}
	}
}
