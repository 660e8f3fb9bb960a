/*
 * Stand-in written for this project: a small replacement for the Word (docx) part of a library
 * that this project cannot get. It reads a docx once with Apache POI (XWPF) into a tree of
 * contents: paragraphs, tables, rows, cells and content controls (SDT) at every depth, finds the
 * content controls by tag, and converts any node into the EdbDoc document model. Only the members
 * the program calls are here.
 *
 * The tree (every node is an XContent; iterating a node gives its children):
 *   document body           -> paragraphs, tables, content controls
 *   XTable                  -> rows (XRow), row-level content controls
 *   XRow                    -> cells (XCell), cell-level content controls; the continuation cells
 *                              of a vertical merge are left out, the first cell counts the rows
 *                              (getRowSpan)
 *   XCell                   -> paragraphs, tables, content controls
 *   XParagraph              -> the content controls inside it (run level); its text, runs and
 *                              links are kept in the paragraph itself
 *   SDT                     -> one child: the control's content (w:sdtContent), which holds what
 *                              the control wraps: blocks, rows, cells, or for a run-level control
 *                              one paragraph made of its runs
 * SDT.getContent() is the control itself as the root of that subtree, so the paragraphs of a
 * block-level control are two levels down from it (control -> content -> paragraphs), and a
 * recursive walk that stops at paragraphs meets each of them once.
 *
 * The tree is built in the constructor and never changed afterwards, so conversions may run in
 * several threads at once; they do not touch the POI objects.
 */
package jp.ac.tokushima_u.db.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;

public class DocXSDTExtractor {

	static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	/** The target of a conversion: a web page, or a spreadsheet cell (no HTML styles). */
	public enum Convert {
		ToHTML, ToExcel
	}

	public enum ConvertOptId {
		/** Paragraphs whose text is blank are left out. */
		Eliminate_EmptyParagraph,
		/** Blanks (also U+3000) at the start of each paragraph are left out. */
		Eliminate_LeadingWhiteSpace,
		/** Content controls inside the converted node are left out (a cell-level one leaves empty cells). */
		Eliminate_SDTField,
		/** Paragraphs whose text (as it is, or trimmed) is one of the option's texts are left out. */
		Eliminate_SpecifiedParagraph,
		/** Only the first paragraph with text, as inline content (no paragraph box); null if none. */
		Extract_FirstParagraph,
		/** First-line and hanging indents of paragraphs are not carried over. */
		Ignore_TextIndent,
		/** White shading (of runs, paragraphs and cells) is not carried over. */
		Omit_BGCWhite,
		/** Black text colour is not carried over. */
		Omit_FGCBlack,
		/** Bold is not carried over. */
		Omit_TextWeight,
		/** Links open in a new window (target="_blank"). */
		OpenLink_NewWindow
	}

	/** A conversion option; Eliminate_SpecifiedParagraph carries its set of texts. */
	public static class ConvertOption {
		final ConvertOptId id;
		final Set<String> texts;

		public ConvertOption(ConvertOptId id) {
			this(id, null);
		}

		public ConvertOption(ConvertOptId id, Collection<String> texts) {
			this.id = Objects.requireNonNull(id);
			Set<String> s = new HashSet<>();
			if(texts != null) {
				for(String t : texts) {
					if(t != null) s.add(t);
				}
			}
			this.texts = Collections.unmodifiableSet(s);
		}
	}

	public static final ConvertOption Opt_Eliminate_EmptyParagraph = new ConvertOption(ConvertOptId.Eliminate_EmptyParagraph);
	public static final ConvertOption Opt_Eliminate_LeadingWhiteSpace = new ConvertOption(ConvertOptId.Eliminate_LeadingWhiteSpace);
	public static final ConvertOption Opt_Eliminate_SDTField = new ConvertOption(ConvertOptId.Eliminate_SDTField);
	public static final ConvertOption Opt_Extract_FirstParagraph = new ConvertOption(ConvertOptId.Extract_FirstParagraph);
	public static final ConvertOption Opt_Ignore_TextIndent = new ConvertOption(ConvertOptId.Ignore_TextIndent);
	public static final ConvertOption Opt_Omit_BGCWhite = new ConvertOption(ConvertOptId.Omit_BGCWhite);
	public static final ConvertOption Opt_Omit_FGCBlack = new ConvertOption(ConvertOptId.Omit_FGCBlack);
	public static final ConvertOption Opt_Omit_TextWeight = new ConvertOption(ConvertOptId.Omit_TextWeight);
	public static final ConvertOption Opt_OpenLink_NewWindow = new ConvertOption(ConvertOptId.OpenLink_NewWindow);

	// ---- the tree ----

	/** A node of the document tree; iterating it gives its children in document order. */
	public static abstract class XContent implements Iterable<XContent> {
		final DocXSDTExtractor owner;
		XContent parent;
		final List<XContent> children = new ArrayList<>();

		XContent(DocXSDTExtractor owner) {
			this.owner = owner;
		}

		void add(XContent child) {
			child.parent = this;
			children.add(child);
		}

		@Override
		public Iterator<XContent> iterator() {
			return Collections.unmodifiableList(children).iterator();
		}

		public boolean hasChildren() {
			return !children.isEmpty();
		}

		/** The text: of a paragraph its runs (line breaks as "\n"), else its paragraphs joined by "\n". */
		public String getTextContent() {
			StringBuilder sb = new StringBuilder();
			for(XParagraph p : collectContents(XParagraph.class)) {
				if(sb.length() > 0) sb.append('\n');
				sb.append(p.getTextContent());
			}
			return sb.toString();
		}

