import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * One run of the program (MT4Evaluation.main) on a rich top folder: sample/ with a second 中期計画,
 * 活動計画 and 自己評価 reports, KPI workbooks, evidence files, 認証評価 workbooks and evidence, notices.
 * The job tests, and the rule tests that need a run, read what the run wrote.
 */
class JobsTest {
	@TempDir static Path dir;
	static Path top;

	static Path at(String path) {
		return top.resolve(path);
	}

	@BeforeAll
	static void runOnRichTop() throws Exception {
		top = Kit.top(dir);
		Path all = at("設定/全体設定.xlsx");
		Kit.addRows(all, "語句定義", Kit.sheetRow("認証評価/設定", "設定/自己評価書マスター.xlsx"), Kit.sheetRow("認証評価/領域6/基準", "基準6-1"),
			Kit.sheetRow("認証評価/基準6-1/タイトル", "学位授与方針が明確であること"), Kit.sheetRow("認証評価/基準6-1/分析項目", "分析項目6-1-1"));
		Kit.addRows(all, "T73担当課", Kit.sheetRow("教務課", "教務課"));
		Kit.addRows(all, "中期計画", Kit.sheetRow("Ⅱ 研究に関する目標", "（１）研究の水準", "1-3", "学務課", "学務課長"), // no report
			Kit.sheetRow("Ⅰ 教育に関する目標", "（２）学生支援", "1-2", "評価企画課\n教務課", "評価企画課長"));
		Kit.addRows(all, "活動計画", Kit.sheetRow("理工学部", "理工学部", "学務課", "理工学部事務長"));
		Kit.addRows(all, "認証評価", Kit.sheetRow("領域6-工学部", "工学部", null, "01", null, null, "分析項目6-1-1", "学務課", "学務課長"));
		Kit.addRows(at("設定/埋め込み文.xlsx"), "説明文", Kit.sheetRow("自己評価/説明", null, "委員会ごとに自己評価報告書を登録してください．"));
		Kit.docx(at("設定/お知らせ.docx"), Kit.sdt("登録/総合索引", Kit.p("索引のお知らせ")), Kit.sdt("登録/総合索引/過去", Kit.p("昔のお知らせ")),
			Kit.sdt("閲覧/担当評価一覧", Kit.p("担当向けのお知らせ")), Kit.sdt("中期目標・中期計画の評価", Kit.p("中期計画のお知らせ")));

		// 中期計画 1-1 (the sample report) gets a KPI workbook; 1-2 a report, evidence and a KPI workbook
		Kit.xlsx(at("中期計画/1-1/報告書/中期計画【1-1】評価指標調書.xlsx"), "指標", full(kpi("1-1", "【1-1-1】授業科目の割合", "定量", "")));
		Kit.docx(at("中期計画/1-2/報告書/中期計画【1-2】実施報告書.docx"),
			Kit.sdt("中期計画", Kit.rows("中期目標", "② 学生支援を充実する．", "中期計画【1-2】", "学生支援の体制を整える．〔再掲【1-1】〕",
				"評価指標【1-2-1】", "相談件数を増やす．", "評価指標【1-2-2】", "満足度を上げる．", "実施主体", "学生支援センター",
				"実施計画【1-2-1】", "相談窓口を設ける．(実施計画【1-1-1】再掲)")),
			Kit.sdt("実施状況A", Kit.rows("令和６年度", "相談窓口を開設した．A&B<C\n別添資料：資料１\n別添資料：無い資料")),
			Kit.sdt("特記事項A", Kit.rows("特記事項１", "窓口を一本化した．", "特記事項２", "（ここに記入してください）")),
			Kit.sdt("評価指標", Kit.tbl(Kit.tr("^1-2-1", "令和５年度", "10件"), Kit.tr("^", "令和６年度", "20件"), Kit.tr("1-2-2", "令和６年度", "80点"))),
			Kit.sdt("謎タグ", Kit.sdt("入れ子", Kit.p("入れ子の内容"))));
		for (String f : new String[] { "資料1.pdf", "調査 結果.pdf", "規程.docx", "規程.pdf" }) Kit.file(at("中期計画/1-2/別添資料/" + f), f);
		// only the rows with 【 text in F and 31 columns are KPI rows; a blank plan cell continues the plan above
		Kit.xlsx(at("中期計画/1-2/報告書/中期計画【1-2】評価指標調書.xlsx"), "指標", Kit.sheetRow("評価指標調書"), kpi("計画", "評価指標", "区分", "意欲的"),
			kpi("1-2", "【1-2-1】相談件数", "定量", ""), kpi("", "【1-2-2】満足度", "定性", "意欲的"), kpi("1-2", 5, "定量", ""),
			Arrays.copyOf(kpi("1-2", "【1-2-3】短い行", "定量", ""), 20), gaps(kpi("1-2", "【1-2-4】空き列のある行", "定量", ""), 2, 8));

		// 活動計画: 総合科学部 with reports of two years and a linked one, 理工学部 with last year's only
		Kit.docx(at("活動計画/総合科学部/報告書/令和６年度活動報告書.docx"),
			Kit.sdt("計画", Kit.p("学生の学修支援を充実する．（中期計画１-１）（ＳＤＧ４）", "相談体制を整える．(実施計画1-2-1)", "公開講座を開く．(SDG4)")),
			Kit.sdt("活動", Kit.p("◯ 学修相談", "相談会を開いた．(中期計画1-2)", "別添資料：資料Ａ", "別添資料：無い資料", "ここに別添資料：資料A")),
			Kit.sdt("成果", Kit.p("参加者が増えた．(SDG4)(中期計画1-3)")), Kit.sdt("SDGs活動", Kit.p("公開講座を開いた．(SDG4)")));
		Kit.docx(at("活動計画/総合科学部/報告書/令和５年度活動報告書.docx"), Kit.sdt("計画", Kit.p("旧年度の計画")));
		Kit.docx(at("活動計画/総合科学部/報告書/令和６年度活動報告書_リンク済.docx"), Kit.sdt("計画", Kit.p("リンク済の計画")));
		Kit.xlsx(at("活動計画/総合科学部/報告書/令和６年度評価指標調書.xlsx"), "指標", Kit.sheetRow("部局の評価指標", null, null, null, null, null, null, null, null, null, "-"),
			Kit.sheetRow("記載項目", "評価指標", "実績", null, null, null, null, null, null, null, "-"), Kit.sheetRow("教育", "単位取得率", 0.95, null, null, null, null, null, null, null, "-"),
			Kit.sheetRow("", "留年率", 0.05, null, null, null, null, null, null, null, "-"), Kit.sheetRow(null, "退学率", 0.01, null, null, null, null, null, null, null, "-"));
		Kit.file(at("活動計画/総合科学部/別添資料/令和５年度/資料A.pdf"), "5");
		Kit.file(at("活動計画/総合科学部/別添資料/令和６年度/資料A.pdf"), "6");
		Kit.docx(at("活動計画/理工学部/報告書/令和５年度理工学部活動報告書.docx"), Kit.sdt("計画", Kit.p("理工の計画")));

		// 自己評価
		Kit.docx(at("自己評価/教育戦略委員会/報告書/教育戦略委員会自己評価報告書.docx"), Kit.p("委員会の自己評価"));
		Kit.file(at("自己評価/教育戦略委員会/根拠資料/令和６年度/議事録.pdf"), "pdf");
		Kit.file(at("自己評価/教育戦略委員会/根拠資料（非公表）/内部メモ.pdf"), "pdf");

		// 認証評価: the master workbook, 領域1 with its workbook and evidence, 領域6-工学部 with evidence only
		Kit.xlsx(at("設定/自己評価書マスター.xlsx"), "自己評価書", Kit.sheetRow("［分析項目1-1-1］ 内部質保証の体制", "規程を確認する．", null, null, null, "-"),
			Kit.sheetRow(null, null, "1", "①内部質保証規程", null, "P1", null, "1-1-1-①_規程"), Kit.sheetRow("［分析項目6-1-1］ 学位授与方針", "方針を確認する．", null, null, null, "-"),
			Kit.sheetRow(null, null, "1", "①シラバス", null, "P6", null, "6-1-1-(01)-①_シラバス"));
		Kit.xlsx(at("認証評価/学内収集用/領域1/自己評価書/領域1自己評価書.xlsx"), "自己評価書", Kit.sheetRow("［分析項目1-1-1］ 内部質保証の体制", "規程を確認する．", null, null, null, "-"),
			Kit.sheetRow(null, null, "1", "①内部質保証規程", null, "P1", null, "1-1-1-①_規程", null, null, null, "改善点Ａ"));
		Kit.file(at("認証評価/学内収集用/領域1/根拠資料/1-1-1-①_規程.pdf"), "pdf");
		Kit.file(at("認証評価/学内収集用/工学部/根拠資料/6-1-1-(01)-①_シラバス.pdf"), "pdf");
		Kit.file(at("認証評価/自己評価/根拠資料/領域1/古い資料.pdf"), "old");

		// files left in the collection folders by an earlier run
		Kit.file(at("集積/実施報告書/古い報告書.docx"), "old");
		Kit.file(at("集積/実施報告書/@保存/控え.txt"), "keep");

		Kit.run(top);
	}

