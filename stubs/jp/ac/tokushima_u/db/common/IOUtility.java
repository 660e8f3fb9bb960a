/*
 * Stand-in written for this project: a small replacement for an I/O helper library that this
 * project cannot get. Only the members the program calls are here.
 */
package jp.ac.tokushima_u.db.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class IOUtility {

	private IOUtility() {
	}

	/** A UTF-8 writer on the file; missing parent folders are made first. */
	public static PrintWriter openPrintWriter(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if(parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException("cannot make folder: " + parent);
		}
		return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)));
	}

}
