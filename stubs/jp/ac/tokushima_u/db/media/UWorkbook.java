/*
 * Stand-in written for this project: a small replacement for a spreadsheet library that this
 * project cannot get. Only the member the program calls is here: it reads an xlsx workbook
 * through Apache POI into a USS of text cells.
 */
package jp.ac.tokushima_u.db.media;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class UWorkbook {

	private UWorkbook() {
	}

	/**
	 * Every sheet of the workbook, each cell as text. The callers always pass 0, 0, "", 0 after
	 * the file; nothing they do depends on these, so they are not used.
	 */
	public static USS loadAsUSS(File file, int a, int b, String c, int d) throws IOException {
		USS uss = new USS();
		try (Workbook wb = WorkbookFactory.create(file, null, true)) {
			DataFormatter formatter = new DataFormatter();
			for (Sheet sheet : wb) {
				USS.USheet us = uss.createSheet(sheet.getSheetName());
				for (Row row : sheet) {
					USS.URow ur = us.row(row.getRowNum());
					for (Cell cell : row) {
						String text = cellText(cell, formatter);
						if (!text.isEmpty()) ur.set(cell.getColumnIndex(), new USS.UCell(text, false, null));
					}
				}
			}
		}
		return uss;
	}

	/** A string as it is, a whole number without ".0", a formula by its cached value, else "". */
	static String cellText(Cell cell, DataFormatter formatter) {
		CellType type = cell.getCellType();
		if (type == CellType.FORMULA) type = cell.getCachedFormulaResultType();
		switch (type) {
		case STRING:
			return cell.getRichStringCellValue().getString().replace("\r\n", "\n").replace('\r', '\n');
		case NUMERIC:
			double v = cell.getNumericCellValue();
			if (DateUtil.isCellDateFormatted(cell))
				return formatter.formatRawCellContents(v, cell.getCellStyle().getDataFormat(), cell.getCellStyle().getDataFormatString());
			if (v == Math.rint(v) && Math.abs(v) < 1e15) return Long.toString((long) v);
			return BigDecimal.valueOf(v).toPlainString();
		case BOOLEAN:
			return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
		default:
			return "";
		}
	}
}
