/*
 * Stand-in written for this project: a small replacement for a spreadsheet library that this
 * project cannot get. Only the members the program calls are here, plus what the stand-in
 * engines EdbDocUSS and EdbDocXLSX share.
 *
 * A USS is a set of named sheets of text cells. A sheet read from a workbook names its columns
 * in its first row and iterates the rows after it; a sheet filled from a printed table keeps
 * its head rows first, its merged cells and its column widths, and is written out through
 * Apache POI.
 */
package jp.ac.tokushima_u.db.media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class USS {
	/** The most characters Excel keeps in one cell. */
	static final int MaxCellText = 32767;
	/** The widest column Excel allows, in characters. */
	static final int MaxColumnWidth = 255;
	/** A column without a given width is sized to its longest line, but not beyond this. */
	static final int MaxAutoWidth = 80;

	private final Map<String, USheet> m_sheets = new LinkedHashMap<>();

	/** The sheet of that name, or null when there is none. */
	public USheet getSheet(String name) {
		return m_sheets.get(name);
	}

	/** A new empty sheet, named after name made legal for Excel and unique in this USS. */
	USheet createSheet(String name) {
		String legal = legalSheetName(name);
		USheet sheet = new USheet(legal);
		m_sheets.put(legal, sheet);
		return sheet;
	}

	/**
	 * Writes every sheet to base + ".xlsx" (the name the callers then record). The callers pass a
	 * number and a flag (64 or 2, always true); nothing they do depends on them, so they are not
	 * used.
	 */
	public void saveSpreadSheets(File base, int n, boolean flag) throws IOException {
		File file = new File(base.getPath() + ".xlsx");
		try (OutputStream out = new FileOutputStream(file)) {
			write(out);
		}
	}

	/** Writes every sheet as one xlsx workbook to the stream, which is left open. */
	public void write(OutputStream out) throws IOException {
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			CellStyle plain = wb.createCellStyle();
			plain.setWrapText(true);
			plain.setVerticalAlignment(VerticalAlignment.TOP);
			CellStyle head = wb.createCellStyle();
			head.cloneStyleFrom(plain);
			Font bold = wb.createFont();
			bold.setBold(true);
			head.setFont(bold);
			if (m_sheets.isEmpty()) wb.createSheet();	// a workbook needs one sheet
			for (USheet us : m_sheets.values()) us.writeTo(wb.createSheet(us.name), plain, head);
			wb.write(out);
		}
		out.flush();
	}

	/** name within 31 characters, without []:*?/\ and outer apostrophes, and not yet used here. */
	String legalSheetName(String name) {
		String s = name == null ? "" : name.replaceAll("[\\[\\]:*?/\\\\]", "_").replaceAll("^'+|'+$", "");
		if (s.isEmpty()) s = "Sheet";
		if (s.length() > 31) s = s.substring(0, 31);
		String candidate = s;
		for (int i = 2; isUsed(candidate); i++) {
			String suffix = "(" + i + ")";
			candidate = (s.length() + suffix.length() > 31 ? s.substring(0, 31 - suffix.length()) : s) + suffix;
		}
		return candidate;
	}

	private boolean isUsed(String name) {
		// Excel compares sheet names without regard to case.
		for (String used : m_sheets.keySet())
			if (used.toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) return true;
		return false;
	}

	/** One cell's value as text. */
	public static class UCell {
		static final UCell Empty = new UCell("", false, null);
		final String text;
		final boolean header;
		/** Where the cell links to, or null. */
		final String link;

		UCell(String text, boolean header, String link) {
			this.text = text == null ? "" : text;
			this.header = header;
			this.link = link;
		}

		/** The cell as text; "" for a blank cell, never null. */
		public String getText() {
			return text;
		}
	}

	/** One row: its cells by column, null where a column has no cell. */
	public static class URow {
		final List<UCell> l_cells = new ArrayList<>();

		/** The cell of this row in the column that the sheet's first row names; "" when absent. */
		public UCell getValue(USheet sheet, String column) {
			return get(sheet.columnIndex(column));
		}

		UCell get(int col) {
			UCell cell = col >= 0 && col < l_cells.size() ? l_cells.get(col) : null;
			return cell != null ? cell : UCell.Empty;
		}

		void set(int col, UCell cell) {
			while (l_cells.size() <= col) l_cells.add(null);
			l_cells.set(col, cell);
		}
	}

	/** One sheet: all its rows, the first naming the columns; it iterates the rows after the first. */
	public static class USheet implements Iterable<URow> {
		final String name;
		final List<URow> l_rows = new ArrayList<>();
		/** Merged areas as {firstRow, lastRow, firstCol, lastCol}. */
		final List<int[]> l_merges = new ArrayList<>();
		/** Column widths in characters, or null to size the columns to their text. */
		double[] widths;
		/** The head rows, kept in view when scrolling. */
		int headRows;

		USheet(String name) {
			this.name = name;
		}

		URow row(int r) {
			while (l_rows.size() <= r) l_rows.add(new URow());
			return l_rows.get(r);
		}

		/** The column that the first row names so (the first such), or -1. */
		int columnIndex(String column) {
			if (l_rows.isEmpty() || column == null) return -1;
			List<UCell> l_head = l_rows.get(0).l_cells;
			for (int i = 0; i < l_head.size(); i++)
				if (l_head.get(i) != null && column.equals(l_head.get(i).text)) return i;
			return -1;
		}

		@Override public Iterator<URow> iterator() {
			if (l_rows.size() < 2) return Collections.emptyIterator();
			return Collections.unmodifiableList(l_rows.subList(1, l_rows.size())).iterator();
		}

		void writeTo(Sheet sheet, CellStyle plain, CellStyle head) {
			int columns = 0;
			for (int r = 0; r < l_rows.size(); r++) {
				URow ur = l_rows.get(r);
				Row row = sheet.createRow(r);
				columns = Math.max(columns, ur.l_cells.size());
				for (int c = 0; c < ur.l_cells.size(); c++) {
					UCell uc = ur.l_cells.get(c);
					if (uc == null) continue;
					Cell cell = row.createCell(c);
					String text = uc.text;
					if (text.length() > MaxCellText) text = text.substring(0, MaxCellText);
					if (!text.isEmpty()) cell.setCellValue(text);
					cell.setCellStyle(uc.header || r < headRows ? head : plain);
					if (uc.link != null) setLink(cell, uc.link);
				}
			}
			for (int[] m : l_merges) sheet.addMergedRegionUnsafe(new CellRangeAddress(m[0], m[1], m[2], m[3]));
			for (int c = 0; c < columns; c++) {
				double chars = widths != null && c < widths.length ? widths[c] : textWidth(c);
				chars = Math.max(1, Math.min(MaxColumnWidth, chars));
				sheet.setColumnWidth(c, (int) Math.round(chars * 256));
			}
			if (headRows > 0 && headRows < l_rows.size()) sheet.createFreezePane(0, headRows);
		}

		private static void setLink(Cell cell, String address) {
			Hyperlink link = cell.getSheet().getWorkbook().getCreationHelper().createHyperlink(HyperlinkType.URL);
			try {
				link.setAddress(address);
			} catch (IllegalArgumentException ex) {
				return;	// not a URL Excel accepts: the cell keeps only its text
			}
			cell.setHyperlink(link);
		}

		/** The longest line of the column's single-column cells, a wide character counting two. */
		private double textWidth(int col) {
			int width = 8;
			for (int r = 0; r < l_rows.size(); r++) {
				UCell uc = l_rows.get(r).get(col);
				if (uc.text.isEmpty() || spansColumns(r, col)) continue;
				for (String line : uc.text.split("\n")) {
					int w = 0;
					for (int i = 0; i < line.length(); i++) w += line.charAt(i) < 0x2E80 ? 1 : 2;
					width = Math.max(width, w + 1);
				}
			}
			return Math.min(width, MaxAutoWidth);
		}

		private boolean spansColumns(int r, int col) {
			for (int[] m : l_merges)
				if (m[0] == r && m[2] == col && m[3] > m[2]) return true;
			return false;
		}
	}
}
