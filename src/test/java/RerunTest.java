/*
 * Builds a top folder, makes four outputs stale without changing their timestamps, and edits one
 * report so that it is newer than its view. A second run must rebuild only the outputs whose
 * sources are now newer: the edited report's view and the SDGsGoals dump. A final run with
 * -force-remake must rebuild the stale outputs whatever their timestamps.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Re-runs: three runs on one top folder; the first two in JVMs of their own. */
class RerunTest {
	@Test
	void rebuildOnlyWhenSourceIsNewerUnlessForced(@TempDir Path dir) throws Exception {
		Path top = Kit.top(dir);
		Path edited = Kit.docx(top.resolve("自己評価/教育戦略委員会/報告書/教育戦略委員会自己評価報告書.docx"), Kit.p("初版の自己評価"));
		Kit.runJvm(top);
		Path html = top.resolve("中期計画/1-1/報告書/中期計画【1-1】実施報告書.html"), dump = top.resolve("処理情報/実施報告書/中期計画【1-1】実施報告書.xml");
		Path notice = top.resolve("設定/お知らせ.xml"), goals = top.resolve("設定/SDGsGoals.xml");
		for (Path p : List.of(html, dump, notice, goals)) {
			// The time is read before the write and put back after it, so writing STALE does not
			// make the output look newer than its source.
			long t = p.toFile().lastModified();
			Files.writeString(p, "STALE");
			p.toFile().setLastModified(p == goals ? t - 60_000 : t); // SDGsGoals.docx is now newer than its dump
		}
		Path view = edited.resolveSibling("教育戦略委員会自己評価報告書.html");
		Kit.docx(edited, Kit.p("改訂版の自己評価"));
		// The 60 s gap makes the report newer than its view even when both writes fall inside the
		// file system's timestamp resolution.
		edited.toFile().setLastModified(view.toFile().lastModified() + 60_000);
		Kit.runJvm(top);
		for (Path p : List.of(html, dump, notice)) assertEquals("STALE", Kit.read(p), p::toString);
		assertTrue(Kit.read(goals).contains("Agenda2030SDG4"));
		assertTrue(Kit.text(view).contains("改訂版の自己評価"), "an edited report gets a new view");
		Kit.run(top, "-force-remake");
		assertTrue(Kit.text(html).contains("学修成果の可視化"));
		assertTrue(Kit.read(dump).contains("実施状況A"));
		assertTrue(Kit.read(notice).contains("登録/総合索引"), "-force-remake rebuilds the dumps of the settings");
	}
}
