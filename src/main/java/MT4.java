import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.DocXSDTExtractor;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;

public class MT4 {

	static final boolean OnlyFolderView = true;

	static String	config_Supervisor = "@MY",
					config_NotifyAddress = "",
					config_RPA_UID = "",
					config_PageHeader = "",
					config_Title = "",
					config_iconPath = "設定/icons/tokupon_2.png";
	static boolean	config_EnableWriter = false,
					config_PropagateToType73 = false;

	static MT4Age config_Age = new MT4Age();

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
	 * The report names are not final and may be reassigned after loading.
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
	 * These stay null until something assigns them.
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
	 * This is the same folder name as the disclosed evidence folder of the third evaluation.
	 */
	static final String Resource4Folder2Name_disclosure = Resource3FolderName_disclosure;

	static Glossary glossary;
	static class Glossary {
		Map<String, List<String>> m_id2word = new HashMap<>();
		Glossary(USS.USheet sheet) {
			for (USS.URow row : sheet) {
				String id = row.getValue(sheet, "ID").getText();
				String word = row.getValue(sheet, "語句").getText();
				if (TextUtility.textIsValid(id)) {
					List<String> list = m_id2word.get(id);
					if (list == null) m_id2word.put(id, list = new ArrayList<>());
					list.add(word);
				}
			}
		}
		String getWord(String... ids) {
			// Only the first word stored for the key is returned; later rows with the same ID are
			// reachable only through getWords.
			List<String> list = m_id2word.get(Common.concatenate("/", ids));
			String word = "";
			if (list != null && list.size() > 0) word = list.get(0);
			return TextUtility.textIsValid(word) ? word : "";
		}
		List<String> getWords(String... ids) {
			List<String> list = m_id2word.get(Common.concatenate("/", ids));
			// This is the live list from the map, so changing it changes the glossary; a missing
			// key gives a fresh empty list.
			if (list != null) return list;
			return new ArrayList<>();
		}
	}

