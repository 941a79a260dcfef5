/*
 * Builds a PDF report that compares two configuration texts side by side: two stored versions, a
 * version and a draft in either order, two drafts, or a draft against its base version, selected
 * by the DIFF_TYPE request parameter. getView asks getDiff for a map holding two ordered property
 * maps, two personality strings and a line diff. It then writes three sections to the document in
 * order: resource details, version details and the diff table. Each getXxxDiff loader fills the
 * property maps through getFileProperties or getDraftProperties and gets the diff from
 * VersionUtils or from request attributes. The theme fonts and colors are instance fields that
 * getView sets first, and every table builder reads them, so the builders must run only after that
 * step.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.client.view.pdf.PDFView;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.configuration.NCMConfigFileDiffViewController;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.devicemgmt.utils.NCMConfigurationUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.versioning.utils.SelectQueryUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Rendering state lives in instance fields and is overwritten by each getView call, so a call to a
 * table builder outside getView sees whatever the previous call left there, or null.
 */
public class NCMConfigDiffPdfViewer extends PDFView {

	private static Logger logger = Logger.getLogger(NCMConfigDiffPdfViewer.class.getName());
	/**
	 * These are the accepted values of DIFF_TYPE. getDiff compares them with equals, so the
	 * parameter must match one of these digit strings exactly, with no padding or extra
	 * characters.
	 */
	public static String confDIFF_VERSION_VERSION="1";
	public static String confDIFF_VERSION_DRAFT="2";
	public static String confDIFF_DRAFT_VERSION="3";
	public static String confDIFF_DRAFT_DRAFT="4";
	public static String confDIFF_VERSION_BASELINE="5";
	public static String confDIFF_DRAFT_BASELINE="6";
	/**
	 * The persistence handle and the selectQueryUtils built on it are fixed when the instance is
	 * created, and every database load below goes through them.
	 */
	Persistence persistence = NCMLookupUtil.getInstance().getPersistence(); 
	SelectQueryUtils selectQueryUtils=SelectQueryUtils.getInstance(persistence);
	ReportPdfUtil reportPdfUtil=new ReportPdfUtil();
	/**
	 * This casts the inherited theme when the instance is created. getView does not use this
	 * field; it makes its own local cast of the pdfTheme argument.
	 */
	PDFThemeExt thClass = (PDFThemeExt) theme;
	/**
	 * These stay null until getView copies them from the theme. The builders use flt for header
	 * text, f0 for labels and file lines, and f1 for line numbers.
	 */
	Font flt = null;
	Font f0 = null;
	Font f1 = null;
	/**
	 * Unlike the theme fonts, these fonts and colors are fixed at construction and do not follow
	 * the theme. The single-int Color constructor takes a packed RGB value.
	 */
	Font innerHeaderFont=new Font(Font.BOLD,10,Font.BOLD,new Color(15885602));
	Font orangeSmallTitleFont=FontFactory.getFont("Helvetica", 9, Font.BOLD, new Color(15885602));
	Font blueSmallTitleFont=new Font(Font.BOLD,8,Font.BOLD,new Color(673415) );
	/**
	 * These are null until getView fills them from the theme, and cells built before that would
	 * get null colors.
	 */
	Color repbg=null;
	Color repborder=null;
	Color white=new Color(250,250,255);
	Color grey = new Color(15658734);
	Color bgColor=new Color(8694996);
	Color innerTableHeader=new Color(8694996);
	Color innerBody=new Color(13292508);
	Color repinnertitlebg = null;
	Font white_sm_bold = FontFactory.getFont("Helvetica", 9, Font.NORMAL, Color.WHITE);

	/**
	 * Writes the whole report directly into document through document.add. The returned cell holds
	 * only an empty phrase, so none of the report content travels through the return value. Any
	 * exception is logged with its stack trace and rethrown, so the caller sees the original
	 * failure.
	 */
	public Element getView(ServletContext servletContext, ViewContext viewContext, Object reportModel,Document document, PdfWriter writer, PDFTheme pdfTheme, String pdfFilePath) throws Exception {
		try{
			HttpServletRequest request = viewContext.getRequest();
			HashMap diff =new HashMap();
			// If DIFF_TYPE has no branch in getDiff, the map comes back empty. The property maps
			// below are then null, and the ResourceId lookup throws NullPointerException, which
			// the catch block logs and rethrows.
			diff=getDiff(request);
			boolean showAllLines=false;

			// Only the exact lowercase string "true" turns on full-file output. A missing
			// parameter, "TRUE" or any other value shows only the differing lines.
			if(request.getParameter("SHOW_ALL")!=null && request.getParameter("SHOW_ALL").equals("true")){
				showAllLines=true;
			}
			PDFThemeExt thClass = (PDFThemeExt)pdfTheme;
			// The theme fonts and colors are loaded here, before any table is built, because every
			// builder below reads flt, f0, f1, repborder and repinnertitlebg.
			reportPdfUtil.setFontForPDF((PDFThemeExt)pdfTheme);
			flt = thClass.getLabelTxtFont();
			f0 = thClass.getFont0();
			f1 = thClass.getFont1();
			repbg=thClass.getBgColor();   
			repborder=thClass.getBorderColor();
			repinnertitlebg=thClass.getInnerTitleBgColor();


			//resourcce details header
			int[] width={};  
			PdfPTable resHeader =reportPdfUtil.getPdfPTable(1,100,0,0,Element.ALIGN_LEFT);
			resHeader.getDefaultCell().setPadding(25);
			PdfPCell resHeadcell = reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("ncm.mid.Resource_Details"), innerHeaderFont), white, repborder, 0);
			resHeadcell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			resHeadcell.setHorizontalAlignment(Element.ALIGN_LEFT); 
			resHeadcell.setBorderWidth(0);
			resHeadcell.setPaddingTop(4);resHeadcell.setPaddingBottom(4);
			resHeader.addCell(resHeadcell);
			document.add(resHeader);

			//Resource Details
			/* When both sides belong to the same resource, a single resource
			  		 * details table is shown; otherwise one table per resource. */

