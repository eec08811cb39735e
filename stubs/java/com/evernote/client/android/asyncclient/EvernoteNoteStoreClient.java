// Stand-in for the note service's Android SDK (Evernote android-sdk); see EvernoteSession. Without
// a signed-in session the service answers every call with INVALID_AUTH, and so does this client.
package com.evernote.client.android.asyncclient;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;
import com.evernote.thrift.TException;

public class EvernoteNoteStoreClient {

	public Note getNote(String guid, boolean withContent, boolean withResourcesData, boolean withResourcesRecognition,
			boolean withResourcesAlternateData) throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
		throw new EDAMUserException(EDAMErrorCode.INVALID_AUTH);
	}

	public Note createNote(Note note) throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
		throw new EDAMUserException(EDAMErrorCode.INVALID_AUTH);
	}
}
