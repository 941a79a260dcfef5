/*
 * Renders an HTML page that compares two configuration file versions side by side. `_jspService`
 * reads a view context, two DataObjects (one per version) and a diff map from request attributes.
 * It writes a header column for each version with file type, version number or version selector,
 * annotation, author and creation time. If either file is binary, only a warning is written.
 * Otherwise the diff map's parallel line and status lists are counted and drawn. Below a line
 * limit you get an all-lines view and a diffs-only view, with a JavaScript array of changed line
 * numbers. At or above the limit you get one compact table of changed lines. The private helpers
 * build the PDF export query, escape text for JavaScript and HTML, map status codes to CSS classes
 * and write version options.
 */
package org.apache.jsp.jsp.configuration;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.ncm.client.report.NCMConfigDiffPdfViewer;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.el.ExpressionFactory;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.BodyContent;

import org.apache.AnnotationProcessor;
import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;
import org.apache.struts.taglib.logic.IterateTag;

/**
 * The servlet container drives this class through `_jspInit` once, `_jspService` per request and
 * `_jspDestroy` at shutdown. Its instance fields are set only in `_jspInit`, so all per-request
 * data lives in local variables of `_jspService`.
 */
public final class ViewConfigFileDiff_jsp extends HttpJspBase implements
        JspSourceDependent {

    /**
     * Writes one option element for each entry of `SORTED_VERSION_NO_LIST`, in that list's order,
     * using `VALUE_MAP` to turn each version number into the option value. For example, list [1,
     * 2, 3], map {1→101, 2→102, 3→103} and a row whose `VERSION_NO` is 2 give three options with
     * values 101, 102 and 103, and only the second is marked selected. It is called only when
     * `ACTION_SOURCE` is `ChangeTabHomeView`, the one case where `versionInfo` is filled by
     * `VersionUtils`.
     */
    private void fillVersionInfo(JspWriter out, HashMap versionInfo,
            Row versionRow) throws Exception {
        String verId = null;
        String verNo = null;
        String selectedStr = null;
        Object key = null;
        HashMap valueMap = (HashMap) versionInfo.get("VALUE_MAP");
        ArrayList sortedVersionNoList = (ArrayList) versionInfo
                .get("SORTED_VERSION_NO_LIST");
        // The row's version number is compared as text, so the match works whatever numeric type
        // the row stores, as long as its string form equals the list key's string form.
        String selectedVersionNo = String.valueOf(versionRow
                .get("VERSION_NO"));
        for (Iterator itr = sortedVersionNoList.iterator(); itr.hasNext();) {
            key = itr.next();
            // `String.valueOf` turns a key with no mapping into the text "null" rather than
            // throwing, so such an option is still written.
            verId = String.valueOf(valueMap.get(key));
            verNo = String.valueOf(key);
            // The selected flag must be decided before the next line, which prefixes the localized
            // label and would make the comparison fail.
            selectedStr = verNo.equals(selectedVersionNo) ? "selected" : "";
            verNo = I18N.getMsg("jsp.commonstr.Version") + verNo;
            out.print("<option value=\"" + verId + "\"" + selectedStr + ">"
                    + verNo + "</option>");

        }
    }

    /**
     * Chooses the PDF query string from the view's unique id. There are three known views: version
     * against version, draft against baseline, and any two results given as name=value pairs. Any
     * other id returns a single space, so the PDF link then ends in "? ".
     */
    private String getPdfParams(String uniqueId, HttpServletRequest request) {
        String params = " ";
        String firstVersion = " ";
        String secondVersion = " ";
        if (uniqueId.equals("NCMConfigFileDiffView")) {
            // Exactly two repeated `VERSION_ID` parameters take precedence. Any other count falls
            // back to the separate `FIRST_VERSION_ID` and `SECOND_VERSION_ID` parameters, and an
            // absent one is concatenated as the text "null".
            if ((request.getParameterValues("VERSION_ID") != null)
                    && ((request.getParameterValues("VERSION_ID")).length == 2)) {
                String[] versionIds = request.getParameterValues("VERSION_ID");
                firstVersion = new String(versionIds[0]);
                secondVersion = new String(versionIds[1]);
            } else {
                firstVersion = request.getParameter("FIRST_VERSION_ID");
                secondVersion = request.getParameter("SECOND_VERSION_ID");
            }
            params = "DIFF_TYPE="
                    + NCMConfigDiffPdfViewer.confDIFF_VERSION_VERSION
                    + "&FIRST_VERSION_ID=" + firstVersion
                    + "&SECOND_VERSION_ID=" + secondVersion;
        } else if (uniqueId.equals("NCMDiffWithBaseVersionView")) {
            // The baseline case needs only the draft id; the diff type alone tells the PDF viewer
            // what to compare it with.
            String draftId = request.getParameter("DRAFT_ID");
            params = "DIFF_TYPE="
                    + NCMConfigDiffPdfViewer.confDIFF_DRAFT_BASELINE
                    + "&DRAFT_ID=" + draftId;
        } else if (uniqueId.equals("NCMDiffWithAnyResultView")) {
            // Each `DIFF_ID` parameter carries its own name=value pair. The kind is taken from the
            // name and the id from the text after the first '='.
            String diff_id_1 = request.getParameter("DIFF_ID_1");
            String diff_id_2 = request.getParameter("DIFF_ID_2");

            // `substring` from `indexOf('=') + 1` keeps everything after the first '=':
            // "VERSION_ID=42" gives "42". With no '=' the index is -1, so the whole string is
            // kept.
            String diff_id_1_value = diff_id_1.substring(diff_id_1.indexOf("=") + 1, diff_id_1.length());
            String diff_id_2_value = diff_id_2.substring(diff_id_2.indexOf("=") + 1, diff_id_2.length());

            // A side counts as a version whenever its text contains `VERSION_ID` anywhere. Every
            // other side is treated as a draft.
            boolean version_id_1_boo = diff_id_1.indexOf("VERSION_ID") > -1;
            boolean version_id_2_boo = diff_id_2.indexOf("VERSION_ID") > -1;

            // The four branches cover every combination of the two flags, so exactly one runs.
            // Version ids are parsed as `Long` and draft ids as `Integer`. A non-numeric value
            // throws `NumberFormatException`, which reaches the catch block of `_jspService`.
            if (version_id_1_boo && version_id_2_boo) {
                Long version_id_1 = new Long(diff_id_1_value);
                Long version_id_2 = new Long(diff_id_2_value);
                params = "DIFF_TYPE="
                        + NCMConfigDiffPdfViewer.confDIFF_VERSION_VERSION
                        + "&FIRST_VERSION_ID=" + version_id_1
                        + "&SECOND_VERSION_ID=" + version_id_2;
            } else if (version_id_1_boo && !version_id_2_boo) {
                // Example: `DIFF_ID_1` "VERSION_ID=5" and `DIFF_ID_2` "DRAFT_ID=7" produce the
                // version-draft type with `VERSION_ID=5` and `DRAFT_ID=7`.
                Long version_id_1 = new Long(diff_id_1_value);
                Integer draft_id_2 = new Integer(diff_id_2_value);
                params = "DIFF_TYPE="
                        + NCMConfigDiffPdfViewer.confDIFF_VERSION_DRAFT
                        + "&VERSION_ID=" + version_id_1
                        + "&DRAFT_ID=" + draft_id_2;
            } else if (!version_id_1_boo && version_id_2_boo) {
                Integer draft_id_1 = new Integer(diff_id_1_value);
                Long version_id_2 = new Long(diff_id_2_value);
                params = "DIFF_TYPE="
                        + NCMConfigDiffPdfViewer.confDIFF_DRAFT_VERSION
                        + "&DRAFT_ID=" + draft_id_1
                        + "&VERSION_ID=" + version_id_2;
            } else if (!version_id_1_boo && !version_id_2_boo) {
                Integer draft_id_1 = new Integer(diff_id_1_value);
                Integer draft_id_2 = new Integer(diff_id_2_value);
                // With two drafts the parameter names carry a numeric suffix, `DRAFT_ID1` and
                // `DRAFT_ID2`, unlike the single `DRAFT_ID` of the mixed cases.
                params = "DIFF_TYPE="
                        + NCMConfigDiffPdfViewer.confDIFF_DRAFT_DRAFT
                        + "&DRAFT_ID1=" + draft_id_1
                        + "&DRAFT_ID2=" + draft_id_2;
            }
        }
        return params;
    }

    private String escapeJsString(String value) {
        String str = String.valueOf(value);
        StringBuilder sb = new StringBuilder(str.length());
        for (int idx = 0; idx < str.length(); idx++) {
            char c = str.charAt(idx);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '.' || c == '-'
                    || c == '_' || c == '/' || c == ' ') {
                sb.append(c);
            } else {
                // Each `char` is escaped on its own, so a character outside the Basic Multilingual
                // Plane comes out as two consecutive escapes, one per surrogate.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Null values, and the exact marker "&nbsp;" that the row loops put in place of empty lines,
     * are returned unchanged. The marker must reach the page unencoded so an empty line still
     * renders as a blank, full-height cell. All other text goes through `IAMEncoder.encodeHTML`.
     */
    private String escapeHtml(String value) {
        return value == null || value.equals("&nbsp;") ? value : IAMEncoder.encodeHTML(value);
    }

    /**
     * Maps a line status code to a CSS class: "3" modified, "2" deleted, "1" new, and anything
     * else, including "0", normal. Callers also compare the result with "diffNormalLine" to decide
     * whether a line differs, so renaming these classes changes that filtering too.
     */
    private String getStyleClass(String val) {
        String styleClass = "diffNormalLine";
        if (val.equals("3")) {
            styleClass = "diffModifiedLine";
        } else if (val.equals("2")) {
            styleClass = "diffDeletedLine";
        } else if (val.equals("1")) {
            styleClass = "diffNewLine";
        }
        return styleClass;
    }
    /**
     * One shared factory supplies the page context for every request and later releases it.
     */
    private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

    /**
     * Lists the included fragments this page depends on; `getDependants` hands the list to the
     * container.
     */
    private static List _jspx_dependants;

    static {
        _jspx_dependants = new ArrayList(2);
        _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
        _jspx_dependants.add("/jsp/configuration/ViewDiff.jspf");
    }
    private ExpressionFactory _el_expressionfactory;
    private AnnotationProcessor _jsp_annotationprocessor;

    public Object getDependants() {
        return _jspx_dependants;
    }

    /**
     * Runs once before any request. It caches the expression factory and the annotation processor
     * from the servlet context. `AnnotationHelper` passes that processor to every iterate tag at
     * creation and before disposal.
     */
    public void _jspInit() {
        _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
    }

    /**
     * Nothing is held that needs releasing, since the cached factory and processor belong to the
     * servlet context.
     */
    public void _jspDestroy() {
    }

    /**
     * Builds the whole response in one pass. It writes the header columns first, then reads the
     * diff map, counts differing lines, and chooses between the interactive view and the compact
     * large-diff table. Any throwable, including a missing request attribute, is routed to the
     * catch block at the end.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
            throws java.io.IOException, ServletException {

        PageContext pageContext = null;
        HttpSession session = null;
        ServletContext application = null;
        ServletConfig config = null;
        JspWriter out = null;
        Object page = this;
        JspWriter _jspx_out = null;
        PageContext _jspx_page_context = null;


        try {
            response.setContentType("text/html");
            // The page context is created with a session, an 8192-byte buffer and auto-flush on.
            // Because of the buffer, the catch block can still discard output that has not been
            // flushed yet.
            pageContext = _jspxFactory.getPageContext(this, request, response,
                    null, true, 8192, true);
            _jspx_page_context = pageContext;
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

            out.write('\n');

            
            // `VIEW_CTX` must be set by the caller. Its unique id later selects the PDF parameters
            // in `getPdfParams`.
            ViewContext viewContext=(ViewContext) request.getAttribute("VIEW_CTX");
            String uniqueId=viewContext.getUniqueId();
            String themeDir = (String) request.getAttribute("THEME_DIR");
            String refId = viewContext.getReferenceId();

           // The session's `PERSONALIZE` flag changes only for the exact values TRUE or FALSE. Any
           // other value, or none, leaves the stored flag as it was.
           if((request.getParameter("PERSONALIZE")!=null) && (request.getParameter("PERSONALIZE").equals("TRUE"))){
              session.setAttribute("PERSONALIZE","TRUE");
              }

          if((request.getParameter("PERSONALIZE")!=null) && (request.getParameter("PERSONALIZE").equals("FALSE"))){
                session.setAttribute("PERSONALIZE","FALSE");
              }

            out.write("\n\n\n\n\n\n\n\n\n\n\n");
            out.write('\n');
            out.write('\n');
            out.write('\n');

  		 // `ACTION_SOURCE` `ChangeTabHomeView` turns both version number cells into drop-down
  		 // selectors. Only in that case are `RESOURCEID` (parsed as `Long`) and `FILE_TYPE` read
  		 // and the available versions loaded. Otherwise `fileType` stays a single space and the
  		 // version map stays empty.
  		 String actionSrc = request.getParameter("ACTION_SOURCE");
  		 String fileType = " ";
  		 Long resourceId = null;
  		 HashMap availableVersions = new HashMap();
  		 if(actionSrc != null && actionSrc.equals("ChangeTabHomeView")){
  		    resourceId = new Long(request.getParameter("RESOURCEID"));
		    fileType = request.getParameter("FILE_TYPE");
  		    availableVersions = VersionUtils.getInstance().getAvailableVersions(resourceId,fileType);
  		 }
		/********************* First Version Details *******************/
       	DataObject DO1 = (DataObject) request.getAttribute("DataObject1");
           	// `DataObject1` must hold rows for `NCMVersion`, `NCMConfigFile` and `Resources`. The
           	// first row of each describes the left-hand version.
           	Row versionRow1 = DO1.getFirstRow("NCMVersion");
           	Row configFileRow1 = DO1.getFirstRow("NCMConfigFile");
		Row resourcesRow1 = DO1.getFirstRow("Resources");
		Timestamp timestampDate = (Timestamp)DO1.getFirstValue("NCMVersion", "TIMESTAMP");
            	// The stored timestamp is converted to epoch milliseconds for the shared date
            	// formatter.
            	long dateValue = timestampDate.getTime();
		String createdTime = NCMClientUtil.getInstance().getFormatedDateString(dateValue);
           	String fileFormat1 = (String)configFileRow1.get("FILE_FORMAT");
           	String annotation1 = (String)versionRow1.get("ANNOTATION");
            	String configType1 = (String)configFileRow1.get("FILE_TYPE");
		// The annotation text is replaced by markup: an empty span plus a script call that shows
		// an icon and reveals the escaped annotation on mouse-over. The span ids annotation1 and
		// annotation2 keep the two calls apart on one page.
		annotation1 = "<span id='annotation1'></span><Script>showMessageOnTextMouseOver(\"<img style='margin-left:10px;' src='"+themeDir+"/images/show_annotation.gif'>\",'"+WebClientUtil.getEscapedString(annotation1)+"','annotation1','null',document)</Script>";
           	String changedBy1=versionRow1.get("CHANGED_BY").toString();
           	// Author names longer than 23 characters are cut to their first 21 characters plus
           	// "..." and show the full name on mouse-over. A 30-character name, for example,
           	// displays 21 characters and an ellipsis. Names of 23 characters or fewer are printed
           	// as they are.
           	int stringLength1 = 23;
	   		if(changedBy1.length()>stringLength1){
		    changedBy1 = "<span id='changedBy_span1'></span><Script>showMessageOnTextMouseOver('"+WebClientUtil.getEscapedString(changedBy1.substring(0,(stringLength1-2)))+"...','"+ WebClientUtil.getEscapedString(changedBy1)+"','changedBy_span1','null',document)</Script>";
	   		}
		/********************* Second Version Details *******************/
		DataObject DO2 = (DataObject) request.getAttribute("DataObject2");
	           	// `DataObject2` supplies the right-hand version in the same way as `DataObject1`
	           	// and must hold the same three tables.
	           	Row versionRow2 = DO2.getFirstRow("NCMVersion");
	           	Row configFileRow2 = DO2.getFirstRow("NCMConfigFile");
			Row resourcesRow2 = DO2.getFirstRow("Resources");
			Timestamp timestampDate2 = (Timestamp)DO2.getFirstValue("NCMVersion", "TIMESTAMP");
	            	long dateValue2 = timestampDate2.getTime();
			String createdTime2 = NCMClientUtil.getInstance().getFormatedDateString(dateValue2);
	           	String fileFormat2 = (String)configFileRow2.get("FILE_FORMAT");
	           	String annotation2 = (String)versionRow2.get("ANNOTATION");
	            	String configType2 = (String)configFileRow2.get("FILE_TYPE");
		annotation2 = "<span id='annotation2'></span><Script>showMessageOnTextMouseOver(\"<img style='margin-left:10px;' src='"+themeDir+"/images/show_annotation.gif'>\",'"+WebClientUtil.getEscapedString(annotation2)+"','annotation2','null',document)</Script>";
	           	String changedBy2=versionRow2.get("CHANGED_BY").toString();
	           	// The second author uses the same 23-character limit and its own span id,
	           	// changedBy_span2.
	           	if(changedBy2.length() > stringLength1){
			    changedBy2 = "<span id='changedBy_span2'></span><Script>showMessageOnTextMouseOver('"+WebClientUtil.getEscapedString(changedBy2.substring(0,(stringLength1-2)))+"...','"+WebClientUtil.getEscapedString(changedBy2)+"','changedBy_span2','null',document)</Script>";
		   }
		// The resource name comes from the first version only and is passed to both selectors'
		// change handlers.
		String resourceName = (String)resourcesRow1.get("RESOURCENAME");
		boolean isBinaryFile = false;
		// The page counts as binary if either version's format is "Binary". Calling `equals` on
		// the literal also accepts a null format.
		if("Binary".equals(fileFormat1) || "Binary".equals(fileFormat2)){
		    isBinaryFile = true;
		}
		String configType1I18N = null;
		String configType2I18N = null;
		// Any file type other than the exact text "Startup" is labelled Running.
		if(configType1.equals("Startup")){
		    configType1I18N = "jsp.commonstr.StartUp";
		}
		else{
		    configType1I18N = "jsp.commonstr.Running";
		}
		if(configType2.equals("Startup")){
		    configType2I18N = "jsp.commonstr.StartUp";
		}
		else{
		    configType2I18N = "jsp.commonstr.Running";
		}

            out.write('\n');
            out.write('\n');

        // For binary files only a warning is written. The diff map and the other diff attributes
        // are never read in this branch.
        if(isBinaryFile){

            out.write("\n<table width=\"100%\" height=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"2\" class=\"showDialogOuterTable\">\n  <tr>\n    <td><table width=\"98%\" height=\"50%\" border=\"0\" align=\"center\" cellpadding=\"2\" cellspacing=\"0\" class=\"showDialogTable\">\n        <tr>\n          <td align=\"center\"> <span class=\"errorBigTxt\"><img src=\"");
            out.print( request.getContextPath());
            out.write("/images/warning_general.gif\">\n\t\t\t  ");
            out.print( I18N.getMsg("jsp.configuration.ViewConfigFileDiff.OneOfTheSelected") );
            out.write("</span></td>\n  \t</tr></table></td>\n  </tr>\n</table>\n\n");
}
else{

            // The header is an outer table with two half-width columns: the first version on the
            // left and the second on the right.
            out.write("\n\n<table border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" style=\"margin-top:5px;\">\n  <tr>\n    <td width=\"50%\" valign=\"top\">\n      <table width=\"100%\" border=\"0\" align=\"center\" cellpadding=\"3\" cellspacing=\"0\" style=\"margin-left:5px;\">\n        ");
            out.write("\n        <tr>\n\t\t<td width=\"25%\" align=\"left\">");
out.print(I18N.getMsg("jsp.configuration.ViewConfigFileDiff.ConfigFileType"));
            out.write("</td>\n          <td width=\"75%\" align=\"left\">: ");
            out.print( I18N.getMsg(configType1I18N));
            out.write("</td>\n      </tr>\n\n     \n        <tr>\n\t\t<td align=\"left\">");
            out.print(I18N.getMsg("jsp.configuration.ViewConfigFileDiff.VersionNo"));
            out.write("</td>\n          <td align=\"left\">\n\t\t    <table width=\"100%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">\n\t\t\t  <tr>\n\t\t\t\t<td>:");
// A selector is written only for `ChangeTabHomeView`; otherwise the plain version number is
// printed.
if(actionSrc != null && actionSrc.equals("ChangeTabHomeView")){
            // The `onChange` handler receives the resource name, the document, the resource id and
            // the file type. The two text values are JS-escaped because they sit inside
            // single-quoted JavaScript literals within an HTML attribute. The id is a `Long` and
            // is printed as a number.
            out.write("\n                                    <select name=\"VERSION_ID_LIST1\" id=\"VERSION_ID_LIST1\" size=\"0\" class=\"stextfield\" onChange=\"showVersionDiff('");
            out.print(escapeJsString(resourceName));
            out.write("',document,'");
            out.print(resourceId);
            out.write("','");
            out.print(escapeJsString(fileType));
            out.write("');\" >\n\t\t");
            // The left selector preselects the first version's number.
            fillVersionInfo(out, availableVersions, versionRow1);
            out.write(" </select>\n                                    ");
}
else{
            out.write(' ');
            out.print( versionRow1.get("VERSION_NO"));
            out.write(' ');
}
            out.write("\n\t     \t</td>\n\t\t\t\t<td>");
            // The annotation markup built earlier is printed without further encoding, because it
            // contains the span and script that must run.
            out.print(annotation1);
            out.write("</td>\n\t\t\t  </tr>\n\t\t\t</table>\n\t\t  </td>\n      </tr>\n\n\n         <tr>\n\t\t <td height=\"25%\" align=\"left\" align=\"left\" >");
            out.print(I18N.getMsg("jsp.commonstr.ChangedBy"));
            out.write("</td>\n          <td width=\"75%\"  align=\"left\"  >: ");
            out.print(changedBy1);
            out.write("</td>\n\t        \n         </tr>\n\n        <tr>\n\t\t<td align=\"left\">");
            out.print(I18N.getMsg("jsp.configuration.ViewConfigFileDiff.CreatedOn"));
            out.write("</td>\n          <td align=\"left\">: ");
            out.print(createdTime);
            out.write("</td>\n        </tr>\n\n      </table></td>\n    <td width=\"50%\" valign=\"top\">\n      <table width=\"100%\" border=\"0\" align=\"center\" cellpadding=\"3\" cellspacing=\"0\" style=\"margin-left:5px;\">\n        ");
            out.write("\n        <tr>\n\t\t<td width=\"25%\" align=\"left\">");
out.print(I18N.getMsg("jsp.configuration.ViewConfigFileDiff.ConfigFileType"));
            out.write("</td>\n          <td width=\"75%\" align=\"left\">: ");
            out.print( I18N.getMsg(configType2I18N));
            out.write("</td>\n      </tr>\n\n\n        <tr>\n\t\t<td align=\"left\">");
            out.print(I18N.getMsg("jsp.configuration.ViewConfigFileDiff.VersionNo"));
            out.write("</td>\n          <td align=\"left\">\n\t\t    <table width=\"100%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">\n\t\t\t  <tr>\n                              <td>: ");
// The right selector repeats the left one but preselects the second version's number.
if(actionSrc != null && actionSrc.equals("ChangeTabHomeView")){
            out.write("\n                                    <select name=\"VERSION_ID_LIST2\" id=\"VERSION_ID_LIST2\" size=\"0\" class=\"stextfield\" onChange=\"showVersionDiff('");
            out.print(escapeJsString(resourceName));
            out.write("',document,'");
            out.print(resourceId);
            out.write("','");
            out.print(escapeJsString(fileType));
            out.write("');\" >\n\t\t");
            fillVersionInfo(out, availableVersions, versionRow2);
            out.write(" </select>\n                                    ");
}
else{
            out.write(' ');
            out.print( versionRow2.get("VERSION_NO"));
            out.write(' ');
}
            out.write("\n                              </td>\t\t<td>");
            out.print(annotation2);
            out.write("</td>\n\t\t\t  </tr>\n\t\t\t</table>\n\t\t  </td>\n      </tr>\n\n         <tr>\n\t\t <td height=\"25%\" align=\"left\" align=\"left\" >");
            out.print(I18N.getMsg("jsp.commonstr.ChangedBy"));
            out.write("</td>\n          <td width=\"75%\"  align=\"left\"  >: ");
            out.print(changedBy2);
            out.write("</td>\n\t        \n         </tr>\n\n\n\n        <tr>\n\t\t<td align=\"left\">");
            out.print(I18N.getMsg("jsp.configuration.ViewConfigFileDiff.CreatedOn"));
            out.write("</td>\n          <td align=\"left\">: ");
            out.print(createdTime2);
            out.write("</td>\n        </tr>\n      </table>\n    </td>\n    </tr>\n    <tr>\n    <td colspan=\"2\" height=\"10\"></td>\n    </tr>\n    <tr>\n    <td colspan=\"2\">");
            out.write("\n\n\n\n\n\n\n\n\n");
            out.write('\n');
            out.write('\n');
            out.write('\n');
            out.write('\n');

  	DataObject DO = (DataObject)request.getAttribute("DataObject");
    // `DiffContents` must contain the `firstFile`, `secondFile`, `firstDiff` and `secondDiff`
    // vectors. The loops below read both status vectors at the same index as the file lines, so
    // each needs an entry for every index they use.
    HashMap diffMap = (HashMap)request.getAttribute("DiffContents");
    
    String personality1 = (String)request.getAttribute("PERSONALITY_1");
    String personality2 = (String)request.getAttribute("PERSONALITY_2");
    // Personalities match only when both are present and equal. Only then is the map replaced and
    // `showStatus` read later.
    boolean isSamePersonality = (personality1 != null) && (personality2 != null) && personality1.equals(personality2);
    
    if (isSamePersonality) {
        // The diff map is replaced by the context-specific diff that `VersionUtils` computes for
        // the shared personality, before any list is taken from it.
        diffMap = VersionUtils.getContextSpecificDiff( diffMap, personality1 );
    }
    
    Vector file1Contents = (Vector)diffMap.get("firstFile");
    Vector file2Contents = (Vector)diffMap.get("secondFile");
      Vector firstDiff = (Vector)diffMap.get("firstDiff");
      Vector secondDiff = (Vector)diffMap.get("secondDiff");
    boolean isFilesDiffers = false;
    String diff1=null;String diff2=null;
    
    int counter = 0;
    int diffArraySize = 0;
      // A line counts as differing unless both statuses are "0". For example, first ["0","3","0"]
      // and second ["0","3","1"] count indices 1 and 2, so `diffArraySize` is 2. The loop is
      // bounded by `firstDiff`, so `secondDiff` must be at least as long.
      for(int i=0; i<firstDiff.size(); i++){
      	diff1 = (String)firstDiff.get(i);
      	diff2 = (String)secondDiff.get(i);
		if(!diff1.equals(diff2) || !diff1.equals(new String("0"))){
			isFilesDiffers = true;
			diffArraySize++;
		}
      }
    String showType = "SHOW_DIFF_ALONE";
    // The `diffLimit` system property overrides the default limit of 2500 differing lines. A
    // non-numeric value throws `NumberFormatException` when the page renders.
    String diffLimit=System.getProperty("diffLimit");
    int limit= diffLimit!=null? Integer.valueOf(diffLimit).intValue():2500 ;

            // These script globals are written before any row so that the row scripts in the
            // diffs-only view can fill `diff_array`, which is sized to the number of differing
            // lines.
            out.write("\n\n<script>\nvar diff_array = new Array(");
            out.print(diffArraySize);
            out.write(");\nvar current_diff_index = -1;\nvar isAlreadyViewed = false;\n</script>\n         ");

         // The PDF link is the export path plus the query from `getPdfParams`. The `SHOW_ALL` flag
         // is added later, in the browser.
         String pdfLink = request.getContextPath()+"/viewpdf/NCMConfigFileDiffView.pdf?";
         String params=getPdfParams(uniqueId, request);
		 pdfLink += params;

            // `generatePdf` reads the current `SHOW_TYPE` choice and appends `SHOW_ALL` true or
            // false. Both branches below render a `SHOW_TYPE` select, so the function always finds
            // one. In the large-diff branch that select is disabled and stays at
            // `SHOW_DIFF_ALONE`, which sends false.
            out.write("\n         <script>\n      function generatePdf()\n      {\n      var selectobj=document.getElementById(\"SHOW_TYPE\");\n      var value = selectobj.options[selectobj.selectedIndex].value;\n      if(value==\"SHOW_ALL\") {value=\"true\";}\n      else{value=\"false\"}\n\n      var pdfLink=\"");
            out.print(escapeJsString(pdfLink));
            out.write("\"+\"&SHOW_ALL=\"+value;//No I18N\n      return pdfLink;\n       }\n  </script>\n");
   // With the default limit, 2499 differing lines get the interactive views and 2500 or more get
   // the compact table.
   if(diffArraySize<limit){
            // In the toolbar the enabled previous and next images start with class hide, and only
            // their disabled versions show at first.
            out.write("\n\n\n<table width='100%' border='0' align='center' cellpadding='0' cellspacing='0' class=\"diffdetails\">\n  <tr>\n     <td colspan=\"2\" align='left' valign='top'  class=\"emboss\">\n       <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\" >\n           <tr height=\"20\">\n               <td width=\"25%\" valign=\"middle\" nowrap class=\"level_font\">&nbsp;&nbsp;<strong>");
            out.print(I18N.getMsg("jsp.commonstr.Show"));
            out.write(" :&nbsp;</strong>\n                   <select class=\"textfield\" name=\"SHOW_TYPE\" id=\"SHOW_TYPE\" onChange=\"showDiffContents(this);\" style=\"width:100px;margin-right:15px;\"><option value=\"SHOW_DIFF_ALONE\" selected>");
            out.print(I18N.getMsg("jsp.configuration.ViewDiff.AllDiff"));
            out.write("</option><option value=\"SHOW_ALL\">");
            out.print(I18N.getMsg("jsp.configuration.ViewDiff.AllLines"));
            out.write("</option></select>\n          <img src=\"");
            out.print( request.getContextPath());
            out.write("/images/separator.gif\" >\n               </td>\n\n               <td width=\"25%\" align=\"center\" valign=\"middle\" nowrap class=\"level_font\"><strong>");
            out.print(I18N.getMsg("jsp.configuration.ViewDiff.ViewDiffLines"));
            out.write(" :&nbsp;</strong>\n                   <img src=\"");
            out.print( request.getContextPath());
            out.write("/images/prev_diff.gif\" align=\"middle\" class=\"hide\" id=\"PREV_ENABLED\" onClick=\"goToPreviousDiffLine();\" style=\"margin-left:3px;margin-right:3px;\">\n                   <img src=\"");
            out.print( request.getContextPath());
            out.write("/images/prev_diff_disabled.gif\" align=\"middle\" id=\"PREV_DISABLED\" style=\"margin-left:3px;margin-right:3px;\">\n                   <img src=\"");
            out.print( request.getContextPath());
            out.write("/images/next_diff.gif\" align=\"middle\" class=\"hide\" id=\"NEXT_ENABLED\" onClick=\"goToNextDiffLine();\" style=\"margin-right:3px;\">\n                   <img src=\"");
            out.print( request.getContextPath());
            out.write("/images/next_diff_disabled.gif\" align=\"middle\" id=\"NEXT_DISABLED\" style=\"margin-right:3px;\">\n                   <img src=\"");
            out.print( request.getContextPath());
            out.write("/images/separator.gif\" style=\"margin-right:10px; \">\n               </td>\n               <td width=\"25%\" align=\"center\" valign=\"middle\" nowrap>\n                   <img src=\"");
            out.print( request.getContextPath());
            out.write("/images/legend_diff.gif\" />\n          <img src=\"");
            out.print( request.getContextPath());
            out.write("/images/separator.gif\" >\n               </td>\n\n               <td  width=\"22%\" align=\"right\" >\n                   <img   src=\"");
            out.print( request.getContextPath());
            out.write("/images/icon_pdf.gif\"  id=\"pdf_Link\" onclick=\"openURL(generatePdf())\" onMouseOver=\"showCustomMessage('");
            out.print(I18N.getMsg("jsp.commonstr.ExportToPdf"));
            // The all-lines view starts hidden. Its two scroll boxes each call `handleScroll` with
            // their own id first and the partner's id second.
            out.write("',document.getElementById('pdf_Link'),'completeMessage')\" onMouseOut=\"hideCustomMessage();return false;\">\n     </td>\n               <td width=\"3%\"></td>\n\n  </tr>\n       </table>\n    </td>\n\n\n\n  </tr>\n  <tr>\n    <td colspan=\"2\" align='left' valign='top'>\n\t\t<div id=\"SHOW_ALL_DISPLAY\" name=\"SHOW_ALL_DISPLAY\" class=\"hide\">\n\t\t<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"background:#FFFFFF;\">\n\t\t  <tr>\n\t\t\t<td colspan=\"2\">\n\t\t\t<div id=\"first\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:450px; border:0px solid #FFFFFF;\" onScroll=\"handleScroll('first','second');\" >\n\t\t\t\t<table id=\"FirstTable_ShowAll\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n\t\t\t\t");
            //  logic:iterate
            IterateTag _jspx_th_logic_iterate_0 = new IterateTag();
            // The Struts iterate tag walks `file1Contents`, exposing each line as the page
            // attribute `rowData` and its zero-based index as `i`. `postConstruct` here and
            // `preDestroy` after `release` bracket the tag's lifetime with the cached annotation
            // processor.
            AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_iterate_0);
            _jspx_th_logic_iterate_0.setPageContext(_jspx_page_context);
            _jspx_th_logic_iterate_0.setParent(null);
            _jspx_th_logic_iterate_0.setCollection(file1Contents);
            _jspx_th_logic_iterate_0.setId("rowData");
            _jspx_th_logic_iterate_0.setType("String");
            _jspx_th_logic_iterate_0.setIndexId("i");
            int _jspx_eval_logic_iterate_0 = _jspx_th_logic_iterate_0.doStartTag();
            // An empty collection makes `doStartTag` return `SKIP_BODY`, so the table gets no
            // rows.
            if (_jspx_eval_logic_iterate_0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                String rowData = null;
                Integer i = null;
                // When the tag buffers its body, output goes into a pushed `BodyContent`.
                // `popBody` below must restore `out` before any later write.
                if (_jspx_eval_logic_iterate_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    out = _jspx_page_context.pushBody();
                    _jspx_th_logic_iterate_0.setBodyContent((BodyContent) out);
                    _jspx_th_logic_iterate_0.doInitBody();
                }
                rowData = (String) _jspx_page_context.findAttribute("rowData");
                i = (Integer) _jspx_page_context.findAttribute("i");
                do {
                    out.write("\n\t\t\t\t");
 // Each line's status is read from `firstDiff` at the same index, so that vector must be at least
 // as long as `file1Contents`.
 String val = (String)firstDiff.elementAt(i);
				String styleClass = getStyleClass(val); 
				// Empty lines become the "&nbsp;" marker, which `escapeHtml` passes through, so
				// blank lines keep their row height.
				rowData = (rowData != null  && rowData.equals(""))? "&nbsp;":rowData; 
            // Row ids use one-based line numbers: index 0 becomes `DIFF1_1`. These match the
            // numbers stored in `diff_array`.
            out.write("\n\t\t\t\t  <tr id=\"DIFF1_");
            out.print( i.intValue() + 1);
            out.write("\" class=\"");
            out.print(  styleClass);
            out.write("\">\n\t\t\t\t\t<td width=\"6%\" class=\"");
            out.print(styleClass);
            out.write("\">");
            out.print(  i.intValue() + 1);
            out.write("</td>\n\t\t\t\t\t<td width=\"94%\" class=\"");
            out.print(styleClass);
            out.write("\">");
            out.print( escapeHtml(rowData) );
            out.write("</td>\n\t\t\t\t  </tr>\n\t\t\t\t");
                    // `doAfterBody` moves to the next element. The attributes are re-read before
                    // the check so the next pass sees the new line and index.
                    int evalDoAfterBody = _jspx_th_logic_iterate_0.doAfterBody();
                    rowData = (String) _jspx_page_context.findAttribute("rowData");
                    i = (Integer) _jspx_page_context.findAttribute("i");
                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
                        break;
                    }
                } while (true);
                if (_jspx_eval_logic_iterate_0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    out = _jspx_page_context.popBody();
                }
            }
            // If the tag asks to skip the rest of the page, the method returns after disposing of
            // the tag. The finally block still releases the page context.
            if (_jspx_th_logic_iterate_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                _jspx_th_logic_iterate_0.release();
                AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_0);
                return;
            }
            _jspx_th_logic_iterate_0.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_0);
            out.write("\n\t\t\t\t</table>\n\t\t\t</div>\n\t\t\t</td>\n\t\t\t<td width=\"50%\" colspan=\"2\">\n\t\t\t<div id=\"second\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:450px; border:0px solid #FFFFFF;\" onScroll=\"handleScroll('second','first');\" >\n\t\t\t\t<table id=\"SecondTable_ShowAll\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n\t\t\t\t");
            //  logic:iterate
            IterateTag _jspx_th_logic_iterate_1 = new IterateTag();
            AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_iterate_1);
            _jspx_th_logic_iterate_1.setPageContext(_jspx_page_context);
            _jspx_th_logic_iterate_1.setParent(null);
            // The right-hand all-lines table repeats the left one over `file2Contents`, with
            // statuses from `secondDiff` and row ids `DIFF2_n`.
            _jspx_th_logic_iterate_1.setCollection(file2Contents);
            _jspx_th_logic_iterate_1.setId("rowData");
            _jspx_th_logic_iterate_1.setType("String");
            _jspx_th_logic_iterate_1.setIndexId("i");
            int _jspx_eval_logic_iterate_1 = _jspx_th_logic_iterate_1.doStartTag();
            if (_jspx_eval_logic_iterate_1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                String rowData = null;
                Integer i = null;
                if (_jspx_eval_logic_iterate_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    out = _jspx_page_context.pushBody();
                    _jspx_th_logic_iterate_1.setBodyContent((BodyContent) out);
                    _jspx_th_logic_iterate_1.doInitBody();
                }
                rowData = (String) _jspx_page_context.findAttribute("rowData");
                i = (Integer) _jspx_page_context.findAttribute("i");
                do {
                    out.write("\n\t\t\t\t");
 String val = (String)secondDiff.elementAt(i);
				String styleClass = getStyleClass(val); 
				rowData = (rowData != null  && rowData.equals("")) ? "&nbsp;":rowData; 
            out.write("\n\t\t\t\t  <tr id=\"DIFF2_");
            out.print( i.intValue() + 1);
            out.write("\" class=\"");
            out.print( styleClass);
            out.write("\">\n\t\t\t\t\t<td width=\"6%\" class=\"");
            out.print(styleClass);
            out.write("\">");
            out.print(  i.intValue() + 1);
            out.write("</td>\n\t\t\t\t\t<td width=\"94%\" class=\"");
            out.print(styleClass );
            out.write("\">");
            out.print( escapeHtml(rowData) );
            out.write("</td>\n\t\t\t\t  </tr>\n\t\t\t\t");
                    int evalDoAfterBody = _jspx_th_logic_iterate_1.doAfterBody();
                    rowData = (String) _jspx_page_context.findAttribute("rowData");
                    i = (Integer) _jspx_page_context.findAttribute("i");
                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
                        break;
                    }
                } while (true);
                if (_jspx_eval_logic_iterate_1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    out = _jspx_page_context.popBody();
                }
            }
            if (_jspx_th_logic_iterate_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                _jspx_th_logic_iterate_1.release();
                AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_1);
                return;
            }
            _jspx_th_logic_iterate_1.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_1);
            // The diffs-only container starts visible, matching the option that is preselected in
            // the `SHOW_TYPE` select.
            out.write("\n\t\t\t\t</table>\n\t\t\t  </div>\n\t\t\t  </td>\n\t\t\t</tr>\n\t\t</table>\n\t\t</div>\n\n\t\t<div id=\"SHOW_DIFF_ALONE_DISPLAY\" name=\"SHOW_DIFF_ALONE_DISPLAY\">\n\t\t");

	    // The diffs-only view has three forms: rows chosen by `showStatus` when personalities
	    // match, rows chosen by status codes otherwise, or a no-differences message when the
	    // counting loop found nothing.
	    if(isFilesDiffers){
		    if (isSamePersonality) {
                // `showStatus` comes from the context-specific diff. Both columns iterate the same
                // vector, so they list the same indices and stay row-aligned.
                Vector showStatus = (Vector)diffMap.get("showStatus");
            
            out.write("\n\t\t<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"background:#FFFFFF;\">\n\t\t  <tr>\n\t\t\t<td colspan=\"2\">\n\t\t\t<div id=\"first_da\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:450px; border:0px solid #FFFFFF;\" onScroll=\"handleScroll('first_da','second_da');\">\n\t\t\t\t<table id=\"FirstTable_DiffAlone\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n\t\t\t\t");
            //  logic:iterate
            IterateTag _jspx_th_logic_iterate_2 = new IterateTag();
            AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_iterate_2);
            _jspx_th_logic_iterate_2.setPageContext(_jspx_page_context);
            _jspx_th_logic_iterate_2.setParent(null);
            _jspx_th_logic_iterate_2.setCollection(showStatus);
            _jspx_th_logic_iterate_2.setId("showData");
            _jspx_th_logic_iterate_2.setType("String");
            _jspx_th_logic_iterate_2.setIndexId("i");
            int _jspx_eval_logic_iterate_2 = _jspx_th_logic_iterate_2.doStartTag();
            if (_jspx_eval_logic_iterate_2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                String showData = null;
                Integer i = null;
                if (_jspx_eval_logic_iterate_2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    out = _jspx_page_context.pushBody();
                    _jspx_th_logic_iterate_2.setBodyContent((BodyContent) out);
                    _jspx_th_logic_iterate_2.doInitBody();
                }
                showData = (String) _jspx_page_context.findAttribute("showData");
                i = (Integer) _jspx_page_context.findAttribute("i");
                do {
                    out.write("\n\t\t\t\t");
 // A line is listed only when its `showStatus` entry is longer than two characters.
 if(showData.length() > 2){
					String val = (String)firstDiff.elementAt(i);
					String styleClass = getStyleClass(val);					
					// The line is read from `file1Contents` by the `showStatus` index, so
					// `showStatus` must not be longer than the file vectors.
					String rowData = (String)file1Contents.get(i); 
					rowData = (rowData != null  && rowData.equals("")) ? "&nbsp;":rowData; 
					// A script entry is written when either side's status is 1, 2 or 3, even if
					// the left line itself is normal.
					boolean populateScript = !(styleClass.equals("diffNormalLine")) ;
					
					val = (String)secondDiff.elementAt(i);
					populateScript = populateScript || val.equals("3") || val.equals("2") || val.equals("1");
								if (populateScript) {
            out.write("\n\t\t\t\t  <script>\n\t\t\t\t\tdiff_array[");
            out.print(  counter++);
            out.write("] = \"");
            out.print(  i.intValue() + 1);
            out.write("\";\n\t\t\t\t  </script>\n\t\t\t\t");
}
            out.write("\n\t\t\t\t  <tr class=\"");
            out.print( styleClass);
            out.write("\">\n\t\t\t\t\t<td width=\"6%\" class=\"");
            out.print( styleClass);
            out.write("\">");
            out.print( i.intValue() + 1);
            out.write("</td>\n\t\t\t\t\t<td width=\"94%\" class=\"");
            out.print(styleClass );
            out.write("\">");
            out.print( escapeHtml(rowData) );
            out.write("</td>\n\t\t\t\t  </tr>\n\t\t\t\t");
}
            out.write("\n\t\t\t\t");
                    int evalDoAfterBody = _jspx_th_logic_iterate_2.doAfterBody();
                    showData = (String) _jspx_page_context.findAttribute("showData");
                    i = (Integer) _jspx_page_context.findAttribute("i");
                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
                        break;
                    }
                } while (true);
                if (_jspx_eval_logic_iterate_2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    out = _jspx_page_context.popBody();
                }
            }
            if (_jspx_th_logic_iterate_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                _jspx_th_logic_iterate_2.release();
                AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_2);
                return;
            }
            _jspx_th_logic_iterate_2.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_2);
            out.write("\n\t\t\t\t</table>\n\t\t\t</div>\n\t\t\t</td>\n\t\t\t<td width=\"50%\" colspan=\"2\">\n\t\t\t<div id=\"second_da\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:450px; border:0px solid #FFFFFF;\" onScroll=\"handleScroll('second_da','first_da');\" >\n\t\t\t\t<table id=\"SecondTable_DiffAlone\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n\t\t\t\t");
            //  logic:iterate
            IterateTag _jspx_th_logic_iterate_3 = new IterateTag();
            AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_iterate_3);
            _jspx_th_logic_iterate_3.setPageContext(_jspx_page_context);
            _jspx_th_logic_iterate_3.setParent(null);
            _jspx_th_logic_iterate_3.setCollection(showStatus);
            _jspx_th_logic_iterate_3.setId("showData");
            _jspx_th_logic_iterate_3.setType("String");
            _jspx_th_logic_iterate_3.setIndexId("i");
            int _jspx_eval_logic_iterate_3 = _jspx_th_logic_iterate_3.doStartTag();
            if (_jspx_eval_logic_iterate_3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                String showData = null;
                Integer i = null;
                if (_jspx_eval_logic_iterate_3 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    out = _jspx_page_context.pushBody();
                    _jspx_th_logic_iterate_3.setBodyContent((BodyContent) out);
                    _jspx_th_logic_iterate_3.doInitBody();
                }
                showData = (String) _jspx_page_context.findAttribute("showData");
                i = (Integer) _jspx_page_context.findAttribute("i");
                do {
                    out.write("\n\t\t\t\t");
 // The right column applies the same `showStatus` test but writes no script, so navigation entries
 // are never written twice.
 if(showData.length() > 2){
					String val = (String)secondDiff.elementAt(i);
					String styleClass = getStyleClass(val); 
					String rowData = (String)file2Contents.get(i); 
					rowData = (rowData != null  && rowData.equals("")) ? "&nbsp;":rowData; 
            out.write("\n\t\t\t\t  <tr class=\"");
            out.print(styleClass );
            out.write("\">\n\t\t\t\t\t<td width=\"6%\" class=\"");
            out.print(styleClass );
            out.write("\">");
            out.print( i.intValue() + 1);
            out.write("</td>\n\t\t\t\t\t<td width=\"94%\" class=\"");
            out.print(styleClass );
            out.write("\">");
            out.print(  escapeHtml(rowData) );
            out.write("</td>\n\t\t\t\t  </tr>\n\t\t\t\t");
}
            out.write("\n\t\t\t\t");
                    int evalDoAfterBody = _jspx_th_logic_iterate_3.doAfterBody();
                    showData = (String) _jspx_page_context.findAttribute("showData");
                    i = (Integer) _jspx_page_context.findAttribute("i");
                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
                        break;
                    }
                } while (true);
                if (_jspx_eval_logic_iterate_3 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    out = _jspx_page_context.popBody();
                }
            }
            if (_jspx_th_logic_iterate_3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                _jspx_th_logic_iterate_3.release();
                AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_3);
                return;
            }
            _jspx_th_logic_iterate_3.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_3);
            out.write("\n\t\t\t\t</table>\n\t\t\t</div>\n\t\t\t</td>\n\t\t  </tr>\n\t\t</table>\n\t\t");
}
	    else{
		// Without a shared personality, rows are chosen from the status codes directly, and both
		// columns apply the same test so they list the same indices.
		out.write("\n\t\t<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"background:#FFFFFF;\">\n\t\t  <tr>\n\t\t\t<td colspan=\"2\">\n\t\t\t<div id=\"first_da\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:450px; border:0px solid #FFFFFF;\" onScroll=\"handleScroll('first_da','second_da');\">\n\t\t\t\t<table id=\"FirstTable_DiffAlone\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n\t\t\t\t");
            //  logic:iterate
            IterateTag _jspx_th_logic_iterate_4 = new IterateTag();
            AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_iterate_4);
            _jspx_th_logic_iterate_4.setPageContext(_jspx_page_context);
            _jspx_th_logic_iterate_4.setParent(null);
            _jspx_th_logic_iterate_4.setCollection(file1Contents);
            _jspx_th_logic_iterate_4.setId("rowData");
            _jspx_th_logic_iterate_4.setType("String");
            _jspx_th_logic_iterate_4.setIndexId("i");
            int _jspx_eval_logic_iterate_4 = _jspx_th_logic_iterate_4.doStartTag();
            if (_jspx_eval_logic_iterate_4 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                String rowData = null;
                Integer i = null;
                if (_jspx_eval_logic_iterate_4 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    out = _jspx_page_context.pushBody();
                    _jspx_th_logic_iterate_4.setBodyContent((BodyContent) out);
                    _jspx_th_logic_iterate_4.doInitBody();
                }
                rowData = (String) _jspx_page_context.findAttribute("rowData");
                i = (Integer) _jspx_page_context.findAttribute("i");
                do {
                    out.write("\n\t\t\t\t");
 String val = (String)firstDiff.elementAt(i);
                    String styleClass = getStyleClass(val);
		    // The left status is tested through its style class and the right status through its
		    // raw code. Left "0" with right "1", for example, still lists the line, in normal
		    // style, as the counterpart of a line added on the right.
		    boolean showContent = !(styleClass.equals("diffNormalLine")) ;
		    
		    val = (String)secondDiff.elementAt(i);
		    
		    rowData = (rowData != null  && rowData.equals("")) ? "&nbsp;":rowData;
		    showContent = (showContent || val.equals("3") || val.equals("2") || val.equals("1"))? true:false;
		    if(showContent){ 
            // Each listed left row first stores its one-based number in the next `diff_array`
            // slot.
            out.write("\n\t\t\t\t  <script>\n\t\t\t\t\tdiff_array[");
            out.print(  counter++);
            out.write("] = \"");
            out.print(  i.intValue() + 1);
            out.write("\";\n\t\t\t\t  </script>\n\t\t\t\t  <tr class=\"");
            out.print(  styleClass);
            out.write("\">\n\t\t\t\t\t<td width=\"6%\" class=\"");
            out.print( styleClass);
            out.write("\">");
            out.print( i.intValue() + 1);
            out.write("</td>\n\t\t\t\t\t<td width=\"94%\" class=\"");
            out.print(styleClass );
            out.write("\">");
            out.print( escapeHtml(rowData) );
            out.write("</td>\n\t\t\t\t  </tr>\n\t\t\t\t");
}
            out.write("\n\t\t\t\t");
                    int evalDoAfterBody = _jspx_th_logic_iterate_4.doAfterBody();
                    rowData = (String) _jspx_page_context.findAttribute("rowData");
                    i = (Integer) _jspx_page_context.findAttribute("i");
                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
                        break;
                    }
                } while (true);
                if (_jspx_eval_logic_iterate_4 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    out = _jspx_page_context.popBody();
                }
            }
            if (_jspx_th_logic_iterate_4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                _jspx_th_logic_iterate_4.release();
                AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_4);
                return;
            }
            _jspx_th_logic_iterate_4.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_4);
            out.write("\n\t\t\t\t</table>\n\t\t\t</div>\n\t\t\t</td>\n\t\t\t<td width=\"50%\" colspan=\"2\">\n\t\t\t<div id=\"second_da\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:450px; border:0px solid #FFFFFF;\" onScroll=\"handleScroll('second_da','first_da');\" >\n\t\t\t\t<table id=\"SecondTable_DiffAlone\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n\t\t\t\t");
            //  logic:iterate
            IterateTag _jspx_th_logic_iterate_5 = new IterateTag();
            AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_iterate_5);
            _jspx_th_logic_iterate_5.setPageContext(_jspx_page_context);
            _jspx_th_logic_iterate_5.setParent(null);
            _jspx_th_logic_iterate_5.setCollection(file2Contents);
            _jspx_th_logic_iterate_5.setId("rowData");
            _jspx_th_logic_iterate_5.setType("String");
            _jspx_th_logic_iterate_5.setIndexId("i");
            int _jspx_eval_logic_iterate_5 = _jspx_th_logic_iterate_5.doStartTag();
            if (_jspx_eval_logic_iterate_5 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
                String rowData = null;
                Integer i = null;
                if (_jspx_eval_logic_iterate_5 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    out = _jspx_page_context.pushBody();
                    _jspx_th_logic_iterate_5.setBodyContent((BodyContent) out);
                    _jspx_th_logic_iterate_5.doInitBody();
                }
                rowData = (String) _jspx_page_context.findAttribute("rowData");
                i = (Integer) _jspx_page_context.findAttribute("i");
                do {
                    out.write("\n\t\t\t\t");
 // The right column takes its style from `secondDiff` but also checks `firstDiff`, so it lists
 // exactly the indices the left column lists.
 String val = (String)secondDiff.elementAt(i);
                   		String styleClass = getStyleClass(val);
		    		boolean showContent = !(styleClass.equals("diffNormalLine")) ;
		    		
		    		val = (String)firstDiff.elementAt(i);
		    		rowData = (rowData != null  && rowData.equals("")) ? "&nbsp;":rowData;
		    		showContent = (showContent || val.equals("3") || val.equals("2") || val.equals("1"))? true:false;
		    		if(showContent){
            out.write("\n\t\t\t\t  <tr class=\"");
            out.print( styleClass);
            out.write("\">\n\t\t\t\t\t<td width=\"6%\" class=\"");
            out.print( styleClass);
            out.write("\">");
            out.print(  i.intValue() + 1);
            out.write("</td>\n\t\t\t\t\t<td width=\"94%\" class=\"");
            out.print(styleClass );
            out.write("\">");
            out.print(  escapeHtml(rowData) );
            out.write("</td>\n\t\t\t\t  </tr>\n\t\t\t\t");
}
            out.write("\n\t\t\t\t");
                    int evalDoAfterBody = _jspx_th_logic_iterate_5.doAfterBody();
                    rowData = (String) _jspx_page_context.findAttribute("rowData");
                    i = (Integer) _jspx_page_context.findAttribute("i");
                    if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {
                        break;
                    }
                } while (true);
                if (_jspx_eval_logic_iterate_5 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
                    out = _jspx_page_context.popBody();
                }
            }
            if (_jspx_th_logic_iterate_5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
                _jspx_th_logic_iterate_5.release();
                AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_5);
                return;
            }
            _jspx_th_logic_iterate_5.release();
            AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_5);
            out.write("\n\t\t\t\t</table>\n\t\t\t</div>\n\t\t\t</td>\n\t\t  </tr>\n\t\t</table>\n\t\t");
}
	}
	else{

            // This message appears when the counting loop found no index where either status was
            // non-zero. The two empty boxes below it keep the layout's height.
            out.write("\n\t\t  <table border=\"0\" align=\"center\" cellpadding=\"5\" cellspacing=\"0\" style=\"background-color: #ffffff;\" valign=\"middle\" width=\"100%\">\n\t\t  <tr><td colspan=\"2\" style=\"text-align:center;font-size: 18px; font-weight: bold;\">");
out.print(I18N.getMsg("jsp.configuration.ViewDiff.NoDiffAvailable"));
            out.write("</td></tr><tr><td><div style=\"overflow:auto;height:330;width:50%;\">&nbsp;<div></td><td><div style=\"overflow:auto;height:330;width:50%;\">&nbsp;<div></td></tr></table>\n\t\t");
} 
            // Scroll syncing starts enabled. The total printed below is `diffArraySize` from the
            // counting loop.
            out.write("\n\t\t</div>\n    </td>\n  </tr>\n  <tr>\n    <td colspan=\"2\">\n      <table border=\"0\" align=\"left\">\n        <tr>\n          <td align=\"left\">\n           <input type=\"checkbox\" checked name=\"scrolllockcheckbox\" id=\"scrolllockcheckbox\"  >\n \t\t  </td>\n\t\t  <td>\n           <label class=\"pointerhand\" for=\"scrolllockcheckbox\">");