		/**
		 * The descendants of the type, in document order; the search does not go into a node it has
		 * found (so the cells of a row leave out those of tables nested in them).
		 */
		public <T extends XContent> List<T> collectContents(Class<T> type) {
			List<T> list = new ArrayList<>();
			collect(this, type, list);
			return list;
		}

		private static <T extends XContent> void collect(XContent node, Class<T> type, List<T> list) {
			for(XContent c : node.children) {
				if(type.isInstance(c)) list.add(type.cast(c));
				else collect(c, type, list);
			}
		}

		/**
		 * This node as EdbDoc content. Null when nothing is left of it under the options (an XCell
		 * always gives a cell).
		 */
		public EdbDoc.Container getEdbDocContent(Convert to, ConvertOption... opts) {
			Ctx ctx = new Ctx(owner, to, opts, this);
			if(ctx.has(ConvertOptId.Extract_FirstParagraph)) {
				XParagraph p = ctx.firstParagraph(this);
				if(p == null) return null;
				EdbDoc.Container con = new EdbDoc.Container();
				ctx.addInlines(p.inlines, con, new boolean[] { true });
				return con;
			}
			return ctx.convert(this, false);
		}
	}

	/** A sequence of blocks: the document body, a page header, or the content of a control. */
	static final class XBody extends XContent {
		XBody(DocXSDTExtractor owner) {
			super(owner);
		}
	}

	/** A paragraph: its runs and links (inlines), and the run-level content controls as children. */
	public static class XParagraph extends XContent {
		final List<Inline> inlines = new ArrayList<>();
		String align; // w:jc
		double marginEm; // left indent
		double indentEm; // first-line indent, negative for a hanging one
		String shading;

		XParagraph(DocXSDTExtractor owner) {
			super(owner);
		}

		XParagraph copyProperties(XParagraph from) {
			align = from.align;
			marginEm = from.marginEm;
			indentEm = from.indentEm;
			shading = from.shading;
			return this;
		}

		@Override
		public String getTextContent() {
			StringBuilder sb = new StringBuilder();
			appendText(inlines, sb, null);
			return sb.toString();
		}
	}

	public static class XTable extends XContent {
		double[] grid = new double[0]; // column widths (twips)

		XTable(DocXSDTExtractor owner) {
			super(owner);
		}
	}

	public static class XRow extends XContent {
		boolean header; // repeated as the table's header row
		int gridBefore;

		XRow(DocXSDTExtractor owner) {
			super(owner);
		}
	}

	public static class XCell extends XContent {
		int rowSpan = 1;
		int colSpan = 1;
		String vMerge; // null, "restart" or "continue"
		String shading;
		String vAlign;

		XCell(DocXSDTExtractor owner) {
			super(owner);
		}

		/** The number of rows that the cell's vertical merge covers (1 without one). */
		public int getRowSpan() {
			return rowSpan;
		}
	}

	/** A content control (w:sdt); its one child is its content. */
	public static class SDT extends XContent {
		String tag = "";
		String alias = "";
		final XBody content;

		SDT(DocXSDTExtractor owner) {
			super(owner);
			content = new XBody(owner);
			add(content);
		}

		/** The tag (w:tag), "" without one. */
		public String getTag() {
			return tag;
		}

		/** The title (w:alias), "" without one. */
		public String getAlias() {
			return alias;
		}

		/** The control as the root of its content: its child is the content, which holds the blocks. */
		public XContent getContent() {
			return this;
		}

		/** The tags of the tagged controls inside this one, at any depth, in document order. */
		public List<String> nestedTags() {
			List<String> list = new ArrayList<>();
			for(SDT sdt : allSDTs(content)) {
				if(!sdt.tag.isEmpty()) list.add(sdt.tag);
			}
			return list;
		}
	}

	/** Every control under the node at any depth (in paragraphs too), in document order. */
	static List<SDT> allSDTs(XContent node) {
		List<SDT> list = new ArrayList<>();
		for(XContent c : node.children) {
			if(c instanceof SDT) list.add((SDT)c);
			list.addAll(allSDTs(c));
		}
		return list;
	}

	// ---- the inline content of a paragraph ----

	static abstract class Inline {
	}

	/** Text with one formatting. */
	static final class TextRun extends Inline {
		final String text;
		final Fmt fmt;

		TextRun(String text, Fmt fmt) {
			this.text = text;
			this.fmt = fmt;
		}
	}

	static final class LinkRun extends Inline {
		final String href; // null when unresolved
		final List<Inline> items = new ArrayList<>();

		LinkRun(String href) {
			this.href = href;
		}
	}

	static final class SdtRun extends Inline {
		final SDT sdt;
		final XParagraph paragraph; // the control's runs

		SdtRun(SDT sdt, XParagraph paragraph) {
			this.sdt = sdt;
			this.paragraph = paragraph;
		}
	}

	/** Run formatting; null members are unset (inherited). */
	static final class Fmt {
		static final Fmt NONE = new Fmt(null, null, null, 0);
		final Boolean bold;
		final String color;
		final String shading;
		final double sizePt;

		Fmt(Boolean bold, String color, String shading, double sizePt) {
			this.bold = bold;
			this.color = color;
			this.shading = shading;
			this.sizePt = sizePt;
		}

		/** This formatting with the set members of over put over it. */
		Fmt with(Fmt over) {
			return new Fmt(over.bold != null ? over.bold : bold, over.color != null ? over.color : color,
				over.shading != null ? over.shading : shading, over.sizePt > 0 ? over.sizePt : sizePt);
		}

		boolean isBold() {
			return bold != null && bold;
		}

		@Override
		public boolean equals(Object o) {
			if(!(o instanceof Fmt)) return false;
			Fmt f = (Fmt)o;
			return isBold() == f.isBold() && Objects.equals(color, f.color) && Objects.equals(shading, f.shading)
				&& sizePt == f.sizePt;
		}

