import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import jp.ac.tokushima_u.db.media.DocXSDTExtractor;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.db.media.UWorkbook;
import jp.ac.tokushima_u.edb.EdbDoc.CT;
import jp.ac.tokushima_u.edb.EdbDoc.Container;
import jp.ac.tokushima_u.edb.EdbDoc.Content;
import jp.ac.tokushima_u.edb.EdbDoc.Text;
import jp.ac.tokushima_u.edb.doc.HTML.Attr;
import jp.ac.tokushima_u.edb.doc.HTML.Style;

import static jp.ac.tokushima_u.db.common.TextUtility.textIsValid;
import static jp.ac.tokushima_u.edb.EdbDoc.createHeading;
import static jp.ac.tokushima_u.edb.EdbDoc.createTable;
import static jp.ac.tokushima_u.edb.EdbDoc.createTableBody;
import static jp.ac.tokushima_u.edb.EdbDoc.createTableHead;

public class MT4 {
	
	static String config_Supervisor = "@MY";
	static String config_NotifyAddress = "";
	static String config_RPA_UID = "";
	static boolean config_EnableWriter = false;
	static boolean config_PropagateToType73 = false;
	static String config_PageHeader = "";
	static String config_Title = "";
	static String config_iconPath = "設定/icons/tokupon_2.png";
	static MT4Age config_Age = new MT4Age();
	
	static String P1_ReportName = "実施報告書";
	static String P2_ReportName = "活動報告書";
	static String P3_ReportName = "自己評価報告書";
	static String CEA_ReportName = "自己評価書";
	static Evaluation<Plan1> mt4evaluation1;
	static Evaluation<Plan2> mt4evaluation2;
	static Evaluation<Plan3> mt4evaluation3;
	static MT4CEA mt4evaluation4;
	static String P1_EvaluationName;
	static String P2_EvaluationName;
	static String P3_EvaluationName;
	static String CEA_EvaluationName;
	static Glossary glossary;
	static Description descriptions;
	static DocXSDTExtractor docx_notification;
	
	static IndexPage mt4indexPage = new IndexPage();
	
	static List<MT4Manager> l_managers = new ArrayList<>();
	
