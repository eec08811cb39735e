// Stand-in for the note service's Android SDK (Evernote android-sdk); see EvernoteSession.
package com.evernote.client.android.asyncclient;

public class EvernoteClientFactory {

	public EvernoteNoteStoreClient getNoteStoreClient() {
		return new EvernoteNoteStoreClient();
	}
}
