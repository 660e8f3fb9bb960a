/*
 * Writes one XHTML page through an EdbDoc bound to a temporary file, then moves that file over the
 * target on close. The target is therefore replaced only by a finished page. The markup is
 * balanced only when begin, header, content printed through print, footer and end run in that
 * order before close. begin opens the body and the container division, and end closes them. The
 * static factories build reusable pieces: script blocks, buttons, the hover-popup style and its
 * wrapper, and the search form for the navigation list.
 */
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;

class HTMLPage implements Closeable {
	final static String NameOfSystem = "73式";

	final static String T73_JS_NAME = "/js/type73.js";
	final static String T73_CSS_NAME = "/css/type73.css";

	/**
	 * Seconds between automatic reloads, written into a refresh meta tag by begin. Zero or a
	 * negative value leaves the tag out.
	 */
	static int WebPageRefreshCycle = 0; // 0 is off

	/**
	 * Anchor name that begin wraps around the shared script at the top of the body, so links to it
	 * jump to the page start.
	 */
	static final String TOPANC = "page.top";


	EdbDoc doc;
	File targetFile;
	File tempFile;
	PrintStream printStream;

	HTMLPage(File file) throws IOException {
		targetFile = file;
		// Output goes to a sibling file with .tmp appended, e.g. index.html.tmp, so the target
		// never holds a half-written page.
		tempFile = new File(targetFile+".tmp");
		printStream = new PrintStream(new FileOutputStream(tempFile));

		EDB edb = new EDB();
		doc = EdbDoc.getInstance(edb, "HTML", printStream);
	}

