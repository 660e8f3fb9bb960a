/*
 * Stand-in written for this project: a small replacement for the context object of a document
 * library that this project cannot get. The program only creates it and hands it to EdbDoc and
 * EdbPrint; it carries no state.
 */
package jp.ac.tokushima_u.edb;

public class EDB {

	public EDB() {
	}

}
