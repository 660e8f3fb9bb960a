import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.DocXSDTExtractor;
import jp.ac.tokushima_u.db.media.EdbDocUSS;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbPrint;
import jp.ac.tokushima_u.edb.doc.HTML;

public class MT4 {
  // Common定義

  static String config_iconPath = "設定/icons/tokupon_2.png";

  /**
   * This must be assigned before createOverviewContent runs, because it is dereferenced whenever
   * the table has rows.
   */
  static Description descriptions;

  interface PlanCreator<P extends MT4Plan> {
    public P create(USS.URow r, USS.USheet s);
  }
  interface ContentCreator {
    public EdbDoc.Content create(MT4Page p);
  }

  // 【評価】クラス
  static class Evaluation<P extends MT4Plan> implements Iterable<P> {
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
     * Wrapped with synchronizedMap so that concurrent callers can share the map.
     */
    Map<String, P> m_id2plan = Collections.synchronizedMap(new HashMap<>());

    PlanCreator<P> planCreator;
    ContentCreator tablePlanHeadCreator; // 各評価のテーブル見出しの追加情報を生成する．ここでは，水平方向の定型項目を生成
    ContentCreator tableKPIHeadCreator; // KPI表のヘッダを生成

    Set<String> s_knownTags = new LinkedHashSet<>();
    List<String> l_FiscalYearNames = new ArrayList<>();
    List<String> l_FiscalYearFolders = new ArrayList<>();
    String fiscalYearOfInterest = "";

    Set<String> s_ignoreResultSentences = new HashSet<>();
    Set<String> s_report_comments = new HashSet<>(); // 報告書から取り除く注釈文の段落

    Common.CollectionFolder collectionFolder;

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

    MT4File getDir() {
      return new MT4File(planName);
    }

    void setupPlans(USS.USheet sheet) {
      for (USS.URow row : sheet) {
        P plan = planCreator.create(row, sheet);
        // Every row of the sheet is offered, but only plans reporting isValid() are kept. Sheet
        // order becomes the order of all tables built from this evaluation.
        if (plan.isValid()) l_plans.add(plan);
      }
    }

