/*
 * Checks single rules directly: reference ids cut out of text, rebuilds decided by timestamps, a
 * page that cannot replace its target, cleanup of a collection folder, and the names and matching
 * of evidence files. Each test gets a fresh temporary top folder, and the shared static state is
 * reset before each one.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.*;
import java.util.*;
import java.util.function.IntUnaryOperator;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import jp.ac.tokushima_u.db.common.TextUtility;

/** The rules the jobs rest on that need no run: the classes are called directly. */
class RulesTest {
	@TempDir Path dir;

	/**
	 * Static state is shared across tests, so the top folder, a log that drops its output, and the
	 * remake flag (which rebuildByTimestamps turns on) are set again each time.
	 */
	@BeforeEach
	void topDir() {
		MT4File.UnixTopDir = dir.toFile();
		Common.processLogWriter = new PrintWriter(Writer.nullWriter());
		Common.forceRemake = false;
	}

	@Test
	void referenceMarkersAndIds() {
		MT4Content c = new MT4Content(null, "", null, null, null);
		// Characters other than ASCII letters, digits and '-' become spaces, so an id ends at the
		// first such character.
		IntUnaryOperator id = ch -> !TextUtility.textIsAlNum(ch) && ch != '-' ? ' ' : ch;
		// Full-width digits, comma and parentheses are expected to match as their ASCII forms, and
		// a comma splits one marker into two ids.
		assertEquals(List.of("1-1", "2-3"), c.extractReferenceIds("計画（中期計画１-１，2-3）を進める", "(中期計画", '(', ')', id));
		assertEquals(List.of("1-1", "1-2"), c.extractReferenceIds("(中期計画1-1)と(中期計画 1-2 )", "(中期計画", '(', ')', id));
		// Only the id before the nested parenthesis counts.
		assertEquals(List.of("1-1"), c.extractReferenceIds("(中期計画1-1(再掲))", "(中期計画", '(', ')', id));
		// A marker with no closing ')' gives no ids.
		assertEquals(List.of(), c.extractReferenceIds("(中期計画1-1 の途中", "(中期計画", '(', ')', id));
		assertEquals("1-2", c.extractReferenceId("体制を整える〔再掲【１-２】〕", "〔再掲【", "】〕", id));
		assertNull(c.extractReferenceId("〔再掲【1-2", "〔再掲【", "】〕", id));
	}

	@Test
	void rebuildByTimestamps() throws Exception {
		Path src = Kit.file(dir.resolve("a.docx"), "AAAA"), dst = dir.resolve("b.docx");
		Files.writeString(dst, "mine");
		// With equal times the copy counts as up to date, so copyFile must keep "mine".
		Files.setLastModifiedTime(dst, Files.getLastModifiedTime(src));
		MT4.copyFile(src.toFile(), dst.toFile());
		assertEquals("mine", Kit.read(dst), "a copy as new as its source is kept");
		Common.forceRemake = true;
		MT4.copyFile(src.toFile(), dst.toFile());
		assertEquals("AAAA", Kit.read(dst), "-force-remake copies");
		Common.forceRemake = false;

		// MT4File paths resolve against the top folder; replicateTo must create the missing folder
		// and copy the source's modification time.
		MT4File from = new MT4File("a.docx"), to = new MT4File("集積/a.docx");
		assertTrue(from.replicateTo(to, false));
		assertEquals("AAAA", Kit.read(dir.resolve("集積/a.docx")));
		assertEquals(src.toFile().lastModified(), dir.resolve("集積/a.docx").toFile().lastModified());
		Files.writeString(src, "BBBB");
		src.toFile().setLastModified(src.toFile().lastModified() + 60_000);
		assertTrue(from.replicateTo(to, false));
		assertEquals("BBBB", Kit.read(dir.resolve("集積/a.docx")), "a collected copy follows its newer source");
	}

	@Test
	void pageThatCannotReplaceItsTargetFails() throws Exception {
		// A folder that is not empty sits where the page goes, so closing the page cannot replace
		// it and must throw.
		Path target = Kit.file(dir.resolve("p.html/x"), "x").getParent(); // a folder that is not empty
		assertThrows(java.io.IOException.class, () -> new HTMLPage(target.toFile()).close());
	}

