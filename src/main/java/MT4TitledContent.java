/*
 * Titled content block that adds nothing to MT4Content and passes all arguments straight through.
 */
import jp.ac.tokushima_u.db.media.DocXSDTExtractor;

class MT4TitledContent extends MT4Content {
	MT4TitledContent(
		MT4Plan p, String cap,
		DocXSDTExtractor docx, DocXSDTExtractor.XContent xcap, DocXSDTExtractor.XContent xcon
	) {
		super(p, cap, docx, xcap, xcon);
	}
}