	static List<SDGs.SDG> l_SDGs = new ArrayList<>();
	
	
	/**
	 * Returns false only when the main workbook or the embedded-text workbook cannot be read.
	 * Problems with the two optional documents are logged and loading goes on.
	 */
	static boolean loadConfig(MT4File configDir) {
		try {
			MT4File file;
			
			file = new MT4File(configDir, "全体設定.xlsx");
			config_Age.update(file);
			USS uss = UWorkbook.loadAsUSS(file.getUnixFile(), 0, 0, "", 0);
			USS.USheet sheet = uss.getSheet("設定パラメータ");
			for(USS.URow row : sheet) {
				String item = row.getValue(sheet,"項目").getText();
				// Rows with an invalid item are skipped. Items not listed below are silently
				// ignored, so a misspelt item keeps its default.
				if(!textIsValid(item)) continue;
				String value = row.getValue(sheet,"設定値").getText();
				switch(item) {
				case "管理者": 
					config_Supervisor = value;
					break;
				case "通知アドレス":
					config_NotifyAddress = value;
					break;
				case "RPA-UID":
					config_RPA_UID = value;
					break;
				case "担当課の書込み":
					// Only the exact value "可能" enables this; any other text, including empty,
					// disables it.
					config_EnableWriter = "可能".equals(value);
					break;
				case "閲覧サーバにコピー":
					// Only the exact value "する" enables this.
					config_PropagateToType73 = "する".equals(value);
					break;
				case "ページヘッダー": 
					config_PageHeader = value;
					break;
				case "タイトル": 
					config_Title = value;
					break;
				case "アイコン": 
					config_iconPath = value;
					break;
				}
			}
			
			glossary = new Glossary(uss.getSheet("語句定義"));
			P1_EvaluationName = glossary.getWord("中期計画","評価名");
			P2_EvaluationName = glossary.getWord("活動計画","評価名");
			P3_EvaluationName = glossary.getWord("自己評価","評価名");
			CEA_EvaluationName = glossary.getWord("認証評価","評価名");
			// These glossary words replace the defaults set on the fields.
			P1_ReportName = glossary.getWord("中期計画","報告書","名称");
			P2_ReportName = glossary.getWord("活動計画","報告書","名称");
			P3_ReportName = glossary.getWord("自己評価","報告書","名称");
			CEA_ReportName = glossary.getWord("認証評価","報告書","名称");
			
			mt4evaluation1 = new Evaluation<>("P1",P1_EvaluationName,"中期計画",Plan1::new,
					P1_ReportName,"別添資料",Plan1::tableHeadRow,Plan1::createMetricHead);
			mt4evaluation2 = new Evaluation<>("P2",P2_EvaluationName,"活動計画",Plan2::new,
					P2_ReportName,"別添資料",Plan2::tableHeadRow,Plan2::createMetricHead);
			// Only the P2 evaluation splits its report files by year.
			mt4evaluation2.reportFileIsYearlySeparated = true;
			mt4evaluation3 = new Evaluation<>("P3",P3_EvaluationName,"自己評価",Plan3::new,
					P3_ReportName,"根拠資料",Plan3::tableHeadRow,null);
			mt4evaluation4 = new MT4CEA("CEA",CEA_EvaluationName,"認証評価",MT4CEA.Region::new,
					CEA_ReportName,"根拠資料",MT4CEA.Region::tableHeadRow,null);
			// This order sets the order of folders, tabs, overview sections and metric headings on
			// every page.
			mt4evaluations = new Evaluation<?>[] {
					mt4evaluation1,
					mt4evaluation2,
					mt4evaluation3,
					mt4evaluation4,
			};
			for(Evaluation<?> mt4e : mt4evaluations) {
				mt4e.resultName = glossary.getWord(mt4e.planName,"評価結果名");
				mt4e.nameForm_reportFile = new MT4File.NameForm(glossary.getWords(mt4e.planName,"報告書","ファイル名","接頭辞"),
						glossary.getWords(mt4e.planName,"報告書","ファイル名","接尾辞"), 
						Arrays.asList(new String[] {(mt4e!=mt4evaluation4 ? "docx" : "xlsx")}));
				mt4e.nameForm_reportFile_linked = new MT4File.NameForm(glossary.getWords(mt4e.planName,"報告書","ファイル名","接頭辞","リンク済"),
						glossary.getWords(mt4e.planName,"報告書","ファイル名","接尾辞","リンク済"),
						Arrays.asList(new String[] {(mt4e!=mt4evaluation4 ? "docx" : "xlsx")}));
				mt4e.s_knownTags.addAll(glossary.getWords(mt4e.planName,"報告書","TAG"));
				mt4e.nameForm_metricFile = new MT4File.NameForm(glossary.getWords(mt4e.planName,"指標調書","ファイル名","接頭辞"),
						glossary.getWords(mt4e.planName,"指標調書","ファイル名","接尾辞"), 
						Arrays.asList(new String[] {"xlsx"}));
				mt4e.l_FiscalYearNames = new ArrayList<String>(glossary.getWords(mt4e.planName,"報告書","年度"));
				Common.processLogWriter.print(Common.concatenate("/",mt4e.planName,"報告書","年度")+":");
				for(String s : mt4e.l_FiscalYearNames) Common.processLogWriter.print("["+s+"]");
				Common.processLogWriter.println();
				mt4e.fiscalYearOfInterest = glossary.getWord(mt4e.planName,"報告書","注目年度");
				mt4e.l_FiscalYearFolders = new ArrayList<String>(glossary.getWords(mt4e.planName,"資料","年度フォルダ"));
				Common.processLogWriter.print(Common.concatenate("/",mt4e.planName,"資料","年度フォルダ")+":");
				for(String s : mt4e.l_FiscalYearFolders) Common.processLogWriter.print("["+s+"]");
				Common.processLogWriter.println();
				mt4e.s_ignoreResultSentences.addAll(glossary.getWords(mt4e.planName, "報告書","内容", "無視"));
				// A copy is iterated, so the set can be extended with trimmed forms during the
				// loop. Both the original and the trimmed sentence stay in the set.
				List<String> l_s = new ArrayList<>(mt4e.s_ignoreResultSentences);
				for(String s : l_s) {
					mt4e.s_ignoreResultSentences.add(Common.trimWideChars(s));  // 無視対象文の全角文字除去版
				}
				mt4e.s_report_comments.addAll(glossary.getWords(mt4e.planName, "報告書","内容", "注釈文"));
				l_s = new ArrayList<>(mt4e.s_report_comments);
				for(String s : l_s) {
					mt4e.s_report_comments.add(Common.trimWideChars(s));
				}
			}
			
			loadManager(uss.getSheet("T73担当課"));
			
			loadSDGs(uss.getSheet("SDGs"));
			
			// Plans are set up only after every evaluation has its names, file forms and years
			// configured, and after managers and SDGs are loaded.
			for(Evaluation<?> mt4e : mt4evaluations) {
				mt4e.setupPlans(uss.getSheet(mt4e.planName));
			}
			
			file = new MT4File(configDir, "埋め込み文.xlsx");
			config_Age.update(file);
			uss = UWorkbook.loadAsUSS(file.getUnixFile(), 0, 0, "", 0);
			descriptions = new Description(uss.getSheet("説明文"));
			
			// Each optional document is wrapped on its own, so one missing file does not stop the
			// other.
			try {
				file = new MT4File(configDir,"お知らせ.docx");
				config_Age.update(file);
				docx_notification = new DocXSDTExtractor(file.getUnixFile(), Common.processLogWriter);
				printAllSdtContent_xml(docx_notification, configDir, file.lastModified());
			} catch(IOException ex) {
				ex.printStackTrace(Common.processLogWriter);
			}
			try {
				file = new MT4File(configDir,"SDGsGoals.docx");
				config_Age.update(file);
				SDGs.docx_sdgsgoals = new DocXSDTExtractor(file.getUnixFile(), Common.processLogWriter);
				printAllSdtContent_xml(SDGs.docx_sdgsgoals, configDir, file.lastModified());
			} catch(IOException ex) {
				ex.printStackTrace(Common.processLogWriter);
			}
			
			Common.processLogWriter.println("Config Age: " + config_Age.getAge());
			
			return true;
			
		} catch(IOException ex) {
			ex.printStackTrace(Common.processLogWriter);
			return false;
		}
		
	}
	
