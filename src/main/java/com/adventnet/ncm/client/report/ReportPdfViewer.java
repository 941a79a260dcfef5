/*
 * Turns a report view into PDF content in one of two ways. Single-view branches return the Element
 * built by a new ReportPdfUtil and leave placing it to the caller. Composite branches write
 * header, graph, table and spacer elements into doc themselves and return only a blank white cell.
 * Because composite output goes into doc before getView returns, the order of the doc.add calls is
 * the order on the page. Included views share the incoming request, so an attribute set on it in
 * one branch is still there for every view rendered after it. canAddInParent answers false for
 * every view, and addInView adds nothing.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.pdf.PDFTheme;
import com.adventnet.client.view.pdf.PDFView;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.util.EOLUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Renders report views into a PDF. getView is keyed first by the model's view name, then by the
 * CUSTOMIZE_DATA_VIEWNAME request parameter.
 */
public class ReportPdfViewer extends PDFView {
	
	/**
	 * Returns either a built element or, for a composite report, a blank cell after writing into
	 * doc. Exceptions from ReportPdfUtil, includeView or doc.add reach the caller; only the EOL
	 * branch prints the stack trace before rethrowing.
	 */
	@Override
	public Element getView(ServletContext sc, ViewContext viewcontext, Object parent, Document doc, PdfWriter pdfWriter, PDFTheme theme, String boxType) throws Exception {
		// A null view name throws NullPointerException at the first equals call below, before any
		// branch is chosen.
		String viewType = viewcontext.getModel().getViewName();
		HttpServletRequest request = viewcontext.getRequest();
		// May be null; only the else-if below tests it, and when it is null and no view name
		// matched, control reaches the fallback chunk at the end.
		String customizeDataViewName = request.getParameter("CUSTOMIZE_DATA_VIEWNAME");
		String userReportName = request.getParameter("USER_REPORT_VIEWNAME");
		// A new helper is built on each call, so the font set next is configured on this call's
		// own instance.
		ReportPdfUtil reportPdfUtil = new ReportPdfUtil();
		// The theme must be a PDFThemeExt, or this cast throws ClassCastException before any
		// branch runs.
		reportPdfUtil.setFontForPDF((PDFThemeExt)theme);
		
		// These view-name branches come before the CUSTOMIZE_DATA_VIEWNAME checks. The composite
		// branches below include views by these same names, such as NCMHeaderInfoView and
		// HardwareInventoryTableReport.
		if ( viewType.equals("NCMHeaderInfoView" )) {
			// The helper result is cast to Element; a result of any other type throws
			// ClassCastException here.
			return (Element) reportPdfUtil.getReportHeaderInfoForReportTemplates(doc,viewcontext);
		}
		else if ( viewType.equals("NCMConfigConflictGraphView" )) {
			// The graph builders take the raw request, while the table builders take the view
			// context.
			Element pieGraph = (Element) reportPdfUtil.getConfigConflictRepPieGraph(doc,request);
			return pieGraph;
		}
		else if ( viewType.equals("NCMConfConflictView_Table" )) {
			return (Element) reportPdfUtil.getStartupRunningConflictReportTablePdf( doc,viewcontext);
		}
		else if ( viewType.equals("NCMConfigChangedDevicesGraphView" )) {
			Element pieGraph = (Element) reportPdfUtil.getConfigChangedRepPieGraph(doc,request);
			return pieGraph;
		}
		else if ( viewType.equals("ConfigChangesReportTab_Changed") ) {
			return (Element) reportPdfUtil.getConfigChangesReportTablePdf( doc,viewcontext);
		}
		else if ( viewType.equals("HardwareInventoryTableReport") ) {
			// Builders that need sc, parent, pdfWriter, theme and boxType get exactly the
			// arguments this method received.
			return (Element) reportPdfUtil.getNetworkInventoryReportTablePdf(sc, viewcontext,parent, doc, pdfWriter, theme, boxType);
		}
		else if ( viewType.equals("ConfigChangeTrendGraphView") ) {
			Element graph = (Element) reportPdfUtil.getChangeTrendReportGraph(doc,request);
			return graph;
		}
		else if ( viewType.equals("OSVersionListingView") ) {
			return (Element) reportPdfUtil.getOSVersionReportTablePdf(sc, viewcontext,parent, doc, pdfWriter, theme, boxType);
		}
		else if ( viewType.equals("DeviceModelListingView") ) {
			return (Element) reportPdfUtil.getDeviceModelReportTablePdf(sc, viewcontext,parent, doc, pdfWriter, theme, boxType);
		}
		else if ( viewType.equals("CustomTemplateResultView") ){
			return (Element) reportPdfUtil.getScriptExecutionOutputPdf(doc,viewcontext);
		}
		else if ( viewType.equals("NCMCompPolicyReportView") ) {
			return (Element) reportPdfUtil.getPolicyComplianceReportPdf(sc, viewcontext, parent, doc, pdfWriter, theme, boxType, request);
		}
		else if(viewType.equals("NCMDDCompDataView") || viewType.equals("ComplianceReport_Device")){
			return (Element) reportPdfUtil.getDeviceComplianceReportPdf(doc,viewcontext);
		}
		else if(viewType.equals("NCMDGCompDataView") || viewType.equals("NCMCompCheckSchReportView")){
			return (Element) reportPdfUtil.getDeviceGroupComplianceReportPdf(sc, viewcontext, parent, doc, pdfWriter, theme, boxType);
		}
		else if(viewType.equals("SwitchPortSchReportView")){
			// The same group builder is reached again through SPM_DG_ReportView and SPMReport_RTab
			// below, where its result is added to doc instead of being returned.
			return (Element) reportPdfUtil.getDeviceGroupSPMReportPdf(sc, viewcontext, parent, doc, pdfWriter, theme, boxType);
		}
		else if (customizeDataViewName != null) {
			if (customizeDataViewName.equals("UserUploadRequestReport_RTab")) {
				// Three sections are written in a fixed order: pending, approved, rejected. Each
				// has a header table, its list view, then a spacer table.
				doc.add(reportPdfUtil.getHeaderTable("Pending Request"));
				ViewContext vc = ViewContext.getViewContext("PendingRequestListView", request);
				// Render type 3 is set on every included context before includeView.
				vc.setRenderType(3);
				// No instanceof check follows, and the spacer below is added whatever includeView
				// returns.
				Object obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);

				doc.add(reportPdfUtil.getDummyTable());

				doc.add(reportPdfUtil.getHeaderTable("Approved Request"));
				vc = ViewContext.getViewContext("ApprovedRequestAuditListView",request);
				vc.setRenderType(3);
				obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);

				doc.add(reportPdfUtil.getDummyTable());

				doc.add(reportPdfUtil.getHeaderTable("Rejected Request"));
				vc = ViewContext.getViewContext("RejectedRequestAuditListView",request);
				vc.setRenderType(3);
				obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);