		@Override
		public int hashCode() {
			return Objects.hash(isBold(), color, shading, sizePt);
		}
	}

	/** The text of the inlines; ctx (may be null) tells which controls are left out. */
	static void appendText(List<Inline> inlines, StringBuilder sb, Ctx ctx) {
		for(Inline in : inlines) {
			if(in instanceof TextRun) {
				sb.append(((TextRun)in).text);
			} else if(in instanceof LinkRun) {
				appendText(((LinkRun)in).items, sb, ctx);
			} else if(in instanceof SdtRun) {
				if(ctx == null || !ctx.eliminated(((SdtRun)in).sdt)) appendText(((SdtRun)in).paragraph.inlines, sb, ctx);
			}
		}
	}

	// ---- the extractor ----

	/** The path of the docx without ".docx". */
	public final String baseName;
	private final XWPFDocument xdoc;
	private final XBody body;
	private final XBody header;
	private final List<SDT> l_sdts = new ArrayList<>();
	private final Map<String, StyleInfo> m_styles = new HashMap<>();
	private String defaultParagraphStyle;
	private double defaultSizePt = 10.0;

	/** Reads the docx; an IOException when it is not a readable docx. Untagged controls are logged. */
	public DocXSDTExtractor(File file, PrintWriter log) throws IOException {
		String path = file.getPath();
		baseName = path.toLowerCase(Locale.ROOT).endsWith(".docx") ? path.substring(0, path.length() - ".docx".length()) : path;
		try(InputStream in = new FileInputStream(file)) {
			xdoc = new XWPFDocument(in);
		} catch(RuntimeException ex) {
			throw new IOException(file + ": not a readable docx (" + ex + ")", ex);
		}
		try {
			readStyles();
			body = new XBody(this);
			new Parser(xdoc.getPackagePart(), true).blocks(xdoc.getDocument().getBody().getDomNode(), body);
			header = new XBody(this);
			XWPFHeader h = findHeader();
			if(h != null && h._getHdrFtr() != null) new Parser(h.getPackagePart(), false).blocks(h._getHdrFtr().getDomNode(), header);
		} catch(RuntimeException ex) {
			throw new IOException(file + ": the docx could not be read (" + ex + ")", ex);
		}
		if(log != null) {
			for(SDT sdt : l_sdts) {
				if(sdt.tag.isEmpty()) log.println("DocXSDTExtractor: " + file.getName() + ": a content control without a tag"
					+ (sdt.alias.isEmpty() ? "" : " (title: " + sdt.alias + ")") + ": " + shorten(TextUtility.textToOneLine(sdt.getTextContent()), 40));
			}
		}
	}

	private XWPFHeader findHeader() {
		XWPFHeader h = null;
		try {
			XWPFHeaderFooterPolicy policy = xdoc.getHeaderFooterPolicy();
			if(policy != null) {
				h = policy.getDefaultHeader();
				if(h == null) h = policy.getFirstPageHeader();
			}
		} catch(RuntimeException ex) {
			h = null;
		}
		if(h == null && !xdoc.getHeaderList().isEmpty()) h = xdoc.getHeaderList().get(0);
		return h;
	}

	/** The controls with the tag, in document order. */
	public List<SDT> getSDTs(String tag) {
		List<SDT> list = new ArrayList<>();
		for(SDT sdt : l_sdts) {
			if(sdt.tag.equals(tag)) list.add(sdt);
		}
		return list;
	}

	/** Every control of the document body (tagged or not), in document order, outer ones first. */
	public List<SDT> getSDTList() {
		return Collections.unmodifiableList(l_sdts);
	}

	/** The page header as content (its empty paragraphs left out); empty without a header. */
	public EdbDoc.Container getHeader() {
		EdbDoc.Container con = header.getEdbDocContent(Convert.ToHTML, Opt_Eliminate_EmptyParagraph);
		return con != null ? con : new EdbDoc.Container();
	}

	/** The text of the page header on one line ("" without a header). */
	public String getHeaderText() {
		StringBuilder sb = new StringBuilder();
		for(XParagraph p : header.collectContents(XParagraph.class)) {
			String t = TextUtility.textToOneLine(p.getTextContent());
			if(t.isEmpty()) continue;
			if(sb.length() > 0) sb.append(' ');
			sb.append(t);
		}
		return sb.toString();
	}

	public XWPFDocument getXWPFDocument() {
		return xdoc;
	}

	/** The whole document body as content (never null). */
	public EdbDoc.Container getEdbDocContent(Convert to, ConvertOption... opts) {
		EdbDoc.Container con = body.getEdbDocContent(to, opts);
		return con != null ? con : new EdbDoc.Container();
	}

	// ---- styles ----

	private static final class StyleInfo {
		String basedOn;
		Element rPr;
		Fmt resolved;
	}

	private void readStyles() {
		if(xdoc.getStyles() == null || xdoc.getStyles().getCtStyles() == null) return;
		Node styles = xdoc.getStyles().getCtStyles().getDomNode();
		double docDefault = 0;
		for(Element e : elements(styles)) {
			if(is(e, "docDefaults")) {
				Element rPr = child(child(child(e, "rPrDefault"), "rPr"), "sz");
				if(rPr != null) docDefault = number(wval(rPr)) / 2;
			} else if(is(e, "style")) {
				String id = attr(e, W, "styleId");
				if(id == null) continue;
				StyleInfo si = new StyleInfo();
				Element b = child(e, "basedOn");
				si.basedOn = b != null ? wval(b) : null;
				si.rPr = child(e, "rPr");
				m_styles.put(id, si);
				if("paragraph".equals(attr(e, W, "type")) && isOn(attr(e, W, "default"), false)) defaultParagraphStyle = id;
			}
		}
		if(docDefault > 0) defaultSizePt = docDefault;
		Fmt f = styleFmt(defaultParagraphStyle, 0);
		if(f.sizePt > 0) defaultSizePt = f.sizePt;
	}

