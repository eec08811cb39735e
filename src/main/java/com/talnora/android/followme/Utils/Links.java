/*
 * Helpers for uris. One collects the query parameters of a hierarchical uri into a map, and one
 * turns a local file into a content uri through the app's FileProvider, whose authority is the
 * package name plus ".fileprovider".
 */
package com.talnora.android.followme.Utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashMap;

public class Links {

	private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

	/**
	 * The query parameters of an app URL (first value of each); none for an opaque uri.
	 */
	public static HashMap<String, String> getUriParameters(Context ctx, Uri uri) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		// Opaque uris, such as mailto ones, throw when asked for query parameters, so they give an
		// empty map.
		if (uri.isHierarchical()) {
			for (String name : uri.getQueryParameterNames()) {
				parameters.put(name, uri.getQueryParameter(name));
			}
		}
		return parameters;
	}

	/**
	 * A content:// uri for the file, which other apps may read when granted.
	 */
	public static Uri createFileUri(Context ctx, File file) {
		// The authority must match the provider declared for the app. A file outside that
		// provider's configured paths makes getUriForFile throw IllegalArgumentException.
		return FileProvider.getUriForFile(ctx, ctx.getPackageName() + FILE_PROVIDER_SUFFIX, file);
	}
}