	static Evaluation<?>[] mt4evaluations;
	
	static void make(MT4File configDir, boolean remake) {
	
		// The log file is closed when this block exits, but Common.processLogWriter keeps pointing
		// at it, so nothing should write to it after make returns.
		try(PrintWriter logWriter = new PrintWriter(MT4File.root().concatenate("処理情報").concatenate("process-log.txt").getUnixFile())) {
			
			// Set before loadConfig, because loadConfig and everything after it log through
			// Common.processLogWriter.
			Common.processLogWriter = logWriter;
			
			// A failed load of the main workbook aborts the whole run with no folders or pages
			// made.
			if(!loadConfig(configDir)) return;
			
			// Set only after the configuration has loaded.
			Common.forceRemake = remake;
			
			for(Evaluation<?> mt4e : mt4evaluations) {
				mt4e.makeFolders();
			}

			MT4File pDir;
			
			pDir = new MT4File("集積");
			if(!pDir.exists()) pDir.mkdir();
			for(Evaluation<?> mt4e : mt4evaluations) {
				mt4e.collectionFolder = new Common.CollectionFolder(pDir, mt4e.reportName, null);
				mt4e.collectionFolder.mkdir();
				// The file list is stored before any report is loaded, so the cleanup at the end
				// can compare against it.
				mt4e.collectionFolder.storeFileList();
			}

			// Each phase runs for every evaluation before the next phase starts, so a later phase
			// sees the results of the earlier one across all evaluations. Plans within one
			// evaluation run in parallel, so these plan methods must tolerate concurrent calls.
			for(Evaluation<?> mt4e : mt4evaluations) {
				mt4e.stream().parallel().forEach((plan)->plan.loadReportContent());
			}
			for(Evaluation<?> mt4e : mt4evaluations) {
				mt4e.analyzeContent();
			}
			for(Evaluation<?> mt4e : mt4evaluations) {
				mt4e.stream().parallel().forEach((plan)->plan.makeCrossReference());
			}
			for(Evaluation<?> mt4e : mt4evaluations) {
				mt4e.stream().parallel().forEach((plan)->plan.makePlanPage());
			}
			
			new MT4File("資料").mkdir();
			
			pDir = new MT4File("実施要領等");
			if(!pDir.exists()) pDir.mkdir();
			for(Evaluation<?> mt4e : mt4evaluations) new MT4File(pDir,mt4e.evaluationName).mkdir();

			pDir = new MT4File("評価結果");
			if(!pDir.exists()) pDir.mkdir();
			for(Evaluation<?> mt4e : mt4evaluations) new MT4File(pDir,mt4e.evaluationName).mkdir();
			
			new MT4File("担当別").mkdir();
			l_managers.stream().parallel().forEach((ch)->ch.makeManagerPage());
			
			new MT4File("SDGs").mkdir();
			l_SDGs.stream().parallel().forEach((sdg)->sdg.makePage());
			
			mt4indexPage.makeIndexPage();
			
			Arrays.asList(mt4evaluations).stream().parallel().forEach((mt4e)->{
				mt4e.makeReportSummary();
				mt4e.makeReportInspection();
				mt4e.makeEvidenceFileList();
			});
			
			// Runs only after every page, summary and file list has been produced.
			for(Evaluation<?> mt4e : mt4evaluations) {
				mt4e.collectionFolder.removeUnreferencedFiles();
			}
			
			// A failure here is logged and does not undo the pages already written.
			try {
				makeAccessFile(MT4File.root());
			} catch(IOException ex) {
				ex.printStackTrace(Common.processLogWriter);
			}
			
		} catch(IOException ex) {
			System.err.println(ex);
		}
	}
	