	@Test
	void collectionFolderCleanup() throws Exception {
		for (String f : "c/keep.xlsx c/made.html c/sub/old.pdf c/sub/keep.pdf c/.hidden c/~$lock.docx src/keep.xlsx src/keep.pdf".split(" "))
			Kit.file(dir.resolve(f), f);
		Common.CollectionFolder cf = new Common.CollectionFolder(MT4File.root(), "c", null);
		// The folder's existing files are listed first; files collected or marked as made after
		// that are the ones kept.
		cf.storeFileList();
		cf.collectFile(new MT4File("src/keep.xlsx"), false);
		cf.collectFile("sub", new MT4File("src/keep.pdf"), false);
		cf.collected(new MT4File("made.html"));
		// Listed files that were not claimed are deleted, but the asserts expect names starting
		// with '.' or '~$' to survive.
		cf.removeUnreferencedFiles();
		for (String f : "keep.xlsx made.html sub/keep.pdf .hidden ~$lock.docx".split(" ")) assertTrue(Files.exists(dir.resolve("c/" + f)), f);
		assertFalse(Files.exists(dir.resolve("c/sub/old.pdf")));
	}

	@Test
	void evidenceNamesAndMatching() throws Exception {
		// The name has the form number-branch_title; without an org number, orgNo is empty.
		MT4CEA.EvidenceFile e = new MT4CEA.EvidenceFile("1-2-3-②_規程", null, null, false, false);
		assertEquals(List.of("1-2-3", "②", ""), List.of(e.analysisNo, e.branchNo, e.orgNo));
		// With the last flag set, a "(NN)" org number between the analysis and branch numbers is
		// read.
		MT4CEA.EvidenceFile e6 = new MT4CEA.EvidenceFile("6-1-1-(01)-①_シラバス", null, null, false, true);
		assertEquals(List.of("6-1-1", "①", "01"), List.of(e6.analysisNo, e6.branchNo, e6.orgNo));
		assertEquals("", new MT4CEA.EvidenceFile("6-1-1-①_シラバス", null, null, false, true).branchNo); // 領域6 needs the org number
		// The org number and the last flag must agree; otherwise no branch number is read.
		assertEquals("", new MT4CEA.EvidenceFile("1-2-3-(01)-①_x", null, null, false, false).branchNo);
		assertEquals("1-2-3", new MT4CEA.EvidenceFile("1-2-3_別紙", null, null, true, false).formedNumber);

		MT4CEA.AnalysisInfo a = new MT4CEA.AnalysisInfo();
		a.id = "分析項目1-2-3";
		MT4CEA.EvidenceInfo i = new MT4CEA.EvidenceInfo(a);
		i.name = "②③規程等";
		i.providers = "P1、P2";
		// Per the asserts, adjust splits on lines and drops blank lines, the (再掲) prefix and the
		// line that is not an evidence name.
		i.files = "（再掲） 1-2-3-②_規程\n\n規程集\n1-2-3-(01)-③_x";
		i.adjust(new PrintWriter(Writer.nullWriter()));
		assertEquals("②③", i.branchNos);
		assertEquals(Set.of("P1", "P2"), i.s_providers);
		assertEquals(List.of("1-2-3-②_規程", "1-2-3-(01)-③_x"), i.l_files);
		// A match needs the same analysis number and a branch listed in branchNos; a name without
		// a branch never matches.
		assertTrue(i.match(e));
		assertFalse(i.match(new MT4CEA.EvidenceFile("1-2-3-①_規程", null, null, false, false)));
		assertFalse(i.match(new MT4CEA.EvidenceFile("1-2-4-②_規程", null, null, false, false)));
		assertFalse(i.match(new MT4CEA.EvidenceFile("1-2-3_規程", null, null, false, false)));

		// The sheet has a cover row, a heading row with title and procedure, one evidence row
		// numbered 2, and a remarks row that must not become evidence.
		Kit.xlsx(dir.resolve("w.xlsx"), "s", Kit.sheetRow("表紙"), Kit.sheetRow("［分析項目１-２-３］ 体制", "手順を見る．", null, null, null, "-"),
			Kit.sheetRow(null, null, 2, "①規程", null, "P1", null, "1-2-3-①_規程"), Kit.sheetRow(null, null, null, "備考", null, "-"));
		MT4CEA.SelfEvaluationWorkbook wb = new MT4CEA.SelfEvaluationWorkbook(new MT4File("w.xlsx"), new PrintWriter(Writer.nullWriter()));
		// The heading's full-width digits are expected to be found under the ASCII id.
		MT4CEA.AnalysisInfo ai = wb.lookup_analysisInfo("分析項目1-2-3");
		assertEquals(List.of("体制", "手順を見る．"), List.of(ai.title, ai.procedure));
		assertEquals(1, ai.l_evidenceInfos.size());
		assertEquals(List.of("2", "①", "1-2-3"), List.of(ai.l_evidenceInfos.get(0).number, ai.l_evidenceInfos.get(0).branchNos, ai.l_evidenceInfos.get(0).analysisNo));
	}
}
