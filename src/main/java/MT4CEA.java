/*
 * Builds the pages, folders and file lists for a certification evaluation split into six
 * evaluation areas. The constructor reads a master self-evaluation workbook with Apache POI and
 * builds a tree of areas, criteria and analysis items from the glossary. Each sheet row then
 * becomes a Region, which registers itself with every area that holds an analysis item it covers.
 * Regions gather their folder files into the shared static map m_all_evidenceFiles, keyed by base
 * name. The page builders match those files to each analysis item's expected evidence, either by
 * the naming rules or by the file names a region's own workbook lists. Region rows need
 * l_def_regions and the master analysis info, so the constructor must run before any Region is
 * built; analyzeContent must run before any page is made.
 */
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static jp.ac.tokushima_u.db.common.TextUtility.textConversion;
import static jp.ac.tokushima_u.db.common.TextUtility.textFromReal3g;
import static jp.ac.tokushima_u.db.common.TextUtility.textIsValid;
import jp.ac.tokushima_u.db.media.EdbDocUSS;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbDoc.AttributeSpi;
import jp.ac.tokushima_u.edb.EdbDoc.Container;
import jp.ac.tokushima_u.edb.EdbDoc.Content;
import jp.ac.tokushima_u.edb.EdbDoc.Text;
import static jp.ac.tokushima_u.edb.EdbDoc.createBlock;
import static jp.ac.tokushima_u.edb.EdbDoc.createCell;
import static jp.ac.tokushima_u.edb.EdbDoc.createDefinitionDescription;
import static jp.ac.tokushima_u.edb.EdbDoc.createDefinitionTerm;
import static jp.ac.tokushima_u.edb.EdbDoc.createHeading;
import static jp.ac.tokushima_u.edb.EdbDoc.createListing;
import static jp.ac.tokushima_u.edb.EdbDoc.createParagraph;
import static jp.ac.tokushima_u.edb.EdbDoc.createTable;
import static jp.ac.tokushima_u.edb.EdbDoc.createTableBody;
import static jp.ac.tokushima_u.edb.EdbDoc.createTableHead;
import static jp.ac.tokushima_u.edb.EdbDoc.createTableRow;
import jp.ac.tokushima_u.edb.EdbPrint;
import jp.ac.tokushima_u.edb.doc.HTML;
import jp.ac.tokushima_u.edb.doc.HTML.RawText;
import jp.ac.tokushima_u.edb.doc.HTML.Style;
import static jp.ac.tokushima_u.edb.doc.HTML.Attr.Class_contents;
import static jp.ac.tokushima_u.edb.doc.HTML.Attr.Disabled;
import static jp.ac.tokushima_u.edb.doc.HTML.Attr.Selected;
import static jp.ac.tokushima_u.edb.doc.HTML.Attr.Target_blank;
import static jp.ac.tokushima_u.edb.doc.HTML.Attr.Width_p100;
import static jp.ac.tokushima_u.edb.doc.HTML.Attr.v_title;
import static jp.ac.tokushima_u.edb.doc.HTML.Attr.v_value;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Iterating over this evaluation yields its Region objects, in the form "for(Region r: this)" used
 * throughout. Most of the static fields below are shared by every Region and page builder of the
 * class.
 */
public class MT4CEA extends MT4.Evaluation<MT4CEA.Region>{

    //////////////////////////////////////////////////////////////////////
    // 大学機関別認証評価 [CEA]
    //////////////////////////////////////////////////////////////////////

