/*
 * Decodes an image file at a power-of-two reduction. It reads only the bounds first, then the
 * pixels.
 */
package me.dradetec.www.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片缩小读取
 */
public class ImageHelper {

	/**
	 * 按inSampleSize缩小读取图片文件，结果不小于w×h（原图更小时按原图）
	 */
	public static Bitmap getImage(String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles while the next halving still covers w×h, e.g. 4000×3000 with w=1000, h=750
		// passes at 2 and 4 and stops at 8, giving sample 4 and a 1000×750 bitmap.
		while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
