/*
 * Loads bitmaps with less memory and writes them out as JPEG files; each stream opened here is
 * closed, even on failure.
 */
package com.misatro.mitun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** 图片工具 */
public class Bimp {

	/** 以RGB_565省内存方式读取资源图片 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel instead of four and drops alpha.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** 按480x800缩小采样读取图片文件 */
	public static Bitmap getSmallBitmap(String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		int sample = 1;
		// Doubles the sample while the next halving still leaves at least 480x800; 3000x4000 stops
		// at 4, giving 750x1000. An unreadable file reports no size, so it is decoded with 1 and
		// returns null.
		while (opt.outWidth / (sample * 2) >= 480 && opt.outHeight / (sample * 2) >= 800) {
			sample *= 2;
		}
		opt.inSampleSize = sample;
		opt.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opt);
	}

	public static void saveBitmapToJPG(Bitmap bitmap, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
				throw new IOException("compress failed: " + file);
			}
		} finally {
			out.close();
		}
	}
}
