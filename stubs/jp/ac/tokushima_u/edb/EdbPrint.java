/*
 * Stand-in written for this project: a small replacement for a printing front end of a library
 * that this project cannot get. Only the members the program calls are here.
 *
 * An EdbPrint hands one print (a start, the contents, an end) to the engine of its document.
 */
package jp.ac.tokushima_u.edb;

import java.io.IOException;
import java.io.UncheckedIOException;

public class EdbPrint {
	private final EdbDoc doc;

	private EdbPrint(EdbDoc doc) {
		this.doc = doc;
	}

	/** A print into doc; "SPREADSHEET" is the one type the program uses. */
	public static EdbPrint getInstance(EDB edb, String type, EdbDoc doc) {
		if (!"SPREADSHEET".equals(type)) throw new IllegalArgumentException("unknown print type: " + type);
		return new EdbPrint(doc);
	}

	public EdbDoc getDoc() {
		return doc;
	}

	/** Starts the print named name (engine.begin). */
	public void printStart(String name) {
		doc.getEngine().begin(name);
	}

	/** Prints the content (engine.print). */
	public void print(EdbDoc.Content content) {
		doc.print(content);
	}

	/** Ends the print (engine.end); an engine that fails to write reports it as an IOException. */
	public void printEnd() throws IOException {
		try {
			doc.getEngine().end();
		} catch (UncheckedIOException ex) {
			throw ex.getCause();
		}
	}
}