			LinkedHashMap firstProperties=(LinkedHashMap)diff.get("FIRST_PROPERTIES");
			// Each resource id is read out and then removed from its map. This has to happen
			// before getDiffInfoTable runs, because that method turns every remaining key into a
			// label row and casts every value to String, and a Long value would fail that cast.
			LinkedHashMap secondProperties=(LinkedHashMap)diff.get("SECOND_PROPERTIES");
			Long resourceId1=(Long)firstProperties.get("ResourceId");
			Long resourceId2=(Long)secondProperties.get("ResourceId");
			firstProperties.remove("ResourceId");
			secondProperties.remove("ResourceId");
			// FILE_TYPE is an internal marker, "CONFIGURATION" or "DRAFT", set by the property
			// builders. Any value other than "CONFIGURATION" gets the draft title. The marker
			// stays in the map here because getDiffInfoTable reads it and then removes it.
			String file1Type=(String)firstProperties.get("FILE_TYPE");


			if(file1Type.equals("CONFIGURATION")){
				file1Type = I18N.getMsg("jsp.commonstr.ConfigurationContent");
			}else{
				file1Type = I18N.getMsg("jsp.configuration.EditConfiguration.DraftContents");
			}

			String file2Type=(String)secondProperties.get("FILE_TYPE");

			if(file2Type.equals("CONFIGURATION")){
				file2Type = I18N.getMsg("jsp.commonstr.ConfigurationContent");
			}else{
				file2Type = I18N.getMsg("jsp.configuration.EditConfiguration.DraftContents");
			}

			PdfPTable resourceDetailsTable=reportPdfUtil.getPdfPTable(1,100, 0, 0,1);
			// Objects.equals treats two nulls as equal. For DIFF_TYPE "6", both ids come from the
			// first Resources row of the same data object, so that case always produces a single
			// table; two different resources, for example 42 and 57, produce two tables side by
			// side.
			if(Objects.equals(resourceId1, resourceId2)){
				resourceDetailsTable = getSingleResourceDetailsTable(resourceId1,false);
			}else{
				resourceDetailsTable = getDoubleResourceDetailsTable(resourceId1,resourceId2);
			}
			document.add(resourceDetailsTable);

			//version details header
			PdfPTable header =reportPdfUtil.getPdfPTable(1,100,0,0,0);
			header.getDefaultCell().setPadding(25);
			PdfPCell headcell = reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.VersionDetails"), innerHeaderFont), white, repborder, 0);
			headcell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			headcell.setHorizontalAlignment(Element.ALIGN_LEFT); 
			headcell.setBorderWidth(0);
			headcell.setPaddingTop(4);
			header.addCell(headcell);
			document.add(header);

			//File Details info table
			PdfPTable diffInfoTable =reportPdfUtil.getPdfPTable(2,100, 0, 0,0);
			// The two property tables share the width equally. The left one gets isFirstTable
			// true, which draws a right border on its value cells to separate the columns.
			width=new int[]{50,50};diffInfoTable.setWidths(width);
			diffInfoTable.getDefaultCell().setPadding(0);
			PdfPTable firstInfoTable = getDiffInfoTable(firstProperties,true);
			PdfPTable secondInfoTable = getDiffInfoTable(secondProperties,false);
			diffInfoTable.addCell(firstInfoTable);
			diffInfoTable.addCell(secondInfoTable);
			document.add(diffInfoTable);
			PdfPTable dummyTable=reportPdfUtil.getDummyTable();
			document.add(dummyTable);

