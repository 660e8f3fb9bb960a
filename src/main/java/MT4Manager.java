/*
 * Builds, for one person in charge, a page of every plan they are responsible for across all
 * evaluations, and supplies this person's row in a table of all such people. makeManagerPage
 * ensures the person's folder exists and builds a side menu and a main body. Only one division of
 * the main body is shown at a time, chosen by a generated selectPane script. The page is written
 * as index.html while the folder's timestamp is kept. tableHeadRow and tableBodyRow give one
 * column per entry of MT4.mt4evaluations, in the same order, so their cells line up.
 */
import java.io.IOException;

import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;

/**
 * 1:M4Evaの各分野についての担当別ページ
 *   
 */
class MT4Manager extends MT4Page {

	String myName,folderName,t73name;
	
	/**
	 * na is the displayed name, fn the folder name under 担当別; t73n is only stored.
	 */
	MT4Manager(String na,String fn,String t73n) {
		super(2,"index.html");
		myName = na;
		folderName = fn;
		t73name = t73n;
	}
	
	@Override
	String getFolderPathFromTop() {
		// Relative to the top, ending in a separator so page names can be appended directly.
		return "担当別" + "/" + folderName + "/";
	}

	@Override
	String getPagePathFromTop() {
		return getFolderPathFromTop() + page_htmlName;
	}

	@Override
	String getTitle() {
		return "担当：" + myName;
	}
	
	@Override
	EdbDoc.Content createLinkContent(MT4Page mt4page,EdbDoc.AttributeSpi... attrs) {
		// The link is made relative to the top from mt4page's location, so it works from pages at
		// any depth.
		return new EdbDoc.Container().add(
				new EdbDoc.Text("担当："),
				new EdbDoc.Text(myName).linkTo(mt4page.getPathToTop() + getPagePathFromTop(),attrs)
				);
	}
		
	void makeManagerPage()  {
		MT4File myDir = MT4File.root().concatenate("担当別").concatenate(folderName);
		// mkdir creates only the last level, so the 担当別 folder must already exist under the top.
		if(!myDir.exists()) myDir.mkdir();
	
		EdbDoc.Container container = new EdbDoc.Container();
		
		container.add(createNaviContent());
		
		/* *** 登録・問い合わせ *** */
		container.add(
				new EdbDoc.Container(EdbDoc.CT.Division,MT4Page.class_UPDATE)
				.add(createNotificationContent("登録/担当評価一覧"))
				);
		
		/* *** ご覧ください *** */
		container.add(
				new EdbDoc.Container(EdbDoc.CT.Division,MT4Page.class_BROWSE)
				.add(createNotificationContent("閲覧/担当評価一覧"))
				);
		
		EdbDoc.Container sideMenu = new EdbDoc.Container();
		EdbDoc.Container mainBody = new EdbDoc.Container();
		// Collects quoted division ids, comma-separated, for the JavaScript array; e.g. two plans
		// give "'list-of-plan', '<id1>', '<id2>'".
		StringBuilder planlist = new StringBuilder();
		
		mainBody.add(MT4.makePlanDivisions(this,this).enclosedBy(EdbDoc.CT.Division,HTML.Attr.v_id("list-of-plan")));
		planlist.append("'list-of-plan'");
		sideMenu.add(
			new EdbDoc.Text("担当評価一覧").add(EdbDoc.TextWeight.Bold),
			HTML.createInput_button(new EdbDoc.Text("選択"),HTML.Attr.v_onclick("selectPane('list-of-plan');"))
			);
		

		for(MT4.Evaluation<?> mt4e : MT4.mt4evaluations) {
			sideMenu.add(EdbDoc.createHeading(4,mt4e.evaluationName));
			EdbDoc.Container list = EdbDoc.createListing(EdbDoc.ListingType.Unordered,
						new HTML.Style("margin-left","0px"),new HTML.Style("margin-right","0px"));
							
			for(MT4Plan plan : mt4e) {
				// Plans not charged to this person are skipped in both the menu and the main body.
				if(!plan.isChargedBy(this)) continue;
					//  目次
				list.add(EdbDoc.createListItem().add(
						HTMLPage.attachPopup(new EdbDoc.Text(plan.getTitle()),plan.createQuickViewContent()),
						HTML.createInput_button(new EdbDoc.Text("選択"),HTML.Attr.v_onclick("selectPane('" + plan.divId() + "');"))
						));
				planlist.append(", '" + plan.divId() + "'");
				// Each plan division starts hidden and shows the plan page in an iframe; only the
				// list-of-plan division is visible until selectPane is called.
				mainBody.add(
						new EdbDoc.Container(EdbDoc.CT.Division,
							EdbDoc.createHeading(2,plan.parent_mt4e.evaluationName + "：" + plan.getTitle()),
							new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents).add(
								new HTML.Tag("iframe",HTML.Attr.v_src(getPathToTop()+plan.getPagePathFromTop()),HTML.Style.v_width("100%"),HTML.Style.v_height("1024px"),
									new HTML.Style("border-width","0px")
									).add(new EdbDoc.Text("インラインフレーム(<iframe>)対応のブラウザで御覧下さい．"))
							))
						.add(HTML.Attr.v_id(plan.divId()),HTML.Style.Display_none)
						);
			}

			sideMenu.add(list);
		}	
		sideMenu.repeatAdd(10,EdbDoc.Text.NewLine);
			
		
		