    // 領域
    static class Region extends MT4Plan{
	// キーワード
	static final String cn_region = "領域等";
	/**
	 * Column headings looked up in each sheet row by the constructor. tableHeadRow reuses
	 * cn_region, cn_orgNo and cn_shareRegion as visible header labels, so renaming one changes
	 * both the sheet lookup and the table text.
	 */
	static final String cn_folder = "フォルダ";
	static final String cn_providerId = "担当ID";
	static final String cn_orgNo = "組織番号";
	static final String cn_note = "擬似";
	static final String cn_shareRegion = "共用";
	static final String cn_analyses = "分析項目";
	// 領域等
	String targetRegion;
	/**
	 * Set only for rows whose area text starts with "領域6-", to what follows that prefix. For
	 * example "領域6-X" gives "X". It stays null for the other rows, which is why getOrgName
	 * substitutes an empty text.
	 */
	String orgName;
	/**
	 * Holds the ids of the DEF_Regions in which this row covers at least one analysis item. It is
	 * filled at the end of the constructor and read by makePlanPage and by setupPlans when share
	 * names are filled in.
	 */
	Set<String> s_enclosedRegionIds = new HashSet<>();
	// フォルダ
	String folderName;
	// 担当ID
	String providerId;
	// 組織番号
	String orgNo;
	// 擬似
	String note;
	// 領域が事務局かの判定
	boolean adminBureau;
	// 領域が擬似か
	boolean pseudo = false;
	// 領域が領域6かの判定
	boolean isRegion6 = false;
	// 共用に記載している領域名
	ArrayList<String> l_shareRegionNames = new ArrayList<>();
	// 共用領域
	ArrayList<Region> l_shareRegions = new ArrayList<>();
	// 根拠資料として利用できる組織番号(領域6用)
	HashSet<String> s_evidenceOrgNos = new HashSet<>();
	// 分析項目
	Set<String> s_analyses = new HashSet<>();
	// 別紙様式のフォルダ
	RFolder formedEvidenceFolder;
	// サブフォルダ
	List<RFolder> l_subFolders = new ArrayList<RFolder>();
	// 自己評価書
	SelfEvaluationWorkbook sebook = null;
	// 領域6の共用領域フォルダのマージ
	Region aggregateTo = null;
	/**
	 * Chooses the region under whose folder a replicated evidence file is filed. A provider
	 * outside area 6 returns the argument, which is the region whose page row is being built. A
	 * real area-6 provider returns itself. A pseudo area-6 provider returns the aggregateTo target
	 * that setupPlans set, or itself when none was set. For example, a file from a pseudo area-1
	 * row shown on area 1's row for region R is filed under R.
	 */
	Region aggregateTo(Region dr){
	    if(! isRegion6) return dr;
	    if(! pseudo ) return this;
	    if(aggregateTo != null) return aggregateTo;
	    return this;
	}
	/**
	 * Reads one sheet row. The order matters: s_analyses must be complete before the closing loop,
	 * because hasApplicableAnalysis asks isApplicable, which reads that set.
	 */
	Region(USS.URow row, USS.USheet sheet){
	    super(3, MT4.mt4evaluation4);
	    // 領域
	    targetRegion = row.getValue(sheet, cn_region).getText();
	    // For example, "領域6-abc" sets isRegion6 and makes orgName "abc". Any other text leaves
	    // both at their defaults.
	    if(targetRegion.startsWith("領域6-")){
		isRegion6 = true;
		orgName = targetRegion.substring("領域6-".length());
	    }
	    // フォルダ
	    folderName = row.getValue(sheet, cn_folder).getText();
	    // 担当ID
	    providerId = row.getValue(sheet, cn_providerId).getText();
	    // 組織番号
	    orgNo = row.getValue(sheet, cn_orgNo).getText();
	    // 擬似
	    note = row.getValue(sheet, cn_note).getText();
	    // pseudo is true for any non-empty note, so every adminBureau row is also pseudo.
	    // adminBureau further requires the note to contain "（事務局）".
	    adminBureau = textIsValid(note) && note.contains("（事務局）");
	    pseudo = textIsValid(note);
	    // 共用領域
	    String shareRegion = row.getValue(sheet, cn_shareRegion).getText();
	    // An area-6 row may always use evidence carrying its own organisation number.
	    // analyzeContent later adds the numbers of shared area-6 regions.
	    if(isRegion6 && textIsValid(orgNo)){
		s_evidenceOrgNos.add(orgNo);
	    }
	    if(textIsValid(shareRegion)){
		// Line breaks and commas both separate names, and pieces that fail textIsValid are
		// dropped. For example, "A\nB,C" gives A, B and C.
		for(String s: shareRegion.replaceAll("\n", ",").split(",")){
		    if(textIsValid(s)) l_shareRegionNames.add(s);
		}
	    }
	    // 分析項目
	    if(pseudo && textIsValid(providerId)){
		// 擬似領域は、担当IDの担当する任意の分析項目を対象とする
		for(DEF_Region def_region: l_def_regions){
		    // Area 6 definitions are skipped, so this branch never gives a pseudo row an area-6
		    // item. Items with no master workbook info are skipped as well, since their providers
		    // are unknown.
		    if(def_region.isRegion6) continue;
		    for(DEF_Criterion criterion: def_region){
			for(DEF_Analysis analysis: criterion){
			    if(analysis.anaInfo != null){
				if(analysis.anaInfo.isProvidedBy(providerId)){
				    s_analyses.add(analysis.id);
				}
			    }
			}
		    }
		}
	    }
	    else{
		// 擬似領域以外は、分析項目欄に記載された分析項目を対象とする
		String analyses = row.getValue(sheet, cn_analyses).getText();
		// Rows that are not pseudo, and pseudo rows without a provider ID, use the listed items.
		// The separator rules are the same as for the share column.
		if(textIsValid(analyses)){
		    for(String s: analyses.replaceAll("\n", ",").split(",")){
			if(textIsValid(s)) s_analyses.add(s);
		    }
		}
	    }
	    // 担当課
	    configManager(row.getValue(sheet, "担当課").getText());
	    // 連絡先
	    contact = row.getValue(sheet, "担当（送付先）").getText();
	    // 自己評価書のフォルダ
	    // 擬似かつ領域6の場合は作成しない
	    if(! (pseudo && isRegion6) ) l_subFolders.add(reportFolder =
		new RFolder(this, "自己評価書", false, true, new HashSet<>(Arrays.asList("xlsx")), null, false));
	    // 別紙様式のフォルダ
	    l_subFolders.add(formedEvidenceFolder =
		new RFolder(this, "別紙様式", false, true, new HashSet<>(Arrays.asList("pdf")), null, false));
	    // 根拠資料のフォルダ
	    l_subFolders.add(evidenceFolder =
		    new RFolder(this, "根拠資料", false, true, new HashSet<>(Arrays.asList("pdf")), null, false));
	    // 領域->Region
	    MT4.mt4evaluation4.m_id2plan.put(targetRegion, this);
	    // 領域/基準/分析項目への参照
	    for(DEF_Region defRegion: l_def_regions){
		// This is what fills DEF_Region.l_regions, in sheet-row order. createRegionOverview1
		// relies on that order when it takes l_regions.get(0) for pseudo rows, and
		// getRegularRegions keeps it.
		if(! defRegion.hasApplicableAnalysis(this)) continue;
		s_enclosedRegionIds.add(defRegion.id);
		defRegion.l_regions.add(this);
	    }
	}
	// 組織名の取得
	String getOrgName(){
	    // Returns an empty text instead of null for rows outside area 6, so the result can go
	    // straight into a Text.
	    return textIsValid(orgName) ? orgName : "";
	}
	// 領域が分析項目へ該当するか
	boolean isApplicable(DEF_Analysis analysis){
	    // Matches by exact id string, so an id written in the sheet or found by provider must
	    // equal the glossary's analysis id character for character.
	    return s_analyses.contains(analysis.id);
	}
	@Override
	public void makeFolders(){
	    // After the base folders exist, every subfolder gets the same two extra folders: one for
	    // reference material from the previous review and one for source material.
	    super.makeFolders();
	    // 参考資料等のサブフォルダの準備
	    for(RFolder subFolder: getSubFolders()){
		for(String sname: new String[]{"（参考）前回受審時資料等", "元資料等"}){
		    subFolder.makeSubFolder(sname);
		}
	    }
	}
	@Override
	public boolean isValid(){
	    // A row counts as valid only when its 領域等 cell holds text.
	    return textIsValid(targetRegion);
	}
	@Override
	public String getFolderName(){
	    // Places the region's folder under 学内収集用, which MT4CEA.makeFolders creates before it asks
	    // each Region for its folders.
	    return "学内収集用/" + folderName;
	}
	@Override
	public String divId(){
	    return parent_mt4e.planName + "-" + targetRegion;
	}
	@Override
	public List<RFolder> getSubFolders(){
	    return l_subFolders;
	}
	// タイトル文字列
	@Override
	String getTitle(){
	    return "領域等：" + targetRegion;
	}
	// クイックビューのリンク
	@Override
	Content createLinkContent(MT4Page mt4page, AttributeSpi ... attrs){
	    return new Container(
		new Text("領域等："),
		new Text(targetRegion).linkTo(mt4page.getPathToPage(this), attrs));
	}
	// クイックビュー
	@Override
	public Content createQuickViewContent(){
	    // The note wins when present. Area-6 rows show the area-6 id and title with the
	    // organisation name in full-width brackets. Other rows get their title from the glossary
	    // under their own area text.
	    String text = targetRegion;
	    if(textIsValid(note)) text = note;
	    else if(isRegion6) text = def_region6.id + " " + def_region6.title + (
		"（" + orgName + "）");
	    else text = targetRegion + " " + MT4.glossary.getWord("認証評価", targetRegion, "タイトル");
	    return Common.createQuickViewTable(
		"認証評価 : " + targetRegion, EdbDoc.createCell(text));
	}
	// ページ作成時に出力された警告
	Common.MessageContainer warningMessages = new Common.MessageContainer();
	// 内容説明ぺージ
	@Override
	public void makePlanPage(){
	    // コンテナ
	    Container container = new Container();
	    // ナビ
	    container.add(createNaviContent());
	    // Notification
	    container.add(createNotificationContent(parent_mt4e.evaluationName));
	    // 各種ガイドライン
	    Container list = createListing(EdbDoc.ListingType.Definition);
	    {
		// The first three entries link to fixed folders under 認証評価, with paths made relative to
		// this page. Each description comes from MT4.descriptions under the same key as its link
		// text.
		list.add(createDefinitionTerm(EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p150)
		    .add(createLinkToFolder(GUIDELINE_NIAD_NAME,
			getRelativePathTo(new MT4File("認証評価/実施大綱等〔NIAD〕"))).add(Target_blank)));
		list.add(createDefinitionDescription()
		    .add(MT4.descriptions.createDescriptionContent("認証評価", GUIDELINE_NIAD_NAME)));
		// フォーマット
		list.add(createDefinitionTerm(EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p150)
		    .add(createLinkToFolder(FORM_NIAD_NAME,
			getRelativePathTo(new MT4File("認証評価/自己評価書様式等〔NIAD〕"))).add(Target_blank)));
		list.add(createDefinitionDescription()
		    .add(MT4.descriptions.createDescriptionContent("認証評価", FORM_NIAD_NAME)));
		// 専門部会
		list.add(createDefinitionTerm(EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p150)
		    .add(createLinkToFolder("認証評価専門部会",
			getRelativePathTo(new MT4File("認証評価/専門部会"))).add(Target_blank)));
		list.add(createDefinitionDescription()
		    .add(MT4.descriptions.createDescriptionContent("認証評価", "認証評価専門部会")));
		// 別紙等
		list.add(createDefinitionTerm(EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p150)
		    .add(new Text("別紙様式，根拠資料等の収集状況")));
		list.add(createDefinitionDescription()
		    .add(MT4.descriptions.createDescriptionContent("認証評価", "別紙様式，根拠資料等の収集状況")));
		// 登録ぺージ作成
		setupRemainEvidenceNames(); // 登録ぺージ作成に先立って未使用資料名リストを準備（リストから除く）

		// setupRemainEvidenceNames has just reset the unused-name set. The overviews built here
		// remove names as they match and add warnings, so both the unused list and the warning
		// check below must come after this loop.
		Container list2 = createListing(EdbDoc.ListingType.Definition);
		// Only areas this row touches get an overview block. This region is passed both as the
		// page and as the region, and doLink is false because the block already sits on the
		// region's own page.
		for(DEF_Region def_region: l_def_regions){
		    if(! s_enclosedRegionIds.contains(def_region.id)) continue;
		    list2.add(MT4.mt4evaluation4.createRegionOverview1(this, def_region, this, false));
		}
		// 未使用資料の警告
		for(String name: s_remain_evidenceNames){
		    warningMessages.addMessage(new Text("利用されない資料「"), new Text(name).fgc("red"), new Text("」があります．"));
		}
		// The warning block is added to the definition list before list2, so on the page the
		// warnings appear above the per-area overviews.
		if(warningMessages.hasContent()){
		    list.add(createDefinitionDescription()
			.add(warningMessages.createContent(createParagraph()
			    .add(new Text("⚠").add(EdbDoc.TextSize.p200)
				,RawText.NBSpace
				,new Text("登録されている資料について，何らかの不具合があります．（下記メッセージを参照）"))
			    .fgc("red"), null).add(EdbDoc.TextSize.p100, Width_p100)
			));
		}
		// 登録ぺージ
		list.add(createDefinitionDescription().add(list2));
	    }
	    // The heading text comes from the glossary, and the guideline list is wrapped in a
	    // contents division.
	    container.add(
		createHeading(2, MT4.glossary.getWord("認証評価", "評価名", "詳細")),
		new Container(EdbDoc.CT.Division, Class_contents).add(list));
	    // ファイルリスト
	    container.add(
		createHeading(2, targetRegion + " " + MT4.glossary.getWord("認証評価", targetRegion, "タイトル")
		    + " / 自己評価書，根拠資料等 登録フォルダ")
		.add(RawText.NBSpace, RawText.NBSpace
		    ,createButton_OpenFolderTreeWindow("フォルダ階層表示")),
		new Container(EdbDoc.CT.Division, Class_contents).add(
		    createFolderListingContent()
		    ,Text.NewLine
		    ,createWebFolderInformation()
		));
	    // ページ出力
	    MT4File.createFileWithoutFolderTimestampUpdate(
		new MT4File(this.getDir(), page_htmlName), (file)->{
		    // An IOException is printed to the process log and not rethrown, so one page that
		    // cannot be written does not stop the others from being built.
		    try(HTMLPage htmlPage = new HTMLPage(file.getUnixFile())){
			htmlPage.begin(parent_mt4e.evaluationName + " : " + targetRegion, null);
			htmlPage.header(getPathToTop() + MT4.config_iconPath,
			    MT4.config_PageHeader, parent_mt4e.evaluationName + "：領域等：" + targetRegion,
			    createManagerListContent());
			htmlPage.print(container);
			htmlPage.footer(true);
			htmlPage.end();
		    }
		    catch(IOException ex){
			ex.printStackTrace(Common.processLogWriter);
		    }
		});
	}
	// 領域表のヘッダ行
	static Container tableHeadRow(MT4Page mt4page){
	    // Emits five centred header cells in the same order as tableBodyRow's columns. The
	    // template cell is duplicated for each header so that every cell holds only its own label.
	    Container row = createTableRow();
	    Container template_cell = createCell(EdbDoc.TextAlign.Center).bgc("white");
	    for(String cn: new String[]{cn_region, cn_orgNo, cn_shareRegion, "担当課（室）","担当（送付先）"}){
		row.add(template_cell.duplicate().add(new Text(cn)));
	    }
	    return row;
	}
	// 領域表の各行
	@Override
	Container tableBodyRow(MT4Page mt4page){
	    // Builds one table row per region. A region with no area text still gets an empty first
	    // cell, so every row keeps the same number of columns.
	    Container row = createTableRow();
	    Container cell = createCell(EdbDoc.TextWeight.Bold, Common.cell_border);
	    // 領域
	    if(textIsValid(targetRegion)){
		cell.add(HTMLPage.attachPopup(
		    createLinkContent(mt4page),
		    createQuickViewContent()
		    ));
	    }
	    row.add(cell);
	    // 組織番号
	    row.add(createCell(orgNo, EdbDoc.TextAlign.MiddleCenter, Common.cell_border));
	    // 共用
	    if(l_shareRegionNames.size() > 0) {
		// Lists the Region objects resolved in analyzeContent, one per line. A line break is
		// inserted only before the second and later entries.
		Container cell1 = createCell(Common.cell_border);
		for(Region region: l_shareRegions){
		    if(cell1.hasContent()) cell1.add(Text.NewLine);
		    cell1.add(
			HTMLPage.attachPopup(
			    region.createLinkContent(mt4page),
			    region.createQuickViewContent()
			    ));
		}
		row.add(cell1);
	    }
	    else {
		row.add(createCell(Common.cell_border));
	    }
	    // 担当課（室）
	    Container cell1 = createCell(Common.cell_border);
	    // Manager names that exist in MT4.m_name2manager become links to that manager. Unknown
	    // names are shown as plain text.
	    for(String mgr: l_managerNames){
		Content text = new Text(mgr);
		MT4Manager manager = MT4.m_name2manager.get(mgr);
		if(manager != null) text = manager.createLinkContent(mt4page);
		if(cell1.hasContent()) cell1.add(Text.NewLine);
		cell1.add(text);
	    }
	    row.add(cell1);
	    // 担当（送付先）
	    row.add(createCell(contact, Common.cell_border));
	    return row;
	}
	// 自己評価書の読み込み
	@Override
	public void loadReportContent(){
	    // フォルダのファイルリストを準備
	    for(RFolder subFolder: getSubFolders()) subFolder.makeFileList();
	    // 自己評価書のファイルリスト
	    if(reportFolder != null){
		// The workbook log goes into a StringWriter and is written to the process log in the
		// finally block, so it appears as one block even if reading fails part way.
		StringWriter log = new StringWriter();
		try(PrintWriter pwr=new PrintWriter(log)){
		    // Only the first file that fits nameForm_reportFile is read, and the break stops
		    // there. When none fits, sebook stays null and the pages fall back to matching files
		    // by the naming rules.
		    for(String name: reportFolder.l_fileList){
			if(! new MT4File(name).match(parent_mt4e.nameForm_reportFile)) continue;
			MT4File xlsxFile = reportFolder.getDir().concatenate(name);
			pwr.println("========== SelfEvaluationWorkbook: " + xlsxFile + " ==========");
			sebook = new SelfEvaluationWorkbook(xlsxFile, pwr);
			pwr.println("\n========== SelfEvaluationWorkbook: " + xlsxFile + " ==========\n");
			break;
		    }
		}
		finally{
		    Common.processLogWriter.println(log.getBuffer());
		}
	    }
	}
	@Override
	void analyzeContent(){
	    // 共用領域(Region)の集約
	    for(String cid: l_shareRegionNames){
		// Share names with no matching Region in m_id2plan are skipped without a message.
		Region region = MT4.mt4evaluation4.m_id2plan.get(cid);
		if(region == null) continue;
		l_shareRegions.add(region);
		// 領域6の場合、共用可能な根拠資料
		if(isRegion6 && region.isRegion6 && textIsValid(region.orgNo)){
		    // When one area-6 row shares another area-6 row, the shared row's organisation number
		    // is also accepted. Evidence named with that (nn) number then passes
		    // getEvidenceContent's filter for this region.
		    s_evidenceOrgNos.add(region.orgNo);
		}
	    }
	    // 別紙様式ファイルの集約
	    for(String name: formedEvidenceFolder.l_fileList){
		// Each formed file is entered in the shared map under its base name. When a name is
		// already there, the new entry replaces the old one and keeps it in duplicated. For
		// example, a file x.pdf in two regions leaves the later region's entry in the map, marked
		// as a duplicate.
		EvidenceFile evi = new EvidenceFile(new MT4File(name).getBaseName(),
		    formedEvidenceFolder.getDir().concatenate(name), this, true, isRegion6);
		synchronized(m_all_evidenceFiles){
		    EvidenceFile evi0 = m_all_evidenceFiles.put(evi.name, evi);
		    if(evi0 != null) evi.duplicated = evi0;
		}
	    }
	    // 根拠資料の集約
	    for(String name: evidenceFolder.l_fileList){
		// Plain evidence shares the same name space as formed files. A formed file and an evidence
		// file with the same base name therefore mark each other as duplicates.
		EvidenceFile evi = new EvidenceFile(new MT4File(name).getBaseName(),
		    evidenceFolder.getDir().concatenate(name), this, false, isRegion6);
		synchronized(m_all_evidenceFiles){
		    EvidenceFile evi0 = m_all_evidenceFiles.put(evi.name, evi);
		    if(evi0 != null) evi.duplicated = evi0;
		}
	    }
	}
	// クロスリファレンスの解析
	@Override
	void makeCrossReference(){
	}
	// 未使用資料名リスト
	Set<String> s_remain_evidenceNames = new TreeSet<>();
	/**
	 * Rebuilds the set from the base names of every file in the formed-evidence and evidence
	 * folders. Both lists are filled earlier by loadReportContent through makeFileList.
	 */
	void setupRemainEvidenceNames(){
	    s_remain_evidenceNames = new TreeSet<>();
	    for(String name: formedEvidenceFolder.l_fileList) s_remain_evidenceNames.add(new MT4File(name).getBaseName());
	    for(String name: evidenceFolder.l_fileList) s_remain_evidenceNames.add(new MT4File(name).getBaseName());
	}
	//////////
	// 当該領域の当該分析項目の根拠資料リストを取得
	Map<String, EvidenceFile> collectEvidenceFiles(DEF_Analysis analysis){
	    // Gathers this item's files from this region and from its shared regions into one map
	    // keyed by name. A later put replaces the value but keeps the earlier key position, and it
	    // marks the newcomer's duplicated field. Outside area 6 the own region comes first, so a
	    // shared file with the same name wins. In area 6 the own file is put last and wins.
	    Map<String, EvidenceFile> map = new LinkedHashMap<>();
	    // 領域6の場合、共用最初、自領域それぞれから収集
	    ArrayList<Region> l_regions = new ArrayList<>();
	    if(isRegion6){
		l_regions.addAll(l_shareRegions);
		l_regions.add(this);
	    }
	    else{
		l_regions.add(this);
		l_regions.addAll(l_shareRegions);
	    }
	    // Setting duplicated changes the EvidenceFile objects taken from m_all_evidenceFiles. The
	    // mark therefore stays after this call and shows on every page that displays that file.
	    for(Region region: l_regions){
		for(EvidenceFile evi: analysis.collectEvidenceFiles(region)){
		    EvidenceFile evi0 = map.put(evi.name, evi);
		    if(evi0 != null) evi.duplicated = evi0;
		}
	    }
	    return map;
	}
    }

    //////////////////////////////////////////////////////////////////////
    // 分析項目，評価基準，領域の定義に関する情報
    //////////////////////////////////////////////////////////////////////

    // 定義 (Definition)
    static class CEA_Definition{
	/**
	 * Holds an id, and the title and guideline page that the glossary lists for that id under
	 * 認証評価.
	 */
	String id;
	String title;
	String guide_page;
	CEA_Definition(String i){
	    id = i;
	    title = MT4.glossary.getWord("認証評価", id, "タイトル");
	    guide_page = MT4.glossary.getWord("認証評価", id, "自己評価実施要項の頁");
	}
	String getId(){
	    return id;
	}
	String getTitle(){
	    return title;
	}
	/**
	 * Links into 自己評価実施要項.pdf in the guideline folder, at the given page. For example, page "12"
	 * gives a link ending in "自己評価実施要項.pdf#page=12", shown as "（→要項）".
	 */
	Container createLinkToGuidelinePage(MT4Page from, String page){
	    return createBlock(EdbDoc.TextSize.p80)
		.add(new Text("（→")
		    ,new Text("要項").linkTo(
			from.getRelativePathTo(new MT4File(MT4.mt4evaluation4.getGuidelineFolder() + "/自己評価実施要項.pdf")) + "#page=" + page
			,Target_blank)
		    ,new Text("）"));
	}
    }

    //////////////////////////////////////////////////////////////////////
    // 分析項目
    //////////////////////////////////////////////////////////////////////

    static Pattern ptn_AnalysisNo = Pattern.compile("^(\\d+-\\d+-\\d+).*$"); // N-N-N で始まるもの
    /**
     * Group 1 is always the N-N-N item number. The patterns ending in "_" apply to collected file
     * names, while the ones ending in 0 accept any tail and check workbook names. For example,
     * "1-2-3-①_x" gives "1-2-3" and "①". "1-2-3-(05)-②_x" gives "1-2-3", "05" and "②". The branch
     * class allows several circled digits, as in "①②".
     */
    static Pattern ptn_AnalysisNo_BranchNo0 = Pattern.compile("^(\\d+-\\d+-\\d+)-([①-⑳]+).*$"); // N-N-N-枝番 で始まるもの
    static Pattern ptn_AnalysisNo_BranchNo = Pattern.compile("^(\\d+-\\d+-\\d+)-([①-⑳]+)_.*$"); // N-N-N-枝番_ で始まるもの
    static Pattern ptn_AnalysisNo_OrgNo_BranchNo0 = Pattern.compile("^(\\d+-\\d+-\\d+)-\\(([0-9][0-9])\\)-([①-⑳]+).*$"); // N-N-N-(nn)-枝番 で始まるもの
    static Pattern ptn_AnalysisNo_OrgNo_BranchNo = Pattern.compile("^(\\d+-\\d+-\\d+)-\\(([0-9][0-9])\\)-([①-⑳]+)_.*$"); // N-N-N-(nn)-枝番_ で始まるもの
    /**
     * Accepts half-width or full-width brackets around 再掲, then optional blanks, and group 1 is
     * the rest. For example, "（再掲）1-2-3-①_x" gives "1-2-3-①_x".
     */
    static Pattern ptn_ReusePrefix = Pattern.compile("^[(（]再掲[）)][\\h\\s]*(.*)$"); // (再掲) で始まるもの

