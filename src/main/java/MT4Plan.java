/*
 * Represents one plan's area within an evaluation: its named report subfolders on disk, the files
 * found in them and the DOCX report read from one of them. Each subfolder is an RFolder that
 * builds a file list and a name-to-path lookup map; the plan renders these as HTML listings,
 * manager links and access rows. makeFolders creates the directories. loadReportContent0 then
 * builds every subfolder's file list before choosing docx_report, so file listings and lookups
 * depend on it having run. Alerts and warnings gathered during loading are kept in two lists for
 * later display.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.DocXSDTExtractor;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;

// -------------------------------- 施策・事業に関する資料 --------------------------------
//
abstract
class MT4Plan extends MT4Page implements MT4Age.Ager {
	/**
	 * Owning evaluation; supplies the plan name, base directory, fiscal-year folder names, report
	 * settings and the collection folder used below.
	 */
	MT4.Evaluation<?> parent_mt4e;
	RFolder reportFolder;
	RFolder evidenceFolder;
	/**
	 * Filled only by loadReportContent0: an alert when the report for the fiscal year of interest
	 * is missing, and a warning when the fallback original report is used.
	 */
	List<String> l_report_alerts = new ArrayList<>();
	List<String> l_report_warnings = new ArrayList<>();

	/**
	 * One named subfolder of the plan directory, holding the files found there and a map for
	 * finding a file by its display name.
	 */
	static
	class RFolder implements MT4Age.Ager {
		MT4Plan mt4plan;
		String name;
		boolean recursive;
		boolean disclosure;
		/**
		 * Recomputed on each call from the plan's directory, so it follows the plan folder name.
		 */
		MT4File getDir() { return new MT4File(mt4plan.getDir(), name); }
		Set<String> s_reqExtensions = new HashSet<>();
		boolean hasFiscalYearFolders;
		/**
		 * Optional ordering used only when rendering the listing; when null, files appear in the
		 * order getFileList returned them.
		 */
		Function<Collection<String>,List<String>> fileListSorter = null;
		RFolder(MT4Plan plan, String folderName, boolean isRecursive, boolean isDisclosure, Set<String> reqExtensions, Function<Collection<String>,List<String>> sorter, boolean fiscalYearFolders) {
			mt4plan = plan;
			name = folderName; recursive = isRecursive; disclosure = isDisclosure;
			s_reqExtensions = reqExtensions; fileListSorter = sorter;
			hasFiscalYearFolders = fiscalYearFolders;
		}
		/**
		 * Updated by MT4Plan.makeFolders with the folder and its fiscal-year subfolders, and
		 * folded into the plan's own age there.
		 */
		MT4Age age = new MT4Age();
		public long getAge() { return age.getAge(); }

		void makeSubFolder(String sname) {
			MT4File edir = getDir().concatenate(sname);
			if(!edir.exists()) edir.mkdir();
		}

		List<String> l_fileList = new ArrayList<>();

		/**
		 * Lookup key to file path; the first registration of a key wins because registFile never
		 * overwrites an entry.
		 */
		private Map<String,String> m_name2file = new HashMap<>();
		/**
		 * Adds the given name as a key and also a second key built from the file path with
		 * replaceName. Invalid names and keys already present are ignored.
		 */
		private void registFile(String name,String fn) {
			if(!TextUtility.textIsValid(name)) return;
			if(!m_name2file.containsKey(name)) m_name2file.put(name,fn);
			String name2 = new MT4File(fn).replaceName(name).toString();
			if(TextUtility.textIsValid(name2) && !m_name2file.containsKey(name2)) m_name2file.put(name2,fn);
		}

		/**
		 * Six passes fix the priority of keys. PDFs are registered first under their base name,
		 * then its converted form, then its one-word form, and after that every file in the same
		 * three forms. Keys are never overwritten, so if "Plan.pdf" and "Plan.docx" both yield the
		 * key "Plan", it maps to the PDF. New paths are appended to l_fileList, which is not
		 * cleared first.
		 */
		void makeFileList() {
			l_fileList.addAll(Common.getFileList(getDir(),null,s_reqExtensions,recursive));
			for (String fn : l_fileList) {
				String name = new MT4File(fn).getBaseName();
				if(TextUtility.textIsValid(name) && "pdf".equalsIgnoreCase(new MT4File(fn).getExtension())) {
					registFile(name,fn);
				}
			}
			for (String fn : l_fileList) {
				String name = new MT4File(fn).getBaseName();
				if(TextUtility.textIsValid(name) && "pdf".equalsIgnoreCase(new MT4File(fn).getExtension())) {
					registFile(TextUtility.textConversion(name,false),fn);
				}
			}
			for (String fn : l_fileList) {
				String name = new MT4File(fn).getBaseName();
				if(TextUtility.textIsValid(name) && "pdf".equalsIgnoreCase(new MT4File(fn).getExtension())) {
					registFile(TextUtility.textToOneWord(TextUtility.textConversion(name,false)),fn);
				}
			}
			// No validity check is needed here because registFile already drops invalid names.
			for (String fn : l_fileList) {
				String name = new MT4File(fn).getBaseName();
				registFile(name,fn);
			}
			for (String fn : l_fileList) {
				String name = new MT4File(fn).getBaseName();
				if(!TextUtility.textIsValid(name)) continue;
				registFile(TextUtility.textConversion(name,false),fn);
			}
			for (String fn : l_fileList) {
				String name = new MT4File(fn).getBaseName();
				if(!TextUtility.textIsValid(name)) continue;
				registFile(TextUtility.textToOneWord(TextUtility.textConversion(name,false)),fn);
			}
			// Logs the full map only for disclosed folders.
			if(disclosure)
				for (Map.Entry<String,String> entry : m_name2file.entrySet())
					Common.processLogWriter.println("makeFileList: "+ getDir() +" : "+ entry.getKey() +" -> "+ entry.getValue());
		}
		
		/**
		 * Tries the plain name, then textConversion, then textToOneWord, mirroring the forms
		 * registered in makeFileList, each with an optional "subfolder/" prefix. Returns null when
		 * no form matches.
		 */
		String lookupFile(String subfolder,String name) {
			String fn = null;
			String prefix = TextUtility.textIsValid(subfolder) ? subfolder+"/" : "";
			fn = m_name2file.get(prefix+ name);
			if(fn != null) return fn;
			name = TextUtility.textConversion(name,false);
			fn = m_name2file.get(prefix+ name);
			if(fn != null) return fn;
			name = TextUtility.textToOneWord(name);
			fn = m_name2file.get(prefix+ name);
			return fn;
		}

		/**
		 * Builds one list item per file, with an icon and a link to the path relative to this
		 * folder. When quickViewInFrame is set, it also adds a hidden iframe behind an expander
		 * button. Returns null when there are no files so callers can show a "no files" message
		 * instead.
		 */
		EdbDoc.Container createFileListingContent(boolean quickViewInFrame) {
			EdbDoc.Container list = EdbDoc.createListing(EdbDoc.ListingType.Unordered);
			MT4File topFolder = getDir();
			List<String> l_files = l_fileList;
			if(fileListSorter != null) l_files = fileListSorter.apply(l_files);
			for (String fn : l_files) {
				EdbDoc.Container listItem = EdbDoc.createListItem();
				listItem.add(new EdbDoc.Container(
					EdbDoc.createImage(new MT4File(fn).getFileIconPath(),
						HTML.Style.Display_inline, new HTML.Style("margin-top","0px"), new HTML.Style("margin-bottom","0px"), EdbDoc.TextAlign.Bottom),
						EdbDoc.Text.Space,
						new EdbDoc.Text(fn)
					).linkTo(new MT4File(name,fn).urlEncoded(),EdbDoc.TextWeight.Bold,HTML.Attr.Target_blank)
				);
				if(quickViewInFrame) {
					String ext = new MT4File(fn).getExtension();
					if(TextUtility.textIsValid(ext)) {
						ext = ext.toLowerCase();
						String viewFile = fn;
						switch(ext) {
						// No break here: a docx falls through to the pdf case, so it keeps the
						// HTML file name that loadReportContent0 writes next to the docx. Any
						// other extension gets no preview.
						case "docx":
							viewFile = new MT4File(fn).replaceExtension("html").toString();
						case "pdf":
							break;
						default:
							viewFile = null;
							break;
						}
						// The preview frame is added only if the viewed file actually exists; for
						// a docx that means its HTML rendering has been generated.
						if(TextUtility.textIsValid(viewFile) && new MT4File(topFolder,viewFile).exists()) {
							String frameId = mt4plan.getUniqueElementId("frame");
							listItem.add(HTMLPage.createExpanderButton(frameId,"block",false));
							listItem.add(new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents,HTML.Attr.v_id(frameId),HTML.Style.Display_none)
								.add(new HTML.Tag("iframe",HTML.Attr.v_src(new MT4File(name,viewFile).urlEncoded()),HTML.Style.v_width("100%"),HTML.Style.v_height("384px"),new HTML.Style("border-width","0px"))
									.add(new EdbDoc.Text("インラインフレーム(<iframe>)対応のブラウザで御覧下さい．"))
								)
							);
						}
					}
				}
				list.add(listItem);
			}
			if(!list.hasContent()) return null;
			return list;
		}
	}

	/**
	 * Default page depth is 2 levels below the top.
	 */
	MT4Plan(MT4.Evaluation<?> mt4e) {
		super(2,"index.html");
		parent_mt4e = mt4e;
	}
	MT4Plan(int depth,MT4.Evaluation<?> mt4e) {
		super(depth,"index.html");
		parent_mt4e = mt4e;
	}

	/**
	 * Gives a path relative to the top, e.g. "planName/folderName/", with a trailing slash so
	 * page_htmlName can be appended.
	 */
	String getFolderPathFromTop() {
		return parent_mt4e.planName +"/"+ getFolderName() +"/";
	}
	String getPagePathFromTop() { return getFolderPathFromTop() + page_htmlName; }

	MT4Age age = new MT4Age();
	public long getAge() { return age.getAge(); }
	public abstract boolean isValid();
	public abstract String getFolderName();
	public MT4File getDir() { return new MT4File(parent_mt4e.getDir(), getFolderName()); }

	/**
	 * Creates the plan directory, each subfolder and, where flagged, one folder per fiscal year.
	 * Ages are updated along the way so the plan's age reflects its subfolders.
	 */
	public
	void makeFolders() {
		MT4File planDir = getDir();
		if(!planDir.exists()) planDir.mkdir();
		for(RFolder subFolder : getSubFolders()) {
			MT4File edir = new MT4File(planDir,subFolder.name);
			if(!edir.exists()) edir.mkdir();
			subFolder.age.update(edir);
			if(subFolder.hasFiscalYearFolders) {
				for(String fy : parent_mt4e.l_FiscalYearFolders) {
					MT4File edir2 = new MT4File(edir,fy);
					edir2.mkdir();
					subFolder.age.update(edir2);
				}
			}
			age.update(subFolder);
		}
	}

	/**
	 * Fallback report kept in the plan directory itself, loaded only when no usable report is
	 * found.
	 */
	static final String REPORT_ORIGINAL = "Report-original.docx";
	DocXSDTExtractor docx_report;
	public
	void loadReportContent0(MT4File.NameForm nf_report,MT4File.NameForm nf_report_linked,String reqTag) {
		for(RFolder subFolder : getSubFolders()) {
			subFolder.makeFileList();
		}
		MT4File originalReport = new MT4File(getDir(),REPORT_ORIGINAL);
		MT4File reportDir = reportFolder.getDir();
		for(String docxFile : Common.getFileList(reportDir,null,new HashSet<String>(Arrays.asList("docx")),false)) {
			if(new MT4File(docxFile).match(nf_report)) {
				try {
					// Empty files are skipped; the continue also skips the linked-form check for
					// that file.
					if(new MT4File(reportDir,docxFile).length() <= 0) continue;
					DocXSDTExtractor docx = new DocXSDTExtractor(new MT4File(reportDir,docxFile).getUnixFile(),Common.processLogWriter);
					if(docx_report == null || docxFile.startsWith(parent_mt4e.fiscalYearOfInterest)) docx_report = docx;
					MT4.printAllSdtContent_html(docx,new MT4File(reportDir,docxFile).replaceExtension("html"),getPathToTop()+"../",new MT4File(reportDir,docxFile).lastModified(),true);
					MT4.printAllSdtContent_xml(docx,MT4File.root().concatenate("処理情報").concatenate(parent_mt4e.reportName),new MT4File(reportDir,docxFile).lastModified());
					parent_mt4e.collectionFolder.collectFile(new MT4File(reportDir,docxFile),Common.forceRemake);
				} catch(IOException ex) { ex.printStackTrace(Common.processLogWriter); }
			}
			// Linked reports are rendered with the final flag false and never become docx_report.
			// A name matching both forms is parsed twice.
			if(new MT4File(docxFile).match(nf_report_linked)) {
				try {
					if(new MT4File(reportDir,docxFile).length() <= 0) continue;
					DocXSDTExtractor docx = new DocXSDTExtractor(new MT4File(reportDir,docxFile).getUnixFile(),Common.processLogWriter);
					MT4.printAllSdtContent_html(docx,new MT4File(reportDir,docxFile).replaceExtension("html"),getPathToTop()+"../",new MT4File(reportDir,docxFile).lastModified(),false);
					parent_mt4e.collectionFolder.collectFile(new MT4File(reportDir,docxFile),Common.forceRemake);
				} catch(IOException ex) { ex.printStackTrace(Common.processLogWriter); }
			}
		}
		// Alerts only when reports are separated by year and the chosen report's file name does
		// not start with the fiscal year, including when none was found.
		if(parent_mt4e.reportFileIsYearlySeparated && TextUtility.textIsValid(parent_mt4e.fiscalYearOfInterest)
			&& (
				docx_report == null
				|| !(new File(docx_report.baseName).getName().startsWith(parent_mt4e.fiscalYearOfInterest))
			)
		) {
			l_report_alerts.add(parent_mt4e.fiscalYearOfInterest +"の報告書は未登録です");
		}
		// The report counts as unusable if none was found, or if reqTag is given and the report
		// has no SDTs with that tag. If the original file exists, it is loaded instead. If that
		// parse throws, docx_report keeps its previous value, which may be null.
		if(docx_report == null || (TextUtility.textIsValid(reqTag) && docx_report.getSDTs(reqTag).isEmpty())) {
			Common.processLogWriter.println("MT4Plan.loadReportContent0: failed to load the valid report. ("+ reportDir +")");
			if(originalReport.exists()) {
				Common.processLogWriter.println("MT4Plan.loadReportContent0: load "+ originalReport +" instead of.");
				l_report_warnings.add("報告書ファイルが無いか，正常に読み込むことができませんでした．（代替ファイルを利用します）");
				try {
					docx_report = new DocXSDTExtractor(originalReport.getUnixFile(),Common.processLogWriter);
				} catch (IOException ex) { ex.printStackTrace(Common.processLogWriter); }
			}
		}
	}
	public abstract void loadReportContent();
	/**
	 * Default hooks: no SDG concern and empty action or achievement lists unless a subclass
	 * overrides them.
	 */
	public boolean sdgIsConcerned(String sdg) { return false; }
	public List<MT4TitledContent> getActionsConcernedSDG(String sdg) { return new ArrayList<>(); }
	public List<MT4TitledContent> getAchievementsConcernedSDG(String sdg) { return new ArrayList<>(); }
	public abstract EdbDoc.Content createQuickViewContent();
	public abstract void makePlanPage();
	public abstract List<RFolder> getSubFolders();
	public abstract String divId();

	static final String cn_manager = "担当課";
	static final String cn_contact = "担当（送付先）";
	List<String> l_managerNames = new ArrayList<>();
	String contact;
	/**
	 * One manager name per non-empty line; repeated calls append to the list.
	 */
	protected void configManager(String mgr) {
		if(!TextUtility.textIsValid(mgr)) return;
		for(String s : mgr.split("\n")) if(TextUtility.textIsValid(s)) l_managerNames.add(s);
	}
	/**
	 * Matches by exact name against the names given to configManager.
	 */
	public boolean isChargedBy(MT4Manager manager) {
		return l_managerNames != null && l_managerNames.contains(manager.myName);
	}

	abstract EdbDoc.Container tableBodyRow(MT4Page mt4page);
	EdbDoc.Container tableMetricBodyRows(MT4Page mt4page) { return null; };
	abstract void analyzeContent();
	abstract void makeCrossReference();

	MT4Content mt4contentTop = new MT4Content(this,"",null,null,null);

	/**
	 * Each subfolder gets a term with a folder link and an open-folder script button, a
	 * description, and a note on whether subfolders are included. Disclosed folders show their
	 * full file listing with preview frames; others show only a file count and carry class_UPDATE.
	 * Both depend on makeFileList having run.
	 */
	EdbDoc.Container createFolderListingContent() {
		EdbDoc.Container list = EdbDoc.createListing(EdbDoc.ListingType.Definition);
		for(RFolder subFolder : getSubFolders()) {
			HTML.Attr attrClass = subFolder.disclosure
				? null
				: class_UPDATE;
			list.add(EdbDoc.createDefinitionTerm(EdbDoc.TextSize.p200,attrClass)
					.add(new EdbDoc.Container(
						EdbDoc.createImage(new MT4File().getFolderIconPath(),HTML.Style.Display_inline, new HTML.Style("margin-top","0px"), new HTML.Style("margin-bottom","0px"), EdbDoc.TextAlign.Bottom, HTML.Style.v_height("24pt")),
						EdbDoc.Text.Space,
						new EdbDoc.Text(subFolder.name)
					).linkTo(subFolder.name +"/",HTML.Attr.Target_blank),
					EdbDoc.Text.Space,
					HTMLPage.createJavaScript("put_openrelfolder_button('"+ subFolder.name +"');").enclosedBy(EdbDoc.CT.Block,class_UPDATE)
				)
			);
			list.add(EdbDoc.createDefinitionDescription(attrClass).add(MT4.descriptions.createDescriptionContent(parent_mt4e.planName,"フォルダ",subFolder.name)));
			list.add(EdbDoc.createDefinitionDescription(attrClass).add(new EdbDoc.Text(
				(subFolder.recursive
					? "☆ サブフォルダのファイルも処理対象になります．"
					: "★ サブフォルダのファイルは処理対象にしません．"
				)
			)));
			EdbDoc.Container filelist = subFolder.createFileListingContent(subFolder.disclosure);
			if(filelist != null) {
				if(subFolder.disclosure) {
					list.add(EdbDoc.createDefinitionDescription(attrClass).add(
						new EdbDoc.Text("☆ 現在，登録されているファイルは以下のとおり．"),HTMLPage.createReloadButton()
					));
					list.add(EdbDoc.createDefinitionDescription(attrClass).add(filelist));
				} else {
					list.add(EdbDoc.createDefinitionDescription(attrClass).add(
						new EdbDoc.Text("☆ 現在，"+subFolder.l_fileList.size() +"個のファイルが登録されています．"),HTMLPage.createReloadButton()
					));
				}
			} else {
				list.add(EdbDoc.createDefinitionDescription(attrClass).add(
					new EdbDoc.Text("★ 現在，登録されているファイルはありません．"),HTMLPage.createReloadButton()
				));
			}
		}
		return list;
	}

	/**
	 * Element ids come from getUniqueElementId so the two expander buttons toggle their own hidden
	 * paragraphs.
	 */
	EdbDoc.Container createWebFolderInformation() {
		EdbDoc.Container info = new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_class("infoBox"));
		String divId1 = getUniqueElementId("div");
		String divId2 = getUniqueElementId("div");
		info.add(
			EdbDoc.createHeading(4,"◎ 『Webフォルダで開く』ボタンは，Microsoft Edge [Internet Explorer互換モード]のみで動作します．").add(HTMLPage.createExpanderButton(divId1,"block",false)),
			new EdbDoc.Container(
				EdbDoc.createParagraph("事務用PCのMicrosoft Edgeは本サーバのコンテンツに対してはInternet Explorer互換モードで動作するように設定されていますので，『Webフォルダで開く』ボタンを利用可能です．"),
				EdbDoc.createParagraph("Google Chrome等の他のブラウザを利用している場合には，各フォルダ（「報告書」等）を開き，そのページ中の「◎ Windows 10 で Edge [Internet Explorer互換モード]以外のブラウザをお使いの方」の説明書きに記載されているアドレスをWindowsのファイルブラウザ（エクスプローラー）に入力してWebフォルダを開いて下さい．")
			).add(HTML.Attr.v_id(divId1),HTML.Style.Display_none),
			EdbDoc.createHeading(4,"◎ ファイルを登録してから本ページに反映（手動で").add(HTMLPage.createReloadButton()).addText("が必要）されるには処理状況により数分程度を要します．").add(HTMLPage.createExpanderButton(divId2,"block",false)),
			new EdbDoc.Container(
				EdbDoc.createParagraph().add(
					new EdbDoc.Text("ページ上部に表示されているメニューに「"),
					new EdbDoc.Text(" 処理中 ").bgc("#ffc0c0"),
					new EdbDoc.Text("」または「"),
					new EdbDoc.Text(" 処理待 ").bgc("#ffc0c0"),
					new EdbDoc.Text("」の表示がある場合には処理が終了していない可能性がありますので，緑色（"),
					new EdbDoc.Text(" 　　　 ").bgc("#c0ffc0"),
					new EdbDoc.Text("）になるまでしばらくお待ち下さい．")
				)
			).add(HTML.Attr.v_id(divId2),HTML.Style.Display_none)
		);
		return info.enclosedBy(EdbDoc.CT.Division,class_UPDATE);
	}

	/**
	 * Known managers become links; unknown names stay plain text.
	 */
	EdbDoc.Content createManagerListContent() {
		EdbDoc.Container list = EdbDoc.createBlock();
		for(String mgr : l_managerNames) {
			EdbDoc.Content con = new EdbDoc.Text(mgr);
			MT4Manager manager = MT4.m_name2manager.get(mgr);
			if(manager != null) con = manager.createLinkContent(this);
			// The separator goes before every item except the first, using the emptiness of the
			// list as the test.
			if(list.hasContent()) list.add(new EdbDoc.Text("，"));
			list.add(con);
		}
		return list;
	}

	EdbDoc.Container createAccessRows() {
		EdbDoc.Container rows = new EdbDoc.Container();
		StringBuilder writer = new StringBuilder().append(MT4.config_Supervisor);
		if(TextUtility.textIsValid(MT4.config_RPA_UID)) writer.append(","+ MT4.config_RPA_UID);
		for(String mgr : l_managerNames) {
			MT4Manager manager = MT4.m_name2manager.get(mgr);
			if(manager == null) continue;
			for(String t73div : manager.t73name.split(","))
				writer.append(",@"+ t73div);
		}
		StringBuilder readers = new StringBuilder();
		for(RFolder subFolder : getSubFolders()) {
			EdbDoc.Container row = EdbDoc.createTableRow()
				.add(EdbDoc.createCell(parent_mt4e.planName +"/"+ getFolderName() +"/"+ subFolder.name))
				.add(EdbDoc.createCell(MT4.config_EnableWriter ? writer : MT4.config_Supervisor));
			if(subFolder.disclosure) { 
					row.add(EdbDoc.repeat(2,EdbDoc.BlankCell));
					row.add(EdbDoc.createCell(MT4.config_PropagateToType73 ? "◯" : ""));
			} else {
				row.add(EdbDoc.repeat(2,EdbDoc.createCell(writer)));
				row.add(EdbDoc.createCell("×"));
			}
			row.add(EdbDoc.BlankCell,EdbDoc.createCell(MT4.config_NotifyAddress));
			rows.add(row);
		}
		return rows;
	}
}