	// ---------------------------------------------------------------- jobs

	@Test
	void settingsLoadAndShow() throws Exception {
		assertEquals("@hyoka-office", MT4.config_Supervisor);
		assertEquals("hyoka@univ.example", MT4.config_NotifyAddress);
		assertTrue(MT4.config_EnableWriter && MT4.config_PropagateToType73);
		assertEquals("活動報告書", MT4.mt4evaluation2.reportName);
		assertEquals(List.of("令和４年度", "令和５年度", "令和６年度"), MT4.mt4evaluation1.l_FiscalYearNames);
		assertEquals("令和６年度", MT4.mt4evaluation2.fiscalYearOfInterest);
		assertEquals(List.of("令和４年度", "令和５年度", "令和６年度"), MT4.mt4evaluation3.l_FiscalYearFolders);
		assertTrue(MT4.mt4evaluation2.s_knownTags.containsAll(List.of("計画", "活動", "成果", "SDGs活動")));
		assertTrue(new MT4File("令和６年度活動報告書.docx").match(MT4.mt4evaluation2.nameForm_reportFile));
		assertFalse(new MT4File("令和６年度活動報告書_リンク済.docx").match(MT4.mt4evaluation2.nameForm_reportFile));
		assertTrue(new MT4File("令和６年度活動報告書_リンク済.docx").match(MT4.mt4evaluation2.nameForm_reportFile_linked));
		assertTrue(new MT4File("中期計画【1-2】評価指標調書.xlsx").match(MT4.mt4evaluation1.nameForm_metricFile));
		String index = Kit.text(at("index.html"));
		for (String s : new String[] { "第４期 評価作業ページ --- 総合索引", "サンプル学園 評価室", "中期目標・中期計画の評価", "部局等の活動計画の評価",
			"内部質保証の自己点検・評価", "大学機関別認証評価", "担当課（室）ごとに，主として担当する評価の一覧を示します．" })
			assertTrue(index.contains(s), s);
		Path plan = at("中期計画/1-1/index.html");
		assertTrue(Kit.texts(plan, "li").contains("別添資料フォルダには報告書で引用する資料（PDF形式）を登録してください．"));
		assertTrue(Kit.texts(plan, "p").contains("登録から数分で本ページに反映されます．"));
		assertEquals("", Kit.row(plan, "特記事項２（実績）").get(1)); // the ignored sentence is left out
		Path bare = Files.createDirectories(dir.resolve("bare/処理情報"));
		MT4Evaluation.main(new String[] { "-top-dir", bare.getParent().toString() });
		assertFalse(Files.exists(bare.resolve("process-log.txt")), "nothing runs without -config-dir");
	}