	/** The run formatting a style gives, with those of the styles it is based on. */
	Fmt styleFmt(String id, int depth) {
		StyleInfo si = id != null ? m_styles.get(id) : null;
		if(si == null || depth > 20) return Fmt.NONE;
		if(si.resolved == null) si.resolved = styleFmt(si.basedOn, depth + 1).with(directFmt(si.rPr));
		return si.resolved;
	}

	/** The formatting set directly in a w:rPr. */
	static Fmt directFmt(Element rPr) {
		if(rPr == null) return Fmt.NONE;
		Boolean bold = null;
		String color = null, shading = null;
		double size = 0;
		for(Element e : elements(rPr)) {
			if(is(e, "b")) bold = isOn(wval(e), true);
			else if(is(e, "color")) color = hexColor(wval(e));
			else if(is(e, "shd")) shading = shadingColor(e);
			else if(is(e, "highlight") && shading == null) shading = highlightColor(wval(e));
			else if(is(e, "sz")) size = number(wval(e)) / 2;
		}
		return new Fmt(bold, color, shading, size);
	}

	// ---- reading the XML ----

	private static final Pattern HyperlinkField = Pattern.compile("^\\s*HYPERLINK\\s+(?:\\\\[a-z]\\s+)*\"([^\"]*)\"(?:.*\\\\l\\s+\"([^\"]*)\")?");

	/** Builds the tree from one part of the package (its relationships resolve the links). */
	private final class Parser {
		final PackagePart part;
		final boolean register;

		Parser(PackagePart part, boolean register) {
			this.part = part;
			this.register = register;
		}

		/** Block content: paragraphs, tables, controls (w:customXml is looked through). */
		void blocks(Node xml, XContent into) {
			for(Element e : elements(xml)) {
				if(is(e, "p")) into.add(paragraph(e));
				else if(is(e, "tbl")) into.add(table(e));
				else if(is(e, "sdt")) into.add(sdt(e, 'B', null, null));
				else if(is(e, "customXml")) blocks(e, into);
			}
		}

		/** A control at level 'B' (blocks), 'T' (rows), 'C' (cells) or 'R' (runs, in host, on base). */
		SDT sdt(Element e, char level, XParagraph host, Fmt base) {
			SDT sdt = new SDT(DocXSDTExtractor.this);
			Element pr = child(e, "sdtPr");
			boolean placeholder = false;
			if(pr != null) {
				Element t = child(pr, "tag");
				if(t != null && wval(t) != null) sdt.tag = wval(t).trim();
				Element a = child(pr, "alias");
				if(a != null && wval(a) != null) sdt.alias = wval(a).trim();
				Element ph = child(pr, "showingPlcHdr");
				placeholder = ph != null && isOn(wval(ph), true);
			}
			if(register) l_sdts.add(sdt);
			Element content = child(e, "sdtContent");
			if(content == null) content = e; // nothing inside
			switch(level) {
			case 'R': // runs: one paragraph of them, with the host's properties
				XParagraph p = new XParagraph(DocXSDTExtractor.this).copyProperties(host);
				if(!placeholder) inlines(content, p.inlines, p, new FieldState(base));
				sdt.content.add(p);
				break;
			case 'T': // rows
				rows(content, sdt.content);
				break;
			case 'C': // cells
				cells(content, sdt.content);
				break;
			default: // blocks; the placeholder text of an unfilled control is not content
				if(!placeholder) blocks(content, sdt.content);
				break;
			}
			return sdt;
		}

		XParagraph paragraph(Element e) {
			XParagraph p = new XParagraph(DocXSDTExtractor.this);
			Element pPr = child(e, "pPr");
			String style = defaultParagraphStyle;
			if(pPr != null) {
				Element ps = child(pPr, "pStyle");
				if(ps != null && wval(ps) != null) style = wval(ps);
				Element jc = child(pPr, "jc");
				if(jc != null) p.align = wval(jc);
				Element shd = child(pPr, "shd");
				if(shd != null) p.shading = shadingColor(shd);
				Element ind = child(pPr, "ind");
				if(ind != null) {
					p.marginEm = em(ind, "leftChars", "left", "startChars", "start");
					double first = em(ind, "firstLineChars", "firstLine", null, null);
					double hanging = em(ind, "hangingChars", "hanging", null, null);
					p.indentEm = hanging != 0 ? -hanging : first;
				}
			}
			Fmt base = Fmt.NONE.with(styleFmt(style, 0));
			FieldState fs = new FieldState(base);
			inlines(e, p.inlines, p, fs);
			return p;
		}

		/** An indent in em: the *Chars value (hundredths of a character) or the twips one. */
		double em(Element ind, String chars, String twips, String chars2, String twips2) {
			String c = attr(ind, W, chars);
			if(c == null && chars2 != null) c = attr(ind, W, chars2);
			if(c != null && number(c) != 0) return number(c) / 100;
			String t = attr(ind, W, twips);
			if(t == null && twips2 != null) t = attr(ind, W, twips2);
			return t != null ? number(t) / 20 / defaultSizePt : 0;
		}

