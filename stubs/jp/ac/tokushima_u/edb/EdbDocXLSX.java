/*
 * Stand-in written for this project: a small replacement for a document engine of a library
 * that this project cannot get. Only what the program uses is here.
 *
 * The "XLSX" engine collects the printed tables as EdbDocUSS does (a sheet per table, named
 * after it) and, at the end of the print, writes them as one xlsx workbook to its stream.
 */
package jp.ac.tokushima_u.edb;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;

import jp.ac.tokushima_u.db.media.EdbDocUSS;

public class EdbDocXLSX implements EdbDoc.Engine {
	private final PrintStream out;
	private EdbDocUSS sheets = new EdbDocUSS();

	public EdbDocXLSX(PrintStream out) {
		this.out = out;
	}

	@Override public void begin(String name) {
		sheets.begin(name);
	}

	@Override public void print(EdbDoc.Content c) {
		sheets.print(c);
	}

	@Override public void puts(String s) {
		sheets.puts(s);
	}

	/** Writes the workbook; a failed write is thrown as an UncheckedIOException. */
	@Override public void end() {
		sheets.end();
		try {
			sheets.getUSS().write(out);
			if (out.checkError()) throw new IOException("the xlsx workbook could not be written");
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		sheets = new EdbDocUSS();
	}
}
