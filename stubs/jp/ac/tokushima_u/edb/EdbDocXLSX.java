/*
 * Stand-in written for this project: a small replacement for a document engine of a library
 * that this project cannot get. Only what the program uses is here.
 *
 * The "XLSX" engine is an EdbDocUSS (a sheet per printed table, named after it) that, at the end
 * of the print, writes its sheets as one xlsx workbook to its stream.
 */
package jp.ac.tokushima_u.edb;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;

import jp.ac.tokushima_u.db.media.EdbDocUSS;

public class EdbDocXLSX extends EdbDocUSS {
	private final PrintStream out;

	public EdbDocXLSX(PrintStream out) {
		this.out = out;
	}

	/** Writes the workbook; a failed write is thrown as an UncheckedIOException. */
	@Override public void end() {
		try {
			getUSS().write(out);
			if (out.checkError()) throw new IOException("the xlsx workbook could not be written");
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
}
