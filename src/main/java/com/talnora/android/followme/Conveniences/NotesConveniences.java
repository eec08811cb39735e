/*
 * Opens or creates the Evernote note linked to an item or a map point, and keeps the local
 * userNotes and userMapNotes tables in step with Evernote. The useEvernote overloads decide
 * whether Evernote should be used at all. openEvernote does its database and network work on a
 * background AsyncTask, whose result string drives what happens on the UI thread: a note GUID
 * opens Evernote's viewer, either placeholder flag starts re-authentication, and null means a
 * dialog already took over. The Activity and FragmentActivity casts mean the context passed in
 * must be such an activity.
 */
package com.talnora.android.followme.Conveniences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMTemplateFragment;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Ui;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotesConveniences {
    // placeholder evernoteRef values used while Evernote needs authentication or a note still needs uploading
    public static final String EVERNOTE_AUTH_FLAG = "EVERNOTE_PENDING_AUTH";
    public static final String EVERNOTE_UPLOAD_FLAG = "EVERNOTE_PENDING_UPLOAD";

    public static final String EVERNOTE_PACKAGE_NAME = "com.evernote";

    /**
     * Both conditions must hold: the Evernote app has to be installed and the
     * "takeNotesInEvernote" preference in "Prefs" must be set; the preference defaults to false.
     */
    public static boolean useEvernote(final Context context){
        return Device.isAppInstalled(context, EVERNOTE_PACKAGE_NAME) && ShellUtils.getSharedPreferences(context, "Prefs", Context.MODE_PRIVATE).getBoolean("takeNotesInEvernote", false);
    }

    /**
     * Notes already kept in the app for this linkedId stay in the app, so Evernote is used only
     * for ids with no in-app notes and when the plain check above allows it.
     */
    public static boolean useEvernote(Context context, String linkedId){
        // if the user has written notes within the app before, always return false
        if(UserDatabase.fetchAllNoteLinkedIds(context, false).contains(linkedId)){
            return false;
        }
        return useEvernote(context);
    }

    /**
     * Shows the fragment's progress dialog, when there is a fragment, before the background work
     * starts; it is dismissed in onPostExecute. mapRowId, mapX and mapY are used only when type is
     * "map", compared without regard to case.
     */
    public static void openEvernote(final Context context, final FMTemplateFragment fragment, final String type, final String linkedId, final String linkedName, final String mapRowId, final String mapX, final String mapY) {
        if (fragment != null)
            fragment.showProgressDialog();


        new AsyncTask<Void, Integer, String>(){
            @Override
            protected String doInBackground(Void... unused) {
                // The result starts as an empty string, and that value survives when creating a
                // note fails for a reason other than authentication. onPostExecute then opens
                // nothing and only refreshes the list.
                String evernoteRefId = "";
                Boolean needsSync = false;
                Date currentDate = new Date();
                // Produces ten digits, two each for year, month, day, hour and minute, stored in
                // the date column of new rows.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyMMddHHmm");
                Cursor cursor = null;
                // Pending-upload placeholder rows are removed first. The lookups below only skip
                // null refs, so without this step a leftover placeholder would be read back as a
                // real GUID and passed to getNote.
                UserDatabase.getDatabase(context).execSQL("DELETE FROM userNotes WHERE evernoteRef = ?", new String[]{EVERNOTE_UPLOAD_FLAG});
                UserDatabase.getDatabase(context).execSQL("DELETE FROM userMapNotes WHERE evernoteRef = ?", new String[]{EVERNOTE_UPLOAD_FLAG});
                // A non-map note is found by linkedId and noteType. A map note is found by its
                // rowid, so a map call with a null mapRowId leaves cursor null and always goes on
                // to create a new note.
                if (!type.equalsIgnoreCase("map")) {
                    cursor = UserDatabase.getDatabase(context).rawQuery("SELECT evernoteRef from userNotes WHERE linkedId = ? AND noteType = ? AND evernoteRef IS NOT NULL", new String[]{linkedId, type});

                } else if (mapRowId != null) {
                    cursor = UserDatabase.getDatabase(context).rawQuery("SELECT evernoteRef from userMapNotes WHERE rowid = ? AND evernoteRef IS NOT NULL", new String[]{mapRowId});
                }
                // Only the first matching row's ref is used.
                if (cursor != null && cursor.moveToNext()) {
                    evernoteRefId = cursor.getString(0);
                    // An existing ref with no logged-in session returns the auth flag, which makes
                    // onPostExecute start authentication instead of opening the note.
                    if (EvernoteSession.getInstance().isLoggedIn()) {
                        try {
                            // The four false arguments ask getNote for the note's metadata only,
                            // without its content or resources.
                            Note note = EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient().getNote(evernoteRefId, false, false, false, false);
                            if (note == null || note.isSetDeleted()) // note was deleted directly on evernote servers
                                needsSync = true;
                        } catch (EDAMUserException e) { // handle evernote user exceptions
                            // an expired or invalid auth needs to trigger a reauth
                            if (e.getErrorCode() == EDAMErrorCode.AUTH_EXPIRED || e.getErrorCode() == EDAMErrorCode.INVALID_AUTH) {
                                evernoteRefId = EVERNOTE_AUTH_FLAG;
                            }
                        } catch (EDAMNotFoundException e) {
                            needsSync = true;
                        } catch (Exception e) {
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog dialog = new AlertDialog.Builder(context).create();
                                    dialog.setTitle("Alert");
                                    dialog.setMessage("There was an error connecting to Evernote.  Please check your network connection and try again later.");
                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                            evernoteRefId = null;
                        }
                        // At this point evernoteRefId still holds the stale GUID, so these deletes
                        // remove every local row in both tables that points to the missing note.
                        if (needsSync) {
                            // delete the userNote formerly associated
                            UserDatabase.getDatabase(context).execSQL("DELETE FROM userNotes WHERE evernoteRef = ?", new String[]{evernoteRefId});
                            UserDatabase.getDatabase(context).execSQL("DELETE FROM userMapNotes WHERE evernoteRef = ?", new String[]{evernoteRefId});
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog dialog = new AlertDialog.Builder(context).create();
                                    dialog.setTitle("Alert");
                                    dialog.setMessage("Your note was not found in Evernote.");
                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "CREATE NEW NOTE", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Calling openEvernote again finds no linked row,
                                            // because it was just deleted, so it takes the
                                            // creation path and makes a fresh note.
                                            openEvernote(context, fragment, type, linkedId, linkedName, mapRowId, mapX, mapY);
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                            // Returning null keeps onPostExecute from opening the removed note
                            // while the dialog is shown.
                            evernoteRefId = null;
                        }
                    } else {
                        evernoteRefId = EVERNOTE_AUTH_FLAG;
                    }
                }
                else {
                    // With no existing ref, a new note titled with linkedName is created if a
                    // session exists; otherwise a placeholder row is stored so the note can be
                    // uploaded later.
                    if (EvernoteSession.getInstance().isLoggedIn()) {
                        Note note = new Note();
                        note.setTitle(linkedName);
                        EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();
                        try {
                            Note noteResult = noteStoreClient.createNote(note);
                            // The GUID that Evernote assigns becomes both the stored evernoteRef
                            // and the value that onPostExecute opens.
                            evernoteRefId = noteResult.getGuid();
                            if (type.equalsIgnoreCase("map")) {
                                UserDatabase.getDatabase(context).execSQL("INSERT INTO userMapNotes (date, placeId, x, y, evernoteRef) VALUES(?,?,?,?,?)", new String[]{dateFormatter.format(currentDate), linkedId, mapX, mapY, evernoteRefId});
                                // The coordinates are logged as "x,y", e.g. "12,34".
                                UserDatabase.logAction(context, "Evernote Linked to UserMapNote", linkedId, mapX + "," + mapY);
                            } else {
                                // New rows start with synced set to "0".
                                UserDatabase.getDatabase(context).execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, synced, date, evernoteRef) VALUES(?,?,?,?,?,?)", new String[]{linkedId, type, linkedName, "0", dateFormatter.format(currentDate), evernoteRefId});
                                UserDatabase.logAction(context, "Evernote Linked to UserNote", linkedId);
                            }
                        } catch (EDAMUserException e) {
                            // An expired or invalid login during creation is handled like being
                            // logged out: a placeholder row is stored and the upload flag is
                            // returned, which leads to re-authentication.
                            if (e.getErrorCode() == EDAMErrorCode.AUTH_EXPIRED || e.getErrorCode() == EDAMErrorCode.INVALID_AUTH) {
                                if (type.equalsIgnoreCase("map")) {
                                    UserDatabase.getDatabase(context).execSQL("INSERT INTO userMapNotes (date, placeId, notes, x, y, evernoteRef) VALUES(?,?,?,?,?,?)", new String[]{dateFormatter.format(currentDate), linkedId, linkedName, mapX, mapY, EVERNOTE_UPLOAD_FLAG});
                                    UserDatabase.logAction(context, "Evernote Linked to UserMapNote", linkedId, mapX + "," + mapY);
                                } else {
                                    UserDatabase.getDatabase(context).execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, synced, date, evernoteRef) VALUES(?,?,?,?,?,?)", new String[]{linkedId, type, linkedName, "0", dateFormatter.format(currentDate), EVERNOTE_UPLOAD_FLAG});
                                    UserDatabase.logAction(context, "Evernote Linked to UserNote", linkedId);
                                }
                                evernoteRefId = EVERNOTE_UPLOAD_FLAG;
                            } else {
                                // Other Evernote user errors are only reported, leaving the result
                                // as the empty string.
                                e.printStackTrace();
                                FMApplication.handleSilentException(e);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FMApplication.handleSilentException(e);
                        }

                    } else {
                        // Same placeholder rows as the auth-failure branch above, written when no
                        // session exists at all.
                        if (type.equalsIgnoreCase("map")) {
                            UserDatabase.getDatabase(context).execSQL("INSERT INTO userMapNotes (date, placeId, notes, x, y, evernoteRef) VALUES(?,?,?,?,?,?)", new String[]{dateFormatter.format(currentDate), linkedId, linkedName, mapX, mapY, EVERNOTE_UPLOAD_FLAG});
                            UserDatabase.logAction(context, "Evernote Linked to UserMapNote", linkedId, mapX + "," + mapY);
                        } else {
                            UserDatabase.getDatabase(context).execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, synced, date, evernoteRef) VALUES(?,?,?,?,?,?)", new String[]{linkedId, type, linkedName, "0", dateFormatter.format(currentDate), EVERNOTE_UPLOAD_FLAG});
                            UserDatabase.logAction(context, "Evernote Linked to UserNote", linkedId);
                        }
                        evernoteRefId = EVERNOTE_UPLOAD_FLAG;

                    }
                }

                // The cursor is closed on every path that opened one; it stays null when a map
                // note has no rowid.
                if (cursor != null && ! cursor.isClosed()) {
                    cursor.close();
                }

                return evernoteRefId;
            }

            @Override
            protected void onPostExecute (String evernoteRefId){
                // The progress dialog is dismissed before the null check, so it closes even when
                // an error or not-found dialog took over.
                if (fragment != null)
                    fragment.dismissProgressDialog();

                if (evernoteRefId == null)
                    return;

                if (fragment != null) {
                    // The splash screen is turned off only when there is a fragment and the result
                    // is not null.
                    fragment.disableSplashScreen();
                }


                if (evernoteRefId.isEmpty() || evernoteRefId.equalsIgnoreCase(EVERNOTE_UPLOAD_FLAG) || evernoteRefId.equalsIgnoreCase(EVERNOTE_AUTH_FLAG)) {
                    // Either placeholder flag means Evernote needs a login, so authentication is
                    // started on the FragmentActivity context. An empty result skips both
                    // authentication and opening a note.
                    if (evernoteRefId.equalsIgnoreCase(EVERNOTE_UPLOAD_FLAG) || evernoteRefId.equalsIgnoreCase(EVERNOTE_AUTH_FLAG)) {
                        // reauth session
                        EvernoteSession.getInstance().authenticate((FragmentActivity)context);
                    }
                } else {

                    // Evernote's VIEW_NOTE action is asked to show the note with this GUID through
                    // the NOTE_GUID extra.
                    Intent i = new Intent();
                    i.setAction("com.evernote.action.VIEW_NOTE");
                    i.putExtra("NOTE_GUID", evernoteRefId);
                    context.startActivity(i);
                }

                // Reached for every non-null result, so the list for this type refreshes after
                // rows were inserted or deleted.
                Ui.invalidateList(context, type);
            }


        }.execute();

    }
}