		/** Inline content of a paragraph (or of a run-level control) into out. */
		void inlines(Node xml, List<Inline> out, XParagraph host, FieldState fs) {
			for(Element e : elements(xml)) {
				if(is(e, "r")) {
					run(e, fs.link != null ? fs.link.items : out, fs);
				} else if(is(e, "hyperlink")) {
					LinkRun link = new LinkRun(href(attr(e, R, "id"), attr(e, W, "anchor")));
					inlines(e, link.items, host, fs);
					out.add(link);
				} else if(is(e, "fldSimple")) {
					Matcher m = HyperlinkField.matcher(nz(attr(e, W, "instr")));
					if(m.find()) {
						LinkRun link = new LinkRun(fieldHref(m));
						inlines(e, link.items, host, fs);
						out.add(link);
					} else {
						inlines(e, out, host, fs);
					}
				} else if(is(e, "sdt")) {
					SDT sdt = sdt(e, 'R', host, fs.base);
					host.add(sdt);
					(fs.link != null ? fs.link.items : out).add(new SdtRun(sdt, (XParagraph)sdt.content.children.get(0)));
				} else if(is(e, "smartTag") || is(e, "customXml") || is(e, "ins") || is(e, "moveTo") || is(e, "dir")
					|| is(e, "bdo")) {
					inlines(e, out, host, fs);
				}
				// w:del, w:moveFrom (deleted text), w:pPr, bookmarks, comments ... are not content
			}
		}

		/** A run: its text (tabs and line breaks kept) with its formatting; complex fields tracked. */
		void run(Element r, List<Inline> out, FieldState fs) {
			Element rPr = child(r, "rPr");
			Fmt fmt = fs.base;
			if(rPr != null) {
				Element rs = child(rPr, "rStyle");
				if(rs != null) fmt = fmt.with(styleFmt(wval(rs), 0));
				fmt = fmt.with(directFmt(rPr));
			}
			StringBuilder sb = new StringBuilder();
			for(Element e : elements(r)) {
				if(is(e, "fldChar")) {
					flush(sb, fmt, fs.link != null ? fs.link.items : out);
					String type = attr(e, W, "fldCharType");
					if("begin".equals(type)) {
						if(fs.depth++ == 0) {
							fs.instr.setLength(0);
							fs.inInstr = true;
						}
					} else if("separate".equals(type)) {
						if(fs.depth == 1) {
							fs.inInstr = false;
							Matcher m = HyperlinkField.matcher(fs.instr);
							if(m.find()) {
								fs.link = new LinkRun(fieldHref(m));
								fs.outer = out;
							}
						}
					} else if("end".equals(type)) {
						if(fs.depth > 0 && --fs.depth == 0) {
							fs.inInstr = false;
							if(fs.link != null) {
								fs.outer.add(fs.link);
								out = fs.outer;
								fs.link = null;
							}
						}
					}
				} else if(is(e, "instrText")) {
					if(fs.inInstr && fs.depth == 1) fs.instr.append(textOf(e));
				} else if(fs.inInstr) {
					continue; // the code of a field is not shown
				} else if(is(e, "t")) {
					sb.append(textOf(e));
				} else if(is(e, "tab") || is(e, "ptab")) {
					sb.append('\t');
				} else if(is(e, "br") || is(e, "cr")) {
					sb.append('\n');
				} else if(is(e, "noBreakHyphen")) {
					sb.append('-');
				}
			}
			flush(sb, fmt, fs.link != null ? fs.link.items : out);
		}

		void flush(StringBuilder sb, Fmt fmt, List<Inline> out) {
			if(sb.length() == 0) return;
			Inline last = out.isEmpty() ? null : out.get(out.size() - 1);
			if(last instanceof TextRun && ((TextRun)last).fmt.equals(fmt)) {
				out.set(out.size() - 1, new TextRun(((TextRun)last).text + sb, fmt));
			} else {
				out.add(new TextRun(sb.toString(), fmt));
			}
			sb.setLength(0);
		}

		String fieldHref(Matcher m) {
			String url = m.group(1);
			if(m.group(2) != null && !m.group(2).isEmpty()) url = url + "#" + m.group(2);
			return url.isEmpty() ? null : url;
		}

		String href(String rid, String anchor) {
			String url = null;
			if(rid != null && part != null) {
				try {
					PackageRelationship rel = part.getRelationship(rid);
					if(rel != null && rel.getTargetURI() != null) url = rel.getTargetURI().toString();
				} catch(RuntimeException ex) {
					url = null;
				}
			}
			if(anchor != null && !anchor.isEmpty()) url = (url != null ? url : "") + "#" + anchor;
			return url;
		}

		XTable table(Element e) {
			XTable t = new XTable(DocXSDTExtractor.this);
			Element grid = child(e, "tblGrid");
			if(grid != null) {
				List<Double> l = new ArrayList<>();
				for(Element gc : elements(grid)) {
					if(is(gc, "gridCol")) l.add(number(attr(gc, W, "w")));
				}
				t.grid = new double[l.size()];
				for(int i = 0; i < l.size(); i++) t.grid[i] = l.get(i);
			}
			rows(e, t);
			mergeVertically(t);
			return t;
		}

		void rows(Node xml, XContent into) {
			for(Element e : elements(xml)) {
				if(is(e, "tr")) into.add(row(e));
				else if(is(e, "sdt")) into.add(sdt(e, 'T', null, null));
				else if(is(e, "customXml")) rows(e, into);
			}
		}

		XRow row(Element e) {
			XRow row = new XRow(DocXSDTExtractor.this);
			Element trPr = child(e, "trPr");
			if(trPr != null) {
				Element h = child(trPr, "tblHeader");
				row.header = h != null && isOn(wval(h), true);
				Element gb = child(trPr, "gridBefore");
				if(gb != null) row.gridBefore = (int)number(wval(gb));
			}
			cells(e, row);
			return row;
		}

		void cells(Node xml, XContent into) {
			for(Element e : elements(xml)) {
				if(is(e, "tc")) into.add(cell(e));
				else if(is(e, "sdt")) into.add(sdt(e, 'C', null, null));
				else if(is(e, "customXml")) cells(e, into);
			}
		}

