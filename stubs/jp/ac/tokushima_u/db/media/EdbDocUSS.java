/*
 * Stand-in written for this project: a small replacement for a document engine of a library
 * that this project cannot get. Only the members the program calls are here.
 *
 * The engine turns every table printed into it into a sheet of its USS: one sheet per table,
 * named after the table, the head rows first, a cell spanning rows or columns as a merged area
 * (a cell spanning rows pushes the cells of later rows to the right), each cell's content as
 * its text with its line breaks (a cell holding a link also links there), and the table's
 * TableWidth as the column widths.
 */
package jp.ac.tokushima_u.db.media;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;

public class EdbDocUSS implements EdbDoc.Engine {
	/** A TableWidth spreads its total over this many characters. */
	static final double TableChars = 120;
	/** No column given by a TableWidth is narrower than this, in characters. */
	static final double MinColumnChars = 6;

	private final USS uss = new USS();
	private String printName;

	public EdbDocUSS() {
	}

	/** The sheets made from the tables printed so far. */
	public USS getUSS() {
		return uss;
	}

	/** The print's name; it names the tables printed without a name of their own. */
	@Override public void begin(String name) {
		printName = name;
	}

	/** Every table in the content (the content itself or tables within it) becomes a sheet. */
	@Override public void print(EdbDoc.Content c) {
		if (!(c instanceof EdbDoc.Container)) return;
		EdbDoc.Container container = (EdbDoc.Container) c;
		if (container.getContentType() == EdbDoc.CT.Table) {
			addTable(container);
			return;
		}
		for (EdbDoc.Content child : container.getChildren()) print(child);
	}

	/** Text outside any table has no place in a sheet. */
	@Override public void puts(String s) {
	}

	@Override public void end() {
	}

	private void addTable(EdbDoc.Container table) {
		String name = table.getTableName();
		if (name == null || name.isEmpty()) name = printName;
		USS.USheet sheet = uss.createSheet(name);
		List<EdbDoc.Container> l_head = new ArrayList<>(), l_body = new ArrayList<>();
		EdbDoc.TableWidth width = collectRows(table, false, l_head, l_body);
		List<EdbDoc.Container> l_rows = new ArrayList<>(l_head);
		l_rows.addAll(l_body);
		sheet.headRows = l_head.size();

		List<BitSet> occupied = new ArrayList<>();
		for (int r = 0; r < l_rows.size(); r++) {
			List<EdbDoc.Container> l_cells = new ArrayList<>();
			collectCells(l_rows.get(r), l_cells);
			int c = 0;
			for (EdbDoc.Container cell : l_cells) {
				c = taken(occupied, r).nextClearBit(c);
				int cs = Math.max(1, cell.getColSpan());
				int rs = Math.max(1, Math.min(cell.getRowSpan(), l_rows.size() - r));
				// A span never reaches over a place that an earlier cell already holds.
				int blocked = taken(occupied, r).nextSetBit(c);
				if (blocked >= 0) cs = Math.min(cs, blocked - c);
				for (int i = 1; i < rs; i++) {
					int next = taken(occupied, r + i).nextSetBit(c);
					if (next >= 0 && next < c + cs) {
						rs = i;
						break;
					}
				}
				for (int i = 0; i < rs; i++) taken(occupied, r + i).set(c, c + cs);
				if (cs > 1 || rs > 1) sheet.l_merges.add(new int[] { r, r + rs - 1, c, c + cs - 1 });
				sheet.row(r).set(c, new USS.UCell(cellText(cell), cell.isHeaderCell(), linkOf(cell)));
				c += cs;
			}
			sheet.row(r);	// a row without cells still takes its place
		}
		if (width != null && width.getWidths() != null) {
			double[] w = width.getWidths();
			double total = width.getTotal();
			sheet.widths = new double[w.length];
			for (int i = 0; i < w.length; i++)
				sheet.widths[i] = Math.max(MinColumnChars, total > 0 ? w[i] / total * TableChars : MinColumnChars);
		}
	}

	private static BitSet taken(List<BitSet> occupied, int r) {
		while (occupied.size() <= r) occupied.add(new BitSet());
		return occupied.get(r);
	}

