package com.talnora.android.followme;

import com.talnora.android.followme.DataTypes.SlideAnnotation;

/**
 * Presentation slides and the user's strokes on them.
 */
public class PresentationViewer {

	/**
	 * The stroke as drawn on a slide image, strokeWidth pixels wide.
	 */
	public static AnnotatedImageView.Annotation convertAnnotation(SlideAnnotation annotation, float strokeWidth) {
		return new AnnotatedImageView.Annotation(annotation.points, annotation.color, strokeWidth);
	}
}
