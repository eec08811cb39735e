/*
 * Image helpers. One decodes a resource at a reduced power-of-two size, one turns a bitmap upright
 * using the EXIF orientation read from its uri, and one writes a bitmap as a JPEG to the temporary
 * directory. Only the bounds-only first decode and the loop that follows decide the sample size.
 */
package com.talnora.android.followme.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Image {

	private static final String TAG = "Image";

	/**
	 * Decodes the resource subsampled by the largest power of two that keeps it at least
	 * reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the image's dimensions, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		int sampleSize = 1;
		// Example: a 4000x3000 image with a required 1000x700 passes at 2 (2000x1500) and at 4
		// (1000x750). It stops at 8, where the width would be 500, so it is decoded at 4 as
		// 1000x750.
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * The bitmap turned upright as the image's EXIF orientation says; the same bitmap when it
	 * already is, null when the orientation can't be read.
	 */
	public static Bitmap autoRotateBitmap(Context ctx, Bitmap bitmap, Uri uri) throws IOException {
		ExifInterface exif;
		// ExifInterface can read from a stream only from API 24. Before that only file uris have a
		// path it can read, so other uris give null.
		if (Device.apiLevelCheck(Build.VERSION_CODES.N)) {
			InputStream in = ctx.getContentResolver().openInputStream(uri);
			try {
				exif = new ExifInterface(in);
			} finally {
				in.close();
			}
		} else if ("file".equals(uri.getScheme())) {
			exif = new ExifInterface(uri.getPath());
		} else {
			return null;
		}

		int degrees;
		// A missing tag reads as normal. Normal and the mirrored or transposed values fall to
		// default, which returns the bitmap unchanged.
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			default:
				return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// This makes a new bitmap and leaves the original in place. A rotation of 90 or 270 swaps
		// the width and height.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Writes the bitmap as a JPEG named fileName in the temporary directory (the app's cache
	 * directory on Android), for sharing; null when it can't be written.
	 */
	public static File saveBitmapAsJpeg(Bitmap bitmap, String fileName) {
		// An existing file with the same name is overwritten.
		File file = new File(System.getProperty("java.io.tmpdir"), fileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// The JPEG is written at quality 90 out of 100.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			return file;
		} catch (IOException e) {
			Log.e(TAG, "Cannot write " + file, e);
			return null;
		}
	}
}
