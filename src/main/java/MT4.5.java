import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.DocXSDTExtractor;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class MT4 {

	static String config_PageHeader = "";
	static String config_iconPath = "設定/icons/tokupon_2.png";
	
	/**
	 * Keyed by manager name; lookups here decide whether a name is rendered as a link.
	 */
	static Map<String,MT4Manager> m_name2manager = new HashMap<>();
	
	static Evaluation<Plan1> mt4evaluation1;
	
	static class Plan2 extends MT4Plan {
		
		String targetDivision;		// 部局名

		Set<String> s_concern_e1plan1 = new LinkedHashSet<>();		// 関連する評価（中期計画）
		Set<String> s_concern_e1plan2 = new LinkedHashSet<>();		// 関連する評価（実施計画）

		EdbDoc.Container createAchievementContent(DocXSDTExtractor.XContent xcon0, DocXSDTExtractor.Convert to, Set<String> s_ignores, String prefix, String pathToTop, boolean printWarning) {
			EdbDoc.Container container = new EdbDoc.Container();
			if (xcon0 instanceof DocXSDTExtractor.XParagraph) {
				EdbDoc.Container con = createAchievementLinkToFile(xcon0,to,s_ignores,prefix,pathToTop,printWarning);
				// A paragraph that yields a file link is shown as a description indented 4em
				// instead of its text.
				if (con != null)
					container.add(EdbDoc.createDefinitionDescription().add(EdbDoc.createParagraph(HTML.Style.v_textIndent("4em")).add(con)));
				else {
					String text = xcon0.getTextContent().toString();
					// Text is dropped when it is invalid, listed in s_ignores, or invalid after
					// conversion.
					if (TextUtility.textIsValid(text) && !s_ignores.contains(text) && TextUtility.textIsValid(TextUtility.textConversion(text,false))) {
						EdbDoc.Container con2 = xcon0.getEdbDocContent(to,DocXSDTExtractor.Opt_Ignore_TextIndent,DocXSDTExtractor.Opt_Eliminate_LeadingWhiteSpace,DocXSDTExtractor.Opt_OpenLink_NewWindow);
						if (con2 != null) {
							text = TextUtility.textConversion(text,false);
							// The marker test runs on the converted text. A leading ◯, ○, ◎ or 〇
							// makes a definition term, ● a description, both with zero indent; any
							// other text becomes a description indented 1em.
							if (TextUtility.textIsValid(text) && "◯○◎〇".indexOf(text.substring(0,1)) >= 0) {
								con = EdbDoc.createDefinitionTerm();
								con2.add(HTML.Style.TextIndent_0em);
							} else if (TextUtility.textIsValid(text) && "●".indexOf(text.substring(0,1)) >= 0) {
								con = EdbDoc.createDefinitionDescription();
								con2.add(HTML.Style.TextIndent_0em);
							} else {
								con = EdbDoc.createDefinitionDescription();
								con2.add(HTML.Style.TextIndent_1em);
							}
							container.add(con.add(con2));
						}
					}
				}
			} else if (xcon0.hasChildren()) {
				// Children are handled recursively, so nested paragraphs get the same term or
				// description treatment.
				for (DocXSDTExtractor.XContent xcon : xcon0) {
					container.add(createAchievementContent(xcon,to,s_ignores,prefix,pathToTop,printWarning));
				}
			} else {
				String text = xcon0.getTextContent().toString();
				if (TextUtility.textIsValid(text) && !s_ignores.contains(text) && TextUtility.textIsValid(TextUtility.textConversion(text,false))) {
					// Leaves that are not paragraphs are added without the indent and link options
					// used for paragraphs.
					container.add(xcon0.getEdbDocContent(to));
				}
			}
			return container;
		}

		EdbDoc.Container createAchievedResults(Collection<MT4Content> results, boolean printWarning) {
			EdbDoc.Container body = EdbDoc.createTableBody();
			for (MT4Content mt4con : results) {
				EdbDoc.Container row = EdbDoc.createTableRow();
				EdbDoc.Container list = EdbDoc.createListing(EdbDoc.ListingType.Definition);
				list.add(createAchievementContent(mt4con.xcontent,DocXSDTExtractor.Convert.ToHTML,parent_mt4e.s_ignoreResultSentences,(evidenceFolder.name+"："),getPathToTop(),printWarning));
				row.add(EdbDoc.createCell(list,new EdbDoc.AttributeSpi[]{HTML.Attr.v_width("55%"),EdbDoc.TextAlign.TopLeft}));
				row.add(mt4con.createReferenceCell(this).add(HTML.Style.v_width("45%"),new HTML.Style("padding","4pt"),EdbDoc.TextAlign.TopLeft,new HTML.Style("padding-left","2em")));
				body.add(row);
			}
			return EdbDoc.createTable(HTML.Attr.Width_p100).add(body);
		}
		
		@Override
		public EdbDoc.Content createQuickViewContent() {
			// Without a report there is nothing to preview, and null is returned.
			if (docx_report == null) return null;
			EdbDoc.Container cell = EdbDoc.createCell(Common.cell_border);
			for (DocXSDTExtractor.SDT sdt : docx_report.getSDTs("計画")) {
				// A line break goes between successive SDT contents, never before the first.
				if (cell.hasContent())
					cell.add(EdbDoc.Text.NewLine);
				cell.add(sdt.getEdbDocContent(DocXSDTExtractor.Convert.ToHTML,DocXSDTExtractor.Opt_Eliminate_EmptyParagraph));
			}
			return Common.createQuickViewTable(targetDivision + "：活動計画",cell);
		}

		class KPIInfo {
			List<MT4Metric.EMCell> l_cells = new ArrayList<>();
			KPIInfo(XSSFWorkbook workbook, Row row, PrintWriter log) {
				// Every cell is cast to XSSFCell, so the row must come from an XSSF workbook. Each
				// cell is also written to the log.
				for (Cell cell : row) {
					MT4Metric.EMCell emc = new MT4Metric.EMCell(workbook, (XSSFCell)cell);
					log.print(emc.print());
					l_cells.add(emc);
				}
			}
			
			EdbDoc.Container createMetricRow(MT4Page mt4page, int planRows) {
				EdbDoc.Container row = EdbDoc.createTableRow();
				// A positive planRows adds the spanning plan cell to this row; 0 leaves it to the
				// row that already holds it.
				if (planRows > 0)
					row.add(EdbDoc.createCell(planRows,1,new EdbDoc.AttributeSpi[]{Common.cell_border,EdbDoc.TextAlign.MiddleLeft})
							.add(HTMLPage.attachPopup(createLinkContent(mt4page,HTML.Attr.Target_blank),createQuickViewContent())));
				// Rows with fewer than three cells add no metric cells, and cells past the third
				// are never shown.
				if (l_cells.size() > 2) {
					row.add(l_cells.get(0).createHTMLCell(EdbDoc.TextAlign.Top));
					row.add(l_cells.get(1).createHTMLCell(EdbDoc.TextAlign.Top));
					row.add(l_cells.get(2).createHTMLCell(EdbDoc.TextAlign.Right));
				}
				return row;
			}
		}
		ArrayList<KPIInfo> l_kpiInfos = new ArrayList<>();

		static EdbDoc.Container createMetricHead(MT4Page mt4page) {
			EdbDoc.Container row1 = EdbDoc.createTableRow();
			row1.add(EdbDoc.createCell(2,1,"部局名",Common.cell_border,HTML.Attr.v_width("20%")));
			row1.add(EdbDoc.createCell(2,1,"記載項目",Common.cell_border,HTML.Attr.v_width("20%")));
			row1.add(EdbDoc.createCell(2,1,"評価指標",Common.cell_border,HTML.Attr.v_width("40%")));
			row1.add(EdbDoc.createCell(2,1,"第３期実績\n年平均",Common.cell_border,HTML.Attr.v_width("20%")));
			return EdbDoc.createTableHead(EdbDoc.TextSize.p95).add(row1);
		}

		static EdbDoc.Container tableHeadRow(MT4Page mt4page) {
			EdbDoc.Container row = EdbDoc.createTableRow();
			EdbDoc.Container template_cell = EdbDoc.createCell(EdbDoc.TextAlign.Center).bgc("white");
			for (String cn : new String[]{"部局名","担当課（室）","担当（送付先）"})
				row.add(template_cell.duplicate().add(new EdbDoc.Text(cn)));
			return row;
		}

		@Override
		EdbDoc.Container tableBodyRow(MT4Page mt4page) {
			EdbDoc.Container row = EdbDoc.createTableRow();
			EdbDoc.Container cell = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextWeight.Bold,Common.cell_border});
			if (TextUtility.textIsValid(targetDivision))
				cell.add(HTMLPage.attachPopup(createLinkContent(mt4page),createQuickViewContent()));
			row.add(cell);
			EdbDoc.Container cell1 = EdbDoc.createCell(Common.cell_border);
			for (String mgr : l_managerNames) {
				EdbDoc.Content text = new EdbDoc.Text(mgr);
				// Names with no registered manager are shown as plain text instead of a link.
				MT4Manager manager = MT4.m_name2manager.get(mgr);
				if (manager != null) text = manager.createLinkContent(mt4page);
				if (cell1.hasContent())
					cell1.add(EdbDoc.Text.NewLine);
				cell1.add(text);
			}
			row.add(cell1);
			row.add(EdbDoc.createCell(contact,new EdbDoc.AttributeSpi[]{Common.cell_border}));
			return row;
		}

		@Override
		EdbDoc.Container tableMetricBodyRows(MT4Page mt4page) {
			EdbDoc.Container rows = new EdbDoc.Container();
			int planRows = l_kpiInfos.size();
			for (KPIInfo ki : l_kpiInfos) {
				EdbDoc.Container row = ki.createMetricRow(mt4page,planRows);
				if (row != null)
					rows.add(row);
				// Only the first KPI row receives the full row count, so it alone emits the plan
				// cell spanning every KPI row; the rest pass 0 and skip that cell. With 3 KPIs the
				// first row's cell spans 3 rows.
				planRows = 0;
			}
			return rows;
		}

		@Override
		public void makePlanPage() {
	
			//
			// 活動計画等
			//
			EdbDoc.Container reportPlanContent = new EdbDoc.Container();
			if (docx_report != null) {
				//
				// 活動計画（文書）
				//
				EdbDoc.Container body = EdbDoc.createTableBody();
				for (MT4Content mt4con : mt4contentTop.children("計画")) {
					EdbDoc.Container row = EdbDoc.createTableRow();
					row.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{HTML.Style.v_width("55%"),new HTML.Style("padding","4pt"),EdbDoc.TextAlign.TopLeft})
							.add(mt4con.xcontent.getEdbDocContent(DocXSDTExtractor.Convert.ToHTML)));
					row.add(mt4con.createReferenceCell(this).add(HTML.Style.v_width("45%"),new HTML.Style("padding","4pt"),EdbDoc.TextAlign.TopLeft,new HTML.Style("padding-left","2em")));
					body.add(row);
				}
				reportPlanContent.add(EdbDoc.createTable(HTML.Attr.Width_p100).add(body));

				//
				// 関連している中期計画・実施計画
				//
				EdbDoc.Container list = EdbDoc.createListing(EdbDoc.ListingType.Unordered);
				for (String id : s_concern_e1plan1) {
					// mt4evaluation1 is read here, so it must be set before this page is built
					// whenever related ids exist.
					EdbDoc.Container item = EdbDoc.createListItem().add(new EdbDoc.Text(MT4.mt4evaluation1.evaluationName + "："));
					Plan1 plan1 = MT4.mt4evaluation1.m_id2plan.get(id);
					if (plan1 != null) {
						item.add(HTMLPage.attachPopup(plan1.createLinkContent(this,HTML.Attr.Target_blank),plan1.createQuickViewContent()));
						for (MT4Content mt4con : plan1.mt4contentTop.children("中期計画")) {
							EdbDoc.Container con = mt4con.getContentTitle(DocXSDTExtractor.Convert.ToHTML);
							if (con != null)
								item.add(new EdbDoc.Text("「"),con,new EdbDoc.Text("」"));
						}
					} else {
						// An id with no matching plan is listed as plain text, without a link.
						item.add(new EdbDoc.Text("中期計画【" + id + "】"));
					}
					list.add(item);
				}
				for (String id : s_concern_e1plan2) {
					String id2 = id;
					{int idx = id2.lastIndexOf("-"); if (idx >= 0) id2 = id2.substring(0,idx);}
					EdbDoc.Container item = EdbDoc.createListItem().add(new EdbDoc.Text(MT4.mt4evaluation1.evaluationName + "："));
					Plan1 plan1 = MT4.mt4evaluation1.m_id2plan.get(id2);
					if (plan1 != null) {
						item.add(HTMLPage.attachPopup(plan1.createLinkContent(this,HTML.Attr.Target_blank),plan1.createQuickViewContent()),new EdbDoc.Text("の"));
						EdbDoc.Container con2 = new EdbDoc.Container(new EdbDoc.Text("実施計画【" + id + "】"));
						boolean found = false;
						for (MT4Content mt4con : plan1.mt4contentTop.children("実施計画")) {
							// The caption is normalized with textToOneWord before comparison, and
							// the full id, suffix included, is matched.
							if ((("実施計画【" + id + "】").equals(TextUtility.textToOneWord(mt4con.getCaptionAsText()).toString()))) {
								found = true;
								EdbDoc.Container con = mt4con.getContentTitle(DocXSDTExtractor.Convert.ToHTML);
								if (con != null)
									con2.add(new EdbDoc.Text("「"),con,new EdbDoc.Text("」"));
								item.add(HTMLPage.attachPopup(con2, mt4con.createQuickViewTable()));
							}
						}
						// With no matching caption, the item still shows the plain 実施計画 label,
						// without a popup.
						if (!found)
							item.add(con2);
					} else {
						item.add(new EdbDoc.Text("実施計画【" + id + "】"));
					}
					list.add(item);
				}
				// The related-plans heading is written only when at least one id was listed.
				if (list.hasContent()) {
					if (reportPlanContent.hasContent())
						reportPlanContent.add(EdbDoc.Text.NewLine);
					reportPlanContent.add(EdbDoc.createHeading(4, "《関連する計画等》"),list);
				}

				//
				// KPI：評価指標の定義等
				//
				if (l_kpiInfos.size() > 0) {
					EdbDoc.Container head = createMetricHead(this);
					EdbDoc.Container body1 = EdbDoc.createTableBody();
					int planRows = l_kpiInfos.size();
					for (KPIInfo ki : l_kpiInfos) {
						body1.add(ki.createMetricRow(this,planRows));
						// Same rowspan rule as tableMetricBodyRows: the count goes to the first
						// row only, then drops to 0.
						planRows = 0;
					}
					reportPlanContent.add(EdbDoc.createHeading(4, "《評価指標の定義等》"),EdbDoc.createTable(HTML.Attr.Width_p100,EdbDoc.TextSize.p95).add(head, body1));
				}
			}
			
			//
			// 活動の状況、活動成果
			//
			EdbDoc.Container reportAchievementContent = new EdbDoc.Container();
			if (docx_report != null) {
				EdbDoc.Container container = new EdbDoc.Container();
				container.add(EdbDoc.createHeading(4, "I　活動の状況"), createAchievedResults(mt4contentTop.children("活動"),true));
				container.add(EdbDoc.createHeading(4, "II　活動の成果"), createAchievedResults(mt4contentTop.children("成果"),true));
				container.add(EdbDoc.createHeading(4, "III　SDGsの目標達成に資する活動の状況"), createAchievedResults(mt4contentTop.children("SDGs活動"),true));
				
				// Report warnings are placed ahead of the three activity sections, in red.
				if (!l_report_warnings.isEmpty()) {
					EdbDoc.Container list = EdbDoc.createListing(EdbDoc.ListingType.Unordered).fgc("red");
					for (String warn : l_report_warnings)
						list.add(EdbDoc.createListItem(warn));
					reportAchievementContent.add(list.enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents));
				}
				
				reportAchievementContent.add(container);				
			}
			
			//
			// 部局別評価ページ
			//
			EdbDoc.Container container = new EdbDoc.Container();
			container.add(createNaviContent());
			container.add(createNotificationContent(parent_mt4e.evaluationName));

			//
			// 活動計画　書類
			//
			container.add(EdbDoc.createHeading(2,"活動計画"),
					reportPlanContent.enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents).fgc("black"));
			container.add(new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents)
					.add(EdbDoc.createListing(EdbDoc.ListingType.Definition)
							.add(EdbDoc.createDefinitionTerm(EdbDoc.TextWeight.Bold,EdbDoc.TextSize.p120).add(
									createLinkToFolder("実施要領等",(getPathToTop() + "実施要領等/" + parent_mt4e.evaluationName)).add(HTML.Attr.Target_blank),
									EdbDoc.repeat(4,HTML.RawText.NBSpace),
									createLinkToFolder(parent_mt4e.resultName,(getPathToTop() + "評価結果/" + parent_mt4e.evaluationName)).add(HTML.Attr.Target_blank)),
								MT4.descriptions.createDescriptionContent(parent_mt4e.planName, "説明"))));

			//
			// 活動の状況、活動成果 書類
			//
			EdbDoc.Container alerts = null;
			if (!l_report_alerts.isEmpty()) {
				alerts = EdbDoc.createBlock(EdbDoc.TextSize.p80).fgc("red");
				for (String s : l_report_alerts)
					alerts.addText("（"+s+"）");
			}
			// The unique id ties the expander button to the division below, which starts hidden
			// with display none.
			String divId = getUniqueElementId("div");
			container.add(EdbDoc.createHeading(2,"活動の状況，活動の成果　（" + parent_mt4e.fiscalYearOfInterest + "）").add(
							EdbDoc.createBlock(EdbDoc.TextSize.p90).add(HTMLPage.createExpanderButton(divId,"block",false)),alerts),
					reportAchievementContent.enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents,HTML.Attr.v_id(divId),HTML.Style.Display_none).fgc("black"));
					
			container.add(EdbDoc.createHeading(2,"報告書，資料等 登録フォルダ")
					.add(HTML.RawText.NBSpace,HTML.RawText.NBSpace,createButton_OpenFolderTreeWindow("フォルダ階層表示")),
					new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents).add(createFolderListingContent(),EdbDoc.Text.NewLine,createWebFolderInformation()));
			
			//
			// 作成
			//
			MT4File.createFileWithoutFolderTimestampUpdate(new MT4File(getDir(),page_htmlName),file->{
				// try-with-resources closes the page even on failure. An IOException is only
				// logged, so a partly written file can remain.
				try (HTMLPage htmlPage = new HTMLPage(file.getUnixFile())) {

					htmlPage.begin(parent_mt4e.evaluationName + " : " + targetDivision,null);
					htmlPage.header(
							(getPathToTop() + config_iconPath),
							config_PageHeader,
							(parent_mt4e.evaluationName + "：対象：" + targetDivision),
							createManagerListContent());

					htmlPage.print(container);
					
					htmlPage.footer(true);
					htmlPage.end();
					
				} catch (IOException ex) {
					ex.printStackTrace(Common.processLogWriter);
				}
			});
		}
		
	}

	static Description descriptions;
}