	/**
	 * With a null manager this builds the full tabbed page with its tab script. With a manager it
	 * returns only the evaluation divisions, all visible, without tabs or script.
	 */
	static Container makePlanDivisions(MT4Page mt4page, MT4Manager manager) {
		Container container = new Container();

		Container tabContainer = new Container();
		StringBuilder tablist = new StringBuilder();
		
		Container head;
		Container body;
		
		// The C1 tab is added first and is the only tab marked active. Its id is written to the
		// tab list without a leading comma, which is why every later entry starts with ", ".
		if(manager==null) {
			String divId = "C1";
			String divHead = "担当別索引";
			head = createTableHead().add(MT4Manager.tableHeadRow(mt4page));
			body = createTableBody();
			for(MT4Manager mgr : l_managers) {
				Container row = mgr.tableBodyRow(mt4page);
				if(row!=null) body.add(row);
			}
			container.add(
					new Container(CT.Division, Attr.v_id("div-"+divId))
					.add(createHeading(2,divHead),
							new Container(CT.Division,Attr.Class_contents)
							.add(
									descriptions.createDescriptionContent(divHead,"説明"),
									createTable(Attr.v_class("simple"),Attr.v_width("95%"))
									.add(head,body)
									)
							));
			tabContainer.add(
					new Text(divHead)
					.linkTo("", Attr.v_id("tab-"+divId), Attr.v_class("activePage"), Attr.v_onclick("selectTab('"+divId+"');"))
					.enclosedBy(CT.ListItem,new Style("margin-left","1em"),new Style("margin-right","1em"))
					);
			tablist.append("'"+divId+"'");
		}

		for(Evaluation<?> mt4e : mt4evaluations) {
			container.add(
					mt4e.createOverviewContent(mt4page, manager)
					.add(Attr.v_id("div-"+mt4e.divId),(manager!=null?null:Style.Display_none))
					);
			tabContainer.add(
					new Text(mt4e.evaluationName)
					.linkTo("", Attr.v_id("tab-"+mt4e.divId), Attr.v_class("inactivePage"), Attr.v_onclick("selectTab('"+mt4e.divId+"');"))
					.enclosedBy(CT.ListItem)
					);
			// Every id added to the tab list needs both a "tab-" element and a "div-" element,
			// because selectTab looks up both. For example, with C1 first and then each
			// evaluation, the script line begins "var tablist = [ 'C1', " and ends with "'metrics'
			// ]", or with "'SDGs' ]" when that section exists.
			tablist.append(", '"+mt4e.divId+"'");
		}

		if(manager==null) {
			Container metricContainer;
			Container metricContainer2;
			String divId = "metrics";
			String divHead = "評価指標 《定義，目標等》";
			metricContainer = new Container();
			metricContainer2 = new Container(CT.Division, Attr.Class_contents);
			metricContainer.add(createHeading(2,divHead));
			for(Evaluation<?> mt4e : mt4evaluations) {
				metricContainer2.add(createHeading(3,mt4e.evaluationName));
				// Here manager is always null.
				metricContainer2.add(mt4e.createKPIOverviewContent(mt4page, manager));
			}
			metricContainer.add(metricContainer2);
			container.add(
					metricContainer
					.add(Attr.v_id("div-"+divId),Style.Display_none)
					);
			tabContainer.add(
					new Text("評価指標")
					.linkTo("", Attr.v_id("tab-"+divId), Attr.v_class("inactivePage"), Attr.v_onclick("selectTab('"+divId+"');"))
					.enclosedBy(CT.ListItem,new Style("margin-left","3em"))
					);
			tablist.append(", '"+divId+"'");
			Content sdgsContent = SDGs.createSDGsContent(mt4page);
			// The SDGs tab and section are added only when there is SDGs content, so the tab list
			// never names a missing division.
			if(sdgsContent!=null) {
				Container sdgsContainer;
				divId = "SDGs";
				divHead = "SDGs（持続可能な開発目標）に関連する計画等";
				sdgsContainer = new Container();
				sdgsContainer.add(createHeading(2,divHead),
						sdgsContent.enclosedBy(CT.Division, Attr.Class_contents));
				container.add(
						sdgsContainer
						.add(Attr.v_id("div-"+divId),Style.Display_none)
						);
				tabContainer.add(
						new Text("SDGs")
						.linkTo("", Attr.v_id("tab-"+divId), Attr.v_class("inactivePage"), Attr.v_onclick("selectTab('"+divId+"');"))
						.enclosedBy(CT.ListItem)
						);
				tablist.append(", '"+divId+"'");
			}
		}
		
		// The tab list built for a manager starts with ", " but is never used.
		if(manager!=null) return container;
		else return new Container(
				HTMLPage.createJavaScript(
						"var tablist = [ "+tablist+" ];",
						"function selectTab(tab) {",
						"\tfor(i in tablist) {",
						"\t\tdocument.getElementById('tab-'+tablist[i]).className = (tablist[i]==tab ? \"activePage\" : \"inactivePage\");",
						"\t\tdocument.getElementById('div-'+tablist[i]).style.display = (tablist[i]==tab ? \"block\" : \"none\");",
						"\t}",
						"}"
						),
						tabContainer.enclosedBy(CT.UnorderedList,Attr.v_id("menu")),
						container
						);
	}
	
}
