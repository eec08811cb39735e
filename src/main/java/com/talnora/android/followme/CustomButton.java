/*
 * Paints the whole button itself, without calling the Button's own draw: a rounded fill in one
 * color, two translucent gradient shines, centered text and a thin black rounded outline. The fill
 * color comes from the constructor or, when inflated from XML, from the stored theme preference,
 * and setText(String) keeps its text in a field that only draw paints.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

public class CustomButton extends Button {

	/**
	 * Used when the preference store cannot be read or has no themeButtonColor entry.
	 */
	public static final String DEFAULT_BUTTON_COLOR = "#3388cc";

	/**
	 * Kept apart from the Button's own text, so only text passed through setText(String) appears
	 * on screen.
	 */
	private String text;

	int buttonColor;
	/**
	 * Multiplied by the display density in draw, so 16 becomes 32 pixels at density 2.
	 */
	int textSize = 16;
	int textColor = Color.argb(255, 255, 255, 255);
	Typeface typeFace = Typeface.DEFAULT_BOLD;

	Context ctx;
	SharedPreferences prefs;

	public CustomButton(Context context, int buttonColor, int textSize, int textColor) {
		super(context);

		this.ctx = context;

		this.textSize = textSize;
		this.textColor = textColor;
		this.buttonColor = buttonColor;

		init();

	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.ctx = context;

		// Starts at the default so that a failed preference read leaves a usable color for
		// parseColor.
		String bColor = DEFAULT_BUTTON_COLOR;
		try {
			prefs = ShellUtils.getSharedPreferences(ctx,
					"Prefs", Context.MODE_PRIVATE);
			bColor = prefs.getString("themeButtonColor", DEFAULT_BUTTON_COLOR);
		} catch (Exception e) {			
		}
		
		// Expand short "#rgb" colors to "#rrggbb"
		if (bColor.length() == 4) {
			// Doubles each digit after the '#', so "#3a9" becomes "#33aa99"; longer strings go to
			// parseColor unchanged.
			bColor = bColor.substring(0, 2)+bColor.charAt(1)+bColor.charAt(2)+bColor.charAt(2)+bColor.charAt(3)+bColor.charAt(3);
		} 
		buttonColor = Color.parseColor(bColor);

		init();

	}

	private void init() {
		setTextColor(textColor);
		setGravity(Gravity.CENTER);
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setButtonColor(int color) {
		this.buttonColor = color;
	}

	@Override
	public void draw(Canvas canvas) {

		Paint buttonPaint = new Paint();
		buttonPaint.setColor(buttonColor);

		// Set padding in order to create a relative y offset for the main button (only keeps the button above)
		setPadding(0,0,0,5);

		// Actual button component
		Rect rect = new Rect(0, 0, getWidth(),
				getHeight() - getPaddingBottom());
		RectF rectf = new RectF(rect);

		buttonPaint.setAntiAlias(true);
		canvas.drawRoundRect(rectf, 7, 7, buttonPaint);


		// Height of the button body above the 5-pixel bottom padding; with a height of 55 it is
		// 50, and both shines meet at 40, the lower one fading from y 50 up to 40, the upper one
		// from 40 up to 0.
		int bottom = (getHeight() - getPaddingBottom());

		// Draw the lower shine
		LinearGradient lowerShader = new LinearGradient(getWidth() / 2, bottom, getWidth() / 2, (int)(bottom * 0.8), Color.argb(51, 255, 255, 255), Color.argb(25, 100, 100, 100), Shader.TileMode.CLAMP);
		Paint lowerPaint = new Paint();
		lowerPaint.setShader(lowerShader);


		canvas.drawRect(new RectF(0, 0, getWidth(), getHeight() - getPaddingBottom()), lowerPaint);

		// Draw the upper shine
		LinearGradient upperShader = new LinearGradient(getWidth() / 2, (int)(bottom * 0.8), getWidth() / 2, 0, Color.argb(25, 100, 100, 100), Color.argb(38, 255, 255, 255), Shader.TileMode.CLAMP);
		Paint upperPaint = new Paint();
		upperPaint.setShader(upperShader);
		canvas.drawRect(new RectF(0, 0, getWidth(), getHeight() - getPaddingBottom()), upperPaint);


		Paint textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(textSize * getResources().getDisplayMetrics().density);
		textPaint.setTypeface(typeFace);
		textPaint.setAntiAlias(true);

		if (text != null) {
			// Centers horizontally via the CENTER alignment and places the baseline half the
			// unscaled text size below the body's vertical middle.
			canvas.drawText(text, getWidth() / 2  - text.length()/2, (getHeight() - getPaddingBottom()) / 2 + textSize / 2, textPaint);
		}

		// Add a thin black border with a drop shadow to give a contrast outline
		textPaint.setColor(Color.BLACK);
		textPaint.setStrokeWidth(0.2f);
		textPaint.setStyle(Paint.Style.STROKE);
		// The shadow is offset downward by the full view height.
		textPaint.setShadowLayer(12, 0, getHeight(), 0xFF555555);

		// Inset by one pixel so the outline's right and bottom edges stay inside the view.
		Rect borderRect = new Rect(0, 0, getWidth() -1 , getHeight() - getPaddingBottom() -1);
		canvas.drawRoundRect(new RectF(borderRect), 7, 7, textPaint);

	}
}