    // 根拠資料
    static class EvidenceFile{
	/**
	 * name is the base name without extension, as every caller passes getBaseName. path is the
	 * file in the region folder. path_in_selfEvaluation is set once the file is replicated into
	 * the self-evaluation folder.
	 */
	String name;
	MT4File path;
	MT4File path_in_selfEvaluation;
	Region providerRegion;
	boolean formed;
	String formedNumber = "";
	String analysisNo = "";
	String orgNo = "";
	String branchNo = "";
	/**
	 * Points at the entry this one replaced in a name-keyed map. Only that replacement marks it; a
	 * file that is never replaced keeps null.
	 */
	EvidenceFile duplicated = null;
	// 作成
	EvidenceFile(String n, MT4File p, Region o, boolean form, boolean needOrgNo){
	    // Parsing goes in steps, and a later match overwrites an earlier one. With needOrgNo
	    // false, "1-2-3-②_x" gives item 1-2-3 and branch ②. With needOrgNo true, only the (nn)
	    // form yields a branch, so an area-6 file "1-2-3-②_x" gets its item number but no branch,
	    // and match() rejects it.
	    name = n;
	    path = p;
	    providerRegion = o;
	    formed = form;
	    // formedNumber starts as the whole name and is cut to the N-N-N prefix only when the name
	    // starts with one. For example, "1-2-3_別紙" gives "1-2-3".
	    if(formed){
		formedNumber = name;
		Matcher matcher;
		// 別紙様式番号の取得
		if((matcher = ptn_AnalysisNo.matcher(formedNumber)) != null && matcher.matches()){
		    formedNumber = matcher.group(1);
		}
	    }
	    // 分析項目
	    Matcher matcher;
	    if((matcher = ptn_AnalysisNo.matcher(name)) != null && matcher.matches()){
		analysisNo = matcher.group(1);
	    }
	    // 枝番号の解析
	    if(! needOrgNo){
		// 枝番
		if((matcher = ptn_AnalysisNo_BranchNo.matcher(name)) != null && matcher.matches()){
		    // The underscore after the branch is required, so "1-2-3-①x" keeps item 1-2-3 from the
		    // first pattern but gets no branch.
		    analysisNo = matcher.group(1);
		    branchNo = matcher.group(2);
		}
	    }
	    else{
		// 枝番
		if((matcher = ptn_AnalysisNo_OrgNo_BranchNo.matcher(name)) != null && matcher.matches()){
		    // Both the organisation number and the branch come from the same match. A name without
		    // "(nn)" therefore leaves both empty.
		    analysisNo = matcher.group(1);
		    orgNo = matcher.group(2);
		    branchNo = matcher.group(3);
		}
	    }
	}
	// 内容
	Container createContent(MT4Page mt4page, boolean linkToProvider){
	    // Links to the replicated copy once one exists, otherwise to the file in the region
	    // folder.
	    Container para = createParagraph().add(
		new Text(name).linkTo(mt4page.getRelativePathTo(path_in_selfEvaluation != null ? path_in_selfEvaluation : path), Target_blank));
	    if(formed  && textIsValid(formedNumber)){
		para.add(new Text("（別紙様式" + formedNumber + "）").add(EdbDoc.TextSize.p90).fgc("#008000"));
	    }
	    // The duplicate mark shows on every page that displays this object, since duplicated is
	    // set on the shared instance.
	    if(duplicated != null){
		para.add(new Text("（重複）").add(EdbDoc.TextSize.p90).fgc("red"));
	    }
	    // The back-link to the providing region is indented by 20px and names the provider's area
	    // text.
	    if(linkToProvider){
		para.add(
		    createBlock(new Style("margin-left", "20px"), EdbDoc.TextSize.p90)
		    .add(
			new Text("（←")
			,new Text(providerRegion.targetRegion)
			.linkTo(mt4page.getRelativePathToPage(providerRegion), Target_blank)
			,new Text("）")
			)
		    );
	    }
	    return para;
	}
    }

    /**
     * None adds no copy button. Own copies only the names of files the shown region provided. All
     * copies every matched file name.
     */
    static enum ToClipboard{None, Own, All};

    // 分析項目
    static class DEF_Analysis extends CEA_Definition{
	/**
	 * For example, "分析項目1-2-3" gives "1-2-3". An id without that prefix gives an empty prefix, and
	 * then collectEvidenceFiles accepts any file starting with "_" or "-".
	 */
	String evidencePrefix;
	AnalysisInfo anaInfo;
	DEF_Analysis(MT4CEA mt4cea, String id){
	    super(id);
	    // 根拠資料の頭に付けるプレフィックス
	    evidencePrefix = textIsValid(id) && id.startsWith("分析項目") ? id.substring("分析項目".length()) : "";
	    // マスターの自己評価書の分析項目情報
	    anaInfo = mt4cea.sebook_master.lookup_analysisInfo(id);
	}
	// (自己評価書より取得した)タイトルの取得
	@Override
	String getTitle(){
	    // The title from the master workbook takes precedence, and the glossary title is used only
	    // when the workbook has no info for this id.
	    return anaInfo != null ? anaInfo.title : super.getTitle();
	}
	// タイトルの内容
	Content getTitleContent(){
	    // A title ending with "（より望ましい取組として分析）" is split so that this suffix is shown in red. For
	    // example, "X（より望ましい取組として分析）" gives a plain "X" followed by the red suffix.
	    String t = anaInfo != null ? anaInfo.title : title;
	    if(textIsValid(t) && t.endsWith("（より望ましい取組として分析）")){
		return new Container(
		    new Text(t.substring(0, t.length() - "（より望ましい取組として分析）".length())),
		    new Text("（より望ましい取組として分析）").fgc("red")
		    );
	    }
	    return new Text(t);
	}
	// 分析の手順の内容
	Content getProcedureContent(){
	    // Returns an empty container when there is no procedure text. Callers can always add the
	    // result without checking it.
	    Container container = new Container();
	    // 分析の方法
	    if(anaInfo != null && textIsValid(anaInfo.procedure)){
		container.add(new Text("【分析の手順】\n" + anaInfo.procedure));
	    }
	    return container;
	}
	// 根拠資料の内容
	//　proId : 担当ID
	//  mt4page : ページ作成で利用
	//  m_eviFiles : 提供された根拠資料（マップ）
	//  region : 領域・領域等
	//  dispPrefix : 当該領域内での予測根拠資料名の表示
	//  dispProvider : 他領域からの提供資料の表示
	Content getEvidenceContent(String proId, MT4Page mt4page, Map<String, EvidenceFile> m_eviFiles, Region region, boolean dispPrefix, boolean dispProvider, ToClipboard toClipboard){
	    // Lists files for each evidence row of the master workbook item, matched by item number
	    // and branch. Each shown file is removed from m_eviFiles, so whatever the caller finds
	    // left afterwards matched no row. A file carrying an organisation number is shown only if
	    // the region accepts that number.
	    Container container = new Container();
	    // anaInfoは自己評価書から取得した情報
	    if(anaInfo != null){
		// 資料ファイルリスト
		for(EvidenceInfo eInfo: anaInfo.l_evidenceInfos){
		    // 説明文
		    Container infop = null;
		    container.add(
			infop = eInfo.createContent(proId, region, dispPrefix).add(TextIndent_1em_hanging)
			);
		    // 根拠資料
		    StringBuilder copyText = new StringBuilder();
		    // Iterates over a copy of the values because the loop removes entries from the map.
		    // Iterating the map itself would throw ConcurrentModificationException.
		    for(EvidenceFile evi: new ArrayList<>(m_eviFiles.values())){
			boolean ownProvided = evi.providerRegion == region;
			// Files without an organisation number pass the org check. A file already shown under
			// one row is removed and cannot appear under a later row.
			if(eInfo.match(evi) && (! textIsValid(evi.orgNo) || region.s_evidenceOrgNos.contains(evi.orgNo))){
			    Container p = evi.createContent(mt4page, evi.providerRegion != region && dispProvider).add(TextIndent_3em_hanging);
			    container.add(p);
			    m_eviFiles.remove(evi.name);
			    // Names are joined with line breaks, so the first name has no leading break.
			    if(toClipboard != ToClipboard.None && (toClipboard == ToClipboard.All || ownProvided)){
				copyText.append((textIsValid(copyText) ? "\n" : "") + evi.name);
			    }
			    // 名前の末尾の空白に関する警告
			    if((evi.name.endsWith(" ") || evi.name.endsWith("　")) && ownProvided){
				// Only files the region itself provided are flagged. A file that other regions
				// also display is therefore reported once, on its provider's page. Both half-width
				// and full-width trailing spaces count.
				region.warningMessages.addMessage(
				    new Text("名前の最後（拡張子の前）に空白が入っている資料「")
				    ,new Text(evi.name).fgc("red") ,new Text("■").fgc("orange") , new Text("」があります．（間違いのもとになりますので空白を削除しておいた方が良いでしょう．）")
				    );
			    }
			    // 同名資料に関する警告
			    if(evi.duplicated != null && ownProvided){
				region.warningMessages.addMessage(
				    new Text("名前が重複している資料「")
				    ,new Text(evi.name).fgc("red")
				    ,new Text("」があります．")
				    );
			    }
			}
		    }
		    // The copy button joins the row's description paragraph only when at least one name
		    // was collected for it.
		    if(textIsValid(copyText) && infop != null){
			infop.add(createBlock(EdbDoc.TextSize.p85)
			    .add(
				mt4page.createButton_CopyToClipboard("リスト→クリップボード", copyText)
				));
		    }
		}
	    }
	    return container;
	}
	//　根拠資料の内容：自己評価書より取得した分析項目情報ベース
	Content getEvidenceContentSEBook(String proId, MT4Page mt4page, AnalysisInfo book_anaInfo, Map<String, EvidenceFile> m_eviFiles, Region region, boolean dispPrefix, boolean dispProvider, ToClipboard toClipboard){
	    // Uses the file names listed in the region's own workbook instead of the naming rules.
	    // Each name is looked up in the global map, and names not found there are shown in red
	    // with no link. Found names are removed from m_eviFiles so the caller can show the ones
	    // left over.
	    Container container = new Container();
	    // book_anaInfoは自己評価書から取得した情報
	    if(book_anaInfo != null){
		// 資料ファイルリスト
		for(EvidenceInfo eInfo: book_anaInfo.l_evidenceInfos){
		    // 説明文
		    Container infop = null;
		    container.add(
			infop = eInfo.createContent(proId, region, dispPrefix).add(TextIndent_1em_hanging)
			);
		    // 根拠資料
		    StringBuilder copyText = new StringBuilder();
		    // Names are taken in workbook order, so a name listed under two rows is shown under
		    // both. It is removed from m_eviFiles on its first appearance.
		    for(String eviName: eInfo.l_files){
			EvidenceFile evi = m_all_evidenceFiles.get(eviName);
			if(evi == null){
			    Container p = createParagraph().add(TextIndent_3em_hanging);
			    p.add(new Text(eviName).fgc("red"));
			    container.add(p);
			    continue;
			}
			boolean ownProvided = evi.providerRegion == region;
			Container p = evi.createContent(mt4page, evi.providerRegion != region && dispProvider).add(TextIndent_3em_hanging);
			container.add(p);
			m_eviFiles.remove(eviName);
			if(toClipboard != ToClipboard.None && (toClipboard == ToClipboard.All || ownProvided)){
			    copyText.append((textIsValid(copyText) ? "\n" : "") + evi.name);
			}
			// 名前の末尾の空白に関する警告
			if((evi.name.endsWith(" ") || evi.name.endsWith("　")) && ownProvided){
			    region.warningMessages.addMessage(
				new Text("名前の最後（拡張子の前）に空白が入っている資料「")
				,new Text(evi.name).fgc("red") ,new Text("■").fgc("orange") , new Text("」があります．（間違いのもとになりますので空白を削除しておいた方が良いでしょう．）")
				);
			}
			// 同名資料に関する警告
			if(evi.duplicated != null && ownProvided){
			    region.warningMessages.addMessage(
				new Text("名前が重複している資料「")
				,new Text(evi.name).fgc("red")
				,new Text("」があります．")
				);
			}
		    }
		    if(textIsValid(copyText) && infop != null){
			infop.add(createBlock(EdbDoc.TextSize.p85)
			    .add(
				mt4page.createButton_CopyToClipboard("リスト→クリップボード", copyText)
				));
		    }
		}
	    }
	    return container;
	}
	// 根拠資料リストを取得（領域単位）
	List<EvidenceFile> collectEvidenceFiles(Region region){
	    // Takes only files whose name starts with the item prefix followed by "_" or "-". For
	    // example, prefix "1-2-3" accepts "1-2-3_a.pdf" and "1-2-3-①_b.pdf" but not
	    // "1-2-30_c.pdf". A null region gives an empty list.
	    ArrayList<EvidenceFile> list = new ArrayList<>();
	    if(region != null){
		for(String name: region.formedEvidenceFolder.l_fileList){
		    if(! (name.startsWith(evidencePrefix + "_") || name.startsWith(evidencePrefix + "-"))) continue;
		    // The shared map is keyed by base name; a file not found there gets an EvidenceFile
		    // of its own, with no duplicated mark.
		    EvidenceFile evi = m_all_evidenceFiles.get(new MT4File(name).getBaseName());
		    if(evi == null){
			evi = new EvidenceFile(new MT4File(name).getBaseName(),
			    region.formedEvidenceFolder.getDir().concatenate(name), region, true, region.isRegion6);
		    }
		    list.add(evi);
		}
		for(String name: region.evidenceFolder.l_fileList){
		    if(! (name.startsWith(evidencePrefix + "_") || name.startsWith(evidencePrefix + "-"))) continue;
		    EvidenceFile evi = m_all_evidenceFiles.get(new MT4File(name).getBaseName());
		    if(evi == null){
			evi = new EvidenceFile(new MT4File(name).getBaseName(),
			    region.evidenceFolder.getDir().concatenate(name), region, false, region.isRegion6);
		    }
		    list.add(evi);
		}
	    }
	    return list;
	}
    }

