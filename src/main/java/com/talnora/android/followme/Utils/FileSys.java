/*
 * Copies a file, or recursively a whole directory, to a new path. Missing directories are created
 * on the way, and any step that cannot list or create a directory fails with an IOException. Files
 * already present at the destination are overwritten, because FileOutputStream truncates them.
 */
package com.talnora.android.followme.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSys {

	/**
	 * Copies a directory tree, or a single file, to destination, creating missing directories.
	 */
	public static void copyDirectory(File source, File destination) throws IOException {
		if (source.isDirectory()) {
			if (!destination.isDirectory() && !destination.mkdirs()) {
				throw new IOException("Cannot create " + destination);
			}
			String[] children = source.list();
			if (children == null) {
				throw new IOException("Cannot list " + source);
			}
			for (String child : children) {
				copyDirectory(new File(source, child), new File(destination, child));
			}
		} else {
			File parent = destination.getParentFile();
			// A destination with no parent, such as a bare relative name, needs no directory to be
			// created.
			if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
				throw new IOException("Cannot create " + parent);
			}
			InputStream in = new FileInputStream(source);
			try {
				OutputStream out = new FileOutputStream(destination);
				try {
					byte[] buffer = new byte[8192];
					int read;
					// read returns -1 at end of stream, which ends the loop.
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}
	}
}