	@Override
	public void close() throws IOException {
		// The stream is closed first so all buffered bytes reach the temporary file before it
		// replaces the target.
		printStream.close();
		// A page that cannot take the place of the target fails the close, so its writer sees it.
		Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public void print(EdbDoc.Content... cons) {
		for(EdbDoc.Content con : cons) {
			doc.print(con);
		}
	}

	static final String cn_onlyUpdateServer = "type73inside";
	static final String cn_onlyBrowseServer = "type73outside";

	/**
	 * Builds a script tag that loads src, with blank text as its body instead of no content; begin
	 * uses it for the shared script.
	 */
	public static EdbDoc.Content createJavaScript_source(String src) {
		return new HTML.Tag(
			"script",
			HTML.Attr.v_language("JavaScript"),
			HTML.Attr.v_type("text/javascript"),
			HTML.Attr.v_src(src))
				.add(EdbDoc.Text.Blank);
	}

	/**
	 * Each given line is tab-indented and newline-terminated. The lines sit between <!-- and //
	 * -->, which JavaScript treats as comment lines, so the markers never reach the code.
	 */
	public static EdbDoc.Content createJavaScript(String... ss) {
		HTML.Tag script = new HTML.Tag(
			"script",
			HTML.Attr.v_language("JavaScript"),
			HTML.Attr.v_type("text/javascript"))
				.add(new HTML.RawText("<!--\n"));
		for(String s : ss) {
			script.add(HTML.RawText.Tab, new HTML.RawText(s), HTML.RawText.NewLine);
		}
		return script.add(new HTML.RawText("// -->"));
	}

	/**
	 * The XML declaration, doctype and html start tag are written as raw text, followed by the
	 * head, the helper scripts, the body and the container division. end writes the matching
	 * closing tags.
	 */
	public void begin(String title, String bgc) {
		doc.puts("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
		doc.puts("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
		doc.puts("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"ja\" lang=\"ja\">\n");
		// The refresh tag appears only when WebPageRefreshCycle is positive. The other meta tags
		// disable caching, give an expiry in the past, and set a compatibility mode.
		HTML.Tag head = new HTML.Tag("head")
		.add(
			new HTML.Tag(
				"meta",
				new HTML.Attr("http-equiv", "Content-Type"),
				new HTML.Attr("content", "text/html; charset=utf-8")
			),
			WebPageRefreshCycle>0 ?
				new HTML.Tag(
					"meta",
					new HTML.Attr("http-equiv", "refresh"),
					new HTML.Attr("content", ""+WebPageRefreshCycle)
				) : null,
			new HTML.Tag("meta", new HTML.Attr("http-equiv", "Pragma"), new HTML.Attr("content", "no-cache")),
			new HTML.Tag("meta", new HTML.Attr("http-equiv", "expires"), new HTML.Attr("content", "Tue, 01, Jan 2013 00:00:00 GMT")),
			new HTML.Tag("meta", new HTML.Attr("http-equiv", "date"), new HTML.Attr("content", "Tue, 01, Jan 2013 00:00:00 GMT")),
			new HTML.Tag("meta", new HTML.Attr("http-equiv", "Cache-Control"), new HTML.Attr("content", "no-cache")),
			new HTML.Tag("meta", new HTML.Attr("http-equiv", "X-UA-Compatible"), new HTML.Attr("content", "IE=10")),
			new EdbDoc.Text(title).enclosedBy("title"),
			new HTML.Tag(
				"link",
				new HTML.Attr("rel", "stylesheet"),
				HTML.Attr.v_type("text/css"),
				HTML.Attr.v_href(T73_CSS_NAME),
				HTML.Attr.v_title("type73")
			)
		);
		head.print(doc);
		doc.print(createPopUpQVStyle());
		// adjustPage runs from the body onload handler. Inside a frame, it hides the header,
		// footer and optional navi elements and stretches the container to full width. It relies
		// on the ids that header, footer and begin write.
		doc.print(createJavaScript(
			"function adjustPage() {", // to make borderless, smaller and widen
			"	if(self!=window.top) {",
			"		document.getElementById('header').style.display = 'none';",
			"		document.getElementById('footer').style.display = 'none';",
			"		document.getElementById('container').style.margin = '0px';",
			"		document.getElementById('container').style.border = 'none';",
			"		document.getElementById('container').style.margin = '0px';",
			"		document.getElementById('container').style.width = '100%';",
			"		if(document.getElementById('navi')) document.getElementById('navi').style.display = 'none';",
			"	}",
			"}"
		));
		// copyToClipboard copies the rendered text of the element with the given id through the
		// asynchronous Clipboard API. It does nothing when no such element exists.
		doc.print(createJavaScript(
			"function copyToClipboard(id) {",
			"	var target = document.getElementById(id);",
			"	if(target) {",
			"		navigator.clipboard.writeText(target.innerText);",
			"	}",			
			"	return true;",
			"}"
		));
		doc.print(createJavaScript(
			"function openFolderTreeWindow() {",
			"	var p = window.location.pathname;",
			"	var idx = p.lastIndexOf('/');",
			"	if(idx>0) p = p.substring(0, idx);",
			"	var u = '/cgi-bin/tree-view?FOLDER='+p;",
			"	window.open(u, '_blank');",
			"	return true;",
			"}"
		));
		// A given colour goes into an inline style. Otherwise the body falls back to a white
		// bgcolor attribute.
		if(TextUtility.textIsValid(bgc)) {
			doc.puts("<body text=\"black\" style=\"background-color:"+bgc+";\" onload=\"adjustPage();\">\n");
		} else {
			doc.puts("<body text=\"black\" bgcolor=\"white\" onload=\"adjustPage();\">\n");
		}
		createJavaScript_source(T73_JS_NAME).enclosedBy("a", HTML.Attr.v_name(TOPANC)).print(doc);
		// put_openrelfolder_button writes a button whose click calls openWebFolder with the page's
		// directory URL plus dir. For example, a page at .../x/p.html and dir d give .../x/d.
		doc.print(createJavaScript(
			"function put_openrelfolder_button(dir) {",
			"loc = \"\"+self.window.location;",
			"idx = loc.lastIndexOf('/');",
			"if(idx>=0) loc = loc.substring(0, idx);",
			"doc.write('<input type=\"button\" value=\"Webフォルダで開く\" onclick=\"openWebFolder(this,');",
			"doc.write(\"'\"+loc+\"/\"+dir+\"','');\");",
			"doc.write('\" class=\"httpFolder\" />');",
			"}"));
		// Opened here and closed by end. adjustPage removes its margin and border when the page is
		// framed.
		doc.puts("<div id=\"container\" style=\"margin-top:30px;\">\n");
	}

	/**
	 * Builds a borderless, full-width table with the system icon, linked to the site root, beside
	 * the titles. title1 appears above the heading only when valid, and a right-aligned charger
	 * row is added when charger is given. The table sits in the header division that adjustPage
	 * hides in frames.
	 */
	public void header(String iconPath, String title1, String title2, EdbDoc.Content charger) {
		EdbDoc.Container table = EdbDoc.createTable(HTML.Style.Border_none, HTML.Style.Width_p100);
		table.add(EdbDoc.createTableRow(new HTML.Attr("valign", "top")).add(
			EdbDoc.createCell(charger!=null?3:2, 1, HTML.Style.v_width("1px")).add(
			EdbDoc.createImage(iconPath, HTML.Attr.v_alt(NameOfSystem), HTML.Attr.v_width("64"))
				.linkTo("/", new HTML.Style("border-style", "none"))
		), EdbDoc.createCell(HTML.Attr.v_class("titlebar")).add(
			TextUtility.textIsValid(title1) ? EdbDoc.createBlock(title1, new HTML.Style("padding-left", "5px"), EdbDoc.TextWeight.Bold) : null,
			TextUtility.textIsValid(title1) ? EdbDoc.Text.NewLine : null,
			EdbDoc.createHeading(1, title2, new HTML.Style("padding-left", "10px"), new HTML.Style("padding-top", "0px")))));

		if(charger != null) {
			table.add(EdbDoc.createTableRow().add(
				EdbDoc.createCell(EdbDoc.TextAlign.Right, HTML.Style.Border_none).add(
					EdbDoc.createBlock(charger, new HTML.Style("padding-right","50px"), EdbDoc.TextWeight.Bold, EdbDoc.TextSize.p120)
			)));
		}
		table.enclosedBy(EdbDoc.CT.Division, HTML.Attr.v_id("header")).print(doc);

	}

	/**
	 * The optional timestamp is the local time when the page is written, not when it is viewed.
	 * The line always ends with a full stop and sits in the footer division.
	 */
	public void footer(boolean showTimestamp) {
		EdbDoc.Container con = new EdbDoc.Container(new EdbDoc.Text("サンプル組織 運営室"));
		if(showTimestamp) con.addText(" --- "+ChronoUtility.toDateTimeText(ChronoUtility.nowAsLocalDateTime()));
		con.addText(".");
		con.enclosedBy(EdbDoc.CT.Paragraph, HTML.Attr.v_class("colophon")).enclosedBy(EdbDoc.CT.Division, HTML.Attr.v_id("footer")).print(doc);
	}

	public void end() {
		doc.puts("</div>\n");
		doc.puts("</body>\n");
		doc.puts("</html>\n");
	}

	/**
	 * The click calls type73_blockonoff with the block id and dp. on picks whether the label
	 * starts as 非表示 (hide) or 表示 (show).
	 */
	public static EdbDoc.Content createExpanderButton(String id, String dp, boolean on) {
		return new HTML.Tag(
			"input",
			HTML.Attr.v_onclick("type73_blockonoff(this, '"+id+"', '"+dp+"');"),
			HTML.Attr.v_type("button"), 
			HTML.Attr.v_value(on ? "非表示" : "表示"),
			EdbDoc.TextSize.p80);
	}

	/**
	 * reload(true) reloads the page; the argument asks some browsers to bypass their cache and is
	 * ignored by others.
	 */
	public static EdbDoc.Content createReloadButton() {
		return HTML.createInput_button(
			new EdbDoc.Text("更新⟳"), HTML.Attr.v_onclick("window.location.reload(true);"));
	}

	static String cn_PopUpQV = "popupqv"; // QV=Quick View

	/**
	 * A div inside a popupqv span stays hidden until the span is hovered. It then appears as an
	 * absolutely placed white box, 384px wide, with a drop shadow; the prefixed box-shadow lines
	 * cover older engines.
	 */
	public static EdbDoc.Content createPopUpQVStyle() {
		return HTML.createStyleSheet(
			"span."+cn_PopUpQV+" div {",
			"	position: relative;",
			"}",
			"span."+cn_PopUpQV+" div {",
			"	display: none;",
			"}",
			"span."+cn_PopUpQV+":hover div {",
			"	display: block;",
			"	position: absolute;",
			"	margin-top: 2em;",
			"	margin-left: -4em;",
			"	font-size: 90%;",
			"	color: black;",
			"	background-color: white;",
			"	background-color: rgba(255, 255, 255, 1.0);",
			"	padding: 4px;",
			"	border: none;",
			"	width: 384px;",
			"	z-index: 100;",
			"",
			"	-webkit-box-shadow:5px 5px 20px black;",
			"	-moz-box-shadow:5px 5px 20px black;",
			"	-o-box-shadow:5px 5px 20px black;",
			"	-ms-box-shadow:5px 5px 20px black;",
			"	box-shadow:5px 5px 20px black;",
			"}");
	}

	/**
	 * Without quick-view content, con1 comes back unchanged. Otherwise con1 and the quick view, in
	 * a division of normal weight, share a popupqv block, which the style printed by begin turns
	 * into a hover popup.
	 */
	public static EdbDoc.Content attachPopup(EdbDoc.Content con1, EdbDoc.Content con_qv) {
		if(con_qv == null) return con1;
		return EdbDoc.createBlock(con1, HTML.Attr.v_class(cn_PopUpQV)).add(EdbDoc.RawText.NewLine, con_qv.enclosedBy(EdbDoc.CT.Division, EdbDoc.TextWeight.Normal));
	}

	/**
	 * Builds a navigation list item holding a compact form that posts WORD to the search CGI. The
	 * field widens from 4 to 20 characters while focused, and a non-null dir adds its path as a
	 * hidden FOLDER field.
	 */
	public static EdbDoc.Content createNaviLinkToSearch(MT4File dir) {
		HTML.Tag form = new HTML.Tag("form",
		new HTML.Attr("method", "POST"),
		new HTML.Attr("action", "/cgi-bin/search"),
		new HTML.Attr("enctype", "application/x-www-form-urlencoded"),
		HTML.Style.Display_inline);
		form.addText("検索:");
		form.add(new HTML.Tag("input", HTML.Attr.v_type("text"), HTML.Attr.v_name("WORD"), HTML.Attr.v_value(""),
			HTML.Attr.v_size(4), new HTML.Attr("onfocus", "this.setAttribute('size', 20);"), new HTML.Attr("onblur", "this.setAttribute('size', 4);")));
		if(dir != null) {
			form.add(HTML.createInput_hidden("FOLDER", new EdbDoc.Text(dir.getPath())));
		}
		form.add(HTML.createInput_submit(new EdbDoc.Text("Go"), HTML.Attr.v_class("button1")));
		return new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_title("検索"), new HTML.Style("padding-top", "4px"), EdbDoc.Attribute.NoWrap)
			.add(form.enclosedBy("a").fgc("black"));
	}

}
