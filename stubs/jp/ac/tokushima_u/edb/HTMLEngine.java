/*
 * Stand-in written for this project: the "HTML" engine of the document-model replacement
 * (EdbDoc) for a library that this project cannot get. It prints contents as well-formed XHTML in
 * UTF-8, whatever the platform charset: text and attribute values are escaped, "\n" in text is a
 * <br />, an element without children closes itself and one with children (even an empty text)
 * gets an end tag. HTML attributes print as attributes; styles, colours, alignment, size, weight
 * and NoWrap print as one style attribute.
 */
package jp.ac.tokushima_u.edb;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.edb.doc.HTML;

class HTMLEngine implements EdbDoc.Engine {

	/** Elements followed by a line break in the output, for readability only. */
	private static final Set<String> BlockTags = Set.of(
		"html", "head", "body", "title", "meta", "link", "script", "style", "div", "p", "ul", "ol", "dl",
		"li", "dt", "dd", "table", "caption", "colgroup", "thead", "tbody", "tr", "td", "th", "h1", "h2",
		"h3", "h4", "h5", "h6", "form", "select", "option", "iframe");

	private final PrintStream ps;

	HTMLEngine(PrintStream ps) {
		this.ps = ps;
	}

	@Override
	public void begin(String name) {
		// nothing to start
	}

	@Override
	public void print(EdbDoc.Content c) {
		StringBuilder sb = new StringBuilder();
		render(c, sb);
		write(sb.toString());
	}

	@Override
	public void puts(String s) {
		write(s);
	}

	@Override
	public void end() {
		ps.flush();
	}

	private void write(String s) {
		if(s == null || s.isEmpty()) return;
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		ps.write(b, 0, b.length);
	}

	// ---- rendering ----

	static void render(EdbDoc.Content c, StringBuilder sb) {
		if(c == null) return;
		if(c instanceof EdbDoc.RawText) {
			sb.append(((EdbDoc.RawText)c).getRawText());
		} else if(c instanceof EdbDoc.Text) {
			escape(c.getText(), sb, false);
		} else if(c instanceof EdbDoc.Container) {
			renderContainer((EdbDoc.Container)c, sb);
		}
		// TableWidth prints inside its table only
	}

	private static void renderContainer(EdbDoc.Container c, StringBuilder sb) {
		if(c instanceof HTML.Tag) {
			element(((HTML.Tag)c).getTagName(), c, null, c.getChildren(), sb);
			return;
		}
		EdbDoc.CT type = c.getContentType();
		if(type == null) {
			// a plain container prints its children; one carrying attributes becomes a span
			if(hasPrintedAttributes(c)) element("span", c, null, c.getChildren(), sb);
			else renderChildren(c.getChildren(), sb);
			return;
		}
		Map<String, String> extra = new LinkedHashMap<>();
		switch(type) {
		case Division:
			element("div", c, null, c.getChildren(), sb);
			break;
		case Paragraph:
			element("p", c, null, c.getChildren(), sb);
			break;
		case Block:
			element("span", c, null, c.getChildren(), sb);
			break;
		case Listing:
			EdbDoc.ListingType lt = c.getListingType();
			element(lt == EdbDoc.ListingType.Definition ? "dl" : "ul", c, null, c.getChildren(), sb);
			break;
		case UnorderedList:
			element("ul", c, null, c.getChildren(), sb);
			break;
		case ListItem:
			element("li", c, null, c.getChildren(), sb);
			break;
		case DefinitionTerm:
			element("dt", c, null, c.getChildren(), sb);
			break;
		case DefinitionDescription:
			element("dd", c, null, c.getChildren(), sb);
			break;
		case Table:
			element("table", c, null, wrapCells(tableChildren(c)), sb);
			break;
		case TableTitle:
			element("caption", c, null, c.getChildren(), sb);
			break;
		case TableHead:
			element("thead", c, null, wrapCells(c.getChildren()), sb);
			break;
		case TableBody:
			element("tbody", c, null, wrapCells(c.getChildren()), sb);
			break;
		case TableRow:
			element("tr", c, null, unwrapRows(c.getChildren()), sb);
			break;
		case TableCell:
			if(c.getRowSpan() > 1) extra.put("rowspan", Integer.toString(c.getRowSpan()));
			if(c.getColSpan() > 1) extra.put("colspan", Integer.toString(c.getColSpan()));
			element(c.isHeaderCell() ? "th" : "td", c, extra, c.getChildren(), sb);
			break;
		case Heading:
			element("h" + c.getLevel(), c, null, c.getChildren(), sb);
			break;
		case Image:
			extra.put("src", c.getReference() != null ? c.getReference() : "");
			extra.put("alt", "");
			element("img", c, extra, c.getChildren(), sb);
			break;
		case Link:
			if(c.getReference() != null) extra.put("href", c.getReference());
			element("a", c, extra, c.getChildren(), sb);
			break;
		}
	}

