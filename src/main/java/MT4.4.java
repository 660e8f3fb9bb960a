import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.DocXSDTExtractor;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;

public class MT4 {
    /**
     * Both evaluations must be assigned before any plan is built or cross-referenced: Plan2's
     * constructor passes mt4evaluation2 to super and registers itself in it, and Plan1 looks up
     * other plans through mt4evaluation1.
     */
    static Evaluation<Plan1> mt4evaluation1;
    static Evaluation<Plan2> mt4evaluation2;

    static class Plan1 extends MT4Plan {
        String opId;

        /**
         * makeCrossReference on other plans also adds to this set, so it is synchronized;
         * insertion order is kept and repeated sections collapse to one entry.
         */
        Set<MT4Content> s_concern_e1plans = Collections.synchronizedSet(new LinkedHashSet<>());

        /**
         * Scans this plan's 中期計画, 実施計画 and 評価指標 sections for "re-listed" markers. Each resolved id
         * links both plans through s_concern_e1plans and makes the section refer to the matching
         * sections of the target plan. Ids with no known plan are only logged.
         */
        @Override
        void makeCrossReference() {
            // reference ids keep only alphanumerics and '-', everything else becomes a blank
            for (MT4Content mt4con : mt4contentTop.children("中期計画")) {
                List<String> l_texts = Common.splitLines(mt4con.getContentAsText());
                for (String t : l_texts) {
                    String id = mt4con.extractReferenceId(t, "〔再掲【", "】〕", ch -> (!TextUtility.textIsAlNum(ch) && ch != '-') ? ' ' : ch);
                    if (TextUtility.textIsValid(id)) {
                        // The link is symmetric: each plan receives the other's 中期計画 sections, so
                        // a single marker on either side is enough. A marker naming this plan
                        // itself adds its own sections.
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
                        // Looked up again so referencing is independent of the concern-set branch
                        // above. The 中期計画 marker refers to all of the target's 中期計画 sections.
                        plan1 = mt4evaluation1.m_id2plan.get(id);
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
                        // A 実施計画 id carries the plan id plus a trailing "-" part, e.g. "2-3-1"
                        // belongs to plan "2-3". An id with no "-" is used whole as the plan id.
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
                        plan1 = mt4evaluation1.m_id2plan.get(id2);
                        if (plan1 != null) {
                            // The full id, not the stripped plan id, selects one 実施計画 child, e.g.
                            // "実施計画【2-3-1】".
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
                    // Unlike the other two markers, this one closes on a bare "】".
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
                        plan1 = mt4evaluation1.m_id2plan.get(id2);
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
         * Returns the circled numbers found in all 中期目標 sections, concatenated in section order
         * and then text order. Returns "" when there are none.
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
         * Builds one table with a header column plus one column per action of each plan.
         * Plan-level rows span the plan's action columns, and per-action rows (実施計画, 実施状況, 特記事項)
         * hold one cell per column.
         */
        static EdbDoc.Container createSummaryTable(Iterable<Plan1> l_plans, String tableName) {
            EdbDoc.Container head = EdbDoc.createTableHead();
            EdbDoc.Container row_head = EdbDoc.createTableRow().add(EdbDoc.BlankCell);
            head.add(row_head);

            int maxIndexes = 0;
            int all_actions = 0;
            // l_plans is iterated twice and must yield the same plans each time. all_actions sizes
            // columnWidths, so a longer second pass would overrun the array.
            for (Plan1 plan1 : l_plans) {
                int num = plan1.mt4contentTop.children("評価指標").size();
                if (maxIndexes < num) {
                    maxIndexes = num;
                }
                int acts = plan1.mt4contentTop.children("実施計画").size();
                // A plan without any 実施計画 still takes one column, keeping its spanning cells and
                // result cells aligned.
                if (acts < 1) {
                    acts = 1;
                }
                all_actions += acts;
            }

            EdbDoc.Container body = EdbDoc.createTableBody();
            EdbDoc.Container row_goal = EdbDoc.createTableRow().add(EdbDoc.createCell("中期目標", EdbDoc.CellType.Header));
            EdbDoc.Container row_plan = EdbDoc.createTableRow().add(EdbDoc.createCell("中期計画", EdbDoc.CellType.Header));
            body.add(row_goal, row_plan);

            // Every plan gets as many KPI rows as the plan with the most 評価指標. Shorter plans leave
            // the extra cells empty.
            EdbDoc.Container[] row_KPIs = new EdbDoc.Container[maxIndexes];
            for (int i = 0; i < row_KPIs.length; i++) {
                // Only the first KPI row gets the header cell, and it spans all KPI rows (rows,
                // columns). With no 評価指標 anywhere, no KPI rows are made.
                body.add(row_KPIs[i] = EdbDoc.createTableRow()
                        .add(i == 0 ? EdbDoc.createCell(row_KPIs.length, 1, "評価指標", EdbDoc.CellType.Header) : null));
            }

            EdbDoc.Container row_body = EdbDoc.createTableRow().add(EdbDoc.createCell("実施主体", EdbDoc.CellType.Header));
            // This header spans two rows, covering row_action as well, which is why row_action
            // starts without a header cell.
            EdbDoc.Container row_action_title = EdbDoc.createTableRow().add(EdbDoc.createCell(2, 1, "実施計画", EdbDoc.CellType.Header));
            EdbDoc.Container row_action = EdbDoc.createTableRow();
            body.add(row_body, row_action_title, row_action);

            // Row headers keep the fiscal-year names with their line breaks. The lookup keys in
            // result_items have "\n" removed, so both arrays stay index-aligned.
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

            // Header labels carry a line break and a description. The plain names in
            // specialResult_items are the child names looked up below, index for index.
            ArrayList<String> l_specialResult_item_labels = new ArrayList<>(Arrays.asList("特記事項１\n（特色）", "特記事項２\n（実績）"));
            String[] specialResult_items = {"特記事項１", "特記事項２"};
            EdbDoc.Container[] row_specialResult = new EdbDoc.Container[specialResult_items.length];
            for (int i = 0; i < row_specialResult.length; i++) {
                body.add(row_specialResult[i] = EdbDoc.createTableRow()
                        .add(EdbDoc.createCell(l_specialResult_item_labels.get(i), EdbDoc.CellType.Header)));
            }

            // Slot 0 is the header column, followed by one slot per action column counted in the
            // first pass.
            double[] columnWidths = new double[all_actions + 1];
            int cwidx = 0;
            columnWidths[cwidx++] = 4.0;
            for (Plan1 plan1 : l_plans) {
                int acts = plan1.mt4contentTop.children("実施計画").size();
                if (acts < 1) {
                    acts = 1;
                }
                for (int i = 0; i < acts; i++) {
                    // A plan's columns share 96 width units, e.g. 4 actions give 24 each. Together
                    // with the 4.0 header column, the TableWidth below totals 100.
                    columnWidths[cwidx++] = 96 / acts;
                }
                row_head.add(EdbDoc.createCell(1, acts, "中期計画【" + plan1.opId + "】"));

                EdbDoc.Container cell;
                row_goal.add(cell = EdbDoc.createCell(1, acts, new EdbDoc.AttributeSpi[0]));
                for (MT4Content mt4con : plan1.mt4contentTop.children("中期目標")) {
                    cell.add(mt4con.getContent(DocXSDTExtractor.Convert.ToExcel));
                }
                row_plan.add(cell = EdbDoc.createCell(1, acts, new EdbDoc.AttributeSpi[0]));
                for (MT4Content mt4con : plan1.mt4contentTop.children("中期計画")) {
                    cell.add(mt4con.getContent(DocXSDTExtractor.Convert.ToExcel));
                }
                for (int idx = 0; idx < maxIndexes; idx++) {
                    row_KPIs[idx].add(cell = EdbDoc.createCell(1, acts, new EdbDoc.AttributeSpi[0]));
                    List<MT4Content> l_kpis = plan1.mt4contentTop.children("評価指標");
                    if (idx < l_kpis.size()) {
                        cell.add(EdbDoc.createBlock(TextUtility.textToOneWord(l_kpis.get(idx).getCaptionAsText()), EdbDoc.TextWeight.Bold),
                                l_kpis.get(idx).getContent(DocXSDTExtractor.Convert.ToExcel));
                    }
                }
                row_body.add(cell = EdbDoc.createCell(1, acts, new EdbDoc.AttributeSpi[0]));
                for (MT4Content mt4con : plan1.mt4contentTop.children("実施主体")) {
                    cell.add(mt4con.getContent(DocXSDTExtractor.Convert.ToExcel));
                }
                for (MT4Content mt4con : plan1.mt4contentTop.children("実施計画")) {
                    row_action_title.add(EdbDoc.createCell(TextUtility.textToOneWord(mt4con.getCaptionAsText()), EdbDoc.CellType.Header));
                    row_action.add(cell = EdbDoc.createCell());
                    cell.add(mt4con.getContent(DocXSDTExtractor.Convert.ToExcel, DocXSDTExtractor.Opt_Eliminate_EmptyParagraph));
                }

                List<MT4Content> l_results = plan1.mt4contentTop.children("実施状況");
                int rc = 0;
                // The i-th 実施状況 section fills the i-th action column. Only the first child named
                // after the fiscal year is shown, and a missing section or year gives an empty
                // cell so columns stay aligned.
                for (String fyn : result_items) {
                    for (int i = 0; i < acts; i++) {
                        cell = EdbDoc.createCell();
                        if (i < l_results.size()) {
                            Iterator<MT4Content> iterator = l_results.get(i).children(fyn).iterator();
                            if (iterator.hasNext()) {
                                MT4Content ycon = iterator.next();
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


    static class Plan2 extends MT4Plan {
        static final String cn_division = "部局名";
        static final String cn_folder = "フォルダ";

        String targetDivision;
        String folderName;

        /**
         * Orders file names as report-form matches first, then metric-form matches, then
         * everything else, each group in source order. The first pass keeps duplicate names; later
         * passes skip names already listed.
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

        /**
         * Reads one sheet row. Division, folder, manager and contact come from fixed column names.
         */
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

            // Reports accept only docx/xlsx and are ordered by reportSort. 関連資料 gets its own copy
            // of the scheme set, so it shares nothing with evidenceFolder.
            getSubFolders().add(reportFolder = new RFolder(this, "報告書", true, true, new HashSet<>(Arrays.asList("docx", "xlsx")), this::reportSort, false));
            getSubFolders().add(evidenceFolder = new RFolder(this, "別添資料", true, true, s_resultScheme, null, true));
            getSubFolders().add(new RFolder(this, "関連資料", true, false, new HashSet<>(s_resultScheme), null, true));

            // Plans are keyed by division, so a later row with the same division replaces an
            // earlier one.
            mt4evaluation2.m_id2plan.put(targetDivision, this);
        }

        @Override
        public boolean isValid() {
            return TextUtility.textIsValid(targetDivision);
        }

        @Override
        public String getFolderName() {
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

        /**
         * Field initializers run only after super(...) returns. A call to getSubFolders() from
         * inside the MT4Plan constructor would see null.
         */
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
         * Turns a text line "prefix + name" into the prefix followed by a link to the evidence
         * file named name. Returns null for blank or ignored text, text without the prefix, an
         * empty name, or no matching file. Warnings are collected only when printWarning is set.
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
            // The ignore set is checked both before and after trimming wide characters, so entries
            // match in either form.
            text = Common.trimWideChars(text);
            if (s_ignores.contains(text)) {
                return null;
            }
            // A prefix found later in the line is not linked; it only produces a warning.
            if (text.startsWith(prefix)) {
                String name = text.substring(prefix.length());
                if (TextUtility.textIsValid(name)) {
                    // The fiscal year of interest is searched first, then any year.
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
                        l_report_warnings.add("「" + prefix + name + "」に対応する資料ファイル（「" + name + ".pdf」）が見つかりません．");
                    }
                }
            } else if (text.indexOf(prefix) > 0 && printWarning) {
                l_report_warnings.add("行頭でない場所に「" + prefix + "」が書かれています．（" + text + "）");
            }
            return null;
        }
    }
}
