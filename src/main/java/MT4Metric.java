/*
 * Converts one spreadsheet cell read through Apache POI into a display record and renders it as an
 * HTML table cell. The EMCell constructor reads the value, type, number format, fill color and
 * validity once. createHTMLCell then formats from those fields and honours the rowspan and merged
 * flags, which a caller sets afterwards. A cell counts as invalid when its style draws a diagonal
 * border, and invalid cells render as empty grey cells.
 */
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.edb.EdbDoc;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTBorder;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTBorderPr;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTXf;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STBorderStyle;

class MT4Metric {
	static class EMCell {
		String stringValue;
		String dataFormatString;
		double numericValue = 0;
		CellType cellType;
		boolean valid = true;
		boolean isBlank = false;
		int rowspan = 1;
		boolean merged = false;
		/**
		 * Finds the smallest number of decimals, 0 to 2, that represents value exactly, or returns
		 * 3 otherwise; e.g. 2.5 fails at 0 because (long)2.5 is 2, and passes at 1 because 25/10
		 * is 2.5.
		 */
		int fractionDigits(double value) {
			double factor=1;
			for(int i=0; i<3; i++) {
				if(value==(long)(value*factor)/factor) return i;
				factor*=10;
			}
			return 3;
		}
		EMCell(XSSFWorkbook workbook, XSSFCell cell) {
			String s = "";
			dataFormatString = cell.getCellStyle().getDataFormatString();
			cellType = cell.getCellType();
			switch(cellType) {
			case BLANK:
				isBlank = true;
				break;
			case NUMERIC:
				numericValue = cell.getNumericCellValue();
				s = TextUtility.textFromReal3g(fractionDigits(numericValue),numericValue);
				break;
			case STRING:
				s =  cell.getStringCellValue();
				break;
			// Formula cells take on their cached result type, so later checks such as the NUMERIC
			// test under "0%" see the type of the computed value; boolean and error cells that are
			// not formulas keep an empty string.
			case FORMULA:
				cellType = cell.getCachedFormulaResultType();
				switch(cell.getCachedFormulaResultType()) {
				case NUMERIC:
					numericValue = cell.getNumericCellValue();
					s = TextUtility.textFromReal3g(fractionDigits(numericValue),numericValue);
					break;
				case STRING:
					s = cell.getStringCellValue();
					break;
				case BLANK:
					isBlank = true;
					break;
				case BOOLEAN:
					s = cell.getBooleanCellValue() ? "true" : "false";
					break;
				}
				break;
			}
			if(!TextUtility.textIsValid(s)) s = "";
			stringValue 
				= s.trim();
			valid = !cellHasDiagonalBorder(workbook, cell);
			fillColor = cell.getCellStyle().getFillForegroundXSSFColor();
		}
		String print() {
			return "[" + stringValue + "(" + cellType + ", " + dataFormatString + ")]";
		}
		EdbDoc.Container createHTMLCell(EdbDoc.Attribute...attrs) {
			// A merged cell yields null so the caller emits nothing for it; an invalid cell is
			// rendered as an empty grey cell whatever its value.
			if(merged) return null;
			if(isBlank) return valid ? EdbDoc.createCell(rowspan, 1, "", Common.cell_border).add(attrs) : EdbDoc.createCell(rowspan, 1, Common.cell_border).bgc("#e0e0e0");
			switch(dataFormatString) {
			case "0%":
				switch(cellType) {
				case NUMERIC:
					// Percent format scales the stored fraction and drops the decimals, so 0.25
					// becomes "25%".
					return valid ? EdbDoc.createCell(rowspan, 1, TextUtility.textFromReal3g(0,numericValue*100.)+"%", Common.cell_border).add(attrs)
							   : EdbDoc.createCell(rowspan, 1, Common.cell_border).bgc("#e0e0e0");
				default:
					return valid ? EdbDoc.createCell(rowspan, 1, stringValue, Common.cell_border).add(attrs)
							   : EdbDoc.createCell(rowspan, 1, Common.cell_border).bgc("#e0e0e0");
				}
			case "General":
				break;
			default:
				break;
			}
			return valid ? EdbDoc.createCell(rowspan, 1, stringValue, Common.cell_border).add(attrs)
				   : EdbDoc.createCell(rowspan, 1, Common.cell_border).bgc("#e0e0e0");
		}
		XSSFColor fillColor = null;
		String getFillColor() {
			if(fillColor==null) return null;
			byte[] rgb = fillColor.getRGB();
			if(rgb==null) return null;
			String bgc = "#";
			for(int i=0; i<3; i++) {
				// Each channel c maps to (c+511)/3, which lightens it into the range 170 to 255: 0
				// becomes aa and 255 stays ff. The "00" prefix and the cut to the last two
				// characters pad the result to two hex digits.
				String h = "00" + Integer.toHexString((((rgb[i] & 0xff)+512-1)/3) & 0xff);
				bgc += h.substring(h.length()-2);
			}
			return bgc;
		}
	}
	private static boolean cellHasDiagonalBorder(XSSFWorkbook workbook, XSSFCell cell) {
		  StylesTable stylesTable = workbook.getStylesSource();
		  CTXf xf = cell.getCellStyle().getCoreXf();

		  // determine the border Id
		  if(xf == null || !xf.getApplyBorder()) return false;
		  int borderId = (int) xf.getBorderId();

		  // get the border style
		  XSSFCellBorder border = stylesTable.getBorderAt(borderId);
		  if(border == null) return false;

		  // now finally, actually check the diagonal
		  CTBorder ctBorder = border.getCTBorder();
		  if(ctBorder == null) return false;
		  CTBorderPr diagonal = ctBorder.getDiagonal();
		  if(diagonal == null || !diagonal.isSetStyle()) return false;
		  return diagonal.getStyle() != STBorderStyle.NONE;
	}
}