				doc.add(reportPdfUtil.getDummyTable());

				// An empty phrase, white on white, with 0 as the last argument, used as a
				// placeholder.
				return reportPdfUtil.getPdfPCell(new Phrase(""), Color.WHITE, Color.WHITE, 0);
			}
			else if (customizeDataViewName.equals("UserAccessReport_RTab")){
				// The user-access table goes into doc here rather than being returned. The cast
				// throws ClassCastException if the helper returns anything but an Element.
				doc.add((Element)reportPdfUtil.getUserAccessReportTablePdf(sc, viewcontext, parent, doc, pdfWriter, theme, boxType));
				doc.add(reportPdfUtil.getDummyTable());
				return reportPdfUtil.getPdfPCell(new Phrase(""), Color.WHITE, Color.WHITE, 0);
			}
		
			else if ( customizeDataViewName.equals("ConflictReport_RTab") || customizeDataViewName.equals("ConflictReport_DG") ){
				// Header, then graph, then table, each through its own new ViewContext with render
				// type 3.
				ViewContext vc = ViewContext.getViewContext("NCMHeaderInfoView",request);
				vc.setRenderType(3);
				Object obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				// Only Element results are added to doc. Any other result, including null, is
				// dropped.
				if ( obj != null && obj instanceof Element) {
					doc.add((Element)obj);
				}
				// A graph that yields no Element leaves no gap, because its spacer is skipped too.
				vc = ViewContext.getViewContext("NCMConfigConflictGraphView",request);
				vc.setRenderType(3);
				obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				if ( obj != null && obj instanceof Element){
					doc.add((Element)obj);
					// The spacer is added only when the graph produced an Element.
					doc.add(reportPdfUtil.getDummyTable());
				}
				// loginID.toString() below throws NullPointerException if no analysed login ID is
				// returned.
				Long loginID = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request);
				// Every value is a String; the login ID is turned into text with toString.
				HashMap parameterMap = new HashMap();
				parameterMap.put("CUSTOMIZE_DATA_VIEWNAME", customizeDataViewName);
				parameterMap.put("CONFLICT_TYPE", "CONFLICT");
				parameterMap.put("CREATED_LOGIN_ID", loginID.toString());
				// The wrapper carries only these three parameters. The conflict table sees
				// CONFLICT_TYPE=CONFLICT and the creator ID instead of the original request's
				// parameters.
				HttpReqWrapper requestWrapper = new HttpReqWrapper("/",parameterMap,new HashMap());
				// The wrapper starts with an empty attribute map. The select-query attribute is
				// copied across by key so the table view can read it.
				requestWrapper.setAttribute(ReportTemplateUtil.SELECTQUERYID, request.getAttribute(ReportTemplateUtil.SELECTQUERYID));
				// Only this include uses the wrapper; the header and graph above were rendered
				// with the original request.
				vc = ViewContext.getViewContext("NCMConfConflictView_Table",requestWrapper);
				vc.setRenderType(3);
				obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				if ( obj != null && obj instanceof Element) {
					doc.add((Element)obj);
					doc.add(reportPdfUtil.getDummyTable());
				}
				// The blank cell is returned whether or not any of the three includes produced an
				// Element.
				return reportPdfUtil.getPdfPCell(new Phrase(""), Color.WHITE, Color.WHITE, 0);
			}

			else if( customizeDataViewName.equals("ConfigChangesReport_RTab") || customizeDataViewName.equals("ConfigChangesReport_DG") ){
				// Same header, graph, table layout as the conflict report. Here the table uses the
				// original request, and no spacer follows it.
				ViewContext vc = ViewContext.getViewContext("NCMHeaderInfoView",request);
				vc.setRenderType(3);
				Object obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				if ( obj != null && obj instanceof Element ){
					doc.add((Element)obj);
				}
				vc = ViewContext.getViewContext("NCMConfigChangedDevicesGraphView",request);
				vc.setRenderType(3);
				obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				if ( obj != null && obj instanceof Element){
					doc.add((Element)obj);
					doc.add(reportPdfUtil.getDummyTable());
				}
				vc = ViewContext.getViewContext("ConfigChangesReportTab_Changed",request);
				vc.setRenderType(3);
				obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				// The change table is added without a trailing spacer.
				if (obj != null && obj instanceof Element) {
					doc.add((Element)obj);
				}
				return reportPdfUtil.getPdfPCell(new Phrase(""), Color.WHITE, Color.WHITE, 0);
			}

			else if ( customizeDataViewName.equals("HardwareInventoryReport_RTab") || customizeDataViewName.equals("HardwareInventoryReport_DG") ) {
				// Header then inventory table; the spacer follows only a table that came back as
				// an Element.
				ViewContext vc = ViewContext.getViewContext("NCMHeaderInfoView",request);
				vc.setRenderType(3);
				Object obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				if(obj != null && obj instanceof Element){
					doc.add((Element)obj);
				}
				vc = ViewContext.getViewContext("HardwareInventoryTableReport",request);
				vc.setRenderType(3);
				obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				if ( obj != null && obj instanceof Element) {
					doc.add((Element)obj);
					doc.add(reportPdfUtil.getDummyTable());
				}
				return reportPdfUtil.getPdfPCell(new Phrase(""), Color.WHITE, Color.WHITE, 0);

			}

			else if ( customizeDataViewName.equals("ConfigChangeTrendReport_RTab") || customizeDataViewName.equals("ConfigChangeTrendReport_DG") || customizeDataViewName.equals("ConfigChangeTrendReport_Device") ) {
				// Three report names share one sequence: header, trend graph, change table.
				ViewContext vc = ViewContext.getViewContext("NCMHeaderInfoView",request);
				vc.setRenderType(3);
				Object obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				if(obj != null && obj instanceof Element){
					doc.add((Element)obj);
				}
				vc = ViewContext.getViewContext("ConfigChangeTrendGraphView",request);
				vc.setRenderType(3);
				obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				if ( obj != null && obj instanceof Element){
					doc.add((Element)obj);
					doc.add(reportPdfUtil.getDummyTable());
				}
				// Set on the shared request before the change table is included. It stays on the
				// request for everything rendered after it.
				request.setAttribute("FROM_CONFLICT_PDF", new Boolean(true));
				// This is the same table view the ConfigChangesReport branch includes, but here it
				// is rendered after FROM_CONFLICT_PDF has been set on the request.
				vc = ViewContext.getViewContext("ConfigChangesReportTab_Changed",request);
				vc.setRenderType(3);
				obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				if (obj != null && obj instanceof Element) {
					doc.add((Element)obj);
				}
				return reportPdfUtil.getPdfPCell(new Phrase(""), Color.WHITE, Color.WHITE, 0);
			}
			
			else if ( customizeDataViewName.equals("OperationAuditReport_RTab") || customizeDataViewName.equals("NCMOperationAuditView") ) {
				// The header is added only if it is an Element. The audit view after it is not
				// checked, and its spacer is added regardless.
				ViewContext vc = ViewContext.getViewContext("NCMHeaderInfoView",request);
				vc.setRenderType(3);
				Object obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				if(obj != null && obj instanceof Element){
					doc.add((Element)obj);
				}
				// The parameter value itself is the included view name. Both accepted names are
				// passed straight to getViewContext.
				vc = ViewContext.getViewContext(customizeDataViewName,request);
				vc.setRenderType(3);
				obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);

				doc.add(reportPdfUtil.getDummyTable());
				return reportPdfUtil.getPdfPCell(new Phrase(""), Color.WHITE, Color.WHITE, 0);
			}
			else if ( customizeDataViewName.equals("DeviceStatusReport_RTab") || customizeDataViewName.equals("DeviceStatusReport_DG") ) {
				// As in the operation audit branch, the included view is named by the parameter
				// value itself, and the spacer is added without checking obj.
				ViewContext vc = ViewContext.getViewContext("NCMHeaderInfoView",request);
				vc.setRenderType(3);
				Object obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				if(obj != null && obj instanceof Element){
					doc.add((Element)obj);
				}
				vc = ViewContext.getViewContext(customizeDataViewName,request);
				vc.setRenderType(3);
				obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);

				doc.add(reportPdfUtil.getDummyTable());
				return reportPdfUtil.getPdfPCell(new Phrase(""), Color.WHITE, Color.WHITE, 0);
			}
			else if ( customizeDataViewName.equals("DeviceManagementStatusReport_RTab") || customizeDataViewName.equals("DeviceManagementStatusReport_DG") ) {
				// Same header, named view, spacer sequence as the device status branch above.
				ViewContext vc = ViewContext.getViewContext("NCMHeaderInfoView",request);
				vc.setRenderType(3);
				Object obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				if(obj != null && obj instanceof Element){
					doc.add((Element)obj);
				}
				vc = ViewContext.getViewContext(customizeDataViewName,request);
				vc.setRenderType(3);
				obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);

				doc.add(reportPdfUtil.getDummyTable());
				return reportPdfUtil.getPdfPCell(new Phrase(""), Color.WHITE, Color.WHITE, 0);
			}
			else if ( customizeDataViewName.equals("OSVersionReport_RTab") || customizeDataViewName.equals("OSVersionReport_DG") ) {
				// OSVersionListingView, included here by a fixed name, is also one of the
				// view-name branches above.
				ViewContext vc = ViewContext.getViewContext("NCMHeaderInfoView",request);
				vc.setRenderType(3);
				Object obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				if(obj != null && obj instanceof Element){
					doc.add((Element)obj);
				}
				vc = ViewContext.getViewContext("OSVersionListingView",request);
				vc.setRenderType(3);
				obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				doc.add(reportPdfUtil.getDummyTable());
				return reportPdfUtil.getPdfPCell(new Phrase(""), Color.WHITE, Color.WHITE, 0);
			}
			else if ( customizeDataViewName.equals("DeviceModelReport_RTab") || customizeDataViewName.equals("DeviceModelReport_DG") ) {
				ViewContext vc = ViewContext.getViewContext("NCMHeaderInfoView",request);
				vc.setRenderType(3);
				Object obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				if(obj != null && obj instanceof Element){
					doc.add((Element)obj);
				}
				// DeviceModelListingView, included here by a fixed name, is also one of the
				// view-name branches above.
				vc = ViewContext.getViewContext("DeviceModelListingView",request);
				vc.setRenderType(3);
				obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				doc.add(reportPdfUtil.getDummyTable());
				return reportPdfUtil.getPdfPCell(new Phrase(""), Color.WHITE, Color.WHITE, 0);
			}
			else if ( customizeDataViewName.equals("ComplianceReport_DG") || customizeDataViewName.equals("ComplianceReport_RTab")) {
				ViewContext vc = ViewContext.getViewContext("NCMDGCompDataView",request);
				vc.setRenderType(3);
				Object obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
				if(obj != null && obj instanceof Element){
					doc.add((Element)obj);
				}
				return reportPdfUtil.getPdfPCell(new Phrase(""), Color.WHITE, Color.WHITE, 0);
			}
			else if ( customizeDataViewName.equals("SPM_DD_ReportView") ){
				// Device-level SPM output is added to doc with a spacer, and then the usual blank
				// cell is returned.
				doc.add((Element)reportPdfUtil.getDeviceSPMReportPdf(sc, viewcontext, parent, doc, pdfWriter, theme, boxType));
				doc.add(reportPdfUtil.getDummyTable());
				return reportPdfUtil.getPdfPCell(new Phrase(""), Color.WHITE, Color.WHITE, 0);
			}
			else if( customizeDataViewName.equals("SPM_DG_ReportView") || customizeDataViewName.equals("SPMReport_RTab")){
				doc.add((Element)reportPdfUtil.getDeviceGroupSPMReportPdf(sc, viewcontext, parent, doc, pdfWriter, theme, boxType));   
				doc.add(reportPdfUtil.getDummyTable());
				return reportPdfUtil.getPdfPCell(new Phrase(""), Color.WHITE, Color.WHITE, 0);
			}
			else if(customizeDataViewName.equals("DeviceEOLReport_RTab")){
				// Every step of the EOL report sits inside this try, so any failure in it reaches
				// the catch below.
				try{
					// The generation-time header is written only once EOLUtil.reportGenerationDate
					// is set. Its value is appended to the localized label.
					if(EOLUtil.reportGenerationDate != null){
						// The localized label and the date are joined with no separator. For
						// example, label L and date D give the header text LD.
						doc.add(reportPdfUtil.getHeaderTable(I18N.getMsg("jsp.repot.EOLReportGeneratedAt")+EOLUtil.reportGenerationDate));
					}
					doc.add(reportPdfUtil.getHeaderTable(I18N.getMsg("ncm.ReportUtil.MarkedEOL")));
					ViewContext vc = ViewContext.getViewContext("DeviceEOLReportView",request);
					vc.setRenderType(3);
					Object obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);
					doc.add(reportPdfUtil.getDummyTable());
					return reportPdfUtil.getPdfPCell(new Phrase(""), Color.WHITE, Color.WHITE, 0);
				}
				catch(Exception ee){
					ee.printStackTrace();
					throw ee;
				}
			}

			else if ( customizeDataViewName.equals("UserAuditReportView_RTab") ) {
				// The search column and value are those of the user's last search, which
				// NCMUserAuditReportTRAction keeps in the session; a request without one has none.
				HttpSession session = request.getSession(false);
				// getSession(false) never creates a session. Without one, both search values are
				// null and are passed on as null.
				String searchColumn = session == null ? null : (String)session.getAttribute(NCMUserAuditReportTRAction.SESSION_SEARCH_COLUMN);
				String searchValue = session == null ? null : (String)session.getAttribute(NCMUserAuditReportTRAction.SESSION_SEARCH_VALUE);
				// The details table is added before the report header, so it appears above it on
				// the page.
				doc.add(reportPdfUtil.userAuditDetailsTable(searchColumn,searchValue,request));
				ViewContext vc = ViewContext.getViewContext("UserAuditReportView_RTab",request);
				// The same search pair goes to the details table above and to the included view's
				// state.
				vc.setStateParameter("SEARCH_COLUMN", searchColumn);
				vc.setStateParameter("SEARCH_VALUE", searchValue);
				// The header is added after the state parameters are set and before the view is
				// included, so it sits between the details table and the audit rows.
				doc.add(reportPdfUtil.getHeaderTable(I18N.getMsg("jsp.report.Report.UserAuditReport")));
				vc.setRenderType(3);
				Object obj = PDFUtil.includeView(sc, vc, parent, doc, pdfWriter, theme, boxType);

				doc.add(reportPdfUtil.getDummyTable());
				return reportPdfUtil.getPdfPCell(new Phrase(""), Color.WHITE, Color.WHITE, 0);
			}
		}
		// Returned when neither the view name nor CUSTOMIZE_DATA_VIEWNAME matched a branch.
		return new Chunk("No ReportType Found");
		
	}
 
	/**
	 * Returns false for every view name.
	 */
	@Override
	public boolean canAddInParent(ServletContext sc, ViewContext viewcontext, Object obj, Document doc, PdfWriter pdfWriter, PDFTheme theme) throws Exception {
		String viewType = viewcontext.getModel().getViewName();
		return false;
	}

	/**
	 * Adds nothing to doc or parent: the body only reads the view name and request.
	 */
	@Override
	public void addInView(ServletContext sc, ViewContext viewcontext, Object parent, Document doc, PdfWriter pdfWriter, PDFTheme theme, String boxType) throws Exception {
		String viewType = viewcontext.getModel().getViewName();
		HttpServletRequest request = viewcontext.getRequest();
	}
}
