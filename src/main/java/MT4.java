/*
 * Builds a static browsing site and companion spreadsheets for four evaluation programmes. It
 * reads settings workbooks, Word reports with tagged content controls (SDTs) and metric workbooks.
 * make drives a fixed sequence: loadConfig fills the static configuration, glossary, descriptions,
 * managers, SDGs and the four Evaluation objects with their plans; then folders are made, each
 * plan's report is loaded and parsed into an MT4Content tree, plans are cross-referenced, and
 * pages are written per plan, per manager, per SDG and for the index. Plans share state through
 * these static fields and through each other's sets, so every phase must finish for all
 * evaluations before the next starts.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.DocXSDTExtractor;
import jp.ac.tokushima_u.db.media.EdbDocUSS;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.db.media.UWorkbook;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc.CT;
import jp.ac.tokushima_u.edb.EdbDoc.Container;
import jp.ac.tokushima_u.edb.EdbDoc.Content;
import jp.ac.tokushima_u.edb.EdbDoc.Text;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbPrint;
import jp.ac.tokushima_u.edb.doc.HTML.Attr;
import jp.ac.tokushima_u.edb.doc.HTML.Style;
import jp.ac.tokushima_u.edb.doc.HTML;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import static jp.ac.tokushima_u.db.common.TextUtility.textIsValid;
import static jp.ac.tokushima_u.edb.EdbDoc.createHeading;
import static jp.ac.tokushima_u.edb.EdbDoc.createTable;
import static jp.ac.tokushima_u.edb.EdbDoc.createTableBody;
import static jp.ac.tokushima_u.edb.EdbDoc.createTableHead;

public class MT4 {

	static final boolean OnlyFolderView = true;

	static String	config_Supervisor = "@MY",
					config_NotifyAddress = "",
					config_RPA_UID = "",
					config_PageHeader = "",
					config_Title = "",
					config_iconPath = "設定/icons/tokupon_2.png";
	/**
	 * Each flag becomes true only when its setting is exactly the expected word: 可能 for 担当課の書込み,
	 * する for 閲覧サーバにコピー. Any other text sets it false; a missing row leaves the false default.
	 */
	static boolean	config_EnableWriter = false,
					config_PropagateToType73 = false;

	/**
	 * loadConfig calls update on it for every settings file it reads, then logs getAge at the end.
	 */
	static MT4Age config_Age = new MT4Age();

	/**
	 * Row labels of the metric achievement table in Plan1.makePlanPage. The array length fixes how
	 * many year rows that table gets. Each label is also the child key looked up under every
	 * metric's achievement content, so labels must match the report's wording exactly.
	 */
	static String[]	nameOfFiscalYears_ja = {"令和４年度", "令和５年度", "令和６年度", "令和７年度", "令和８年度", "令和９年度"};

	static final String	disp_CHARGER				= "担当課（室）";

	static final String Top_Name					= "総合索引";

	static final String C1_Title					= "担当別索引";
	static final String C1_Name						= "担当別";

	static final String P1_Name						= "中期計画";
	static final String P2_Name						= "活動計画";
	static final String P3_Name						= "自己評価";
	static final String CEA_Name					= "認証評価";
	/**
	 * These defaults are replaced in loadConfig by glossary words. They become "" when the
	 * glossary lacks the entry, because getWord returns "" then.
	 */
	static         String P1_ReportName				= "実施報告書";
	static         String P2_ReportName				= "活動報告書";
	static         String P3_ReportName				= "自己評価報告書";
	static         String CEA_ReportName			= "自己評価書";

	static final String GuidelineFolderName			= "実施要領等";
	static final String ResultFolderName			= "評価結果";
	static final String ProcessingInformationFolderName = "処理情報";
	static final String CollectionFolderName		= "集積";
	static final String GlobalResourceFolderName	= "資料";

	/**
	 * Set only by loadConfig from the glossary, so they are null until it has run.
	 */
	static         String P1_EvaluationName;
	static         String P2_EvaluationName;
	static         String P3_EvaluationName;
	static         String CEA_EvaluationName;

	static final String ReportFolderName			= "報告書";
	static final String ResourceFolderName_attach	= "別添資料";
	static final String ResourceFolderName_concealed = "関連資料";

	static final String Resource3FolderName_disclosure = "根拠資料";
	static final String Resource3FolderName_concealed = "根拠資料（非公表）";

	static final String Report4FolderName			= "自己評価書";
	static final String Resource4Folder1Name_disclosure = "別紙様式";
	/**
	 * Same folder name as the 自己評価 evidence folder, so both evaluations publish their evidence
	 * under one name.
	 */
	static final String Resource4Folder2Name_disclosure = Resource3FolderName_disclosure;

	static Glossary glossary;
	/**
	 * Multi-valued lookup built from the 語句定義 sheet. Each row with a valid ID appends its 語句 to
	 * that ID's list in sheet order, so one ID can hold several words. Callers pass the ID as
	 * parts joined by "/"; for example getWord("中期計画","評価名") looks up "中期計画/評価名".
	 */
	static class Glossary {
		Map<String, List<String>> m_id2word = new HashMap<>();
		Glossary(USS.USheet sheet) {
			for (USS.URow row : sheet) {
				String id = row.getValue(sheet, "ID").getText();
				String word = row.getValue(sheet, "語句").getText();
				// Rows with a blank ID are skipped. A blank 語句 is still stored; getWord turns it
				// into "" if it is the first word.
				if (TextUtility.textIsValid(id)) {
					List<String> list = m_id2word.get(id);
					if (list == null) m_id2word.put(id, list = new ArrayList<>());
					list.add(word);
				}
			}
		}
		/**
		 * Returns the first word stored for the joined ID. It returns "" when the ID is absent,
		 * has no words, or its first word is not valid text, so callers never see null.
		 */
		String getWord(String... ids) {
			List<String> list = m_id2word.get(Common.concatenate("/", ids));
			String word = "";
			if (list != null && list.size() > 0) word = list.get(0);
			return TextUtility.textIsValid(word) ? word : "";
		}
		/**
		 * Returns the stored list itself, so a caller that changes it changes the glossary;
		 * loadConfig copies or addAll's it instead. An absent ID gives a new empty list.
		 */
		List<String> getWords(String... ids) {
			List<String> list = m_id2word.get(Common.concatenate("/", ids));
			if (list != null) return list;
			return new ArrayList<>();
		}
	}

	static Description descriptions;
	/**
	 * Maps each ID of the 説明文 sheet to its description and its タイプ. A later row with the same ID
	 * replaces the earlier one in both maps.
	 */
	static class Description {
		Map<String, String> m_id2description = new HashMap<>();
		Map<String, String> m_id2type = new HashMap<>();
		Description(USS.USheet sheet) {
			for (USS.URow row : sheet) {
				String id = row.getValue(sheet, "ID").getText();
				String type = row.getValue(sheet, "タイプ").getText();
				String desc = row.getValue(sheet, "説明文").getText();
				if (TextUtility.textIsValid(id)) {
					m_id2type.put(id, type);
					m_id2description.put(id, desc);
				}
			}
		}
		/**
		 * Unknown IDs and invalid text both give "", so callers can test the result with
		 * textIsValid.
		 */
		String getDescription(String... ids) {
			String desc = m_id2description.get(Common.concatenate("/", ids));
			return TextUtility.textIsValid(desc) ? desc : "";
		}
		/**
		 * Renders a description as a 95%-wide inline single-cell table whose title shows the ID,
		 * or returns null when there is none. One line gives an indented plain cell. Several lines
		 * give paragraphs when the type is 段落, otherwise a bulleted list, and blank lines are
		 * dropped either way. Example: "A\n\nB" of type 段落 yields paragraphs A and B. Callers add
		 * the result directly, so null simply adds nothing.
		 */
		EdbDoc.Container createDescriptionContent(String... ids) {
			String description = getDescription(ids);
			if (!TextUtility.textIsValid(description)) return null;
			// String.split drops trailing empty strings, so "A\n" gives one element and takes the
			// single-line branch. That branch shows the whole original text, not descs[0].
			String[] descs = description.split("\n");
			if (descs != null && descs.length > 0) {
				if (descs.length == 1) {
					return EdbDoc.createTable(HTML.Attr.v_width("95%"), HTML.Style.Display_inline, HTML.Attr.v_title("説明文: "+Common.concatenate("/", ids)))
							.add(EdbDoc.createTableBody()
									.add(EdbDoc.createTableRow()
											.add(EdbDoc.createCell(description,
													HTML.Style.TextIndent_1em, Common.cell_description_border))));
				}
				else {
					if ("段落".equals(m_id2type.get(Common.concatenate("/", ids)))) {
						EdbDoc.Container con = new EdbDoc.Container();
						for (String desc: descs) {
							if (TextUtility.textIsValid(desc)) con.add(EdbDoc.createParagraph(desc));
						}
						// Returns null rather than an empty table when every line was blank; the
						// list branch below does the same.
						if (!con.hasContent()) return null;
						return EdbDoc.createTable(HTML.Attr.v_width("95%"), HTML.Style.Display_inline, HTML.Attr.v_title("説明文: "+Common.concatenate("/", ids)))
								.add(EdbDoc.createTableBody()
										.add(EdbDoc.createTableRow()
												.add(EdbDoc.createCell(Common.cell_description_border)
														.add(con))));
					}
					else {
						EdbDoc.Container list = EdbDoc.createListing(EdbDoc.ListingType.Unordered);
						for (String desc: descs) {
							if (TextUtility.textIsValid(desc)) list.add(EdbDoc.createListItem().add(new EdbDoc.Text(desc)));
						}
						if (!list.hasContent()) return null;
						return EdbDoc.createTable(HTML.Attr.v_width("95%"), HTML.Style.Display_inline, HTML.Attr.v_title("説明文: "+Common.concatenate("/", ids)))
								.add(EdbDoc.createTableBody()
										.add(EdbDoc.createTableRow()
												.add(EdbDoc.createCell(Common.cell_description_border)
														.add(list))));
					}
				}
			}
			return null;
		}
	}

	/**
	 * Loaded by loadConfig from お知らせ.docx. It stays null if that file fails to load, because the
	 * IOException is only logged.
	 */
	static DocXSDTExtractor docx_notification;

	/**
	 * The top page at the output root. Its folder path from the top is empty, so its page path is
	 * just page_htmlName and links from other pages go straight to it.
	 */
	static class IndexPage extends MT4Page {
		IndexPage() { super(0, "index.html"); }
		@Override String getFolderPathFromTop() { return ""; }
		@Override String getPagePathFromTop() { return getFolderPathFromTop()+page_htmlName; }
		@Override String getTitle()	{ return Top_Name; }
		/**
		 * The link text is always Top_Name, whatever page the link is placed on.
		 */
		@Override       EdbDoc.Content createLinkContent(MT4Page mt4page, EdbDoc.AttributeSpi... attrs) {
			return new EdbDoc.Container().add(new EdbDoc.Text(Top_Name).linkTo(mt4page.getPathToPage(this), attrs));
		}
		/**
		 * Builds the top page: navigation, update and browse notices wrapped in class_UPDATE and
		 * class_BROWSE divisions, and the tabbed plan divisions. Along the way it writes each
		 * evaluation's TAG抽出結果.xlsx. It reads docx_report of every plan, so make calls it only
		 * after all reports are loaded and plan pages are made.
		 */
		void makeIndexPage() {
			EdbDoc.Container container = new EdbDoc.Container();

			container.add(createNaviContent());
			
			container.add(new EdbDoc.Container(EdbDoc.CT.Division, class_UPDATE).add(createNotificationContent("登録/"+Top_Name)));
			container.add(new EdbDoc.Container(EdbDoc.CT.Division, class_BROWSE).add(createNotificationContent("閲覧/"+Top_Name)));
			// Passing no manager gives the full tab set: manager index, evaluations, metrics and,
			// if present, SDGs, together with the tab-switching script.
			container.add(makePlanDivisions(this, null));

			// write the SDT tags extracted from every report into each evaluation's collection folder
			for (Evaluation<?> mt4e: mt4evaluations) {
				// Plans without a loaded report are left out, so the workbook has one column per
				// report actually found.
				ArrayList<DocXSDTExtractor> l_documents = mt4e.stream()
					.filter(p -> p.docx_report != null)
					.map(p -> p.docx_report)
					.collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
				printAllSDTList(l_documents, mt4e.s_knownTags,
						mt4e.collectionFolder.concatenate("TAG抽出結果.xlsx"));
				// Recorded as collected only after writing; make calls removeUnreferencedFiles on
				// every collection folder after all outputs are produced.
				mt4e.collectionFolder.collected(
						new MT4File("TAG抽出結果.xlsx"));
			}

			// Written at the root without touching folder timestamps. An IOException is printed to
			// the process log and not rethrown, so the rest of make continues.
			MT4File.createFileWithoutFolderTimestampUpdate(MT4File.root().concatenate(page_htmlName), file -> {
				try (HTMLPage htmlPage = new HTMLPage(file.getUnixFile())) {
					htmlPage.begin(config_Title+" --- "+Top_Name, null);
					htmlPage.header(config_iconPath, config_PageHeader, config_Title+" --- "+Top_Name, null);
					htmlPage.print(container);
					htmlPage.footer(true);
					htmlPage.end();
				} catch (IOException e) {
					e.printStackTrace(Common.processLogWriter);
				}
			});
		}
	}
	static IndexPage mt4indexPage = new IndexPage();

	static Map<String, MT4Manager> m_name2manager = new HashMap<>();
	static List<MT4Manager> l_managers = new ArrayList<>();
	/**
	 * Reads the T73担当課 sheet. Each row whose manager name is valid is listed in sheet order and
	 * indexed by name. A repeated name stays twice in the list, but the map keeps only the last
	 * manager.
	 */
	static void loadManager(USS.USheet sheet) {
		for (USS.URow row: sheet) {
			MT4Manager manager = new MT4Manager(
					row.getValue(sheet, "担当課").getText(),
					row.getValue(sheet, "フォルダ").getText(),
					row.getValue(sheet, "T73担当課").getText());
			if (TextUtility.textIsValid(manager.myName)) {
				l_managers.add(manager);
				m_name2manager.put(manager.myName, manager);
			}
		}
	}

	static List<SDGs.SDG> l_SDGs = new ArrayList<>();
	static Map<String, SDGs.SDG> m_SDGs_id2sdg = new HashMap<>();
	/**
	 * Reads the SDGs sheet, prefixing each icon file with 設定/icons/. Rows with a valid SDG id are
	 * listed and indexed. Plan2 looks ids up as "SDG" followed by digits, so only sheet ids
	 * written in that form, such as SDG4, can be matched from reports.
	 */
	static void loadSDGs(USS.USheet sheet) {
		for (USS.URow row: sheet) {
			SDGs.SDG sdg = new SDGs.SDG(
					row.getValue(sheet, "SDG").getText(),
					row.getValue(sheet, "タイトル").getText(),
					"設定/icons/"+row.getValue(sheet, "アイコン").getText(),
					row.getValue(sheet, "UNICURL").getText(),
					row.getValue(sheet, "2030アジェンダ目標").getText(),
					row.getValue(sheet, "活動URL").getText());
			if (TextUtility.textIsValid(sdg.id)) {
				l_SDGs.add(sdg);
				m_SDGs_id2sdg.put(sdg.id, sdg);
			}
		}

	}

	/**
	 * One 中期計画 plan, one per row of its sheet, keyed by opId. analyzeContent turns its Word
	 * report's 中期計画 table and its 実施状況A, B…, 特記事項A, B… and 評価指標 fields into the content tree.
	 * loadMetricWorkbook reads its metric workbook into l_kpiInfos.
	 */
	static class Plan1 extends MT4Plan {
		static final String cn_class1 = "区分1", cn_class2 = "区分2", cn_opId = "中期計画";
		String	class1, class2, opId;
		List<RFolder> l_subFolders = new ArrayList<>();
		/**
		 * Other plans fill these during the parallel makeCrossReference phase, hence the
		 * synchronized sets. LinkedHashSet keeps first-added order and drops duplicates, so a plan
		 * cited twice is listed once.
		 */
		Set<MT4Content> s_concern_e1plans = Collections.synchronizedSet(new LinkedHashSet<>());
		Set<MT4TitledContent> s_concern_e2actions = Collections.synchronizedSet(new LinkedHashSet<>());
		// report files first, then metric files, then all the others
		List<String> reportSort(Collection<String> l_srcs) {
			List<String> l_dsts = new ArrayList<>();
			for (String fn: l_srcs) if (new MT4File(fn).match(parent_mt4e.nameForm_reportFile)) l_dsts.add(fn);
			for (String fn: l_srcs) if (l_dsts.contains(fn)) continue;
					else if (new MT4File(fn).match(parent_mt4e.nameForm_metricFile)) l_dsts.add(fn);
			for (String fn: l_srcs) if (l_dsts.contains(fn)) continue; else l_dsts.add(fn);
			return l_dsts;
		}
		Plan1(USS.URow row, USS.USheet sheet) {
			// mt4evaluation1 must already exist, because the constructor registers itself there.
			// loadConfig creates the evaluations before calling setupPlans.
			super(mt4evaluation1);

			class1							= row.getValue(sheet, cn_class1).getText();
			class2							= row.getValue(sheet, cn_class2).getText();
			opId							= row.getValue(sheet, cn_opId).getText();
					configManager(			  row.getValue(sheet, "担当課").getText());
			contact							= row.getValue(sheet, "担当（送付先）").getText();

			// The report folder takes docx and xlsx and is ordered by reportSort. The two evidence
			// folders take common office files and PDF without sorting. reportFolder and
			// evidenceFolder are also kept in fields that loading, page building and the evidence
			// list read directly.
			l_subFolders.add(reportFolder	= new RFolder(this, ReportFolderName, true, true, new HashSet<>(Arrays.asList(new String[]{"docx", "xlsx"})), this::reportSort, false));
			l_subFolders.add(evidenceFolder	= new RFolder(this, ResourceFolderName_attach, true, true, new HashSet<>(Arrays.asList(new String[]{"doc", "docx", "xls", "xlsx", "pdf"})), null, false));
			l_subFolders.add(				  new RFolder(this, ResourceFolderName_concealed, true, false, new HashSet<>(Arrays.asList(new String[]{"doc", "docx", "xls", "xlsx", "pdf"})), null, false));

			// Registered before isValid is checked, so a row with a blank 区分1 is still reachable
			// by id for cross-references even though setupPlans does not list it. A repeated opId
			// replaces the earlier plan.
			mt4evaluation1.m_id2plan.put(opId, this);
		}
		/**
		 * A plan counts only when its 区分1 cell has text; rows without it are dropped by
		 * Evaluation.setupPlans.
		 */
		@Override public boolean		isValid()				{ return TextUtility.textIsValid(class1); }
		@Override public String			divId()					{ return parent_mt4e.planName+"-"+opId; }
		@Override public String			getFolderName()			{ return opId; }
		@Override public List<RFolder>	getSubFolders()			{ return l_subFolders; }
		@Override       String			getTitle()				{ return parent_mt4e.planName+"【"+opId+"】"; }
		@Override       EdbDoc.Content	createLinkContent(MT4Page mt4page, EdbDoc.AttributeSpi... attrs) {
			return new EdbDoc.Container(new EdbDoc.Text(parent_mt4e.planName+"【"), new EdbDoc.Text(opId).linkTo(mt4page.getPathToPage(this), attrs), new EdbDoc.Text("】"));
		}
		/**
		 * Shows the first 中期計画 child as a quick-view table. It returns null when no report was
		 * loaded or the tree has no such child.
		 */
		@Override public EdbDoc.Content	createQuickViewContent() {
			if (docx_report != null) {
				for (MT4Content mt4con: mt4contentTop.children(cn_opId))
					return mt4con.createQuickViewTable();
			}
			return null;
		}

    /**
     * Filled by loadMetricWorkbook and appended across every matching workbook. The first KPIInfo
     * carries the spanning plan cell.
     */
    ArrayList<KPIInfo> l_kpiInfos = new ArrayList<>();

    /**
     * Builds three blocks from the content tree: the plan table, the yearly implementation table
     * and the metric achievement table. It then adds the related-plans list and the metric
     * definition table and writes the page. It reads s_concern_e1plans and s_concern_e2actions,
     * which other plans fill, so make runs it only after makeCrossReference has finished for every
     * plan.
     */
    @Override
    public void makePlanPage()
    {
      EdbDoc.Container  reportPlanContent = new EdbDoc.Container();
      EdbDoc.Container  reportAchievementContent = new EdbDoc.Container();
      EdbDoc.Container  reportMetricsContent = new EdbDoc.Container();

      if (docx_report != null) {
        //  中期計画
        {
          EdbDoc.Container  body = EdbDoc.createTableBody();
          // Each section name may hold several children; every child becomes its own row with the
          // caption, the content at 50% and the reference cell at 45%.
          for (String name: new String[]{
            "中期目標", "中期計画", "評価指標", "実施主体", "実施計画",
          }) {
            for (MT4Content mt4con: mt4contentTop.children(name)) {
              EdbDoc.Container  row = EdbDoc.createTableRow();
              row.add(EdbDoc.createCell(mt4con.getCaptionAsText()
                ,EdbDoc.CellType.Header, Common.cell_border, EdbDoc.TextSize.p95));

              //  CONTENT
              {
                EdbDoc.Container  cell = mt4con.xcontent.getEdbDocContent(DocXSDTExtractor.Convert.ToHTML, DocXSDTExtractor.Opt_Eliminate_EmptyParagraph);
                cell.add(Common.cell_border, new HTML.Style("padding","4pt"), EdbDoc.TextAlign.Top, HTML.Style.v_width("50%"));
                row.add(cell);
                row.add(mt4con.createReferenceCell(this)
                  .add(new HTML.Style("padding","4pt"), EdbDoc.TextAlign.Top, HTML.Style.v_width("45%"), new HTML.Style("padding-left", "2em")));
              }
              body.add(row);
            }
          }
          reportPlanContent.add(EdbDoc.createTable(HTML.Attr.Width_p100).add(body));
        }

        //  実施計画
        {
          int acts = mt4contentTop.children("実施計画").size();
          // Each action column gets 96/acts percent by integer division. For example, 3 actions
          // give 32% each, leaving the 4% header column.
          if (acts == 0) acts = 1;    //  avoid / by 0
          EdbDoc.Container  table = EdbDoc.createTable(HTML.Attr.Width_p100);
          EdbDoc.Container  body = EdbDoc.createTableBody();
          EdbDoc.Container  row1 = EdbDoc.createTableRow();
          EdbDoc.Container  row2 = EdbDoc.createTableRow();

          row1.add(EdbDoc.createCell(2,1,"実施計画",EdbDoc.CellType.Header, Common.cell_border, HTML.Attr.v_width("4%"), EdbDoc.TextSize.p95));
          for (MT4Content mt4con: mt4contentTop.children("実施計画")) {
            row1.add(EdbDoc.createCell(TextUtility.textToOneWord(mt4con.getCaptionAsText())
              ,EdbDoc.CellType.Header, Common.cell_border, HTML.Attr.v_width((96/acts)+"%"), EdbDoc.TextSize.p95));

            {
              EdbDoc.Container  cell = mt4con.getContentAsCell(DocXSDTExtractor.Convert.ToHTML, DocXSDTExtractor.Opt_Eliminate_EmptyParagraph, DocXSDTExtractor.Opt_Omit_BGCWhite);
              cell.add(Common.cell_border, new HTML.Style("padding","4pt"), EdbDoc.TextAlign.Top, EdbDoc.TextSize.p90).bgc("#e8e8e8");
              row2.add(cell);
            }
          }
          body.add(row1,row2);

          // The i-th 実施状況 table belongs to the i-th action by position. An action without one gets
          // an empty bordered cell, so the columns stay aligned.
          List<MT4Content>  list0 = mt4contentTop.children("実施状況");
          {
            EdbDoc.Container  row = EdbDoc.createTableRow();
            row.add(EdbDoc.createCell("実施状況\n" + parent_mt4e.fiscalYearOfInterest
              , EdbDoc.CellType.Header, Common.cell_border, HTML.Attr.v_width("4%"), EdbDoc.TextSize.p95));
            for (int i=0; i<acts; ++i) {
              EdbDoc.Container  cell = EdbDoc.createCell(Common.cell_border, EdbDoc.TextAlign.Top);
              if (i < list0.size()) {
                // Only the first child named by the fiscal year of interest is shown; the break
                // stops after it.
                for (MT4Content mt4con: list0.get(i).children(parent_mt4e.fiscalYearOfInterest)) {
                  cell = mt4con.getResultContentCell(DocXSDTExtractor.Convert.ToHTML, parent_mt4e.s_ignoreResultSentences
                    , evidenceFolder.name + "：", getPathToTop(), true)
                    .add(Common.cell_border, new HTML.Style("padding","4pt"), EdbDoc.TextAlign.Top);
                  break;
                }
              }
              row.add(cell);
            }
            body.add(row);
          }

          // Both 特記事項 rows read the same list; they differ only in the child name they pick, 特記事項１
          // or 特記事項２.
          List<MT4Content>  list01 = mt4contentTop.children("特記事項");
          {
            EdbDoc.Container  row = EdbDoc.createTableRow();
            row.add(EdbDoc.createCell("特記事項１\n（特色）"
              , EdbDoc.CellType.Header, Common.cell_border, HTML.Attr.v_width("4%"), EdbDoc.TextSize.p95));
            for (int i=0; i<acts; ++i) {
              EdbDoc.Container  cell = EdbDoc.createCell(Common.cell_border, EdbDoc.TextAlign.Top);
              if (i < list01.size()) {
                for (MT4Content mt4con: list01.get(i).children("特記事項１")) {
                  cell = mt4con.getResultContentCell(DocXSDTExtractor.Convert.ToHTML, parent_mt4e.s_ignoreResultSentences
                    , evidenceFolder.name + "：", getPathToTop(), true)
                    .add(Common.cell_border, new HTML.Style("padding","4pt"), EdbDoc.TextAlign.Top);
                  break;
                }
              }
              row.add(cell);
            }
            body.add(row);
          }

          List<MT4Content>  list02 = mt4contentTop.children("特記事項");
          {
            EdbDoc.Container  row = EdbDoc.createTableRow();
            row.add(EdbDoc.createCell("特記事項２\n（実績）"
              , EdbDoc.CellType.Header, Common.cell_border, HTML.Attr.v_width("4%"), EdbDoc.TextSize.p95));
            for (int i=0; i<acts; ++i) {
              EdbDoc.Container  cell = EdbDoc.createCell(Common.cell_border, EdbDoc.TextAlign.Top);
              if (i < list02.size()) {
                for (MT4Content mt4con: list02.get(i).children("特記事項２")) {
                  cell = mt4con.getResultContentCell(DocXSDTExtractor.Convert.ToHTML, parent_mt4e.s_ignoreResultSentences
                    , evidenceFolder.name + "：", getPathToTop(), true)
                    .add(Common.cell_border, new HTML.Style("padding","4pt"), EdbDoc.TextAlign.Top);
                  break;
                }
              }
              row.add(cell);
            }
            body.add(row);
          }
          reportAchievementContent.add(table.add(body));
        }

        //  評価指標
        {
          int metrics = mt4contentTop.children("評価指標").size();
          if (metrics == 0) metrics = 1;    //  avoid / by 0
          EdbDoc.Container  table = EdbDoc.createTable(HTML.Attr.Width_p100);
          EdbDoc.Container  body = EdbDoc.createTableBody();
          // The first 評価指標の達成状況 table holds one child per metric id, and each of those holds a
          // child per fiscal-year label.
          List<MT4Content>  list0 = mt4contentTop.children("評価指標の達成状況");
          MT4Content  mcontent = (list0.size() > 0) ? list0.get(0) : null;

          EdbDoc.Container  row1 = EdbDoc.createTableRow();
          EdbDoc.Container  row2 = EdbDoc.createTableRow();
          // One row per fiscal-year label, each starting with its label as a header cell; metric
          // cells are appended column by column below.
          EdbDoc.Container  rows[] = new EdbDoc.Container[nameOfFiscalYears_ja.length];
          for (int y=0; y<rows.length; ++y) {
            rows[y] = EdbDoc.createTableRow();
            rows[y].add(EdbDoc.createCell(nameOfFiscalYears_ja[y]
                ,EdbDoc.CellType.Header, Common.cell_border, HTML.Attr.v_width("4%"), EdbDoc.TextSize.p95));
          }
          row1.add(EdbDoc.createCell(2,1,"評価指標",EdbDoc.CellType.Header, Common.cell_border, HTML.Attr.v_width("4%"), EdbDoc.TextSize.p95));

          for (MT4Content mt4con: mt4contentTop.children("評価指標")) {
            String mname = mt4con.getCaptionAsText().toString();
            // Without an achievement table the year rows keep only their header cells.
            if (mcontent != null) {
              String id = mname;
              // The metric id is the text between 【 and 】 of the caption. Example: the caption
              // "評価指標【1-1】" gives "1-1". A caption without 【 keeps the whole text up to any 】.
              int idx0 = id.indexOf("【");
              if ((idx0 >= 0) && (idx0 < id.length()))  id = id.substring(idx0+"【".length());
              idx0 = id.indexOf("】");
              if (idx0 >= 0)  id = id.substring(0, idx0);

              boolean found = false;
              for (MT4Content co: mcontent.children(id)) {
                CharSequence  cs = co.getCaptionAsText();
                if (TextUtility.textIsValid(cs)) {
                  // The achievement row's caption extends the column header. Text after the id is
                  // appended; otherwise the whole caption follows a full-width slash. Example: id
                  // "1-1" with caption "1-1 件数" appends " 件数".
                  if (cs.toString().startsWith(id))
                    mname += cs.toString().substring(id.length());
                  else mname += "／" + cs;
                }
                for (int y=0; y<nameOfFiscalYears_ja.length; ++y) {
                  EdbDoc.Container  cell = EdbDoc.createCell(Common.cell_border, EdbDoc.TextAlign.Top);
                  for (MT4Content ycon: co.children(nameOfFiscalYears_ja[y])) {
                    cell = ycon.getResultContentCell(DocXSDTExtractor.Convert.ToHTML, parent_mt4e.s_ignoreResultSentences
                      , evidenceFolder.name + "：", getPathToTop(), true)
                      .add(Common.cell_border, new HTML.Style("padding","4pt"), EdbDoc.TextAlign.Top);
                    break;
                  }
                  rows[y].add(cell);
                }
                // Only the first achievement row matching the id is used.
                found = true;
                break;
              }
              // A metric with no achievement row gets a grey empty cell in every year row, keeping
              // the columns aligned.
              if (!found) {
                for (int y=0; y<nameOfFiscalYears_ja.length; ++y)
                  rows[y].add(EdbDoc.createCell(Common.cell_border, EdbDoc.TextAlign.Top).bgc("#e8e8e8"));
              }
            }

            // Metric columns share 96% by integer division in the same way as the action columns.
            row1.add(EdbDoc.createCell(TextUtility.textToOneWord(mname)
              ,EdbDoc.CellType.Header, Common.cell_border, HTML.Attr.v_width((96/metrics)+"%"), EdbDoc.TextSize.p95));
 
            //  CONTENT
            {
              EdbDoc.Container  cell = mt4con.getContentAsCell(DocXSDTExtractor.Convert.ToHTML, DocXSDTExtractor.Opt_Eliminate_EmptyParagraph, DocXSDTExtractor.Opt_Omit_BGCWhite);
              cell.add(Common.cell_border, new HTML.Style("padding","4pt"), EdbDoc.TextAlign.Top, EdbDoc.TextSize.p90).bgc("#e8e8e8");
              row2.add(cell);
            }
          }
          body.add(row1,row2);
          body.add(rows);
          reportMetricsContent.add(table.add(body));
        }

        // Lists plans linked by cross-referencing: 中期計画 contents this plan cited or was cited by,
        // then 活動計画 items citing it. Each entry gets a link with a quick-view popup and its quoted
        // title when one exists.
        EdbDoc.Container  list = EdbDoc.createListing(EdbDoc.ListingType.Unordered);
        for (MT4Content act: s_concern_e1plans) {
          EdbDoc.Container  con = act.getContentTitle(DocXSDTExtractor.Convert.ToHTML);
          list.add(EdbDoc.createListItem()
            .add(new EdbDoc.Text(mt4evaluation1.evaluationName + "："), HTMLPage.attachPopup(act.mt4plan.createLinkContent(this, HTML.Attr.Target_blank), act.mt4plan.createQuickViewContent())
              ,(con != null) && con.hasContent() ? new EdbDoc.Container(new EdbDoc.Text("「"), con, new EdbDoc.Text("」")) : null));
        }
        for (MT4TitledContent act: s_concern_e2actions) {
          EdbDoc.Container  con = act.getContentTitle(DocXSDTExtractor.Convert.ToHTML);
          list.add(EdbDoc.createListItem()
            .add(new EdbDoc.Text(mt4evaluation2.evaluationName + "："), HTMLPage.attachPopup(act.mt4plan.createLinkContent(this, HTML.Attr.Target_blank), act.mt4plan.createQuickViewContent())
              ,(con != null) && con.hasContent() ? new EdbDoc.Container(new EdbDoc.Text("「"), con, new EdbDoc.Text("」")) : null));
        }
        if (list.hasContent())
          reportPlanContent.add(EdbDoc.createHeading(4,"《関連する計画等》"), list);

        //  評価指標の定義，目標等
        if (l_kpiInfos.size() > 0) {
          EdbDoc.Container  head = createMetricHead(this);
          EdbDoc.Container  body = EdbDoc.createTableBody();
          int planRows = l_kpiInfos.size();
          for (KPIInfo ki: l_kpiInfos) {
            body.add(ki.createMetricRow(this, planRows));
            planRows = 0;
          }

          reportPlanContent.add(EdbDoc.createHeading(4,"《評価指標の定義，目標等》")
            ,EdbDoc.createTable(HTML.Attr.Width_p100, EdbDoc.TextSize.p95).add(head, body));
        }
      }

      EdbDoc.Container  container = new EdbDoc.Container();

      container.add(createNaviContent());
      container.add(createNotificationContent(parent_mt4e.evaluationName));

      container.add(EdbDoc.createHeading(2,"中期目標，中期計画，評価指標，実施計画等")
        , new EdbDoc.Container( new EdbDoc.Text(class1), EdbDoc.Text.NewLine, EdbDoc.repeat(2, new EdbDoc.Text("　")), new EdbDoc.Text(class2), EdbDoc.Text.NewLine, reportPlanContent)
        .enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents).fgc("black")
      );

      //  フォルダへのリンクと説明文
      container.add(new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents)
        .add(EdbDoc.createListing(EdbDoc.ListingType.Definition)
          .add(EdbDoc.createDefinitionTerm(EdbDoc.TextWeight.Bold,EdbDoc.TextSize.p120)
              .add(
                createLinkToFolder("実施要領等", getPathToTop() + "実施要領等" + "/" + parent_mt4e.evaluationName).add(HTML.Attr.Target_blank)
                ,EdbDoc.repeat(4,HTML.RawText.NBSpace)
                ,createLinkToFolder(parent_mt4e.resultName, getPathToTop() + "評価結果" + "/" + parent_mt4e.evaluationName).add(HTML.Attr.Target_blank)
              )
          )
          ,descriptions.createDescriptionContent(parent_mt4e.planName, "説明")
        )
      );

      // Stays null here, so nothing is added beside the expander button of the achievement
      // heading.
      EdbDoc.Container  alerts = null;

      // Each expandable block needs its own element id for the expander button. Both blocks start
      // hidden and are opened by the button.
      String  divId = getUniqueElementId("div");
      container.add(EdbDoc.createHeading(2,"実施状況及び特記事項　（" + parent_mt4e.fiscalYearOfInterest + "）")
            .add(EdbDoc.createBlock(EdbDoc.TextSize.p90)
              .add(HTMLPage.createExpanderButton(divId, "block", false)),
              alerts)
        , reportAchievementContent.enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents, HTML.Attr.v_id(divId), HTML.Style.Display_none).fgc("black")
      );

      divId = getUniqueElementId("div");
      container.add(EdbDoc.createHeading(2,"評価指標の達成状況")
            .add(EdbDoc.createBlock(EdbDoc.TextSize.p90)
              .add(HTMLPage.createExpanderButton(divId, "block", false))
        )
        , reportMetricsContent.enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents, HTML.Attr.v_id(divId), HTML.Style.Display_none).fgc("black")
      );

      container.add(EdbDoc.createHeading(2,"報告書，資料等 登録フォルダ")
                .add(HTML.RawText.NBSpace,HTML.RawText.NBSpace,createButton_OpenFolderTreeWindow("フォルダ階層表示"))
        ,new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents).add(
          createFolderListingContent()
          ,EdbDoc.Text.NewLine
          ,createWebFolderInformation()
        )
      );

      // Written in the plan's own folder, so the icon and links are prefixed with getPathToTop.
      MT4File.createFileWithoutFolderTimestampUpdate(new MT4File(getDir(), page_htmlName), file -> {
        try (HTMLPage htmlPage = new HTMLPage(file.getUnixFile())) {
          htmlPage.begin(parent_mt4e.evaluationName+" : "+parent_mt4e.planName+"【"+opId+"】", null);
          htmlPage.header(getPathToTop() + config_iconPath, config_PageHeader, parent_mt4e.evaluationName+"："+parent_mt4e.planName+"【"+opId+"】", createManagerListContent());
          htmlPage.print(container);
          htmlPage.footer(true);
          htmlPage.end();
        } catch (IOException ex) {
          ex.printStackTrace(Common.processLogWriter);
        }
      });
    }

    /**
     * Header for the overview table. The blank third heading sits over the goal-digit column that
     * tableBodyRow fills, so these six headings must stay in step with its six cells.
     */
    static EdbDoc.Container tableHeadRow(MT4Page mt4page)
    {
      EdbDoc.Container  row = EdbDoc.createTableRow();
      EdbDoc.Container  template_cell = EdbDoc.createCell(EdbDoc.TextAlign.Center).bgc("white");
      for (String cn: new String[]{
           "区分1", "区分2", "", "中期計画", "担当課（室）", "担当（送付先）"
        })
        row.add(template_cell.duplicate().add(new EdbDoc.Text(cn)));
      return row;
    }

		/**
		 * Each manager name links to its manager page when one is known; otherwise it shows as
		 * plain text. Names are separated by line breaks.
		 */
		@Override EdbDoc.Container tableBodyRow(MT4Page mt4page) {
			EdbDoc.Container row=EdbDoc.createTableRow();
			row.add(EdbDoc.createCell(class1,Common.cell_border));
			row.add(EdbDoc.createCell(class2,Common.cell_border));
			row.add(EdbDoc.createCell(getGoalCircDigit(),Common.cell_border,EdbDoc.TextAlign.MiddleCenter));

			EdbDoc.Container cell=EdbDoc.createCell(EdbDoc.TextWeight.Bold,EdbDoc.CellAlign.MiddleCenter,Common.cell_border);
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
				if(manager!=null) text=manager.createLinkContent(mt4page);
				if(cell1.hasContent()) cell1.add(EdbDoc.Text.NewLine);
				cell1.add(text);
			}
			row.add(cell1);

			row.add(EdbDoc.createCell(contact,Common.cell_border));
			return row;
		}

		/**
		 * One data row of the metric workbook, kept as one EMCell per column, with blank cells for
		 * columns never written.
		 */
		class KPIInfo {
			List<MT4Metric.EMCell> l_cells=new ArrayList<MT4Metric.EMCell>();

			KPIInfo(XSSFWorkbook workbook,Row row,PrintWriter log) {
				// Cells never written in the file come as blank cells, so list positions follow
				// the columns.
				for(int c=0;c<row.getLastCellNum();c++) {
					Cell cell=row.getCell(c,Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
					// The cast needs an XSSF row, which loadMetricWorkbook always supplies because
					// it opens the file as an XSSFWorkbook.
					MT4Metric.EMCell emc=new MT4Metric.EMCell(workbook,(XSSFCell)cell);
					log.print(emc.print());
					l_cells.add(emc);
				}
			}

			/**
			 * Emits the plan cell (first row only) and sheet columns 5, 6, 7 and 9 to 13.
			 * loadMetricWorkbook keeps only rows with at least 31 cells, so these indexes exist.
			 * Column 6's value picks a background colour from the glossary entry 背景色/評価指標/<value>.
			 * Any non-blank column 7 takes the 意欲的 colour; otherwise no colour is set.
			 */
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
				String bgc=MT4.glossary.getWord("背景色","評価指標",ecell.stringValue);
				row.add(l_cells.get(6).createHTMLCell(EdbDoc.TextAlign.MiddleCenter).bgc(TextUtility.textIsValid(bgc)?bgc:null));

				ecell=l_cells.get(7);
				String text=TextUtility.textToOneLine(ecell.stringValue);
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

		/**
		 * Two header rows that match createMetricRow's nine cells. Four headings span both rows;
		 * 第３期実績 spans two columns and 第４期目標 three, and their sub-headings go into row2. The
		 * mapping is 5→評価指標, 6→指標区分, 7→意欲的, 9–10→累計 and 平均/年, 11–13→区分, 4年目 and 最終.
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

		/**
		 * Rows for the index's metrics tab, using the same spanning scheme as makePlanPage's
		 * definition table.
		 */
		@Override EdbDoc.Container tableMetricBodyRows(MT4Page mt4page) {
			EdbDoc.Container rows=new EdbDoc.Container();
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
			// Returns true once a sheet has been scanned. It returns false if the file is missing
			// or unreadable or has no sheet. A row qualifies when it reaches at least column 30
			// and column 5 holds text starting with 【.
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
							// getLastCellNum is one past the last cell index, so 31 means column
							// 30 exists.
							if(cells<31) continue;
							Cell cell=row.getCell(5);
							if(cell==null) continue;
							if(cell.getCellType()==CellType.STRING) {
								String s=cell.getStringCellValue();
								if(TextUtility.textIsValid(s) && s.startsWith("【")) {
									l_kpiInfos.add(new KPIInfo(workbook,row,pwr));
								}
							}
						}
						return true;
					}
				}
			} catch(IOException ex) {
				pwr.println(ex);
			}
			return false;
		}

		/**
		 * Loads every non-empty xlsx in the report folder that matches the metric name form,
		 * appending its rows. Each file's log is buffered and written to the process log as one
		 * block, even when loading throws.
		 */
		private void loadMetricContent(MT4File.NameForm nf) {
			for(String name:Common.getFileList(reportFolder.getDir(),null,new HashSet<String>(Arrays.asList("xlsx")),false)) {
				if(!(new MT4File(name)).match(nf)) continue;
				if((new MT4File(reportFolder.getDir(),name)).length()<=0) continue;
				StringWriter log=new StringWriter();
				boolean st=false;
				try (PrintWriter pwr=new PrintWriter(log)) {
					pwr.println("========== loadMetricContent: "+name+" ==========");
					st=loadMetricWorkbook(new MT4File(reportFolder.getDir(),name),pwr);
					pwr.println("\n========== loadMetricContent: "+name+" ==========\n");
				} finally {
					Common.processLogWriter.println(log.getBuffer());
				}
				// Only workbooks that loaded are passed to the collection folder; forceRemake is
				// forwarded to it.
				if(st) parent_mt4e.collectionFolder.collectFile(new MT4File(reportFolder.getDir(),name),Common.forceRemake);
			}
		}

		/**
		 * Loads the Word report under the tag 中期計画 first, then the metric workbooks.
		 */
		@Override public void loadReportContent() {
			loadReportContent0(parent_mt4e.nameForm_reportFile,parent_mt4e.nameForm_reportFile_linked,"中期計画");
			loadMetricContent(parent_mt4e.nameForm_metricFile);
		}

		/**
		 * The cells of one Word table row. The accessors return "" or null for a column past the
		 * row's end instead of failing.
		 */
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
			/**
			 * Gives the first paragraph of the column's first child without text weight, for use
			 * as a short title.
			 */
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

		/**
		 * Parses the first table inside an SDT into rows. When mt4content is set before parse,
		 * each row is also hung under it as a child. Rows with fewer than two cells are skipped.
		 */
		class TableContent implements Iterable<Plan1.TableRowContent> {
			@Override public Iterator<TableRowContent> iterator() {
				return l_rows.iterator();
			}
			String tag;
			List<TableRowContent> l_rows=new ArrayList<TableRowContent>();
			Map<String,TableRowContent> m_name2row=Collections.synchronizedMap(new HashMap<String,TableRowContent>());
			MT4Content mt4content;
			void parse(MT4Plan plan,DocXSDTExtractor.SDT sdt) {
				this.tag=sdt.getTag();
				for(DocXSDTExtractor.XTable xtable:sdt.getContent().collectContents(DocXSDTExtractor.XTable.class)) {
					DocXSDTExtractor.XCell xcell0=null;
					TableRowContent trc0=null;
					// vcont counts the rows still covered by the current first-column cell's row
					// span. A row that starts a span becomes a new entry; later rows inside the
					// span become children of that entry, named by their first cell. Example: a
					// first cell spanning 3 rows makes row 1 the entry and rows 2 and 3 its
					// children.
					int vcont=0;
					for(DocXSDTExtractor.XRow xrow:xtable.collectContents(DocXSDTExtractor.XRow.class)) {
						TableRowContent trc=new TableRowContent(xrow);
						// A skipped row does not decrement vcont, so short rows do not use up a
						// span.
						if(trc.l_xcells.size()<2) continue;
						DocXSDTExtractor.XCell xc0=trc.l_xcells.get(0);
						if(vcont<=0) {
							// A span of 1 or less makes the next row start a new entry again.
							vcont=xc0.getRowSpan();
							xcell0=xc0;
							trc0=trc;
							l_rows.add(trc);
							String name=xcell0.getTextContent().toString();
							trc.mt4content=new MT4Content(plan,name,docx_report,xcell0,trc.l_xcells.get(1));
							if(mt4content!=null) {
								// The child key is the first line of the cell text passed through
								// textToOneWord. For example, a cell "令和４年度\n（注）" is keyed by its
								// first line.
								int idx=name.indexOf("\n");
								if(idx>0) name=name.substring(0,idx);
								name=TextUtility.textToOneWord(name);
								mt4content.addChild(name,trc.mt4content);
							}
							// A starting row with three or more cells also carries its own first
							// sub-item in cells 1 and 2.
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
				// Indexes rows by their first-cell text; a repeated name keeps the last row.
				for(TableRowContent row:l_rows) {
					CharSequence cs0=row.collectCellText(0);
					if(!TextUtility.textIsValid(cs0)) continue;
					String name=cs0.toString();
					m_name2row.put(name,row);
				}
			}
		}

		/**
		 * Builds the content tree from the report's fields. Rows of the first 中期計画 table are
		 * sorted by their first-cell label into 中期目標, 中期計画, 評価指標, 実施主体 and 実施計画 children, and
		 * unknown labels are logged. 評価指標 and 実施計画 rows are also stored under their full one-word
		 * label, such as 実施計画【1-1】, which other plans' makeCrossReference looks up.
		 */
		@Override void analyzeContent() {
			if(docx_report==null) return;
			TableContent table_mt4plan=new TableContent();
			for(DocXSDTExtractor.SDT sdt:docx_report.getSDTs("中期計画")) {
				table_mt4plan.parse(this,sdt);
				// Walks every row parsed so far; the break below ensures only one SDT is ever
				// parsed.
				for(TableRowContent row:table_mt4plan) {
					if(row.l_xcells.size()<2) continue;
					CharSequence cs0=row.collectCellText(0);
					if(!TextUtility.textIsValid(cs0)) continue;
					String iname=cs0.toString();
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
						mt4contentTop.addChild(TextUtility.textToOneWord(iname),mt4con);
						continue;
					}
					// 実施主体 must match exactly, while the other labels match by prefix, so suffixed
					// labels such as 評価指標【1-1】 are accepted.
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
					Common.processLogWriter.println((new File(docx_report.baseName)).getName()+" : "+sdt.getTag()+" : Unknown : "+cs0+" : "+row.collectCellText(1));
				}
				break; // only the first SDT is used
			}

			// Reads one 実施状況 and one 特記事項 field per action, with the suffixes A, B, C… in action
			// order. For example, a plan with three actions reads 実施状況A to 実施状況C. A missing field
			// leaves its array slot null and adds no child.
			int acts=mt4contentTop.children("実施計画").size();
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

			// The finished tree is dumped to the process log as one block.
			StringWriter sw=new StringWriter();
			try (PrintWriter pr=new PrintWriter(sw)) {
				mt4contentTop.dumpTree("(TOP)",pr);
			}
			Common.processLogWriter.print(sw.getBuffer());
		}

        /**
         * Scans each line of the 中期計画, 実施計画 and 評価指標 texts for re-listing markers naming another
         * plan, and links both ways. Each plan's 中期計画 contents join the other's s_concern_e1plans,
         * and this content refers to the target's matching section. make runs this in parallel
         * across plans, which is why the target sets are synchronized.
         */
        @Override
        void makeCrossReference() {
            // reference ids keep only alphanumerics and '-', everything else becomes a blank
            for (MT4Content mt4con : mt4contentTop.children("中期計画")) {
                List<String> l_texts = Common.splitLines(mt4con.getContentAsText());
                for (String t : l_texts) {
                    // The id is the text between 〔再掲【 and 】〕 after the character mapping, and it
                    // is looked up directly as an opId.
                    String id = mt4con.extractReferenceId(t, "〔再掲【", "】〕", ch -> (!TextUtility.textIsAlNum(ch) && ch != '-') ? ' ' : ch);
                    if (TextUtility.textIsValid(id)) {
                        Plan1 plan1 = mt4evaluation1.m_id2plan.get(id);
                        if (plan1 != null) {
                            for (MT4Content con : this.mt4contentTop.children("中期計画")) {
                                plan1.s_concern_e1plans.add(con);
                            }
                            for (MT4Content con : plan1.mt4contentTop.children("中期計画")) {
                                s_concern_e1plans.add(con);
                            }
                        } else {
                            Common.processLogWriter.println("Plan1.analyzeContent: " + new File(docx_report.baseName).getName() + " : " + id + " : Unknown : " + id);
                        }
                        // The 中期計画 marker refers to all of the target's 中期計画 sections.
                        if (plan1 != null) {
                            for (MT4Content con : plan1.mt4contentTop.children("中期計画")) {
                                mt4con.refer(con);
                            }
                        }
                    }
                }
            }

            for (MT4Content mt4con : mt4contentTop.children("実施計画")) {
                List<String> l_texts = Common.splitLines(mt4con.getContentAsText());
                for (String t : l_texts) {
                    String id = mt4con.extractReferenceId(t, "(実施計画【", "】再掲)", ch -> (!TextUtility.textIsAlNum(ch) && ch != '-') ? ' ' : ch);
                    if (TextUtility.textIsValid(id)) {
                        String id2 = id;
                        // The id names an action, so the part before the last '-' is the plan id.
                        // For example, 1-2-3 resolves to plan 1-2 and to its child 実施計画【1-2-3】.
                        int idx = id2.lastIndexOf("-");
                        if (idx >= 0) {
                            id2 = id2.substring(0, idx);
                        }
                        Plan1 plan1 = mt4evaluation1.m_id2plan.get(id2);
                        if (plan1 != null) {
                            for (MT4Content con : this.mt4contentTop.children("中期計画")) {
                                plan1.s_concern_e1plans.add(con);
                            }
                            for (MT4Content con : plan1.mt4contentTop.children("中期計画")) {
                                s_concern_e1plans.add(con);
                            }
                        } else {
                            Common.processLogWriter.println("Plan1.analyzeContent: " + new File(docx_report.baseName).getName() + " : " + id2 + " : Unknown : " + id);
                        }
                        if (plan1 != null) {
                            String key = "実施計画" + "【" + id + "】";
                            for (MT4Content con : plan1.mt4contentTop.children(key)) {
                                mt4con.refer(con);
                            }
                        }
                    }
                }
            }

            for (MT4Content mt4con : mt4contentTop.children("評価指標")) {
                List<String> l_texts = Common.splitLines(mt4con.getContentAsText());
                for (String t : l_texts) {
                    // Metric markers use the same id rule: for example, ※再掲【1-2-1】 resolves to
                    // plan 1-2 and its child 評価指標【1-2-1】.
                    String id = mt4con.extractReferenceId(t, "※再掲【", "】", ch -> (!TextUtility.textIsAlNum(ch) && ch != '-') ? ' ' : ch);
                    if (TextUtility.textIsValid(id)) {
                        String id2 = id;
                        int idx = id2.lastIndexOf("-");
                        if (idx >= 0) {
                            id2 = id2.substring(0, idx);
                        }
                        Plan1 plan1 = mt4evaluation1.m_id2plan.get(id2);
                        if (plan1 != null) {
                            for (MT4Content con : this.mt4contentTop.children("中期計画")) {
                                plan1.s_concern_e1plans.add(con);
                            }
                            for (MT4Content con : plan1.mt4contentTop.children("中期計画")) {
                                s_concern_e1plans.add(con);
                            }
                        } else {
                            Common.processLogWriter.println("Plan1.analyzeContent: " + new File(docx_report.baseName).getName() + " : " + id2 + " : Unknown : " + id);
                        }
                        if (plan1 != null) {
                            String key = "評価指標" + "【" + id + "】";
                            for (MT4Content con : plan1.mt4contentTop.children(key)) {
                                mt4con.refer(con);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Fills the third overview column. The decimal ranges are U+2460–2473, U+3251–325F and
         * U+32B1–32BF, the circled numbers 1–20, 21–35 and 36–50. For example, a goal text
         * mentioning ① and ③ gives "①③".
         */
        String getGoalCircDigit() {
            StringBuilder digit = new StringBuilder();
            for (MT4Content mt4con : mt4contentTop.children("中期目標")) {
                // keep only the circled numbers 1-50
                digit.append(mt4con.getContentAsText().codePoints()
                        .filter(ch -> (9312 <= ch && ch <= 9331) || (12881 <= ch && ch <= 12895) || (12929 <= ch && ch <= 12943))
                        .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append));
            }
            return digit.toString();
        }

        /**
         * Lays out plans side by side for the spreadsheet, with one column per action and at least
         * one per plan. Rows follow for goal, plan, metric slots up to the largest metric count,
         * body, action titles and texts, each fiscal-year label and the two special-result rows.
         * makeReportSummary calls it once for all plans and once per plan.
         */
        static EdbDoc.Container createSummaryTable(Iterable<Plan1> l_plans, String tableName) {
            EdbDoc.Container head = EdbDoc.createTableHead();
            EdbDoc.Container row_head = EdbDoc.createTableRow().add(EdbDoc.BlankCell);
            head.add(row_head);

            // Example: two plans with 3 and 0 actions give maxIndexes from their metric counts and
            // all_actions = 4. That yields width entries 4.0, then 32.0 three times, then 96.0.
            int maxIndexes = 0;
            int all_actions = 0;
            for (Plan1 plan1 : l_plans) {
                int num = plan1.mt4contentTop.children("評価指標").size();
                if (maxIndexes < num) {
                    maxIndexes = num;
                }
                int acts = plan1.mt4contentTop.children("実施計画").size();
                if (acts < 1) {
                    acts = 1;
                }
                all_actions += acts;
            }

            EdbDoc.Container body = EdbDoc.createTableBody();
            EdbDoc.Container row_goal = EdbDoc.createTableRow().add(EdbDoc.createCell("中期目標", EdbDoc.CellType.Header));
            EdbDoc.Container row_plan = EdbDoc.createTableRow().add(EdbDoc.createCell("中期計画", EdbDoc.CellType.Header));
            body.add(row_goal, row_plan);

            // The first metric row's header spans all metric rows; with no metrics anywhere, no
            // metric row is made.
            EdbDoc.Container[] row_KPIs = new EdbDoc.Container[maxIndexes];
            for (int i = 0; i < row_KPIs.length; i++) {
                body.add(row_KPIs[i] = EdbDoc.createTableRow()
                        .add(i == 0 ? EdbDoc.createCell(row_KPIs.length, 1, "評価指標", EdbDoc.CellType.Header) : null));
            }

            EdbDoc.Container row_body = EdbDoc.createTableRow().add(EdbDoc.createCell("実施主体", EdbDoc.CellType.Header));
            // The title spans two rows because row_action follows without a header cell of its
            // own.
            EdbDoc.Container row_action_title = EdbDoc.createTableRow().add(EdbDoc.createCell(2, 1, "実施計画", EdbDoc.CellType.Header));
            EdbDoc.Container row_action = EdbDoc.createTableRow();
            body.add(row_body, row_action_title, row_action);

            // The labels keep their line breaks for the row headers. The copies with line breaks
            // removed are the keys looked up under each 実施状況 table.
            ArrayList<String> l_result_item_labels = new ArrayList<>(mt4evaluation1.l_FiscalYearNames);
            String[] result_items = l_result_item_labels.toArray(new String[0]);
            for (int i = 0; i < result_items.length; i++) {
                result_items[i] = result_items[i].replaceAll("\n", "");
            }
            EdbDoc.Container[] row_result = new EdbDoc.Container[result_items.length];
            for (int i = 0; i < row_result.length; i++) {
                body.add(row_result[i] = EdbDoc.createTableRow()
                        .add(EdbDoc.createCell("実施状況\n" + l_result_item_labels.get(i), EdbDoc.CellType.Header)));
            }

            ArrayList<String> l_specialResult_item_labels = new ArrayList<>(Arrays.asList("特記事項１\n（特色）", "特記事項２\n（実績）"));
            String[] specialResult_items = {"特記事項１", "特記事項２"};
            EdbDoc.Container[] row_specialResult = new EdbDoc.Container[specialResult_items.length];
            for (int i = 0; i < row_specialResult.length; i++) {
                body.add(row_specialResult[i] = EdbDoc.createTableRow()
                        .add(EdbDoc.createCell(l_specialResult_item_labels.get(i), EdbDoc.CellType.Header)));
            }

            double[] columnWidths = new double[all_actions + 1];
            int cwidx = 0;
            columnWidths[cwidx++] = 4.0;
            for (Plan1 plan1 : l_plans) {
                int acts = plan1.mt4contentTop.children("実施計画").size();
                if (acts < 1) {
                    acts = 1;
                }
                for (int i = 0; i < acts; i++) {
                    columnWidths[cwidx++] = 96.0 / acts;
                }
                row_head.add(EdbDoc.createCell(1, acts, "中期計画【" + plan1.opId + "】"));

                EdbDoc.Container cell;
                row_goal.add(cell = EdbDoc.createCell(1, acts));
                for (MT4Content mt4con : plan1.mt4contentTop.children("中期目標")) {
                    cell.add(mt4con.getContent(DocXSDTExtractor.Convert.ToExcel));
                }
                row_plan.add(cell = EdbDoc.createCell(1, acts));
                for (MT4Content mt4con : plan1.mt4contentTop.children("中期計画")) {
                    cell.add(mt4con.getContent(DocXSDTExtractor.Convert.ToExcel));
                }
                for (int idx = 0; idx < maxIndexes; idx++) {
                    row_KPIs[idx].add(cell = EdbDoc.createCell(1, acts));
                    List<MT4Content> l_kpis = plan1.mt4contentTop.children("評価指標");
                    if (idx < l_kpis.size()) {
                        cell.add(EdbDoc.createBlock(TextUtility.textToOneWord(l_kpis.get(idx).getCaptionAsText()), EdbDoc.TextWeight.Bold),
                                l_kpis.get(idx).getContent(DocXSDTExtractor.Convert.ToExcel));
                    }
                }
                row_body.add(cell = EdbDoc.createCell(1, acts));
                for (MT4Content mt4con : plan1.mt4contentTop.children("実施主体")) {
                    cell.add(mt4con.getContent(DocXSDTExtractor.Convert.ToExcel));
                }
                for (MT4Content mt4con : plan1.mt4contentTop.children("実施計画")) {
                    row_action_title.add(EdbDoc.createCell(TextUtility.textToOneWord(mt4con.getCaptionAsText()), EdbDoc.CellType.Header));
                    row_action.add(cell = EdbDoc.createCell());
                    cell.add(mt4con.getContent(DocXSDTExtractor.Convert.ToExcel, DocXSDTExtractor.Opt_Eliminate_EmptyParagraph));
                }
                // A plan without actions still fills its single column with empty cells.
                if (plan1.mt4contentTop.children("実施計画").isEmpty()) {
                    row_action_title.add(EdbDoc.createCell());
                    row_action.add(EdbDoc.createCell());
                }

                List<MT4Content> l_results = plan1.mt4contentTop.children("実施状況");
                int rc = 0;
                for (String fyn : result_items) {
                    for (int i = 0; i < acts; i++) {
                        cell = EdbDoc.createCell();
                        if (i < l_results.size()) {
                            // Only the first child for each fiscal-year label is used; positions
                            // past the plan's result tables stay empty.
                            Iterator<MT4Content> iterator = l_results.get(i).children(fyn).iterator();
                            if (iterator.hasNext()) {
                                MT4Content ycon = iterator.next();
                                // An empty path to the top and no warnings, since these cells go
                                // into a spreadsheet rather than a page.
                                cell = ycon.getResultContentCell(DocXSDTExtractor.Convert.ToExcel, mt4evaluation1.s_ignoreResultSentences,
                                        plan1.evidenceFolder.name + "：", "", false);
                            }
                        }
                        row_result[rc].add(cell);
                    }
                    rc++;
                }

                List<MT4Content> l_specialResults = plan1.mt4contentTop.children("特記事項");
                int src = 0;
                for (String smn : specialResult_items) {
                    for (int i = 0; i < acts; i++) {
                        cell = EdbDoc.createCell();
                        if (i < l_specialResults.size()) {
                            Iterator<MT4Content> iterator = l_specialResults.get(i).children(smn).iterator();
                            if (iterator.hasNext()) {
                                MT4Content ycon = iterator.next();
                                cell = ycon.getResultContentCell(DocXSDTExtractor.Convert.ToExcel, mt4evaluation1.s_ignoreResultSentences,
                                        plan1.evidenceFolder.name + "：", "", false);
                            }
                        }
                        row_specialResult[src].add(cell);
                    }
                    src++;
                }
            }
            return EdbDoc.createTable(tableName).add(head, body).add(new EdbDoc.TableWidth(100.0, columnWidths));
        }
	}
	/**
	 * Assigned by loadConfig; null until it runs.
	 */
	static Evaluation<Plan1> mt4evaluation1;
	static Evaluation<Plan2> mt4evaluation2;
	static Evaluation<Plan3> mt4evaluation3;
	static MT4CEA mt4evaluation4;

	/**
	 * Fixed order 1 to 4, which is also the tab order on the index and the processing order in
	 * make.
	 */
	static Evaluation<?>[] mt4evaluations;



    /**
     * One 活動計画 plan per division row, keyed by 部局名. Its Word report has 計画, 活動, 成果 and SDGs活動
     * fields. makeCrossReference reads the (中期計画…), (実施計画…) and (SDG…) references in them and
     * builds links to Plan1 plans and to SDG lists.
     */
    static class Plan2 extends MT4Plan {
        static final String cn_division = "部局名";
        static final String cn_folder = "フォルダ";

        String targetDivision;
        String folderName;

        /**
         * Same order as Plan1.reportSort: report-form files first, then metric-form files, then
         * the rest in input order.
         */
        List<String> reportSort(Collection<String> l_srcs) {
            List<String> l_dsts = new ArrayList<>();
            for (String fn : l_srcs) {
                if (new MT4File(fn).match(parent_mt4e.nameForm_reportFile)) {
                    l_dsts.add(fn);
                }
            }
            for (String fn : l_srcs) {
                if (l_dsts.contains(fn)) {
                    continue;
                }
                if (new MT4File(fn).match(parent_mt4e.nameForm_metricFile)) {
                    l_dsts.add(fn);
                }
            }
            for (String fn : l_srcs) {
                if (l_dsts.contains(fn)) {
                    continue;
                }
                l_dsts.add(fn);
            }
            return l_dsts;
        }

        Plan2(USS.URow row, USS.USheet sheet) {
            super(mt4evaluation2);
            targetDivision = row.getValue(sheet, cn_division).getText();
            folderName = row.getValue(sheet, cn_folder).getText();
            configManager(row.getValue(sheet, "担当課").getText());
            this.contact = row.getValue(sheet, "担当（送付先）").getText();
            HashSet<String> s_resultScheme =
                    new HashSet<>(Arrays.asList(
                            "doc",
                            "docx",
                            "xls",
                            "xlsx",
                            "pdf"
                    ));

            getSubFolders().add(reportFolder = new RFolder(this, "報告書", true, true, new HashSet<>(Arrays.asList("docx", "xlsx")), this::reportSort, false));
            getSubFolders().add(evidenceFolder = new RFolder(this, "別添資料", true, true, s_resultScheme, null, true));
            // The concealed folder gets its own copy of the extension set, while evidenceFolder
            // uses s_resultScheme itself.
            getSubFolders().add(new RFolder(this, "関連資料", true, false, new HashSet<>(s_resultScheme), null, true));

            // Registered before isValid runs, like Plan1; a repeated division name replaces the
            // earlier plan.
            mt4evaluation2.m_id2plan.put(targetDivision, this);
        }

        @Override
        public boolean isValid() {
            return TextUtility.textIsValid(targetDivision);
        }

        @Override
        public String getFolderName() {
            // Falls back to the division name when the フォルダ cell is blank.
            if (TextUtility.textIsValid(folderName)) {
                return folderName;
            }
            return targetDivision;
        }

        @Override
        public String divId() {
            return parent_mt4e.planName + "-" + targetDivision;
        }

        @Override
        public List<RFolder> getSubFolders() {
            return l_subFolders;
        }

        List<RFolder> l_subFolders = new ArrayList<>();


        @Override
        String getTitle() {
            return "対象：" + targetDivision;
        }

        @Override
        EdbDoc.Content createLinkContent(MT4Page mt4page, EdbDoc.AttributeSpi... attrs) {
            return new EdbDoc.Container(new EdbDoc.Text("対象："), new EdbDoc.Text(targetDivision).linkTo(mt4page.getPathToPage(this), attrs));
        }


        /**
         * Turns a paragraph that starts with the evidence prefix (folder name + "：") into a link
         * to the named file. It looks first in the fiscal-year-of-interest folder, then in any
         * folder. It returns null for blank or ignored text, text without the prefix, or no file
         * found. Example: "別添資料：会議録" links 会議録 to the file found for it.
         */
        EdbDoc.Container createAchievementLinkToFile(DocXSDTExtractor.XContent xcon0, DocXSDTExtractor.Convert to, Set<String> s_ignores, String prefix, String pathToTop, boolean printWarning) {
            EdbDoc.Container container = new EdbDoc.Container();
            String text = xcon0.getTextContent().toString();
            if (!TextUtility.textIsValid(text)) {
                return null;
            }
            if (s_ignores.contains(text)) {
                return null;
            }
            // loadConfig stores each ignored sentence both as written and with wide characters
            // trimmed, so the text is checked before and after trimming.
            text = Common.trimWideChars(text);
            if (s_ignores.contains(text)) {
                return null;
            }
            if (text.startsWith(prefix)) {
                String name = text.substring(prefix.length());
                if (TextUtility.textIsValid(name)) {
                    String fn = evidenceFolder.lookupFile(parent_mt4e.fiscalYearOfInterest, name);
                    if (fn == null) {
                        fn = evidenceFolder.lookupFile(null, name);
                    }
                    if (fn != null) {
                        Common.processLogWriter.println("[" + prefix + "\"" + name + " -> " + fn + "\"]");
                        container.add(new EdbDoc.Text(prefix),
                                createLinkToFile(name, new MT4File(pathToTop + getDir() + "/" + evidenceFolder.name + "/" + fn), HTML.Attr.Target_blank));
                        return container;
                    } else if (printWarning) {
                        // A warning is recorded only when printWarning is set;
                        // makeReportInspection and makePlanPage later show these warnings.
                        l_report_warnings.add("「" + prefix + name + "」に対応する資料ファイル（「" + name + ".pdf」）が見つかりません．");
                    }
                }
            } else if (text.indexOf(prefix) > 0 && printWarning) {
                // A prefix found later in the line is not linked, only reported.
                l_report_warnings.add("行頭でない場所に「" + prefix + "」が書かれています．（" + text + "）");
            }
            return null;
        }

		/**
		 * Plan ids from (中期計画…) references, in first-seen order; makePlanPage lists them under
		 * 《関連する計画等》.
		 */
		Set<String> s_concern_e1plan1 = new LinkedHashSet<>();		// 関連する評価（中期計画）

		/**
		 * Action ids from (実施計画…) references, such as 1-2-3.
		 */
		Set<String> s_concern_e1plan2 = new LinkedHashSet<>();		// 関連する評価（実施計画）

		/**
		 * Walks the report content recursively into definition-list items. A paragraph that is a
		 * file reference becomes an indented description with a link. Otherwise a paragraph
		 * opening with ◯○◎〇 becomes a term, one opening with ● a description without indent, and
		 * any other a description indented 1em. Blank or ignored text, and text that converts to
		 * nothing, is dropped.
		 */
		EdbDoc.Container createAchievementContent(DocXSDTExtractor.XContent xcon0, DocXSDTExtractor.Convert to, Set<String> s_ignores, String prefix, String pathToTop, boolean printWarning) {
			EdbDoc.Container container = new EdbDoc.Container();
			if (xcon0 instanceof DocXSDTExtractor.XParagraph) {
				EdbDoc.Container con = createAchievementLinkToFile(xcon0,to,s_ignores,prefix,pathToTop,printWarning);
				if (con != null)
					container.add(EdbDoc.createDefinitionDescription().add(EdbDoc.createParagraph(HTML.Style.v_textIndent("4em")).add(con)));
				else {
					String text = xcon0.getTextContent().toString();
					if (TextUtility.textIsValid(text) && !s_ignores.contains(text) && TextUtility.textIsValid(TextUtility.textConversion(text,false))) {
						EdbDoc.Container con2 = xcon0.getEdbDocContent(to,DocXSDTExtractor.Opt_Ignore_TextIndent,DocXSDTExtractor.Opt_Eliminate_LeadingWhiteSpace,DocXSDTExtractor.Opt_OpenLink_NewWindow);
						if (con2 != null) {
							text = TextUtility.textConversion(text,false);
							// textIsValid guarantees at least one character, so substring(0,1) is
							// safe; all the marks are single UTF-16 units.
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
				for (DocXSDTExtractor.XContent xcon : xcon0) {
					container.add(createAchievementContent(xcon,to,s_ignores,prefix,pathToTop,printWarning));
				}
			} else {
				String text = xcon0.getTextContent().toString();
				if (TextUtility.textIsValid(text) && !s_ignores.contains(text) && TextUtility.textIsValid(TextUtility.textConversion(text,false))) {
					container.add(xcon0.getEdbDocContent(to));
				}
			}
			return container;
		}

		/**
		 * Builds one row per content: the achievement list at 55% and the reference cell at 45%.
		 */
		EdbDoc.Container createAchievedResults(Collection<MT4Content> results, boolean printWarning) {
			EdbDoc.Container body = EdbDoc.createTableBody();
			for (MT4Content mt4con : results) {
				EdbDoc.Container row = EdbDoc.createTableRow();
				EdbDoc.Container list = EdbDoc.createListing(EdbDoc.ListingType.Definition);
				list.add(createAchievementContent(mt4con.xcontent,DocXSDTExtractor.Convert.ToHTML,parent_mt4e.s_ignoreResultSentences,(evidenceFolder.name+"："),getPathToTop(),printWarning));
				row.add(EdbDoc.createCell(list,HTML.Attr.v_width("55%"),EdbDoc.TextAlign.TopLeft));
				row.add(mt4con.createReferenceCell(this).add(HTML.Style.v_width("45%"),new HTML.Style("padding","4pt"),EdbDoc.TextAlign.TopLeft,new HTML.Style("padding-left","2em")));
				body.add(row);
			}
			return EdbDoc.createTable(HTML.Attr.Width_p100).add(body);
		}
		
		/**
		 * Joins all 計画 fields with line breaks into one bordered cell; null when no report was
		 * loaded.
		 */
		@Override
		public EdbDoc.Content createQuickViewContent() {
			if (docx_report == null) return null;
			EdbDoc.Container cell = EdbDoc.createCell(Common.cell_border);
			for (DocXSDTExtractor.SDT sdt : docx_report.getSDTs("計画")) {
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
				// cell is also written to the log; one never written in the file comes as a blank cell.
				for (int c = 0; c < row.getLastCellNum(); c++) {
					Cell cell = row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
					MT4Metric.EMCell emc = new MT4Metric.EMCell(workbook, (XSSFCell)cell);
					log.print(emc.print());
					l_cells.add(emc);
				}
			}
			
			/**
			 * Only the first three columns are shown, and only when the row has more than two
			 * cells; otherwise the row holds at most the plan cell.
			 */
			EdbDoc.Container createMetricRow(MT4Page mt4page, int planRows) {
				EdbDoc.Container row = EdbDoc.createTableRow();
				if (planRows > 0)
					row.add(EdbDoc.createCell(planRows,1,Common.cell_border,EdbDoc.TextAlign.MiddleLeft)
							.add(HTMLPage.attachPopup(createLinkContent(mt4page,HTML.Attr.Target_blank),createQuickViewContent())));
				if (l_cells.size() > 2) {
					row.add(l_cells.get(0).createHTMLCell(EdbDoc.TextAlign.Top));
					row.add(l_cells.get(1).createHTMLCell(EdbDoc.TextAlign.Top));
					row.add(l_cells.get(2).createHTMLCell(EdbDoc.TextAlign.Right));
				}
				return row;
			}
		}

		ArrayList<KPIInfo> l_kpiInfos = new ArrayList<>();

		/**
		 * Headings for the plan cell and the three columns of createMetricRow, in the same order.
		 */
		static EdbDoc.Container createMetricHead(MT4Page mt4page) {
			EdbDoc.Container row1 = EdbDoc.createTableRow();
			row1.add(EdbDoc.createCell(2,1,"部局名",Common.cell_border,HTML.Attr.v_width("20%")));
			row1.add(EdbDoc.createCell(2,1,"記載項目",Common.cell_border,HTML.Attr.v_width("20%")));
			row1.add(EdbDoc.createCell(2,1,"評価指標",Common.cell_border,HTML.Attr.v_width("40%")));
			row1.add(EdbDoc.createCell(2,1,"第３期実績\n年平均",Common.cell_border,HTML.Attr.v_width("20%")));
			return EdbDoc.createTableHead(EdbDoc.TextSize.p95).add(row1);
		}

		/**
		 * Headings for the three cells of tableBodyRow.
		 */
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
			EdbDoc.Container cell = EdbDoc.createCell(EdbDoc.TextWeight.Bold,Common.cell_border);
			if (TextUtility.textIsValid(targetDivision))
				cell.add(HTMLPage.attachPopup(createLinkContent(mt4page),createQuickViewContent()));
			row.add(cell);
			EdbDoc.Container cell1 = EdbDoc.createCell(Common.cell_border);
			for (String mgr : l_managerNames) {
				EdbDoc.Content text = new EdbDoc.Text(mgr);
				MT4Manager manager = MT4.m_name2manager.get(mgr);
				if (manager != null) text = manager.createLinkContent(mt4page);
				if (cell1.hasContent())
					cell1.add(EdbDoc.Text.NewLine);
				cell1.add(text);
			}
			row.add(cell1);
			row.add(EdbDoc.createCell(contact,Common.cell_border));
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
				planRows = 0;
			}
			return rows;
		}

		/**
		 * Builds the plan block (計画 fields with their reference cells, related Plan1 items, the
		 * metric table) and the achievement block (活動, 成果 and SDGs活動 tables), then writes the
		 * page. createAchievedResults records missing-file warnings while it runs, so the
		 * achievement tables are built before l_report_warnings is read and shown in red above
		 * them.
		 */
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
					row.add(EdbDoc.createCell(HTML.Style.v_width("55%"),new HTML.Style("padding","4pt"),EdbDoc.TextAlign.TopLeft)
							.add(mt4con.xcontent.getEdbDocContent(DocXSDTExtractor.Convert.ToHTML)));
					row.add(mt4con.createReferenceCell(this).add(HTML.Style.v_width("45%"),new HTML.Style("padding","4pt"),EdbDoc.TextAlign.TopLeft,new HTML.Style("padding-left","2em")));
					body.add(row);
				}
				reportPlanContent.add(EdbDoc.createTable(HTML.Attr.Width_p100).add(body));

				//
				// 関連している中期計画・実施計画
				//
				EdbDoc.Container list = EdbDoc.createListing(EdbDoc.ListingType.Unordered);
				// An id not found among Plan1 plans still shows as plain text 中期計画【id】.
				for (String id : s_concern_e1plan1) {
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
						item.add(new EdbDoc.Text("中期計画【" + id + "】"));
					}
					list.add(item);
				}
				// Action ids resolve to their plan by dropping the part after the last '-'. The
				// matching action is found by comparing its one-word caption with 実施計画【id】;
				// without a match only the plain label is shown.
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
							if ((("実施計画【" + id + "】").equals(TextUtility.textToOneWord(mt4con.getCaptionAsText()).toString()))) {
								found = true;
								EdbDoc.Container con = mt4con.getContentTitle(DocXSDTExtractor.Convert.ToHTML);
								if (con != null)
									con2.add(new EdbDoc.Text("「"),con,new EdbDoc.Text("」"));
								item.add(HTMLPage.attachPopup(con2, mt4con.createQuickViewTable()));
							}
						}
						if (!found)
							item.add(con2);
					} else {
						item.add(new EdbDoc.Text("実施計画【" + id + "】"));
					}
					list.add(item);
				}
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
			// Each alert is shown in parentheses beside the achievement heading.
			if (!l_report_alerts.isEmpty()) {
				alerts = EdbDoc.createBlock(EdbDoc.TextSize.p80).fgc("red");
				for (String s : l_report_alerts)
					alerts.addText("（"+s+"）");
			}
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

		/**
		 * Scans the first sheet for a header row whose column 1 starts with 評価指標, then keeps every
		 * later row whose column 1 has text. Rows shorter than 11 cells are ignored throughout.
		 * Afterwards blank first cells are merged into the nearest non-blank one above by raising
		 * its rowspan. Example: first cells A, blank, blank, B raise A's rowspan by 2 and leave B
		 * alone.
		 */
		private boolean loadMetricWorkbook(MT4File xlsxFile,PrintWriter pwr)
		{
			if(!xlsxFile.exists()) return false;
			try(FileInputStream in = new FileInputStream(xlsxFile.getUnixFile()))
			{
				XSSFWorkbook workbook = new XSSFWorkbook(in);
				// Each workbook that opens replaces the list, so when several metric files match,
				// only the last one loaded successfully is kept.
				l_kpiInfos = new ArrayList<>(); //clear list
				if(workbook != null)
				for(int i=0,end=workbook.getNumberOfSheets();i<end;i++) //check sheets
				{
					Sheet sheet = workbook.getSheetAt(i);
					if(sheet==null) continue;
					String sn = sheet.getSheetName();
					pwr.print("loadMetricWorkbook: sheet("+i+")="+sn+" : ");
					// only the first available sheet is read
					for(boolean found_head=false;;)
					{
						for(Row row : sheet)
						{
							int cells = row.getLastCellNum();
							if(cells < 11) continue;
							if(!found_head)
							{
								Cell cell = row.getCell(1);
								if(cell!=null && cell.getCellType()==CellType.STRING)
								{
									String s = cell.getStringCellValue();
									if(TextUtility.textIsValid(s)&&s.startsWith("評価指標"))
									{ found_head = true; }
								}
							} else
							{
								Cell cell = row.getCell(1);
								if(cell!=null && cell.getCellType()==CellType.STRING)
								{
									String s = cell.getStringCellValue();
									// A row with empty column 1 is skipped without ending the
									// scan.
									if(!TextUtility.textIsValid(s)) continue;
									l_kpiInfos.add(new KPIInfo(workbook,row,pwr));
								}

							}
						}
						
						MT4Metric.EMCell emc0 = null;
						for(KPIInfo ki : l_kpiInfos)
						{
							MT4Metric.EMCell emc = ki.l_cells.get(0);
							if(!emc.isBlank)
							{ emc0 = emc; }		// store nonblank
							else if(emc0 != null)
							{ ++emc0.rowspan; emc.merged = true; }	// merge blank into the cell above
						}
						return true;
					}
				}
			} catch(IOException ex)
			{ pwr.println(ex); }
			return false;
		}

		/**
		 * Same file selection, logging and collecting as Plan1.loadMetricContent, but each
		 * successful workbook replaces the KPI list.
		 */
		private void loadMetricContent(MT4File.NameForm nf)
		{
			for(String xlsxFile : Common.getFileList(reportFolder.getDir(),null,new HashSet<>(Arrays.asList("xlsx")),false))
			{
				if(!(new MT4File(xlsxFile)).match(nf)) continue;	//対象でないファイル
				if((new MT4File(reportFolder.getDir(),xlsxFile)).length()<=0) continue;	//ファイルサイズ０
				boolean st = false;
				StringWriter log = new StringWriter();
				try(PrintWriter pwr = new PrintWriter(log))
				{
					pwr.println("========== loadMetricContent: "+xlsxFile+" ==========");
					st = loadMetricWorkbook(new MT4File(reportFolder.getDir(),xlsxFile),pwr);
					pwr.println("\n========== loadMetricContent: "+xlsxFile+" ==========\n");
				} finally
				{ Common.processLogWriter.println(log.getBuffer()); }
				if(st)
				{
					parent_mt4e.collectionFolder.collectFile((new MT4File(reportFolder.getDir(),xlsxFile)),Common.forceRemake);
				}
			}
		}

		public void loadReportContent()
		{
			loadReportContent0(parent_mt4e.nameForm_reportFile,parent_mt4e.nameForm_reportFile_linked,"計画");
			loadMetricContent(parent_mt4e.nameForm_metricFile);
		}

		/**
		 * SDG ids such as SDG4 referenced in 計画 fields. sdgIsConcerned reads this set, and
		 * Evaluation.getSDGConcernPlans uses it to pick this plan.
		 */
		Set<String> s_concern_SDGs = new LinkedHashSet<String>();

		/**
		 * Maps an SDG id to the 計画 items citing it, each item listed once.
		 */
		Map<String,List<MT4TitledContent>> m_sdg2actionPlans = new HashMap<>();

		public boolean sdgIsConcerned(String sdg)
		{
			return s_concern_SDGs.contains(sdg);
		}

		public List<MT4TitledContent> getActionsConcernedSDG(String sdg)
		{
			// An unknown id gives a new empty list, so adding to it stores nothing.
			return m_sdg2actionPlans.containsKey(sdg) ? m_sdg2actionPlans.get(sdg) : new ArrayList<MT4TitledContent>();
		}

		/**
		 * Maps an SDG id to the 活動, 成果 and SDGs活動 items citing it.
		 */
		Map<String,List<MT4TitledContent>> m_sdg2achievements = new HashMap<>();

		public List<MT4TitledContent> getAchievementsConcernedSDG(String sdg)
		{
			return m_sdg2achievements.containsKey(sdg) ? m_sdg2achievements.get(sdg) : new ArrayList<MT4TitledContent>();
		}

		/**
		 * Replaces the content tree with a fresh root and adds one titled child per field under
		 * its tag, in report order. makeCrossReference casts these children to MT4TitledContent.
		 */
		@Override
		void analyzeContent()
		{
			if(docx_report==null) return;
			mt4contentTop = new MT4Content( this,"",docx_report,null,null);
			for(DocXSDTExtractor.SDT sdt : docx_report.getSDTs("計画"))
			{ mt4contentTop.addChild("計画",new MT4TitledContent( this,"活動計画",docx_report,null,sdt.getContent())); }
			for(DocXSDTExtractor.SDT sdt : docx_report.getSDTs("活動"))
			{	mt4contentTop.addChild("活動",new MT4TitledContent( this,"活動の状況",docx_report,null,sdt.getContent())); }
			for(DocXSDTExtractor.SDT sdt : docx_report.getSDTs("成果"))
			{	mt4contentTop.addChild("成果",new MT4TitledContent( this,"活動の成果",docx_report,null,sdt.getContent())); }
			for(DocXSDTExtractor.SDT sdt : docx_report.getSDTs("SDGs活動"))
			{	mt4contentTop.addChild("SDGs活動",new MT4TitledContent( this,"SDGsの目標達成に資する活動の状況",docx_report,null,sdt.getContent())); }
		}

		/**
		 * Numbers the items within each tag from 1 and scans every line for parenthesised
		 * references. For 計画 items it records plan and action ids, adds the item to the cited
		 * Plan1's s_concern_e2actions, and fills s_concern_SDGs and m_sdg2actionPlans. For 活動, 成果
		 * and SDGs活動 items it fills only the item's own plan and SDG sets and m_sdg2achievements.
		 */
		@Override
		void makeCrossReference()
		{
			for(String tag : new String[]{"計画"})
			{
				int conIdx = 0;
				for(MT4Content mt4con : mt4contentTop.children(tag))
				{
				MT4TitledContent act = (MT4TitledContent)mt4con;
				++conIdx;
				act.setIndex(conIdx);
				List<String> l_texts = Common.splitLines(mt4con.getContentAsText());

				for(String t : l_texts)
				{
				// In ids, characters other than letters, digits and '-' become blanks before
				// splitting.
				for(String id : act.extractReferenceIds( t,"(中期計画",'(',')',(ch)->(!TextUtility.textIsAlNum(ch)&&ch!='-'?' ':ch)))
				{
					s_concern_e1plan1.add(id);
					Plan1 plan1 = mt4evaluation1.m_id2plan.get(id);
					if(plan1!=null)
					{
						// Plan1's set is synchronized because every Plan2 adds to it from the
						// parallel cross-reference phase.
						plan1.s_concern_e2actions.add(act);
					} else
					{
						Common.processLogWriter.println(
							"Plan2.analyzeContent: "+
							(new File(docx_report.baseName)).getName()+
							" : "+tag+" : Unknown : "+id);
					}

					if(plan1!=null)
					{
						for(MT4Content con : plan1.mt4contentTop.children("中期計画"))
						{
							mt4con.refer(con);
						}
					}
				}
				}
				for(String t : l_texts)
				{
				for(String id : act.extractReferenceIds( t,"(実施計画",'(',')',(ch)->(!TextUtility.textIsAlNum(ch)&&ch!='-'?' ':ch)))
				{
					// Kept as written even when no plan matches, so the page can still show the id
					// as text.
					s_concern_e1plan2.add(id);
					String id2 = id;
					int idx = id2.lastIndexOf("-");
					if(idx>=0) id2 = id2.substring(0,idx);
					Plan1 plan1 = mt4evaluation1.m_id2plan.get(id2);
					if(plan1!=null)
					{
						plan1.s_concern_e2actions.add(act);
					} else
					{
						Common.processLogWriter.println(
							"Plan2.analyzeContent: "+
							(new File(docx_report.baseName)).getName()+
							" : "+tag+" : Unknown : "+id);
					}
					if(plan1!=null)
					{
						for(MT4Content con : plan1.mt4contentTop.children("実施計画【"+id+"】"))
						{
							mt4con.refer(con);
						}
					}
				}
				}

				for(String t : l_texts)
				{
				// For SDG references only digits are kept, and each id is looked up as "SDG"
				// followed by them.
				for(String id : act.extractReferenceIds( t,"(SDG",'(',')',(ch)->(TextUtility.textIsDigit(ch)?ch:' ')))
				{
					String sdgId = "SDG"+id;
					SDGs.SDG sdg = m_SDGs_id2sdg.get(sdgId);
					if(sdg!=null)
					{
						
						if(!s_concern_SDGs.contains(sdgId))
						{ s_concern_SDGs.add(sdgId); }
						List<MT4TitledContent> list = m_sdg2actionPlans.get(sdgId);
						if(list==null)
						{ m_sdg2actionPlans.put(sdgId,list=new ArrayList<>()); }
						act.s_concern_SDGs.add(sdg);
						// list.contains keeps each item once per SDG even when its text cites the
						// same SDG twice.
						if(!list.contains(act)) { list.add( act); }
					} else
					{
						Common.processLogWriter.println(
							"Plan2.analyzeContent: "+
							(new File(docx_report.baseName)).getName()+
							" : "+tag+" : Unknown SDG : "+sdgId);
					}
				 }
				}
				}
			}
			for(String tag : new String[]{"活動","成果","SDGs活動"})
			{
				int conIdx = 0;
				for(MT4Content mt4con : mt4contentTop.children(tag))
				{
				MT4TitledContent act = (MT4TitledContent)mt4con;
				++conIdx;
				act.setIndex(conIdx);
				List<String> l_texts = Common.splitLines(mt4con.getContentAsText());

				for(String t : l_texts)
				{
				for(String id : act.extractReferenceIds( t,"(中期計画",'(',')',(ch)->(!TextUtility.textIsAlNum(ch)&&ch!='-'?' ':ch)))
				{
					Plan1 plan1 = mt4evaluation1.m_id2plan.get(id);
					if(plan1!=null)
					{ act.s_concern_plans1.add(plan1); }
				}
				}
				for(String t : l_texts)
				{
				for(String id : act.extractReferenceIds( t,"(実施計画",'(',')',(ch)->(!TextUtility.textIsAlNum(ch)&&ch!='-'?' ':ch)))
				{
					String id2 = id;
					int idx = id2.lastIndexOf("-");
					if(idx>=0) id2 = id2.substring(0,idx);
					Plan1 plan1 = mt4evaluation1.m_id2plan.get(id2);
					if(plan1!=null)
					{ act.s_concern_plans1.add(plan1); }
				}
				}
				for(String t : l_texts)
				{
				for(String id : act.extractReferenceIds( t,"(SDG",'(',')',(ch)->(TextUtility.textIsDigit(ch)?ch:' ')))
				{
					String sdgId = "SDG"+id;
					SDGs.SDG sdg = m_SDGs_id2sdg.get(sdgId);
					if(sdg!=null)
					{
						act.s_concern_SDGs.add(sdg);
						List<MT4TitledContent> list = m_sdg2achievements.get(sdgId);
						if(list==null)
						{ m_sdg2achievements.put(sdgId,list=new ArrayList<MT4TitledContent>());}
						if(!list.contains(act)) { list.add(act); }
					} else
					{
						Common.processLogWriter.println(
							"Plan2.analyzeContent: "+
							(new File(docx_report.baseName)).getName()+
							" : "+tag+" : Unknown SDG : "+sdgId);
					}
				 }
				}
				}
			}
		}
    }

	/**********************************************************************************************************/

	static class Plan3 extends MT4Plan
	{
		/**
		 * A 自己評価 plan per committee row. It has no parsed content, so analyzeContent and
		 * makeCrossReference do nothing and the quick view is null. Its page shows only the links,
		 * description and folder listing.
		 */
		static final String cn_committee   = "各委員会等";
		static final String cn_folder      = "フォルダ";
		String targetCommittee;
		String folderName;
  	List<RFolder> l_subFolders = new ArrayList<>();
		/**
		 * The report folder takes docx and pdf without sorting; the two evidence folders take
		 * office files and PDF.
		 */
		Plan3(USS.URow row,USS.USheet sheet)
		{
			super(MT4.mt4evaluation3);
			targetCommittee = row.getValue(sheet,cn_committee).getText();
			folderName      = row.getValue(sheet,cn_folder   ).getText();
			configManager(row.getValue(sheet,"担当課").getText());
			contact         = row.getValue(sheet,"担当（送付先）").getText();
			l_subFolders.add(reportFolder
		= new RFolder(this,"報告書",true,true,new HashSet<String>(Arrays.asList("docx","pdf")),null,false));
			l_subFolders.add(evidenceFolder
		= new RFolder(this,"根拠資料",true,true,new HashSet<String>(Arrays.asList("doc","docx","xls","xlsx","pdf")),null,true));
			l_subFolders.add(new RFolder(this,"根拠資料（非公表）",true, false,new HashSet<String>(Arrays.asList("doc","docx","xls","xlsx","pdf")),null,true));
			// Registered by committee name before isValid runs, like the other plans.
			mt4evaluation3.m_id2plan.put(targetCommittee,this);
		}
		public boolean isValid()
		{ return TextUtility.textIsValid(targetCommittee); }
		public String getFolderName()
		{ return folderName; }
		public String divId()
		{ return parent_mt4e.planName+"-"+targetCommittee; }
		public List<RFolder> getSubFolders()
		{ return l_subFolders; }
		String getTitle()
		{ return "所掌："+targetCommittee; }
		EdbDoc.Content createLinkContent(MT4Page mt4page,EdbDoc.AttributeSpi... attrs)
		{
			return new EdbDoc.Container(
				new EdbDoc.Text("所掌："),
				new EdbDoc.Text(targetCommittee).linkTo(mt4page.getPathToPage(this),attrs)
			);
		}

  public EdbDoc.Content createQuickViewContent()
  {
		return null;
  }

		/**
		 * The page holds navigation, the notice, the guideline and result links with their
		 * description, and the folder listing.
		 */
		public void makePlanPage()
		{
			EdbDoc.Container container = new EdbDoc.Container();
			container.add(createNaviContent());
			container.add(createNotificationContent(parent_mt4e.evaluationName));

			container.add(new EdbDoc.Container( 	EdbDoc.CT.Division , HTML.Attr.Class_contents ).add(
					EdbDoc.createListing(EdbDoc.ListingType.Definition ).add(
						EdbDoc.createDefinitionTerm( EdbDoc.TextWeight.Bold , EdbDoc.TextSize.p120 ).add(
							createLinkToFolder("実施要領等",getPathToTop()+"実施要領等"+"/"+parent_mt4e.evaluationName).add(HTML.Attr.Target_blank),
							EdbDoc.repeat(4,HTML.RawText.NBSpace),
							createLinkToFolder(parent_mt4e.resultName,getPathToTop()+"評価結果"+"/"+parent_mt4e.evaluationName).add(HTML.Attr.Target_blank))),
					MT4.descriptions.createDescriptionContent(parent_mt4e.planName,"説明")));

			container.add(EdbDoc.createHeading( 2,"報告書，資料等 登録フォルダ" ).add(
					HTML.RawText.NBSpace,HTML.RawText.NBSpace,
					createButton_OpenFolderTreeWindow("フォルダ階層表示")),
					new EdbDoc.Container( 	EdbDoc.CT.Division , HTML.Attr.Class_contents ).add(
					createFolderListingContent()).add(EdbDoc.Text.NewLine).add(
					createWebFolderInformation()));
			MT4File.createFileWithoutFolderTimestampUpdate( new MT4File(getDir(),page_htmlName), (file)->
			{
				try(HTMLPage htmlPage = new HTMLPage(file.getUnixFile()))
				{
					htmlPage.begin(parent_mt4e.evaluationName+" : "+targetCommittee,null);
					htmlPage.header(getPathToTop()+config_iconPath,config_PageHeader,parent_mt4e.evaluationName+"："+"所掌："+targetCommittee,createManagerListContent());
					htmlPage.print(container);
					htmlPage.footer(true);
					htmlPage.end();
				} catch(IOException ex)
				{ ex.printStackTrace(Common.processLogWriter); }
			});
		}

		static EdbDoc.Container tableHeadRow(MT4Page mt4page)
		{
			EdbDoc.Container row = EdbDoc.createTableRow();
			EdbDoc.Container template_cell = EdbDoc.createCell( EdbDoc.TextAlign.Center ).bgc("white");
			for(String cn : new String[]{cn_committee,"担当課（室）","担当（送付先）"})
			{
				row.add(template_cell.duplicate().add(new EdbDoc.Text(cn)));
			}
			return row;
		}
		EdbDoc.Container tableBodyRow(MT4Page mt4page)
		{
			EdbDoc.Container row = EdbDoc.createTableRow();

			EdbDoc.Container cell = EdbDoc.createCell(EdbDoc.TextWeight.Bold,Common.cell_border);
			if(TextUtility.textIsValid(targetCommittee))
			{ cell.add(HTMLPage.attachPopup(
				createLinkContent(mt4page),
				createQuickViewContent())); }
			row.add(cell);

			EdbDoc.Container cell1 = EdbDoc.createCell(Common.cell_border);
			for(String mgr : l_managerNames)
			{
				EdbDoc.Content text = new EdbDoc.Text(mgr);
				MT4Manager manager = MT4.m_name2manager.get(mgr);
				if(manager!=null) { text = manager.createLinkContent(mt4page); }
				if(cell1.hasContent()) { cell1.add(EdbDoc.Text.NewLine); }
				cell1.add(text);
			}
			row.add(cell1);

			row.add(EdbDoc.createCell(contact,Common.cell_border)); //"担当（送付先）"

			return row;
		}

		public void loadReportContent()
		{
			// No tag is given, since this plan reads nothing from its report's fields.
			loadReportContent0(parent_mt4e.nameForm_reportFile,parent_mt4e.nameForm_reportFile_linked,null);
		}

		void analyzeContent() { }

		void makeCrossReference() { }
	}

    /**
     * Lets Evaluation build plans of its own type from a sheet row; loadConfig passes constructors
     * such as Plan1::new.
     */
    interface PlanCreator<P extends MT4Plan> {
        P create(USS.URow row, USS.USheet sheet);
    }

    /**
     * Produces a header for an overview table, given the page it goes on; loadConfig passes static
     * methods such as Plan1::tableHeadRow.
     */
    interface ContentCreator {
        EdbDoc.Content create(MT4Page page);
    }

  // 【評価】クラス
  static class Evaluation<P extends MT4Plan> implements Iterable<P> {
    /**
     * One evaluation programme: its names, the naming forms for report and metric files, fiscal
     * years, the ignore and comment sets, its collection folder and its plans. Most fields are set
     * by loadConfig and make after construction.
     */
    String divId = "";
    String evaluationName = "";
    String planName = "";
    String reportName = "";
    String evidenceName = "";
    String resultName = "";
    MT4File.NameForm nameForm_reportFile;
    MT4File.NameForm nameForm_reportFile_linked;
    MT4File.NameForm nameForm_metricFile;

    ArrayList<P> l_plans = new ArrayList<>();
    /**
     * Plan constructors fill it, including plans that setupPlans leaves out. It is synchronized
     * because cross-referencing reads it from parallel threads.
     */
    Map<String, P> m_id2plan = Collections.synchronizedMap(new HashMap<>());

    PlanCreator<P> planCreator;
    ContentCreator tablePlanHeadCreator; // 各評価のテーブル見出しの追加情報を生成する．ここでは，水平方向の定型項目を生成
    ContentCreator tableKPIHeadCreator; // KPI表のヘッダを生成

    /**
     * Tags from the glossary. printAllSDTList uses their order for its rows, and
     * makeReportInspection warns about any other tag.
     */
    Set<String> s_knownTags = new LinkedHashSet<>();
    List<String> l_FiscalYearNames = new ArrayList<>();
    List<String> l_FiscalYearFolders = new ArrayList<>();
    String fiscalYearOfInterest = "";

    /**
     * Holds each ignored sentence both as written and with wide characters trimmed, so either form
     * of a report line matches.
     */
    Set<String> s_ignoreResultSentences = new HashSet<>();
    Set<String> s_report_comments = new HashSet<>(); // 報告書から取り除く注釈文の段落

    Common.CollectionFolder collectionFolder;

    /**
     * Set true only for the 活動計画 evaluation in loadConfig.
     */
    boolean reportFileIsYearlySeparated = false;

    Evaluation(String id, String evalName, String pName, PlanCreator<P> pc, String rName, String eviName, ContentCreator planH, ContentCreator kpiH) {
      divId = id;
      evaluationName = evalName;
      planName = pName;
      planCreator = pc;

      reportName = rName;
      evidenceName = eviName;

      tablePlanHeadCreator = planH;
      tableKPIHeadCreator = kpiH;
    }

    /**
     * Relative to the output root, named by planName.
     */
    MT4File getDir() {
      return new MT4File(planName);
    }

    /**
     * Creates a plan for every row and keeps only the valid ones, in sheet order.
     */
    void setupPlans(USS.USheet sheet) {
      for (USS.URow row : sheet) {
        P plan = planCreator.create(row, sheet);
        if (plan.isValid()) l_plans.add(plan);
      }
    }

    /**
     * Returns null when no header creator was given, which adds nothing to the table head.
     */
    EdbDoc.Content tableHeadRow(MT4Page mt4page) {
      if (tablePlanHeadCreator == null) return null;
      return tablePlanHeadCreator.create(mt4page);
    }

    @Override public Iterator<P> iterator() {
      return l_plans.iterator();
    }

    Stream<P> stream() {
      return l_plans.stream();
    }

    void makeFolders() {
      MT4File dir = getDir();
      if (!dir.exists()) dir.mkdir();
      for (P plan : this) {
        plan.makeFolders();
      }
    }

    EdbDoc.Container createAccessRows() {
      EdbDoc.Container container = new EdbDoc.Container();
      for (P plan : this) {
        container.add(plan.createAccessRows());
      }
      return container;
    }

    void analyzeContent() {
      for (P plan : this) {
        plan.analyzeContent();
      }
    }

    /**
     * Lists every file of each plan's evidence folder with evaluation, folder, file, base name and
     * a web address. The address's link target is URL-encoded while its text is not. The list is
     * saved as <evidenceName>のリスト in the collection folder.
     */
    void makeEvidenceFileList() {
      // リストを作る
      EdbDoc.Container head = EdbDoc.createTableHead();
      EdbDoc.Container row;
      head.add(row = EdbDoc.createTableRow());
      for (String cn : new String[]{"評価名", "フォルダ", "ファイル", "資料名", "URL"}) row.add(EdbDoc.createCell(cn));
      EdbDoc.Container body = EdbDoc.createTableBody();
      for (P plan : this) {
        for (String fn : plan.evidenceFolder.l_fileList) {
          body.add(row = EdbDoc.createTableRow());
          row.add(EdbDoc.createCell(evaluationName));
          row.add(EdbDoc.createCell(plan.evidenceFolder.getDir().toString()));
          row.add(EdbDoc.createCell(fn));
          MT4File rfn = new MT4File(fn);
          row.add(EdbDoc.createCell(rfn.getBaseName()));
          String url = "https://edb.example/o/0-集積/@第4期評価/" + plan.evidenceFolder.getDir().concatenate(fn);
          String urlenc = "https://edb.example/o/0-集積/@第4期評価/" + plan.evidenceFolder.getDir().concatenate(fn).urlEncoded();
          row.add(EdbDoc.createCell(new EdbDoc.Text(url).linkTo(urlenc)));
        }
      }
      try {
        EDB edb = new EDB();
        EdbPrint uss = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));

        uss.printStart("リスト");
        uss.print(EdbDoc.createTable("リスト").add(head, body));
        uss.printEnd();
        ((EdbDocUSS) (uss.getDoc().getEngine()))
          .getUSS()
          .saveSpreadSheets(collectionFolder.concatenate(evidenceName + "のリスト").getUnixFile(), 64, true);
        collectionFolder.collected(new MT4File(evidenceName + "のリスト.xlsx"));
      } catch (IOException ex) {
        ex.printStackTrace(Common.processLogWriter);
      }
    }

    /**
     * Only the first evaluation writes サマリー.xlsx: one table over all plans, then one per plan.
     * make calls this for every evaluation, and the others return at once.
     */
    void makeReportSummary() {
      if (this != MT4.mt4evaluation1) return;
      MT4File summaryFile = collectionFolder.concatenate("サマリー.xlsx");
      try (PrintStream ps = new PrintStream(new FileOutputStream(summaryFile.getUnixFile()))) {
        EDB edb = new EDB();
        EdbPrint ep = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, "XLSX", ps));
        ep.printStart("サマリー");
        ep.print(Plan1.createSummaryTable(MT4.mt4evaluation1, "全計画"));
        for (Plan1 plan1 : MT4.mt4evaluation1) {
          ep.print(Plan1.createSummaryTable(Arrays.asList(plan1), "中期計画【" + plan1.opId + "】"));
        }
        ep.printEnd();
        collectionFolder.collected(summaryFile);
      } catch (IOException ex) {
        ex.printStackTrace(Common.processLogWriter);
      }
    }

    static final String ReportInspectionResult = "報告書の検査結果";
    /**
     * For each plan with a report, lists warnings for unknown tags, nested tags and the plan's own
     * warnings. It then shows the report text left after removing tagged fields, empty paragraphs
     * and configured comment paragraphs, so editors can see what nothing extracts.
     */
    void makeReportInspection() {
      MT4File htmlFile = new MT4File(collectionFolder, ReportInspectionResult + ".html");

      EdbDoc.Container container = new EdbDoc.Container();
      for (P plan : this) {
        if (plan.docx_report == null) continue;

        // The page sits two folders below the root, inside 集積/<reportName>, hence "../../".
        EdbDoc.Container linkedTitle = (new EdbDoc.Container()).add(
          new EdbDoc.Text(plan.getTitle())
            .linkTo("../../" + plan.getPagePathFromTop(), HTML.Attr.Target_blank)
        );
        EdbDoc.Container warnings = EdbDoc.createListing(EdbDoc.ListingType.Unordered).fgc("red"); // 未定義タグや入れ子タグなどの警告を付け足していく
        for (DocXSDTExtractor.SDT sdt : plan.docx_report.getSDTList()) {
          if (!s_knownTags.contains(sdt.getTag())) {
            warnings.add(EdbDoc.createListItem("定義されていないタグ(「" + sdt.getTag() + "」)付きフィールドが設定されています．"));
          }
          for (String ntag : sdt.nestedTags()) {
            warnings.add(EdbDoc.createListItem("入れ子になっているタグ付きフィールドがあります．(「" + sdt.getTag() + "」の中に「" + ntag + "」)"));
          }
        }
        for (String warn : plan.l_report_warnings) {
          warnings.add(EdbDoc.createListItem(warn));
        }
        EdbDoc.Container contents
          = new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents)
            .fgc("black");
        if (warnings.hasContent()) {
          contents.add(EdbDoc.createHeading(4, "警告等", EdbDoc.TextSize.p90), warnings);
        }
        contents.add(
          EdbDoc.createHeading(4, "タグ付きフィールド，注釈文を取り除いた残り（抽出されない部分）", EdbDoc.TextSize.p90),
          plan.docx_report.getEdbDocContent(
            DocXSDTExtractor.Convert.ToHTML,
            DocXSDTExtractor.Opt_OpenLink_NewWindow,
            DocXSDTExtractor.Opt_Eliminate_SDTField,
            DocXSDTExtractor.Opt_Eliminate_EmptyParagraph,
            new DocXSDTExtractor.ConvertOption(DocXSDTExtractor.ConvertOptId.Eliminate_SpecifiedParagraph, s_report_comments)
          )
        );
        container.add(
          EdbDoc.createHeading(2)
            .add(
              HTMLPage.attachPopup(linkedTitle, plan.createQuickViewContent()),
              new EdbDoc.Text(" ( " + (new File(plan.docx_report.baseName)).getName() + ".docx )")
            ),
          contents
        );
      }

      MT4File.createFileWithoutFolderTimestampUpdate(
        htmlFile,
        (file) -> {
          try (
            HTMLPage htmlPage = new HTMLPage(file.getUnixFile())
          ) {
            htmlPage.begin(ReportInspectionResult, null);
            // The same two-level prefix reaches the icon from the collection folder.
            htmlPage.header("../../" + config_iconPath, evaluationName, ReportInspectionResult, null);
            htmlPage.print(container);
            htmlPage.footer(true);
            htmlPage.end();
          } catch (IOException ex) {
            ex.printStackTrace(Common.processLogWriter);
          }
        }
      );
      collectionFolder.collected(htmlFile);
    }

    String getGuidelineName() {
      return "実施要領等";
    }

    String getGuidelineFolder() {
      return "実施要領等/" + evaluationName;
    }

    /**
     * Builds one evaluation's section: a heading with guideline and result links and the plan
     * table, filtered to one manager's plans when a manager is given. The full index also gets
     * links to the collection files. The サマリー link appears only for the first evaluation, matching
     * makeReportSummary. With no plan rows a note replaces the table.
     */
    EdbDoc.Container createOverviewContent(MT4Page mt4page, MT4Manager manager) {
      EdbDoc.Container head = EdbDoc.createTableHead()
        .add(tableHeadRow(mt4page));
      EdbDoc.Container body = EdbDoc.createTableBody();
      for (P plan : this) {
        if (manager != null && !plan.isChargedBy(manager)) continue;
        EdbDoc.Container row = plan.tableBodyRow(mt4page);
        if (row != null) body.add(row);
      }
      EdbDoc.Container resultLink = new EdbDoc.Container();
      // The result link is added only when the glossary gave a result name.
      if (TextUtility.textIsValid(resultName)) {
        resultLink.repeatAdd(4, HTML.RawText.NBSpace);
        resultLink.add(
          MT4Page.createLinkToFolder(
            resultName,
            mt4page.getPathToTop() + "評価結果" + "/" + Evaluation.this.evaluationName
          ).add(HTML.Attr.Target_blank)
        );
      }

      EdbDoc.Container result
        = new EdbDoc.Container(
          EdbDoc.CT.Division,
          EdbDoc.createHeading(2, evaluationName)
            .repeatAdd(10, HTML.RawText.NBSpace)
            .add(MT4Page.createLinkToFolder(getGuidelineName(), mt4page.getPathToTop() + getGuidelineFolder())
              .add(HTML.Attr.Target_blank),
              resultLink
            ),
          body.hasContent()
          ? (new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents))
            .add(
              new EdbDoc.Container(
                ((manager != null)
                  ? descriptions.createDescriptionContent(evaluationName, "担当評価一覧", "説明")
                  : descriptions.createDescriptionContent(evaluationName, "説明")
                ),
                EdbDoc.createTable(HTML.Attr.v_class("simple"), HTML.Attr.v_width("95%"))
                  .add(head, body)
              ),
              manager != null
              ? null
              : EdbDoc.createListing(EdbDoc.ListingType.Definition)
                .add(
                  EdbDoc.createDefinitionTerm(EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p120)
                    .add(
                      MT4Page.createLinkToFolder("（集積）" + reportName, mt4page.getPathToTop() + "集積" + "/" + reportName).add(HTML.Attr.Target_blank)
                    ),
                  (this == MT4.mt4evaluation1
                  ? EdbDoc.createDefinitionDescription()
                    .add(
                      MT4Page.createLinkToFile(
                        "サマリー.xlsx",
                        new MT4File(mt4page.getPathToTop() + "集積" + "/" + reportName + "/サマリー.xlsx"),
                        EdbDoc.TextWeight.Bold
                      ),
                      new EdbDoc.Text(" … 報告書のTAG付フィールドの内容を抽出し，実施計画毎に整形したもの．").add(EdbDoc.TextSize.p95)
                    )
                  : null
                  ),
                  EdbDoc.createDefinitionDescription()
                    .add(
                      MT4Page.createLinkToFile(
                        "TAG抽出結果.xlsx",
                        new MT4File(mt4page.getPathToTop() + "集積" + "/" + reportName + "/TAG抽出結果.xlsx"),
                        EdbDoc.TextWeight.Bold
                      ),
                      new EdbDoc.Text(" … 報告書のTAG付フィールドの内容を抽出したもの．").add(EdbDoc.TextSize.p95)
                    ),
                  EdbDoc.createDefinitionDescription()
                    .add(
                      MT4Page.createLinkToFile(
                        evidenceName + "のリスト.xlsx",
                        new MT4File(mt4page.getPathToTop() + "集積" + "/" + reportName + "/" + evidenceName + "のリスト.xlsx"),
                        EdbDoc.TextWeight.Bold
                      ),
                      new EdbDoc.Text(" … 登録されている" + evidenceName + "のファイル名のリスト．").add(EdbDoc.TextSize.p95)
                    ),
                  EdbDoc.createDefinitionDescription()
                    .add(
                      MT4Page.createLinkToFile(
                        ReportInspectionResult,
                        new MT4File(mt4page.getPathToTop() + "集積" + "/" + reportName + "/" + ReportInspectionResult + ".html"),
                        EdbDoc.TextWeight.Bold, HTML.Attr.Target_blank
                      ),
                      new EdbDoc.Text(" … 報告書のフィールド抽出等について検査した結果．").add(EdbDoc.TextSize.p95)
                    )
                )
              )
          : new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents)
            .add(EdbDoc.createParagraph("★ 主として担当する評価はありません．"))
        );
      return result;
    }

    /**
     * Returns null when the evaluation has no KPI header creator (自己評価 and 認証評価 pass null) or when
     * no plan produced rows.
     */
    EdbDoc.Container createKPIOverviewContent(MT4Page mt4page, MT4Manager manager, EdbDoc.AttributeSpi... tableAttrs) {
      if (tableKPIHeadCreator == null) return null;
      EdbDoc.Content head = tableKPIHeadCreator.create(mt4page);
      EdbDoc.Container body = EdbDoc.createTableBody();
      for (P plan : this) {
        if (manager != null && !plan.isChargedBy(manager)) continue;
        body.add(plan.tableMetricBodyRows(mt4page));
      }
      return (body.hasContent()
        ? (new EdbDoc.Container())
        .add(
          EdbDoc.createTable(tableAttrs).add(head, body)
        )
        : null
      );
    }

    /**
     * Keeps plans for which sdgIsConcerned returns true for the given id, in plan order.
     */
    List<P> getSDGConcernPlans(String sdg) {
      ArrayList<P> list = new ArrayList<>();
      for (P plan : this) {
        if (plan.sdgIsConcerned(sdg)) list.add(plan);
      }
      return list;
    }
  }
	
	
	/**
	 * Reads 全体設定.xlsx (parameters, glossary, evaluations, managers, SDGs, plan sheets), then
	 * 埋め込み文.xlsx for descriptions, then two Word documents whose XML is dumped beside them. It
	 * returns false only when a workbook fails; a Word file that fails is logged and skipped. The
	 * glossary must exist before evaluations are named, and evaluations before setupPlans, because
	 * plan constructors register in them.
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
				if(!textIsValid(item)) continue;
				String value = row.getValue(sheet,"設定値").getText();
				// Items not listed here are ignored.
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
					config_EnableWriter = "可能".equals(value);
					break;
				case "閲覧サーバにコピー":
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
			P1_ReportName = glossary.getWord("中期計画","報告書","名称");
			P2_ReportName = glossary.getWord("活動計画","報告書","名称");
			P3_ReportName = glossary.getWord("自己評価","報告書","名称");
			CEA_ReportName = glossary.getWord("認証評価","報告書","名称");
			
			// Only the first two evaluations have a KPI header, so only they contribute tables to
			// the metrics tab.
			mt4evaluation1 = new Evaluation<>("P1",P1_EvaluationName,"中期計画",Plan1::new,
					P1_ReportName,"別添資料",Plan1::tableHeadRow,Plan1::createMetricHead);
			mt4evaluation2 = new Evaluation<>("P2",P2_EvaluationName,"活動計画",Plan2::new,
					P2_ReportName,"別添資料",Plan2::tableHeadRow,Plan2::createMetricHead);
			mt4evaluation2.reportFileIsYearlySeparated = true;
			mt4evaluation3 = new Evaluation<>("P3",P3_EvaluationName,"自己評価",Plan3::new,
					P3_ReportName,"根拠資料",Plan3::tableHeadRow,null);
			mt4evaluation4 = new MT4CEA("CEA",CEA_EvaluationName,"認証評価",MT4CEA.Region::new,
					CEA_ReportName,"根拠資料",MT4CEA.Region::tableHeadRow,null);
			mt4evaluations = new Evaluation<?>[] {
					mt4evaluation1,
					mt4evaluation2,
					mt4evaluation3,
					mt4evaluation4,
			};
			// Every glossary id here starts with the evaluation's planName, for example
			// 中期計画/報告書/年度.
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
				// The set is copied first because adding to a HashSet while iterating it would
				// throw ConcurrentModificationException.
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
			
			for(Evaluation<?> mt4e : mt4evaluations) {
				mt4e.setupPlans(uss.getSheet(mt4e.planName));
			}
			
			file = new MT4File(configDir, "埋め込み文.xlsx");
			config_Age.update(file);
			uss = UWorkbook.loadAsUSS(file.getUnixFile(), 0, 0, "", 0);
			// Descriptions must be loaded before any page is built, since every plan page calls
			// createDescriptionContent.
			descriptions = new Description(uss.getSheet("説明文"));
			
			try {
				file = new MT4File(configDir,"お知らせ.docx");
				config_Age.update(file);
				docx_notification = new DocXSDTExtractor(file.getUnixFile(), Common.processLogWriter);
				// Writes the XML dump next to the document unless the dump is already newer.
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
	
	/**
	 * Runs the whole build and logs to 処理情報/process-log.txt. Phases run in order; each one
	 * finishes for every evaluation before the next starts, because later phases read what earlier
	 * ones built in other plans. Inside a phase, plans run in parallel.
	 */
	static void make(MT4File configDir, boolean remake) {
	
		// If 処理情報 cannot be opened for the log, the exception goes to System.err and nothing is
		// built.
		try(PrintWriter logWriter = new PrintWriter(MT4File.root().concatenate("処理情報").concatenate("process-log.txt").getUnixFile())) {
			
			Common.processLogWriter = logWriter;
			
			// Set before loadConfig, which already writes the dumps of the settings documents.
			Common.forceRemake = remake;
			
			// Without a configuration there are no evaluations to process.
			if(!loadConfig(configDir)) return;
			
			for(Evaluation<?> mt4e : mt4evaluations) {
				mt4e.makeFolders();
			}

			MT4File pDir;
			
			pDir = new MT4File("集積");
			if(!pDir.exists()) pDir.mkdir();
			for(Evaluation<?> mt4e : mt4evaluations) {
				// Each evaluation collects into 集積/<reportName>. The file list is stored before
				// any output is produced.
				mt4e.collectionFolder = new Common.CollectionFolder(pDir, mt4e.reportName, null);
				mt4e.collectionFolder.mkdir();
				mt4e.collectionFolder.storeFileList();
			}

			for(Evaluation<?> mt4e : mt4evaluations) {
				// Every plan's report is loaded before any analysis starts.
				mt4e.stream().parallel().forEach((plan)->plan.loadReportContent());
			}
			for(Evaluation<?> mt4e : mt4evaluations) {
				mt4e.analyzeContent();
			}
			// Cross-referencing starts only after all analysis has finished, since Plan2 reads
			// Plan1 trees and Plan1 reads other Plan1 trees.
			for(Evaluation<?> mt4e : mt4evaluations) {
				mt4e.stream().parallel().forEach((plan)->plan.makeCrossReference());
			}
			// Plan pages need the cross-reference sets, so they are built last among the plan
			// phases.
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
			
			// The index page comes after the plan pages and reads the same plan data.
			mt4indexPage.makeIndexPage();
			
			Arrays.asList(mt4evaluations).stream().parallel().forEach((mt4e)->{
				mt4e.makeReportSummary();
				mt4e.makeReportInspection();
				mt4e.makeEvidenceFileList();
			});
			
			// Runs after every output has been collected, so none of this run's files is treated
			// as unreferenced.
			for(Evaluation<?> mt4e : mt4evaluations) {
				mt4e.collectionFolder.removeUnreferencedFiles();
			}
			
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
	 * Builds the tabbed body of the index page, or the plain per-evaluation sections for a manager
	 * page. Without a manager it adds the manager index tab (active first), one hidden tab per
	 * evaluation, the metrics tab and, when SDG content exists, the SDGs tab. A script selectTab
	 * shows one division and hides the rest. Each tab's id "tab-X" and division id "div-X" share
	 * the name X listed in tablist.
	 */
	static Container makePlanDivisions(MT4Page mt4page, MT4Manager manager) {
		Container container = new Container();

		Container tabContainer = new Container();
		StringBuilder tablist = new StringBuilder();
		
		Container head;
		Container body;
		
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
			// tablist starts with 'C1', so each later entry is prefixed with ", ". With a manager
			// the list would start with ", ", but it is never emitted then.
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
				// Passes a null manager, so every plan's metric rows are included.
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
			// The SDGs tab is added only when SDGs.createSDGsContent returns content.
			Content sdgsContent = SDGs.createSDGsContent(mt4page);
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

    static void makeAccessFile(MT4File outputDir) throws IOException {
        File uss_file = new MT4File(outputDir, "@T73アクセス").getUnixFile();
        EDB edb = new EDB();
        EdbPrint uss = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));
        uss.printStart("アクセス");
        EdbDoc.Container table = EdbDoc.createTable();
        table.add(EdbDoc.createTableTitle("アクセス"));
        EdbDoc.Container row = EdbDoc.createTableRow();
        for (String cn : new String[]{"FILE/FOLDER", "書グループ", "読グループ", "事務外読グループ", "事務外閲覧", "オプション", "通知アドレス"})
            row.add(EdbDoc.createCell(cn));
        table.add(row.enclosedBy(EdbDoc.CT.TableHead));
        EdbDoc.Container body = EdbDoc.createTableBody();
        body.add(EdbDoc.createTableRow().add(
                EdbDoc.createCell(""),
                EdbDoc.createCell(config_Supervisor),
                EdbDoc.repeat(2, EdbDoc.BlankCell),
                EdbDoc.createCell(config_PropagateToType73 ? "◯" : ""),
                EdbDoc.BlankCell,
                EdbDoc.BlankCell
        ));
        for (Evaluation<?> mt4e : mt4evaluations) body.add(mt4e.createAccessRows());
        table.add(body);
        uss.print(table);
        uss.printEnd();
        ((EdbDocUSS) uss.getDoc().getEngine()).getUSS().saveSpreadSheets(uss_file, 2, true);
    }

    /**
     * Logs tags that are not in the known set, then builds a table with one column per document.
     * It has a row for the header text and one row per known tag in set order. A cell joins all
     * fields with that tag by line breaks, using the Excel conversion or the plain text when that
     * is null.
     */
    static void printAllSDTList(ArrayList<DocXSDTExtractor> l_documents, Set<String> s_knownTags, MT4File xlsxFile) {
        for (DocXSDTExtractor docx : l_documents)
            for (DocXSDTExtractor.SDT sdt : docx.getSDTList())
                if (!s_knownTags.contains(sdt.getTag()))
                    Common.processLogWriter.println("Unknown TAG: " + sdt.getTag() + " in " + docx.baseName);
        EdbDoc.Container row;
        row = EdbDoc.createTableRow(Common.cell_border);
        row.add(EdbDoc.createCell("タグ"));
        for (DocXSDTExtractor docx : l_documents) row.add(EdbDoc.createCell(new File(docx.baseName).getName()));
        final EdbDoc.Container head = EdbDoc.createTableHead().add(row);
        final EdbDoc.Container body = EdbDoc.createTableBody();
        //最上段にヘッダー情報(文書構造)を入れる
        body.add(row = EdbDoc.createTableRow(Common.cell_border));
        row.add(EdbDoc.createCell("ヘッダー", EdbDoc.CellType.Header));
        for (DocXSDTExtractor docx : l_documents)
            row.add(EdbDoc.createCell(docx.getHeader()));
        for (String tag : s_knownTags) {
            body.add(row = EdbDoc.createTableRow(Common.cell_border));
            row.add(EdbDoc.createCell(tag, EdbDoc.CellType.Header));
            for (DocXSDTExtractor docx : l_documents) {
                EdbDoc.Container cell = EdbDoc.createCell(Common.cell_border);
                for (DocXSDTExtractor.SDT sdt : docx.getSDTs(tag)) {
                    if (cell.hasContent()) cell.add(EdbDoc.Text.NewLine);
                    cell.add(sdt.getEdbDocContent(DocXSDTExtractor.Convert.ToExcel) != null ?
                            sdt.getEdbDocContent(DocXSDTExtractor.Convert.ToExcel) :
                            new EdbDoc.Text(sdt.getTextContent()));
                }
                row.add(cell);
            }
        }
        MT4File.createFileWithoutFolderTimestampUpdate(xlsxFile, file -> {
            try (PrintStream ps = new PrintStream(new FileOutputStream(file.getUnixFile()))) {
                EDB edb = new EDB();
                EdbPrint ep = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, "XLSX", ps));
                ep.printStart("抽出結果");
                ep.print(EdbDoc.createTable("抽出結果").add(head, body));
                ep.printEnd();
            } catch (IOException ex) {
                ex.printStackTrace(Common.processLogWriter);
            }
        });
    }

    /**
     * docxファイルを読んで、そのコンテンツをhtmlファイルとして出力する
     *
     * @param docxContent   Content information in docx file
     * @param htmlFile      Target html file
     * @param toTopPath     relative path from htmlFile to the TOP folder
     * @param lastModified  Last modified time
     * @param withSDT       SDTの情報を表に出力するか
     */
    public static void printAllSdtContent_html(DocXSDTExtractor docxContent,
                                               MT4File htmlFile,
                                               String toTopPath,
                                               long lastModified,
                                               boolean withSDT) {

        // Regenerates when forced, when the page is missing, or when it is older than the source,
        // which is what a negative difference means. The page then takes the source's time, so an
        // unchanged source is skipped next run.
        if (Common.forceRemake ||
                !htmlFile.exists() ||
                htmlFile.lastModified() - lastModified < 0) {

            EdbDoc.Container container = new EdbDoc.Container();
            container.add(EdbDoc.createHeading(2, "内容"),
                    docxContent.getEdbDocContent(DocXSDTExtractor.Convert.ToHTML, DocXSDTExtractor.Opt_OpenLink_NewWindow)
                            .enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents)
                            .fgc("black"));
            if (withSDT) {
                EdbDoc.Container body = EdbDoc.createTableBody();
                for (DocXSDTExtractor.SDT sdt : docxContent.getSDTList())
                    body.add(EdbDoc.createTableRow(Common.cell_border).add(
                            EdbDoc.createCell(sdt.getTag(), Common.cell_border),
                            EdbDoc.createCell(sdt.getAlias(), Common.cell_border),
                            EdbDoc.createCell(sdt.getEdbDocContent(DocXSDTExtractor.Convert.ToHTML, DocXSDTExtractor.Opt_OpenLink_NewWindow), Common.cell_border)
                                    .fgc("black")
                    ));
                container.add(EdbDoc.createHeading(2, "フィールド抽出結果"),
                        EdbDoc.createTable()
                                .add(EdbDoc.createTableHead().add(EdbDoc.createTableRow(Common.cell_border).add(
                                        EdbDoc.createCell("タグ", HTML.Attr.v_width("15%"), EdbDoc.TextAlign.Center, Common.cell_border),
                                        EdbDoc.createCell("タイトル", HTML.Attr.v_width("15%"), EdbDoc.TextAlign.Center, Common.cell_border),
                                        EdbDoc.createCell("内容", HTML.Attr.v_width("70%"), EdbDoc.TextAlign.Center, Common.cell_border)
                                )), body).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents)
                );
            }
            MT4File.createFileWithoutFolderTimestampUpdate(htmlFile, file -> {
                try (HTMLPage htmlPage = new HTMLPage(file.getUnixFile())) {
                    htmlPage.begin(docxContent.getHeaderText(), null);
                    htmlPage.header(toTopPath + config_iconPath, "WORD(.docx) → HTML変換", new File(docxContent.baseName).getName(), null);
                    htmlPage.print(container);
                    htmlPage.footer(true);
                    htmlPage.end();
                } catch (IOException ex) {
                    ex.printStackTrace(Common.processLogWriter);
                }
            });
            // Stamps the page with the source time, not the write time, so the age check above
            // compares like with like.
            htmlFile.setLastModified(lastModified);

        }
    }

    /**
     * Docxファイルのxmlをそのままxmlファイルに出力する
     * @param docxContent   Content information in docx file
     * @param outDir        Target directory for xml output
     * @param lastModified  Last modified time
     * @throws IOException  IOExceptionの可能性有り
     */
    public static void printAllSdtContent_xml(DocXSDTExtractor docxContent, MT4File outDir, long lastModified) throws IOException {
        // baseName is the source path without ".docx", so the dump of "a.docx" is "a.xml".
        MT4File xmlFile = new MT4File(outDir, new File(docxContent.baseName).getName() + ".xml");
        // Same freshness rule as printAllSdtContent_html: rewrite when forced, missing, or older
        // than the source.
        if (Common.forceRemake ||
                !xmlFile.exists() ||
                xmlFile.lastModified() - lastModified < 0) {
            try (PrintWriter wr = IOUtility.openPrintWriter(xmlFile.getUnixFile())) {
                wr.println(docxContent.getXWPFDocument().getDocument().xmlText());
            }
            // The dump takes the document's time, so the next run skips it unless the document
            // changes.
            xmlFile.setLastModified(lastModified);
        }

    }

    /**
     * ファイルのコピーを行う
     *
     * @param src   コピー元
     * @param dst   コピー先
     * @throws IOException IO Exception
     */
    public static void copyFile(File src, File dst) throws IOException {
        // Copies only when forced, missing, or older than the source, then gives the copy the
        // source's time, so repeated runs copy nothing new.
        long lastModified = src.lastModified();
        if (Common.forceRemake ||
                !dst.exists() || (dst.lastModified() - lastModified < 0)) {
            // コピーしてみる.
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // コピーしたファイルの時刻を設定.
            dst.setLastModified(lastModified);
        }
    }

    /**
     * Writes one row per SDT with tag, alias and content, using the Excel conversion or plain text
     * when that is null. It follows the same freshness rule and timestamping as the HTML and XML
     * dumps.
     */
    public static void printAllSdtContent_xlsx(DocXSDTExtractor docxContent, MT4File xlsxFile, long lastModified) {
        if (Common.forceRemake ||
                !xlsxFile.exists() ||
                xlsxFile.lastModified() - lastModified < 0) {
            EdbDoc.Container body = EdbDoc.createTableBody();
            for (DocXSDTExtractor.SDT sdt : docxContent.getSDTList())
                if (sdt.getEdbDocContent(DocXSDTExtractor.Convert.ToExcel) != null)
                    body.add(EdbDoc.createTableRow(Common.cell_border).add(
                            EdbDoc.createCell(sdt.getTag(), Common.cell_border),
                            EdbDoc.createCell(sdt.getAlias(), Common.cell_border),
                            EdbDoc.createCell(sdt.getEdbDocContent(DocXSDTExtractor.Convert.ToExcel), Common.cell_border)
                    ));
                else
                    body.add(EdbDoc.createTableRow(Common.cell_border).add(
                            EdbDoc.createCell(sdt.getTag(), Common.cell_border),
                            EdbDoc.createCell(sdt.getAlias(), Common.cell_border),
                            EdbDoc.createCell(sdt.getTextContent(), Common.cell_border)
                    ));
            final EdbDoc.Container table = EdbDoc.createTable("抽出結果").add(
                    EdbDoc.createTableHead().add(EdbDoc.createTableRow(Common.cell_border).add(
                            EdbDoc.createCell("タグ", HTML.Attr.v_width("15%"), EdbDoc.TextAlign.Center, Common.cell_border),
                            EdbDoc.createCell("タイトル", HTML.Attr.v_width("15%"), EdbDoc.TextAlign.Center, Common.cell_border),
                            EdbDoc.createCell("内容", HTML.Attr.v_width("70%"), EdbDoc.TextAlign.Center, Common.cell_border)
                    )), body
            );
            MT4File.createFileWithoutFolderTimestampUpdate(xlsxFile, file -> {
                try (PrintStream ps = new PrintStream(new FileOutputStream(file.getUnixFile()))) {
                    EDB edb = new EDB();
                    EdbPrint ep = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, "XLSX", ps));
                    ep.printStart("抽出結果");
                    ep.print(table);
                    ep.printEnd();
                } catch (IOException ex) {
                    ex.printStackTrace(Common.processLogWriter);
                }
            });
            xlsxFile.setLastModified(lastModified);
        }
    }

}
