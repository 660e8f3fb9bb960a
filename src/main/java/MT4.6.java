import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.DocXSDTExtractor;
import jp.ac.tokushima_u.db.media.USS;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.doc.HTML;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class MT4
{

	static String config_PageHeader = "";
	static String config_iconPath = "設定/icons/tokupon_2.png";
	static Description descriptions;
	static Map<String,MT4Manager> m_name2manager = new HashMap<>();
	static Map<String,SDGs.SDG> m_SDGs_id2sdg = new HashMap<>();
	static Evaluation<Plan1> mt4evaluation1;
	static Evaluation<Plan3> mt4evaluation3;

	/**********************************************************************************************************/

	static class Plan2 extends MT4Plan
	{
		ArrayList<KPIInfo> l_kpiInfos = new ArrayList<>();
		/**
		 * Returns true once a non-null sheet has been scanned, even when no header row was found
		 * and the list stays empty. Returns false for a missing file or an IOException, which is
		 * logged to pwr.
		 */
		private boolean loadMetricWorkbook(MT4File xlsxFile,PrintWriter pwr)
		{
			if(!xlsxFile.exists()) return false;
			// Each call replaces the list, so when several metric files match, only the last one
			// loaded successfully is kept.
			l_kpiInfos = new ArrayList<>(); //clear list
			try(FileInputStream in = new FileInputStream(xlsxFile.getUnixFile()))
			{
				XSSFWorkbook workbook = new XSSFWorkbook(in);
				if(workbook != null)
				for(int i=0,end=workbook.getNumberOfSheets();i<end;i++) //check sheets
				{
					Sheet sheet = workbook.getSheetAt(i);
					if(sheet==null) continue;
					String sn = sheet.getSheetName();
					pwr.print("loadMetricWorkbook: sheet("+i+")="+sn+" : ");
					// only the first available sheet is read
					for(boolean found_head=false;;)
					{
						for(Row row : sheet)
						{
							int cells = row.getLastCellNum();
							// getLastCellNum is one past the last cell index, so rows without a
							// cell in column index 10 are skipped, for both header and data rows.
							if(cells < 11) continue;
							if(!found_head)
							{
								Cell cell = row.getCell(1);
								if(cell!=null && cell.getCellType()==CellType.STRING)
								{
									String s = cell.getStringCellValue();
									// Rows before the one whose column B starts with 評価指標 are
									// ignored. Every later row with text in column B becomes one
									// KPI entry.
									if(TextUtility.textIsValid(s)&&s.startsWith("評価指標"))
									{ found_head = true; }
								}
							} else
							{
								Cell cell = row.getCell(1);
								if(cell!=null && cell.getCellType()==CellType.STRING)
								{
									String s = cell.getStringCellValue();
									if(!TextUtility.textIsValid(s)) continue;
									l_kpiInfos.add(new KPIInfo(workbook,row,pwr));
								}

							}
						}
						
						// A blank first cell is folded into the nearest non-blank first cell above
						// it, raising that cell's rowspan by one each time. Blank cells before any
						// non-blank one stay unmerged.
						MT4Metric.EMCell emc0 = null;
						for(KPIInfo ki : l_kpiInfos)
						{
							MT4Metric.EMCell emc = ki.l_cells.get(0);
							if(!emc.isBlank)
							{ emc0 = emc; }		// store nonblank
							else if(emc0 != null)
							{ ++emc0.rowspan; emc.merged = true; }	// merge blank into the cell above
						}
						return true;
					}
				}
			} catch(IOException ex)
			{ pwr.println(ex); }
			return false;
		}

		private void loadMetricContent(MT4File.NameForm nf)
		{
			for(String xlsxFile : Common.getFileList(reportFolder.getDir(),null,new HashSet<>(Arrays.asList("xlsx")),false))
			{
				// Files whose names do not match the form, and empty files, are skipped without
				// any log entry.
				if(!(new MT4File(xlsxFile)).match(nf)) continue;	//対象でないファイル
				if((new MT4File(reportFolder.getDir(),xlsxFile)).length()<=0) continue;	//ファイルサイズ０
				boolean st = false;
				StringWriter log = new StringWriter();
				// The log is buffered and flushed in finally, so it reaches the process log even
				// if loading throws.
				try(PrintWriter pwr = new PrintWriter(log))
				{
					pwr.println("========== loadMetricContent: "+xlsxFile+" ==========");
					st = loadMetricWorkbook(new MT4File(reportFolder.getDir(),xlsxFile),pwr);
					pwr.println("\n========== loadMetricContent: "+xlsxFile+" ==========\n");
				} finally
				{ Common.processLogWriter.println(log.getBuffer()); }
				// Only a workbook that loaded successfully is collected.
				if(st)
				{
					parent_mt4e.collectionFolder.collectFile((new MT4File(reportFolder.getDir(),xlsxFile)),Common.forceRemake);
				}
			}
		}

		public void loadReportContent()
		{
			// The report is loaded before the metric workbooks.
			loadReportContent0(parent_mt4e.nameForm_reportFile,parent_mt4e.nameForm_reportFile_linked,"計画");
			loadMetricContent(parent_mt4e.nameForm_metricFile);
		}




		Set<String> s_concern_e1plan1 = new LinkedHashSet<String>();
		Set<String> s_concern_e1plan2 = new LinkedHashSet<String>();

		Set<String> s_concern_SDGs = new LinkedHashSet<String>();
		Map<String,List<MT4TitledContent>> m_sdg2actionPlans = new HashMap<>();

		public boolean sdgIsConcerned(String sdg)
		{
			return s_concern_SDGs.contains(sdg);
		}
		public List<MT4TitledContent> getActionsConcernedSDG(String sdg)
		{
			// A missing SDG yields a fresh empty list, so adding to it does not register anything.
			return m_sdg2actionPlans.containsKey(sdg) ? m_sdg2actionPlans.get(sdg) : new ArrayList<MT4TitledContent>();
		}
		Map<String,List<MT4TitledContent>> m_sdg2achievements = new HashMap<>();
		public List<MT4TitledContent> getAchievementsConcernedSDG(String sdg)
		{
			return m_sdg2achievements.containsKey(sdg) ? m_sdg2achievements.get(sdg) : new ArrayList<MT4TitledContent>();
		}

		@Override
		void analyzeContent()
		{
			if(docx_report==null) return;
			mt4contentTop = new MT4Content( this,"",docx_report,null,null);
			for(DocXSDTExtractor.SDT sdt : docx_report.getSDTs("計画"))
			{ mt4contentTop.addChild("計画",new MT4TitledContent( this,"活動計画",docx_report,null,sdt.getContent())); }
			for(DocXSDTExtractor.SDT sdt : docx_report.getSDTs("活動"))
			{	mt4contentTop.addChild("活動",new MT4TitledContent( this,"活動の状況",docx_report,null,sdt.getContent())); }
			for(DocXSDTExtractor.SDT sdt : docx_report.getSDTs("成果"))
			{	mt4contentTop.addChild("成果",new MT4TitledContent( this,"活動の成果",docx_report,null,sdt.getContent())); }
			for(DocXSDTExtractor.SDT sdt : docx_report.getSDTs("SDGs活動"))
			{	mt4contentTop.addChild("SDGs活動",new MT4TitledContent( this,"SDGsの目標達成に資する活動の状況",docx_report,null,sdt.getContent())); }
		}

		@Override
		void makeCrossReference()
		{
			// Action plans are numbered from 1 in document order, and every referenced id is
			// recorded.
			for(String tag : new String[]{"計画"})
			{
				int conIdx = 0;
				for(MT4Content mt4con : mt4contentTop.children(tag))
				{
				MT4TitledContent act = (MT4TitledContent)mt4con;
				++conIdx;
				act.setIndex(conIdx);
				List<String> l_texts = Common.splitLines(mt4con.getContentAsText());

				for(String t : l_texts)
				{
				for(String id : act.extractReferenceIds( t,"(中期計画",40,41,(ch)->(!TextUtility.textIsAlNum(ch)&&ch!='-'?' ':ch)))
				{
					// The id is recorded even when no matching Plan1 exists, and the unknown id is
					// logged.
					s_concern_e1plan1.add(id);
					Plan1 plan1 = mt4evaluation1.m_id2plan.get(id);
					if(plan1!=null)
					{
						plan1.s_concern_e2actions.add(act);
					} else
					{
						Common.processLogWriter.println(
							"Plan2.analyzeContent: "+
							(new File(docx_report.baseName)).getName()+
							" : "+tag+" : Unknown : "+id);
					}

					Plan1 plan11 = mt4evaluation1.m_id2plan.get(id);
					if(plan11!=null)
					{
						for(MT4Content con : plan11.mt4contentTop.children("中期計画"))
						{
							mt4con.refer(con);
						}
					}
				}
				}
				for(String t : l_texts)
				{
				for(String id : act.extractReferenceIds( t,"(実施計画",40,41,(ch)->(!TextUtility.textIsAlNum(ch)&&ch!='-'?' ':ch)))
				{
					// The id's last "-" segment is dropped to find the parent Plan1, for example
					// 3-2-1 looks up 3-2. The full id then selects the child tagged 実施計画【3-2-1】.
					s_concern_e1plan2.add(id);
					String id2 = id;
					int idx = id2.lastIndexOf("-");
					if(idx>=0) id2 = id2.substring(0,idx);
					Plan1 plan1 = mt4evaluation1.m_id2plan.get(id2);
					if(plan1!=null)
					{
						plan1.s_concern_e2actions.add(act);
					} else
					{
						Common.processLogWriter.println(
							"Plan2.analyzeContent: "+
							(new File(docx_report.baseName)).getName()+
							" : "+tag+" : Unknown : "+id);
					}
					String id21 = id;
					int idx1 = id21.lastIndexOf("-");
					if(idx1>=0) id21 = id21.substring(0,idx1);
					Plan1 plan11 = mt4evaluation1.m_id2plan.get(id21);
					if(plan11!=null)
					{
						for(MT4Content con : plan11.mt4contentTop.children("実施計画【"+id+"】"))
						{
							mt4con.refer(con);
						}
					}
				}
				}

				for(String t : l_texts)
				{
				// Only digits are kept, and the result is prefixed with SDG, so an extracted 4 is
				// looked up as SDG4.
				for(String id : act.extractReferenceIds( t,"(SDG",40,41,(ch)->(TextUtility.textIsDigit(ch)?ch:' ')))
				{
					String sdgId = "SDG"+id;
					SDGs.SDG sdg = m_SDGs_id2sdg.get(sdgId);
					if(sdg!=null)
					{
						
						if(!s_concern_SDGs.contains(sdgId))
						{ s_concern_SDGs.add(sdgId); }
						// No duplicate check is made here, so a plan that references the same SDG
						// on several lines appears that many times.
						List<MT4TitledContent> list = m_sdg2actionPlans.get(sdgId);
						if(list==null)
						{ m_sdg2actionPlans.put(sdgId,list=new ArrayList<>()); }
						act.s_concern_SDGs.add(sdg);
						list.add( act);
					} else
					{
						// Unknown SDGs are logged and are never added to s_concern_SDGs.
						Common.processLogWriter.println(
							"Plan2.analyzeContent: "+
							(new File(docx_report.baseName)).getName()+
							" : "+tag+" : Unknown SDG : "+sdgId);
					}
				 }
				}
				}
			}
			// Status, outcome and SDG-activity entries only collect their own links. They add
			// nothing to the plan-level concern sets, and unknown plan ids are silently dropped.
			for(String tag : new String[]{"活動","成果","SDGs活動"})
			{
				int conIdx = 0;
				for(MT4Content mt4con : mt4contentTop.children(tag))
				{
				MT4TitledContent act = (MT4TitledContent)mt4con;
				++conIdx;
				act.setIndex(conIdx);
				List<String> l_texts = Common.splitLines(mt4con.getContentAsText());

				for(String t : l_texts)
				{
				for(String id : act.extractReferenceIds( t,"(中期計画",40,41,(ch)->(!TextUtility.textIsAlNum(ch)&&ch!='-'?' ':ch)))
				{
					Plan1 plan1 = mt4evaluation1.m_id2plan.get(id);
					if(plan1!=null)
					{ act.s_concern_plans1.add(plan1); }
				}
				}
				for(String t : l_texts)
				{
				for(String id : act.extractReferenceIds( t,"(実施計画",40,41,(ch)->(!TextUtility.textIsAlNum(ch)&&ch!='-'?' ':ch)))
				{
					String id2 = id;
					int idx = id2.lastIndexOf("-");
					if(idx>=0) id2 = id2.substring(0,idx);
					Plan1 plan1 = mt4evaluation1.m_id2plan.get(id2);
					if(plan1!=null)
					{ act.s_concern_plans1.add(plan1); }
				}
				}
				for(String t : l_texts)
				{
				for(String id : act.extractReferenceIds( t,"(SDG",40,41,(ch)->(TextUtility.textIsDigit(ch)?ch:' ')))
				{
					String sdgId = "SDG"+id;
					SDGs.SDG sdg = m_SDGs_id2sdg.get(sdgId);
					if(sdg!=null)
					{
						act.s_concern_SDGs.add(sdg);
						List<MT4TitledContent> list = m_sdg2achievements.get(sdgId);
						if(list==null)
						{ m_sdg2achievements.put(sdgId,list=new ArrayList<MT4TitledContent>());}
						// An entry that cites the same SDG on several lines is listed once per
						// SDG.
						if(!list.contains(act)) { list.add(act); }
					} else
					{
						Common.processLogWriter.println(
							"Plan2.analyzeContent: "+
							(new File(docx_report.baseName)).getName()+
							" : "+tag+" : Unknown SDG : "+sdgId);
					}
				 }
				}
				}
			}
		}
	}

	/**********************************************************************************************************/

	static class Plan3 extends MT4Plan
	{
		static final String cn_committee   = "各委員会等";
		static final String cn_folder      = "フォルダ";
		String targetCommittee;
		String folderName;
  	List<RFolder> l_subFolders = new ArrayList<>();
		/**
		 * MT4.mt4evaluation3 must be assigned before construction. The plan registers itself under
		 * its committee name, so a repeated committee replaces the earlier plan.
		 */
		Plan3(USS.URow row,USS.USheet sheet)
		{
			super(MT4.mt4evaluation3);
			targetCommittee = row.getValue(sheet,cn_committee).getText();
			folderName      = row.getValue(sheet,cn_folder   ).getText();
			configManager(row.getValue(sheet,"担当課").getText());
			contact         = row.getValue(sheet,"担当（送付先）").getText();
			// The subfolder order here (reports, evidence, non-public evidence) is the order
			// getSubFolders returns.
			l_subFolders.add(reportFolder
		= new RFolder(this,"報告書",true,true,new HashSet<String>(Arrays.asList("docx","pdf")),null,false));
			l_subFolders.add(evidenceFolder
		= new RFolder(this,"根拠資料",true,true,new HashSet<String>(Arrays.asList("doc","docx","xls","xlsx","pdf")),null,true));
			l_subFolders.add(new RFolder(this,"根拠資料（非公表）",true, false,new HashSet<String>(Arrays.asList("doc","docx","xls","xlsx","pdf")),null,true));
			mt4evaluation3.m_id2plan.put(targetCommittee,this);
		}
		/**
		 * A plan with a blank committee name is treated as invalid.
		 */
		public boolean isValid()
		{ return TextUtility.textIsValid(targetCommittee); }
		public String getFolderName()
		{ return folderName; }
		public String divId()
		{ return parent_mt4e.planName+"-"+targetCommittee; }
		public List<RFolder> getSubFolders()
		{ return l_subFolders; }
		String getTitle()
		{ return "所掌："+targetCommittee; }
		EdbDoc.Content createLinkContent(MT4Page mt4page,EdbDoc.AttributeSpi... attrs)
		{
			return new EdbDoc.Container(
				new EdbDoc.Text("所掌："),
				new EdbDoc.Text(targetCommittee).linkTo(mt4page.getPathToPage(this),attrs)
			);
		}

  public EdbDoc.Content createQuickViewContent()
  {
		return null;
  }

		public void makePlanPage()
		{
			EdbDoc.Container container = new EdbDoc.Container();
			container.add(createNaviContent());
			container.add(createNotificationContent(parent_mt4e.evaluationName));

			container.add(new EdbDoc.Container( 	EdbDoc.CT.Division , HTML.Attr.Class_contents ).add(
					EdbDoc.createListing(EdbDoc.ListingType.Definition ).add(
						EdbDoc.createDefinitionTerm( EdbDoc.TextWeight.Bold , EdbDoc.TextSize.p120 ).add(
							createLinkToFolder("実施要領等",getPathToTop()+"実施要領等"+"/"+parent_mt4e.evaluationName).add(HTML.Attr.Target_blank),
							EdbDoc.repeat(4,HTML.RawText.NBSpace),
							createLinkToFolder(parent_mt4e.resultName,getPathToTop()+"評価結果"+"/"+parent_mt4e.evaluationName).add(HTML.Attr.Target_blank))),
					MT4.descriptions.createDescriptionContent(parent_mt4e.planName,"説明")));

			container.add(EdbDoc.createHeading( 2,"報告書，資料等 登録フォルダ" ).add(
					HTML.RawText.NBSpace,HTML.RawText.NBSpace,
					createButton_OpenFolderTreeWindow("フォルダ階層表示")),
					new EdbDoc.Container( 	EdbDoc.CT.Division , HTML.Attr.Class_contents ).add(
					createFolderListingContent()).add(EdbDoc.Text.NewLine).add(
					createWebFolderInformation()));
			// The page is written without touching the folder timestamp. Write failures are logged
			// to the process log and are not rethrown.
			MT4File.createFileWithoutFolderTimestampUpdate( new MT4File(getDir(),page_htmlName), (file)->
			{
				try(HTMLPage htmlPage = new HTMLPage(file.getUnixFile()))
				{
					htmlPage.begin(parent_mt4e.evaluationName+" : "+targetCommittee,null);
					htmlPage.header(getPathToTop()+config_iconPath,config_PageHeader,parent_mt4e.evaluationName+"："+"所掌："+targetCommittee,createManagerListContent());
					htmlPage.print(container);
					htmlPage.footer(true);
					htmlPage.end();
				} catch(IOException ex)
				{ ex.printStackTrace(Common.processLogWriter); }
			});
		}

		/**
		 * The column order must match the cells that tableBodyRow adds.
		 */
		static EdbDoc.Container tableHeadRow(MT4Page mt4page)
		{
			EdbDoc.Container row = EdbDoc.createTableRow();
			EdbDoc.Container template_cell = EdbDoc.createCell( EdbDoc.TextAlign.Center ).bgc("white");
			for(String cn : new String[]{cn_committee,"担当課（室）","担当（送付先）"})
			{
				row.add(template_cell.duplicate().add(new EdbDoc.Text(cn)));
			}
			return row;
		}
		EdbDoc.Container tableBodyRow(MT4Page mt4page)
		{
			EdbDoc.Container row = EdbDoc.createTableRow();

			EdbDoc.Container cell = EdbDoc.createCell(EdbDoc.TextWeight.Bold,Common.cell_border);
			// A blank committee leaves the first cell empty but still present, which keeps the
			// columns aligned.
			if(TextUtility.textIsValid(targetCommittee))
			{ cell.add(HTMLPage.attachPopup(
				createLinkContent(mt4page),
				createQuickViewContent())); }
			row.add(cell);

			EdbDoc.Container cell1 = EdbDoc.createCell(Common.cell_border);
			// Known managers are rendered as links and unknown names as plain text, one per line.
			for(String mgr : l_managerNames)
			{
				EdbDoc.Content text = new EdbDoc.Text(mgr);
				MT4Manager manager = MT4.m_name2manager.get(mgr);
				if(manager!=null) { text = manager.createLinkContent(mt4page); }
				if(cell1.hasContent()) { cell1.add(EdbDoc.Text.NewLine); }
				cell1.add(text);
			}
			row.add(cell1);

			row.add(EdbDoc.createCell(contact,Common.cell_border)); //"担当（送付先）"

			return row;
		}

		public void loadReportContent()
		{
			loadReportContent0(parent_mt4e.nameForm_reportFile,parent_mt4e.nameForm_reportFile_linked,null);
		}

		void analyzeContent() { }

		void makeCrossReference() { }
	}

	/**********************************************************************************************************/

}