	@Test
	void noticesAndSdgGoals() throws Exception {
		String index = Kit.text(at("index.html"));
		for (String s : new String[] { "お知らせ", "索引のお知らせ", "《過去のお知らせ》", "昔のお知らせ" }) assertTrue(index.contains(s), s);
		assertTrue(Kit.text(at("担当別/学務課/index.html")).contains("担当向けのお知らせ"));
		assertTrue(Kit.text(at("中期計画/1-1/index.html")).contains("中期計画のお知らせ"));
		assertFalse(Kit.text(at("活動計画/総合科学部/index.html")).contains("お知らせ"));
		Path sdg = at("SDGs/SDG4.html");
		assertTrue(Kit.texts(sdg, "dt").contains("目標4. すべての人々への包摂的かつ公正な質の高い教育を確保し，生涯学習の機会を促進する"));
		assertTrue(Kit.texts(sdg, "dd").stream().anyMatch(s -> s.startsWith("4.7 2030年までに")));
		assertTrue(Kit.text(sdg).contains("生涯学習の機会の提供（公開講座，社会人教育等）"));
		assertTrue(Kit.read(at("設定/お知らせ.xml")).contains("索引のお知らせ"));
		assertTrue(Kit.read(at("設定/SDGsGoals.xml")).contains("THE2023SDG4"));
	}

