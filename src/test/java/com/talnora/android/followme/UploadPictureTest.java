/*
 * Runs UploadPicture end to end. A camera JPEG with an EXIF rotation is shared to it through
 * ACTION_SEND with a caption. The activity samples the picture down, rotates it upright, uploads
 * it with the user's FMID to the stub server, then finishes with RESULT_OK and a toast. setUp
 * points the staging API at a fresh stub server and stores the show and the FMID. Native graphics
 * mode makes Bitmap encoding and decoding produce real images.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;

import com.talnora.android.followme.Utils.Links;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadPictureTest {

	private Context context;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = StubServer.start(0);
		context.getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", "demo").putString("FMID", "A101")
				.putBoolean("staging", true).putString("customStagingAPIUrl", server.url()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
		TestShows.reset();
	}

	@Test
	public void aSharedPictureIsResizedRotatedAndUploadedWithItsCaption() throws Exception {
		// a camera picture, 1200 x 800, taken with the phone turned (EXIF: rotate 90)
		File picture = new File(context.getCacheDir(), "camera.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		// A blank 1200 x 800 bitmap saved as JPEG at quality 90.
		Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ExifInterface exif = new ExifInterface(picture.getPath());
		// The orientation is written after compressing, since Bitmap.compress writes no EXIF.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		Uri shared = Links.createFileUri(context, picture);
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared)
				.putExtra(UploadPicture.CAPTION_STRING, "Booth 12 ünveiled");
		// The manifest's filter must route an image/jpeg ACTION_SEND to UploadPicture, as the
		// system would.
		assertEquals(UploadPicture.class.getName(),
				context.getPackageManager().resolveActivity(share, 0).activityInfo.name);
		Activity upload = TestShows.start(UploadPicture.class, share).get();
		// The upload runs off the main thread, so the test polls up to 500 times, 20 ms apart
		// (about ten seconds). Each poll idles the main looper so results posted back can run.
		for (int i = 0; i < 500 && !upload.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		assertTrue(upload.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
		assertEquals("Your picture has been uploaded.", ShadowToast.getTextOfLatestToast());
		List<StubServer.Upload> uploads = server.getUploads();
		assertEquals(1, uploads.size());
		// The non-ASCII character shows the caption survives the request encoding.
		assertEquals("Booth 12 ünveiled", uploads.get(0).caption);
		assertEquals("A101", uploads.get(0).fmid);
		// sampled by 4 to fit 500 px, then turned upright
		BitmapFactory.Options stored = new BitmapFactory.Options();
		stored.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(uploads.get(0).file.getPath(), stored);
		// 1200 x 800 divided by 4 is 300 x 200. Turning it 90 degrees swaps the sides to 200 wide
		// and 300 high.
		assertEquals(200, stored.outWidth);
		assertEquals(300, stored.outHeight);
	}
}
