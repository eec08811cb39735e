/*
 * Draws stroke annotations onto a copy of a bitmap: each Annotation becomes a path scaled to the
 * copy's size and is stroked with its own colour and width.
 */
package com.talnora.android.followme;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

/**
 * A slide image with the user's strokes on it.
 */
public class AnnotatedImageView {

	/**
	 * One stroke: its points (x, y, ... as fractions of the image's size), colour and width in
	 * pixels.
	 */
	public static class Annotation {
		public float[] points;
		public int color;
		public float strokeWidth;

		public Annotation(float[] points, int color, float strokeWidth) {
			this.points = points;
			this.color = color;
			this.strokeWidth = strokeWidth;
		}
	}

	/**
	 * A copy of the image with the strokes drawn on it; the image itself is left as it is.
	 */
	public static Bitmap renderAnnotations(Bitmap image, List<Annotation> annotations) {
		// A mutable ARGB_8888 copy, which a Canvas can draw on.
		Bitmap annotated = image.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(annotated);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		int width = annotated.getWidth();
		int height = annotated.getHeight();
		for (Annotation annotation : annotations) {
			// A stroke needs at least one x, y pair; shorter or missing point arrays are skipped.
			if (annotation.points == null || annotation.points.length < 2) {
				continue;
			}
			Path path = new Path();
			// Fractions scale by the image size: (0.5, 0.25) on a 200×100 image is the pixel (100,
			// 25).
			path.moveTo(annotation.points[0] * width, annotation.points[1] * height);
			// The condition i + 1 < length drops a trailing x that has no y.
			for (int i = 2; i + 1 < annotation.points.length; i += 2) {
				path.lineTo(annotation.points[i] * width, annotation.points[i + 1] * height);
			}
			paint.setColor(annotation.color);
			paint.setStrokeWidth(annotation.strokeWidth);
			canvas.drawPath(path, paint);
		}
		return annotated;
	}
}