    // 評価基準（大項目）
    static class DEF_Criterion extends CEA_Definition implements Iterable<DEF_Analysis>{
	// 分析項目
	ArrayList<DEF_Analysis> l_analyses = new ArrayList<DEF_Analysis>();
	// 基準間の関連
	ArrayList<String> l_relations = new ArrayList<String>();
	/**
	 * Item ids and relations come from comma-separated glossary entries and are not trimmed, so a
	 * space after a comma becomes part of the id.
	 */
	DEF_Criterion(MT4CEA mt4cea, String id){
	    super(id);
	    // 分析項目
	    String ss = MT4.glossary.getWord("認証評価", id, "分析項目");
	    if(textIsValid(ss)) for(String s: ss.split(",")) l_analyses.add(new DEF_Analysis(mt4cea, s));
	    // 基準間の関連
	    ss = MT4.glossary.getWord("認証評価", id, "関連");
	    if(textIsValid(ss)) for(String s: ss.split(",")) l_relations.add(s);
	}
	// 分析項目に対するイテレータ
	@Override
	public Iterator<DEF_Analysis> iterator(){
	    return l_analyses.iterator();
	}
	Stream<DEF_Analysis> stream(){
	    return l_analyses.stream();
	}
	// 当該領域に該当する当該基準に含まれる分析項目があるか
	boolean hasApplicableAnalysis(Region region){
	    // True when at least one of this criterion's items is in the region's item set.
	    return stream().anyMatch(ana -> region.isApplicable(ana));
	}
	// 関連する委員会等へのリンク
	Content createLinkContent(String pathToTop){
	    // Entries prefixed "自己評価/" link to the matching self-evaluation plan page when one exists.
	    // A "，" separator goes before every entry but the first. For example, "自己評価/A,B" shows
	    // "（関連する内部質保証の委員会等：A，B）", with A linked.
	    Container container = new Container();
	    container.add(new Text("（関連する内部質保証の委員会等："));
	    Content delim = null;
	    for(String r: l_relations){
		container.add(delim);
		if(r.startsWith("自己評価/")){
		    String id = r.substring("自己評価/".length());
		    Content text = new Text(id);
		    MT4.Plan3 plan3 = MT4.mt4evaluation3.m_id2plan.get(id);
		    if(plan3 != null) text = text.linkTo(pathToTop + plan3.getPagePathFromTop(), Target_blank);
		    container.add(text);
		}
		else{
		    container.add(new Text(r));
		}
		delim = new Text("，");
	    }
	    container.add(new Text("）"));
	    return container;
	}
    }

    // 評価領域
    static class DEF_Region extends CEA_Definition implements Iterable<DEF_Criterion>{
	// 当該領域が領域6か
	boolean isRegion6 = false;
	// 基準
	ArrayList<DEF_Criterion> l_criteria = new ArrayList<DEF_Criterion>();
	// 当該領域を担当する領域等
	ArrayList<Region> l_regions = new ArrayList<>();
	// ノード
	RegionEvaluation selfEvaluationPage;
	DEF_Region(MT4CEA mt4cea, String id){
	    super(id);
	    // Only the exact id "領域6" sets the area-6 flag.
	    isRegion6 = "領域6".equals(id);
	    // 基準
	    String ss = MT4.glossary.getWord("認証評価", id, "基準");
	    if(textIsValid(ss)) for(String s: ss.split(",")) l_criteria.add(new DEF_Criterion(mt4cea, s));
	}
	// 基準に対するイテレータ
	@Override
	public Iterator<DEF_Criterion> iterator(){
	    return l_criteria.iterator();
	}
	Stream<DEF_Criterion> stream(){
	    return l_criteria.stream();
	}
	// 当該領域に該当する当該基準に含まれる分析項目があるか
	boolean hasApplicableAnalysis(Region region){
	    // True when any criterion of this area has an item the region covers. The Region
	    // constructor uses this to decide where to register itself.
	    return stream().anyMatch(cri -> cri.hasApplicableAnalysis(region));
	}
	// 実在する領域等の取得
	List<Region> getRegularRegions(){
	    // Keeps the non-pseudo regions in registration order. RegionEvaluation uses this list for
	    // its columns and row spans.
	    ArrayList<Region> list = new ArrayList<>();
	    for(Region r: l_regions){
		if(r.pseudo) continue;
		list.add(r);
	    }
	    return list;
	}
    }
    
    //////////////////////////////////////////////////////////////////////
    // 分析項目集
    //////////////////////////////////////////////////////////////////////

    // 評価基準
    static ArrayList<DEF_Region> l_def_regions = new ArrayList<DEF_Region>();
    /**
     * Both are static and filled by the MT4CEA constructor, in the fixed order 領域1 to 領域6.
     */
    static Map<String,DEF_Region> m_id2defRegion = new HashMap<>();
    static DEF_Region def_region6; // def領域6
    /**
     * The first pseudo area-6 row without share names, set in setupPlans. It stays null when there
     * is no such row.
     */
    static Region region6_common; // 共通領域

    // ガイドライン名，様式名
    static String GUIDELINE_NIAD_NAME = "大学機関別認証評価実施大綱等〔NIAD〕";
    static String FORM_NIAD_NAME = "自己評価書様式等〔NIAD〕";
    // 自己評価の段階とフォルダ
    static String SelfEvaluationStage = "自己評価";
    /**
     * These defaults are overwritten by glossary values in the constructor.
     */
    static String SelfEvaluationStageFolder = "自己評価";
    // 該当しない分析項目の表示
    static final String NotApplicable_String = "該当なし";
    /**
     * Grey background used for analysis items that a region does not cover.
     */
    static final String NotApplicable_BGC = "#e0e0e0";
    // ぶら下げインデント
    static HTML.Style[] TextIndent_1em_hanging = {HTML.Style.v_textIndent("-1em"), new HTML.Style("margin-left", "1em")};
    /**
     * A negative first-line indent combined with a left margin makes a hanging indent. Later lines
     * sit 1em or 3em in while the first line starts 1em further left.
     */
    static HTML.Style[] TextIndent_3em_hanging = {HTML.Style.v_textIndent("-1em"), new HTML.Style("margin-left", "3em")};
    // 全領域の根拠資料（資料名->根拠資料）
    static Map<String, EvidenceFile> m_all_evidenceFiles = Collections.synchronizedMap(new HashMap<>());
    
    // 自己評価書の管理マスターとして用いる自己評価書
    SelfEvaluationWorkbook sebook_master = null;
    
    //////////////////////////////////////////////////////////////////////
    // コンストラクタ
    //////////////////////////////////////////////////////////////////////

    // 自己評価全書構造
    SelfEvaluation selfEvaluation;

    // 共通様式の資料名，無視する資料名
    static Set<String> s_evidenceNames_common = new HashSet<>();
    /**
     * In adjust, common-form names skip the naming check and ignored names are dropped entirely.
     */
    static Set<String> s_evidenceNames_ignore = new HashSet<>();

    // コンストラクタ(作業ページ用データベースからの構築用)
    MT4CEA(String id, String evalName, String pName, MT4.PlanCreator<Region> pc, String rName, String eviName,
	MT4.ContentCreator planH, MT4.ContentCreator kpiH){
	// The two name sets are filled before the master workbook is read, because adjust consults
	// them while parsing. The workbook is read before any DEF_Region is built, because
	// DEF_Analysis looks up its anaInfo in sebook_master.
	super(id, evalName, pName, pc, rName, eviName, planH, kpiH);
	s_evidenceNames_common.addAll(MT4.glossary.getWords("認証評価", "資料名", "共通様式"));
	s_evidenceNames_ignore.addAll(MT4.glossary.getWords("認証評価", "資料名", "無視"));
	// マスターとなる自己評価書の入力
	{
	    // The path comes from the glossary entry 設定. A missing file leaves sebook_master with an
	    // empty map, so every anaInfo is null.
	    MT4File xlsxFile = new MT4File(MT4.glossary.getWord("認証評価", "設定"));
	    StringWriter log = new StringWriter();
	    try(PrintWriter pwr=new PrintWriter(log)){
		pwr.println("========== SelfEvaluationWorkbook: " + xlsxFile + " ==========");
		sebook_master = new SelfEvaluationWorkbook(xlsxFile, pwr);
		pwr.println("\n========== SelfEvaluationWorkbook: " + xlsxFile + " ==========\n");
	    }
	    finally{
		Common.processLogWriter.println(log.getBuffer());
	    }
	}
	// def領域の設定
	for(String regionId: new String[]{"領域1","領域2","領域3","領域4","領域5","領域6"}){
	    DEF_Region region = new DEF_Region(this, regionId);
	    l_def_regions.add(region);
	    m_id2defRegion.put(regionId, region);
	}
	def_region6 = m_id2defRegion.get("領域6");
	// 自己評価ステージの設定
	SelfEvaluationStage = MT4.glossary.getWord("認証評価", "自己評価", "段階");
	SelfEvaluationStageFolder = MT4.glossary.getWord("認証評価", "自己評価", SelfEvaluationStage, "フォルダ");
	selfEvaluation = new SelfEvaluation(this, SelfEvaluationStage, SelfEvaluationStageFolder);
    }

    // 作業ページ用データベースからの評価計画リストの構築
    @Override
    void setupPlans(USS.USheet sheet){
	// After the base class processes the sheet, regions without share names get every pseudo
	// region whose enclosed-id set contains their area text. For example, a row "領域2" with no
	// shares gains each pseudo row whose s_enclosedRegionIds contains "領域2".
	super.setupPlans(sheet);
	// 擬似でない領域で共用指定が無いものに、当該領域を含む擬似領域を共用領域として補填
	for(Region region: this){
	    if(region.pseudo) continue;
	    if(region.l_shareRegionNames.size() > 0) continue;
	    for(Region region2: this){
		if(! region2.pseudo) continue;
		if(region2.s_enclosedRegionIds.contains(region.targetRegion))
		    region.l_shareRegionNames.add(region2.targetRegion);
	    }
	}
	// 領域6の共通領域
	for(Region r: def_region6.l_regions) if(r.pseudo && r.l_shareRegionNames.isEmpty()){
	    // If no pseudo area-6 row lacks share names, region6_common stays null. aggregateTo then
	    // returns the pseudo row itself.
	    region6_common = r;
	    break;
	}
	// 領域6=>共通領域マージ
	for(Region r: def_region6.l_regions) if(r.pseudo && ! r.l_shareRegionNames.isEmpty()){
	    // Pseudo area-6 rows that list shares are merged into the common row. aggregateTo then
	    // files their replicated evidence under its folder.
	    r.aggregateTo = region6_common;
	}
    }

    // 第4期受審時ガイドライン名
    @Override
    String getGuidelineName(){
	return GUIDELINE_NIAD_NAME;
    }

    // 第4期受審時ガイドライン格納フォルダ名
    @Override
    String getGuidelineFolder(){
	return "認証評価/実施大綱等〔NIAD〕";
    }
    
    // 根拠資料等の事前準備のための空フォルダの準備
    @Override
    void makeFolders(){
	// Creates the fixed folders first, then each Region's folders, then the self-evaluation stage
	// folders. That stage needs the Regions' folder names.
	MT4File dir = this.getDir();
	if(! dir.exists()){
	    dir.mkdir();
	}
	// 実施大綱
	dir.concatenate("実施大綱等〔NIAD〕").mkdir();
	// 自己評価書等
	dir.concatenate("自己評価書様式等〔NIAD〕").mkdir();
	// 専門部会
	dir.concatenate("専門部会").mkdir();
	// 学内収集用
	dir.concatenate("学内収集用").mkdir();
	// 各領域を担当する領域等の根拠資料等を収集するための空フォルダを準備
	for(Region r: this) r.makeFolders();
	// 自己評価ノードの準備
	selfEvaluation.makeFolders();
    }

