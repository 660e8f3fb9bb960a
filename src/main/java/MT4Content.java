/*
 * MT4Content wraps one piece of content from a Word document's structured fields, together with
 * its caption and the plan that owns it. Nodes form a tree of named child groups. They are also
 * linked in both directions through refer. Helper methods pull reference IDs out of bracketed
 * markers in text. Rendering methods turn the content into EdbDoc cells: quick-view popups, links
 * to evidence files, and a reference cell listing references, related plans and SDG icons. The
 * reference and concern sets are synchronized and keep insertion order, so rendered lists follow
 * the order in which entries were added.
 */
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntUnaryOperator;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.DocXSDTExtractor;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;

class MT4Content {
	DocXSDTExtractor extractor;
	MT4Plan mt4plan;
	MT4Plan getPlan() {
		return mt4plan;
	}
	MT4Content parent = null;
	String caption;
	int index = 0;
	DocXSDTExtractor.XContent xcaption;
	DocXSDTExtractor.XContent xcontent;
	/**
	 * Filled in pairs by refer: an entry in one node's s_reference_to always has a matching entry
	 * in the other node's s_reference_from.
	 */
	private Set<MT4Content> s_reference_to = Collections.synchronizedSet(new LinkedHashSet<>());
	private Set<MT4Content> s_reference_from = Collections.synchronizedSet(new LinkedHashSet<>());
	Set<MT4.Plan1> s_concern_plans1 = Collections.synchronizedSet(new LinkedHashSet<>());
	Set<MT4.Plan2> s_concern_plans2 = Collections.synchronizedSet(new LinkedHashSet<>());
	Set<MT4.Plan3> s_concern_plans3 = Collections.synchronizedSet(new LinkedHashSet<>());
	Set<SDGs.SDG> s_concern_SDGs = Collections.synchronizedSet(new LinkedHashSet<>());
	MT4Content(
		MT4Plan plan,
		String captionText,
		DocXSDTExtractor docExtractor,
		DocXSDTExtractor.XContent xcaptionValue,
		DocXSDTExtractor.XContent xcontentValue
	) {
		mt4plan = plan;
		caption = captionText;
		extractor = docExtractor;
		xcaption = xcaptionValue;
		xcontent = xcontentValue;
	}
	/**
	 * Null is ignored, and a repeated reference is stored once because both sides are sets.
	 */
	void refer(MT4Content con) {
		if(con == null){
			return;
		}
		s_reference_to.add(con);
		con.s_reference_from.add(this);
	}
	/**
	 * The index is shown as a "[n]" caption suffix only when it is above zero.
	 */
	void setIndex(int idx) {
		index = idx;
	}
	CharSequence getContentAsText(){
		if(xcontent != null){
			return xcontent.getTextContent();
		}
		return "";
	}
	CharSequence getCaptionAsText(){
		// When xcaption exists its text wins even if empty; the caption string is used only when
		// xcaption is null.
		if(xcaption != null){
			return xcaption.getTextContent();
		}if(TextUtility.textIsValid(caption)){
			return caption;
		}
		return "";
	}
	/**
	 * Groups keep insertion order; addChild with a null content still creates an empty group,
	 * which makes dumpTree treat this node as a non-leaf.
	 */
	Map<String,List<MT4Content>> m_nn2children = new LinkedHashMap<>();
	void addChild(String nn,MT4Content con) {
		List<MT4Content> list = m_nn2children.get(nn);
		if(list == null){
			m_nn2children.put(nn,(list = new ArrayList<>()));
		}
		if(con != null){
			con.parent = this;
			list.add(con);
		}
	}
	List<MT4Content> children(String nn) {
		List<MT4Content> list = m_nn2children.get(nn);
		// A missing group yields a fresh detached list, so adding to it changes nothing; an
		// existing group's own list is returned, so edits reach the tree.
		if(list == null){
			list = new ArrayList<>();
		}
		return list;
	}
	//------------------------------------------------------------------------
	// 対応する括弧までのテキストを抽出する（見つからない場合は null）
	private static String getParenthesisBlock(String text,int open,int close) {
		// Depth is checked after every code point, so a block must start with the open character:
		// "【ab】c" gives depths 1,1,1,0 and returns "【ab】", "【ab" returns null, and text not
		// starting with open returns just its first code point.
		int[] codes = text.codePoints().toArray();
		int cnt = 0, idx = 0;
		while(idx < codes.length){
			int ch = codes[idx++];
			if(ch == open){
				++cnt;
			} else if(ch == close) {
				--cnt;
			}
			if(cnt == 0){
				break;
			}
		}
		if(cnt != 0){
			// 対応括弧なし
			return null;
		} else {
			// 対応括弧あり
			return new String(codes,0,idx);
		}
	}
	// 参照文中から参照IDを抽出し，リストを返す
	List<String> extractReferenceIds(String source,String prefix,int open,int close,IntUnaryOperator charMapper) {
		List<String> l_ids = new ArrayList<>();
		// 文字列全体を半角に揃える
		String text = TextUtility.textConversion(source,false);
		// 参照の始まりの文字列からループ（無ければ終了）
		while(true) {
			// 参照の始まりの文字列を抜き出す
			int idx = text.indexOf(prefix);
			// The loop ends when no prefix remains in the rest of the text.
			if(idx < 0) {
				break;
			} else {
				// 始まりの文字列より後を取り出す
				text = text.substring(idx);
			}
			// 【参照:xxxxxxxx】の xxxxxxxx 部分抽出
			String matched_text = getParenthesisBlock(text,open,close);
			// A matched block is cut off so the next search starts after it; otherwise only the
			// prefix is skipped, which keeps the loop advancing.
			if(TextUtility.textIsValid(matched_text)) {
				text = text.substring(matched_text.length());
			} else {
				// 括弧が対応しない参照: ここでは無視する
				// 始まりの文字列を読み飛ばす
				text = text.substring(prefix.length());
				continue;
			}
			// xxxxxxxx をリストに追加
			int codes[];
			// The prefix characters are dropped and each remaining code point goes through
			// charMapper before the text is joined to one line and split on spaces.
			codes = matched_text.substring(prefix.length()).codePoints().map(charMapper).toArray();
			String[] ids = TextUtility.textToOneLine(new String(codes,0,codes.length)).split(" ");
			if(ids != null){
				l_ids.addAll(Arrays.asList(ids));
			}
		}
		// 完了
		return l_ids;
	}
	// 参照文中から参照IDを抽出し返す
	String extractReferenceId(String source,String prefix,String postfix,IntUnaryOperator charMapper) {
		// リスト
		List<String> l_ids = new ArrayList<>();
		// 文字列全体を半角に揃える
		String text = TextUtility.textConversion(source,false);
		// 参照の始まりの文字列を抜き出す
		int idx = text.indexOf(prefix);
		// Only the first prefix is used; the text up to the next postfix is mapped and returned,
		// or null if either marker is missing.
		if(idx >= 0){
			text = text.substring(idx + prefix.length());
			// 参照の終わりの文字列を抜き出す
			idx= text.indexOf(postfix);
			if(idx >= 0){
				text = text.substring(0,idx);
				int codes[];
				codes = text.codePoints().map(charMapper).toArray();
				return TextUtility.textToOneLine(new String(codes,0,codes.length));				
			}
		}
		return null;
	}
	EdbDoc.Container getContent(DocXSDTExtractor.Convert to,DocXSDTExtractor.ConvertOption ... opts){
		if(xcontent == null){
			return null;
		}
		return xcontent.getEdbDocContent(to,opts);
	}
	/**
	 * Unlike getContent, this returns an empty cell rather than null when there is no content.
	 */
	EdbDoc.Container getContentAsCell(DocXSDTExtractor.Convert to,DocXSDTExtractor.ConvertOption ... opts){
		if(xcontent == null){
			return EdbDoc.createCell();
		}
		EdbDoc.Container con = xcontent.getEdbDocContent(to,opts);
		// XCell content is already a cell, so only other kinds are wrapped.
		if(xcontent instanceof DocXSDTExtractor.XCell){
			// セルをセルにコピーすると冗長となるため！
		} else {
			con = EdbDoc.createCell(con); 
		}
		return con;
	}
	EdbDoc.Container getResultContentCell(
		DocXSDTExtractor.Convert to,
		Set<String> s_ignores,
		String prefix,
		String pathToTop,
		boolean printWarning
	){
		// Only the foreground and background colours of the converted content are copied; the
		// children are then re-added one by one so that evidence lines can be replaced by links.
		EdbDoc.Container cell = EdbDoc.createCell();
		EdbDoc.Container xcell = xcontent.getEdbDocContent(to);
		for(EdbDoc.AttributeSpi attrSpi:xcell.getAttributes()){
			if(attrSpi instanceof EdbDoc.Attribute){
				EdbDoc.Attribute attr = (EdbDoc.Attribute)attrSpi;
				switch(attr.getType()){
				case ForegroundColor:
					cell.fgc(attr.getValue());
					break;
				case BackgroundColor:
					cell.bgc(attr.getValue());
					break;
				default:
					continue;
				}
			}
		}
		List<DocXSDTExtractor.XContent> xcons = new ArrayList<>();
		if(xcontent instanceof DocXSDTExtractor.XCell){
			for(DocXSDTExtractor.XContent xcon:xcontent){
				xcons.add(xcon);
			}
		} else {
			xcons.add(xcontent);
		}
		for(DocXSDTExtractor.XContent xcon:xcons){
			String text = xcon.getTextContent().toString();
			// Ignored texts are matched against the raw text, before wide characters are trimmed.
			if(s_ignores.contains(text)){
				continue;
			}
			text = Common.trimWideChars(text);
			if(!TextUtility.textIsValid(text)){
				continue;
			}
			// A line starting with prefix names an evidence file looked up in the plan's evidence
			// folder. If found, the line becomes the prefix plus a link to pathToTop + plan dir +
			// "/" + folder name + "/" + file. If missing, a warning is optionally recorded and the
			// line is kept as is.
			if(text.startsWith(prefix)){
				String name = text.substring(prefix.length());
				if(TextUtility.textIsValid(name)){
					String fn = mt4plan.evidenceFolder.lookupFile(null,name);
					if(TextUtility.textIsValid(fn)){
						// フォルダ内に見つかった！
						Common.processLogWriter.println(
							"[" + prefix + "\"" + name + " -> " + fn + "\"]"
						);	
						// ファイルへのリンクを埋め込む
						cell.add(EdbDoc.createParagraph(HTML.Style.TextIndent_1em).add(
							new EdbDoc.Text(prefix),
							MT4Page.createLinkToFile(name,
								new MT4File(pathToTop + mt4plan.getDir() + "/" + mt4plan.evidenceFolder.name + "/" + fn),
								HTML.Attr.Target_blank
							)
						));
						// Skips adding the original line, so the link takes its place.
						continue;
					} else {
						if(printWarning){
							mt4plan.l_report_warnings.add(
								"「" + prefix + name + "」に対応する資料ファイル（「" + name + ".pdf」）が見つかりません．");
						}
					}
				}
			}else if(text.indexOf(prefix) > 0){
				if(printWarning){
					mt4plan.l_report_warnings.add(
						"行頭でない場所に「" + prefix + "」が書かれています．（" + text + "）");
				}
			}
			cell.add(xcon.getEdbDocContent(to,DocXSDTExtractor.Opt_OpenLink_NewWindow));
		}
		return cell;
	}
	static DocXSDTExtractor.XContent getFirstChild(DocXSDTExtractor.XContent xcontent){
		// Returns the first element iterated, or null when there are none.
		for(DocXSDTExtractor.XContent xcon:xcontent){
			return xcon;
		}
		return null;
	}
	EdbDoc.Container getContentTitle(DocXSDTExtractor.Convert to){
		if(xcontent == null){
			return null;
		}
		DocXSDTExtractor.XContent xcon = getFirstChild(xcontent);
		if(xcon == null){
			return null;
		}
		return xcon.getEdbDocContent(to
			,DocXSDTExtractor.Opt_Extract_FirstParagraph
			,DocXSDTExtractor.Opt_Omit_TextWeight
			,DocXSDTExtractor.Opt_Omit_FGCBlack
		);
	}
	EdbDoc.Content createQuickViewTable() {
		// xcontent is used without a null check, so this must only be called on nodes that have
		// content.
		EdbDoc.Container con = xcontent.getEdbDocContent(DocXSDTExtractor.Convert.ToHTML,DocXSDTExtractor.Opt_Eliminate_EmptyParagraph);
		if(xcontent instanceof DocXSDTExtractor.XCell){
			
		} else {
			con = EdbDoc.createCell(con);
		}
		CharSequence cap = caption;
		if(xcaption != null) {
			cap = xcaption.getTextContent();
		}
		// Caption choice: xcaption text if valid, else the caption string, else empty.
		if(cap == null || !TextUtility.textIsValid(cap)){
			cap = caption;
		}
		if(cap == null || !TextUtility.textIsValid(cap)){
			cap = "";
		}
		return Common.createQuickViewTable(
			TextUtility.textToOneWord(cap),
			con
		);
	}	
	EdbDoc.Content createQuickViewContent() {
		EdbDoc.Container con = xcontent.getEdbDocContent(DocXSDTExtractor.Convert.ToHTML,DocXSDTExtractor.Opt_Eliminate_EmptyParagraph);
		if(xcontent instanceof DocXSDTExtractor.XCell){
			
		} else {
			con = EdbDoc.createCell(con);
		}
		CharSequence cap = caption;
		if(xcaption != null) {
			cap = xcaption.getTextContent();
		}
		if(cap == null || !TextUtility.textIsValid(cap)){
			cap = caption;
		}
		if(cap == null || !TextUtility.textIsValid(cap)){
			cap = "";
		}
		// For example, caption "X" with index 2 becomes evaluation name + "：" + plan title +
		// "／X[2]".
		cap = mt4plan.parent_mt4e.evaluationName + "：" + mt4plan.getTitle() + "／" + cap;
		if(index > 0) {
			cap += "[" + index + "]";
		}
		return Common.createQuickViewTable(
			TextUtility.textToOneWord(cap),
			con
		);
	}	
	void dumpTree(String prefix,PrintWriter wr){
		// Only leaves print a line, and the path shows group names rather than captions: a root
		// with group "a" holding leaf "c" prints prefix + "→(a)→[c]". A node whose groups are all
		// empty prints nothing.
		if(m_nn2children.isEmpty()){
			wr.println(prefix + "→[" + TextUtility.textToOneWord(caption) + "]");
		} else {
			for(Map.Entry<String,List<MT4Content>> entry:m_nn2children.entrySet()){
				for(MT4Content con :entry.getValue()){
					con.dumpTree(
						prefix + "→("
							+ TextUtility.textToOneWord(entry.getKey()) + ")",wr
					);
				}
			}
		}
	}
	EdbDoc.Container createReferenceCell(MT4Page page) {
		EdbDoc.Container cell = EdbDoc.createCell();
		// 参照ありの場所からの自分への参照
		for(MT4Content con:s_reference_from){
			// A NewLine goes before every entry except the first, so entries appear one per line
			// with no leading blank.
			if(cell.hasContent()){
				cell.add(EdbDoc.Text.NewLine);
			}
			MT4Plan plan = con.getPlan();
			String cap = con.caption;
			// The caption suffix, including any [index], is shown only when the caption is valid.
			if(TextUtility.textIsValid(cap)){
				cap = "／" + cap;
				if(con.index > 0) {
					cap += "[" + con.index + "]";
				}
			} else {
				cap = "";
			}
			// Incoming references get "⇐" and outgoing ones get "⇒"; below, Plan1 entries get "⇒"
			// and Plan2 entries get "⇐".
			cell.add(
				new EdbDoc.Text("⇐ "),
				HTMLPage.attachPopup(
					new EdbDoc.Container().add(
						new EdbDoc.Text(plan.parent_mt4e.evaluationName + "："),
						plan.createLinkContent(page,HTML.Attr.Target_blank),
						new EdbDoc.Text(cap)
					),
					con.createQuickViewContent().add(
						EdbDoc.TextSize.p110
					)
				)
			);
		}
		// 自分からの別の場所への参照
		for(MT4Content con:s_reference_to){
			if(cell.hasContent()){
				cell.add(EdbDoc.Text.NewLine);
			}
			MT4Plan plan = con.getPlan();
			String cap = con.caption;
			if(TextUtility.textIsValid(cap)){
				cap = "／" + cap;
				if(con.index > 0) {
					cap += "[" + con.index + "]";
				}
			} else {
				cap = "";
			}
			cell.add(
				new EdbDoc.Text("⇒ "),
				HTMLPage.attachPopup(
					new EdbDoc.Container().add(
						new EdbDoc.Text(plan.parent_mt4e.evaluationName + "："),
						plan.createLinkContent(page,HTML.Attr.Target_blank),
						new EdbDoc.Text(cap)
					),
					con.createQuickViewContent().add(
						EdbDoc.TextSize.p110
					)
				)
			);
		}
		// 関連する計画（Plan1）
		for(MT4Plan plan:s_concern_plans1){
			if(cell.hasContent()){
				cell.add(EdbDoc.Text.NewLine);
			}
			// The popup receives null when the plan has no quick view.
			EdbDoc.Content qv = plan.createQuickViewContent();	// null for a plan without its report
			cell.add(
				new EdbDoc.Text("⇒ "),
				HTMLPage.attachPopup(
					new EdbDoc.Container().add(
						new EdbDoc.Text(plan.parent_mt4e.evaluationName + "："),
						plan.createLinkContent(page,HTML.Attr.Target_blank)
					),
					qv == null ? null : qv.add(
						EdbDoc.TextSize.p110
					)
				)
			);
		}
		// 関連する計画（Plan2）
		for(MT4Plan plan:s_concern_plans2){
			if(cell.hasContent()){
				cell.add(EdbDoc.Text.NewLine);
			}
			EdbDoc.Content qv = plan.createQuickViewContent();	// null for a plan without its report
			cell.add(
				new EdbDoc.Text("⇐ "),
				HTMLPage.attachPopup(
					new EdbDoc.Container().add(
						new EdbDoc.Text(plan.parent_mt4e.evaluationName + "："),
						plan.createLinkContent(page,HTML.Attr.Target_blank)
					),
					qv == null ? null : qv.add(
						EdbDoc.TextSize.p110
					)
				)
			);
		}
		// 関連するSDGsの目標
		EdbDoc.Container sdgs_container = new EdbDoc.Container();
		for(SDGs.SDG sdg:s_concern_SDGs){
			sdgs_container.add(
				EdbDoc.Text.Space,
				HTMLPage.attachPopup(
					sdg.createLinkContentIcon(page,"48pt",HTML.Attr.Target_blank),
					sdg.createQuickViewContent().add(
						EdbDoc.TextSize.p110
					)
				)
			);
		}
		// The SDG line, with all icons on one line, is added only if there is at least one icon.
		if(sdgs_container.hasContent()){
			if(cell.hasContent()){
				cell.add(EdbDoc.Text.NewLine);
			}
			cell.add(new EdbDoc.Text("⇒"),sdgs_container);
		}
		// The smaller text size applies to the whole cell.
		return cell.add(EdbDoc.TextSize.p95);
	}
}
