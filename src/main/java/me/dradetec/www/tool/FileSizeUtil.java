/*
 * Totals a file or a whole directory tree recursively and formats the byte count with one decimal
 * in B, KB, MB or GB.
 */
package me.dradetec.www.tool;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件或文件夹大小
 */
public class FileSizeUtil {

	/**
	 * 文件或整个文件夹的大小，自动选单位，如"0B"、"12.3KB"、"1.2MB"、"1.0GB"
	 */
	public static String getAutoFileOrFilesSize(String path) {
		long size = getSize(new File(path));
		DecimalFormat df = new DecimalFormat("0.0");
		// Units step at 1024, e.g. 1536 bytes gives "1.5KB". Below 1024 the raw count is shown
		// without a decimal.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	private static long getSize(File file) {
		// A missing path is not a directory, and its length reads as 0.
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		// listFiles returns null for a directory it cannot read, which then counts as 0.
		if (children != null) {
			for (File child : children) {
				size += getSize(child);
			}
		}
		return size;
	}
}