    // 領域等の当該def領域の分析項目と根拠資料の一覧
    EdbDoc.Container createRegionOverview1(MT4Page mt4page, DEF_Region def_region, Region region, boolean doLink){
	// Builds a definition term with a folder icon, the region text and the area title, then one
	// table. Each covered criterion adds a header row, a column-label row and one row per item.
	// Items the region does not cover stay in the table on a grey background.
	EdbDoc.Container container = new EdbDoc.Container();
	// タイトル
	EdbDoc.Container con = new EdbDoc.Container();
	con.add(EdbDoc.createImage(new MT4File().getFolderIconPath(), HTML.Style.Display_inline, new Style("margin-top", "0px"), new Style("margin-bottom", "0px"), EdbDoc.TextAlign.Bottom, HTML.Style.v_height("16pt"))
	    ,Text.Space
	    ,new Text(region.targetRegion + " " + def_region.title));
	// The link is added only when the block appears away from the region's own page.
	if(doLink) con = con.linkTo(mt4page.getPathToPage(region), Target_blank);
	EdbDoc.Container region_con = createDefinitionTerm(EdbDoc.TextSize.p110, EdbDoc.TextWeight.Bold).add(con);
	// 自己評価実施要項へのリンク
	if(textIsValid(def_region.guide_page)) region_con.add(def_region.createLinkToGuidelinePage(mt4page, def_region.guide_page));
	// A pseudo row's note is appended after the title, in smaller type.
	if(textIsValid(region.note)){
	    region_con.add(new Text(" --- " + region.note).add(EdbDoc.TextSize.p90));
	}
	container.add(region_con);
	EdbDoc.Container tbody = EdbDoc.createTableBody();
	// 基準
	for(DEF_Criterion criterion: def_region){
	    // A criterion without any covered item is left out completely, including its heading rows.
	    if(! criterion.hasApplicableAnalysis(region)) continue;
	    EdbDoc.Container cell = EdbDoc.createCell(1, 2)
		.add(new Text(criterion.id + " " + criterion.title).add(EdbDoc.TextWeight.Bold))
		.add(new Style("padding", "4pt"))
		;
	    // 自己評価実施要項へのリンク
	    if(textIsValid(criterion.guide_page)) cell.add(criterion.createLinkToGuidelinePage(mt4page, criterion.guide_page));
	    //　基準間の関連
	    if(criterion.l_relations.size() > 0){
		cell.add(Text.NewLine, criterion.createLinkContent(mt4page.getPathToTop()));
	    }
	    tbody.add(createTableRow().add(cell));
	    tbody.add(
		createTableRow(EdbDoc.TextSize.p90).add(
		    createCell("分析項目", HTML.Attr.v_width("35%"), EdbDoc.TextAlign.Center, Common.cell_border),
		    createCell("分析項目に係る別紙様式、根拠資料", HTML.Attr.v_width("65%"), EdbDoc.TextAlign.Center, Common.cell_border)
		    )
		);
	    // 分析項目
	    if(criterion.l_analyses.size() > 0){
		Container template_cell = createCell(EdbDoc.TextAlign.TopLeft, new Style("padding", "4pt"), Common.cell_border);
		for(DEF_Analysis analysis: criterion){
		    // A null colour leaves the default background, so only uncovered items turn grey.
		    String bgc = region.isApplicable(analysis) ? null : NotApplicable_BGC;
		    Container cell1 = template_cell.duplicate().add(new Text("［" + analysis.id + "］").add(EdbDoc.TextWeight.Bold)).bgc(bgc);
		    Container cell2 = template_cell.duplicate().bgc(bgc);
		    if(textIsValid(analysis.guide_page)){
			cell1.add(analysis.createLinkToGuidelinePage(mt4page, analysis.guide_page));
		    }
		    cell1.add(Text.NewLine, analysis.getTitleContent());
		    if(region.isApplicable(analysis)){
			// 分析の手順
			Content pcon = analysis.getProcedureContent();
			if(pcon != null) cell1.add(EdbDoc.Text.NewLine, EdbDoc.Text.NewLine, pcon.add(EdbDoc.TextSize.p95));
		    }
		    // 根拠資料
		    // 作業ページ用データベース由来のファイル情報
		    Map<String,EvidenceFile> m_evidences = new LinkedHashMap<>();
		    // 領域6以外の擬似領域の場合は、当該def領域の最初の領域等から収集
		    Region pickup = region;
		    // Pseudo rows outside area 6 show the files of the area's first registered region. For
		    // example, a pseudo row under 領域2 lists files collected by the first row registered
		    // under 領域2, which may be the pseudo row itself.
		    if(! def_region.isRegion6 && region.pseudo && def_region.l_regions.size() > 0) pickup = def_region.l_regions.get(0);
		    if(pickup != null){
			m_evidences.putAll(pickup.collectEvidenceFiles(analysis));
		    }
		    // 自己評価書由来のファイル情報
		    if(region.sebook != null){
			// Each name listed in the region's workbook is looked up in the locally collected map
			// first and then in the global map. A file kept in another region's folder is
			// therefore still found.
			Map<String,EvidenceFile> m_evidences_sebook = new LinkedHashMap<>();
			AnalysisInfo sebook_anaInfo = region.sebook.lookup_analysisInfo(analysis.id);
			// When the workbook lacks this item, only a red notice is shown and no files are
			// listed for it.
			if(sebook_anaInfo == null){
			    cell2.add(createParagraph("自己評価書に分析項目（" + analysis.id + "）がありません．", Style.TextIndent_0em)
				.fgc("red"));
			}
			else{
			    // Every name collected from the folders is marked unused again. Then only the
			    // names referenced by the workbook are removed below, so collected files the
			    // workbook does not cite are reported as unused.
			    region.s_remain_evidenceNames.addAll(m_evidences.keySet()); // 作業ページ用DBからの資料名リスト追加
			    boolean missed = false;
			    for(EvidenceInfo eInfo: sebook_anaInfo.l_evidenceInfos){
				for(String ename: eInfo.l_files){
				    EvidenceFile eviFile = m_evidences.get(ename);
				    // The fallback finds files in any region's folder, because m_all_evidenceFiles
				    // spans all regions.
				    if(eviFile == null) eviFile = m_all_evidenceFiles.get(ename);
				    if(eviFile != null) m_evidences_sebook.put(eviFile.name, eviFile);
				    // Names starting with 認証評価共通様式 are never reported as missing.
				    if(eviFile == null && ! ename.startsWith("認証評価共通様式")){
					// 自己評価書に記載されているが作業ページ用データベースに登録されていない
					region.warningMessages.addMessage(
					    new Text("自己評価書に記載されている資料「")
					    ,new Text(ename).fgc("red") ,new Text("」がありません．")
					    );
					missed = true;
				    }
				}
			    }
			    region.s_remain_evidenceNames.removeAll(m_evidences_sebook.keySet());
			    // プレ評価作業ページの自己評価書からの結果表示
			    cell2.add(analysis.getEvidenceContentSEBook(!def_region.isRegion6 && region.pseudo ? region.providerId : null,
				mt4page, sebook_anaInfo, m_evidences_sebook, region, true, true, ToClipboard.None));
			    // 自己評価書の根拠資料から抜けたものがあった場合の調査結果の表示
			    if(missed){
				// When a cited name was not found, the folder files are also shown as the naming
				// rules match them, set apart in their own division. A proId is passed only for
				// pseudo rows outside area 6, so rows their provider does not handle are greyed.
				cell2.add(EdbDoc.Text.NewLine);
				cell2.add(analysis.getEvidenceContent(!def_region.isRegion6 && region.pseudo ? region.providerId : null,
				    mt4page, m_evidences, region, true, true, !region.pseudo ? ToClipboard.All: ToClipboard.Own)
				    .enclosedBy(EdbDoc.CT.Division, Class_contents, EdbDoc.TextSize.p100));
			    }
			    // 対応付けされなかった資料の表示
			    if(! m_evidences_sebook.isEmpty()) {
				// Entries that getEvidenceContentSEBook left in the map were not listed through
				// the global lookup. They are shown in red as not fitting the naming rules.
				cell2.add(EdbDoc.Text.NewLine);
				cell2.add(createParagraph("（命名規則にマッチしない資料）", Style.TextIndent_0em).fgc("red"));
				for(EvidenceFile eviFile: m_evidences_sebook.values()){
				    cell2.add(eviFile.createContent(mt4page, eviFile.providerRegion != region).add(TextIndent_3em_hanging));
				    // 命名規則にマッチしない資料に関する警告
				    if(eviFile.providerRegion == region){
					// The warning is recorded only on the region that provided the file.
					region.warningMessages.addMessage(
					    new Text("命名規則にマッチしない資料「")
					    ,new Text(eviFile.name).fgc("red")
					    ,new Text("」があります．")
					    );
				    }
				}
			    }
			}
		    }
		    else{
			// Without a workbook, every collected name counts as used. Then names the rules cannot
			// place into any evidence row remain in m_evidences and are listed in red below.
			region.s_remain_evidenceNames.removeAll(m_evidences.keySet());
			// プレ評価作業ページの結果表示
			cell2.add(analysis.getEvidenceContent(!def_region.isRegion6 && region.pseudo ? region.providerId : null,
			    mt4page, m_evidences, region, true, true, !region.pseudo ? ToClipboard.All: ToClipboard.Own));
			if(! m_evidences.isEmpty()) {
			    cell2.add(EdbDoc.Text.NewLine);
			    cell2.add(createParagraph("（命名規則にマッチしない資料）", Style.TextIndent_0em).fgc("red"));
			    for(EvidenceFile eviFile: m_evidences.values()){
				cell2.add(eviFile.createContent(mt4page, eviFile.providerRegion != region).add(TextIndent_3em_hanging));
				// 命名規則にマッチしない資料に関する警告
				if(eviFile.providerRegion == region){
				    region.warningMessages.addMessage(
					new Text("命名規則にマッチしない資料「")
					,new Text(eviFile.name).fgc("red")
					,new Text("」があります．")
					);
				}
			    }
			}
		    }
		    // 一行出力
		    tbody.add(createTableRow().add(cell1, cell2));
		}
	    }
	}
	container.add(createDefinitionDescription().add(
	    tbody.enclosedBy(EdbDoc.CT.Table, Width_p100, Style.Display_inline)
	    )
	    );
	return container;
    }
    
    /**
     * Builds an icon and the region text linked to the region page, with the area title appended
     * when given. The ⚠ mark reflects warnings already gathered for the region, which come from
     * building that region's page. It shows nothing when the page has not been built yet.
     */
    private EdbDoc.Container createLinkToRegionInOverview(MT4Page mt4page, DEF_Region def_region, Region region){
	EdbDoc.Container con = new EdbDoc.Container();
	con.add(EdbDoc.createImage(new MT4File().getFolderIconPath(),
	    HTML.Style.Display_inline,
	    new Style("margin-top", "0px"),
	    new Style("margin-bottom", "0px"),
	    EdbDoc.TextAlign.Bottom, 
	    HTML.Style.v_height("16pt")
	    ),
	    Text.Space,
	    new Text(region.targetRegion));
	// 領域等ページへのリンク
	con = con.linkTo(mt4page.getPathToPage(region), Target_blank);
	if(def_region != null) con.add(new Text(" " + def_region.title));
	// 警告メッセージがあった場合、目印を表示
	if(region.warningMessages.hasContent()){
	    con = new EdbDoc.Container().add(con, Text.Space, new Text("⚠").fgc("red"));
	}
	return con;
    }
    // 全領域俯瞰
    EdbDoc.Container createRegionOverview(MT4Page mt4page){
	// Builds a four-column table. The first body row covers areas 1 to 5: real rows, then pseudo
	// rows outside the bureau, then bureau pseudo rows. The second body row covers area 6, with
	// real rows in the third column and pseudo rows in the fourth.
	EdbDoc.Container head = EdbDoc.createTableHead();
	EdbDoc.Container body = EdbDoc.createTableBody();
	EdbDoc.Container tr;
	(tr = createTableRow())
	.add(createCell("領域", Common.cell_border, HTML.Attr.v_width("2%")))
	.add(createCell("", Common.cell_border, HTML.Attr.v_width("38%")))
	.add(createCell("《学部，大学院担当事務課の作業領域》", Common.cell_border, HTML.Attr.v_width("30%")).bgc("#ffffc0"))
	.add(createCell("《学務部の作業領域》", Common.cell_border, HTML.Attr.v_width("30%")).bgc("#d0ffd0"))
	;
	head.add(tr);
	// 「領域6」以外の「領域1」から「領域5」
	{
	    Container term_template = createDefinitionTerm(EdbDoc.TextSize.p110, EdbDoc.TextWeight.Bold, new Style("margin-top", "0px"));
	    Container list1 = createListing(EdbDoc.ListingType.Definition);
	    // A real region that covers several areas is listed once per area, each time with that
	    // area's title.
	    for(DEF_Region def_region: l_def_regions){
		for(Region region: def_region.l_regions){
		    if(region.pseudo || region.isRegion6) continue;
		    list1.add(term_template.duplicate().add(createLinkToRegionInOverview(mt4page, def_region, region)));
		}
	    }
	    // 「領域6」以外の擬似領域（事務局以外）
	    Container list2 = createListing(EdbDoc.ListingType.Definition);
	    for(Region region: this){
		if(! region.pseudo || region.isRegion6 || region.adminBureau) continue;
		list2.add(term_template.duplicate().add(createLinkToRegionInOverview(mt4page, null, region)));
	    }
	    // 「領域6」以外の擬似領域（事務局）
	    Container list3 = createListing(EdbDoc.ListingType.Definition);
	    for(Region region: this){
		if(! region.pseudo || region.isRegion6 || ! region.adminBureau) continue;
		list3.add(term_template.duplicate().add(createLinkToRegionInOverview(mt4page, null, region)));
	    }
	    // 行の出力
	    body.add(createTableRow()
		.add(createCell("領域1\n〜\n領域5", EdbDoc.CellType.Header, new Style("padding", "4pt"), Common.cell_border))
		.add(createCell(EdbDoc.TextAlign.TopLeft, new Style("padding", "4pt"), Common.cell_border)
		    .add(EdbDoc.createParagraph().add(
			MT4.descriptions.createDescriptionContent("認証評価", "自己評価書および根拠資料等の収集用フォルダ/領域1〜5")				    )
			)
		    .add(list1))
		.add(createCell(EdbDoc.TextAlign.TopLeft, new Style("padding", "4pt"), Common.cell_border).bgc("#ffffe0")
		    .add(EdbDoc.createParagraph().add(
			MT4.descriptions.createDescriptionContent("認証評価", "自己評価書および根拠資料等の収集用フォルダ/領域1〜5-学部，大学院")				    )
			)
		    .add(list2)
		    )
		.add(createCell(EdbDoc.TextAlign.TopLeft, new Style("padding", "4pt"), Common.cell_border).bgc("#f0fff0")
		    .add(EdbDoc.createParagraph().add(
			MT4.descriptions.createDescriptionContent("認証評価", "自己評価書および根拠資料等の収集用フォルダ/領域1〜5-事務局")				    )
			)
		    .add(list3)
		)
	    );
	    // 「領域6」
	    Container list11 = createListing(EdbDoc.ListingType.Definition);
	    // The area-6 id and title head the list as plain text, followed by the real area-6 rows as
	    // links without a title.
	    list11.add(term_template.duplicate().add(new Text(def_region6.id + " " + def_region6.title)));
	    for(Region region: def_region6.l_regions){
		if(region.pseudo || ! region.isRegion6) continue;
		list11.add(term_template.duplicate().add(createLinkToRegionInOverview(mt4page, null, region)));
	    }
	    Container list21 = createListing(EdbDoc.ListingType.Definition);
	    // Pseudo area-6 rows are taken from the whole region list, not only from the rows
	    // registered under area 6.
	    for(Region region: this){
		if(! region.pseudo || ! region.isRegion6) continue;
		list21.add(term_template.duplicate().add(createLinkToRegionInOverview(mt4page, null, region)));
	    }
	    body.add(createTableRow()
		.add(createCell("領域6", EdbDoc.CellType.Header, new Style("padding", "4pt"), Common.cell_border))
		.add(createCell("", new Style("padding", "4pt"), Common.cell_border))
		.add(createCell(EdbDoc.TextAlign.TopLeft, new Style("padding", "4pt"), Common.cell_border).bgc("#ffffe0")
		    .add(EdbDoc.createParagraph().add(
				MT4.descriptions.createDescriptionContent("認証評価", "自己評価書および根拠資料等の収集用フォルダ/領域6")
				))
		    .add(list11)
		    )
		.add(createCell(EdbDoc.TextAlign.TopLeft, new Style("padding", "4pt"), Common.cell_border).bgc("#f0fff0")
		    .add(EdbDoc.createParagraph().add(
			MT4.descriptions.createDescriptionContent("認証評価", "自己評価書および根拠資料等の収集用フォルダ/領域6-共通")
			))
		    .add(list21)
		    )
		);
	}
	return createTable(Width_p100).add(head, body);
    }

