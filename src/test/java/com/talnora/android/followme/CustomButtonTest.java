/*
 * Draws CustomButton into a real bitmap and checks pixel colours. It checks a body filled from the
 * themeButtonColor preference with white text, text in the colour passed to the constructor, and
 * that a synced demo theme gives the same body colour as setting it by hand. draw always sizes and
 * lays out the button at 300 by 100 with the same text before rendering it.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomButtonTest {

	@After
	public void tearDown() {
		TestShows.reset();
	}

	@Test
	public void drawsItsBodyInTheThemeColourWithItsText() {
		Context context = RuntimeEnvironment.getApplication();
		// The assertion below expects this preference to give a body whose green is well above its
		// red and blue.
		context.getSharedPreferences("Prefs", 0).edit().putString("themeButtonColor", "#3a5").commit();
		Bitmap bitmap = draw(new CustomButton(context, Robolectric.buildAttributeSet().build()));
		// The point (10, 50) is at the left edge, halfway down, away from the centred text, so it
		// samples the body fill.
		int body = bitmap.getPixel(10, 50);
		assertTrue(Color.green(body) > Color.red(body) + 60 && Color.green(body) > Color.blue(body) + 40);
		int white = 0;
		// The centre area x 100 to 199 and y 20 to 79 holds the text. Pixels there with red and
		// blue above 200 count as white, and more than 50 must be white.
		for (int x = 100; x < 200; x++) {
			for (int y = 20; y < 80; y++) {
				int pixel = bitmap.getPixel(x, y);
				if (Color.red(pixel) > 200 && Color.blue(pixel) > 200) {
					white++;
				}
			}
		}
		assertTrue("the text is drawn", white > 50);
	}

	@Test
	public void aSyncGivesButtonsTheThemesButtonColour() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Only the theme stored by the sync is needed, so the server is stopped at once.
		TestShows.syncDemo(context).stop();
		CustomButton themed = new CustomButton(context, Robolectric.buildAttributeSet().build());
		// the demo theme's theme-button-color
		themed.setButtonColor(Color.parseColor("#2a6fdb"));
		// The default button's body pixel must match the one whose colour was set by hand to the
		// theme's value.
		assertEquals(draw(themed).getPixel(10, 50), draw(new CustomButton(context, Robolectric.buildAttributeSet().build())).getPixel(10, 50));
	}

	@Test
	public void drawsItsTextInTheColourItWasMadeWith() {
		Bitmap bitmap = draw(new CustomButton(RuntimeEnvironment.getApplication(), Color.YELLOW, 16, Color.BLACK));
		int black = 0;
		for (int x = 100; x < 200; x++) {
			for (int y = 20; y < 80; y++) {
				// Only the last constructor colour is checked here: centre pixels with red below
				// 60 count as text.
				if (Color.red(bitmap.getPixel(x, y)) < 60) {
					black++;
				}
			}
		}
		assertTrue("the text is drawn black", black > 50);
	}

	/** The button drawn 300 x 100 with a text. */
	private static Bitmap draw(CustomButton button) {
		button.setText("GO GO GO");
		// EXACTLY specs force the 300 by 100 size whatever the content, and layout sets the bounds
		// the draw call paints into.
		button.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		button.layout(0, 0, 300, 100);
		Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		button.draw(new Canvas(bitmap));
		return bitmap;
	}
}
