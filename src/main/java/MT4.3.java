import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.DocXSDTExtractor;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class MT4 {
	static Glossary glossary;
	
	static Map<String,MT4Manager> m_name2manager=new HashMap<String,MT4Manager>();

	static class Plan1 extends MT4Plan {
		String class1;
		String class2;
		String opId;

		@Override EdbDoc.Container tableBodyRow(MT4Page mt4page) {
			EdbDoc.Container row=EdbDoc.createTableRow();
			row.add(EdbDoc.createCell(class1,Common.cell_border));
			row.add(EdbDoc.createCell(class2,Common.cell_border));
			row.add(EdbDoc.createCell(getGoalCircDigit(),Common.cell_border,EdbDoc.TextAlign.MiddleCenter));

			EdbDoc.Container cell=EdbDoc.createCell(EdbDoc.TextWeight.Bold,EdbDoc.CellAlign.MiddleCenter,Common.cell_border);
			// The cell is added even without opId, so the column count stays fixed.
			if(TextUtility.textIsValid(opId)) {
				cell.add(HTMLPage.attachPopup(
						createLinkContent(mt4page), 
						createQuickViewContent()
				));
			}
			row.add(cell);

			EdbDoc.Container cell1=EdbDoc.createCell(Common.cell_border);
			for(String mgr:l_managerNames) {
				MT4Manager manager=MT4.m_name2manager.get(mgr);
				EdbDoc.Content text=new EdbDoc.Text(mgr);
				// Names with no registered manager are shown as plain text.
				if(manager!=null) text=manager.createLinkContent(mt4page);
				// Newlines go only between entries, never before the first.
				if(cell1.hasContent()) cell1.add(EdbDoc.Text.NewLine);
				cell1.add(text);
			}
			row.add(cell1);

			row.add(EdbDoc.createCell(contact,Common.cell_border));
			return row;
		}

		class KPIInfo {
			List<MT4Metric.EMCell> l_cells=new ArrayList<MT4Metric.EMCell>();

			KPIInfo(XSSFWorkbook workbook,Row row,PrintWriter log) {
				// Row iteration visits only cells that exist, so list positions follow the
				// physical cells in order.
				for(Cell cell:row) {
					MT4Metric.EMCell emc=new MT4Metric.EMCell(workbook,(XSSFCell)cell);
					log.print(emc.print());
					l_cells.add(emc);
				}
			}

			EdbDoc.Container createMetricRow(MT4Page mt4page,int planRows) {
				EdbDoc.Container row=EdbDoc.createTableRow();
				if(planRows>0) {
					row.add(EdbDoc.createCell(planRows,1,Common.cell_border,EdbDoc.TextAlign.MiddleCenter).add(HTMLPage.attachPopup(
						createLinkContent(mt4page,HTML.Attr.Target_blank), 
						Plan1.this.createQuickViewContent()
					)));
				}
				// Column 5 keeps the fill colour it has in the workbook.
				row.add(l_cells.get(5).createHTMLCell(EdbDoc.TextAlign.Top).bgc(l_cells.get(5).getFillColor()));

				MT4Metric.EMCell ecell;
				ecell=l_cells.get(6);
				// The background colour is looked up by the cell's own value. An empty lookup
				// result leaves the cell uncoloured.
				String bgc=MT4.glossary.getWord("背景色","評価指標",ecell.stringValue);
				row.add(l_cells.get(6).createHTMLCell(EdbDoc.TextAlign.MiddleCenter).bgc(TextUtility.textIsValid(bgc)?bgc:null));

				ecell=l_cells.get(7);
				String text=TextUtility.textToOneLine(ecell.stringValue);
				// Any non-blank text in column 7 gives the cell the 意欲的 colour.
				bgc=(TextUtility.textIsValid(text))?MT4.glossary.getWord("背景色","評価指標","意欲的"):null;
				row.add(l_cells.get(7).createHTMLCell(EdbDoc.TextAlign.MiddleCenter).bgc(TextUtility.textIsValid(bgc)?bgc:null));

				row.add(l_cells.get(9).createHTMLCell(EdbDoc.TextAlign.MiddleRight));

				row.add(l_cells.get(10).createHTMLCell(EdbDoc.TextAlign.MiddleRight));

				row.add(l_cells.get(11).createHTMLCell(EdbDoc.TextAlign.MiddleCenter));

				row.add(l_cells.get(12).createHTMLCell(EdbDoc.TextAlign.MiddleRight));
				row.add(l_cells.get(13).createHTMLCell(EdbDoc.TextAlign.MiddleRight));

				return row;
			}
		}
		
		ArrayList<KPIInfo> l_kpiInfos=new ArrayList<KPIInfo>();

		/**
		 * The header has 9 columns: 4 cells spanning both rows, plus 2 and 3 sub-columns. These
		 * must line up with the 9 cells that createMetricRow emits.
		 */
		static EdbDoc.Container createMetricHead(MT4Page mt4page) {
			EdbDoc.Container row1=EdbDoc.createTableRow();
			EdbDoc.Container row2=EdbDoc.createTableRow();

			row1.add(EdbDoc.createCell(2,1,"中期計画",Common.cell_border,HTML.Attr.v_width("5%")));
			row1.add(EdbDoc.createCell(2,1,"評価指標",Common.cell_border,HTML.Attr.v_width("40%")));
			row1.add(EdbDoc.createCell(2,1,"指標\n区分",Common.cell_border,HTML.Attr.v_width("5%")));
			row1.add(EdbDoc.createCell(2,1,"意欲的",Common.cell_border,HTML.Attr.v_width("5%")));
			row1.add(EdbDoc.createCell(1,2,"第３期実績",Common.cell_border));
			row2.add(EdbDoc.createCell("累計",Common.cell_border,HTML.Attr.v_width("8%")));
			row2.add(EdbDoc.createCell("平均/年",Common.cell_border,HTML.Attr.v_width("8%")));
			row1.add(EdbDoc.createCell(1,3,"第４期目標",Common.cell_border));
			row2.add(EdbDoc.createCell("区分",Common.cell_border,HTML.Attr.v_width("8%")));
			row2.add(EdbDoc.createCell("4年目",Common.cell_border,HTML.Attr.v_width("8%")));
			row2.add(EdbDoc.createCell("最終",Common.cell_border,HTML.Attr.v_width("8%")));

			return EdbDoc.createTableHead(EdbDoc.TextSize.p95).add(row1,row2);
		}

		@Override EdbDoc.Container tableMetricBodyRows(MT4Page mt4page) {
			EdbDoc.Container rows=new EdbDoc.Container();
			// The first metric row gets a plan cell spanning every KPI row. For example, 3 KPIs
			// give a row span of 3 on the first row and no plan cell on the other two.
			int planRows=l_kpiInfos.size();

			for(KPIInfo ki:l_kpiInfos) {
				EdbDoc.Container row=ki.createMetricRow(mt4page,planRows);
				if(row!=null) rows.add(row);
				planRows=0; // only the first row carries the spanning plan cell
			}
			return rows;
		}

//////////////////////////////////////////
// Report contents
		private boolean loadMetricWorkbook(MT4File xlsxFile,PrintWriter pwr) {
			if(!xlsxFile.exists()) return false;
			try (FileInputStream in=new FileInputStream(xlsxFile.getUnixFile())) {
				XSSFWorkbook workbook=new XSSFWorkbook(in);
				if(workbook!=null) {
					int sheets=workbook.getNumberOfSheets();
					// only the first available sheet is read
					for(int i=0;i<sheets;i++) {
						Sheet sheet=workbook.getSheetAt(i);
						if(sheet==null) continue;
						String sn=sheet.getSheetName();
						pwr.print("loadMetricWorkbook: sheet("+i+")="+sn+" : ");
						for(Row row:sheet) {
							int cells=row.getLastCellNum();
							// getLastCellNum is one past the last cell index, so rows ending
							// before column 31 are skipped.
							if(cells<31) continue;
							Cell cell=row.getCell(5);
							if(cell==null) continue;
							if(cell.getCellType()==CellType.STRING) {
								String s=cell.getStringCellValue();
								// Only rows whose column-5 string starts with 【 are read as KPI
								// rows.
								if(TextUtility.textIsValid(s) && s.startsWith("【")) {
									l_kpiInfos.add(new KPIInfo(workbook,row,pwr));
								}
							}
						}
						// True means a sheet was read, even if it held no KPI rows.
						return true;
					}
				}
			} catch(IOException ex) {
				pwr.println(ex);
			}
			// False covers a missing file, an IOException, and a workbook with no usable sheet.
			return false;
		}
		private void loadMetricContent(MT4File.NameForm nf) {
			for(String name:Common.getFileList(reportFolder.getDir(),null,new HashSet<String>(Arrays.asList("xlsx")),false)) {
				if(!(new MT4File(name)).match(nf)) continue;
				// Empty files are skipped before a workbook is opened.
				if((new MT4File(reportFolder.getDir(),name)).length()<=0) continue;
				StringWriter log=new StringWriter();
				boolean st=false;
				// Each file's log is buffered and flushed in finally, so it prints as one block
				// even when reading throws.
				try (PrintWriter pwr=new PrintWriter(log)) {
					pwr.println("========== loadMetricContent: "+name+" ==========");
					st=loadMetricWorkbook(new MT4File(reportFolder.getDir(),name),pwr);
					pwr.println("\n========== loadMetricContent: "+name+" ==========\n");
				} finally {
					Common.processLogWriter.println(log.getBuffer());
				}
				// Only files whose workbook was read are collected.
				if(st) parent_mt4e.collectionFolder.collectFile(new MT4File(reportFolder.getDir(),name),Common.forceRemake);
			}
		}
		@Override public void loadReportContent() {
			loadReportContent0(parent_mt4e.nameForm_reportFile,parent_mt4e.nameForm_reportFile_linked,"中期計画");
			loadMetricContent(parent_mt4e.nameForm_metricFile);
		}

		class TableRowContent {
			List<DocXSDTExtractor.XCell> l_xcells=new ArrayList<DocXSDTExtractor.XCell>();
			MT4Content mt4content;
			TableRowContent(DocXSDTExtractor.XRow xrow) {
				l_xcells.addAll(xrow.collectContents(DocXSDTExtractor.XCell.class));
			}
			CharSequence collectCellText(int col) {
				if(col>=l_xcells.size()) return "";
				return TextUtility.textToOneWord(l_xcells.get(col).getTextContent());
			}
			EdbDoc.Container getContentTitle(int col,DocXSDTExtractor.Convert to) {
				if(col>=l_xcells.size()) return null;
				DocXSDTExtractor.XContent xcon=MT4Content.getFirstChild(l_xcells.get(col));
				if(xcon==null) return null;
				return xcon.getEdbDocContent(to,DocXSDTExtractor.Opt_Extract_FirstParagraph,DocXSDTExtractor.Opt_Omit_TextWeight);
			}
			EdbDoc.Container getContentCell(int col,DocXSDTExtractor.Convert to) {
				if(col>=l_xcells.size()) return null;
				return l_xcells.get(col).getEdbDocContent(to);
			}
		}
		class TableContent implements Iterable<Plan1.TableRowContent> {
			@Override public Iterator<TableRowContent> iterator() {
				return l_rows.iterator();
			}
			String tag;
			List<TableRowContent> l_rows=new ArrayList<TableRowContent>();
			Map<String,TableRowContent> m_name2row=Collections.synchronizedMap(new HashMap<String,TableRowContent>());
			MT4Content mt4content;
			/**
			 * Rows are grouped by the vertical merge of their first cell: a first cell with a row
			 * span of 3 starts a group, and the next two rows (vcont 2, then 1) attach to that
			 * group's content as children.
			 */
			void parse(MT4Plan plan,DocXSDTExtractor.SDT sdt) {
				this.tag=sdt.getTag();
				for(DocXSDTExtractor.XTable xtable:sdt.getContent().collectContents(DocXSDTExtractor.XTable.class)) {
					DocXSDTExtractor.XCell xcell0=null;
					TableRowContent trc0=null;
					int vcont=0;
					for(DocXSDTExtractor.XRow xrow:xtable.collectContents(DocXSDTExtractor.XRow.class)) {
						TableRowContent trc=new TableRowContent(xrow);
						// Rows with fewer than two cells are skipped before vcont is decremented,
						// so they do not count toward the merged span.
						if(trc.l_xcells.size()<2) continue;
						DocXSDTExtractor.XCell xc0=trc.l_xcells.get(0);
						if(vcont<=0) {
							vcont=xc0.getRowSpan();
							xcell0=xc0;
							trc0=trc;
							l_rows.add(trc);
							String name=xcell0.getTextContent().toString();
							trc.mt4content=new MT4Content(plan,name,docx_report,xcell0,trc.l_xcells.get(1));
							// Child names keep only the text before the first newline and are
							// reduced to one word. They are attached only when the caller set
							// mt4content before calling parse.
							if(mt4content!=null) {
								int idx=name.indexOf("\n");
								if(idx>0) name=name.substring(0,idx);
								name=TextUtility.textToOneWord(name);
								mt4content.addChild(name,trc.mt4content);
							}
							// In a group's first row with three or more cells, the second cell is
							// a sub-heading whose body is the third cell.
							if(trc.l_xcells.size()>=3) {
								String name2=trc.l_xcells.get(1).getTextContent().toString();
								MT4Content mt4con=new MT4Content(plan,name2,docx_report,trc.l_xcells.get(1),trc.l_xcells.get(2));
								int idx=name2.indexOf("\n");
								if(idx>0) name2=name2.substring(0,idx);
								name2=TextUtility.textToOneWord(name2);
								trc0.mt4content.addChild(name2,mt4con);
							}
						} else {
							if(trc.l_xcells.size()>=2) {
								String name2=trc.l_xcells.get(0).getTextContent().toString();
								MT4Content mt4con=new MT4Content(plan,name2,docx_report,trc.l_xcells.get(0),trc.l_xcells.get(1));
								int idx=name2.indexOf("\n");
								if(idx>0) name2=name2.substring(0,idx);
								name2=TextUtility.textToOneWord(name2);
								trc0.mt4content.addChild(name2,mt4con);
							}
						}
						vcont--;
					}
					break; // only the first table is used
				}
				// The lookup is keyed by the first cell's one-word text, so a later row with the
				// same name replaces an earlier one.
				for(TableRowContent row:l_rows) {
					CharSequence cs0=row.collectCellText(0);
					if(!TextUtility.textIsValid(cs0)) continue;
					String name=cs0.toString();
					m_name2row.put(name,row);
				}
			}
		}

		@Override void analyzeContent() {
			if(docx_report==null) return;
			TableContent table_mt4plan=new TableContent();
			for(DocXSDTExtractor.SDT sdt:docx_report.getSDTs("中期計画")) {
				table_mt4plan.parse(this,sdt);
				for(TableRowContent row:table_mt4plan) {
					if(row.l_xcells.size()<2) continue;
					CharSequence cs0=row.collectCellText(0);
					if(!TextUtility.textIsValid(cs0)) continue;
					String iname=cs0.toString();
					// Prefix tests decide the key. 実施主体 alone must match exactly.
					if(iname.startsWith("中期目標")) {
						mt4contentTop.addChild("中期目標",new MT4Content(this,iname,docx_report,row.l_xcells.get(0),row.l_xcells.get(1)));
						continue;
					}
					if(iname.startsWith("中期計画")) {
						mt4contentTop.addChild("中期計画",new MT4TitledContent(this,iname,docx_report,row.l_xcells.get(0),row.l_xcells.get(1)));
						continue;
					}
					if(iname.startsWith("評価指標")) {
						MT4Content mt4con=new MT4Content(this,iname,docx_report,row.l_xcells.get(0),row.l_xcells.get(1));
						mt4contentTop.addChild("評価指標",mt4con);
						// The same content is registered under the generic key and under its full
						// one-word name.
						mt4contentTop.addChild(TextUtility.textToOneWord(iname),mt4con);
						continue;
					}
					if("実施主体".equals(iname)) {
						mt4contentTop.addChild("実施主体",new MT4Content(this,iname,docx_report,row.l_xcells.get(0),row.l_xcells.get(1)));
						continue;
					}
					if(iname.startsWith("実施計画")) {
						MT4Content mt4con=new MT4TitledContent(this,iname,docx_report,row.l_xcells.get(0),row.l_xcells.get(1));
						mt4contentTop.addChild("実施計画",mt4con);
						mt4contentTop.addChild(TextUtility.textToOneWord(iname),mt4con);
						continue;
					}
					// Unrecognised rows are logged with the file name, SDT tag and first two cell
					// texts, and are not added to the tree.
					Common.processLogWriter.println((new File(docx_report.baseName)).getName()+" : "+sdt.getTag()+" : Unknown : "+cs0+" : "+row.collectCellText(1));
				}
				break; // only the first SDT is used
			}

			// Each 実施計画 child gets one 実施状況 and one 特記事項 table, tagged with the suffix A, B, C and
			// so on. For example, 3 plans look up 実施状況A to 実施状況C.
			int acts=mt4contentTop.children("実施計画").size();
			// An entry stays null when no SDT has the matching tag.
			TableContent[] table_results=new TableContent[acts];
			for(int i=0;i<table_results.length;i++) {
				for(DocXSDTExtractor.SDT sdt:docx_report.getSDTs("実施状況"+new String(Character.toChars('A'+i)))) {
					table_results[i]=new TableContent();
					table_results[i].mt4content=new MT4Content(this,"実施状況"+new String(Character.toChars('A'+i)),docx_report,null,sdt);
					table_results[i].parse(this,sdt);
					if(table_results[i].mt4content!=null) mt4contentTop.addChild("実施状況",table_results[i].mt4content);
					break; // only the first SDT is used
				}
			}

			TableContent[] table_specialResults=new TableContent[acts];
			for(int i=0;i<table_specialResults.length;i++) {
				for(DocXSDTExtractor.SDT sdt:docx_report.getSDTs("特記事項"+new String(Character.toChars('A'+i)))) {
					table_specialResults[i]=new TableContent();
					table_specialResults[i].mt4content=new MT4Content(this,"特記事項"+new String(Character.toChars('A'+i)),docx_report,null,sdt);
					table_specialResults[i].parse(this,sdt);
					if(table_specialResults[i].mt4content!=null) mt4contentTop.addChild("特記事項",table_specialResults[i].mt4content);
					break; // only the first SDT is used
				}
			}

			for(DocXSDTExtractor.SDT sdt:docx_report.getSDTs("評価指標")) {
				TableContent tcon=new TableContent();
				tcon.mt4content=new MT4Content(this,"評価指標の達成状況",docx_report,null,sdt);
				tcon.parse(this,sdt);
				if(tcon.mt4content!=null) mt4contentTop.addChild("評価指標の達成状況",tcon.mt4content);
				break; // only the first SDT is used
			}

			// The tree is dumped into a buffer first, so it reaches the process log in one print.
			StringWriter sw=new StringWriter();
			try (PrintWriter pr=new PrintWriter(sw)) {
				mt4contentTop.dumpTree("(TOP)",pr);
			}
			Common.processLogWriter.print(sw.getBuffer());
		}
	}
}