    //////////////////////////////////////////////////////////////////////
    // 概要ページ
    //////////////////////////////////////////////////////////////////////
    @Override
    EdbDoc.Container createOverviewContent(MT4Page mt4page, MT4Manager manager){

	// With a manager given, the base class builds the manager's view; the rest of this method
	// builds the full overview.
	if(manager != null){
	    // 領域担当表：担当に対応した部分のみ
	    return super.createOverviewContent(mt4page, manager);
	}
	// else manager == null

	// コンテナ
	Container container = new Container();
	// 各種ガイドライン
	{
	    Container list = createListing(EdbDoc.ListingType.Definition);
	    // 大綱
	    list.add(createDefinitionTerm(EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p150)
		.add(MT4Page.createLinkToFolder(GUIDELINE_NIAD_NAME, getGuidelineFolder()).add(Target_blank)));
	    list.add(createDefinitionDescription()
		.add(MT4.descriptions.createDescriptionContent("認証評価", GUIDELINE_NIAD_NAME)));
	    // フォーマット
	    list.add(createDefinitionTerm(EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p150)
		.add(MT4Page.createLinkToFolder(FORM_NIAD_NAME, "認証評価/自己評価書様式等〔NIAD〕").add(Target_blank)));
	    list.add(createDefinitionDescription()
		.add(MT4.descriptions.createDescriptionContent("認証評価", FORM_NIAD_NAME)));
	    // 専門部会
	    list.add(createDefinitionTerm(EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p150)
		.add(MT4Page.createLinkToFolder("認証評価専門部会", "認証評価/専門部会").add(Target_blank)));
	    list.add(createDefinitionDescription()
		.add(MT4.descriptions.createDescriptionContent("認証評価", "認証評価専門部会")));
	    // 評価作業
	    list.add(createDefinitionTerm(EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p150)
		.add(
		    new Text("プレ評価（令和5年〜令和6年）における作業の流れ")
		));
	    // Building step ② also writes the per-area evaluation pages and replicates and prunes
	    // files, so each call to this method changes the self-evaluation folders.
	    Container list2 = createListing(EdbDoc.ListingType.Definition);
	    list2.add(createDefinitionTerm(EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p120)
		.add(new Text("① 別紙様式の作成、根拠資料の収集、プレ評価用自己評価書の作成（担当部局等） ")
		    )
		);
	    list2.add(createDefinitionDescription(EdbDoc.TextSize.p110).add(
		new Text("作成，収集した別紙様式，根拠資料，プレ評価用自己評価書を「"), new Text("自己評価書および根拠資料等の収集用フォルダ").linkTo("#cea-collect-evidence-folder"), new Text("」に登録してください．")
		));
	    list2.add(createDefinitionTerm(EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p120)
		.add(
		    new Text("② 適合確認（認証評価専門部会）")
		));
	    list2.add(createDefinitionDescription().add(MT4.descriptions.createDescriptionContent("認証評価", SelfEvaluationStage, "適合確認")));

 	    {
		// プレ評価ページの準備
		for(DEF_Region def_region: l_def_regions){
		    // These steps must stay in order. Page objects come first, then the folder snapshot.
		    // The pages are built one after another, as they share regions and evidence files, and
		    // replicate files. Unreferenced files are removed only after every page has finished,
		    // so a file still used by any page survives.
		    def_region.selfEvaluationPage = new RegionEvaluation(selfEvaluation, def_region);
		}
		// 自己評価書の登録フォルダからファイルリストを取得
		selfEvaluation.storeFileList();
		// プレ評価ページの作成
		l_def_regions.stream().forEach( dr -> dr.selfEvaluationPage.makePage());
		// 自己評価根拠資料の登録フォルダから不使用根拠資料の削除
		selfEvaluation.removeUnreferencedFiles();
		// 説明文の作成
		for(DEF_Region def_region: l_def_regions){
		    // Each area links to the evaluation page built above, relative to the overview page.
		    list2.add(createDefinitionDescription(EdbDoc.TextSize.p110, EdbDoc.TextWeight.Bold)
			.add(
			    new Text(def_region.id + " " + def_region.title)
			    .linkTo(mt4page.getRelativePathToPage(def_region.selfEvaluationPage), Target_blank)
			    )
			);
		}
	    }
	    
	    list2.add(createDefinitionTerm(EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p120)
		.add(
		    new Text("③ プレ評価結果及び改善点の審議（自己点検・評価委員会）")
		));
	    list2.add(createDefinitionTerm(EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p120)
		.add(
		    new Text("④ 改善実施（所掌委員会、担当部局等）")
		    ));
	    list.add(createDefinitionDescription().add(list2));
	    // 概説
	    container.add(createHeading(2, MT4.glossary.getWord("認証評価", "評価名", "詳細")),
		new Container(EdbDoc.CT.Division, Class_contents).add(list));
	}
	// 領域統括表
	container.add(
	    createHeading(2, "自己評価書および根拠資料等の収集用フォルダ").add(HTML.Attr.v_id("cea-collect-evidence-folder")),
	    new Container(EdbDoc.CT.Division, Class_contents).add(
		EdbDoc.createParagraph().add(
		    MT4.descriptions.createDescriptionContent("認証評価", "自己評価書および根拠資料等の収集用フォルダ")
		    ),
		createRegionOverview(mt4page)));
	// 領域担当表
	Container head = createTableHead().add(tableHeadRow(mt4page));
	Container body = createTableBody();
	// Rows for which tableBodyRow returns null are skipped, though every row shown is built.
	for(Region r: this){
	    if(manager != null && ! r.isChargedBy(manager)) continue;
	    Container row = r.tableBodyRow(mt4page);
	    if(row != null) body.add(row);
	}
	if(body.hasContent()){
	    // The table is hidden by default with Display_none. The expander button in the heading
	    // toggles the division through this unique id.
	    String divId = mt4page.getUniqueElementId("div");
	    container.    
		add(createHeading(2, "領域担当表")
		    .add(createBlock(EdbDoc.TextSize.p90)
			.add(HTMLPage.createExpanderButton(divId, "block", false))
		    )
		    ,
		    new Container(EdbDoc.CT.Division, Class_contents).add(
			HTML.Attr.v_id(divId), Style.Display_none
			).add(new Container(manager != null ? MT4.descriptions.createDescriptionContent(evaluationName, "担当評価一覧", "説明") : MT4.descriptions.createDescriptionContent(evaluationName, "説明")
			    ,createTable(HTML.Attr.v_class("simple"), HTML.Attr.v_width("95%")).add(head, body)))
		);
	    // 各管理者共通に表示する情報
	    if(manager == null){
		{
		    // Links to the two spreadsheets that makeEvidenceFileList writes into the 集積 folder
		    // under reportName.
		    container.add(
			createHeading(2, "根拠資料のリスト等"),
			new Container(EdbDoc.CT.Division, Class_contents).add(
			    createListing(EdbDoc.ListingType.Definition)
			    .add(
				createDefinitionTerm(EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p120)
				.add(MT4Page.createLinkToFolder("（集積）" + reportName, mt4page.getPathToTop() + "集積" + "/" + reportName).add(Target_blank))
				,
				createDefinitionDescription().add(
				    MT4Page.createLinkToFile(evidenceName + "のリスト.xlsx",
					new MT4File(mt4page.getPathToTop() + "集積" + "/" + reportName  + "/" + evidenceName + "のリスト.xlsx"),
					EdbDoc.TextWeight.Bold
					)
				    ,
				    new Text(" … 登録されている" + evidenceName + "のファイル名のリスト．").add(EdbDoc.TextSize.p95)
				)
				,
				createDefinitionDescription().add(
				    MT4Page.createLinkToFile("自己評価書のFileList_Src.xlsx",
					new MT4File(mt4page.getPathToTop() + "集積" + "/" + reportName  + "/自己評価書のFileList_Src.xlsx"),
					EdbDoc.TextWeight.Bold
					)
				    ,
				    new Text(" … 登録されている" + evidenceName + "のファイル名のリスト（自己評価書シート\"FileList_Src\"張り付け用）．").add(EdbDoc.TextSize.p95))
			    )
			    )
			);
		}
	    }
	}
	else {
	    if(manager != null){
		container.add(
		    new Container(EdbDoc.CT.Division, Class_contents).add(
			createParagraph("★ 主として担当する評価はありません．")
			));
	    }
	}

	return container;
    }

    /**
     * Holds one stage's folder and its two collection folders. Region evidence shown on the
     * evaluation pages is copied into these folders, and files left unreferenced are removed after
     * all pages are built.
     */
    class SelfEvaluation{
	MT4CEA mt4cea; // 親の第4期受審時評価
	String stageName; // 段階の名前
	String stageFolder; // 自己評価書のフォルダ

	MT4File seePath; // 自己評価全書の配置フォルダのパス

	EvidenceFolder formedEvidenceFolder;
	EvidenceFolder evidenceFolder;

	SelfEvaluation(MT4CEA cea, String n, String f){
	    mt4cea = cea;
	    stageName = n;
	    stageFolder = f;
	    // The stage folder sits directly under the evaluation folder, named by the glossary value
	    // read in the constructor.
	    seePath = mt4cea.getDir().concatenate(stageFolder);
	    // Formed evidence accepts pdf, docx and xlsx, while plain evidence accepts only pdf.
	    formedEvidenceFolder = new EvidenceFolder("別紙様式", new HashSet<>(Arrays.asList("pdf", "docx", "xlsx")));
	    evidenceFolder = new EvidenceFolder("根拠資料", new HashSet<>(Arrays.asList("pdf")));
	}

	// フォルダの作成
	void makeFolders(){
	    seePath.mkdir();
	    formedEvidenceFolder.mkdir();
	    evidenceFolder.mkdir();
	    for(Region r: mt4cea){
		// Per-region folders are made for every real region. Pseudo regions get them only when
		// they have an organisation number and no share names.
		if(r.pseudo && (! textIsValid(r.orgNo) || ! r.l_shareRegionNames.isEmpty())) continue;
		formedEvidenceFolder.concatenate(r.folderName).mkdir();
		evidenceFolder.concatenate(r.folderName).mkdir();
	    }
	}

	// フォルダファイルリストの更新
	void storeFileList(){
	    formedEvidenceFolder.storeFileList();
	    evidenceFolder.storeFileList();
	}

	// 根拠資料の複製
	MT4File replicateEvidenceFile(Region region, MT4File path, boolean formed){
	    // For a formed pdf, same-named docx and xlsx copies are replicated too when they exist.
	    // For example, a.pdf also brings a.docx and a.xlsx. Only the path of the main file is
	    // returned.
	    EvidenceFolder folder = formed ? formedEvidenceFolder : evidenceFolder;
	    // 別紙様式の場合は同名のdocx, xlsxも複製
	    if(formed){
		for(String ext: new String[]{"docx", "xlsx"}){
		    MT4File path2 = path.replaceExtension(ext);
		    if(path2.exists()) folder.replicateFile(region, path2);
		}
	    }
	    return folder.replicateFile(region, path);
	}

	// 不使用ファイルの削除
	void removeUnreferencedFiles(){
	    // Runs after every page has replicated its files, so any file referenced by some page is
	    // kept.
	    formedEvidenceFolder.removeUnreferencedFiles();
	    evidenceFolder.removeUnreferencedFiles();
	}

	///////////////////////////////////////////////////////////////
	// 根拠資料の収集フォルダ
	class EvidenceFolder extends Common.CollectionFolder{
	    EvidenceFolder(String name, Set<String> s_req){
		super(SelfEvaluation.this.seePath, name, s_req);
	    }
	    /**
	     * Copies the file into the subfolder named after the region's folder, with
	     * Common.forceRemake passed through.
	     */
	    MT4File replicateFile(Region region, MT4File src){
		return collectFile(region.folderName, src, Common.forceRemake);
	    }
	}
    }

    ///////////////////////////////////////////////////////////////

    // ノードページ
    class RegionEvaluation extends MT4Page{
	// 親の自己評価
	SelfEvaluation parent_selfEvaluation;
	MT4CEA mt4cea;
	// 段階の名前
	String stage;
	// 自己評価書のフォルダ
	String folderName;
	// 当該ページの対象となるDef領域
	DEF_Region def_region;
	
	/**
	 * Holds one page per area, stored as "<area id>.html" in the stage folder.
	 */
	RegionEvaluation(SelfEvaluation se, DEF_Region dr){
	    super(2, dr.id + ".html");
	    parent_selfEvaluation = se;
	    mt4cea = parent_selfEvaluation.mt4cea;
	    stage = parent_selfEvaluation.stageName;
	    folderName = parent_selfEvaluation.stageFolder;
	    def_region = dr;
	}
	// フォルダ名
	private String getFolderName(){
	    return folderName;
	}

	// このフォルダのパス
	public MT4File getDir(){
	    return new MT4File(mt4cea.getDir(), getFolderName());
	}

	// ページのタイトル文字列
	@Override
	String getTitle(){
	    return mt4cea.evaluationName + "：" + stage + "：" + def_region.id;
	}

	// トップフォルダからこのフォルダ下までのパス
	@Override
	String getFolderPathFromTop(){
	    // For example, with the stage folder 自己評価 this gives "認証評価/自己評価/", and the page path
	    // becomes "認証評価/自己評価/領域1.html".
	    return "認証評価/" + getFolderName() + "/";
	}

	// トップから内容ページあるいはフォルダまでのパス
	@Override
	String getPagePathFromTop(){
	    return getFolderPathFromTop() + def_region.id + ".html";
	}

	// クイックビューなどへのリンク文字列
	@Override
	Content createLinkContent(MT4Page mt4page, AttributeSpi ... attrs){
	    return new EdbDoc.Container(
	    	    new EdbDoc.Text(mt4cea.evaluationName + "：" + stage),
		new EdbDoc.Text(def_region.id).linkTo(mt4page.getPathToPage(this), attrs));
	}
	
