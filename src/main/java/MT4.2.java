import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.DocXSDTExtractor;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;
import org.apache.poi.ss.usermodel.CellType;

public class MT4
{
  static String config_PageHeader = "";
  static String config_iconPath = "設定/icons/tokupon_2.png";

  static Description descriptions = null;
  static Evaluation<Plan1> mt4evaluation1 = null;
  static Evaluation<Plan2> mt4evaluation2 = null;

  static class Plan1 extends MT4Plan
  {
    String  class1;
    String  class2;
    String  opId;
    Set<MT4Content>  s_concern_e1plans   = Collections.synchronizedSet(new LinkedHashSet<>());
    Set<MT4TitledContent>  s_concern_e2actions = Collections.synchronizedSet(new LinkedHashSet<>());

    ArrayList<KPIInfo> l_kpiInfos = new ArrayList<>();

    @Override
    public void makePlanPage()
    {
      EdbDoc.Container  reportPlanContent = new EdbDoc.Container();
      EdbDoc.Container  reportAchievementContent = new EdbDoc.Container();
      EdbDoc.Container  reportMetricsContent = new EdbDoc.Container();

      // Without docx_report the three report containers stay empty, but the headings below are
      // still written.
      if (docx_report != null) {
        //  中期計画
        {
          EdbDoc.Container  body = EdbDoc.createTableBody();
          for (String name: new String[]{
            "中期目標", "中期計画", "評価指標", "実施主体", "実施計画",
          }) {
            // Each section name may have several entries, each giving one row; a name with no
            // entries adds no row.
            for (MT4Content mt4con: mt4contentTop.children(name)) {
              EdbDoc.Container  row = EdbDoc.createTableRow();
              row.add(EdbDoc.createCell(mt4con.getCaptionAsText()
                ,EdbDoc.CellType.Header, Common.cell_border, EdbDoc.TextSize.p95));

              //  CONTENT
              {
                EdbDoc.Container  cell = mt4con.xcontent.getEdbDocContent(DocXSDTExtractor.Convert.ToHTML, DocXSDTExtractor.Opt_Eliminate_EmptyParagraph);
                cell.add(Common.cell_border, new HTML.Style("padding","4pt"), EdbDoc.TextAlign.Top, HTML.Style.v_width("50%"));
                cell.add(mt4con.createReferenceCell(this)
                  .add(new HTML.Style("padding","4pt"), EdbDoc.TextAlign.Top, HTML.Style.v_width("45%"), new HTML.Style("padding-left", "2em")));
                row.add(cell);
              }
              body.add(row);
            }
          }
          reportPlanContent.add(EdbDoc.createTable(HTML.Attr.Width_p100).add(body));
        }

        //  実施計画
        {
          int acts = mt4contentTop.children("実施計画").size();
          // With no 実施計画 entries, the three result rows below still get one empty cell each.
          if (acts == 0) acts = 1;    //  avoid / by 0
          EdbDoc.Container  table = EdbDoc.createTable(HTML.Attr.Width_p100);
          EdbDoc.Container  body = EdbDoc.createTableBody();
          EdbDoc.Container  row1 = EdbDoc.createTableRow();
          EdbDoc.Container  row2 = EdbDoc.createTableRow();

          // row2 gets no leading cell of its own, so this header is created to cover both row1 and
          // row2 and keep the columns aligned.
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

          List<MT4Content>  list0 = mt4contentTop.children("実施状況");
          {
            EdbDoc.Container  row = EdbDoc.createTableRow();
            row.add(EdbDoc.createCell("実施状況\n" + parent_mt4e.fiscalYearOfInterest
              , EdbDoc.CellType.Header, Common.cell_border, HTML.Attr.v_width("4%"), EdbDoc.TextSize.p95));
            // Result cells line up with the 実施計画 columns by position. The i-th 実施状況 entry fills
            // column i, entries beyond the column count are dropped, and missing ones leave an
            // empty bordered cell.
            for (int i=0; i<acts; ++i) {
              EdbDoc.Container  cell = EdbDoc.createCell(Common.cell_border, EdbDoc.TextAlign.Top);
              if (i < list0.size()) {
                // Only the first child for the fiscal year of interest is used. If there is none,
                // the default empty cell stays.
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

          // 特記事項１ and 特記事項２ come from the same 特記事項 entries; each row picks a different child of
          // the i-th entry.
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
          List<MT4Content>  list0 = mt4contentTop.children("評価指標の達成状況");
          // When there is no 評価指標の達成状況 entry, the year rows keep only their header cell and get no
          // value cells.
          MT4Content  mcontent = (list0.size() > 0) ? list0.get(0) : null;

          EdbDoc.Container  row1 = EdbDoc.createTableRow();
          EdbDoc.Container  row2 = EdbDoc.createTableRow();
          EdbDoc.Container  rows[] = new EdbDoc.Container[nameOfFiscalYears_ja.length];
          // There is one row per fiscal year name, each starting with that name as its header.
          for (int y=0; y<rows.length; ++y) {
            rows[y] = EdbDoc.createTableRow();
            rows[y].add(EdbDoc.createCell(nameOfFiscalYears_ja[y]
                ,EdbDoc.CellType.Header, Common.cell_border, HTML.Attr.v_width("4%"), EdbDoc.TextSize.p95));
          }
          row1.add(EdbDoc.createCell(2,1,"評価指標",EdbDoc.CellType.Header, Common.cell_border, HTML.Attr.v_width("4%"), EdbDoc.TextSize.p95));

          int idx = 0;
          for (MT4Content mt4con: mt4contentTop.children("評価指標")) {
            String mname = mt4con.getCaptionAsText().toString();
            if (mcontent != null) {
              // The id is the text between the first 【 and the following 】. For example,
              // "指標【K1】説明" gives "K1". Without 【 the whole caption is used, and without 】
              // everything after 【 is used.
              String id = mname;
              int idx0 = id.indexOf("【");
              if ((idx0 >= 0) && (idx0 < id.length()))  id = id.substring(idx0+"【".length());
              idx0 = id.indexOf("】");
              if (idx0 >= 0)  id = id.substring(0, idx0);

              boolean found = false;
              // Only the first achievement child matching the id is used; the break below stops
              // after it.
              for (MT4Content co: mcontent.children(id)) {
                CharSequence  cs = co.getCaptionAsText();
                if (TextUtility.textIsValid(cs)) {
                  // A caption that repeats the id adds only its remainder. For example, "指標【K1】"
                  // with "K1 達成率" becomes "指標【K1】 達成率"; any other caption is appended after "／".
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
                found = true;
                break;
              }
              // Grey filler cells keep every year row at the same column count as row1 when no
              // achievement entry matches.
              if (!found) {
                for (int y=0; y<nameOfFiscalYears_ja.length; ++y)
                  rows[y].add(EdbDoc.createCell(Common.cell_border, EdbDoc.TextAlign.Top).bgc("#e8e8e8"));
              }
            }

            row1.add(EdbDoc.createCell(TextUtility.textToOneWord(mname)
              ,EdbDoc.CellType.Header, Common.cell_border, HTML.Attr.v_width((96/metrics)+"%"), EdbDoc.TextSize.p95));
 
            //  CONTENT
            {
              EdbDoc.Container  cell = mt4con.getContentAsCell(DocXSDTExtractor.Convert.ToHTML, DocXSDTExtractor.Opt_Eliminate_EmptyParagraph, DocXSDTExtractor.Opt_Omit_BGCWhite);
              cell.add(Common.cell_border, new HTML.Style("padding","4pt"), EdbDoc.TextAlign.Top, EdbDoc.TextSize.p90).bgc("#e8e8e8");
              row2.add(cell);
            }
            ++idx;
          }
          body.add(row1,row2);
          body.add(rows);
          reportMetricsContent.add(table.add(body));
        }

        EdbDoc.Container  list = EdbDoc.createListing(EdbDoc.ListingType.Unordered);
        // The sets are LinkedHashSet, so related items appear in insertion order with duplicates
        // dropped.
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
        // The heading is emitted only when at least one related item was listed.
        if (list.hasContent())
          reportPlanContent.add(EdbDoc.createHeading(4,"《関連する計画等》"), list);

        //  評価指標の定義，目標等
        if (l_kpiInfos.size() > 0) {
          EdbDoc.Container  head = createMetricHead(this);
          EdbDoc.Container  body = EdbDoc.createTableBody();
          // Only the first KPI row receives the total row count; every later row receives 0.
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

      EdbDoc.Container  alerts = null;

      // Each collapsible section needs its own id so that its expander button toggles only its
      // hidden division.
      String  divId = getUniqueElementId("div");
      container.add(EdbDoc.createHeading(2,"実施状況及び特記事項　（" + parent_mt4e.fiscalYearOfInterest + "）")
            .add(EdbDoc.createBlock(EdbDoc.TextSize.p90)
              .add(HTMLPage.createExpanderButton(divId, "block", false)),
              alerts)
        , reportAchievementContent.enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents, HTML.Attr.v_id(divId), HTML.Style.Display_none).fgc("black")
      );

      // A fresh id is taken here; reusing the previous one would make both buttons target the
      // first division.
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

      // An IOException is only logged, so a failed page write does not stop processing of other
      // plans.
      MT4File.createFileWithoutFolderTimestampUpdate(new MT4File(getDir(), page_htmlName), file -> {
        // try-with-resources closes the page even when a write fails partway.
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
     * Builds the header row of a plan table. The third column header is intentionally empty text.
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
  }

}
