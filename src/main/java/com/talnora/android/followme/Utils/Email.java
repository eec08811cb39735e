/*
 * Puts the subject and HTML body into a SEND intent, with any files attached as FileProvider uris,
 * and opens the system chooser on it.
 */
package com.talnora.android.followme.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.text.HtmlCompat;

import com.talnora.android.followme.SyncEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands an HTML message to the user's mail app, through the system chooser.
 */
public class Email {

	/**
	 * Sends with no subject.
	 */
	public static void startEmailIntent(Context ctx, String htmlBody) {
		startEmailIntent(ctx, null, htmlBody);
	}

	public static void startEmailIntent(Context ctx, String subject, String htmlBody) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		putMessage(intent, subject, htmlBody);
		startChooser(ctx, intent);
	}

	/**
	 * The lead-in, when there is one, opens the body. Files are attached through the app's
	 * FileProvider with read access granted.
	 */
	public static void startEmailIntentWithAttachments(Activity activity, String leadIn, String htmlBody, List<File> attachments) {
		if (leadIn != null && leadIn.length() > 0) {
			// Only the lead-in is HTML-encoded, and two line breaks separate it from the body. The
			// body is passed on as HTML unchanged.
			htmlBody = TextUtils.htmlEncode(leadIn) + "<br/><br/>" + htmlBody;
		}
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if (attachments != null) {
			for (File attachment : attachments) {
				if (attachment != null) {
					uris.add(Links.createFileUri(activity, attachment));
				}
			}
		}
		Intent intent;
		// With no files the intent is plain SEND. One file goes as a single stream uri, and
		// several go as a list under SEND_MULTIPLE, which is the shape each action expects.
		if (uris.isEmpty()) {
			intent = new Intent(Intent.ACTION_SEND);
		} else if (uris.size() == 1) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		intent.setType("text/html");
		// Without this grant, the chosen mail app could not read the content uris.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		putMessage(intent, null, htmlBody);
		startChooser(activity, intent);
	}

	private static void putMessage(Intent intent, String subject, String htmlBody) {
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		// A null body is sent as an empty message.
		if (htmlBody == null) {
			htmlBody = "";
		}
		// The styled text from the HTML serves mail apps that ignore EXTRA_HTML_TEXT.
		intent.putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml(htmlBody, HtmlCompat.FROM_HTML_MODE_LEGACY));
		intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlBody);
	}

	private static void startChooser(Context ctx, Intent intent) {
		Intent chooser = Intent.createChooser(intent, SyncEngine.localizeString(ctx, "Send Email"));
		// Starting an activity from a context that is not an Activity requires NEW_TASK.
		if (!(ctx instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(chooser);
	}
}