		// selectPane shows the division whose id matches and hides all the others listed in
		// planlist.
		container.add(HTMLPage.createJavaScript(
			"var planlist = [ " + planlist + " ];",
			"function selectPane(pname) {",
			"\tfor(i in planlist) {",
			"\t\tdocument.getElementById(planlist[i]).style.display = (planlist[i]==pname ? \"block\" : \"none\");",
			"\t}",
			"}"
			));
	
				
		
		container.add(
			EdbDoc.createTable(HTML.Attr.Width_p100).add(
					EdbDoc.createTableBody().add(
						EdbDoc.createCell(HTML.Attr.v_width("20%"),EdbDoc.TextAlign.Top).add(
								EdbDoc.createHeading(2,"◇◇◇ メニュー ◇◇◇",EdbDoc.TextAlign.Center),
								sideMenu.enclosedBy(EdbDoc.CT.Division,HTML.Attr.Class_contents)
								),
						EdbDoc.createCell(HTML.Attr.v_width("80%"),EdbDoc.TextAlign.Top).add(
								mainBody
								)
					))
				);
			
				
		// IO errors are printed to the process log, not thrown, so a failed write leaves
		// makeManagerPage returning normally.
		MT4File.createFileWithoutFolderTimestampUpdate(new MT4File(myDir,page_htmlName),(MT4File file) -> {
			try {
				try(HTMLPage htmlPage = new HTMLPage(file.getUnixFile())) {
					htmlPage.begin("担当評価一覧：" + myName,null);
					htmlPage.header(getPathToTop() + MT4.config_iconPath,MT4.config_PageHeader,"担当評価一覧：" + myName,null);
					htmlPage.print(container);
					htmlPage.footer(true);
					htmlPage.end();
				}
			} catch (IOException ex) {
				ex.printStackTrace(Common.processLogWriter);
			}
		});
	}
	
	static EdbDoc.Container tableHeadRow(MT4Page mt4page) {
		
		EdbDoc.Container row = EdbDoc.createTableRow();
		EdbDoc.Container template_cell = EdbDoc.createCell(EdbDoc.TextAlign.Center).bgc("white");
		
		row.add(template_cell.duplicate().add(
				new EdbDoc.Text("担当課（室）")
				));
		
		for(MT4.Evaluation<?> mt4e : MT4.mt4evaluations) {
			row.add(template_cell.duplicate()
						.add(new EdbDoc.Text(mt4e.evaluationName))
						.add(HTML.Attr.v_width((100/(MT4.mt4evaluations.length+1)) + "%"))
					);
		}
		return row;
	}
	
	EdbDoc.Container tableBodyRow(MT4Page mt4page) {
		EdbDoc.Container row = EdbDoc.createTableRow();
		row.add(EdbDoc.createCell(createLinkContent(mt4page),EdbDoc.TextWeight.Bold,Common.cell_border));
		
		for(MT4.Evaluation<?> mt4e : MT4.mt4evaluations) {
			EdbDoc.Container cell = EdbDoc.createCell(Common.cell_border);
			for(MT4Plan plan : mt4e) {
				if(!plan.isChargedBy(this)) continue;
				// A line break goes only between plans, so a cell with no charged plan stays
				// empty.
				if(cell.hasContent()) cell.add(EdbDoc.Text.NewLine);
				cell.add(HTMLPage.attachPopup(plan.createLinkContent(mt4page),plan.createQuickViewContent()));
			}
			row.add(cell);
		}
		return row;
	}
	
						
}