out.print(I18N.getMsg("jsp.configuration.ViewDiff.SyncScroll"));
            out.write("</label></td>\n        </tr>\n      </table>\n      <div align=\"right\" style=\"margin-right:20px;margin-top:3px;font-size:12px;\">");
            out.print( I18N.getMsg("jsp.configuration.ViewDiff.TotalNumber"));
            out.write(':');
            out.write(' ');
            out.print( diffArraySize);
            // `adjustTableContentHeights` is called only after all the tables it sizes have been
            // written.
            out.write("</div>\n    </td>\n  </tr>\n</table>\n\n<script>\nadjustTableContentHeights(true);\n</script>\n\n");

}
else {

            // The large-diff toolbar disables the show selector and writes only the disabled
            // previous and next images. No `diff_array` entries are filled in this branch.
            out.write(" \n<table width='100%' border='0' align='center' cellpadding='0' cellspacing='0' class=\"diffdetails\">\n  <tr>\n     <td colspan=\"2\" align='left' valign='top'  class=\"emboss\">\n       <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\" >\n           <tr height=\"20\">\n               <td width=\"25%\" valign=\"middle\" nowrap class=\"level_font\">&nbsp;&nbsp;<strong>");
            out.print(I18N.getMsg("jsp.commonstr.Show"));
            out.write(" :&nbsp;</strong>\n                   <select class=\"textfield\" name=\"SHOW_TYPE\" id=\"SHOW_TYPE\"  onChange=\"showDiffContents(this);\" disabled=\"true\" style=\"width:100px;margin-right:15px;\">\n                       <option value=\"SHOW_DIFF_ALONE\" selected>");
            out.print(I18N.getMsg("jsp.configuration.ViewDiff.AllDiff"));
            out.write("</option>\n                       <option value=\"SHOW_ALL\">");
            out.print(I18N.getMsg("jsp.configuration.ViewDiff.AllLines"));
            out.write("</option></select>\n          <img src=\"");
            out.print( request.getContextPath());
            out.write("/images/separator.gif\" >\n               </td>\n\n               <td width=\"25%\" align=\"center\" valign=\"middle\" nowrap class=\"level_font\"><strong>");
            out.print(I18N.getMsg("jsp.configuration.ViewDiff.ViewDiffLines"));
            out.write(" :&nbsp;</strong>\n                   \n                   <img src=\"");
            out.print( request.getContextPath());
            out.write("/images/prev_diff_disabled.gif\" align=\"middle\" id=\"PREV_DISABLED\" style=\"margin-left:3px;margin-right:3px;\">\n                   \n                   <img src=\"");
            out.print( request.getContextPath());
            out.write("/images/next_diff_disabled.gif\" align=\"middle\" id=\"NEXT_DISABLED\" style=\"margin-right:3px;\">\n                   <img src=\"");
            out.print( request.getContextPath());
            out.write("/images/separator.gif\" style=\"margin-right:10px; \">\n               </td>\n               <td width=\"25%\" align=\"center\" valign=\"middle\" nowrap>\n                   <img src=\"");
            out.print( request.getContextPath());
            out.write("/images/legend_diff.gif\" />\n          <img src=\"");
            out.print( request.getContextPath());
            out.write("/images/separator.gif\" >\n               </td>\n\n               <td  width=\"22%\" align=\"right\" >\n                   <img   src=\"");
            out.print( request.getContextPath());
            out.write("/images/icon_pdf.gif\"  id=\"pdf_Link\" onclick=\"openURL(generatePdf())\" onMouseOver=\"showCustomMessage('");
            out.print(I18N.getMsg("jsp.commonstr.ExportToPdf"));
            out.write("',document.getElementById('pdf_Link'),'completeMessage')\" onMouseOut=\"hideCustomMessage();return false;\">\n     </td>\n               <td width=\"3%\"></td>\n\n  </tr>\n       </table>\n    </td>\n\n\n\n  </tr>\n <tr>\n    <td colspan=\"2\" align='left' valign='top' style=\"background:#FFFFFF;\">\n       \n\t\n\t\t\t<div id=\"large_diff\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:100%; border:0px solid #FFFFFF;\" >\n\t\t\t\t<table id=\"FirstTable_ShowAll\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n                               ");
// too many differences: only the differing lines are listed, side by side
for(int i=0; i<file1Contents.size(); i++){
   // The loop is bounded by `file1Contents` but also reads `file2Contents` and both status vectors
   // at the same index, so all four must be at least that long.
   String val = (String)firstDiff.elementAt(i);
   String val1 = (String)secondDiff.elementAt(i);
   // This skip uses the same rule as the counting loop. With vectors of equal length, the number
   // of rows listed equals the total printed below the table.
   if(val.equals("0") && val1.equals("0")){
       continue;
   }
   String styleClass = getStyleClass(val);
   String rowData = (String)file1Contents.get(i);
   rowData = (rowData != null  && rowData.equals(""))? "&nbsp;":rowData;
   boolean showContent = !(styleClass.equals("diffNormalLine")) ;
   val = (String)secondDiff.elementAt(i);

    // Each side is styled by its own status. A line deleted on the left, for example, shows the
    // deleted class there and the right side's own class beside it.
    String styleClass1 =  getStyleClass(val1);
    String rowData1 = (String)file2Contents.get(i);
    rowData1 = (rowData1 != null  && rowData1.equals(""))? "&nbsp;":rowData1;

            // Each row holds both sides: a number and text for the first file, a narrow spacer,
            // then a number and text for the second, both numbered i+1.
            out.write("\n\t\t\t\t  <tr>\n\t\t\t\t\t<td width=\"5%\"  class=\"");
            out.print( styleClass);
            out.write("\">");
            out.print( i+1);
            out.write("</td>\n                                        <td width=\"44%\" class=\"");
            out.print(styleClass);
            out.write('"');
            out.write(' ');
            out.write('>');
            out.print( escapeHtml(rowData) );
            out.write("</td>\n                                        <td width=\"1%\"></td>\n\t\t\t\t\t<td width=\"5%\" class=\"");
            out.print( styleClass1);
            out.write("\">");
            out.print( i+1);
            out.write("</td>\n\t\t\t\t\t<td width=\"44%\" class=\"");
            out.print(styleClass1 );
            out.write("\">");
            out.print( escapeHtml(rowData1) );
            out.write("</td>\n");
            out.write("\t\t\t\t  \n\t\t\t\t  </tr>\n\t\t\t\t");
}
            out.write("\n                                \n                                </table>\n                        </div>\n                        \n               \n    </td>\n </tr>\n</table>\n                                 <div align=\"right\" style=\"margin-right:20px;margin-top:3px;font-size:12px;\">");
 out.print( I18N.getMsg("jsp.configuration.ViewDiff.TotalNumber")); out.write(':');
            out.write(' ');
            out.print( diffArraySize);
            out.write("</div>\n");
 } 
            out.write('\n');

            // Closes the cell, row and table opened before the diff section, in both the
            // interactive and the large-diff case.
            out.write("</td>\n    </tr>\n</table>\n\n");
 } 
            out.write('\n');

        } catch (Throwable t) {
            // A `SkipPageException` ends the page silently. Any other throwable discards unflushed
            // output and is handed to `handlePageException`. A failure while clearing is ignored
            // so the original error is still reported.
            if (!(t instanceof SkipPageException)) {
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0) {
                    try {
                        out.clearBuffer();
                    } catch (IOException e) {}
                }
                if (_jspx_page_context != null) {
                    _jspx_page_context.handlePageException(t);  
                }
            } 
        } finally {
            // The page context is released on every path, including the early returns when a tag
            // asks to skip the page.
            _jspxFactory.releasePageContext(_jspx_page_context);
        }
    }
}