	/**
	 * The rows under the container, in order, those under a table head into l_head; rows may sit
	 * in plain containers. Returns the table's TableWidth, if any.
	 */
	private static EdbDoc.TableWidth collectRows(EdbDoc.Container container, boolean inHead,
			List<EdbDoc.Container> l_head, List<EdbDoc.Container> l_body) {
		EdbDoc.TableWidth width = null;
		for (EdbDoc.Content child : container.getChildren()) {
			if (child instanceof EdbDoc.TableWidth) width = (EdbDoc.TableWidth) child;
			if (!(child instanceof EdbDoc.Container)) continue;
			EdbDoc.Container c = (EdbDoc.Container) child;
			EdbDoc.CT type = c.getContentType();
			if (type == EdbDoc.CT.TableRow) (inHead ? l_head : l_body).add(c);
			else if (type == EdbDoc.CT.TableTitle || type == EdbDoc.CT.Table) continue;
			else {
				EdbDoc.TableWidth w = collectRows(c, inHead || type == EdbDoc.CT.TableHead, l_head, l_body);
				if (w != null) width = w;
			}
		}
		return width;
	}

	/** The cells of a row, also those inside plain containers within it. */
	private static void collectCells(EdbDoc.Container row, List<EdbDoc.Container> l_cells) {
		for (EdbDoc.Content child : row.getChildren()) {
			if (!(child instanceof EdbDoc.Container)) continue;
			EdbDoc.Container c = (EdbDoc.Container) child;
			if (c.getContentType() == EdbDoc.CT.TableCell) l_cells.add(c);
			else if (c.getContentType() == null) collectCells(c, l_cells);
		}
	}

	/**
	 * The cell's text: the text of its contents, each paragraph, block, list item, heading or row
	 * on lines of its own, without leading line breaks and trailing blanks.
	 */
	static String cellText(EdbDoc.Container cell) {
		StringBuilder sb = new StringBuilder();
		for (EdbDoc.Content c : cell.getChildren()) appendText(c, sb);
		return sb.toString().replaceAll("^\\n+", "").stripTrailing();
	}

	private static final Set<EdbDoc.CT> BlockTypes = EnumSet.of(EdbDoc.CT.Division, EdbDoc.CT.Paragraph,
			EdbDoc.CT.Block, EdbDoc.CT.Listing, EdbDoc.CT.UnorderedList,
			EdbDoc.CT.ListItem, EdbDoc.CT.DefinitionTerm, EdbDoc.CT.DefinitionDescription, EdbDoc.CT.Table,
			EdbDoc.CT.TableTitle, EdbDoc.CT.TableRow, EdbDoc.CT.Heading);
	private static final Set<String> BlockTags = Set.of("p", "div", "ul", "ol", "li", "dl", "dt", "dd",
			"table", "tr", "h1", "h2", "h3", "h4", "h5", "h6", "pre", "blockquote");

	private static void appendText(EdbDoc.Content c, StringBuilder sb) {
		if (!(c instanceof EdbDoc.Container)) {
			String text = c.getText();
			if (text != null) sb.append(text);
			return;
		}
		EdbDoc.Container container = (EdbDoc.Container) c;
		String tag = container instanceof HTML.Tag ? ((HTML.Tag) container).getTagName().toLowerCase(Locale.ROOT) : "";
		if (tag.equals("br")) {
			sb.append('\n');
			return;
		}
		boolean block = BlockTypes.contains(container.getContentType()) || BlockTags.contains(tag);
		if (block) lineBreak(sb);
		else if (container.getContentType() == EdbDoc.CT.TableCell && sb.length() > 0
				&& sb.charAt(sb.length() - 1) != '\n') sb.append(' ');
		for (EdbDoc.Content child : container.getChildren()) appendText(child, sb);
		if (block) lineBreak(sb);
	}

	private static void lineBreak(StringBuilder sb) {
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') sb.append('\n');
	}

	/** The target of the first link in the content, or null. */
	static String linkOf(EdbDoc.Content c) {
		if (!(c instanceof EdbDoc.Container)) return null;
		EdbDoc.Container container = (EdbDoc.Container) c;
		if (container.getContentType() == EdbDoc.CT.Link && container.getReference() != null)
			return container.getReference();
		for (EdbDoc.Content child : container.getChildren()) {
			String link = linkOf(child);
			if (link != null) return link;
		}
		return null;
	}
}
