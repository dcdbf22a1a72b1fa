/*
 * Writes a bitmap as a quality-100 JPEG into a directory it creates when needed. On an I/O failure
 * the partial file is deleted and the error is only logged.
 */
package me.dradetec.www.tool;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片保存
 */
public class ImageTools {

	/**
	 * 把图片存成 dirPath/name.jpg
	 */
	public static void savePhotoToSDCard(Bitmap photo, String dirPath, String name) {
		File dir = new File(dirPath);
		dir.mkdirs();
		// An existing file with the same name is overwritten.
		File file = new File(dir, name + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
		} catch (IOException e) {
			file.delete();
			e.printStackTrace();
		}
	}
}