	// ページ作成本体
	void makePage(){
	    // コンテナ
	    Container container = new Container();
	    // ナビ
	    container.add(createNaviContent());
	    // Notification
	    container.add(createNotificationContent(mt4cea.evaluationName));
	    // 実在する領域等
	    List<Region> l_regular_regions = def_region.getRegularRegions();
	    // A single real region gives three columns: procedure, evidence and improvements.
	    // Otherwise a fourth column names the region. With no real regions at all, every item
	    // counts as not covered and shows only its heading.
	    boolean singleRegion = l_regular_regions.size() == 1;
	    int fullColumns = singleRegion ? 3 : 4;
	    // 領域のテーブル作成
	    Container tbody = createTableBody();
	    Container template_cell = createCell(
		    EdbDoc.TextAlign.TopLeft
		    ,new Style("padding", "4pt")
		    ,Common.cell_border
		);
	    // 基準
	    for(DEF_Criterion criterion: def_region){
		// The criterion heading and each item heading span the full width and carry their id as
		// the row id, which the contents menu targets.
		Container term = createCell(1, fullColumns, criterion.id + " " + criterion.title, EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p150);
		if(textIsValid(criterion.guide_page)) term.add(criterion.createLinkToGuidelinePage(this, criterion.guide_page));
		tbody.add(createTableRow(HTML.Attr.v_id(criterion.id)).add(term));
		for(DEF_Analysis analysis: criterion){
		    boolean hasApplicable = false;
		    // An item counts as covered when any real region covers it. Pseudo rows are not
		    // considered here.
		    for(Region region: l_regular_regions) if(region.isApplicable(analysis)){
			hasApplicable = true;
			break;
		    }
		    // 分析項目
		    Container desc = createCell(1, fullColumns, "［" + analysis.id + "］", EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p120)
			.add(analysis.getTitleContent())
			.bgc(hasApplicable ? null : NotApplicable_BGC)
			;
		    if(textIsValid(analysis.guide_page)) desc.add(criterion.createLinkToGuidelinePage(this, analysis.guide_page));
		    tbody.add(createTableRow(HTML.Attr.v_id(analysis.id)).add(desc));
		    // Uncovered items get a note and a blank spacer row, and no evidence rows.
		    if(! hasApplicable){
			desc.add(new Text("（本学には該当なし）").fgc("#804040"));
			// 区切りの空行
			tbody.add(createTableRow().add(createCell(1, fullColumns).add(RawText.NBSpace)));
			continue;
		    }
		    if(singleRegion){
			// 領域等が一つの場合は、1分析項目行は以下のように出力
			// |分析の手順|根拠資料      |改善事項 |
			tbody.add(
			    createTableRow(EdbDoc.TextSize.p90).add(
				createCell("分析の手順", HTML.Attr.v_width("25%"), EdbDoc.TextAlign.Center, Common.cell_border),
				createCell("分析項目に係る別紙様式、根拠資料", HTML.Attr.v_width("60%"), EdbDoc.TextAlign.Center, Common.cell_border),
				createCell("改善を要する事項", HTML.Attr.v_width("15%"), EdbDoc.TextAlign.Center, Common.cell_border)
				)
			    );
		    }
		    else{
			// 領域等が複数の場合は、1分析項目行は以下のように出力
			// |分析の手順|領域等|根拠資料      |改善事項 |
			tbody.add(
			    createTableRow(EdbDoc.TextSize.p90).add(
				createCell("分析の手順", HTML.Attr.v_width("20%"), EdbDoc.TextAlign.Center, Common.cell_border),
				createCell("対象", HTML.Attr.v_width("5%"), EdbDoc.TextAlign.Center, Common.cell_border),
				createCell("分析項目に係る別紙様式、根拠資料", HTML.Attr.v_width("60%"), EdbDoc.TextAlign.Center, Common.cell_border),
				createCell("改善を要する事項", HTML.Attr.v_width("15%"), EdbDoc.TextAlign.Center, Common.cell_border)
				)
			    );
		    }
		    // The procedure cell spans one row per real region and sits in the first region's row.
		    // For example, three regions give a span of three, and the second and third rows start
		    // without it.
		    Container tr = createTableRow();
		    Container cell0 = template_cell.duplicate().add(analysis.getProcedureContent());
		    cell0.setRowSpan(l_regular_regions.size());
		    tr.add(cell0);
		    // 領域等毎の表示
		    for(Region region: l_regular_regions){
			// Regions that do not cover the item still get grey cells, so the row span stays
			// aligned.
			String bgc = region.isApplicable(analysis) ? null : NotApplicable_BGC;
			Container cell1 = template_cell.duplicate()
			    .add(new Text(region.getOrgName()).add(EdbDoc.TextWeight.Bold, EdbDoc.Attribute.NoWrap)
				).bgc(bgc);
			Container cell2 = template_cell.duplicate().bgc(bgc);
			Container cell3 = template_cell.duplicate().bgc(bgc);
			if(region.isApplicable(analysis)){
			    // 当該領域の当該分析項目の根拠資料
			    Map<String,EvidenceFile> m_evidences = new LinkedHashMap<>();
			    m_evidences.putAll(region.collectEvidenceFiles(analysis));
			    // 自己評価書の根拠資料情報
			    if(region.sebook != null){
				// Names from the region's workbook are resolved as in createRegionOverview1.
				// Improvement text from any evidence row fills the third cell with a yellow
				// background.
				Map<String,EvidenceFile> m_evidences_sebook = new LinkedHashMap<>();
				AnalysisInfo sebook_anaInfo = region.sebook.lookup_analysisInfo(analysis.id);
				if(sebook_anaInfo == null){
				    cell2.add(createParagraph("自己評価書に分析項目（" + analysis.id + "）がありません．", Style.TextIndent_0em)
					    .fgc("red"));
				}
				else{
				    for(EvidenceInfo eInfo: sebook_anaInfo.l_evidenceInfos){
					for(String ename: eInfo.l_files){
					    EvidenceFile eviFile = m_evidences.get(ename);
					    if(eviFile == null) eviFile = m_all_evidenceFiles.get(ename);
					    if(eviFile != null) m_evidences_sebook.put(eviFile.name, eviFile);
					}
					if(textIsValid(eInfo.improvement)){
					    cell3.bgc("#ffffe0").add(createParagraph(eInfo.improvement));
					}
				    }
				}
				// Each resolved file is copied into the stage folder under the folder chosen by
				// aggregateTo. path_in_selfEvaluation is set on the shared object, so later links
				// to this file point at the copy.
				for(EvidenceFile eviFile: m_evidences_sebook.values()){
				    // 根拠資料を自己評価フォルダへ複製してリンク先とする
				    eviFile.path_in_selfEvaluation = parent_selfEvaluation.replicateEvidenceFile(eviFile.providerRegion.aggregateTo(region), eviFile.path, eviFile.formed);
				}
				// No provider filter, no prefix hints, no provider links and no copy buttons are
				// shown on this page.
				cell2.add(analysis.getEvidenceContentSEBook(null, this, sebook_anaInfo, m_evidences_sebook, region, false, false, ToClipboard.None));
				// 対応付けされなかった資料の表示
				if(! m_evidences_sebook.isEmpty()) {
				    cell2.add(EdbDoc.Text.NewLine);
				    for(EvidenceFile eviFile: m_evidences_sebook.values()){
					cell2.add(eviFile.createContent(this, false).add(TextIndent_3em_hanging));
				    }
				}
			    }
			    else {
				// Without a workbook, every collected file is replicated before matching,
				// including files the rules then cannot place.
				for(EvidenceFile eviFile: m_evidences.values()){
				    // 根拠資料を自己評価フォルダへ複製してリンク先とする
				    eviFile.path_in_selfEvaluation = parent_selfEvaluation.replicateEvidenceFile(eviFile.providerRegion.aggregateTo(region), eviFile.path, eviFile.formed);
				}
				cell2.add(analysis.getEvidenceContent(null, this, m_evidences, region, false, true, ToClipboard.None));
				if(! m_evidences.isEmpty()) {
				    cell2.add(EdbDoc.Text.NewLine);
				    for(EvidenceFile eviFile: m_evidences.values()){
					cell2.add(eviFile.createContent(this, false).add(TextIndent_3em_hanging));
				    }
				}
			    }
			}
			// 行の出力
			if(tr == null) tr = createTableRow();
			// tr is reset to null after each region, so only the first region's row holds the
			// spanning procedure cell.
			if(singleRegion) tbody.add(tr.add( cell2, cell3));
			else tbody.add(tr.add(cell1, cell2, cell3));
			tr = null;
		    }
		    // 区切りの空行
		    tbody.add(createTableRow().add(createCell(1, fullColumns).add(RawText.NBSpace)));
		} // for(DEF_Analysis
	    } // for(DEF_Criterion
	    // 目次
	    Container tableofcontents = new HTML.Tag("select", new HTML.Attr("onchange",
		"if(this.selectedIndex!=0) { window.location.hash = '#'+this.options[this.selectedIndex].value; this.selectedIndex=0; }"
		)).add(
		    new HTML.Tag("option", Disabled, Selected).add(
			new Text("目次（基準，分析項目にジャンプ）")
		    ));
	    // The select menu jumps to the row id stored in the option value. The first option is a
	    // disabled placeholder, and the menu resets to it after each jump. Titles over 48
	    // characters are cut to 48 characters followed by "...".
	    for(DEF_Criterion criterion: def_region){
		String id = criterion.getId();
		String title = criterion.getTitle();
		if(textIsValid(title) && title.length() > 48) title = title.substring(0, 48) + "...";
		tableofcontents.add(new HTML.Tag("option", v_value(id)).add(new Text(id + " " + title)));
		for(DEF_Analysis analysis: criterion){
		    String id1 = analysis.getId();
		    String title1 = analysis.getTitle();
		    if(textIsValid(title1) && title1.length() > 48) title1 = title1.substring(0, 48) + "...";
		    tableofcontents.add(new HTML.Tag("option", v_value(id1)).add(new Text("　［" + id1 + "］ " + title1)));
		}
	    }
	    container.add(
		createHeading(2, def_region.id + " " + def_region.title
		    ).add(EdbDoc.repeat(4, RawText.NBSpace) ,tableofcontents)
		    ,
		new Container(EdbDoc.CT.Division, Class_contents).add(
		    tbody.enclosedBy(EdbDoc.CT.Table, Width_p100, Style.Display_inline)
		    )
		);
	    // 領域6の場合、領域6の分析項目表を追加
	    if(def_region.isRegion6){
		// Only the area-6 page adds the table of which real area-6 rows cover which item.
		container.add(
		    createHeading(2, def_region6.id + "の分析項目"),
		    new Container(EdbDoc.CT.Division, Class_contents).add(
			createRegion6AnalysesTable()
			    .add(Width_p100, EdbDoc.TextSize.p90)
			)
		    );
	    }
	    // ページ出力
	    MT4File.createFileWithoutFolderTimestampUpdate(
		new MT4File(this.getDir(), page_htmlName), (file)->{
		    // The heading text is taken from the glossary. Write errors are logged to the process
		    // log and do not stop the remaining pages.
		    try(HTMLPage htmlPage = new HTMLPage(file.getUnixFile())){
			htmlPage.begin(
			    MT4.glossary.getWord("認証評価", "評価名", "詳細") + " : "
				+ stage + " : " + def_region.id, null);
			htmlPage.header(getPathToTop() + MT4.config_iconPath, MT4.config_PageHeader,
			    MT4.glossary.getWord("認証評価", "評価名", "詳細") + " : "
				+ stage + " : " + def_region.id,
			    null);
			htmlPage.print(container);
			htmlPage.footer(true);
			htmlPage.end();
		    }
		    catch(IOException ex){
			ex.printStackTrace(Common.processLogWriter);
		    }
		});
	}
    }

    ///////////////////////////////////////////////////////////////
    // 領域6の分析項目表
    private EdbDoc.Container createRegion6AnalysesTable(){
	// The header starts with a blank cell spanning the criterion and item columns, followed by one
	// column per real area-6 row.
	EdbDoc.Container head = EdbDoc.createTableHead();
	EdbDoc.Container tr = EdbDoc.createTableRow();
	tr.add(createCell(1, 2
	    ,Common.cell_border));
	for(Region region: def_region6.l_regions){
	    if(region.pseudo) continue;
	    String name = region.targetRegion;
	    // The "領域6-" prefix is stripped from column titles, so "領域6-X" shows as "X".
	    if(name.startsWith(def_region6.id + "-")) name = name.substring((def_region6.id + "-").length());
	    tr.add(createCell(name, new Style("white-space", "normal"), HTML.Attr.v_width("7%"),Common.cell_border));
	}
	head.add(tr);
	EdbDoc.Container body = EdbDoc.createTableBody();
	for(DEF_Criterion criterion: def_region6){
	    Container tr1 = createTableRow();
	    // The criterion id cell spans as many rows as the criterion has items, and it goes only
	    // into the first item's row. For example, three items give a span of three.
	    tr1.add(createCell(criterion.l_analyses.size(), 1
	        , criterion.id
		, Common.cell_border, EdbDoc.Attribute.NoWrap, EdbDoc.CellType.Header));
	    for(DEF_Analysis analysis: criterion){
		if(tr1 == null) tr1 = createTableRow();
		tr1.add(createCell(analysis.id, Common.cell_border, EdbDoc.Attribute.NoWrap,EdbDoc.CellType.Header));
		for(Region region: def_region6.l_regions){
		    if(region.pseudo) continue;
		    // A covered cell is left empty, while an uncovered one shows 該当なし on grey.
		    if(region.isApplicable(analysis)) tr1.add(createCell(Common.cell_border));
		    else tr1.add(createCell("該当なし", EdbDoc.Attribute.NoWrap,EdbDoc.TextAlign.MiddleCenter,Common.cell_border).bgc(NotApplicable_BGC));
		}
		body.add(tr1);
		tr1 = null;
	    }
	}
	return createTable().add(head, body);
    }
    
    // 根拠資料リスト作成
    private EdbDoc.Container makeEvidenceFileList1(String urlPrefix, MT4Plan.RFolder folder){
	// Writes one row per listed file: evaluation name, folder, file name, base name and URL. The
	// link target uses the URL-encoded path and the shown text the plain one.
	EdbDoc.Container container = new EdbDoc.Container();
	for(String fn: folder.l_fileList){
	    Container row = createTableRow();
	    row.add(createCell(evaluationName));
	    row.add(createCell(folder.getDir().toString()));
	    row.add(createCell(fn));
	    row.add(createCell(new MT4File(fn).getBaseName()));
	    String url = urlPrefix + folder.getDir().concatenate(fn);
	    String urlenc = urlPrefix + folder.getDir().concatenate(fn).urlEncoded();
	    row.add(createCell(new Text(url).linkTo(urlenc)));
	    container.add(row);
	}
	return container;
    }
    @Override
    void makeEvidenceFileList(){
	// Writes two spreadsheets into the collection folder: a full file list and a list for the
	// self-evaluation sheet FileList_Src. Each is registered with collected under its .xlsx name.
	// An IOException on the first is logged, and the second is still attempted.
	Container head = EdbDoc.createTableHead();
	Container row;
	head.add(row = createTableRow());
	for(String cn: new String[]{"評価名","フォルダ","ファイル","資料名","URL"}){
	    row.add(createCell(cn));
	}
	Container body = EdbDoc.createTableBody();
	for(Region r: this){
	    body.add(makeEvidenceFileList1("https://archive.example/o/0-集積/@第4期評価/", r.formedEvidenceFolder));
	    body.add(makeEvidenceFileList1("https://archive.example/o/0-集積/@第4期評価/", r.evidenceFolder));
	}
	try{
	    EDB edb = new EDB();
	    EdbPrint uss = EdbPrint.getInstance(edb, "SPREADSHEET",
		EdbDoc.getInstance(edb, new EdbDocUSS())
		);
	    uss.printStart("リスト");
	    uss.print(EdbDoc.createTable("リスト").add(head, body));
	    uss.printEnd();
	    ((EdbDocUSS)uss.getDoc().getEngine()).getUSS().saveSpreadSheets(
		collectionFolder.concatenate(evidenceName + "のリスト").getUnixFile(), 64, true);
	    collectionFolder.collected(new MT4File(evidenceName + "のリスト.xlsx"));
	}
	catch(IOException ex){
	    ex.printStackTrace(Common.processLogWriter);
	}
	// 自己評価書様式向け根拠資料リスト
	Container head1 = EdbDoc.createTableHead();
	Container row1;
	head1.add(row1 = createTableRow());
	// The rows from makeEvidenceFileListForNIAD fill the first three of these columns: base name,
	// extension and URL.
	for(String cn: new String[]{"ファイル名","ファイル名_拡張子","URL","更新日時","更新者","バージョン"}){
	    row1.add(createCell(cn));
	}
	Container body1 = EdbDoc.createTableBody();
	for(Region r: this){
	    body1.add(makeEvidenceFileListForNIAD("https://archive.example/o/0-集積/@第4期評価/", r.formedEvidenceFolder));
	    body1.add(makeEvidenceFileListForNIAD("https://archive.example/o/0-集積/@第4期評価/", r.evidenceFolder));
	}
	try{
	    EDB edb = new EDB();
	    EdbPrint uss = EdbPrint.getInstance(edb, "SPREADSHEET",
		EdbDoc.getInstance(edb, new EdbDocUSS())
		);
	    uss.printStart("FileList_Src");
	    uss.print(EdbDoc.createTable("FileList_Src").add(head1, body1));
	    uss.printEnd();
	    ((EdbDocUSS)uss.getDoc().getEngine()).getUSS().saveSpreadSheets(
		collectionFolder.concatenate("自己評価書のFileList_Src").getUnixFile(), 64, true);
	    collectionFolder.collected(new MT4File("自己評価書のFileList_Src.xlsx"));
	}
	catch(IOException ex){
	    ex.printStackTrace(Common.processLogWriter);
	}
    }

