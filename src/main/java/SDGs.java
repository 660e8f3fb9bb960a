/*
 * Builds the HTML pages and summary content for the sustainable development goals. Each SDG object
 * holds one goal's id, title, icon path, two optional links and its agenda goal text. It renders
 * links, icons and quick-view popups to itself, and makePage writes the goal's own page under the
 * SDGs folder. Goal and target wording and the ranking indicators come from the static
 * docx_sdgsgoals extractor, so it must be assigned before makePage for those sections to appear.
 * Related plans, actions and achievements are gathered from every evaluation in
 * MT4.mt4evaluations, and createSDGsContent combines the same plan lookups into one table covering
 * every goal in MT4.l_SDGs.
 */
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.DocXSDTExtractor;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;

public class SDGs {

  static final String SDGs_TITLE = "持続可能な開発目標";
  /**
   * Folder name below the top directory. It is used for the page paths, for the output directory
   * created in makePage and for locating the agenda and methodology PDFs under the materials
   * folder.
   */
  static final String SDGs_Path = "SDGs";
  static final String SDGs_Agenda = "https://ja.wikisource.org/wiki/持続可能な開発のための2030アジェンダ";

  /**
   * The page file name is the id plus ".html" in the SDGs folder, so each goal's id must be usable
   * in a file name and distinct from the others, or pages would overwrite one another.
   */
  static class SDG extends MT4Page {
    String id;
    String title;
    String iconPath;
    /**
     * When this is not valid text, makePage omits the whole header block with the icon, the goal
     * text and the reference links.
     */
    String unicURL;
    String agenda2030goal;
    /**
     * When valid, it is shown as an extra search link on the goal page and appended to the heading
     * in createSDGsContent.
     */
    String univURL;
    SDG(final String sdgId,final String sdgTitle,final String sdgIconPath,final String sdgUnicURL,final String sdgAgenda2030goal,final String sdgUnivURL) {
        super(1,sdgId+".html");
        id = sdgId;
        title = sdgTitle;
        iconPath = sdgIconPath;
        unicURL = sdgUnicURL;
        agenda2030goal = sdgAgenda2030goal;
        univURL = sdgUnivURL;
    }
    @Override String getFolderPathFromTop() {
        return SDGs_Path+"/";
    }
    @Override String getPagePathFromTop() {
        return SDGs_Path+"/"+page_htmlName;
    }
    @Override
    String getTitle() {
        return "持続可能な開発目標："+id;
    }
    @Override
    EdbDoc.Content createLinkContent(MT4Page mt4page,EdbDoc.AttributeSpi... attrs) {
        return new EdbDoc.Container().add(
            new EdbDoc.Text("持続可能な開発目標："),
            new EdbDoc.Text(id).linkTo(mt4page.getPathToPage(this),attrs),
            new EdbDoc.Text("「"+title+"」")
        );
    }
    /**
     * iconPath is relative to the top folder, so it is prefixed with the calling page's path to
     * the top. hsize is a CSS height such as "128pt", and the image itself links to the goal page.
     */
    EdbDoc.Content createLinkContentIcon(MT4Page mt4page,String hsize,EdbDoc.AttributeSpi... attrs) {
        return new EdbDoc.Container().add(
            EdbDoc.createImage(mt4page.getPathToTop()+iconPath,HTML.Style.Display_inline,new HTML.Style("margin-top","0px"),new HTML.Style("margin-bottom","0px"),EdbDoc.TextAlign.Top,HTML.Style.v_height(hsize)).linkTo(mt4page.getPathToPage(this),attrs)
        );
    }
    @Override
    public EdbDoc.Content createQuickViewContent() {
        final EdbDoc.Container cell = EdbDoc.createCell(Common.cell_border);
        cell.add(new EdbDoc.Text("《持続可能な開発のための2030アジェンダ："+id+"の目標》").add(EdbDoc.TextWeight.Bold));
        cell.add(EdbDoc.Text.NewLine);
        cell.addText(agenda2030goal);
        return Common.createQuickViewTable("持続可能な開発目標："+id+"「"+title+"」",cell);
    }
    /**
     * The page is assembled in this order: navigation, then the optional goal header, the related
     * plans list and the achievements table, and finally the file is written.
     */
    void makePage() {
        // The SDGs folder is created on demand, so the first goal page written also creates the
        // directory.
        final MT4File myDir = MT4File.root().concatenate(SDGs_Path);
        if(!myDir.exists())
            myDir.mkdir();
        final EdbDoc.Container container = new EdbDoc.Container();
        container.add(createNaviContent());
        if(TextUtility.textIsValid(unicURL)) {
            final EdbDoc.Container listing = EdbDoc.createListing(EdbDoc.ListingType.Definition)
                .add(EdbDoc.createDefinitionTerm().add(
                    new EdbDoc.Text("◇ 持続可能な開発目標：「"),new EdbDoc.Text(title).linkTo(unicURL,EdbDoc.TextWeight.Bold,HTML.Attr.Target_blank),new EdbDoc.Text("」 … 国際連合広報センターのページ")
                ))
                .add(EdbDoc.createDefinitionTerm().add(
                    new EdbDoc.Text("◇ 「"),
                    new EdbDoc.Text("持続可能な開発のための2030アジェンダ").linkTo(SDGs_Agenda,EdbDoc.TextWeight.Bold,HTML.Attr.Target_blank),
                    new EdbDoc.Text("」 … ウィキソース（底本："),MT4Page.createLinkToFile("我々の世界を変革する：持続可能な開発のための2030アジェンダ（日本政府 仮訳）",new MT4File(getPathToTop()+"資料").concatenate(SDGs_Path).concatenate("我々の世界を変革する：持続可能な開発のための2030アジェンダ（仮訳）.pdf"),HTML.Attr.Target_blank),new EdbDoc.Text("）")
                ));
            // The DocX-derived goal text, the ranking indicators and the univURL search link are
            // all added only when an extractor has been loaded.
            if(SDGs.docx_sdgsgoals!=null) {
                // The content controls tagged "Agenda2030" followed by the id hold the goal
                // wording. For an id X, the tag looked up is "Agenda2030X".
                for(final DocXSDTExtractor.SDT sdt : SDGs.docx_sdgsgoals.getSDTs("Agenda2030"+id)) {
                    final EdbDoc.Container goals = EdbDoc.createListing(EdbDoc.ListingType.Definition);
                    for(final DocXSDTExtractor.XContent xcon0 : sdt.getContent()) {
                        // Each top-level content item is itself iterable. The nested loop flattens
                        // it into individual paragraphs in document order.
                        for(final DocXSDTExtractor.XContent xcon : xcon0) {
                            final EdbDoc.Content con = xcon.getEdbDocContent(DocXSDTExtractor.Convert.ToHTML,DocXSDTExtractor.Opt_Ignore_TextIndent);
                            // Paragraphs that convert to null are skipped before the
                            // first-paragraph test, so they can never become the goal term.
                            // Targets get a -2em text indent, which produces a hanging indent.
                            if(con==null)
                                continue;
                            // The first paragraph is the goal itself, the following ones are its targets
                            if(!goals.hasContent())
                                goals.add(EdbDoc.createDefinitionTerm().add(con));
                            else
                                goals.add(EdbDoc.createDefinitionDescription().add(con.add(new HTML.Style("text-indent","-2em"))));
                        }
                    }
                    // A content control with no convertible paragraphs adds nothing, so no empty
                    // box appears.
                    if(goals.hasContent())
                        listing.add(EdbDoc.createDefinitionDescription().add(goals.enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents,HTML.Style.v_width("90%"),EdbDoc.TextSize.p100)));
                }
                // Every content control tagged "THE2023" plus the id adds a term line linking the
                // methodology PDF, followed by its converted content. Null conversions add
                // neither.
                for(final DocXSDTExtractor.SDT sdt : SDGs.docx_sdgsgoals.getSDTs("THE2023"+id)) {
                    final EdbDoc.Content con = sdt.getEdbDocContent(DocXSDTExtractor.Convert.ToHTML);
                    if(con==null)
                        continue;
                    listing.add(EdbDoc.createDefinitionTerm().add(new EdbDoc.Text("◇ （参考）THE大学インパクトランキング2023の指標（"),MT4Page.createLinkToFile("インパクト評価の方法2023年版",new MT4File(getPathToTop()+"資料").concatenate(SDGs_Path).concatenate("【日本語版ガイド】Japanese_THE_Impact_Rankings_METHODOLOGY_2023.pdf"),HTML.Attr.Target_blank),new EdbDoc.Text("）")));
                    listing.add(EdbDoc.createDefinitionDescription().add(con.enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents,HTML.Style.v_width("90%"),EdbDoc.TextSize.p100)));
                }
                if(TextUtility.textIsValid(univURL)) {
                    listing.add(EdbDoc.createDefinitionTerm().add(new EdbDoc.Text("◇ （サンプル学園のSDGs検索） サンプル学園 》研究・産学連携 》SDGs 》SDGs検索")));
                    listing.add(EdbDoc.createDefinitionDescription().addText("⇒ ").add(new EdbDoc.Text(univURL).linkTo(univURL,HTML.Attr.Target_blank)));
                }
            }
            // The listing is placed in a cell to the right of the 128pt icon, inside a full-width
            // one-row table.
            final EdbDoc.Container cell = EdbDoc.createCell(EdbDoc.TextAlign.TopLeft,EdbDoc.TextSize.p110).add(listing);
            container.add(
                new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents).add(
                    EdbDoc.createTable(HTML.Attr.Width_p100)
                        .add(
                            EdbDoc.createTableBody().add(
                                EdbDoc.createTableRow().add(
                                    EdbDoc.createCell(EdbDoc.TextAlign.TopLeft).add(
                                        EdbDoc.createImage(getPathToTop()+iconPath,HTML.Attr.v_title("（"+id+"）"+title),HTML.Style.Display_inline,new HTML.Style("margin-top","0px"),new HTML.Style("margin-bottom","0px"),EdbDoc.TextAlign.Bottom,HTML.Style.v_height("128pt"))
                                    ),
                                    cell
                                )
                            )
                        )
                )
            );
        }
        // Lists each plan of each evaluation that getSDGConcernPlans reports for this id. Each
        // entry has the evaluation name and a plan link with a quick-view popup.
        final EdbDoc.Container listing = EdbDoc.createListing(EdbDoc.ListingType.Unordered);
        for(final MT4.Evaluation<?> mt4e : MT4.mt4evaluations) {
            for(final MT4Plan plan : mt4e.getSDGConcernPlans(id)) {
                final EdbDoc.Container listItem = EdbDoc.createListItem().add(
                    new EdbDoc.Text(mt4e.evaluationName+"："),HTMLPage.attachPopup(plan.createLinkContent(this,HTML.Attr.Target_blank),plan.createQuickViewContent())
                );
                final List<MT4TitledContent> l_actions = plan.getActionsConcernedSDG(id);
                // The action titles are nested under the plan. Empty or null titles are skipped,
                // but the nested list is attached even if every title was skipped.
                if(l_actions.size()>=1) {
                    final EdbDoc.Container listing2 = EdbDoc.createListing(EdbDoc.ListingType.Definition);
                    for(final MT4TitledContent act : l_actions) {
                        final EdbDoc.Container con = act.getContentTitle(DocXSDTExtractor.Convert.ToHTML);
                        if(con==null||!con.hasContent())
                            continue;
                        listing2.add(EdbDoc.createDefinitionDescription().add(new EdbDoc.Text("「"),con,new EdbDoc.Text("」")));
                    }
                    listItem.add(listing2);
                }
                listing.add(listItem);
            }
        }
        container.add(
            EdbDoc.createHeading(2,"《関連する計画等》"),
            listing.enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents)
        );
        // The achievements table has one row per plan that has at least one achievement for this
        // id. Plans with none are skipped entirely, so the table can be empty.
        final EdbDoc.Container table = EdbDoc.createTable(HTML.Attr.Width_p100);
        final EdbDoc.Container body = EdbDoc.createTableBody();
        table.add(body);
        for(final MT4.Evaluation<?> mt4e : MT4.mt4evaluations) {
            // This walks every plan in the evaluation and filters by achievements, rather than
            // using the concern-plan lookup from the plans section.
            for(final MT4Plan plan : mt4e) {
                final List<MT4TitledContent> l_achievements = plan.getAchievementsConcernedSDG(id);
                if(l_achievements.isEmpty())
                    continue;
                final EdbDoc.Container row = EdbDoc.createTableRow();
                row.add(
                    EdbDoc.createCell(Common.cell_border,HTML.Attr.v_width("25%"),EdbDoc.TextAlign.TopLeft).add(
                        new EdbDoc.Text(mt4e.evaluationName+"："),HTMLPage.attachPopup(plan.createLinkContent(this,HTML.Attr.Target_blank),plan.createQuickViewContent())
                    )
                );
                if(l_achievements.size()>=1) {
                    final EdbDoc.Container cell = EdbDoc.createCell(Common.cell_border);
                    for(final MT4TitledContent act : l_achievements) {
                        EdbDoc.Container con = null;
                        // Plan2 achievements are rendered with the parent evaluation's
                        // ignored-sentence setting and the evidence folder name as a prefix, with
                        // links resolved from this page's path to the top. Other plans use plain
                        // conversion that drops empty paragraphs.
                        if(plan instanceof MT4.Plan2) {
                            con = ((MT4.Plan2)plan).createAchievementContent(act.xcontent, DocXSDTExtractor.Convert.ToHTML,plan.parent_mt4e.s_ignoreResultSentences,plan.evidenceFolder.name+"：", getPathToTop(),false);
                        } else
                            con = act.getContent(DocXSDTExtractor.Convert.ToHTML,DocXSDTExtractor.Opt_Eliminate_EmptyParagraph);
                        if(con==null||!con.hasContent())
                            continue;
                        cell.add(con);
                    }
                    row.add(cell);
                }
                body.add(row);
            }
        }
        container.add(
            EdbDoc.createHeading(2,"《関連する活動状況，成果等》"),
            table.enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents)
        );
        // HTMLPage is closed by try-with-resources after the begin, header, print, footer and end
        // sequence. An IOException is only printed to the process log and not rethrown, so
        // makePage still returns normally.
        MT4File.createFileWithoutFolderTimestampUpdate(new MT4File(myDir,page_htmlName),(file) -> {
            try(final HTMLPage htmlPage = new HTMLPage(file.getUnixFile())) {
                htmlPage.begin("持続可能な開発目標："+id,null);
                htmlPage.header(getPathToTop()+MT4.config_iconPath,MT4.config_PageHeader,"持続可能な開発目標："+id+"「"+title+"」",null);
                htmlPage.print(container);
                htmlPage.footer(true);
                htmlPage.end();
            } catch(IOException ex) {
                ex.printStackTrace(Common.processLogWriter);
            }
        });
    }
  }

  /**
   * Stays null until assigned from outside this class. While it is null, goal pages are built
   * without the goal text, the ranking indicators and the search link.
   */
  static DocXSDTExtractor docx_sdgsgoals = null;
  /**
   * For each goal, the table gets two rows. The first is a heading row with the goal link and
   * popup. The second holds the icon in a zero-width cell, which shrinks to the image, beside a
   * full-width listing of concerned plans and their action titles.
   */
  static EdbDoc.Content createSDGsContent(final MT4Page mt4page) {
    final EdbDoc.Container table = EdbDoc.createTable(HTML.Attr.Width_p100);
    for(final SDG sdg : MT4.l_SDGs) {
        final EdbDoc.Container listing = EdbDoc.createListing(EdbDoc.ListingType.Definition);
        for(final MT4.Evaluation<?> mt4e : MT4.mt4evaluations) {
            // Each concerned plan becomes a definition term prefixed with an arrow and the
            // evaluation name. Its non-empty action titles follow as quoted descriptions.
            for(final MT4Plan plan : mt4e.getSDGConcernPlans(sdg.id)) {
                listing.add(EdbDoc.createDefinitionTerm().add(
                    new EdbDoc.Text("⇐ "+mt4e.evaluationName+"："),HTMLPage.attachPopup(plan.createLinkContent(mt4page,HTML.Attr.Target_blank),plan.createQuickViewContent())
                ));
                for(final MT4TitledContent act : plan.getActionsConcernedSDG(sdg.id)) {
                    final EdbDoc.Container con = act.getContentTitle(DocXSDTExtractor.Convert.ToHTML);
                    if(con==null||!con.hasContent())
                        continue;
                    listing.add(EdbDoc.createDefinitionDescription().add(
                        new EdbDoc.Text("「"),con,new EdbDoc.Text("」")
                    ));
                }
            }
        }
        // The heading is captured by an assignment inside the row expression, so the search link
        // can be appended to it after the row has already been added to the table.
        EdbDoc.Container heading = null;
        table.add(
            EdbDoc.createTableRow().add(
                EdbDoc.createCell(1,2,EdbDoc.TextAlign.Left).add(
                    heading = EdbDoc.createHeading(4,HTMLPage.attachPopup(sdg.createLinkContent(mt4page,HTML.Attr.Target_top),sdg.createQuickViewContent()))
                )
            )
        );
        // The search link is added only when univURL is valid text, and it is labelled with the
        // goal id.
        if(TextUtility.textIsValid(sdg.univURL))
            heading.add(
                new EdbDoc.Text(" ⇒  （サンプル学園のSDGs検索） サンプル学園 》研究・産学連携 》SDGs 》"),
                new EdbDoc.Text("SDGs検索（"+sdg.id+"）").linkTo(sdg.univURL,HTML.Attr.Target_blank)
            );
        final EdbDoc.Container row = EdbDoc.createTableRow();
        row.add(
            EdbDoc.createCell(HTML.Style.v_width("0"),EdbDoc.TextAlign.TopLeft).add(
                sdg.createLinkContentIcon(mt4page,"128pt",HTML.Attr.Target_blank)
            )
        );
        row.add(
            EdbDoc.createCell(HTML.Style.v_width("100%"),EdbDoc.TextAlign.TopLeft).add(
                listing
            )
        );
        table.add(row);
    }
    return table;
  }

}