	/** A table's children with its title first and its widths as a colgroup after it. */
	private static List<EdbDoc.Content> tableChildren(EdbDoc.Container table) {
		List<EdbDoc.Content> titles = new ArrayList<>();
		List<EdbDoc.Content> widths = new ArrayList<>();
		List<EdbDoc.Content> rest = new ArrayList<>();
		for(EdbDoc.Content ch : table.getChildren()) {
			if(ch instanceof EdbDoc.Container && ((EdbDoc.Container)ch).getContentType() == EdbDoc.CT.TableTitle) {
				titles.add(ch);
			} else if(ch instanceof EdbDoc.TableWidth) {
				widths.add(colgroup((EdbDoc.TableWidth)ch));
			} else {
				rest.add(ch);
			}
		}
		List<EdbDoc.Content> l = new ArrayList<>(titles);
		if(!widths.isEmpty()) l.add(widths.get(widths.size() - 1));
		l.addAll(rest);
		return l;
	}

	private static boolean isOfType(EdbDoc.Content c, EdbDoc.CT type) {
		return c instanceof EdbDoc.Container && !(c instanceof HTML.Tag) && ((EdbDoc.Container)c).getContentType() == type;
	}

	/** Cells put straight into a table or its head/body go into a row, as browsers would do. */
	private static List<EdbDoc.Content> wrapCells(List<EdbDoc.Content> children) {
		List<EdbDoc.Content> l = new ArrayList<>();
		EdbDoc.Container row = null;
		for(EdbDoc.Content ch : children) {
			if(isOfType(ch, EdbDoc.CT.TableCell)) {
				if(row == null) {
					row = EdbDoc.createTableRow();
					l.add(row);
				}
				row.add(ch);
			} else {
				row = null;
				l.add(ch);
			}
		}
		return l;
	}

	/** A row put inside a row gives its cells to the outer one. */
	private static List<EdbDoc.Content> unwrapRows(List<EdbDoc.Content> children) {
		List<EdbDoc.Content> l = new ArrayList<>();
		for(EdbDoc.Content ch : children) {
			if(isOfType(ch, EdbDoc.CT.TableRow)) l.addAll(unwrapRows(((EdbDoc.Container)ch).getChildren()));
			else l.add(ch);
		}
		return l;
	}

	private static EdbDoc.Content colgroup(EdbDoc.TableWidth tw) {
		double total = tw.getTotal();
		HTML.Tag cg = new HTML.Tag("colgroup");
		for(double w : tw.getWidths()) {
			double p = total > 0 ? w * 100.0 / total : 0;
			cg.add(new HTML.Tag("col", new HTML.Style("width", String.format(java.util.Locale.ROOT, "%.2f%%", p))));
		}
		return cg;
	}

	private static void renderChildren(List<EdbDoc.Content> children, StringBuilder sb) {
		for(EdbDoc.Content ch : children) render(ch, sb);
	}

