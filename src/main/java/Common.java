/*
 * Shared helpers for building the web pages and collecting files: string joining, trimming and
 * line splitting, a quick-view table frame, a recursive directory listing filtered by extension, a
 * message list container, and a collection folder that copies files in and then deletes the ones
 * nobody touched. CollectionFolder depends on getFileList for its starting inventory.
 * storeFileList has to run before any collectFile or collected call, and removeUnreferencedFiles
 * after the last of them. removeUnreferencedFiles deletes each listed file whose relative name was
 * never recorded.
 */
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.DocXSDTExtractor;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;

public class Common {
	
	static boolean forceRemake = false;
	static PrintWriter processLogWriter; // will be set

	static final String Text_LeftArrow = "⇐";
	static final String Text_RightArrow = "⇒";

	static final HTML.Style cell_border = new HTML.Style("border", "1px solid #c0c0c0");
	static final HTML.Style cell_description_border = new HTML.Style("border", "1px dashed #ff8c00");

	static final String WarningMark = "⚠"; // 'WARNING SIGN' (U+26A0)
	static final String WarningFGC = "red";

	/**
	 * 連結子を挟んで文字列を連結します。
	 * 
	 * @param delim 連結子
	 * @param strs 連結対象の文字列群
	 * @return 連結された文字列
	 */
	static String concatenate(String delim, String... strs) {
		StringBuilder sb = new StringBuilder();
		for(String str : strs) {
			// The delimiter goes in only once the builder already holds valid text, so ("/", "a",
			// "b") gives "a/b" with no leading delimiter. After that, an empty element still adds
			// one, so ("/", "a", "", "b") gives "a//b".
			sb.append(TextUtility.textIsValid(sb) ? delim : "").append(str);
		}
		return sb.toString();
	}

	static String trimWideChars(CharSequence cs) {
		if(!TextUtility.textIsValid(cs)) return "";
		// \h matches horizontal whitespace, which includes the full-width ideographic space as
		// well as tab and ASCII space. Only line breaks, which \h excludes, survive at either end.
		return cs.toString().replaceAll("^\\h*", "").replaceAll("\\h*$", "");
	}

	/**
	 * テキストを改行で区切って文字列リストにします。
	 * 
	 * @param src テキスト
	 * @return 文字列リスト
	 */
	static List<String> splitLines(CharSequence src) {
		List<String> l_texts = new ArrayList<String>();
		if(TextUtility.textIsValid(src)) {
			// String.split drops trailing empty strings, so "a\n\nb\n" yields [a, , b]. A \r
			// before each \n stays at the end of its line.
			String[] texts = src.toString().split("\n");
			if(texts != null) {
				l_texts.addAll(Arrays.asList(texts));
			}
		}
		return l_texts;
	}

	/**
	 * Web画面で使う、クイックビュー用の表枠を作ります。
	 * 
	 * @param title 枠のタイトル
	 * @param cell 枠の中身
	 * @return 表枠(EdbDoc)
	 */
	static EdbDoc.Content createQuickViewTable(String title, EdbDoc.Container cell) {
		EdbDoc.Container head = EdbDoc.createTableHead().add(EdbDoc.createTableRow()
		.add(EdbDoc.createCell(title, EdbDoc.TextAlign.Left, cell_border, EdbDoc.TextSize.p95)));
		
		// The caller's container becomes the body cell itself and has the border, 4pt padding and
		// top alignment added to it.
		EdbDoc.Container body = EdbDoc.createTableBody().add(EdbDoc.createTableRow()
		.add(cell != null ?
		cell.add(cell_border, new HTML.Style("padding", "4pt"), EdbDoc.TextAlign.Top) : null));

		return EdbDoc.createTable(HTML.Attr.Width_p100).bgc("white").add(head, body);
	}

	/**
	 * ディレクトリのファイル一覧を取得します。
	 * 
	 * @param baseDir 基準ディレクトリ
	 * @param dir ファイル一覧を取得するディレクトリ(基準ディレクトリ相対)
	 * @param s_expectedExtensions 取得対象の拡張子の集合
	 * @param recursive 再帰
	 * @return ファイル一覧(基準ディレクトリ相対)
	 */
	static List<String> getFileList(MT4File baseDir, String dir, Set<String> s_expectedExtensions, boolean recursive) {
		// A blank dir starts the listing at baseDir itself. Every returned path stays relative to
		// baseDir, e.g. dir "a" and file "x.docx" give "a/x.docx".
		MT4File cdir = TextUtility.textIsValid(dir) ? new MT4File(baseDir, dir) : baseDir;
		String[] files = cdir.sortedList();
		if(files == null || files.length <= 0) {
			return new ArrayList<String>();
		}
		ArrayList<String> list = new ArrayList<String>();

		for(String fn : files) {
			if(fn.startsWith(".")) continue;

			if(fn.startsWith("@")) continue; // @folder...

			if(fn.startsWith("~$")) continue; // ~$...

			MT4File mt4File = new MT4File(fn);
			String ext = mt4File.getExtension();
			// A null extension set accepts every name. The filter runs on the plain name before
			// the isFile test, so directories are screened here too, but only files are added.
			if(s_expectedExtensions != null && !s_expectedExtensions.contains(ext)) continue;

			if((new MT4File(cdir, fn)).isFile()) {
				list.add(TextUtility.textIsValid(dir) ? dir+"/"+fn : fn);
			}
		}

		// Subdirectories are walked in a second pass without the extension or ~$ checks. Their
		// files therefore come after all files of this level in the result.
		if(recursive) {
			for(String dn : files) {
				if(dn.startsWith(".")) continue;

				if(dn.startsWith("@")) continue; // @folder...

				if((new MT4File(cdir, dn)).isDirectory()) {
					list.addAll(getFileList(baseDir, TextUtility.textIsValid(dir) ? dir+"/"+dn : dn, s_expectedExtensions, recursive));
				}
			}
		}
		
		return list;
	}