	@Test
	void folders() {
		for (String d : ("中期計画/1-2/報告書 中期計画/1-2/別添資料 中期計画/1-2/関連資料 活動計画/理工学部/別添資料/令和４年度 活動計画/理工学部/関連資料/令和６年度 "
			+ "自己評価/教育戦略委員会/報告書 自己評価/教育戦略委員会/根拠資料/令和５年度 自己評価/教育戦略委員会/根拠資料（非公表）/令和４年度 "
			+ "集積/実施報告書 集積/活動報告書 集積/自己評価報告書 集積/自己評価書 実施要領等/中期目標・中期計画の評価 実施要領等/大学機関別認証評価 "
			+ "評価結果/部局等の活動計画の評価 評価結果/内部質保証の自己点検・評価 資料 担当別/教務課 SDGs 認証評価/実施大綱等〔NIAD〕 "
			+ "認証評価/自己評価書様式等〔NIAD〕 認証評価/専門部会 認証評価/学内収集用/工学部/自己評価書/元資料等 認証評価/学内収集用/領域1/別紙様式 "
			+ "認証評価/学内収集用/領域1/根拠資料/（参考）前回受審時資料等 認証評価/自己評価/別紙様式/工学部 認証評価/自己評価/根拠資料/領域1").split(" "))
			assertTrue(Files.isDirectory(at(d)), d);
	}

	@Test
	void midTermPlanPages() throws Exception {
		Path p = at("中期計画/1-1/index.html");
		assertTrue(Kit.row(p, "中期目標").get(1).startsWith("① 学生が主体的に学び"));
		assertTrue(Kit.row(p, "実施状況令和６年度").get(1).contains("全学部で実施した．"));
		assertEquals("学生の自己評価と教員の評価を併せて可視化した．", Kit.row(p, "特記事項１（特色）").get(1));
		assertEquals(List.of("令和６年度", "８０％"), Kit.row(p, "令和６年度"));
		assertTrue(Kit.text(p).contains("《評価指標の定義，目標等》"));
		assertEquals(List.of("【1-1-1】授業科目の割合", "定量", "", "1,200", "400", "件数", "30", "50"), tail(Kit.row(p, "【1-1-1】授業科目の割合"), 8));
		assertEquals(at("中期計画/1-1/index.html"), ref(at("中期計画/1-2/index.html"), "⇒ 中期目標・中期計画の評価：中期計画【1-1】／中期計画【1-1】")); // 〔再掲【1-1】〕
		List<String> planRow = Kit.row(p, "中期計画【1-1】");
		assertEquals(3, planRow.size(), "caption, content and references side by side");
		assertTrue(planRow.get(2).startsWith("⇐ 中期目標・中期計画の評価：中期計画【1-2】"));
		assertEquals(at("中期計画/1-2/別添資料/資料1.pdf"), Kit.link(at("中期計画/1-2/index.html"), "資料１")); // 別添資料：資料１
		assertTrue(Kit.text(at("中期計画/1-1/報告書/中期計画【1-1】実施報告書.html")).contains("学修成果の可視化の方法を定め"));
		assertTrue(Kit.read(at("処理情報/実施報告書/中期計画【1-1】実施報告書.xml")).contains("実施状況A"));
		assertEquals(Files.size(at("中期計画/1-2/報告書/中期計画【1-2】実施報告書.docx")), Files.size(at("集積/実施報告書/中期計画【1-2】実施報告書.docx")));
	}

	@Test
	void activityPlanPages() throws Exception {
		Path p = at("活動計画/総合科学部/index.html");
		String t = Kit.text(p);
		for (String s : new String[] { "学生の学修支援を充実する．", "相談会を開いた．", "参加者が増えた．", "公開講座を開いた．",
			"「別添資料：無い資料」に対応する資料ファイル（「無い資料.pdf」）が見つかりません．", "行頭でない場所に「別添資料：」が書かれています．" })
			assertTrue(t.contains(s), s);
		assertEquals(List.of("単位取得率", "0.95"), tail(Kit.row(p, "単位取得率"), 2));
		assertEquals(at("中期計画/1-1/index.html"), Kit.link(p, "1-1")); // (中期計画１-１)
		assertEquals(at("中期計画/1-2/index.html"), ref(p, "⇒ 中期目標・中期計画の評価：中期計画【1-2】／実施計画【1-2-1】")); // (実施計画1-2-1)
		assertEquals(at("SDGs/SDG4.html"), Kit.target(p, Kit.els(Kit.page(p), "a").stream().filter(a -> a.getAttribute("href").contains("SDG4")).findFirst().get()));
		assertEquals(at("活動計画/総合科学部/別添資料/令和６年度/資料A.pdf"), Kit.link(p, "資料Ａ"));
		assertTrue(Kit.text(at("活動計画/理工学部/index.html")).contains("（令和６年度の報告書は未登録です）"));
	}

