/*
 * Shrinks a shared image, optionally auto-rotates it, uploads it as a JPEG in a multipart POST,
 * then reports the outcome and closes. onCreate reads the stream URI, an optional caption and the
 * silent and rotate flags from the launching intent's extras. It decodes the bitmap on the main
 * thread, then starts a background thread for compression and the network request. That thread
 * stores the outcome in success and posts mUpdateResults through mHandler, which shows a toast
 * unless silent, sets RESULT_OK or RESULT_CANCELED, and finishes. An exception or out-of-memory
 * error during decoding shows a failure toast and finishes without uploading.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.test_show.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadPicture extends Activity {
    /**
     * The decoded, downsampled and possibly rotated image. It is set in onCreate before the upload
     * thread starts, and that thread reads it.
     */
    Bitmap uploadingBitmap;
    public static final String CAPTION_STRING = "caption";
    /**
     * Written by the upload thread and read by mUpdateResults after the post. It stays false
     * unless the server answers exactly 200.
     */
    boolean success;
    private boolean silent;
    private boolean rotate;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_picture);
        
        Bundle extras = getIntent().getExtras();
        
        Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
        final String caption = extras.getString(UploadPicture.CAPTION_STRING);
        silent = extras.getBoolean("silent", false);
        // Rotation defaults to on and silent defaults to off, so toasts appear unless the caller
        // turns them off.
        rotate = extras.getBoolean("rotate", true);
        
        try {
        	System.out.println("Asking for bitmap");
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image dimensions into outWidth and outHeight, without
            // allocating pixels, so the sample size can be chosen before the full decode.
            options.inJustDecodeBounds = true;
            InputStream is = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
        	
        	// Downsample by a power of two so the longest side is at most maxDimension
        	int sampleSize = 1;
        	int maxDimension = 500;
        	if (options.outHeight > maxDimension || options.outWidth > maxDimension) {
        		double dimension = Math.max(options.outHeight, options.outWidth);
        		// The exponent is ceil(log2(dimension / 500)). For a 1200 px longest side,
        		// log(500/1200)/log(0.5) is about 1.26, the ceiling is 2, the sample size is 4,
        		// and the result is 300 px. A 1000 px side gives exponent 1 and size 2, so exactly
        		// 500 px.
        		sampleSize = (int)(Math.pow(2, (int)Math.ceil(Math.log(maxDimension / (dimension)) / Math.log(0.5))));
        	}
        	// The bounds pass consumed the stream, so it is closed and reopened for the real
        	// decode.
        	is.close();
            is = getContentResolver().openInputStream(uri);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            if (sampleSize > 1) {
            	opts.inSampleSize = sampleSize;
            }
            uploadingBitmap = BitmapFactory.decodeStream(is, null, opts);
            is.close();
            
            if (rotate) {
				try {
					// If rotation fails or returns null, the unrotated bitmap stays in place and
					// the upload still goes ahead.
					Bitmap rotatedBitmap = Image.autoRotateBitmap(this, uploadingBitmap, uri);
					if (rotatedBitmap != null) {
						uploadingBitmap = rotatedBitmap;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
            
			new Thread(new Runnable() {
				public void run() {
					success = false;
					try {
						System.out.println("Got bitmap");
						
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						System.out.println("Compressing");
						// The image is re-encoded as JPEG at quality 80, whatever the source
						// format was.
						uploadingBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
						byte[] jpegBytes = bytes.toByteArray();
						bytes.close();
						
						ByteArrayOutputStream postOutgoing = new ByteArrayOutputStream();
						// The caption becomes its own form part, placed before the image, and only
						// when the extra was supplied.
						if (caption != null) {
							postOutgoing.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
							postOutgoing.write("Content-Disposition: form-data; name=\"caption\"\r\n\r\n".getBytes("UTF8"));
							postOutgoing.write(caption.getBytes());
							postOutgoing.write("\r\n".getBytes());
						}
						// This boundary must match the one in the Content-Type header below byte
						// for byte. The closing delimiter is the same boundary with "--" appended,
						// after the line break that ends the image part.
						postOutgoing.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
						postOutgoing.write("Content-Disposition: form-data; name=\"image\"; filename=\"image.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".getBytes("UTF8"));
						postOutgoing.write(jpegBytes);
						postOutgoing.write("\r\n--AaB03xNAbAbAnAbAnsldkANbglkn$$--\r\n\r\n".getBytes("UTF8"));
						byte[] postData = postOutgoing.toByteArray();
						
						Log.d("SyncEngine", "Creating client");
						// The endpoint is built from the server URL, abbreviation and fmid that
						// SyncEngine returns for this context.
						URL url = new URL(SyncEngine.getServerUrl(UploadPicture.this)+"/"+SyncEngine.abbreviation(UploadPicture.this)+"/pictures/upload?fmid="+SyncEngine.getFmid(UploadPicture.this));
						HttpURLConnection connection = (HttpURLConnection)url.openConnection();
						connection.setConnectTimeout(10000);
						// Connecting times out after 10 seconds. Waiting for the response may take
						// up to 240 seconds.
						connection.setReadTimeout(240000);
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=AaB03xNAbAbAnAbAnsldkANbglkn$$");
						
						Log.d("SyncEngine", "Encoding data");
						OutputStream os = connection.getOutputStream();
						os.write(postData);
						os.close();
						
						Log.d("SyncEngine", "Executing");
						connection.connect();
						// Any other status, including other 2xx codes, counts as failure.
						success = (connection.getResponseCode() == HttpURLConnection.HTTP_OK);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
		        	 // Reached both after success and after a caught exception, so the result is
		        	 // reported in either case.
		        	 mHandler.post(mUpdateResults);
		             
				}
			}).start();
        } catch (Exception e) {
			e.printStackTrace();
			finish();
			showPictureTooLargeToast(UploadPicture.this);
        } catch (OutOfMemoryError e) {
			e.printStackTrace();
			showPictureTooLargeToast(UploadPicture.this);        	
			finish();
        }
        
        
    }
    
    /**
     * Used by the decode failure paths. The message text goes through SyncEngine.localizeString.
     */
    public static void showPictureTooLargeToast(Context ctx) {
    	Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Upload failed. Image may be too large"), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper, where
     * toasts and finish can run.
     */
    final Handler mHandler = new Handler();
    
    final Runnable mUpdateResults = new Runnable() {
  	  public void run() {
        	if (!silent) {
        		Toast toast;
        		if (success) {
        			toast = Toast.makeText(UploadPicture.this, SyncEngine.localizeString(UploadPicture.this, "Your picture has been uploaded."), Toast.LENGTH_LONG);
        		} else {
        			toast = Toast.makeText(UploadPicture.this, SyncEngine.localizeString(UploadPicture.this, "There was an error uploading this picture. Please try again later."), Toast.LENGTH_LONG);
        		}
        		toast.show();
      }
      // Reports the outcome to a caller that started this activity for a result.
      setResult(success ? RESULT_OK : RESULT_CANCELED);
      finish();
  	  }
    };

}