	private static void element(String tag, EdbDoc.Container c, Map<String, String> extra, List<EdbDoc.Content> children, StringBuilder sb) {
		sb.append('<').append(tag);
		for(Map.Entry<String, String> e : attributes(c, extra).entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"");
			escape(e.getValue(), sb, true);
			sb.append('"');
		}
		if(children.isEmpty()) {
			sb.append(" />");
		} else {
			sb.append('>');
			renderChildren(children, sb);
			sb.append("</").append(tag).append('>');
		}
		if(BlockTags.contains(tag)) sb.append('\n');
	}

	private static boolean hasPrintedAttributes(EdbDoc.Container c) {
		return !attributes(c, null).isEmpty();
	}

	/** The attributes of an element, the style ones joined into one "style" attribute at the end. */
	private static Map<String, String> attributes(EdbDoc.Container c, Map<String, String> extra) {
		Map<String, String> map = new LinkedHashMap<>();
		if(extra != null) map.putAll(extra);
		StringBuilder style = new StringBuilder();
		for(EdbDoc.AttributeSpi a : c.getAttributes()) {
			if(a instanceof HTML.Attr) {
				HTML.Attr attr = (HTML.Attr)a;
				String name = attr.getName();
				if("style".equalsIgnoreCase(name)) {
					addStyle(style, attr.getValue());
				} else if("class".equals(name) && map.containsKey(name)) {
					map.put(name, map.get(name) + " " + attr.getValue());
				} else {
					map.put(name, attr.getValue());
				}
			} else if(a instanceof HTML.Style) {
				HTML.Style s = (HTML.Style)a;
				addStyle(style, s.getProperty() + ":" + s.getValue());
			} else if(a instanceof EdbDoc.Attribute) {
				EdbDoc.Attribute attr = (EdbDoc.Attribute)a;
				switch(attr.getType()) {
				case ForegroundColor:
					addStyle(style, "color:" + attr.getValue());
					break;
				case BackgroundColor:
					addStyle(style, "background-color:" + attr.getValue());
					break;
				case NoWrap:
					addStyle(style, "white-space:nowrap");
					break;
				case TextAlign:
				case CellAlign:
					if(attr instanceof EdbDoc.TextAlign) addAlign(style, (EdbDoc.TextAlign)attr);
					break;
				case TextSize:
				case TextWeight:
					addStyle(style, (attr.getType() == EdbDoc.Attribute.Type.TextSize ? "font-size:" : "font-weight:") + attr.getValue());
					break;
				default:
					// CellType and ListingType choose the element, not an attribute
					break;
				}
			}
		}
		if(style.length() > 0) map.put("style", style.toString());
		return map;
	}

	private static void addAlign(StringBuilder style, EdbDoc.TextAlign align) {
		if(align.horizontal != null) addStyle(style, "text-align:" + align.horizontal);
		if(align.vertical != null) addStyle(style, "vertical-align:" + align.vertical);
	}

	private static void addStyle(StringBuilder style, String decl) {
		decl = decl.trim();
		if(decl.isEmpty()) return;
		style.append(decl);
		if(!decl.endsWith(";")) style.append(';');
	}

	// ---- escaping ----

	private static boolean isXmlChar(int cp) {
		return cp == 0x9 || cp == 0xA || cp == 0xD || (cp >= 0x20 && cp <= 0xD7FF)
			|| (cp >= 0xE000 && cp <= 0xFFFD) || (cp >= 0x10000 && cp <= 0x10FFFF);
	}

	/**
	 * Escapes text, where line breaks (LF, CRLF, CR, vertical tab) print as <br />, or, with attr,
	 * an attribute value for double quotes, where they print as character references.
	 */
	static void escape(String s, StringBuilder sb, boolean attr) {
		int n = s.length();
		for(int i = 0; i < n; ) {
			int cp = s.codePointAt(i);
			i += Character.charCount(cp);
			if(cp == '&') sb.append("&amp;");
			else if(cp == '<') sb.append("&lt;");
			else if(cp == '>') sb.append("&gt;");
			else if(attr && cp == '"') sb.append("&quot;");
			else if(attr && cp == '\'') sb.append("&#39;");
			else if(attr && (cp == '\n' || cp == '\r' || cp == '\t')) sb.append("&#").append(cp).append(';');
			else if(!attr && (cp == '\n' || cp == '\r' || cp == 0x0B)) {
				if(cp == '\r' && i < n && s.charAt(i) == '\n') i++;
				sb.append("<br />\n");
			}
			else if(isXmlChar(cp)) sb.appendCodePoint(cp);
		}
	}

}