		XCell cell(Element e) {
			XCell c = new XCell(DocXSDTExtractor.this);
			Element tcPr = child(e, "tcPr");
			if(tcPr != null) {
				Element gs = child(tcPr, "gridSpan");
				if(gs != null) c.colSpan = Math.max(1, (int)number(wval(gs)));
				Element vm = child(tcPr, "vMerge");
				if(vm != null) c.vMerge = "restart".equals(wval(vm)) ? "restart" : "continue";
				Element shd = child(tcPr, "shd");
				if(shd != null) c.shading = shadingColor(shd);
				Element va = child(tcPr, "vAlign");
				if(va != null) c.vAlign = wval(va);
			}
			blocks(e, c);
			return c;
		}
	}

	/** The state of complex fields (w:fldChar) while the runs of a paragraph are read. */
	private static final class FieldState {
		final Fmt base;
		int depth;
		boolean inInstr;
		final StringBuilder instr = new StringBuilder();
		LinkRun link; // an open HYPERLINK field
		List<Inline> outer;

		FieldState(Fmt base) {
			this.base = base;
		}
	}

	/**
	 * Leaves out the continuation cells of vertical merges and counts the rows on the first cell
	 * of each merge. Cells are placed on the table grid by their column spans.
	 */
	static void mergeVertically(XTable table) {
		Map<Integer, XCell> open = new HashMap<>();
		for(XRow row : table.collectContents(XRow.class)) {
			int col = row.gridBefore;
			Set<Integer> covered = new HashSet<>();
			for(XCell cell : row.collectContents(XCell.class)) {
				XCell top = open.get(col);
				if("continue".equals(cell.vMerge) && top != null) {
					top.rowSpan++;
					cell.parent.children.remove(cell);
				} else if("restart".equals(cell.vMerge)) {
					open.put(col, cell);
				} else {
					open.remove(col);
				}
				for(int k = 0; k < cell.colSpan; k++) covered.add(col + k);
				for(int k = 1; k < cell.colSpan; k++) open.remove(col + k);
				col += cell.colSpan;
			}
			open.keySet().retainAll(covered);
		}
	}

	// ---- converting into EdbDoc ----

	/** One conversion: the target, the options and the node asked for. */
	static final class Ctx {
		final DocXSDTExtractor owner;
		final Convert to;
		final Set<ConvertOptId> ids = EnumSet.noneOf(ConvertOptId.class);
		final Set<String> texts = new HashSet<>();
		final XContent top;

		Ctx(DocXSDTExtractor owner, Convert to, ConvertOption[] opts, XContent top) {
			this.owner = owner;
			this.to = to != null ? to : Convert.ToHTML;
			this.top = top;
			if(opts != null) {
				for(ConvertOption o : opts) {
					if(o == null) continue;
					ids.add(o.id);
					if(o.id == ConvertOptId.Eliminate_SpecifiedParagraph) texts.addAll(o.texts);
				}
			}
		}

		boolean has(ConvertOptId id) {
			return ids.contains(id);
		}

		boolean html() {
			return to == Convert.ToHTML;
		}

		/** A control inside the converted node, left out by Eliminate_SDTField. */
		boolean eliminated(SDT sdt) {
			return sdt != top && has(ConvertOptId.Eliminate_SDTField);
		}

		String text(XParagraph p) {
			StringBuilder sb = new StringBuilder();
			appendText(p.inlines, sb, this);
			return sb.toString();
		}

		/** A paragraph left out by Eliminate_EmptyParagraph or Eliminate_SpecifiedParagraph. */
		boolean dropped(XParagraph p) {
			String t = text(p);
			String trimmed = trim(t);
			if(has(ConvertOptId.Eliminate_SpecifiedParagraph) && (texts.contains(t) || texts.contains(trimmed))) return true;
			return has(ConvertOptId.Eliminate_EmptyParagraph) && trimmed.isEmpty();
		}

		/** The first paragraph with text that the options keep, in document order. */
		XParagraph firstParagraph(XContent node) {
			if(node instanceof XParagraph) {
				XParagraph p = (XParagraph)node;
				return !dropped(p) && !trim(text(p)).isEmpty() ? p : null;
			}
			if(node instanceof SDT && eliminated((SDT)node)) return null;
			for(XContent c : node.children) {
				XParagraph p = firstParagraph(c);
				if(p != null) return p;
			}
			return null;
		}

		EdbDoc.Container convert(XContent node, boolean inTable) {
			if(node instanceof XParagraph) return paragraph((XParagraph)node);
			if(node instanceof XTable) return table((XTable)node);
			if(node instanceof XRow) return row((XRow)node, inTable);
			if(node instanceof XCell) return cell((XCell)node, inTable);
			if(node instanceof SDT) return eliminated((SDT)node) ? null : convert(((SDT)node).content, inTable);
			return blocks(node);
		}

		/** A body: its blocks in a division; rows or cells (of a row- or cell-level control) in a table. */
		EdbDoc.Container blocks(XContent node) {
			Class<?> kind = kind(node);
			if(kind == XRow.class || kind == XCell.class) {
				EdbDoc.Container tbody = EdbDoc.createTableBody();
				if(kind == XRow.class) addRows(node, tbody, null);
				else tbody.add(row(node, false));
				return tbody.hasContent() ? newTable(null).add(tbody) : null;
			}
			EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division);
			for(XContent c : node.children) div.add(convert(c, false));
			return div.hasContent() ? div : null;
		}