	static Description descriptions;
	static class Description {
		Map<String, String> m_id2description = new HashMap<>();
		Map<String, String> m_id2type = new HashMap<>();
		Description(USS.USheet sheet) {
			for (USS.URow row : sheet) {
				String id = row.getValue(sheet, "ID").getText();
				String type = row.getValue(sheet, "タイプ").getText();
				String desc = row.getValue(sheet, "説明文").getText();
				if (TextUtility.textIsValid(id)) {
					// A repeated ID overwrites both the type and the text of the earlier row.
					m_id2type.put(id, type);
					m_id2description.put(id, desc);
				}
			}
		}
		String getDescription(String... ids) {
			String desc = m_id2description.get(Common.concatenate("/", ids));
			return TextUtility.textIsValid(desc) ? desc : "";
		}
		EdbDoc.Container createDescriptionContent(String... ids) {
			String description = getDescription(ids);
			if (!TextUtility.textIsValid(description)) return null;
			String[] descs = description.split("\n");
			// A description made only of line breaks splits to an empty array and ends at the
			// final return null.
			if (descs != null && descs.length > 0) {
				if (descs.length == 1) {
					return EdbDoc.createTable(HTML.Attr.v_width("95%"), HTML.Style.Display_inline, HTML.Attr.v_title("説明文: "+Common.concatenate("/", ids)))
							.add(EdbDoc.createTableBody()
									.add(EdbDoc.createTableRow()
											.add(EdbDoc.createCell(description,
													HTML.Style.TextIndent_1em, Common.cell_description_border))));
				}
				else {
					// The type is looked up with the same joined key as the text: "段落" gives
					// paragraphs, and any other type gives a bullet list.
					if ("段落".equals(m_id2type.get(Common.concatenate("/", ids)))) {
						EdbDoc.Container con = new EdbDoc.Container();
						for (String desc: descs) {
							// Blank lines are dropped, and if none remain the method returns null
							// instead of an empty table.
							if (TextUtility.textIsValid(desc)) con.add(EdbDoc.createParagraph(desc));
						}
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

	static DocXSDTExtractor docx_notification;

	static class IndexPage extends MT4Page {
		IndexPage() { super(0, "index.html"); }
		@Override String getFolderPathFromTop() { return ""; }
		@Override String getPagePathFromTop() { return getFolderPathFromTop()+page_htmlName; }
		@Override String getTitle()	{ return Top_Name; }
		@Override       EdbDoc.Content createLinkContent(MT4Page mt4page, EdbDoc.AttributeSpi... attrs) {
			return new EdbDoc.Container().add(new EdbDoc.Text(Top_Name).linkTo(mt4page.getPathToPage(this), attrs));
		}
		void makeIndexPage() {
			EdbDoc.Container container = new EdbDoc.Container();

			container.add(createNaviContent());
			
			container.add(createNotificationContent("登録/"+Top_Name).enclosedBy(EdbDoc.CT.Division, class_UPDATE));
			container.add(createNotificationContent("閲覧/"+Top_Name).enclosedBy(EdbDoc.CT.Division, class_BROWSE));
			container.add(makePlanDivisions(this, null));

			// write the SDT tags extracted from every report into each evaluation's collection folder
			for (Evaluation<?> mt4e: mt4evaluations) {
				// Plans without a parsed report are left out, so a plan with no report adds
				// nothing to the TAG file.
				ArrayList<DocXSDTExtractor> l_documents = mt4e.stream()
					.filter(p -> p.docx_report != null)
					.map(p -> p.docx_report)
					.collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
				printAllSDTList(l_documents, mt4e.s_knownTags,
						mt4e.collectionFolder.concatenate("TAG抽出結果.xlsx"));
				mt4e.collectionFolder.collected(
						new MT4File("TAG抽出結果.xlsx"));
			}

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
	static void loadManager(USS.USheet sheet) {
		for (USS.URow row: sheet) {
			MT4Manager manager = new MT4Manager(
					row.getValue(sheet, "担当課").getText(),
					row.getValue(sheet, "フォルダ").getText(),
					row.getValue(sheet, "T73担当課").getText());
			// Rows without a valid name are skipped; a repeated name stays twice in l_managers,
			// while the map keeps the last one.
			if (TextUtility.textIsValid(manager.myName)) {
				l_managers.add(manager);
				m_name2manager.put(manager.myName, manager);
			}
		}
	}

	static List<SDGs.SDG> l_SDGs = new ArrayList<>();
	static Map<String, SDGs.SDG> m_SDGs_id2sdg = new HashMap<>();
	static void loadSDGs(USS.USheet sheet) {
		for (USS.URow row: sheet) {
			SDGs.SDG sdg = new SDGs.SDG(
					row.getValue(sheet, "SDG").getText(),
					row.getValue(sheet, "タイトル").getText(),
					"設定/icons/"+row.getValue(sheet, "アイコン").getText(),
					row.getValue(sheet, "UNICURL").getText(),
					row.getValue(sheet, "2030アジェンダ目標").getText(),
					row.getValue(sheet, "活動URL").getText());
			// Same rule as managers: rows without an id are skipped, and a duplicate id appears
			// twice in the list but only once in the map.
			if (TextUtility.textIsValid(sdg.id)) {
				l_SDGs.add(sdg);
				m_SDGs_id2sdg.put(sdg.id, sdg);
			}
		}

	}

	static class Plan1 extends MT4Plan {
		static final String cn_class1 = "区分1", cn_class2 = "区分2", cn_opId = "中期計画";
		String	class1, class2, opId;
		List<RFolder> l_subFolders = new ArrayList<>();
		/**
		 * These sets keep insertion order; iterating a synchronized set still needs a synchronized
		 * block on the set itself.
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
			// mt4evaluation1 must already be assigned before any Plan1 is built, because both the
			// superclass call and the registration below use it.
			super(mt4evaluation1);

			class1							= row.getValue(sheet, cn_class1).getText();
			class2							= row.getValue(sheet, cn_class2).getText();
			opId							= row.getValue(sheet, cn_opId).getText();
					configManager(			  row.getValue(sheet, "担当課").getText());
			contact							= row.getValue(sheet, "担当（送付先）").getText();

			l_subFolders.add(reportFolder	= new RFolder(this, ReportFolderName, true, true, new HashSet<>(Arrays.asList(new String[]{"docx", "xlsx"})), this::reportSort, false));
			l_subFolders.add(evidenceFolder	= new RFolder(this, ResourceFolderName_attach, true, true, new HashSet<>(Arrays.asList(new String[]{"doc", "docx", "xls", "xlsx", "pdf"})), null, false));
			// This folder is not kept in a field, so it can only be reached through l_subFolders.
			l_subFolders.add(				  new RFolder(this, ResourceFolderName_concealed, true, false, new HashSet<>(Arrays.asList(new String[]{"doc", "docx", "xls", "xlsx", "pdf"})), null, false));

			// Plans are keyed by opId alone, so a later row with the same opId replaces the
			// earlier one in m_id2plan.
			mt4evaluation1.m_id2plan.put(opId, this);
		}
		/**
		 * A row with an empty 区分1 yields a plan that reports itself invalid.
		 */
		@Override public boolean		isValid()				{ return TextUtility.textIsValid(class1); }
		@Override public String			divId()					{ return parent_mt4e.planName+"-"+opId; }
		@Override public String			getFolderName()			{ return opId; }
		@Override public List<RFolder>	getSubFolders()			{ return l_subFolders; }
		@Override       String			getTitle()				{ return parent_mt4e.planName+"【"+opId+"】"; }
		@Override       EdbDoc.Content	createLinkContent(MT4Page mt4page, EdbDoc.AttributeSpi... attrs) {
			return new EdbDoc.Container(new EdbDoc.Text(parent_mt4e.planName+"【"), new EdbDoc.Text(opId).linkTo(mt4page.getPathToPage(this), attrs), new EdbDoc.Text("】"));
		}
		@Override public EdbDoc.Content	createQuickViewContent() {
			// Only the first child named "中期計画" is shown; null comes back when there is no report
			// or no such child.
			if (docx_report != null) {
				for (MT4Content mt4con: mt4contentTop.children(cn_opId))
					return mt4con.createQuickViewTable();
			}
			return null;
		}
	}
	static Evaluation<Plan1> mt4evaluation1;
	static Evaluation<Plan2> mt4evaluation2;
	static Evaluation<Plan3> mt4evaluation3;
	static MT4CEA mt4evaluation4;

	static Evaluation<?>[] mt4evaluations;

}