	/**
	 * XHTML の段落内要素をフィルターします。
	 */
	static class ParagraphModifier {
		DocXSDTExtractor.Convert to;
		Set<String> s_ignores;
		String prefix;
		String pathToTop;
		boolean printWarning;

		ParagraphModifier() {
			// empty
		}

		ParagraphModifier(DocXSDTExtractor.Convert to, Set<String> s_ignores, String prefix, String pathToTop, boolean printWarning) {
			this.to = to;
			this.s_ignores = s_ignores;
			this.prefix = prefix;
			this.pathToTop = pathToTop;
			this.printWarning = printWarning;
		}

		/**
		 * XHTML の段落内要素をフィルターします。
		 * 
		 * @param xcon 処理対象の要素
		 * @param printWarning 変換不良を印字するか否か
		 * @return 変換後の要素
		 */
		public EdbDoc.Container apply1(DocXSDTExtractor.XContent xcon, boolean printWarning) {
			return null;
		}
	}

	@FunctionalInterface
	public interface ParagraphModifierInf {
		EdbDoc.Container modify(DocXSDTExtractor.XContent con, boolean printWarning);
	}

	EdbDoc.Container test_function(ParagraphModifierInf modifier, DocXSDTExtractor.XContent xcon, boolean printWarning) {
		return modifier.modify(xcon, printWarning);
	}

	void test_call() {
		ParagraphModifier pm = new ParagraphModifier();
		test_function(pm::apply1, null, false);
	}

	/**
	 * Web画面で使う、メッセージ用のコンテナです。
	 */
	static class MessageContainer extends EdbDoc.Container {
		MessageContainer() {
			super(EdbDoc.CT.Listing, EdbDoc.ListingType.Unordered);
		}

		/**
		 * Each addMessage call appends one list item to this unordered listing and returns this,
		 * so calls can be chained.
		 */
		MessageContainer addMessage(EdbDoc.Content... cons) {
			super.add(EdbDoc.createListItem().add(cons));
			return this;
		}

		MessageContainer addMessage(String msg) {
			super.add(EdbDoc.createListItem(msg));
			return this;
		}

		/**
		 * Places optional leading and trailing content around the listing inside one division of
		 * class contents.
		 */
		EdbDoc.Container createContent(EdbDoc.Content pre, EdbDoc.Content post) {
			return new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents).add(pre, this, post);
		}
	}

	static class CollectionFolder extends MT4File {
		/**
		 * Relative names found on disk by storeFileList, later compared with s_updateFiles.
		 */
		Set<String> s_existFiles;
		/**
		 * Names recorded during the run by collectFile and collected, guarded by the lock on this
		 * since HashSet has no locking of its own.
		 */
		Set<String> s_updateFiles;
		Set<String> s_requireExtensions;

		CollectionFolder(MT4File path, String name, Set<String> s_req) {
			super(path, name);
			s_existFiles = new HashSet<String>();
			s_updateFiles = new HashSet<String>();
			s_requireExtensions = s_req;
		}

		void storeFileList() {
			s_existFiles.addAll(Common.getFileList(this, null, s_requireExtensions, true));
		}

		MT4File collectFile(MT4File src, boolean force) {
			synchronized (this) {
				String name = src.getName();
				// The name is recorded before copying, so a file whose replication fails is still
				// kept from deletion. In that case the method returns null.
				s_updateFiles.add(name);
				MT4File dst = concatenate(name);
				return src.replicateTo(dst, force) ? dst : null;
			}
		}

		MT4File collectFile(String folderName, MT4File src, boolean force) {
			synchronized (this) {
				// The folder prefix makes the recorded name match the relative path storeFileList
				// lists for a file in that subfolder, e.g. "img/a.png".
				String name = folderName + "/" + src.getName();
				s_updateFiles.add(name);
				MT4File dst = concatenate(name);
				return src.replicateTo(dst, force) ? dst : null;
			}
		}

		void collected(MT4File src) {
			synchronized (this) {
				// Only the bare name is recorded, so it matches a listed entry only for a file
				// directly in this folder.
				s_updateFiles.add(src.getName());
			}
		}

		void removeUnreferencedFiles() {
			// The difference is taken on a copy, which leaves s_existFiles intact. What remains is
			// every listed file that no collect call named.
			Set<String> set = new HashSet<String>(s_existFiles);
			set.removeAll(s_updateFiles);
			for(String name : set) {
				MT4File file = concatenate(name);
				file.delete();
			}
		}

	}

}