	@Test
	void selfEvaluationPages() throws Exception {
		Path p = at("自己評価/教育戦略委員会/index.html");
		String t = Kit.text(p);
		assertTrue(t.contains("委員会ごとに自己評価報告書を登録してください．"));
		assertEquals(at("自己評価/教育戦略委員会/根拠資料/令和６年度/議事録.pdf"), Kit.link(p, "令和６年度/議事録.pdf"));
		assertTrue(t.contains("☆ 現在，1個のファイルが登録されています．") && !t.contains("内部メモ")); // 根拠資料（非公表）
		assertEquals(at("自己評価/教育戦略委員会/報告書/教育戦略委員会自己評価報告書.html"), Kit.target(p, Kit.els(Kit.page(p), "iframe").get(0)));
		assertTrue(Kit.text(at("自己評価/教育戦略委員会/報告書/教育戦略委員会自己評価報告書.html")).contains("委員会の自己評価"));
	}

	@Test
	void certifiedEvaluation() throws Exception {
		Path r1 = at("認証評価/学内収集用/領域1/index.html");
		assertTrue(Kit.text(r1).contains("①内部質保証規程"));
		assertEquals(at("認証評価/学内収集用/領域1/根拠資料/1-1-1-①_規程.pdf"), Kit.link(r1, "1-1-1-①_規程"));
		assertEquals(at("認証評価/学内収集用/工学部/index.html"), Kit.link(at("index.html"), "領域6-工学部")); // the region table
		for (int i = 1; i <= 5; i++) Kit.page(at("認証評価/自己評価/領域" + i + ".html"));
		Path s6 = at("認証評価/自己評価/領域6.html");
		assertTrue(Kit.text(s6).contains("方針を確認する．")); // from the master workbook
		assertEquals(at("認証評価/自己評価/根拠資料/工学部/6-1-1-(01)-①_シラバス.pdf"), Kit.link(s6, "6-1-1-(01)-①_シラバス"));
		assertEquals(List.of("基準6-1", "分析項目6-1-1", ""), Kit.row(s6, "分析項目6-1-1")); // the 領域6 table
		assertTrue(Kit.texts(s6, "td").contains("工学部"));
		assertTrue(Kit.sheet(at("集積/自己評価書/根拠資料のリスト.xlsx"), "リスト").stream().anyMatch(r -> r.contains("1-1-1-①_規程.pdf")));
		assertTrue(Kit.sheet(at("集積/自己評価書/自己評価書のFileList_Src.xlsx"), "FileList_Src").stream()
			.anyMatch(r -> r.subList(0, 2).equals(List.of("6-1-1-(01)-①_シラバス", "pdf"))));
		assertFalse(Files.exists(at("認証評価/自己評価/根拠資料/領域1/古い資料.pdf")));
		Path s1 = at("認証評価/自己評価/領域1.html");
		assertTrue(Kit.text(s1).contains("改善点Ａ")); // from the region's workbook
		assertEquals(at("認証評価/自己評価/根拠資料/領域1/1-1-1-①_規程.pdf"), Kit.link(s1, "1-1-1-①_規程")); // the stage copy
	}

	@Test
	void managerPages() throws Exception {
		Path m = at("担当別/評価企画課/index.html");
		Set<Path> frames = new HashSet<>();
		for (org.w3c.dom.Element f : Kit.els(Kit.page(m), "iframe")) frames.add(Kit.target(m, f));
		assertEquals(Set.of(at("中期計画/1-1/index.html"), at("中期計画/1-2/index.html"), at("認証評価/学内収集用/領域1/index.html")), frames);
		String t = Kit.text(at("担当別/教務課/index.html"));
		assertTrue(t.contains("中期目標・中期計画の評価：中期計画【1-2】") && !t.contains("中期計画【1-1】"));
		Path plain = Kit.top(dir.resolve("no-notice"));
		Files.delete(plain.resolve("設定/お知らせ.docx"));
		Kit.runJvm(plain);
		Kit.page(plain.resolve("担当別/評価企画課/index.html")); // made without お知らせ.docx
		Kit.page(plain.resolve("index.html"));
	}

	@Test
	void sdgPages() throws Exception {
		Path s = at("SDGs/SDG4.html");
		assertEquals(at("活動計画/総合科学部/index.html"), Kit.link(s, "総合科学部"));
		String t = Kit.text(s);
		assertEquals(1, Kit.texts(s, "dd").stream().filter(d -> d.startsWith("「学生の学修支援を充実する．")).count()); // SDG4 on two lines of 計画
		assertTrue(t.contains("参加者が増えた．(SDG4)") && t.contains("公開講座を開いた．(SDG4)"));
		org.w3c.dom.Element tab = Kit.byId(Kit.page(at("index.html")), "div-SDGs");
		assertTrue(tab.getTextContent().contains("総合科学部") && tab.getTextContent().contains("SDG4"));
	}