		/** What a body holds: XRow, XCell, or blocks (null) - looking through the controls in it. */
		static Class<?> kind(XContent node) {
			for(XContent c : node.children) {
				if(c instanceof XRow || c instanceof XCell) return c.getClass();
				if(c instanceof SDT) {
					Class<?> k = kind(((SDT)c).content);
					if(k != null) return k;
				} else {
					return null;
				}
			}
			return null;
		}

		EdbDoc.Container newTable(double[] grid) {
			EdbDoc.Container t = html()
				? EdbDoc.createTable(new HTML.Attr("border", "1"), new HTML.Style("border-collapse", "collapse"))
				: EdbDoc.createTable();
			EdbDoc.TableWidth tw = new EdbDoc.TableWidth(0, grid); // total: the sum of the grid
			if(tw.getTotal() > 0) t.add(tw);
			return t;
		}

		EdbDoc.Container table(XTable t) {
			EdbDoc.Container head = EdbDoc.createTableHead();
			EdbDoc.Container tbody = EdbDoc.createTableBody();
			addRows(t, tbody, head);
			if(!head.hasContent() && !tbody.hasContent()) return null;
			EdbDoc.Container table = newTable(t.grid);
			if(head.hasContent()) table.add(head);
			if(tbody.hasContent()) table.add(tbody);
			return table;
		}

		/** The rows under node (through row-level controls) into tbody; leading header rows into head. */
		void addRows(XContent node, EdbDoc.Container tbody, EdbDoc.Container head) {
			for(XContent c : node.children) {
				if(c instanceof XRow) {
					EdbDoc.Container r = row(c, true);
					if(head != null && ((XRow)c).header && !tbody.hasContent()) head.add(r);
					else tbody.add(r);
				} else if(c instanceof SDT) {
					if(!eliminated((SDT)c)) addRows(((SDT)c).content, tbody, head);
				} else if(!(c instanceof XCell) && !(c instanceof XParagraph) && !(c instanceof XTable)) {
					addRows(c, tbody, head);
				}
			}
		}

		EdbDoc.Container row(XContent node, boolean inTable) {
			EdbDoc.Container r = EdbDoc.createTableRow();
			addCells(node, r, inTable, false);
			return r;
		}

		/** The cells under node (through cell-level controls); blank ones for a control left out. */
		void addCells(XContent node, EdbDoc.Container r, boolean inTable, boolean blank) {
			for(XContent c : node.children) {
				if(c instanceof XCell) {
					if(!blank) {
						r.add(cell((XCell)c, inTable));
					} else {
						EdbDoc.Container e = EdbDoc.createCell();
						if(inTable) e.setRowSpan(((XCell)c).rowSpan).setColSpan(((XCell)c).colSpan);
						r.add(e);
					}
				} else if(c instanceof SDT) {
					addCells(((SDT)c).content, r, inTable, blank || eliminated((SDT)c));
				} else if(!(c instanceof XParagraph) && !(c instanceof XTable)) {
					addCells(c, r, inTable, blank);
				}
			}
		}

		/** A cell; its spans only inside its table (on its own it is one cell of another table). */
		EdbDoc.Container cell(XCell c, boolean inTable) {
			EdbDoc.Container cell = EdbDoc.createCell();
			if(inTable) {
				cell.setRowSpan(c.rowSpan);
				cell.setColSpan(c.colSpan);
			}
			String bgc = background(c.shading);
			if(bgc != null) cell.bgc(bgc);
			if(html()) {
				String va = "center".equals(c.vAlign) ? "middle" : "bottom".equals(c.vAlign) ? "bottom" : "top";
				cell.add(new HTML.Style("vertical-align", va));
			}
			for(XContent ch : c.children) cell.add(convert(ch, false));
			return cell;
		}

		EdbDoc.Container paragraph(XParagraph p) {
			if(dropped(p)) return null;
			EdbDoc.Container para = EdbDoc.createParagraph();
			if(html()) {
				String ta = "center".equals(p.align) ? "center" : "right".equals(p.align) || "end".equals(p.align) ? "right"
					: "both".equals(p.align) || "distribute".equals(p.align) ? "justify" : null;
				if(ta != null) para.add(new HTML.Style("text-align", ta));
				if(p.marginEm != 0) para.add(new HTML.Style("margin-left", emText(p.marginEm)));
				if(p.indentEm != 0 && !has(ConvertOptId.Ignore_TextIndent)) para.add(new HTML.Style("text-indent", emText(p.indentEm)));
			}
			String bgc = background(p.shading);
			if(bgc != null) para.bgc(bgc);
			addInlines(p.inlines, para, new boolean[] { true });
			if(!para.hasContent() && html()) para.add(HTML.RawText.NBSpace); // an empty line stays visible
			return para;
		}

		/** The inline contents into con; atStart[0] while nothing has been written yet. */
		void addInlines(List<Inline> inlines, EdbDoc.Container con, boolean[] atStart) {
			for(Inline in : inlines) {
				if(in instanceof TextRun) {
					TextRun tr = (TextRun)in;
					String t = tr.text;
					if(atStart[0] && has(ConvertOptId.Eliminate_LeadingWhiteSpace)) t = trimLeading(t);
					if(t.isEmpty()) continue;
					atStart[0] = false;
					List<EdbDoc.AttributeSpi> attrs = runAttributes(tr.fmt);
					con.add(attrs.isEmpty() ? new EdbDoc.Text(t) : EdbDoc.createBlock(t, attrs.toArray(new EdbDoc.AttributeSpi[0])));
				} else if(in instanceof LinkRun) {
					LinkRun lr = (LinkRun)in;
					EdbDoc.Container inner = new EdbDoc.Container();
					addInlines(lr.items, inner, atStart);
					if(!inner.hasContent()) continue;
					if(lr.href == null) con.add(inner);
					else if(html() && has(ConvertOptId.OpenLink_NewWindow)) con.add(inner.linkTo(lr.href, HTML.Attr.Target_blank));
					else con.add(inner.linkTo(lr.href));
				} else if(in instanceof SdtRun) {
					SdtRun sr = (SdtRun)in;
					if(!eliminated(sr.sdt)) addInlines(sr.paragraph.inlines, con, atStart);
				}
			}
		}

