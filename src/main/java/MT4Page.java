/*
 * Base for the generated HTML pages of an evaluation site. Each subclass supplies its title and
 * its folder and page paths from the site top, and the base turns these into relative links and
 * builds shared page parts. Paths to other pages come either from the directory depth, as a run of
 * ../, or from walking MT4File ancestors in shrinkPath. The navigation bar, notification section
 * and buttons read static settings on MT4 and MT4File. Every element id comes from a per-page
 * counter, so ids stay distinct within one page.
 */
import java.util.concurrent.atomic.AtomicInteger;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.DocXSDTExtractor;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;

abstract class MT4Page {
	/**
	 * CSS classes marking items that belong to the update side and the browse side respectively,
	 * matching the /i and /o search links in the navigation.
	 */
	static HTML.Attr class_UPDATE = HTML.Attr.v_class("type73inside");
	static HTML.Attr class_BROWSE = HTML.Attr.v_class("type73outside");
	/**
	 * Folder links get a trailing slash and the folder icon; file and URL links follow the same
	 * icon, space and name layout.
	 */
	static EdbDoc.Container createLinkToFolder(String name, String targetFolder) {
		return (new EdbDoc.Container()).add(
			EdbDoc.createImage(new MT4File().getFolderIconPath(), HTML.Style.Display_inline, new HTML.Style("margin-top","0px"), new HTML.Style("margin-bottom","0px"), EdbDoc.TextAlign.Bottom),
			EdbDoc.Text.Space,
			new EdbDoc.Text(name)
		).linkTo(targetFolder+"/");
	}
	static EdbDoc.Container createLinkToFile(String name, MT4File file, EdbDoc.AttributeSpi...attrs) {
		return (new EdbDoc.Container()).add(
			EdbDoc.createImage(file.getFileIconPath(), HTML.Style.Display_inline, new HTML.Style("margin-top","0px"), new HTML.Style("margin-bottom","0px"), EdbDoc.TextAlign.Bottom),
			EdbDoc.Text.Space,
			new EdbDoc.Text(name)
		).linkTo(file.urlEncoded(), attrs);
	}
	static EdbDoc.Container createLinkToURL(String name, String url) {
		return (new EdbDoc.Container()).add(
			EdbDoc.createImage(new MT4File().getURLIconPath(), HTML.Style.Display_inline, new HTML.Style("margin-top","0px"), new HTML.Style("margin-bottom","0px"), EdbDoc.TextAlign.Bottom),
			EdbDoc.Text.Space,
			new EdbDoc.Text(name)
		).linkTo(url);
	}
	/**
	 * Counter behind getUniqueElementId, e.g. the first call with "div" gives "div-1"; ids are
	 * unique only within one page object.
	 */
	AtomicInteger html_uniqueId = new AtomicInteger(0);
	String getUniqueElementId(String prefix) {
		return prefix + "-" + html_uniqueId.incrementAndGet();
	}
	int page_dirDepth;
	abstract String getTitle();
	abstract String getFolderPathFromTop();
	abstract String getPagePathFromTop();
	String page_htmlName;
	MT4Page(int depth, String htmlName) {
		page_dirDepth = depth;
		page_htmlName = htmlName;
	}
	/**
	 * Depth 2 yields "../../"; depth 0 yields an empty string, so paths from the top are used as
	 * they are.
	 */
	String getPathToTop() {
		String path = "";
		for(int i=0; i<page_dirDepth; i++) path += "../";
		return path;
	}
	String getPathToFolder(MT4Page to) {
		return getPathToTop() + to.getFolderPathFromTop();
	}
	String getPathToPage(MT4Page to) {
		return getPathToTop() + to.getPagePathFromTop();
	}
	/**
	 * Climbs from the page's folder toward the root, adding one "../" per level, until it reaches
	 * an ancestor of the target, then appends the target's path below that ancestor. Once from
	 * stops being valid, the target's own path is used.
	 */
	private String shrinkPath(MT4File from, MT4File to) {
		if(!from.isValid()) return to.getPath();
		if(from.isAncestorOf(to)) return to.getDescendantPath(from);
		return "../" + shrinkPath(from.getParentMT4File(), to);
	}
	String getRelativePathTo(MT4File to) {
		return shrinkPath((new MT4File(getPagePathFromTop())).getParentMT4File(), to);
	}
	String getRelativePathToFolder(MT4Page to) {
		String p = getRelativePathTo(new MT4File(to.getFolderPathFromTop()));
		// An empty relative path means the target folder is the page's own folder, so it is
		// replaced by "." to keep the link from being empty.
		if(!TextUtility.textIsValid(p)) p = ".";
		return p;
	}
	String getRelativePathToPage(MT4Page to) {
		return getRelativePathTo(new MT4File(to.getPagePathFromTop()));
	}
	abstract EdbDoc.Content createLinkContent(MT4Page to, EdbDoc.AttributeSpi...attrs);
	EdbDoc.Content createQuickViewContent() {
		return null;
	}
	EdbDoc.Container createNotificationContent(String prefix) {
		// Returns null when no notification document is loaded, and an empty container when that
		// document has no entries for prefix.
		if(MT4.docx_notification==null) return null;
		// Both ids are reserved up front because the expander button needs the past-notices id to
		// toggle that division.
		String divId = getUniqueElementId("div");
		String divId_past = getUniqueElementId("div");
		EdbDoc.Container notification = new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_id(divId));
		for(DocXSDTExtractor.SDT sdt: MT4.docx_notification.getSDTs(prefix)) {
			if(notification.hasContent()) notification.add(EdbDoc.Text.NewLine);
			EdbDoc.Content con = sdt.getEdbDocContent(DocXSDTExtractor.Convert.ToHTML,
				DocXSDTExtractor.Opt_OpenLink_NewWindow);
			// Entries that cannot be converted to HTML fall back to their plain text.
			notification.add((con!=null)?con:new EdbDoc.Text(sdt.getTextContent()));
		}
		EdbDoc.Container past_notification = new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_id(divId_past));
		for(DocXSDTExtractor.SDT sdt: MT4.docx_notification.getSDTs(prefix+"/過去")) {
			if(past_notification.hasContent()) past_notification.add(EdbDoc.Text.NewLine);
			EdbDoc.Content con = sdt.getEdbDocContent(DocXSDTExtractor.Convert.ToHTML,
				DocXSDTExtractor.Opt_OpenLink_NewWindow);
			past_notification.add((con!=null)?con:new EdbDoc.Text(sdt.getTextContent()));
		}
		// Past notices are hidden with display none and are shown only through the expander button
		// under their bold caption.
		if(past_notification.hasContent()) notification.add(
			EdbDoc.createBlock("《過去のお知らせ》…", EdbDoc.TextWeight.Bold, HTML.Attr.v_title("お知らせ: "+prefix+"/過去")),
			HTMLPage.createExpanderButton(divId_past, "block", false), EdbDoc.Text.NewLine,
			past_notification.add(HTML.Style.Display_none)
		);
		if(notification.hasContent()) return new EdbDoc.Container(
			EdbDoc.createHeading(2, "お知らせ", HTML.Attr.v_title("お知らせ: "+prefix)),
			new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents).add(notification)
		);
		return new EdbDoc.Container();
	}
	EdbDoc.Content createButton_CopyToClipboard(String title, CharSequence copyText) {
		// The text to copy sits in a hidden block, and the button hands that block's id to the
		// page's copyToClipboard script function.
		String id = getUniqueElementId("copy-to-clipboard");
		EdbDoc.Container container = new EdbDoc.Container();
		EdbDoc.Container text = EdbDoc.createBlock(copyText, HTML.Attr.v_id(id), HTML.Style.Display_none);
		HTML.Tag button = HTML.createInput_button((new EdbDoc.Text(title)), HTML.Attr.v_onclick("copyToClipboard('"+id+"');"));
		return container.add(text, button);
	}
	EdbDoc.Content createButton_OpenFolderTreeWindow(String title) {
		HTML.Tag button = HTML.createInput_button((new EdbDoc.Text(title)), HTML.Attr.v_onclick("openFolderTreeWindow();"));
		return (new EdbDoc.Container()).add(button);
	}
	public EdbDoc.Content createNaviStatus(String realmId) {
		// Shows the processing status for realmId in a small borderless iframe loaded from the
		// process-status CGI.
		return EdbDoc.createListItem(HTML.Attr.v_title("処理状態"), new HTML.Style("padding-top","6px"))
			.add((new HTML.Tag("a")).fgc("black").add(
				(new HTML.Tag("iframe",
					HTML.Attr.v_src("/cgi-bin/process-status?DIV="+realmId), HTML.Attr.v_width("50px"), HTML.Attr.v_height("16px"),
					new HTML.Attr("frameborder", "0"), new HTML.Attr("scrolling", "no"), new HTML.Attr("marginwidth", "0"), new HTML.Attr("marginheight", "0")
				))
				.bgc("transparent").add(EdbDoc.Text.Blank)
			));
	}
	EdbDoc.Content createNaviContent() {
		EdbDoc.Container navi = EdbDoc.createListing(EdbDoc.ListingType.Unordered, HTML.Attr.v_id("navi"),HTML.Attr.v_class("clearfix"), EdbDoc.TextSize.p100);
		// The index page links to itself with an empty href; other pages link back up according to
		// their depth.
		if(this==MT4.mt4indexPage) {
			navi.add(
				EdbDoc.createListItem(new HTML.Style("padding-top","6px"),new HTML.Style("margin-right","50px"))
				.add(new EdbDoc.Text("総合索引").linkTo("").fgc("black"))
			);
		}
		else
			navi.add(
				EdbDoc.createListItem(new HTML.Style("padding-top","6px"),new HTML.Style("margin-right","50px"))
				.add(new EdbDoc.Text("総合索引に戻る").linkTo("./"+getPathToTop()))
			);
		navi.add(EdbDoc.createListItem()
			.add(createLinkToFolder("各評価 実施要領等", getPathToTop()+"実施要領等").add(HTML.Attr.Target_blank))
		);
		navi.add(EdbDoc.createListItem()
			.add(createLinkToFolder(MT4.config_Title+"関連資料等", getPathToTop()+"資料").add(HTML.Attr.Target_blank))
		);
		navi.add(
			HTMLPage.createNaviLinkToSearch(new MT4File("/i/0-集積/@第4期評価"))
				.add(class_UPDATE)
		);
		navi.add(
			HTMLPage.createNaviLinkToSearch(new MT4File("/o/0-集積/@第4期評価"))
				.add(class_BROWSE)
		);
		// The status item appears only when a realm id is configured.
		if(TextUtility.textIsValid(MT4File.t73realm)) {
			navi.add(createNaviStatus(MT4File.t73realm));
		}
		navi.add(
			EdbDoc.createListItem(class_UPDATE)
				.add(createLinkToURL(
					"閲覧サーバに移動",
					"https://viewer.example/o/0-集積/@第4期評価/" + getPagePathFromTop()
				).add(HTML.Attr.Target_blank))
		);
		// Most option values in the management menus are relative and resolve against the index
		// page, so the menus are added only there.
		if(this == MT4.mt4indexPage) {
			navi.add(
				EdbDoc.createListItem(new HTML.Style("margin-left","50px"))
			);
			// one management menu for the update side and one for the browse side
			for(int i=0; i<2; i++) {
				// Choosing an option opens its value in a new window and resets the selection to
				// the disabled placeholder, so the same entry can be picked again.
				navi.add(
					EdbDoc.createListItem(new HTML.Style("padding-top","6px"), (i==0)?class_UPDATE:class_BROWSE)
					.add((new HTML.Tag("select",
							new HTML.Attr("onchange", "if(this.selectedIndex!=0) { window.open(this.options[this.selectedIndex].value, '_blank'); this.selectedIndex=0; }")))
						.add(
							(new HTML.Tag("option", HTML.Attr.Disabled, HTML.Attr.Selected)).add(new EdbDoc.Text("管理メニュー")),
							(new HTML.Tag("option", HTML.Attr.v_value("集積"))).add(new EdbDoc.Text("集積フォルダ")),
							(new HTML.Tag("option", HTML.Attr.v_value("設定"))).add(new EdbDoc.Text("設定フォルダ")),
							(new HTML.Tag("option", HTML.Attr.v_value("処理情報"))).add(new EdbDoc.Text("処理情報")),
							(new HTML.Tag("option", HTML.Attr.v_value("/cgi-bin/tree-view?FOLDER="+TextUtility.textURLEncode((i==0) ? "/i/0-集積/@第4期評価" : "/o/0-集積/@第4期評価")))).add(new EdbDoc.Text("フォルダ構成"))
						)
					)
				);
			}
		}
		return navi;
	}
}