    // 自己評価書様式向け根拠資料リスト作成
    private EdbDoc.Container makeEvidenceFileListForNIAD(String urlPrefix, MT4Plan.RFolder folder){
	EdbDoc.Container container = new EdbDoc.Container();
	for(String fn: folder.l_fileList){
	    Container row = createTableRow();
	    row.add(createCell(new MT4File(fn).getBaseName()));
	    row.add(createCell(new MT4File(fn).getExtension()));
	    String url = urlPrefix + folder.getDir().concatenate(fn);
	    String urlenc = urlPrefix + folder.getDir().concatenate(fn).urlEncoded();
	    row.add(createCell(new Text(url).linkTo(urlenc)));
	    container.add(row);
	}
	return container;
    }

    ///////////////////////////////////////////////////////////////
    // 自己評価書のAnalysis情報
    static class AnalysisInfo{
	String id = "";
	String title = "";
	String procedure = "";
	ArrayList<EvidenceInfo> l_evidenceInfos = new ArrayList<>();
	/**
	 * True when any evidence row of the item lists the ID among its providers.
	 */
	boolean isProvidedBy(String id){
	    return l_evidenceInfos.stream().anyMatch(e -> e.isProvidedBy(id));
	}
	/**
	 * For example, "分析項目1-2-3" gives "1-2-3". An id without the prefix is returned unchanged.
	 */
	String getAnalysisNumber(){
	    String numId = id;
	    if(numId.startsWith("分析項目")) numId = numId.substring("分析項目".length());
	    return numId;
	}
    }
    // 自己評価書のEvidence情報
    static class EvidenceInfo{
	/**
	 * Holds one workbook row under an item heading. The raw cell texts are kept, and adjust
	 * derives branchNos, s_providers, analysisNo and l_files from them.
	 */
	AnalysisInfo parent_Analysis;
	String analysisNo = "";
	String number;
	String name;
	String branchNos = "";
	String requireYears;
	String providers;
	Set<String> s_providers = new HashSet<>();
	String files;
	List<String> l_files = new ArrayList<>();
	String special;
	String excellent;
	String improvement;
	EvidenceInfo(AnalysisInfo ana){
	    parent_Analysis = ana;
	}
	/**
	 * Without a name, nothing is derived and branchNos stays empty, so match never succeeds for
	 * the row. Circled digits anywhere in the name form branchNos; for example, "資料①③" gives "①③".
	 */
	void adjust(PrintWriter pwr){
	    if(! textIsValid(name)) return;
	    // 名前に含まれる丸数字を枝番とする
	    branchNos = name.codePoints()
		.filter(cp -> 0x2460 <= cp && cp <= 0x2473)
		.collect(StringBuilder::new,StringBuilder::appendCodePoint,StringBuilder::append)
		.toString();
	    // Ideographic commas are turned into full-width commas before splitting. For example,
	    // "A、B，C" gives A, B and C.
	    if(textIsValid(providers)){
		s_providers.addAll(Arrays.asList(providers.replaceAll("、","，").split("，")));
	    }
	    analysisNo = parent_Analysis.getAnalysisNumber();
	    if(textIsValid(files)){
		// Cell text is split on line breaks. Blank and ignored names are skipped, common-form
		// names are kept as they are, and the rest lose any 再掲 prefix and must fit a branch
		// pattern. For example, "（再掲）1-2-3-①_x" is kept as "1-2-3-①_x", while "資料A" is logged and
		// dropped.
		for(String fn: Arrays.asList(files.split("\n"))){
		    if(! textIsValid(fn)) continue; // 空白文字列は無視
		    if(s_evidenceNames_ignore.contains(fn)) continue; // 無視ワードは無視
		    if(! s_evidenceNames_common.contains(fn)){
			// 再掲を外す
			Matcher matcher;
			if((matcher = ptn_ReusePrefix.matcher(fn)) != null && matcher.matches()){
			    fn = matcher.group(1);
			}
			// 番号-枝番あるいは番号-(nn)-枝番にマッチするもののみ
			if(((matcher = ptn_AnalysisNo_BranchNo0.matcher(fn)) != null && matcher.matches())
			|| ((matcher = ptn_AnalysisNo_OrgNo_BranchNo0.matcher(fn)) != null && matcher.matches())
			){
			}
			else{
			    pwr.println("adjust: invalid evidence name : " + fn);
			    continue;
			}
		    }
		    l_files.add(fn);
		}
	    }
	}
	// 収集した根拠資料リストに対するマッチング
	boolean match(EvidenceFile evi){
	    // The file's branch must occur as a substring of branchNos, and the item numbers must be
	    // equal. For example, branchNos "①②" accepts branch "②", and "①②③" accepts "②③", but "①"
	    // rejects "①②".
	    return textIsValid(analysisNo) && textIsValid(evi.analysisNo) && analysisNo.equals(evi.analysisNo)
		&& textIsValid(branchNos) && textIsValid(evi.branchNo) && branchNos.indexOf(evi.branchNo) >= 0;
	}
	/**
	 * A row counts when it has a number, or when its name starts with a circled digit ① to ⑳.
	 */
	boolean isValid(){
	    // 番号が有効か，名前が枝番で始まればOK
	    if(textIsValid(number)) return true;
	    if(textIsValid(name)){
		int c0 = name.codePointAt(0);
		return 0x2460 <= c0 && c0 <= 0x2473;
	    }
	    return false;
	}
	boolean isProvidedBy(String id){
	    return s_providers.contains(id);
	}
	// 説明文の内容
	Container createContent(String proId, Region region, boolean dispPrefix){
	    // 説明文
	    Container para = createParagraph();
	    // The hover title notes whether past years are needed and lists the providers.
	    StringBuilder title = new StringBuilder();
	    if(textIsValid(requireYears)) title.append("(過去数年必要)");
	    if(textIsValid(providers)) title.append("担当: " + providers);
	    para.add(
		new Text(name)
		).add(v_title(title.toString()));
	    // The paragraph is greyed when it has neither a number nor providers. It is also greyed
	    // when a provider ID is given and the providers text is missing or does not contain that
	    // ID.
	    if((! textIsValid(number) && ! textIsValid(providers)) ||
		(textIsValid(proId) && (! textIsValid(providers) || ! providers.contains(proId)))
		) para.bgc("#e0e0e0");
	    if(dispPrefix){
		// For example, item 1-2-3, region number 05 and branch ① give "（資料名頭: 1-2-3-(05)-①_）".
		StringBuilder eviId = new StringBuilder();
		eviId.append(analysisNo);
		if(region != null && textIsValid(region.orgNo)) eviId.append("-(" + region.orgNo + ")");
		if(textIsValid(branchNos)) eviId.append("-" + branchNos);
		if(textIsValid(eviId)) para.add(new Text("（資料名頭: " + eviId + "_）").fgc("#c06000"));
	    }
	    return para;
	}
    }
    // 自己評価書
    static class SelfEvaluationWorkbook{
	Map<String,AnalysisInfo> m_anaId2info = new HashMap<>();
	AnalysisInfo lookup_analysisInfo(String id){
	    return m_anaId2info.get(id);
	}
	// 作成
	SelfEvaluationWorkbook(MT4File xlsxFile, PrintWriter pwr){
	    // 自己評価書の存在確認
	    if(! xlsxFile.exists()){
		pwr.println("SelfEvaluationWorkbook: " + xlsxFile + " is not found.");
		return;
	    }
	    // Both the stream and the workbook are closed by try-with-resources. An IOException is
	    // printed to the log, and entries read before it stay in the map.
	    try(FileInputStream in = new FileInputStream(xlsxFile.getUnixFile()); XSSFWorkbook workbook = new XSSFWorkbook(in)){
		if(workbook != null){
		    Sheet sheet;
		    Cell cell;
		    Map<String,Integer> m_provider2count = new TreeMap<>();
		    int sheets = workbook.getNumberOfSheets();
		    for(int i=0; i<sheets; i++){
			sheet = workbook.getSheetAt(i);
			if(sheet == null) continue;
			String sn = sheet.getSheetName();
			pwr.println("SelfEvaluationWorkbook: INFO : sheet(" + i + ")=" + sn);
			// The current item is reset for each sheet, so rows at the top of a sheet are never
			// attached to the previous sheet's last item.
			AnalysisInfo curAnalysis = null;
			for(Row row: sheet){
			    int cells = row.getLastCellNum();
			    // getLastCellNum is one past the last cell index, so rows with fewer than six
			    // cells are skipped, headings included.
			    if(cells < 6) continue;
			    if((cell = row.getCell(0)) != null && cell.getCellType() == CellType.STRING){
				String s = cell.getStringCellValue();
				// For example, "［分析項目1-2-3］ 教育" gives the id from the text between the brackets
				// and the title "教育". The one character after "］" is skipped, and trailing blanks
				// are trimmed.
				if(s.startsWith("［分析項目")){
				    int idx = s.indexOf("］");
				    if(idx > 1){
					curAnalysis = new AnalysisInfo();
					curAnalysis.id = textConversion(s.substring(1,idx), false);
					if(s.length() >= idx + 2) {
					    curAnalysis.title = s.substring(idx + 2);
					    if(textIsValid(curAnalysis.title)) curAnalysis.title = curAnalysis.title.replaceAll("[\\h\\s]*$", "");
					}
					if((cell = row.getCell(1)) != null && cell.getCellType() == CellType.STRING){
					    curAnalysis.procedure = cell.getStringCellValue();
					    if(textIsValid(curAnalysis.procedure)) curAnalysis.procedure = curAnalysis.procedure.replaceAll("[\\h\\s]*$", "");
					}
					// A later heading with the same id replaces the earlier entry.
					m_anaId2info.put(curAnalysis.id, curAnalysis);
				    }
				}
			    }
			    // The heading row itself falls through and is read as an evidence row as well.
			    // isValid decides whether it is kept.
			    if(curAnalysis == null) continue;
			    EvidenceInfo eInfo = new EvidenceInfo(curAnalysis);
			    // Columns C, D, E, F, H, J, K and L hold the number, name, years, providers,
			    // files, special note, excellent point and improvement. A numeric number is
			    // converted with textFromReal3g.
			    if((cell = row.getCell(2)) != null){
				switch(cell.getCellType()){
				case STRING:
				    eInfo.number = cell.getStringCellValue();
				    break;
				case NUMERIC:
				    eInfo.number = textFromReal3g(0, cell.getNumericCellValue());
				    break;
				}
			    }
			    if((cell = row.getCell(3)) != null && cell.getCellType() == CellType.STRING){
				eInfo.name = cell.getStringCellValue();
			    }
			    if((cell = row.getCell(4)) != null && cell.getCellType() == CellType.STRING){
				eInfo.requireYears = cell.getStringCellValue();
			    }
			    if((cell = row.getCell(5)) != null && cell.getCellType() == CellType.STRING){
				eInfo.providers = cell.getStringCellValue();
			    }
			    if((cell = row.getCell(7)) != null && cell.getCellType() == CellType.STRING){
				eInfo.files = cell.getStringCellValue();
			    }
			    if((cell = row.getCell(9)) != null && cell.getCellType() == CellType.STRING){
				eInfo.special = cell.getStringCellValue();
			    }
			    if((cell = row.getCell(10)) != null && cell.getCellType() == CellType.STRING){
				eInfo.excellent = cell.getStringCellValue();
			    }
			    if((cell = row.getCell(11)) != null && cell.getCellType() == CellType.STRING){
				eInfo.improvement = cell.getStringCellValue();
			    }
			    // Invalid rows are dropped before adjust, so they never add names or provider
			    // counts.
			    if(! eInfo.isValid()) continue;
			    curAnalysis.l_evidenceInfos.add(eInfo);
			    // adjust
			    eInfo.adjust(pwr);
			    // 枝番が見つからない場合の警告
			    if(! textIsValid(eInfo.branchNos)){
				// A missing branch is reported on the process log, not on the workbook log.
				Common.processLogWriter.println("SelfEvaluationWorkbook : ERROR : 枝番が見つかりません: " + eInfo.analysisNo + " : " + eInfo.name);
			    }
			    // 担当ごとの件数
			    for(String pro: eInfo.s_providers){
				// Counts evidence rows per provider in a TreeMap, so the summary printed after all
				// sheets is sorted by provider.
				int c = 0;
				if(m_provider2count.containsKey(pro)) c = m_provider2count.get(pro);
				m_provider2count.put(pro, c + 1);
			    }
			}
		    }
		    for(Map.Entry<String,Integer> entry: m_provider2count.entrySet()){
			pwr.println(entry.getKey() + " : " + entry.getValue());
		    }
		}
	    }
	    catch(IOException ex){
		pwr.println(ex);
	    }
	}
    }
}
