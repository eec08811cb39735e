package com.talnora.android.followme;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomButtonTest {

	@Test
	public void drawsItsBodyInTheThemeColourWithItsText() {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("Prefs", 0).edit().putString("themeButtonColor", "#3a5").commit();
		CustomButton button = new CustomButton(context, Robolectric.buildAttributeSet().build());
		button.setText("GO GO GO");
		button.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		button.layout(0, 0, 300, 100);
		Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		button.draw(new Canvas(bitmap));

		int body = bitmap.getPixel(10, 50);
		assertTrue(Color.green(body) > Color.red(body) + 60 && Color.green(body) > Color.blue(body) + 40);
		int white = 0;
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
}
