/*
 * Lets the user restore the app's database from a backup file opened with this activity, and
 * creates and emails a new backup. Restore resolves the intent's URI to a file path through
 * MediaStore, or else copies the stream into the cache, then asks for confirmation before copying
 * it over the user database. Below API 33 that copy waits for WRITE_EXTERNAL_STORAGE, and the
 * result reaches the handler through onRequestPermissionsResult. Backup runs
 * createEmergencyBackup, which checks its preconditions and then starts CreateEmergencyBackupTask
 * to copy the database to external storage and open a send chooser.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.FileSys;
import com.talnora.android.followme.Utils.Links;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class EmergencyBackup extends Activity {

    /**
     * Per restore (one activity). It is set only by getEmailAttachment, and restore uses it to
     * decide whether to delete the file it copied from.
     */
    private boolean backupIsFromAttachment = false;

    /**
     * Set only when the positive button runs below API 33, and kept so onRequestPermissionsResult
     * can pass the grant result to the same handler that asked for it.
     */
    private PermissionHandler permissionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri backupUri = getIntent().getData();

        File backupDb = null;

        // getRealPathFromURI throws when the provider has no DATA column, returns no row or gives
        // no cursor, and a null path makes the File constructor throw, so every one of these cases
        // ends in this catch.
        try {
            String fullPath = getRealPathFromURI(this, backupUri);
            backupDb = new File(fullPath);
        } catch(Exception e) {
            // Possibly an email attachment that cannot be resolved to a path
            e.printStackTrace();
        }

        // Falls back to copying the content stream into the cache, which also sets
        // backupIsFromAttachment.
        if(backupDb == null) {
            backupDb = getEmailAttachment();
        }

        if(backupDb != null && backupDb.exists()) {
            // Make AlertDialog
            Context contextThemeWrapper = new ContextThemeWrapper(EmergencyBackup.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
            builder.setTitle(SyncEngine.localizeString(EmergencyBackup.this, "Restore Backup"));
            builder.setMessage(SyncEngine.localizeString(EmergencyBackup.this, "restoreBackupMessage", "Restoring this backup will revert all information inside of this application to when the backup was saved. Are you sure you want to proceed?"));

            // The anonymous listeners below can capture only a final local, so the resolved file
            // is copied into one.
            final File dB =  backupDb;
            builder.setPositiveButton(SyncEngine.localizeString(EmergencyBackup.this, "Restore Backup"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // From API 33 (TIRAMISU) on, the restore runs at once. Otherwise
                    // WRITE_EXTERNAL_STORAGE is requested first, and the same steps run only after
                    // it is granted.
                    if (Device.apiLevelCheck(Build.VERSION_CODES.TIRAMISU)) {
                        // Runs before the destination file is overwritten by the copy below.
                        UserDatabase.resetDatabase();

                        File dstDb = null;

                        // A non-empty slug selects a database path that takes an extra name part.
                        // That part is the second dot-separated segment of the display name of the
                        // intent's URI, not of dB. For a name like D.abc.xy-android-backup it is
                        // abc.
                        if(SyncEngine.slug(EmergencyBackup.this).length() != 0){
                            String fileName = getAttachmentFileName(EmergencyBackup.this.getContentResolver(), getIntent().getData());
                            String[] fileSplit = fileName == null ? new String[0] : fileName.split("\\.");
                            // With no display name, or a name without a dot, or a segment holding
                            // a path separator, nothing is copied and the temporary attachment
                            // copy is still removed.
                            if (fileSplit.length < 2 || !isPlainName(fileSplit[1])) {
                                showErrorToast();
                                if (backupIsFromAttachment) dB.delete();
                                return;
                            }
                            dstDb = ShellUtils.getDatabasePath(EmergencyBackup.this, "user.sqlite3", fileSplit[1]);
                        } else {
                            dstDb = ShellUtils.getDatabasePath(EmergencyBackup.this, "user.sqlite3");
                        }

                        try {
                            // On IOException the failure is reported silently and the user sees
                            // the error toast, but the attachment copy is still deleted after the
                            // catch.
                            FileSys.copyDirectory(dB, dstDb);
                            Toast.makeText(EmergencyBackup.this, SyncEngine.localizeString(EmergencyBackup.this, "Backup restored"), Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            FMApplication.handleSilentException(e);
                            showErrorToast();
                        }

                        if (backupIsFromAttachment) dB.delete();
                    } else {
                        // Same steps as the branch above, deferred until the permission is
                        // granted.
                        permissionHandler = new PermissionHandler(EmergencyBackup.this);
                        permissionHandler.requestPermission(
                                SyncEngine.localizeString(EmergencyBackup.this, "backupWritePermissionRequested", "The external storage write permission is required for saving the backup file."),
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                new PermissionHandler.PermissionCallback() {
                                    @Override
                                    public void onPermissionGranted() {
                                        UserDatabase.resetDatabase();

                                        File dstDb = null;

                                        if (SyncEngine.slug(EmergencyBackup.this).length() != 0) {
                                            String fileName = getAttachmentFileName(EmergencyBackup.this.getContentResolver(), getIntent().getData());
                                            String[] fileSplit = fileName == null ? new String[0] : fileName.split("\\.");
                                            if (fileSplit.length < 2 || !isPlainName(fileSplit[1])) {
                                                showErrorToast();
                                                if (backupIsFromAttachment) dB.delete();
                                                return;
                                            }
                                            dstDb = ShellUtils.getDatabasePath(EmergencyBackup.this, "user.sqlite3", fileSplit[1]);
                                        } else {
                                            dstDb = ShellUtils.getDatabasePath(EmergencyBackup.this, "user.sqlite3");
                                        }

                                        try {
                                            FileSys.copyDirectory(dB, dstDb);
                                            Toast.makeText(EmergencyBackup.this, SyncEngine.localizeString(EmergencyBackup.this, "Backup restored"), Toast.LENGTH_SHORT).show();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            FMApplication.handleSilentException(e);
                                            showErrorToast();
                                        }

                                        if (backupIsFromAttachment) dB.delete();
                                    }

                                    // On denial nothing is reset or copied, and any attachment
                                    // copy stays in the cache.
                                    @Override
                                    public void onPermissionDenied() {
                                    }
                                },
                                true
                        );
                    }
                }
            });

            builder.setNegativeButton(SyncEngine.localizeString(EmergencyBackup.this, "Cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            final AlertDialog alert = builder.create();
            alert.show();
        } else {
            showErrorToast();
            Log.e("Emergency Backup", "Backup file not found.");
            FMApplication.reportMessage("Backup file not found.");
        }

    }

    /**
     * Results arrive here only for requests made by this activity. permissionHandler is null
     * unless the restore button ran below API 33, and in that case the result is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHandler != null) permissionHandler.handleRequestResponse(requestCode, permissions, grantResults);
    }

    private void showErrorToast() {
        Toast.makeText(this, SyncEngine.localizeString(EmergencyBackup.this, "Error restoring data"), Toast.LENGTH_SHORT).show();
    }

    /**
     * True when the segment holds neither the platform separator nor '/'. For example abc passes
     * and a/b fails, so the segment stays a single path component.
     */
    private static boolean isPlainName(String name) {
        return name.indexOf(File.separatorChar) < 0 && name.indexOf('/') < 0;
    }

    /**
     * Copies the user database to a dated file in external storage off the main thread, then opens
     * a send chooser on the main thread. The intent field is how doInBackground tells
     * onPostExecute that the copy worked.
     */
    private static class CreateEmergencyBackupTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null when the copy throws, because it is only assigned after copyDirectory
         * returns.
         */
        Intent intent;
        private Context ctx;

        public CreateEmergencyBackupTask(Context c) {
            ctx = c;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            File dbDir = ShellUtils.getDatabasePath(ctx, "user.sqlite3");

            File backupLocation = new File(WeakExternalStorage.getExternalStorage(ctx), getBackupFileName(ctx));

            // The file name holds only the date, so a second backup on the same day would reuse
            // the name. The old file is removed first.
            if(backupLocation.exists())
                backupLocation.delete();

            String contactUsEmail = SyncEngine.localizeString(ctx, "support@core-apps.com");

            try {
                FileSys.copyDirectory(dbDir, backupLocation);
                intent = new Intent(android.content.Intent.ACTION_SEND, Uri.parse("mailto:"));
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{contactUsEmail});
                Uri fileUri = Links.createFileUri(ctx, backupLocation);
                // Lets the app picked in the chooser read the content URI built by
                // Links.createFileUri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                intent.putExtra(Intent.EXTRA_SUBJECT, SyncEngine.localizeString(ctx,"Emergency Backup"));
                // Puts the account's FMID in the message body next to the attached file.
                intent.putExtra(Intent.EXTRA_TEXT, "FMID: " + SyncEngine.getFmid(ctx));
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void nothing){
            if(intent != null) {
                try {
                    if (ctx instanceof PanesActivity) {
                        ((PanesActivity) ctx).disableSplashScreen();
                    }

                    // A null title gives the chooser its default title. Any exception here, such
                    // as no activity to handle the intent, leads to the same failure dialog as a
                    // failed copy.
                    ctx.startActivity(Intent.createChooser(intent, null));
                } catch (Exception e) {
                    e.printStackTrace();
                    FMApplication.handleSilentException(e);

                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(SyncEngine.localizeString(ctx, "Error"));
                    builder.setMessage(SyncEngine.localizeString(ctx, "An error has occurred. Backup failed"));
                    builder.setPositiveButton(SyncEngine.localizeString(ctx, "Ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(SyncEngine.localizeString(ctx, "Error"));
                builder.setMessage(SyncEngine.localizeString(ctx, "An error has occurred. Backup failed"));
                builder.setPositiveButton(SyncEngine.localizeString(ctx, "Ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * The checks run in order. An ACTION_VIEW handler must exist, or the email-account dialog
     * shows. External storage must be mounted, or the SD card dialog shows. Then ctx must be a
     * PanesActivity, because the permission request uses that activity's handler. For any other
     * context nothing happens and no message is shown. From API 33 on, the task starts without a
     * permission request.
     */
    public static void createEmergencyBackup(final Context ctx) {
        if (FMApplication.isIntentAvailable(ctx, Intent.ACTION_VIEW)) {
            if (isSDCardAvailable()) {
                if (ctx instanceof PanesActivity) {
                    if (Device.apiLevelCheck(Build.VERSION_CODES.TIRAMISU)) {
                        new CreateEmergencyBackupTask(ctx).execute();
                    } else {
                        PermissionHandler permissionHandler = ((PanesActivity) ctx).getPermissionHandler();
                        permissionHandler.requestPermission(
                                SyncEngine.localizeString(ctx, "backupWritePermissionRequested", "The external storage write permission is required for saving the backup file."),
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                new PermissionHandler.PermissionCallback() {
                                    @Override
                                    public void onPermissionGranted() {
                                        // A new task instance is built for each grant, since an
                                        // AsyncTask can be executed only once.
                                        new CreateEmergencyBackupTask(ctx).execute();
                                    }

                                    @Override
                                    public void onPermissionDenied() {
                                    }
                                },
                                true
                        );
                    }
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(SyncEngine.localizeString(ctx, "SD Card Needed"));
                builder.setMessage(SyncEngine.localizeString(ctx, "SD Card not found!."));
                builder.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setCancelable(true);
                builder.show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(SyncEngine.localizeString(ctx, "Email Account Needed"));
            builder.setMessage(SyncEngine.localizeString(ctx, "You need an email account configured on your device to use this feature."));
            builder.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(true);
            builder.show();
        }
    }

    /**
     * Builds year, two-digit month and day, a dot and the abbreviation, then a dot and the slug
     * when the slug is not empty, then "-android-backup". With month 3, day 7, abbreviation abc
     * and slug xy, the result is YYYY0307.abc.xy-android-backup. Without a slug it is
     * YYYY0307.abc-android-backup, and no extension is added.
     */
    private static String getBackupFileName(Context ctx){
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        StringBuilder filename = new StringBuilder("");

        filename.append(year)
                .append(String.format("%02d", month))
                .append(String.format("%02d", day))
                .append(".")
                .append(SyncEngine.abbreviation(ctx));

        if (SyncEngine.slug(ctx).length() != 0) {
            filename.append(".").append(SyncEngine.slug(ctx));
        }

        filename.append("-android-backup");

        return filename.toString();
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount reports MEDIA_MOUNTED_READ_ONLY and is treated
     * as unavailable.
     */
    private static boolean isSDCardAvailable(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns the DISPLAY_NAME of the first row, or null when the provider has no such column or
     * row.
     */
    private static String getAttachmentFileName(ContentResolver contentResolver, Uri uri) {
        Cursor cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        // Providers may return a null cursor, and that is reported as no name. The finally block
        // closes a non-null cursor on every return path.
        if (cursor == null) return null;
        try {
            int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (cursor.moveToFirst() && index >= 0)
                return cursor.getString(index);
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Asks the provider for the MediaStore DATA column of the URI's first row. The result of
     * moveToFirst is not checked, so an empty cursor makes getString throw. The caller relies on
     * any such exception to switch to the stream copy.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Streams the intent's content into a fixed cache file, in 1024-byte reads until read returns
     * no more bytes. Each call overwrites the previous temp.myfile. On any IOException it returns
     * null, and the flag stays false, so restore will not delete anything.
     */
    private File getEmailAttachment() {
        if (getIntent().getData() != null) {
            InputStream input = null;
            FileOutputStream output = null;
            try {
                input = getContentResolver().openInputStream(getIntent().getData());
                if (input == null) {
                    Log.d("debug","Mail attachment failed to resolve");
                    return null;
                }
                output = new FileOutputStream(getCacheDir().getPath() + "/temp.myfile");
                byte[] buffer = new byte[1024];
                int len;
                while ((len = input.read(buffer)) > 0) {
                    output.write(buffer, 0, len);
                }
                // Set only after the whole stream is written, so restore deletes the cache copy
                // only when this copy was made.
                backupIsFromAttachment = true;
                return new File(getCacheDir().getPath() + "/temp.myfile");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            } catch (IOException e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            } finally {
                IoUtils.closeSilently(output);
                if (input != null) IoUtils.closeSilently(input);
            }
        }
        return null;
    }
}