		List<EdbDoc.AttributeSpi> runAttributes(Fmt f) {
			List<EdbDoc.AttributeSpi> l = new ArrayList<>();
			if(f.isBold() && !has(ConvertOptId.Omit_TextWeight)) l.add(EdbDoc.TextWeight.Bold);
			if(f.color != null && !(has(ConvertOptId.Omit_FGCBlack) && "#000000".equals(f.color)))
				l.add(new EdbDoc.Attribute(EdbDoc.Attribute.Type.ForegroundColor, f.color));
			String bgc = background(f.shading);
			if(bgc != null) l.add(new EdbDoc.Attribute(EdbDoc.Attribute.Type.BackgroundColor, bgc));
			if(html() && f.sizePt > 0 && Math.abs(f.sizePt - owner.defaultSizePt) > 0.01)
				l.add(new HTML.Style("font-size", Math.round(f.sizePt * 100 / owner.defaultSizePt) + "%"));
			return l;
		}

		/** A shading colour as it is carried over (null for none, or for white with Omit_BGCWhite). */
		String background(String color) {
			if(color == null) return null;
			if(has(ConvertOptId.Omit_BGCWhite) && "#FFFFFF".equals(color)) return null;
			return color;
		}
	}

	// ---- small helpers ----

	static String emText(double em) {
		String s = String.format(Locale.ROOT, "%.2f", em);
		s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
		return s + "em";
	}

	static String trimLeading(String s) {
		int i = 0;
		while(i < s.length() && TextUtility.isBlank(s.charAt(i))) i++;
		return s.substring(i);
	}

	static String trim(String s) {
		s = trimLeading(s);
		int j = s.length();
		while(j > 0 && TextUtility.isBlank(s.charAt(j - 1))) j--;
		return s.substring(0, j);
	}

	static String shorten(String s, int n) {
		return s.codePointCount(0, s.length()) <= n ? s : s.substring(0, s.offsetByCodePoints(0, n)) + "…";
	}

	static String nz(String s) {
		return s != null ? s : "";
	}

	/** "#RRGGBB" for a hex colour value; null for "auto" or anything else. */
	static String hexColor(String v) {
		if(v == null || !v.matches("[0-9A-Fa-f]{6}")) return null;
		return "#" + v.toUpperCase(Locale.ROOT);
	}

	/** The colour of a w:shd: its fill, or its pattern colour when the pattern is solid. */
	static String shadingColor(Element shd) {
		if("solid".equals(attr(shd, W, "val"))) {
			String c = hexColor(attr(shd, W, "color"));
			if(c != null) return c;
		}
		return hexColor(attr(shd, W, "fill"));
	}

	private static final Map<String, String> Highlights = Map.ofEntries(
		Map.entry("yellow", "#FFFF00"), Map.entry("green", "#00FF00"), Map.entry("cyan", "#00FFFF"),
		Map.entry("magenta", "#FF00FF"), Map.entry("blue", "#0000FF"), Map.entry("red", "#FF0000"),
		Map.entry("darkBlue", "#000080"), Map.entry("darkCyan", "#008080"), Map.entry("darkGreen", "#008000"),
		Map.entry("darkMagenta", "#800080"), Map.entry("darkRed", "#800000"), Map.entry("darkYellow", "#808000"),
		Map.entry("darkGray", "#808080"), Map.entry("lightGray", "#C0C0C0"), Map.entry("black", "#000000"),
		Map.entry("white", "#FFFFFF"));

	static String highlightColor(String v) {
		return v != null ? Highlights.get(v) : null;
	}

	static double number(String s) {
		if(s == null) return 0;
		try {
			return Double.parseDouble(s.trim());
		} catch(NumberFormatException ex) {
			return 0;
		}
	}

	/** An on/off value: absent means dflt; "0", "false", "off" mean off. */
	static boolean isOn(String v, boolean dflt) {
		if(v == null || v.isEmpty()) return dflt;
		return !("0".equals(v) || "false".equals(v) || "off".equals(v));
	}

	static boolean is(Element e, String local) {
		return W.equals(e.getNamespaceURI()) && local.equals(e.getLocalName());
	}

	static List<Element> elements(Node node) {
		List<Element> list = new ArrayList<>();
		if(node == null) return list;
		for(Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(n instanceof Element) list.add((Element)n);
		}
		return list;
	}

	static Element child(Node node, String local) {
		if(node == null) return null;
		for(Element e : elements(node)) {
			if(is(e, local)) return e;
		}
		return null;
	}

	static String attr(Element e, String ns, String local) {
		if(e == null) return null;
		NamedNodeMap map = e.getAttributes();
		for(int i = 0; i < map.getLength(); i++) {
			Node a = map.item(i);
			String ln = a.getLocalName() != null ? a.getLocalName() : a.getNodeName();
			if(local.equals(ln) && ns.equals(a.getNamespaceURI())) return a.getNodeValue();
		}
		return null;
	}

	/** The text inside an element (the XML store offers no DOM level 3 getTextContent). */
	static String textOf(Node node) {
		StringBuilder sb = new StringBuilder();
		for(Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) sb.append(n.getNodeValue());
			else if(n.getNodeType() == Node.ELEMENT_NODE) sb.append(textOf(n));
		}
		return sb.toString();
	}

	static String wval(Element e) {
		return attr(e, W, "val");
	}
}