	@Test
	void indexAndTags() throws Exception {
		org.w3c.dom.Document d = Kit.page(at("index.html"));
		assertTrue(Kit.read(at("index.html")).contains("var tablist = [ 'C1', 'P1', 'P2', 'P3', 'CEA', 'metrics', 'SDGs' ];"));
		for (String id : new String[] { "C1", "P1", "P2", "P3", "CEA", "metrics", "SDGs" }) {
			assertNotNull(Kit.byId(d, "tab-" + id), id);
			assertNotNull(Kit.byId(d, "div-" + id), id);
		}
		assertTrue(Kit.byId(d, "div-metrics").getTextContent().contains("【1-1-1】授業科目の割合"));
		assertTrue(Kit.byId(d, "div-C1").getTextContent().contains("担当：評価企画課"));
		assertEquals(List.of(at("活動計画/総合科学部/index.html"), "担当：学務課", "総合科学部事務長"), tabRow(d, "P2", "総合科学部"));
		assertEquals(List.of(at("自己評価/教育戦略委員会/index.html"), "担当：学務課", "学務課長"), tabRow(d, "P3", "教育戦略委員会"));
		List<List<String>> tags = Kit.sheet(at("集積/活動報告書/TAG抽出結果.xlsx"), "抽出結果");
		assertEquals(List.of("タグ", "令和６年度活動報告書", "令和５年度理工学部活動報告書"), tags.get(0));
		assertTrue(tags.stream().anyMatch(r -> r.get(0).equals("計画") && r.get(1).startsWith("学生の学修支援を充実する．") && r.get(2).equals("理工の計画")));
	}

	@Test
	void collections() throws Exception {
		List<List<String>> all = Kit.sheet(at("集積/実施報告書/サマリー.xlsx"), "全計画");
		assertEquals(List.of("", "中期計画【1-1】", "中期計画【1-3】", "中期計画【1-2】"), all.get(0));
		assertTrue(all.contains(List.of("実施計画", "実施計画【1-1-1】", "", "実施計画【1-2-1】")), "1-3 without a report keeps its column");
		assertTrue(all.stream().anyMatch(r -> r.get(0).equals("実施状況\n令和６年度") && r.get(1).startsWith("全学部で実施した．") && r.get(3).startsWith("相談窓口を開設した．")));
		assertEquals(List.of("", "中期計画【1-2】"), Kit.sheet(at("集積/実施報告書/サマリー.xlsx"), "中期計画【1-2】").get(0));
		assertFalse(Files.exists(at("集積/活動報告書/サマリー.xlsx")));
		String t = Kit.text(at("集積/実施報告書/報告書の検査結果.html"));
		for (String s : new String[] { "定義されていないタグ(「謎タグ」)付きフィールドが設定されています．", "(「謎タグ」の中に「入れ子」)",
			"「別添資料：無い資料」に対応する資料ファイル（「無い資料.pdf」）が見つかりません．" })
			assertTrue(t.contains(s), s);
		assertTrue(Kit.sheet(at("集積/実施報告書/別添資料のリスト.xlsx"), "リスト").stream()
			.anyMatch(r -> r.subList(0, 4).equals(List.of("中期目標・中期計画の評価", "中期計画/1-2/別添資料", "資料1.pdf", "資料1")) && r.get(4).contains("資料1.pdf")));
		assertEquals(-1L, Files.mismatch(at("中期計画/1-2/報告書/中期計画【1-2】評価指標調書.xlsx"), at("集積/実施報告書/中期計画【1-2】評価指標調書.xlsx")));
		assertFalse(Files.exists(at("集積/実施報告書/古い報告書.docx")));
		assertTrue(Files.exists(at("集積/実施報告書/@保存/控え.txt")));
	}

	@Test
	void accessList() throws Exception {
		List<List<String>> a = Kit.sheet(at("@T73アクセス.xlsx"), "アクセス");
		assertEquals(List.of("FILE/FOLDER", "書グループ", "読グループ", "事務外読グループ", "事務外閲覧", "オプション", "通知アドレス"), a.get(0));
		assertEquals(List.of("", "@hyoka-office", "", "", "◯"), a.get(1).subList(0, 5));
		String w = "@hyoka-office,@hyoka-kikaku";
		assertTrue(a.contains(List.of("中期計画/1-1/報告書", w, "", "", "◯", "", "hyoka@univ.example")));
		assertTrue(a.contains(List.of("中期計画/1-1/関連資料", w, w, w, "×", "", "hyoka@univ.example")));
		assertTrue(a.stream().anyMatch(r -> r.get(0).equals("認証評価/学内収集用/工学部/根拠資料")));
		assertEquals(1 + 1 + 3 * 3 + 3 * 2 + 3 + 3 * 2, a.size()); // head, top, 中期計画, 活動計画, 自己評価, 認証評価
	}

