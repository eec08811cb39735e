/*
 * Shows the user's own profile QR code full screen and offers the error dialogs that guard opening
 * it. openUserQrCode first requires a filled-out and published profile, then checks whether the QR
 * image is already cached locally: without it, displayNoQrCodeDialog offers a sync; with it, a new
 * QRCodeFragment is launched. The fragment inflates its views in onCreateView, raises the window
 * brightness and fills the views through init in onActivityCreated, and restores the saved
 * brightness in onDestroy.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.myprofile.MyProfileRepository;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class QRCodeFragment extends TimedFragment {

  public static final String TAG = "QRCodeFragment";
  public static void openUserQrCode(final Activity ctx, final Fragment parent) {
    // Both a filled-out and a published profile are required. The dialogs and the fragment are
    // posted with runOnUiThread, so this method may be called off the UI thread.
    if (!MyProfileRepository.profileFilledOut(ctx) || !MyProfileRepository.isProfilePublished(ctx)) {
      ctx.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
          builder.setTitle(SyncEngine.localizeString(ctx, "showFriendQRProfileErrorTitle", "Error"));
          builder.setMessage(SyncEngine.localizeString(ctx, "showFriendQRProfileErrorBody", "You must fill out and publish your profile to use this feature."));
          builder.setNeutralButton(
          SyncEngine.localizeString(
          ctx, "My Profile", "My Profile", "Friends"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              PanesURILauncher.launchUri(
                ctx,
                Uri.parse(SyncEngine.urlscheme(ctx) + "://profile"),
                parent
              );
            }
          });
          builder.setNegativeButton(
          SyncEngine.localizeString(
          ctx, "OK", "OK", "Friends"), null);
          AlertDialog dialog = builder.create();
          dialog.show();
        } 
      });
      return;
    }
    // Only the locally cached copy counts here; a null result means the image has not been
    // downloaded yet, which leads to the no-QR-code dialog.
    String qrImageUrl = SyncEngine.getProfileQRCodeUrl(ctx);
    final Uri qrImageUri = ImageCaching.localURLForURL(ctx, qrImageUrl, false);
    ctx.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (qrImageUri == null) {
          displayNoQrCodeDialog(ctx, parent);
        } else {
          QRCodeFragment qrCode = new QRCodeFragment();
          // The fragment is launched only when the activity is a FragmentLauncher; in any other
          // activity nothing happens.
          if (ctx != null && ctx instanceof FragmentLauncher) {
            PanesURILauncher.launchFragment(ctx, qrCode, parent);
          }
        }
      }
    });
  }
  /**
   * Builds and shows the dialog directly, so it must be called on the UI thread, as openUserQrCode
   * does from inside runOnUiThread.
   */
  public static void displayNoQrCodeDialog(final Activity ctx, final Fragment parent) {
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    builder.setTitle(SyncEngine.localizeString(ctx, "qrFriendImageErrorTitle", "Error Retrieving QR Code"));
    builder.setMessage(SyncEngine.localizeString(ctx, "qrFriendImageErrorBody", "Please connect to the internet to generate a QR code."));
    builder.setPositiveButton(SyncEngine.localizeString(ctx, "Sync", "Sync"), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        PanesURILauncher.launchUri(
          ctx,
          Uri.parse(SyncEngine.urlscheme(ctx) + "://sync"),
          parent
        );
        dialog.dismiss();
        }
        });
    builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel", "Cancel"), null);
    AlertDialog dialog = builder.create();
    dialog.show();
  }
  /**
   * These views are assigned in onCreateView and used by init, so init may run only after the view
   * has been inflated.
   */
  View mParent;
  Button mBackButton;
  ImageView mQrCode;

  public QRCodeFragment() {
    super();
    // Sets fragmentTag, the field inherited from TimedFragment, to this class's TAG.
    fragmentTag = TAG;
  }

  /**
   * Replaced by the window's own value in onActivityCreated; this default is written back only if
   * onDestroy runs before that.
   */
  float originalBrightness = 50f;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mParent = inflater.inflate(R.layout.qrcode_display, container, false);

    mQrCode = mParent.findViewById(R.id.qrcode);
    mBackButton = mParent.findViewById(R.id.backBtn);

    return mParent;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setTimedAction("showFriendQR");

    WindowManager.LayoutParams layoutpars = getActivity().getWindow()
                                                         .getAttributes();
    // The window's value is saved before it is overwritten so that onDestroy can put the user's
    // brightness back.
    originalBrightness = layoutpars.screenBrightness;
    layoutpars.screenBrightness = 100.0f;
    getActivity().getWindow()
                 .setAttributes(layoutpars);
    init();
  }

  @Override
  public void onDestroy() {
    // set the brightness back to original brightness
    WindowManager.LayoutParams layoutpars = getActivity().getWindow()
                                                         .getAttributes();
    layoutpars.screenBrightness = originalBrightness;
    getActivity().getWindow()
                 .setAttributes(layoutpars);
    super.onDestroy();
  }

  protected void init() {
    mBackButton.setText(SyncEngine.localizeString(getActivity(), "Back"));
    mBackButton.setAlpha(0.5f);
    mBackButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        onBackPressed();
      }
    });

    String linkUrl = SyncEngine.getProfileQRCodeUrl(getActivity());
    if (linkUrl == null) {
      return;
    }
    // When the image is not cached yet, a download into the cache starts and this screen loads the
    // remote URL directly; otherwise it shows the local copy.
    Uri cachedImageUri = ImageCaching.localURLForURL(getActivity(), linkUrl, false);
    if (linkUrl == null || cachedImageUri == null) {
      ImageCaching.cacheURL(getActivity(), linkUrl, null);
    } else {
      linkUrl = cachedImageUri.toString();
    }

    ImageLoader imageLoader = ImageLoader.getInstance();
    // The ImageLoader is a shared singleton, so it is configured only the first time any screen
    // needs it.
    if (!imageLoader.isInited()) {
      imageLoader.init(SyncEngine.getImageLoaderConfig(getActivity()));
    }
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisc(false)
            .considerExifParams(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
    imageLoader.displayImage(linkUrl, mQrCode, options);

    helpManager.trigger("ch_tmpl_sessions_list");
  }
}