    EdbDoc.Content tableHeadRow(MT4Page mt4page) {
      // With no head creator this returns null, and the table head then gets a null row.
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
      // The evaluation folder is created before each plan makes its own folders.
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

    void makeEvidenceFileList() {
      // リストを作る
      EdbDoc.Container head = EdbDoc.createTableHead();
      EdbDoc.Container row;
      head.add(row = EdbDoc.createTableRow());
      for (String cn : new String[]{"評価名", "フォルダ", "ファイル", "資料名", "URL"}) row.add(EdbDoc.createCell(cn));
      EdbDoc.Container body = EdbDoc.createTableBody();
      for (P plan : this) {
        // One row is added per evidence file of each plan. Plans without files add nothing.
        for (String fn : plan.evidenceFolder.l_fileList) {
          body.add(row = EdbDoc.createTableRow());
          row.add(EdbDoc.createCell(evaluationName));
          row.add(EdbDoc.createCell(plan.evidenceFolder.getDir().toString()));
          row.add(EdbDoc.createCell(fn));
          MT4File rfn = new MT4File(fn);
          row.add(EdbDoc.createCell(rfn.getBaseName()));
          String url = "https://edb.example/o/0-集積/@第4期評価/" + plan.evidenceFolder.getDir().concatenate(fn);
          // The cell shows the readable path as text, but the link target is the URL-encoded form
          // so that Japanese folder and file names work in the href.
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
        // An I/O failure is only logged. Because collected() comes after the save inside the try,
        // a failed list is never recorded as collected.
        ex.printStackTrace(Common.processLogWriter);
      }
    }

    void makeReportSummary() {
      // Only the instance held in mt4evaluation1 writes a summary, because the table is built by
      // Plan1.createSummaryTable. Every other evaluation returns without creating a file.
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
        // The file is recorded as collected only after printing finishes without an IOException.
        // The stream is closed by try-with-resources either way.
        collectionFolder.collected(summaryFile);
      } catch (IOException ex) {
        ex.printStackTrace(Common.processLogWriter);
      }
    }

    /**
     * The same name serves as the page title, the file base name (".html" is added) and the link
     * text in the overview.
     */
    static final String ReportInspectionResult = "報告書の検査結果";
    void makeReportInspection() {
      MT4File htmlFile = new MT4File(collectionFolder, ReportInspectionResult + ".html");
      if (!Common.forceRemake && htmlFile.exists()) {}

      EdbDoc.Container container = new EdbDoc.Container();
      for (P plan : this) {
        // Plans without a parsed report are left out of the inspection page entirely.
        if (plan.docx_report == null) continue;

        EdbDoc.Container linkedTitle = (new EdbDoc.Container()).add(
          new EdbDoc.Text(plan.getTitle())
            .linkTo("../../" + plan.getPagePathFromTop(), HTML.Attr.Target_blank)
        );
        EdbDoc.Container warnings = EdbDoc.createListing(EdbDoc.ListingType.Unordered).fgc("red"); // 未定義タグや入れ子タグなどの警告を付け足していく
        for (DocXSDTExtractor.SDT sdt : plan.docx_report.getSDTList()) {
          // Any tag not in s_knownTags is flagged. If s_knownTags is left empty, every tagged
          // field produces a warning.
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
        // The warning heading is added only when at least one warning exists.
        if (warnings.hasContent()) {
          contents.add(EdbDoc.createHeading(4, "警告等", EdbDoc.TextSize.p90), warnings);
        }
        // This shows what remains after tagged fields, empty paragraphs and paragraphs listed in
        // s_report_comments are removed, so text that no extraction picks up becomes visible.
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

      // The page is written without changing the folder timestamp, and it is recorded as collected
      // afterwards.
      MT4File.createFileWithoutFolderTimestampUpdate(
        htmlFile,
        (file) -> {
          try (
            HTMLPage htmlPage = new HTMLPage(file.getUnixFile())
          ) {
            htmlPage.begin(ReportInspectionResult, null);
            // The page sits two levels below the top, which is why the icon path, like the title
            // links, uses the "../../" prefix.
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

    EdbDoc.Container createOverviewContent(MT4Page mt4page, MT4Manager manager) {
      EdbDoc.Container head = EdbDoc.createTableHead()
        .add(tableHeadRow(mt4page));
      EdbDoc.Container body = EdbDoc.createTableBody();
      for (P plan : this) {
        // A null manager means all plans are listed. Otherwise only the plans charged to that
        // manager appear.
        if (manager != null && !plan.isChargedBy(manager)) continue;
        EdbDoc.Container row = plan.tableBodyRow(mt4page);
        // Plans that return no row are skipped rather than adding an empty row.
        if (row != null) body.add(row);
      }
      EdbDoc.Container resultLink = new EdbDoc.Container();
      // resultName defaults to "", so the link to the results folder is omitted unless a name has
      // been set.
      if (TextUtility.textIsValid(resultName)) {
        resultLink.repeatAdd(4, HTML.RawText.NBSpace);
        resultLink.add(
          MT4Page.createLinkToFolder(
            resultName,
            mt4page.getPathToTop() + "評価結果" + "/" + Evaluation.this.evaluationName
          ).add(HTML.Attr.Target_blank)
        );
      }

      // When no plan produces a row, a single note paragraph replaces both the description and the
      // table. With a manager, the list of collected files is left out (null). The summary link
      // appears only for mt4evaluation1, the only evaluation that writes サマリー.xlsx.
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

    EdbDoc.Container createKPIOverviewContent(MT4Page mt4page, MT4Manager manager, EdbDoc.AttributeSpi... tableAttrs) {
      // The result is null when no KPI head creator is set, and also when no plan contributes
      // metric rows.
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
     * This always returns a new list, which is empty when no plan concerns the given SDG.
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
   * This evaluation is recognised by identity in makeReportSummary and createOverviewContent.
   */
  static Evaluation<Plan1> mt4evaluation1;
}