	@Test
	void publicHelpers() throws Exception {
		Path src = at("設定/お知らせ.docx"), dst = dir.resolve("copy.docx");
		MT4.copyFile(src.toFile(), dst.toFile());
		assertArrayEquals(Files.readAllBytes(src), Files.readAllBytes(dst));
		assertEquals(src.toFile().lastModified(), dst.toFile().lastModified());
		MT4.printAllSdtContent_xlsx(new jp.ac.tokushima_u.db.media.DocXSDTExtractor(src.toFile(), null), new MT4File("処理情報/お知らせ.xlsx"), 1_000_000L);
		List<List<String>> l = Kit.sheet(at("処理情報/お知らせ.xlsx"), "抽出結果");
		assertEquals(List.of("タグ", "タイトル", "内容"), l.get(0));
		assertEquals(List.of("登録/総合索引", "登録/総合索引", "索引のお知らせ"), l.get(1));
		assertEquals(5, l.size());
	}

	// ---------------------------------------------------------------- rules that need a run

	@Test
	void everyPageIsWellFormedXhtml() throws Exception {
		try (var s = Files.walk(top)) {
			for (Path p : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".html"))::iterator) Kit.page(p);
		}
	}

	@Test
	void crossReferencesBetweenPlans() throws Exception {
		Path p11 = at("中期計画/1-1/index.html"), p2 = at("活動計画/総合科学部/index.html");
		assertTrue(item(p11, "中期目標・中期計画の評価：中期計画【1-2】", "「学生支援の体制を整える．〔再掲【1-1】〕」")); // either marker in 1-2 links both ways
		assertTrue(Kit.text(p11).contains("⇐ 中期目標・中期計画の評価：中期計画【1-2】／中期計画【1-2】")); // 〔再掲【1-1】〕 in 1-2
		assertTrue(item(p11, "部局等の活動計画の評価：対象：総合科学部", "「学生の学修支援を充実する．（中期計画１-１）（ＳＤＧ４）」"));
		assertTrue(Kit.text(p11).contains("⇐ 中期目標・中期計画の評価：中期計画【1-2】／実施計画【1-2-1】")); // (実施計画【1-1-1】再掲) in 1-2
		assertTrue(item(p2, "中期目標・中期計画の評価：中期計画【1-2】", "の実施計画【1-2-1】「相談窓口を設ける．(実施計画【1-1-1】再掲)」"));
		assertTrue(Kit.text(p2).contains("⇒ 中期目標・中期計画の評価：中期計画【1-2】／実施計画【1-2-1】"));
		assertTrue(Kit.text(p2).contains("⇒ 中期目標・中期計画の評価：中期計画【1-3】")); // a plan without its report
	}

	@Test
	void evidenceFileLookup() {
		MT4Plan.RFolder f = MT4.mt4evaluation1.m_id2plan.get("1-2").evidenceFolder;
		assertEquals("調査 結果.pdf", f.lookupFile(null, "調査結果"));
		assertEquals("規程.pdf", f.lookupFile(null, "規程")); // a pdf before a docx of the same name
		assertNull(f.lookupFile(null, "無い資料"));
		assertEquals("令和５年度/資料A.pdf", MT4.mt4evaluation2.m_id2plan.get("総合科学部").evidenceFolder.lookupFile(null, "資料A"));
	}

	@Test
	void reportChoice() throws Exception {
		String t = Kit.text(at("活動計画/総合科学部/index.html"));
		assertTrue(t.contains("公開講座を開く．"));
		assertFalse(t.contains("旧年度の計画") || t.contains("リンク済の計画") || t.contains("未登録"));
		assertTrue(Kit.text(at("活動計画/総合科学部/報告書/令和６年度活動報告書_リンク済.html")).contains("リンク済の計画"));
		assertTrue(Kit.read(at("処理情報/活動報告書/令和５年度活動報告書.xml")).contains("旧年度の計画"));
		assertFalse(Files.exists(at("処理情報/活動報告書/令和６年度活動報告書_リンク済.xml")));
	}

	@Test
	void kpiWorkbookRows() throws Exception {
		Path p = at("中期計画/1-2/index.html");
		assertFalse(Kit.text(p).contains("【1-2-3】短い行"));
		assertEquals(List.of("【1-2-2】満足度", "定性", "意欲的", "1,200", "400", "件数", "30", "50"), Kit.row(p, "【1-2-2】満足度"));
		assertEquals(List.of("【1-2-4】空き列のある行", "定量", "", "1,200", "400", "件数", "30", "50"), Kit.row(p, "【1-2-4】空き列のある行")); // no cells in C and I
		Path q = at("活動計画/総合科学部/index.html");
		assertEquals(List.of("留年率", "0.05"), Kit.row(q, "留年率"));
		assertEquals(List.of("退学率", "0.01"), Kit.row(q, "退学率")); // no cell in A
		assertTrue(Kit.els(Kit.page(q), "td").stream().anyMatch(td -> td.getTextContent().equals("教育") && td.getAttribute("rowspan").equals("3")));
	}

	@Test
	void verticalMergesInReportTables() throws Exception {
		Path p = at("中期計画/1-2/index.html");
		assertEquals(List.of("令和５年度", "10件", ""), Kit.row(p, "令和５年度"));
		assertEquals(List.of("令和６年度", "20件", "80点"), Kit.row(p, "令和６年度"));
	}

	@Test
	void accessRows() throws Exception {
		boolean writer = MT4.config_EnableWriter, propagate = MT4.config_PropagateToType73;
		try {
			MT4.config_EnableWriter = MT4.config_PropagateToType73 = false;
			MT4.config_RPA_UID = "rpa";
			MT4.makeAccessFile(new MT4File("処理情報"));
		} finally {
			MT4.config_EnableWriter = writer;
			MT4.config_PropagateToType73 = propagate;
			MT4.config_RPA_UID = "";
		}
		List<List<String>> a = Kit.sheet(at("処理情報/@T73アクセス.xlsx"), "アクセス");
		assertTrue(a.contains(List.of("中期計画/1-1/別添資料", "@hyoka-office", "", "", "", "", "hyoka@univ.example")));
		String w = "@hyoka-office,rpa,@hyoka-kikaku";
		assertTrue(a.contains(List.of("中期計画/1-1/関連資料", "@hyoka-office", w, w, "×", "", "hyoka@univ.example")));
	}

	/** A list item on the page: the plan, its popup, then the quoted title. */
	static boolean item(Path page, String plan, String title) throws Exception {
		return Kit.texts(page, "li").stream().anyMatch(s -> s.startsWith(plan) && s.contains(title));
	}

	/** Where the reference (the direction, the plan, the part) on the page leads. */
	static Path ref(Path page, String ref) throws Exception {
		for (org.w3c.dom.Element s : Kit.els(Kit.page(page), "span"))
			if (s.getPreviousSibling() != null && (s.getPreviousSibling().getTextContent().trim() + " " + s.getTextContent()).startsWith(ref))
				return Kit.target(page, Kit.els(s, "a").get(0));
		return fail(page + ": no reference " + ref);
	}

	/** The row of the plan in a tab of the index: where the plan's link leads, then the texts of the other cells. */
	static List<Object> tabRow(org.w3c.dom.Document index, String tab, String plan) throws Exception {
		for (org.w3c.dom.Element a : Kit.els(Kit.byId(index, "div-" + tab), "a"))
			if (a.getTextContent().equals(plan)) {
				org.w3c.dom.Node tr = a;
				while (!tr.getNodeName().equals("tr")) tr = tr.getParentNode();
				List<Object> l = new ArrayList<>(Kit.cells(tr));
				l.set(0, Kit.target(at("index.html"), a));
				return l;
			}
		return fail(plan + " in " + tab);
	}

	static <T> List<T> tail(List<T> l, int n) {
		return l.subList(l.size() - n, l.size());
	}

	/** The row with a blank cell in each empty column, as a workbook made from a styled template has. */
	static Object[] full(Object[] r) {
		for (int c = 0; c < r.length; c++) if (r[c] == null) r[c] = "";
		return r;
	}

	/** The row with no cell in the columns given, as a workbook where they were never filled has. */
	static Object[] gaps(Object[] r, int... columns) {
		for (int c : columns) r[c] = null;
		return r;
	}

	/** A KPI workbook row up to AE: plan in A, the KPI text in F, its kind in G, 意欲的 in H, figures in J-N; blank cells in B-E and I. */
	static Object[] kpi(String plan, Object kpi, String kind, String ambitious) {
		Object[] r = new Object[31];
		Arrays.fill(r, ""); // a row of the template: every column has its cell
		r[0] = plan;
		r[5] = kpi;
		r[6] = kind;
		r[7] = ambitious;
		r[9] = 1200;
		r[10] = 400;
		r[11] = "件数";
		r[12] = 30;
		r[13] = 50;
		for (int c = 14; c < 31; c++) r[c] = "-";
		return r;
	}
}