			// The personalities are passed along so that getDiffTable can switch to a
			// context-specific diff when both sides share one.
			HashMap diffMap=(HashMap)diff.get("DIFF_MAP");
			String personality1=(String)diff.get("PERSONALITY_1");
			String personality2=(String)diff.get("PERSONALITY_2");
			PdfPTable diffTable =getDiffTable(diffMap,personality1,personality2,showAllLines,file1Type,file2Type);
			document.add(diffTable);
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"EXCEPTION IN CREATING PDF "+e, e);
			e.printStackTrace();
			throw e;
		}
		return reportPdfUtil.getPdfPCell(new Phrase(""),bgColor ,bgColor ,0);
	}

	/**
	 * Dispatches on DIFF_TYPE. Only values "1", "2", "3", "4" and "6" are handled here. Any other
	 * value returns an empty map. A missing parameter, an id that does not parse, or a failed
	 * query is logged and rethrown.
	 */
	private HashMap getDiff(HttpServletRequest request) throws Exception{
		// The map stays empty when no branch matches, which includes DIFF_TYPE "5".
		HashMap map=new HashMap();
		try{

			String diffType=null;
			Long firstVersionId=null;
			Long secondVersionId=null;
			Long versionId=null;
			Integer draft_id=null;
			Integer draftId=null;
			Integer draft_id_1=null;
			Integer draft_id_2=null;
			if(request.getParameter("DIFF_TYPE")!=null){
				diffType=request.getParameter("DIFF_TYPE");
			}
			if(diffType.equals(confDIFF_VERSION_VERSION)){
				firstVersionId=new Long(request.getParameter("FIRST_VERSION_ID"));
				secondVersionId=new Long(request.getParameter("SECOND_VERSION_ID"));
				map=getVersionVersionDiff(firstVersionId,secondVersionId,request);
			}else
				if(diffType.equals(confDIFF_VERSION_DRAFT)){
					firstVersionId=new Long(request.getParameter("VERSION_ID"));
					draft_id=new Integer(request.getParameter("DRAFT_ID"));
					map=getVersionDraftDiff(firstVersionId,draft_id);
				}else
					if(diffType.equals(confDIFF_DRAFT_VERSION)){
						draft_id=new Integer(request.getParameter("DRAFT_ID"));
						versionId=new Long(request.getParameter("VERSION_ID"));
						map=getDraftVersionDiff(draft_id,versionId);
					}else
						if(diffType.equals(confDIFF_DRAFT_DRAFT)){
							draft_id_1=new Integer(request.getParameter("DRAFT_ID1"));
							draft_id_2=new Integer(request.getParameter("DRAFT_ID2"));
							map=getDraftDraftDiff(draft_id_1,draft_id_2);
						}else
							if(diffType.equals(confDIFF_DRAFT_BASELINE)){
								draftId=new Integer(request.getParameter("DRAFT_ID"));
								map=getDraftBaseVersionDiff(draftId);
							}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Excecption in getting DIFF MAP requestParameters are "+request.getParameterMap()+" Exception ="+e, e);
			throw e;
		}
		return map;
	}



	/**
	 * Unlike the other loaders, this one does no querying or diffing itself.
	 * getIndividualDataObjects leaves its results on the request as DataObject1, DataObject2,
	 * PERSONALITY_1, PERSONALITY_2 and DiffContents, so the attributes can be read only after that
	 * call.
	 */
	private HashMap getVersionVersionDiff(Long firstVersionId,Long secondVersionId,HttpServletRequest request) throws Exception{
		LinkedHashMap firstProperties=new LinkedHashMap();
		LinkedHashMap secondProperties=new LinkedHashMap();
		NCMConfigFileDiffViewController.getIndividualDataObjects(selectQueryUtils,firstVersionId,secondVersionId,request);			
		DataObject DO1=(DataObject)request.getAttribute("DataObject1");
		DataObject DO2=(DataObject)request.getAttribute("DataObject2");
		firstProperties=getFileProperties(DO1);
		secondProperties=getFileProperties(DO2);
		String personality1=(String)request.getAttribute("PERSONALITY_1");
		String personality2=(String)request.getAttribute("PERSONALITY_2");
		HashMap diffMap=(HashMap)request.getAttribute("DiffContents");
		return setAndReturnMap(firstProperties,secondProperties,personality1,personality2,diffMap);
	}

	/**
	 * The version is the left side and the draft the right, both in the property maps and in the
	 * argument order given to VersionUtils.getDiff. Each personality comes from the resource row
	 * of its own data object.
	 */
	private HashMap getVersionDraftDiff(Long versionId,Integer draftId) throws Exception{
		LinkedHashMap firstProperties=new LinkedHashMap();
		LinkedHashMap secondProperties=new LinkedHashMap();
		DataObject DO1=selectQueryUtils.getConfigFileDetails(new Long[]{versionId});
		firstProperties=getFileProperties(DO1);
		DataObject DO2=NCMConfigurationUtil.getInstance().getDraftDetails(persistence,new Integer[]{draftId});
		secondProperties=getDraftProperties(DO2);
		// Only the first row of each table is used; each query was given a single id.
		Row versionRow=DO1.getFirstRow("NCMVersion");
		Row draftRow=DO2.getFirstRow("NCMDraft");
		// FILE_CONTENTS is cast to InputStream, so the column must hold a stream, and the bytes
		// are read out in full before diffing.
		byte[] contents_1=VersionUtils.getByteArrayFromStream((InputStream)versionRow.get("FILE_CONTENTS"));
		byte[] contents_2=VersionUtils.getByteArrayFromStream((InputStream)draftRow.get("FILE_CONTENTS"));
		String personality1=NCMServerUtil.getPersonality((Long)DO1.getFirstValue("Resources", "RESOURCEID"));
		String personality2=NCMServerUtil.getPersonality((Long)DO2.getFirstValue("Resources", "RESOURCEID"));
		HashMap diffMap=VersionUtils.getDiff(contents_1, contents_2,personality1,personality2);
		return setAndReturnMap(firstProperties,secondProperties,personality1,personality2,diffMap);
	}

	/**
	 * This mirrors getVersionDraftDiff with the sides swapped: the draft is loaded first and
	 * becomes the left column and the first argument to the diff.
	 */
	private HashMap getDraftVersionDiff(Integer draftId,Long versionId ) throws Exception{
		LinkedHashMap firstProperties=new LinkedHashMap();
		LinkedHashMap secondProperties=new LinkedHashMap();
		DataObject DO1=NCMConfigurationUtil.getInstance().getDraftDetails(persistence,new Integer[]{draftId});
		firstProperties=getDraftProperties(DO1);
		DataObject DO2=selectQueryUtils.getConfigFileDetails(new Long[]{versionId});
		secondProperties=getFileProperties(DO2);
		Row draftRow=DO1.getFirstRow("NCMDraft");
		Row versionRow=DO2.getFirstRow("NCMVersion");
		byte[] contents_1=VersionUtils.getByteArrayFromStream((InputStream)draftRow.get("FILE_CONTENTS")); 
		byte[] contents_2=VersionUtils.getByteArrayFromStream((InputStream)versionRow.get("FILE_CONTENTS"));
		String personality1=NCMServerUtil.getPersonality((Long)DO1.getFirstValue("Resources", "RESOURCEID"));
		String personality2=NCMServerUtil.getPersonality((Long)DO2.getFirstValue("Resources", "RESOURCEID"));
		HashMap diffMap=VersionUtils.getDiff(contents_1, contents_2,personality1,personality2);
		return setAndReturnMap(firstProperties,secondProperties,personality1,personality2,diffMap);
	}

	private HashMap getDraftDraftDiff(Integer draft_id_1, Integer draft_id_2) throws Exception {
		LinkedHashMap firstProperties=new LinkedHashMap();
		LinkedHashMap secondProperties=new LinkedHashMap();
		// Both drafts are fetched in one query. The rows of each draft are then separated out, so
		// that each side's properties, resource and contents come from its own draft and not from
		// whichever row happens to be first.
		DataObject dobj=NCMConfigurationUtil.getInstance().getDraftDetails(persistence,new Integer[]{draft_id_1,draft_id_2});
		Row draft1Row=new Row("NCMDraft");
		draft1Row.set("DRAFT_ID",draft_id_1);
		Row draft2Row=new Row("NCMDraft");
		draft2Row.set("DRAFT_ID",draft_id_2);
		// The probe rows carry only DRAFT_ID, and findRow replaces each probe with the fetched
		// NCMDraft row for that id. That fetched row supplies FILE_CONTENTS below.
		draft1Row=dobj.findRow(draft1Row);
		draft2Row=dobj.findRow(draft2Row);
		List tableList_draft=new ArrayList();
		tableList_draft.add("NCMDraft");
		tableList_draft.add("NCMDraftVersion");
		tableList_draft.add("NCMVersion");
		tableList_draft.add("NCMResourceDraft");
		tableList_draft.add("Resources");

		// This extracts, for one draft row, the related rows from the five listed tables, so
		// getFirstRow on the sub-object returns that draft's own version and resource.
		DataObject DO1 = dobj.getDataObject(tableList_draft,draft1Row);
		firstProperties = getDraftProperties(DO1);  
		DataObject DO2 = dobj.getDataObject(tableList_draft,draft2Row);
		secondProperties = getDraftProperties(DO2);

		byte[] contents_1=VersionUtils.getByteArrayFromStream((InputStream)draft1Row.get("FILE_CONTENTS"));
		byte[] contents_2=VersionUtils.getByteArrayFromStream((InputStream)draft2Row.get("FILE_CONTENTS"));
		String personality1=NCMServerUtil.getPersonality((Long)DO1.getFirstValue("Resources", "RESOURCEID"));
		String personality2 = NCMServerUtil.getPersonality((Long)DO2.getFirstValue("Resources", "RESOURCEID"));
		HashMap diffMap=VersionUtils.getDiff(contents_1, contents_2,personality1,personality2);
		return  setAndReturnMap(firstProperties,secondProperties,personality1,personality2,diffMap);
	}

	/**
	 * One data object holds the draft, its base version, the config file and the resource. Both
	 * property builders read from it, with the draft on the left and the base version on the
	 * right.
	 */
	private HashMap getDraftBaseVersionDiff(Integer draftId) throws Exception{
		LinkedHashMap firstProperties = new LinkedHashMap();
		LinkedHashMap secondProperties = new LinkedHashMap();
		DataObject dobj = selectQueryUtils.getDraftandBaseVersionDetails(draftId);
		firstProperties = getDraftProperties(dobj);
		secondProperties = getFileProperties(dobj);
		Row draftRow = new Row("NCMDraft");
		draftRow.set("DRAFT_ID", draftId);
		// The draft row is found by its id rather than taken as the first row, while the base
		// version is taken as the first NCMVersion row.
		draftRow = dobj.findRow(draftRow);
		Row baseVersionRow = dobj.getFirstRow("NCMVersion");
		byte[] draftContents = VersionUtils.getByteArrayFromStream((InputStream)draftRow.get("FILE_CONTENTS"));
		byte[] baseVerContents = VersionUtils.getByteArrayFromStream((InputStream)baseVersionRow.get("FILE_CONTENTS"));
		String personality1 = NCMServerUtil.getPersonality((Long)dobj.getFirstValue("Resources", "RESOURCEID"));  
		String personality2 = personality1;//both personalities will be same
		// Because both personalities are the same value, getDiffTable always applies the
		// context-specific diff for this type whenever the personality is non-null.
		HashMap diffMap = VersionUtils.getDiff(draftContents, baseVerContents,personality1,personality2);
		return setAndReturnMap(firstProperties,secondProperties,personality1,personality2,diffMap);
	}
	/*
	  	  RETURNS HASHMAP WITH FOLLOWING KEYS
	  	  FIRST_PROPERTIES
	  	  SECOND_PROPERTIES
	  	  PERSONALITY_1
	  	  PERSONALITY_2
	  	  DIFF_MAP
	  	 */

	private HashMap setAndReturnMap(LinkedHashMap firstProperties,LinkedHashMap secondProperties,String personality1,String personality2,HashMap diffMap){
		HashMap toReturnMap=new HashMap();
		toReturnMap.put("FIRST_PROPERTIES", firstProperties);
		toReturnMap.put("SECOND_PROPERTIES", secondProperties);
		toReturnMap.put("PERSONALITY_1", personality1);
		toReturnMap.put("PERSONALITY_2", personality2);
		toReturnMap.put("DIFF_MAP", diffMap);
		return toReturnMap;
	}
	/**
	 * The LinkedHashMap keeps insertion order, and that order is the display order in
	 * getDiffInfoTable. The keys are ResourceId, FILE_TYPE, then localized labels for file type,
	 * version number, annotation, changed by and created on. The first two keys are removed before
	 * display.
	 */
	private LinkedHashMap getFileProperties(DataObject dobj) throws Exception {
		LinkedHashMap properties = new LinkedHashMap();
		Row versionRow = dobj.getFirstRow("NCMVersion");
		Row configFileRow = dobj.getFirstRow("NCMConfigFile");
		Row resourcesRow = dobj.getFirstRow("Resources");	
		Long resourceId=(Long)resourcesRow.get("RESOURCEID");
		properties.put("ResourceId", resourceId);
		properties.put("FILE_TYPE","CONFIGURATION");  
		String fileType = (String) configFileRow.get("FILE_TYPE");
		// Only the exact value "Startup" shows as start-up; every other value, including any other
		// case of that word, shows as running. A null FILE_TYPE throws here.
		if(fileType.equals("Startup")){
			fileType = I18N.getMsg("jsp.commonstr.StartUp");
		}else{
			fileType = I18N.getMsg("jsp.commonstr.Running");
		}
		properties.put(I18N.getMsg("jsp.configuration.ViewConfigFileDiff.ConfigFileType"), fileType);		
		// String.valueOf turns a missing version number into the text "null" instead of failing.
		String versionValue = String.valueOf(versionRow.get("VERSION_NO"));
		properties.put(I18N.getMsg("jsp.configuration.ViewConfigFileDiff.VersionNo"), versionValue);
		String annotation = (String) versionRow.get("ANNOTATION");
		properties.put(I18N.getMsg("jsp.commonstr.Annotation"), annotation);
		// CHANGED_BY must be non-null, because toString is called on it. ANNOTATION is stored as
		// is and may be null.
		String changedBy = versionRow.get("CHANGED_BY").toString();
		properties.put(I18N.getMsg("jsp.commonstr.ChangedBy"), changedBy);
		// The timestamp is converted to epoch milliseconds and formatted by NCMClientUtil, so the
		// shown format follows that utility.
		Timestamp timestampDate = (Timestamp)dobj.getFirstValue("NCMVersion", "TIMESTAMP");
		long dateValue = timestampDate.getTime();
		String createdTime = NCMClientUtil.getInstance().getFormatedDateString(dateValue);
		properties.put(I18N.getMsg("jsp.configuration.ViewConfigFileDiff.CreatedOn"), createdTime);
		return properties;
	}
	/**
	 * Produces the same map shape as getFileProperties, with draft fields in place of version
	 * fields and the same ResourceId and FILE_TYPE markers first.
	 */
	private LinkedHashMap getDraftProperties(DataObject dO)throws Exception{
		LinkedHashMap properties=new LinkedHashMap(); 
		Row draftRow = dO.getFirstRow("NCMDraft");
		Row resourcesRow = dO.getFirstRow("Resources");	
		Long resourceId=(Long)resourcesRow.get("RESOURCEID");
		properties.put("ResourceId", resourceId);
		properties.put("FILE_TYPE","DRAFT");
		String draftName = (String) draftRow.get("DRAFT_NAME");
		properties.put(I18N.getMsg("jsp.commonstr.DraftName"), draftName);
		// The base version text stays the localized not-available message when the data object has
		// no NCMVersion row.
		String versionValue = I18N.getMsg("ncm.ReportPdfUtil.NotAvailable");
		if(dO.getRows("NCMVersion").hasNext()){
			Row versionRow = dO.getFirstRow("NCMVersion");
			String versionValueTemp = String.valueOf(versionRow.get("VERSION_NO"));
			Integer draftId = (Integer) draftRow.get("DRAFT_ID");
			// A second query fetches the config file type of the base version. The raw FILE_TYPE
			// is appended without localization: for example, VERSION_NO 3 with "Running" gives "3
			// ( Running Configuration)".
			DataObject  dobj =  selectQueryUtils.getDraftandBaseVersionDetails(draftId);
			versionValueTemp +=  " ( " + (String) dobj.getFirstValue("NCMConfigFile", "FILE_TYPE") + " Configuration)";
			versionValue = versionValueTemp;
		}
		properties.put(I18N.getMsg("jsp.commonstr.BaseVersion"), versionValue);
		String annotation = (String) draftRow.get("ANNOTATION");
		properties.put(I18N.getMsg("jsp.commonstr.Annotation"), annotation);
		// OWNER_NAME must be non-null, because toString is called on it.
		String createdBy = draftRow.get("OWNER_NAME").toString();
		properties.put(I18N.getMsg("jsp.commonstr.CreatedBy"), createdBy);  
		Timestamp timestampDate = (Timestamp)dO.getFirstValue("NCMDraft", "MODIFIED_TIME");
		long dateValue = timestampDate.getTime();
		String modifiedTime = NCMClientUtil.getInstance().getFormatedDateString(dateValue);
		properties.put(I18N.getMsg("jsp.commonstr.LastModifiedOn"), modifiedTime); 
		return properties;
	}

	/**
	 * Places two per-resource tables side by side at equal width. The left table's value cells get
	 * a right border that acts as the divider.
	 */
	private PdfPTable getDoubleResourceDetailsTable(Long resourceId1,Long resourceId2) throws Exception{
		PdfPTable table =reportPdfUtil.getPdfPTable(2,100, 0, 0,1);
		int[] width={50,50};
		table.setWidths(width);
		table.getDefaultCell().setPadding(0);
		PdfPTable table1 = getSingleResourceDetailsTable(resourceId1,true);
		PdfPTable table2 = getSingleResourceDetailsTable(resourceId2,false);
		table.addCell(table1);
		table.addCell(table2);
		return table;
	}

	/**
	 * Gathers the host name, personality, model, IP address and last backup time for one resource.
	 * It builds a header row with a device icon and the host name, then a three-column label,
	 * colon and value grid with four rows.
	 */
	private PdfPTable getSingleResourceDetailsTable(Long resourceId,boolean isFirstTable)throws Exception{
		String hostName=NCMClientUtil.getInstance().getResourceName(resourceId);
		String personalityName=NCMServerUtil.getPersonality(resourceId);
		DataObject resourceDO = NCMServerUtil.getResourceModelDetails(resourceId);
		String model=(String)resourceDO.getFirstValue("NCMResource", "MODEL");
		String ipAddress=MessageBoard.getInstance().getIpAddress(resourceId);
		long backupTime=NCMServerUtil.getLastBackupTime(resourceId);
		String lastBackedupTime=I18N.getMsg("ncm.ReportPdfUtil.NotAvailable");//shown when no backup time is known
		if(backupTime!=-1){
			lastBackedupTime=NCMClientUtil.getInstance().getFormatedDateString(backupTime);        
		}

		//Resource details header table
		PdfPTable reourceDtlsHeaderTable =reportPdfUtil.getPdfPTable(1,100, 0, 0,0);
		reourceDtlsHeaderTable.getDefaultCell().setPadding(0);
		Phrase phrase=new Phrase(" "+hostName,flt);
		// The icon is read from a path under SERVER_HOME. If Image.getInstance fails, the
		// exception escapes to getView, which logs it and aborts the whole report.
		String Url = PDFThemeExt.SERVER_HOME+"/webapps/ncm/images/devices_ico.gif";
		Image imgObj=Image.getInstance(Url);
		imgObj.scalePercent(70);
		Phrase imgPhrase = new Phrase(new Chunk(imgObj,0,0));
		// Inserting at index 0 puts the icon in front of the host name text.
		phrase.add(0, imgPhrase);
		PdfPCell innerHeadCell=reportPdfUtil.getPdfPCell(phrase, innerTableHeader,innerTableHeader,0.5f,4f);
		innerHeadCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		innerHeadCell.setNoWrap(true);
		reourceDtlsHeaderTable.addCell(innerHeadCell);

		PdfPTable resourceInfoTable=reportPdfUtil.getPdfPTable(3,100, 0, 0,0);
		int[] width={28,2,70};
		resourceInfoTable.setWidths(width);
		resourceInfoTable.setHorizontalAlignment(Element.ALIGN_CENTER);
		Phrase colonPhrase=new Phrase(new String(":"),f0);
		// One colon cell instance is added in every row as the middle column.
		PdfPCell colonCell=reportPdfUtil.getPdfPCell(colonPhrase, repinnertitlebg, innerBody, 0);

		PdfPCell devieTypeLabelCell=reportPdfUtil.getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.commonstr.DeviceType"),f0), repinnertitlebg, innerBody, 0,4);
		PdfPCell deviceTypeValueCell=reportPdfUtil.getPdfPCell(new Phrase(personalityName,f0), repinnertitlebg, innerBody, 0,4);
		// The right border on value cells is drawn only for the left-hand table of a pair, so a
		// single-resource table has no divider.
		if(isFirstTable){
			deviceTypeValueCell.setBorderWidth(1);
			deviceTypeValueCell.setBorder(Rectangle.RIGHT);
		}

		PdfPCell modelLableCell=reportPdfUtil.getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.commonstr.Model"),f0), repinnertitlebg, innerBody, 0,4);
		modelLableCell.setPaddingBottom(8);
		PdfPCell modelValueCell=reportPdfUtil.getPdfPCell(new Phrase(model,f0), repinnertitlebg, innerBody, 0,4);
		modelValueCell.setPaddingBottom(8);
		if(isFirstTable){
			modelValueCell.setBorderWidth(1);
			modelValueCell.setBorder(Rectangle.RIGHT);
		}
		PdfPCell ipaddressLabelCell=reportPdfUtil.getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.commonstr.IpAddress"),f0), repinnertitlebg, innerBody, 0,4);
		ipaddressLabelCell.setPaddingBottom(8);
		PdfPCell ipaddressValueCell=reportPdfUtil.getPdfPCell(new Phrase(ipAddress,f0), repinnertitlebg, innerBody, 0,4);
		ipaddressValueCell.setPaddingBottom(8);
		if(isFirstTable){
			ipaddressValueCell.setBorderWidth(1);
			ipaddressValueCell.setBorder(Rectangle.RIGHT);
		}

		PdfPCell lastBkupLabelCell=reportPdfUtil.getPdfPCell(new Phrase(" "+I18N.getMsg("jsp.commonstr.LastBackupAt"),f0),  repinnertitlebg, innerBody, 0,4);
		lastBkupLabelCell.setPaddingBottom(8);
		PdfPCell lastBkupValueCell=reportPdfUtil.getPdfPCell(new Phrase(lastBackedupTime,f0),  repinnertitlebg, innerBody, 0,4);
		lastBkupValueCell.setPaddingBottom(8);
		if(isFirstTable){
			lastBkupValueCell.setBorderWidth(1);
			lastBkupValueCell.setBorder(Rectangle.RIGHT);
		}

		resourceInfoTable.addCell(devieTypeLabelCell);
		resourceInfoTable.addCell(colonCell);
		resourceInfoTable.addCell(deviceTypeValueCell);
		resourceInfoTable.addCell(modelLableCell);
		resourceInfoTable.addCell(colonCell);
		resourceInfoTable.addCell(modelValueCell);
		resourceInfoTable.addCell(ipaddressLabelCell);
		resourceInfoTable.addCell(colonCell);
		resourceInfoTable.addCell(ipaddressValueCell);
		resourceInfoTable.addCell(lastBkupLabelCell);
		resourceInfoTable.addCell(colonCell);
		resourceInfoTable.addCell(lastBkupValueCell);

		// The four-row grid is wrapped in a cell and appended under the header row.
		PdfPCell cell=new PdfPCell(resourceInfoTable);
		cell.setColspan(2);
		reourceDtlsHeaderTable.addCell(cell);
		return reourceDtlsHeaderTable;
	}

	/**
	 * The diff map holds line vectors firstFile and secondFile and per-line status vectors
	 * firstDiff and secondDiff, all indexed by aligned row. A status of "0" on both sides means
	 * the row is unchanged.
	 */
	private PdfPTable getDiffTable(HashMap diffMap,String personality1,String personality2,boolean showAllLines,String title1,String title2)throws Exception{
		boolean isSamePersonality = personality1!=null && personality2!=null && personality1.equals(personality2);
		// The context-specific diff replaces diffMap only when both personalities are non-null and
		// equal. That replacement is the map the showStatus branch later reads.
		if(isSamePersonality )diffMap= VersionUtils.getContextSpecificDiff(diffMap, personality1);
		Vector file1Contents=(Vector)diffMap.get("firstFile");
		Vector file2Contents=(Vector)diffMap.get("secondFile");
		Vector firstDiff=(Vector)diffMap.get("firstDiff");
		Vector secondDiff=(Vector)diffMap.get("secondDiff");
		boolean isFilesDiffers=false;
		String diff1=null;
		String diff2=null;
		int diffArraySize=0;
		// The count is the number of rows where both statuses are not "0". For example, firstDiff
		// "0","1","0" and secondDiff "0","2","3" give 2. secondDiff must be at least as long as
		// firstDiff.
		for(int i=0;i<firstDiff.size();i++){
			diff1=(String)firstDiff.get(i);
			diff2=(String) secondDiff.get(i);
			if(diff1.equals(diff2)&& diff1.equals(new String("0"))){
				// unchanged line on both sides
			}else{
				isFilesDiffers=true;
				diffArraySize++;
			}
		}

		PdfPTable diffHeader =reportPdfUtil.getPdfPTable(2,100,0,0,0);
		int[] widths={50,50};
		diffHeader.setWidths(widths);
		diffHeader.getDefaultCell().setPadding(25);
		diffHeader.setSplitLate(false);
		String showLines=(showAllLines)?I18N.getMsg("All Lines"):I18N.getMsg("All Diff Lines");//No I18N
		String totalDiffNo=I18N.getMsg("jsp.configuration.ViewDiff.TotalNumber")+":"+diffArraySize;
		PdfPCell diffHeadcell1 = reportPdfUtil.getPdfPCell(new Phrase(showLines, innerHeaderFont), white, repborder,0,4);
		PdfPCell diffHeadcell2 = reportPdfUtil.getPdfPCell(new Phrase(totalDiffNo,blueSmallTitleFont), white, repborder, 0,4);
		diffHeader.getDefaultCell().setVerticalAlignment(Element.ALIGN_MIDDLE);
		diffHeadcell1.setHorizontalAlignment(Element.ALIGN_LEFT);
		diffHeadcell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
		diffHeader.getDefaultCell().setBorderWidth(0);
		diffHeader.getDefaultCell().setPaddingTop(4);
		diffHeader.addCell(diffHeadcell1);
		diffHeader.addCell(diffHeadcell2);

		// Four columns hold a line number and content for each side at widths 8, 42, 8 and 42.
		// Rows are kept whole rather than split across pages.
		PdfPTable diffContentsTable =reportPdfUtil.getPdfPTable(4,100,0,0,0);
		int[] width1={8,42,8,42};
		diffContentsTable.setWidths(width1);
		diffContentsTable.setSplitRows(false);
		diffContentsTable.setSplitLate(false);
		PdfPCell lineHeader = reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("ncm.ReportPdfUtil.Line"),flt), innerTableHeader,innerBody,0.5f,4f);
		PdfPCell title1Header=reportPdfUtil.getPdfPCell(new Phrase(title1,flt),  innerTableHeader,innerBody,0.5f,4f);
		PdfPCell title2Header=reportPdfUtil.getPdfPCell(new Phrase(title2,flt), innerTableHeader,innerBody,0.5f,4f);
		title1Header.setHorizontalAlignment(Element.ALIGN_CENTER);
		title2Header.setHorizontalAlignment(Element.ALIGN_CENTER);

		// Every aligned row is rendered. The loop walks the longer file, but i indexes both status
		// vectors and both files, so all four vectors need at least that many elements or
		// elementAt throws.
		if(showAllLines){
			diffContentsTable.addCell(lineHeader);
			diffContentsTable.addCell(title1Header);
			diffContentsTable.addCell(lineHeader);
			diffContentsTable.addCell(title2Header);
			int i=0;
			Vector fileToIterate = (file1Contents.size()>file2Contents.size()) ? file1Contents : file2Contents;
			for (Iterator it = fileToIterate.iterator();it.hasNext(); i++) {
				String val1 = (String) firstDiff.elementAt(i);
				Color bgColor1=reportPdfUtil.getBackgroundColor(val1);
				String rowData1 = (String) file1Contents.elementAt(i);
				// Empty lines become a single space; a null line passes through unchanged.
				rowData1=(rowData1!=null && rowData1.equals(""))?" ":rowData1;
				String val2 = (String) secondDiff.elementAt(i);
				Color bgColor2=reportPdfUtil.getBackgroundColor(val2);
				String rowData2 = (String) file2Contents.elementAt(i);
				// The number shown is 1-based and the same on both sides: index 0 shows as 1. It
				// is the aligned row position, not the line's own position in its file.
				int lineNoToShow=i+1;
				rowData2=(rowData2!=null && rowData2.equals(""))?" ":rowData2;
				Phrase linePhrase=new Phrase(String.valueOf(lineNoToShow),f1);
				PdfPCell lineCell1=reportPdfUtil.getPdfPCell(linePhrase, white, innerBody, 0.5f,3f);
				Phrase rowPhrase1=new Phrase(rowData1,f0);
				PdfPCell rowCell1=reportPdfUtil.getPdfPCell(rowPhrase1, bgColor1, innerBody, 0.5f,3f); 
				rowCell1.setHorizontalAlignment(Element.ALIGN_LEFT);
				PdfPCell lineCell2=reportPdfUtil.getPdfPCell(linePhrase, white, innerBody, 0.5f,3f);
				Phrase rowPhrase2=new Phrase(rowData2,f0);
				PdfPCell rowCell2=reportPdfUtil.getPdfPCell(rowPhrase2, bgColor2, innerBody, 0.5f,3f); 
				rowCell1.setHorizontalAlignment(Element.ALIGN_LEFT);
				diffContentsTable.addCell(lineCell1);
				diffContentsTable.addCell(rowCell1);
				diffContentsTable.addCell(lineCell2);
				diffContentsTable.addCell(rowCell2);
				// The iterator only counts rows; all data comes from index i, which the loop
				// header increments.
				it.next();
			}
		}else if(isFilesDiffers){ 
			diffContentsTable.addCell(lineHeader);
			diffContentsTable.addCell(title1Header);
			diffContentsTable.addCell(lineHeader);
			diffContentsTable.addCell(title2Header);
			// Rows are taken from showStatus positions. Only entries longer than two characters
			// are candidates; for example, an entry of length 2 is skipped whatever the statuses
			// say. Rows unchanged on both sides are then skipped too. Here empty lines are not
			// replaced by a space.
			if(isSamePersonality){
				Vector showStatus = (Vector)diffMap.get("showStatus");
				Integer lineNo = 0;
				for(Iterator it = showStatus.iterator();it.hasNext();lineNo++) {
					String showData = (String) it.next();
					if (showData.length()> 2) {
						// "0" on both sides means the line is unchanged
						String val1 = (String) firstDiff.elementAt(lineNo);
						String val2 = (String) secondDiff.elementAt(lineNo);
						if(val1.equals("0") && val2.equals("0")){
							continue;		    			
						}

						String rowData1 = (String) file1Contents.get(lineNo);
						Color bgColor1=reportPdfUtil.getBackgroundColor(val1);
						int lineNoToShow=lineNo+1;
						String rowData2 = (String) file2Contents.get(lineNo);
						Color bgColor2=reportPdfUtil.getBackgroundColor(val2);
						Phrase linePhrase=new Phrase(String.valueOf(lineNoToShow),f1);
						PdfPCell lineCell1=reportPdfUtil.getPdfPCell(linePhrase, white, innerBody, 0.5f,3f);
						Phrase rowPhrase1=new Phrase(rowData1,f0);
						PdfPCell rowCell1=reportPdfUtil.getPdfPCell(rowPhrase1, bgColor1, innerBody, 0.5f,3f); 
						rowCell1.setHorizontalAlignment(Element.ALIGN_LEFT);
						PdfPCell lineCell2=reportPdfUtil.getPdfPCell(linePhrase, white, innerBody, 0.5f,3f);
						Phrase rowPhrase2=new Phrase(rowData2,f0);
						PdfPCell rowCell2=reportPdfUtil.getPdfPCell(rowPhrase2, bgColor2, innerBody, 0.5f,3f); 
						rowCell1.setHorizontalAlignment(Element.ALIGN_LEFT);
						diffContentsTable.addCell(lineCell1);
						diffContentsTable.addCell(rowCell1);
						diffContentsTable.addCell(lineCell2);
						diffContentsTable.addCell(rowCell2);
					}
				}
			}else{
				// For rows that differ, each side's line number and content pair is added only
				// when that side qualifies. Cells fill the four-column grid in order, so a row
				// that adds only one pair leaves the next cells to continue that table row.
				Integer i=0;
				Vector fileToIterate = (file1Contents.size()>file2Contents.size()) ? file1Contents : file2Contents;
				for (Iterator it = fileToIterate.iterator();it.hasNext(); i++) {
					String val1 = (String) firstDiff.elementAt(i);
					String val2 = (String) secondDiff.elementAt(i);
					if(val1.equals("0") && val2.equals("0")){
						// The iterator must advance before continue, because the for update only
						// increments i. Without it hasNext would stay true and i would run past
						// the vectors.
						it.next();
						continue;		    			
					}
					Color bgColor1=reportPdfUtil.getBackgroundColor(val1);
					// Whether a side counts as changed by color depends on the color ReportPdfUtil
					// returns for the status, compared against pure white.
					boolean showContent1=(!bgColor1.equals(Color.WHITE));
					String rowData1 = (String) file1Contents.elementAt(i);
					rowData1=(rowData1!=null && rowData1.equals(""))?" ":rowData1;
					Color bgColor2=reportPdfUtil.getBackgroundColor(val2);
					boolean showContent2=(!bgColor1.equals(Color.WHITE));
					String rowData2 = (String) file2Contents.elementAt(i);
					rowData2=(rowData2!=null && rowData2.equals(""))?" ":rowData2;
					int lineNoToShow=i+1;
					Phrase linePhrase=new Phrase(String.valueOf(lineNoToShow),f1);
					PdfPCell lineCell1=reportPdfUtil.getPdfPCell(linePhrase, white, innerBody, 0.5f,3f);
					Phrase rowPhrase1=new Phrase(rowData1,f0);
					PdfPCell rowCell1=reportPdfUtil.getPdfPCell(rowPhrase1, bgColor1, innerBody, 0.5f,3f); 
					rowCell1.setHorizontalAlignment(Element.ALIGN_LEFT);
					PdfPCell lineCell2=reportPdfUtil.getPdfPCell(linePhrase, white, innerBody, 0.5f,3f);
					Phrase rowPhrase2=new Phrase(rowData2,f0);
					PdfPCell rowCell2=reportPdfUtil.getPdfPCell(rowPhrase2, bgColor2, innerBody, 0.5f,3f); 
					rowCell1.setHorizontalAlignment(Element.ALIGN_LEFT);
					// Status values "1", "2" and "3" force the pair to be shown even when the
					// color test did not.
					if(showContent1 ||val1.equals(String.valueOf("3"))||val1.equals(String.valueOf("2"))||val1.equals(String.valueOf("1"))){
						showContent1=true;
					}
					if(showContent1){
						diffContentsTable.addCell(lineCell1);
						diffContentsTable.addCell(rowCell1);
					}
					if(showContent2 ||val2.equals(String.valueOf("3"))||val2.equals(String.valueOf("2"))||val2.equals(String.valueOf("1"))){
						showContent2=true;
					}
					if(showContent2){
						diffContentsTable.addCell(lineCell2);
						diffContentsTable.addCell(rowCell2);
					}
					it.next();
				}
			}
		}else{
			// When nothing differs and full output is off, a single 50-point cell spanning all
			// four columns carries the no-difference message.
			PdfPCell noDiffCell=reportPdfUtil.getPdfPCell(new Phrase(I18N.getMsg("jsp.configuration.ViewDiff.NoDiffAvailable"), blueSmallTitleFont), Color.WHITE, repborder, 0.5f);
			noDiffCell.setColspan(4);noDiffCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			noDiffCell.setHorizontalAlignment(Element.ALIGN_CENTER);noDiffCell.setFixedHeight(50);
			diffContentsTable.addCell(noDiffCell);
		}
		// The contents table goes into a cell spanning both header columns, so the title and total
		// sit on one row above the full-width table.
		PdfPCell contentsCell=new PdfPCell(diffContentsTable);
		contentsCell.setColspan(2);
		diffHeader.addCell(contentsCell);
		return diffHeader;
	}

	/**
	 * Reads the FILE_TYPE marker for the title, then removes it from the caller's map. After that,
	 * every remaining key becomes a label row in insertion order, and each value is cast to
	 * String, so ResourceId must already be gone.
	 */
	private PdfPTable getDiffInfoTable(LinkedHashMap properties,boolean isFirstTable)throws Exception{
		PdfPTable table=reportPdfUtil.getPdfPTable(1,100, 0, 0, 0);
		String title=(String)properties.get("FILE_TYPE");
		if(title.equals("CONFIGURATION")){
			title=I18N.getMsg("ncm.vct.Configuration_Details");
		}else{
			title=I18N.getMsg("ncm.vct.Draft_Details");
		}
		PdfPCell innerHeadCell=reportPdfUtil.getPdfPCell(new Phrase(title,flt), innerTableHeader,innerTableHeader,0.5f,4f);
		innerHeadCell.setVerticalAlignment(Element.ALIGN_MIDDLE);innerHeadCell.setBorder(Rectangle.RIGHT);
		innerHeadCell.setNoWrap(true);
		table.addCell(innerHeadCell);
		properties.remove("FILE_TYPE");
		PdfPTable fileInfoTable=reportPdfUtil.getPdfPTable(3,100,0,0,0);
		int[] width={38,2,60};  
		fileInfoTable.setWidths(width);
		fileInfoTable.getDefaultCell().setPadding(0);;
		Phrase colonPhrase=new Phrase(new String(":"),f0);
		PdfPCell colonCell=reportPdfUtil.getPdfPCell(colonPhrase, repinnertitlebg, innerBody, 0);
		Iterator it = properties.keySet().iterator();
		while(it.hasNext()){
			String key=(String)it.next();
			String value=(String)properties.get(key);
			PdfPCell labelCell=reportPdfUtil.getPdfPCell(new Phrase(" "+key,f0), repinnertitlebg, innerBody, 0,4);
			PdfPCell valueCell=reportPdfUtil.getPdfPCell(new Phrase(value,f0), repinnertitlebg, innerBody, 0,4);
			// Only the left-hand table draws a right border on its value cells, which forms the
			// divider between the two sides.
			if(isFirstTable){
				valueCell.setBorderWidth(1f);
				valueCell.setBorder(Rectangle.RIGHT);
			}
			fileInfoTable.addCell(labelCell);
			fileInfoTable.addCell(colonCell);
			fileInfoTable.addCell(valueCell);

		}
		PdfPCell cell=new PdfPCell(fileInfoTable);
		table.addCell(cell);
		return table;
	}
}
