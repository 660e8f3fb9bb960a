import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Set;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.media.DocXSDTExtractor;
import jp.ac.tokushima_u.db.media.EdbDocUSS;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbPrint;
import jp.ac.tokushima_u.edb.doc.HTML;

public class MT4 {
    static String config_Supervisor = "@MY";
    static boolean config_PropagateToType73 = false;
    static String config_iconPath = "設定/icons/tokupon_2.png";

    /**
     * This must be filled before makeAccessFile runs, because that method iterates it.
     */
    static Evaluation<?>[] mt4evaluations;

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
        // This is the entry for the top folder, with an empty FILE/FOLDER cell. It has seven cells
        // matching the seven head columns: path, write group, two blank read groups, the
        // propagation mark, then two blanks.
        body.add(EdbDoc.createTableRow().add(
                EdbDoc.createCell(""),
                EdbDoc.createCell(config_Supervisor),
                EdbDoc.repeat(2, EdbDoc.BlankCell),
                EdbDoc.createCell(config_PropagateToType73 ? "\u25ef" : ""),
                EdbDoc.BlankCell,
                EdbDoc.BlankCell
        ));
        // mt4evaluations must be assigned before this is called; each evaluation adds its own rows
        // after the top-folder row.
        for (Evaluation<?> mt4e : mt4evaluations) body.add(mt4e.createAccessRows());
        table.add(body);
        uss.print(table);
        uss.printEnd();
        ((EdbDocUSS) uss.getDoc().getEngine()).getUSS().saveSpreadSheets(uss_file, 2, true);
    }

    static void printAllSDTList(ArrayList<DocXSDTExtractor> l_documents, Set<String> s_knownTags, MT4File xlsxFile) {
        // Tags not in s_knownTags are only logged. The table below has rows only for known tags,
        // in the set's iteration order.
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
                    // Several SDTs with the same tag in one document share a cell, separated by
                    // line breaks.
                    if (cell.hasContent()) cell.add(EdbDoc.Text.NewLine);
                    // Converted content is preferred, with plain text as the fallback.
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

        // Rebuild only when forced, when the HTML is missing, or when it is older than the source.
        // Equal timestamps count as up to date, which holds because the source time is copied onto
        // the output below.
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
            // An IOException inside the writer is logged, not rethrown, so the timestamp below is
            // still set and a failed page is not retried unless forced.
            MT4File.createFileWithoutFolderTimestampUpdate(htmlFile, file -> {
                try (HTMLPage htmlPage = new HTMLPage(file.getUnixFile())) {
                    htmlPage.begin(docxContent.getHeaderText(), null);
                    // toTopPath is joined to the icon path with no separator, so it must be empty
                    // or end with a slash.
                    htmlPage.header(toTopPath + config_iconPath, "WORD(.docx) \u2192 HTML変換", new File(docxContent.baseName).getName(), null);
                    htmlPage.print(container);
                    htmlPage.footer(true);
                    htmlPage.end();
                } catch (IOException ex) {
                    ex.printStackTrace(Common.processLogWriter);
                }
            });
            // This must run after the file is written, since writing sets the time to now.
            // Stamping the output with the source time is what lets the check above skip it on the
            // next run.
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
        // The source's full file name is kept, so "a.docx" becomes "a.docx.xml".
        MT4File xmlFile = new MT4File(outDir, new File(docxContent.baseName).getName() + ".xml");
        if (Common.forceRemake ||
                !xmlFile.exists() ||
                xmlFile.lastModified() - lastModified < 0) {
            // The writer is closed by try-with-resources before the timestamp is set, so the final
            // flush cannot move the time past the source time.
            try (PrintWriter wr = IOUtility.openPrintWriter(xmlFile.getUnixFile())) {
                wr.println(docxContent.getXWPFDocument().getDocument().xmlText());
            }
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
        // The copy takes the source's time, so an unchanged source is not copied again.
        long lastModified = src.lastModified();
        if (Common.forceRemake ||
                !dst.exists() || (dst.lastModified() - lastModified < 0)) {
            // コピーしてみる.
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // コピーしたファイルの時刻を設定.
            dst.setLastModified(lastModified);
        }
    }

    public static void printAllSdtContent_xlsx(DocXSDTExtractor docxContent, MT4File xlsxFile, long lastModified) {
        if (Common.forceRemake ||
                !xlsxFile.exists() ||
                xlsxFile.lastModified() - lastModified < 0) {
            EdbDoc.Container body = EdbDoc.createTableBody();
            // Converted content is used when present; otherwise the SDT's plain text fills the
            // cell, so every SDT gets a row.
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
            // As with the HTML page, a write failure is only logged and the timestamp is still
            // applied.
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

    /**
     * This builds a plan of type P from a single spreadsheet row and the sheet that holds it.
     */
    interface PlanCreator<P extends MT4Plan> {
        P create(USS.URow row, USS.USheet sheet);
    }

    /**
     * This builds the document content for a given page.
     */
    interface ContentCreator {
        EdbDoc.Content create(MT4Page page);
    }

}
