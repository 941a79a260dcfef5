/*
 * Renders an HTML fragment that compares two configuration snapshots side by side, where each
 * snapshot is either a stored version or a draft. _jspService reads the view context, two
 * DataObjects and a diff map from request attributes, and builds a five-row header from parallel
 * key and value lists. It then shows one of three things: a warning when either file is binary, an
 * interactive two-pane diff with show-all and differences-only panes, or a flat table of changed
 * lines once the differing-line count reaches a limit. getPdfParams builds the query string for
 * the PDF export link, and encodeParam URL-encodes the values it passes through. getStyleClass
 * turns each line's diff code into the CSS class that every pane uses. The request must already
 * carry VIEW_CTX, DataObject1, DataObject2 and DiffContents when the page runs.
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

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

import org.apache.jasper.runtime.AnnotationHelper;
import org.apache.jasper.runtime.HttpJspBase;
import org.apache.struts.taglib.logic.IterateTag;

/**
 * The per-request values all live in locals of _jspService. The only instance fields are the two
 * set once in _jspInit, so one instance can render many requests at once without them sharing row
 * data.
 */
public final class DiffWithAnyResult_jsp extends HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent {

	/**
	 * Builds the query string that is appended to the PDF link, keyed on the view's unique id.
	 * Three ids are handled. Any other id returns a single space, so the link then carries no diff
	 * type. For config-file diffs, a VERSION_ID parameter takes priority over the named
	 * FIRST_VERSION_ID and SECOND_VERSION_ID parameters.
	 */
	private String getPdfParams(String uniqueId,HttpServletRequest request){
		String params=" ";
		String firstVersion=" ";
		String secondVersion=" ";
		if(uniqueId.equals("NCMConfigFileDiffView"))
		{
			// The multi-valued VERSION_ID form is used only when it has exactly two values, taken
			// in request order as first and second. One value or three values fall through to the
			// named parameters below.
			if(request.getParameterValues("VERSION_ID")!=null && request.getParameterValues("VERSION_ID").length==2)
      {
       String version_ids[]=request.getParameterValues("VERSION_ID");
       firstVersion=new String(version_ids[0]);
       secondVersion=new String(version_ids[1]);

      }
      else
      {
        // If either named parameter is absent, the null goes to encodeParam, which turns it into
        // the text "null" in the link.
        firstVersion = request.getParameter("FIRST_VERSION_ID");
        secondVersion = request.getParameter("SECOND_VERSION_ID");
      }
      // Here and in the draft-baseline branch, raw request values pass through encodeParam. The
      // any-result branch below concatenates parsed numbers instead.
      params = "DIFF_TYPE="+NCMConfigDiffPdfViewer.confDIFF_VERSION_VERSION+"&FIRST_VERSION_ID="+encodeParam(firstVersion)+"&SECOND_VERSION_ID="+encodeParam(secondVersion);
		}
		else if(uniqueId.equals("NCMDiffWithBaseVersionView"))
		{
				String draftId=request.getParameter("DRAFT_ID");
				params = "DIFF_TYPE="+NCMConfigDiffPdfViewer.confDIFF_DRAFT_BASELINE+"&DRAFT_ID="+encodeParam(draftId);
		}
		else if(uniqueId.equals("NCMDiffWithAnyResultView")){
			// Both DIFF_ID parameters must be present. A missing one makes indexOf throw
			// NullPointerException, which reaches the page's error handling.
			String diff_id_1=request.getParameter("DIFF_ID_1");
			String diff_id_2=request.getParameter("DIFF_ID_2");
			// When there is no '=', indexOf returns -1, so substring starts at 0 and the whole
			// parameter is taken as the id.
			String diff_id_1_value=diff_id_1.substring(diff_id_1.indexOf("=")+1,diff_id_1.length());
			String diff_id_2_value=diff_id_2.substring(diff_id_2.indexOf("=")+1,diff_id_2.length());
			boolean version_id_1_boo=(diff_id_1.indexOf("VERSION_ID")>-1)?true:false;
			boolean version_id_2_boo=(diff_id_2.indexOf("VERSION_ID")>-1)?true:false;
			// The four branches cover every combination of the two flags. Version ids are parsed
			// as Long and draft ids as Integer. Non-numeric text throws NumberFormatException, so
			// only numeric text reaches the link.
			if(version_id_1_boo && version_id_2_boo){
				 Long version_id_1=new Long(diff_id_1_value);
        	 	 Long version_id_2=new Long(diff_id_2_value);
				 params = "DIFF_TYPE="+NCMConfigDiffPdfViewer.confDIFF_VERSION_VERSION+"&FIRST_VERSION_ID="+version_id_1+"&SECOND_VERSION_ID="+version_id_2;
			}
			else if(version_id_1_boo && !version_id_2_boo){
				Long version_id_1=new Long(diff_id_1_value);
				Integer draft_id_2=new Integer(diff_id_2_value);
				params = "DIFF_TYPE="+NCMConfigDiffPdfViewer.confDIFF_VERSION_DRAFT+"&VERSION_ID="+version_id_1+"&DRAFT_ID="+draft_id_2;
			}
			else if(!version_id_1_boo && version_id_2_boo){
        				Integer draft_id_1=new Integer(diff_id_1_value);
        				Long version_id_2=new Long(diff_id_2_value);
						params = "DIFF_TYPE="+NCMConfigDiffPdfViewer.confDIFF_DRAFT_VERSION+"&DRAFT_ID="+draft_id_1+"&VERSION_ID="+version_id_2;

			}
			else if(!version_id_1_boo && !version_id_2_boo){
				// Draft-to-draft uses the DRAFT_ID1 and DRAFT_ID2 names. This differs from the
				// single DRAFT_ID name used when only one side is a draft.
				Integer draft_id_1=new Integer(diff_id_1_value);
				Integer draft_id_2=new Integer(diff_id_2_value);
				params = "DIFF_TYPE="+NCMConfigDiffPdfViewer.confDIFF_DRAFT_DRAFT+"&DRAFT_ID1="+draft_id_1+"&DRAFT_ID2="+draft_id_2;
			}
		}
		return params;
	}

	/**
	 * URL-encodes a query value as UTF-8; for example "a b&c" becomes "a+b%26c". Null returns the
	 * four-letter text "null" from String.valueOf, not an empty value. The empty-string result is
	 * reached only if the runtime rejects the charset name.
	 */
	private String encodeParam(String value) {
		if (value == null) {
			return String.valueOf(value);
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Maps a line's diff code string to a CSS class: "3" gives diffModifiedLine, "2" gives
	 * diffDeletedLine, "1" gives diffNewLine, and anything else, including "0", gives
	 * diffNormalLine. The differences-only panes compare the result against diffNormalLine to
	 * decide whether a line counts as changed. val must not be null, because equals is called on
	 * it.
	 */
	private String getStyleClass(String val) {
		String styleClass = "diffNormalLine";
		if(val.equals("3")) { styleClass = "diffModifiedLine"; }
		else if(val.equals("2")) { styleClass = "diffDeletedLine"; }
		else if(val.equals("1")) { styleClass = "diffNewLine"; }
		return styleClass;
	}
  /**
   * The factory is shared by all instances and is used to obtain and release the page context for
   * each request.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Holds the two included fragment paths. getDependants returns this list so the container can
   * tell that the page depends on them.
   */
  private static java.util.List _jspx_dependants;

  static {
    _jspx_dependants = new java.util.ArrayList(2);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
    _jspx_dependants.add("/jsp/configuration/ViewDiff.jspf");
  }

  /**
   * Set in _jspInit from the application context. Nothing in this page reads it afterwards.
   */
  private javax.el.ExpressionFactory _el_expressionfactory;
  /**
   * Read from a servlet-context attribute in _jspInit and handed to AnnotationHelper around every
   * iterate tag. It is null when the context does not hold that attribute.
   */
  private org.apache.AnnotationProcessor _jsp_annotationprocessor;

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * The container runs this before any request, so both fields are ready by the time _jspService
   * creates tags.
   */
  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_annotationprocessor = (org.apache.AnnotationProcessor) getServletConfig().getServletContext().getAttribute(org.apache.AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  /**
   * Takes a request through three stages: it writes the header rows for both snapshots, then picks
   * the binary, interactive or large-diff body, then closes the outer table. Any failure clears
   * the buffered output and hands the error to the page context.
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
      // Creates the page context with a session, an 8192-character buffer and autoflush. The
      // buffer is what lets the catch block discard partial output before the error page is
      // produced.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');
      // VIEW_CTX must be set, because getUniqueId is called on it at once. The unique id later
      // selects the PDF parameter layout in getPdfParams.
      ViewContext viewContext=(ViewContext)request.getAttribute("VIEW_CTX");
	String uniqueId=viewContext.getUniqueId();

	String themeDir=(String)request.getAttribute("THEME_DIR");
	String refId = viewContext.getReferenceId();
	// The values TRUE and FALSE are stored in the session, and the comparison is case-sensitive.
	// Any other value, or no parameter at all, leaves the session attribute as it was.
	if(request.getParameter("PERSONALIZE")!=null && request.getParameter("PERSONALIZE").equals("TRUE"))
	{
		session.setAttribute("PERSONALIZE","TRUE");
	}
	if(request.getParameter("PERSONALIZE")!=null && request.getParameter("PERSONALIZE").equals("FALSE"))
	{
		session.setAttribute("PERSONALIZE","FALSE");
	}

      out.write("\n\n\n\n\n\n\n\n\n\n\n");

	// DO1 and DO2 each describe one side of the comparison, and neither may be null. A row in
	// NCMConfigFile marks that side as a stored version; without one, the side is treated as a
	// draft.
	DataObject DO1 = (DataObject)request.getAttribute("DataObject1");
	DataObject DO2 = (DataObject)request.getAttribute("DataObject2");

	boolean isversion_do_1 = DO1.getRows("NCMConfigFile").hasNext();
	boolean isversion_do_2 = DO2.getRows("NCMConfigFile").hasNext();

	// The flags stay false and the file formats stay empty for version sides. As a result, only
	// version sides can make the binary check below true.
	boolean isResourceDraft1 = false;
	boolean isResourceDraft2 = false;
	String fileFormat1="";
	String fileFormat2="";
	String devName1="";
	String devName2="";
	String annotation1="";
	String annotation2="";
	// Index n of each key list is the label for index n of the matching value list, and each plain
	// value carries a ": " prefix. The header reads indices 0 to 4, so each side must fill at
	// least five pairs, and both branches below do.
	List keyList_1 = new ArrayList();
	List keyList_2 = new ArrayList();
	List valueList_1 = new ArrayList();
	List valueList_2 = new ArrayList();

	// The five labels are added first and their values afterwards in the same order: host, file
	// type, version cell, capture time, changed-by. Reordering either group would pair labels with
	// the wrong values.
	if(isversion_do_1){
		keyList_1.add("Host Name");
		keyList_1.add("Config File Type");
		keyList_1.add("Version No");
		keyList_1.add("Captured On");
		keyList_1.add("Changed By");

		// TIMESTAMP must be present, since getTime is called on it. NCMClientUtil formats the
		// millisecond value into the display string.
		Timestamp timestampDate =  (Timestamp)DO1.getFirstValue("NCMVersion","TIMESTAMP");
		long dateValue = timestampDate.getTime();
		String modifiedTime = NCMClientUtil.getInstance().getFormatedDateString(dateValue);

		annotation1 = (String) DO1.getFirstValue("NCMVersion","ANNOTATION");
		// Replaces the annotation text with a span plus an inline script that shows an icon from
		// the theme directory and reveals the annotation on mouse-over. The annotation passes
		// through getEscapedString before it goes inside the single-quoted script argument.
		annotation1 = "<span id='annotation1'></span><Script>showMessageOnTextMouseOver(\"<img style='margin-left:10px;' src='"+themeDir+"/images/show_annotation.gif'>\",'"+WebClientUtil.getEscapedString(annotation1)+"','annotation1','null',document)</Script>";
		// The version number and the annotation icon share one cell by means of a nested table.
		// That is why this value carries its own ": " inside the td rather than as a prefix.
		String temp = "<table width='100%' border='0' align='center' cellpadding='0' cellspacing='0'><tr>";
		temp = temp + "<td>: "+DO1.getFirstValue("NCMVersion","VERSION_NO")+"</td>";
		temp = temp + "<td>"+annotation1+"</td></tr></table>";
		valueList_1.add(": "+DO1.getFirstValue("Resources","RESOURCENAME"));
		valueList_1.add(": "+DO1.getFirstValue("NCMConfigFile","FILE_TYPE"));
		valueList_1.add(temp);
		valueList_1.add(": "+modifiedTime);
		// CHANGED_BY must be non-null, because toString is called on it directly.
		String changedBy1 = DO1.getFirstValue("NCMVersion","CHANGED_BY").toString();
		int stringLength1=23;
		// Names longer than 23 characters are shown as their first 21 characters plus "...", with
		// the full name on mouse-over. Example: a 30-character name displays 21 characters and
		// then "...", 24 visible characters in all.
		if(changedBy1.length() > stringLength1){
			changedBy1 = "<span id='changedBy_span1'></span><Script>showMessageOnTextMouseOver('"+WebClientUtil.getEscapedString((changedBy1).substring(0,stringLength1-2))+"...','"+WebClientUtil.getEscapedString(changedBy1)+"','changedBy_span1','null',document)</Script>";
		}
		valueList_1.add(": "+changedBy1);
		// The file format is read only for version sides, and the binary check compares it with
		// "Binary".
		fileFormat1=(String) DO1.getFirstValue("NCMConfigFile","FILE_FORMAT");
		devName1=(String) DO1.getFirstValue("Resources","RESOURCENAME");
 	}
	else
	{
		// For a draft, the presence of an NCMVersion row means it has a base version. Such a draft
		// shows a Base Version row with the version number and annotation icon; a draft without
		// one shows the annotation as a plain row instead.
		isResourceDraft1 = DO1.getRows("NCMVersion").hasNext();
		keyList_1.add("Host Name");
		valueList_1.add(": "+DO1.getFirstValue("Resources","RESOURCENAME"));
		keyList_1.add("Draft Name");
		valueList_1.add(": "+DO1.getFirstValue("NCMDraft","DRAFT_NAME"));
		devName1 = (String)DO1.getFirstValue("Resources","RESOURCENAME");
		// The draft's own annotation is used even when a base version exists, because it is what
		// the Base Version cell's icon reveals.
		annotation1 = (String)DO1.getFirstValue("NCMDraft","ANNOTATION");
		annotation1 = "<span id='annotation1'></span><Script>showMessageOnTextMouseOver(\"<img style='margin-left:10px;' src='"+themeDir+"/images/show_annotation.gif'>\",'"+WebClientUtil.getEscapedString(annotation1)+"','annotation1','null',document)</Script>";

		if(isResourceDraft1){
			keyList_1.add("Base Version");
			String temp = "<table width='100%' border='0' align='center' cellpadding='0' cellspacing='0'><tr>";
			temp = temp + "<td>: "+DO1.getFirstValue("NCMVersion","VERSION_NO")+"</td>";
			temp = temp + "<td>"+annotation1+"</td></tr></table>";
			valueList_1.add(temp);
		}
		else
		{
			keyList_1.add("Annotation");
			valueList_1.add(": "+annotation1);
		}

		keyList_1.add("Last Modified On");
		// MODIFIED_TIME must be present, since it is cast to Timestamp and getTime is called on
		// it.
		long modTime = ((Timestamp)DO1.getFirstValue("NCMDraft","MODIFIED_TIME")).getTime();
		valueList_1.add(": "+NCMClientUtil.getInstance().getFormatedDateString(modTime));
		keyList_1.add("Created By");
		valueList_1.add(": "+DO1.getFirstValue("NCMDraft","OWNER_NAME"));
		// A draft without a base version gets a blank sixth pair. The header never reads index 5,
		// so this pair only pads the lists.
		if(!isResourceDraft1){
			keyList_1.add("");
			valueList_1.add("");
		}
	}
	// The second side mirrors the first but uses the span ids annotation2 and changedBy_span2.
	// This keeps the two sides' mouse-over elements distinct on one page.
	if(isversion_do_2){
		keyList_2.add("Host Name");
		keyList_2.add("Config File Type");
		keyList_2.add("Version No");
		keyList_2.add("Captured On");
		keyList_2.add("Changed By");

		Timestamp timestampDate =  (Timestamp)DO2.getFirstValue("NCMVersion","TIMESTAMP");
		annotation2 = (String) DO2.getFirstValue("NCMVersion","ANNOTATION");
		annotation2 = "<span id='annotation2'></span><Script>showMessageOnTextMouseOver(\"<img style='margin-left:10px;' src='"+themeDir+"/images/show_annotation.gif'>\",'"+WebClientUtil.getEscapedString(annotation2)+"','annotation2','null',document)</Script>";
		String temp = "<table width='100%' border='0' align='center' cellpadding='0' cellspacing='0'><tr>";
		temp = temp + "<td>: "+DO2.getFirstValue("NCMVersion","VERSION_NO")+"</td>";
		temp = temp + "<td>"+annotation2+"</td></tr></table>";

		// The time is formatted after the annotation here, but the values are still appended in
		// the same host, type, version, time, changed-by order as the labels.
		long dateValue = timestampDate.getTime();
		String modifiedTime = NCMClientUtil.getInstance().getFormatedDateString(dateValue);
		valueList_2.add(": "+DO2.getFirstValue("Resources","RESOURCENAME"));
		valueList_2.add(": "+DO2.getFirstValue("NCMConfigFile","FILE_TYPE"));
		valueList_2.add(temp);
		valueList_2.add(": "+modifiedTime);
		String changedBy1 = DO2.getFirstValue("NCMVersion","CHANGED_BY").toString();
		int stringLength1=23;
		// Applies the same 23-character cut as the first side: 21 characters plus "..." with the
		// full name on hover.
		if(changedBy1.length() > stringLength1){
			changedBy1 = "<span id='changedBy_span2'></span><Script>showMessageOnTextMouseOver('"+WebClientUtil.getEscapedString((changedBy1).substring(0,stringLength1-2))+"...','"+WebClientUtil.getEscapedString(changedBy1)+"','changedBy_span2','null',document)</Script>";
		}
		valueList_2.add(": "+changedBy1);
		devName2 = (String) DO2.getFirstValue("Resources","RESOURCENAME");
		fileFormat2=(String)DO2.getFirstValue("NCMConfigFile","FILE_FORMAT");
	}
	else{
		// Same draft rule as the first side: an NCMVersion row selects the Base Version layout.
		isResourceDraft2 = DO2.getRows("NCMVersion").hasNext();

		keyList_2.add("Host Name");
		valueList_2.add(": "+DO2.getFirstValue("Resources","RESOURCENAME"));
		keyList_2.add("Draft Name");
		valueList_2.add(": "+DO2.getFirstValue("NCMDraft","DRAFT_NAME"));
		devName2 = (String) DO2.getFirstValue("Resources","RESOURCENAME");
		annotation2 = (String) DO2.getFirstValue("NCMDraft","ANNOTATION");
		annotation2 = "<span id='annotation2'></span><Script>showMessageOnTextMouseOver(\"<img style='margin-left:10px;' src='"+themeDir+"/images/show_annotation.gif'>\",'"+WebClientUtil.getEscapedString(annotation2)+"','annotation2','null',document)</Script>";

		if(isResourceDraft2){
			keyList_2.add("Base Version");
			String temp = "<table width='100%' border='0' align='center' cellpadding='0' cellspacing='0'><tr>";
			temp = temp + "<td>: "+DO2.getFirstValue("NCMVersion","VERSION_NO")+"</td>";
			temp = temp + "<td>"+annotation2+"</td></tr></table>";
			valueList_2.add(temp);
		}
		else
		{
			keyList_2.add("Annotation");
			valueList_2.add(": "+annotation2);
		}

		keyList_2.add("Last Modified On");
		long modTime = ((Timestamp)DO2.getFirstValue("NCMDraft","MODIFIED_TIME")).getTime();
		valueList_2.add(": "+NCMClientUtil.getInstance().getFormatedDateString(modTime));
		keyList_2.add("Created By");
		valueList_2.add(": "+DO2.getFirstValue("NCMDraft","OWNER_NAME"));
		// The same padding pair is added as on the first side, and it is never rendered.
		if(!isResourceDraft2){
			keyList_2.add("");
			valueList_2.add("");
		}
	}
  // One binary side is enough to replace the whole diff area with a warning.
  boolean isBinaryFile = "Binary".equals(fileFormat1) || "Binary".equals(fileFormat2);


      out.write("\n\n<table border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\"  class=\"tableComponent\" style=\"width:100%;\">\n");

	// The header prints list indices 0, 1 and 2 in order, then 4, then 3. A version side therefore
	// reads Host Name, Config File Type, Version No, Changed By, Captured On. A draft with a base
	// version reads Host Name, Draft Name, Base Version, Created By, Last Modified On. Values are
	// printed unescaped, so the span and script markup built above takes effect.
	out.write("\n                <tr>\n                   <td width=\"10\" rowspan=\"5\"></td>\n                  <td width=\"120\" height=\"25\">");
	out.print(keyList_1.get(0));
	out.write("</td>\n                  <td height=\"25\">");
	out.print(valueList_1.get(0));
	out.write(" </td>\n                  <td width=\"120\" height=\"25\">");
	out.print(keyList_2.get(0));
	out.write("</td>\n                  <td height=\"25\">");
	out.print(valueList_2.get(0));
	out.write(" </td>\n                </tr>\n                <tr>\n                  <td height=\"25\">");
	out.print(keyList_1.get(1));
	out.write("</td>\n                  <td height=\"25\">");
	out.print(valueList_1.get(1));
	out.write(" </td>\n                  <td height=\"25\">");
	out.print(keyList_2.get(1));
	out.write("</td>\n                  <td height=\"25\">");
	out.print(valueList_2.get(1));
	out.write(" </td>\n                </tr>\n                <tr>\n                  <td height=\"25\">");
	out.print(keyList_1.get(2));
	out.write("</td>\n                  <td height=\"25\">");
	out.print(valueList_1.get(2));
	out.write(" </td>\n                  <td height=\"25\">");
	out.print(keyList_2.get(2));
	out.write("</td>\n                  <td height=\"25\">");
	out.print(valueList_2.get(2));
	out.write(" </td>\n              </tr>\n                \n\n                 <tr>\n                  \n                  <td height=\"25\">");
	out.print(keyList_1.get(4));
	out.write("</td>\n                  <td height=\"25\">");
	out.print(valueList_1.get(4));
	out.write(" </td>\n                  <td height=\"25\">");
	out.print(keyList_2.get(4));
	out.write("</td>\n                  <td height=\"25\">");
	out.print(valueList_2.get(4));
	out.write(" </td>\n                  \n              </tr>\n\n\n              <tr>\n                  <td height=\"25\">");
	out.print(keyList_1.get(3));
	out.write("</td>\n                  <td height=\"25\">");
	out.print(valueList_1.get(3));
	out.write(" </td>\n                  <td height=\"25\">");
	out.print(keyList_2.get(3));
	out.write("</td>\n                  <td height=\"25\">");
	out.print(valueList_2.get(3));
	out.write(" </td>\n              </tr>\n\n             \n                ");
	// This empty full-width row separates the header block from the diff area below.
	out.write("\n                <tr>\n                  <td colspan=\"5\"></td>\n                </tr>\n\n");

// The binary case prints a localized warning in a fixed-height cell, and no diff vectors are read.
if(isBinaryFile)
{

      out.write("\n        <tr valign=\"top\">\n          <td colspan=\"5\" align=\"center\" style=\"padding:10px;\">\n\t\t  <table width=\"100%\"  cellspacing=\"0\" cellpadding=\"0\" class=\"diffborder\">\n  <tr>\n\t  <td height=\"370\" align=\"center\" valign=\"middle\"><img src=\"");
      out.print(request.getContextPath());
      out.write("/images/warning_general.gif\" align=\"absmiddle\">&nbsp;");
      out.print(I18N.getMsg("jsp.configuration.DiffWithAnyResult.OneOfThe"));
      out.write(" </td>\n  </tr>\n</table>\n</td>\n        </tr>\n");

}
else
{

      out.write("\n                <tr>\n                  <td colspan=\"5\" class=\"difftable\">\n                    ");
      out.write("\n\n\n\n\n\n\n\n\n");
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');

DataObject DO = (DataObject)request.getAttribute("DataObject");

// DiffContents must be set, because the map is read without a null check.
HashMap diffMap = (HashMap)request.getAttribute("DiffContents");
String personality_1 = (String)request.getAttribute("PERSONALITY_1");
String personality_2 = (String)request.getAttribute("PERSONALITY_2");
// The personalities match only when both attributes are non-null and equal. In that case the map
// is replaced by the result of getContextSpecificDiff, and that result's showStatus vector later
// drives the differences-only panes.
boolean isSamePersonality = ((personality_1 != null) && (personality_2 != null) && (personality_1.equals(personality_2)));
if(isSamePersonality) {
	diffMap = VersionUtils.getContextSpecificDiff(diffMap, personality_1);
}
// The firstFile and secondFile vectors hold line text. The firstDiff and secondDiff vectors hold
// one code per line, and all four are indexed by the same line number.
Vector file1Contents = (Vector)diffMap.get("firstFile");
Vector file2Contents = (Vector)diffMap.get("secondFile");
// the lines are configuration text: markup in them is shown, not run
for(int k=0; k<file1Contents.size(); k++) {
	// The loop is bounded by the first vector's size but writes both vectors, so the second must
	// be at least as long. The vectors are changed in place, so every pane below reads the encoded
	// text.
	file1Contents.set(k, IAMEncoder.encodeHTML((String)file1Contents.get(k)));
	file2Contents.set(k, IAMEncoder.encodeHTML((String)file2Contents.get(k)));
}
// Both diff-code vectors come from the same map after any personality replacement, so the codes
// match the encoded lines.
Vector firstDiff = (Vector)diffMap.get("firstDiff");
Vector secondDiff = (Vector)diffMap.get("secondDiff");

// count the lines that differ in either file
boolean isFilesDiffers = false;
String diff1 = null;
String diff2 = null;

// Next free slot in the client-side diff_array. Only the first pane of the differences-only view
// advances it, once per line it registers.
int  counter =0;

int diffArraySize = 0;
for(int i=0; i<firstDiff.size(); i++) {
	diff1 = (String)firstDiff.get(i);
	diff2 = (String)secondDiff.get(i);
	if(	(!diff1.equals(diff2)) || (!diff1.equals(new String("0"))) ) {
		isFilesDiffers = true;
		diffArraySize++;
	}
}
  // The diffLimit system property overrides the default of 2500. A non-numeric value makes
  // Integer.valueOf throw NumberFormatException, which fails the whole page.
  String diffLimit  = System.getProperty("diffLimit") ;
int limit = (diffLimit!=null)?Integer.valueOf(diffLimit).intValue():2500;
String showType = "SHOW_DIFF_ALONE";

      // Declares diff_array with one slot per counted line before any pane script fills entries.
      // current_diff_index starts at -1, before the first entry.
      out.write("\n\n<script>\nvar diff_array = new Array(");
      out.print(diffArraySize);
      out.write(");\nvar current_diff_index = -1;\nvar isAlreadyViewed = false;\n</script>\n         ");

         String pdfLink= request.getContextPath()+"/viewpdf/NCMConfigFileDiffView.pdf?";

         // getPdfParams reads the same request parameters that selected this view. The resulting
         // string follows the question mark of the export URL.
         String params = getPdfParams(uniqueId,request);
         pdfLink = pdfLink+params;
      // generatePdf appends SHOW_ALL=true when the Show select is on SHOW_ALL and false otherwise.
      // The server-built link is printed inside a double-quoted script string.
      out.write("\n         <script>\n      function generatePdf()\n      {\n      var selectobj=document.getElementById(\"SHOW_TYPE\");\n      var value = selectobj.options[selectobj.selectedIndex].value;\n      if(value==\"SHOW_ALL\") {value=\"true\";}\n      else{value=\"false\"}\n\n      var pdfLink=\"");
      out.print(pdfLink);
      out.write("\"+\"&SHOW_ALL=\"+value;//No I18N\n      return pdfLink;\n       }\n  </script>\n");
// Below the limit, the page shows the interactive two-pane view. At or above it, the page shows
// the flat table. Example: with the default limit of 2500, exactly 2500 differing lines already
// take the flat branch.
if(diffArraySize<limit)
{

      // The Show select starts on SHOW_DIFF_ALONE, which matches the visible differences-only div.
      // The enabled previous and next images start hidden, and their disabled counterparts are
      // shown.
      out.write("\n\n\n<table width='100%' border='0' align='center' cellpadding='0' cellspacing='0' class=\"diffdetails\">\n  <tr>\n     <td colspan=\"2\" align='left' valign='top'  class=\"emboss\">\n       <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\" >\n           <tr height=\"20\">\n               <td width=\"25%\" valign=\"middle\" nowrap class=\"level_font\">&nbsp;&nbsp;<strong>");
      out.print(I18N.getMsg("jsp.commonstr.Show"));
      out.write(" :&nbsp;</strong>\n                   <select class=\"textfield\" name=\"SHOW_TYPE\" id=\"SHOW_TYPE\" onChange=\"showDiffContents(this);\" style=\"width:100px;margin-right:15px;\"><option value=\"SHOW_DIFF_ALONE\" selected>");
      out.print(I18N.getMsg("jsp.configuration.ViewDiff.AllDiff"));
      out.write("</option><option value=\"SHOW_ALL\">");
      out.print(I18N.getMsg("jsp.configuration.ViewDiff.AllLines"));
      out.write("</option></select>\n          <img src=\"");
      out.print(request.getContextPath());
      out.write("/images/separator.gif\" >\n               </td>\n\n               <td width=\"25%\" align=\"center\" valign=\"middle\" nowrap class=\"level_font\"><strong>");
      out.print(I18N.getMsg("jsp.configuration.ViewDiff.ViewDiffLines"));
      out.write(" :&nbsp;</strong>\n                   <img src=\"");
      out.print(request.getContextPath());
      out.write("/images/prev_diff.gif\" align=\"middle\" class=\"hide\" id=\"PREV_ENABLED\" onClick=\"goToPreviousDiffLine();\" style=\"margin-left:3px;margin-right:3px;\">\n                   <img src=\"");
      out.print(request.getContextPath());
      out.write("/images/prev_diff_disabled.gif\" align=\"middle\" id=\"PREV_DISABLED\" style=\"margin-left:3px;margin-right:3px;\">\n                   <img src=\"");
      out.print(request.getContextPath());
      out.write("/images/next_diff.gif\" align=\"middle\" class=\"hide\" id=\"NEXT_ENABLED\" onClick=\"goToNextDiffLine();\" style=\"margin-right:3px;\">\n                   <img src=\"");
      out.print(request.getContextPath());
      out.write("/images/next_diff_disabled.gif\" align=\"middle\" id=\"NEXT_DISABLED\" style=\"margin-right:3px;\">\n                   <img src=\"");
      out.print(request.getContextPath());
      out.write("/images/separator.gif\" style=\"margin-right:10px; \">\n               </td>\n               <td width=\"25%\" align=\"center\" valign=\"middle\" nowrap>\n                   <img src=\"");
      out.print(request.getContextPath());
      out.write("/images/legend_diff.gif\" />\n          <img src=\"");
      out.print(request.getContextPath());
      out.write("/images/separator.gif\" >\n               </td>\n\n               <td  width=\"22%\" align=\"right\" >\n                   <img   src=\"");
      out.print(request.getContextPath());
      out.write("/images/icon_pdf.gif\"  id=\"pdf_Link\" onclick=\"openURL(generatePdf())\" onMouseOver=\"showCustomMessage('");
      out.print(I18N.getMsg("jsp.commonstr.ExportToPdf"));
      // The show-all div starts hidden through its hide class. Its two scroll panes call
      // handleScroll with their own id first.
      out.write("',document.getElementById('pdf_Link'),'completeMessage')\" onMouseOut=\"hideCustomMessage();return false;\">\n     </td>\n               <td width=\"3%\"></td>\n\n  </tr>\n       </table>\n    </td>\n\n\n\n  </tr>\n  <tr>\n    <td colspan=\"2\" align='left' valign='top'>\n\t\t<div id=\"SHOW_ALL_DISPLAY\" name=\"SHOW_ALL_DISPLAY\" class=\"hide\">\n\t\t<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"background:#FFFFFF;\">\n\t\t  <tr>\n\t\t\t<td colspan=\"2\">\n\t\t\t<div id=\"first\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:450px; border:0px solid #FFFFFF;\" onScroll=\"handleScroll('first','second');\" >\n\t\t\t\t<table id=\"FirstTable_ShowAll\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n\t\t\t\t");
      //  logic:iterate
      IterateTag _jspx_th_logic_005fiterate_005f0 = new IterateTag();
      // Struts logic:iterate exposes each element of file1Contents as the page attribute rowData
      // and its zero-based position as the Integer attribute i.
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_005fiterate_005f0);
      _jspx_th_logic_005fiterate_005f0.setPageContext(_jspx_page_context);
      _jspx_th_logic_005fiterate_005f0.setParent(null);
      _jspx_th_logic_005fiterate_005f0.setCollection(file1Contents);
      _jspx_th_logic_005fiterate_005f0.setId("rowData");
      _jspx_th_logic_005fiterate_005f0.setType("String");
      _jspx_th_logic_005fiterate_005f0.setIndexId("i");
      int _jspx_eval_logic_005fiterate_005f0 = _jspx_th_logic_005fiterate_005f0.doStartTag();
      // The body runs only when doStartTag did not return SKIP_BODY, for example when the
      // collection has elements.
      if (_jspx_eval_logic_005fiterate_005f0 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        java.lang.String rowData = null;
        java.lang.Integer i = null;
        // Any result other than EVAL_BODY_INCLUDE means the body is buffered into a pushed
        // BodyContent. popBody must then run before out is used outside the tag.
        if (_jspx_eval_logic_005fiterate_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_logic_005fiterate_005f0.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_logic_005fiterate_005f0.doInitBody();
        }
        // The locals are read back from the page context both here and after each doAfterBody
        // call, because the tag advances the attributes itself.
        rowData = (java.lang.String) _jspx_page_context.findAttribute("rowData");
        i = (java.lang.Integer) _jspx_page_context.findAttribute("i");
        do {
          out.write("\n\t\t\t\t");

			// firstDiff is indexed by the same i, so each row gets the code for its own line.
			String val = (String)firstDiff.elementAt(i);

				String styleClass = getStyleClass(val);
				// An empty line becomes a non-breaking space so the row keeps its height. A null
				// line stays null and prints as the text "null".
				rowData = (rowData != null && rowData.equals("")) ? "&nbsp;" : rowData ;

          // Row ids use the 1-based line number, for example DIFF1_5 for index 4, and the same
          // number fills the first cell.
          out.write("\n\t\t\t\t  <tr id=\"DIFF1_");
          out.print(i+1);
          out.write("\" class=\"");
          out.print(styleClass);
          out.write("\">\n\t\t\t\t\t<td width=\"6%\" class=\"");
          out.print(styleClass);
          out.write('"');
          out.write('>');
          out.print(i+1);
          out.write("</td>\n\t\t\t\t\t<td width=\"94%\" class=\"");
          out.print(styleClass);
          out.write('"');
          out.write('>');
          out.print(rowData);
          out.write("</td>\n\t\t\t\t  </tr>\n\t\t\t\t");
          // doAfterBody returns EVAL_BODY_AGAIN while elements remain. Any other result ends the
          // loop.
          int evalDoAfterBody = _jspx_th_logic_005fiterate_005f0.doAfterBody();
          rowData = (java.lang.String) _jspx_page_context.findAttribute("rowData");
          i = (java.lang.Integer) _jspx_page_context.findAttribute("i");
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_logic_005fiterate_005f0 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      // If doEndTag returns SKIP_PAGE, the tag is released and rendering stops at once, leaving
      // the rest of the page unwritten.
      if (_jspx_th_logic_005fiterate_005f0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_logic_005fiterate_005f0.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_005fiterate_005f0);
        return;
      }
      // Every tag instance is released and passed to preDestroy after use. Each iterate tag is a
      // new object, so none is reused.
      _jspx_th_logic_005fiterate_005f0.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_005fiterate_005f0);
      out.write("\n\t\t\t\t</table>\n\t\t\t</div>\n\t\t\t</td>\n\t\t\t<td width=\"50%\" colspan=\"2\">\n\t\t\t<div id=\"second\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:450px; border:0px solid #FFFFFF;\" onScroll=\"handleScroll('second','first');\" >\n\t\t\t\t<table id=\"SecondTable_ShowAll\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n\t\t\t\t");
      //  logic:iterate
      IterateTag _jspx_th_logic_005fiterate_005f1 = new IterateTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_005fiterate_005f1);
      _jspx_th_logic_005fiterate_005f1.setPageContext(_jspx_page_context);
      _jspx_th_logic_005fiterate_005f1.setParent(null);
      // The second show-all pane repeats the first over file2Contents, with DIFF2_ row ids and
      // secondDiff codes.
      _jspx_th_logic_005fiterate_005f1.setCollection(file2Contents);
      _jspx_th_logic_005fiterate_005f1.setId("rowData");
      _jspx_th_logic_005fiterate_005f1.setType("String");
      _jspx_th_logic_005fiterate_005f1.setIndexId("i");
      int _jspx_eval_logic_005fiterate_005f1 = _jspx_th_logic_005fiterate_005f1.doStartTag();
      if (_jspx_eval_logic_005fiterate_005f1 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        java.lang.String rowData = null;
        java.lang.Integer i = null;
        if (_jspx_eval_logic_005fiterate_005f1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_logic_005fiterate_005f1.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_logic_005fiterate_005f1.doInitBody();
        }
        rowData = (java.lang.String) _jspx_page_context.findAttribute("rowData");
        i = (java.lang.Integer) _jspx_page_context.findAttribute("i");
        do {
          out.write("\n\t\t\t\t");

			// This pane is styled only from secondDiff. The first pane uses only firstDiff, so a
			// line can look normal on one side and changed on the other.
			String val = (String)secondDiff.elementAt(i);

				String styleClass = getStyleClass(val);
				rowData = (rowData != null && rowData.equals("")) ? "&nbsp;" : rowData;

          out.write("\n\t\t\t\t  <tr id=\"DIFF2_");
          out.print(i+1);
          out.write("\" class=\"");
          out.print(styleClass);
          out.write("\">\n\t\t\t\t\t<td width=\"6%\" class=\"");
          out.print(styleClass);
          out.write('"');
          out.write('>');
          out.print(i+1);
          out.write("</td>\n\t\t\t\t\t<td width=\"94%\" class=\"");
          out.print(styleClass);
          out.write('"');
          out.write('>');
          out.print(rowData);
          out.write("</td>\n\t\t\t\t  </tr>\n\t\t\t\t");
          int evalDoAfterBody = _jspx_th_logic_005fiterate_005f1.doAfterBody();
          rowData = (java.lang.String) _jspx_page_context.findAttribute("rowData");
          i = (java.lang.Integer) _jspx_page_context.findAttribute("i");
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_logic_005fiterate_005f1 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_logic_005fiterate_005f1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_logic_005fiterate_005f1.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_005fiterate_005f1);
        return;
      }
      _jspx_th_logic_005fiterate_005f1.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_005fiterate_005f1);
      // The differences-only div is visible from the start, in line with the select's default
      // value.
      out.write("\n\t\t\t\t</table>\n\t\t\t  </div>\n\t\t\t  </td>\n\t\t\t</tr>\n\t\t</table>\n\t\t</div>\n\n\t\t<div id=\"SHOW_DIFF_ALONE_DISPLAY\" name=\"SHOW_DIFF_ALONE_DISPLAY\">\n\t\t");
 // When no line was counted, both panes are replaced by a localized no-difference message.
 if(isFilesDiffers) {

if(isSamePersonality) {
	// With matching personalities, both panes iterate the same showStatus vector, so they get the
	// same rows in the same order and scroll together.
	Vector showStatus = (Vector)diffMap.get("showStatus");

      out.write("\n\t\t<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"background:#FFFFFF;\">\n\t\t  <tr>\n\t\t\t<td colspan=\"2\">\n\t\t\t<div id=\"first_da\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:450px; border:0px solid #FFFFFF;\" onScroll=\"handleScroll('first_da','second_da');\">\n\t\t\t\t<table id=\"FirstTable_DiffAlone\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n\t\t\t\t");
      //  logic:iterate
      IterateTag _jspx_th_logic_005fiterate_005f2 = new IterateTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_005fiterate_005f2);
      _jspx_th_logic_005fiterate_005f2.setPageContext(_jspx_page_context);
      _jspx_th_logic_005fiterate_005f2.setParent(null);
      _jspx_th_logic_005fiterate_005f2.setCollection(showStatus);
      _jspx_th_logic_005fiterate_005f2.setId("showData");
      _jspx_th_logic_005fiterate_005f2.setType("String");
      _jspx_th_logic_005fiterate_005f2.setIndexId("i");
      int _jspx_eval_logic_005fiterate_005f2 = _jspx_th_logic_005fiterate_005f2.doStartTag();
      if (_jspx_eval_logic_005fiterate_005f2 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        java.lang.String showData = null;
        java.lang.Integer i = null;
        if (_jspx_eval_logic_005fiterate_005f2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_logic_005fiterate_005f2.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_logic_005fiterate_005f2.doInitBody();
        }
        showData = (java.lang.String) _jspx_page_context.findAttribute("showData");
        i = (java.lang.Integer) _jspx_page_context.findAttribute("i");
        do {
          out.write("\n\t\t\t\t");
 // Only entries longer than two characters produce a row. Shorter entries write nothing, and the
 // line number i still advances.
 if(showData.length() > 2) { 

			String val = (String)firstDiff.elementAt(i);

				String styleClass = getStyleClass(val);
				String rowData = (String)file1Contents.get(i);
				rowData = (rowData != null && rowData.equals("")) ? "&nbsp;" : rowData;
 			// A line is registered for navigation when either side's code is 1, 2 or 3. Example:
 			// for index 4 with codes "0" and "2", the first pane writes diff_array[counter] = "5"
 			// and counter advances by one.
 			boolean populateScript = (!styleClass.equals("diffNormalLine")) ? true : false;
 
			// Only the first pane writes diff_array entries. Each changed line is therefore
			// registered once even though both panes show it.
			val = (String)secondDiff.elementAt(i);
			populateScript = (populateScript || (val.equals("3") || val.equals("2") || val.equals("1"))) ? true : false;
			if(populateScript)  {

          out.write("\n\t\t\t\t  <script>\n\t\t\t\t\tdiff_array[");
          out.print(counter++);
          out.write("] = \"");
          out.print(i+1);
          out.write("\";\n\t\t\t\t  </script>\n\t\t\t\t");
 } 
          out.write("\n\t\t\t\t  <tr class=\"");
          out.print(styleClass);
          out.write("\">\n\t\t\t\t\t<td width=\"6%\" class=\"");
          out.print(styleClass);
          out.write('"');
          out.write('>');
          out.print(i+1);
          out.write("</td>\n\t\t\t\t\t<td width=\"94%\" class=\"");
          out.print(styleClass);
          out.write('"');
          out.write('>');
          out.print(rowData);
          out.write("</td>\n\t\t\t\t  </tr>\n\t\t\t\t");
 } 
          out.write("\n\t\t\t\t");
          int evalDoAfterBody = _jspx_th_logic_005fiterate_005f2.doAfterBody();
          showData = (java.lang.String) _jspx_page_context.findAttribute("showData");
          i = (java.lang.Integer) _jspx_page_context.findAttribute("i");
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_logic_005fiterate_005f2 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_logic_005fiterate_005f2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_logic_005fiterate_005f2.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_005fiterate_005f2);
        return;
      }
      _jspx_th_logic_005fiterate_005f2.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_005fiterate_005f2);
      out.write("\n\t\t\t\t</table>\n\t\t\t</div>\n\t\t\t</td>\n\t\t\t<td width=\"50%\" colspan=\"2\">\n\t\t\t<div id=\"second_da\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:450px; border:0px solid #FFFFFF;\" onScroll=\"handleScroll('second_da','first_da');\" >\n\t\t\t\t<table id=\"SecondTable_DiffAlone\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n\t\t\t\t");
      //  logic:iterate
      IterateTag _jspx_th_logic_005fiterate_005f3 = new IterateTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_005fiterate_005f3);
      _jspx_th_logic_005fiterate_005f3.setPageContext(_jspx_page_context);
      _jspx_th_logic_005fiterate_005f3.setParent(null);
      _jspx_th_logic_005fiterate_005f3.setCollection(showStatus);
      _jspx_th_logic_005fiterate_005f3.setId("showData");
      _jspx_th_logic_005fiterate_005f3.setType("String");
      _jspx_th_logic_005fiterate_005f3.setIndexId("i");
      int _jspx_eval_logic_005fiterate_005f3 = _jspx_th_logic_005fiterate_005f3.doStartTag();
      if (_jspx_eval_logic_005fiterate_005f3 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        java.lang.String showData = null;
        java.lang.Integer i = null;
        if (_jspx_eval_logic_005fiterate_005f3 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_logic_005fiterate_005f3.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_logic_005fiterate_005f3.doInitBody();
        }
        showData = (java.lang.String) _jspx_page_context.findAttribute("showData");
        i = (java.lang.Integer) _jspx_page_context.findAttribute("i");
        do {
          out.write("\n\t\t\t\t");
 // The second pane applies the same showStatus filter without script output, so its rows line up
 // with the first pane's rows.
 if(showData.length() > 2) { 

				String val = (String)secondDiff.elementAt(i);
				String styleClass = getStyleClass(val);
				String rowData = (String)file2Contents.get(i);
				rowData = (rowData != null && rowData.equals("")) ? "&nbsp;" : rowData;

          out.write("\n\t\t\t\t  <tr class=\"");
          out.print(styleClass);
          out.write("\">\n\t\t\t\t\t<td width=\"6%\" class=\"");
          out.print(styleClass);
          out.write('"');
          out.write('>');
          out.print(i+1);
          out.write("</td>\n\t\t\t\t\t<td width=\"94%\" class=\"");
          out.print(styleClass);
          out.write('"');
          out.write('>');
          out.print(rowData);
          out.write("</td>\n\t\t\t\t  </tr>\n\t\t\t\t");
 } 
          out.write("\n\t\t\t\t");
          int evalDoAfterBody = _jspx_th_logic_005fiterate_005f3.doAfterBody();
          showData = (java.lang.String) _jspx_page_context.findAttribute("showData");
          i = (java.lang.Integer) _jspx_page_context.findAttribute("i");
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_logic_005fiterate_005f3 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_logic_005fiterate_005f3.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_logic_005fiterate_005f3.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_005fiterate_005f3);
        return;
      }
      _jspx_th_logic_005fiterate_005f3.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_005fiterate_005f3);
      out.write("\n\t\t\t\t</table>\n\t\t\t</div>\n\t\t\t</td>\n\t\t  </tr>\n\t\t</table>\n\t\t");

} else { // personalities differ: show every line that differs in either file

      // The first differences-only pane iterates file1Contents directly, so i is the line index
      // shared with both code vectors.
      out.write("\n\t\t<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"background:#FFFFFF;\">\n\t\t  <tr>\n\t\t\t<td colspan=\"2\">\n\t\t\t<div id=\"first_da\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:450px; border:0px solid #FFFFFF;\" onScroll=\"handleScroll('first_da','second_da');\">\n\t\t\t\t<table id=\"FirstTable_DiffAlone\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n\t\t\t\t");
      //  logic:iterate
      IterateTag _jspx_th_logic_005fiterate_005f4 = new IterateTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_005fiterate_005f4);
      _jspx_th_logic_005fiterate_005f4.setPageContext(_jspx_page_context);
      _jspx_th_logic_005fiterate_005f4.setParent(null);
      _jspx_th_logic_005fiterate_005f4.setCollection(file1Contents);
      _jspx_th_logic_005fiterate_005f4.setId("rowData");
      _jspx_th_logic_005fiterate_005f4.setType("String");
      _jspx_th_logic_005fiterate_005f4.setIndexId("i");
      int _jspx_eval_logic_005fiterate_005f4 = _jspx_th_logic_005fiterate_005f4.doStartTag();
      if (_jspx_eval_logic_005fiterate_005f4 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        java.lang.String rowData = null;
        java.lang.Integer i = null;
        if (_jspx_eval_logic_005fiterate_005f4 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_logic_005fiterate_005f4.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_logic_005fiterate_005f4.doInitBody();
        }
        rowData = (java.lang.String) _jspx_page_context.findAttribute("rowData");
        i = (java.lang.Integer) _jspx_page_context.findAttribute("i");
        do {
          out.write("\n\t\t\t\t");

			String val = (String)firstDiff.elementAt(i);

				String styleClass = getStyleClass(val);
 			// The line is changed on the left if its style is not normal. The second side's code
 			// is folded in below so that a change on either side keeps the row.
 			boolean populateScript = (!styleClass.equals("diffNormalLine")) ? true : false;

				val = (String)secondDiff.elementAt(i);
				rowData = (rowData != null && rowData.equals("")) ? "&nbsp;" : rowData;
				// The |= keeps the earlier result and adds the second side's codes. Example: codes
				// "0" and "1" give normal styling on the left, but the row is still kept.
				populateScript |= ((val.equals("3") || val.equals("2") || val.equals("1"))) ? true : false;
			if(populateScript)  {

          // The script entry and the row are written together, so every diff_array number refers
          // to a row that is actually shown.
          out.write("\n\t\t\t\t  <script>\n\t\t\t\t\tdiff_array[");
          out.print(counter++);
          out.write("] = \"");
          out.print(i+1);
          out.write("\";\n\t\t\t\t  </script>\n\t\t\t\t  <tr class=\"");
          out.print(styleClass);
          out.write("\">\n\t\t\t\t\t<td width=\"6%\" class=\"");
          out.print(styleClass);
          out.write('"');
          out.write('>');
          out.print(i+1);
          out.write("</td>\n\t\t\t\t\t<td width=\"94%\" class=\"");
          out.print(styleClass);
          out.write('"');
          out.write('>');
          out.print(rowData);
          out.write("</td>\n\t\t\t\t  </tr>\n\t\t\t\t");
 } 
          out.write("\n\t\t\t\t");
          int evalDoAfterBody = _jspx_th_logic_005fiterate_005f4.doAfterBody();
          rowData = (java.lang.String) _jspx_page_context.findAttribute("rowData");
          i = (java.lang.Integer) _jspx_page_context.findAttribute("i");
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_logic_005fiterate_005f4 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_logic_005fiterate_005f4.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_logic_005fiterate_005f4.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_005fiterate_005f4);
        return;
      }
      _jspx_th_logic_005fiterate_005f4.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_005fiterate_005f4);
      out.write("\n\t\t\t\t</table>\n\t\t\t</div>\n\t\t\t</td>\n\t\t\t<td width=\"50%\" colspan=\"2\">\n\t\t\t<div id=\"second_da\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:450px; border:0px solid #FFFFFF;\" onScroll=\"handleScroll('second_da','first_da');\" >\n\t\t\t\t<table id=\"SecondTable_DiffAlone\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n\t\t\t\t");
      //  logic:iterate
      IterateTag _jspx_th_logic_005fiterate_005f5 = new IterateTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_005fiterate_005f5);
      _jspx_th_logic_005fiterate_005f5.setPageContext(_jspx_page_context);
      _jspx_th_logic_005fiterate_005f5.setParent(null);
      _jspx_th_logic_005fiterate_005f5.setCollection(file2Contents);
      _jspx_th_logic_005fiterate_005f5.setId("rowData");
      _jspx_th_logic_005fiterate_005f5.setType("String");
      _jspx_th_logic_005fiterate_005f5.setIndexId("i");
      int _jspx_eval_logic_005fiterate_005f5 = _jspx_th_logic_005fiterate_005f5.doStartTag();
      if (_jspx_eval_logic_005fiterate_005f5 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        java.lang.String rowData = null;
        java.lang.Integer i = null;
        if (_jspx_eval_logic_005fiterate_005f5 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_logic_005fiterate_005f5.setBodyContent((javax.servlet.jsp.tagext.BodyContent) out);
          _jspx_th_logic_005fiterate_005f5.doInitBody();
        }
        rowData = (java.lang.String) _jspx_page_context.findAttribute("rowData");
        i = (java.lang.Integer) _jspx_page_context.findAttribute("i");
        do {
          out.write("\n\t\t\t\t");

				// The mirror pane takes its style from secondDiff and adds the firstDiff check.
				// The same set of lines appears in both panes, each styled by its own side.
				String val = (String)secondDiff.elementAt(i);
				String styleClass = getStyleClass(val);

				boolean populateScript = (!styleClass.equals("diffNormalLine")) ? true : false;

				val = (String)firstDiff.elementAt(i);
				rowData = (rowData != null && rowData.equals("")) ? "&nbsp;" : rowData;
				populateScript |= ((val.equals("3") || val.equals("2") || val.equals("1"))) ? true : false;
			if(populateScript)  {

          out.write("\n\t\t\t\t  <tr class=\"");
          out.print(styleClass);
          out.write("\">\n\t\t\t\t\t<td width=\"6%\" class=\"");
          out.print(styleClass);
          out.write('"');
          out.write('>');
          out.print(i+1);
          out.write("</td>\n\t\t\t\t\t<td width=\"94%\" class=\"");
          out.print(styleClass);
          out.write('"');
          out.write('>');
          out.print(rowData);
          out.write("</td>\n\t\t\t\t  </tr>\n\t\t\t\t");
 } 
          out.write("\n\t\t\t\t");
          int evalDoAfterBody = _jspx_th_logic_005fiterate_005f5.doAfterBody();
          rowData = (java.lang.String) _jspx_page_context.findAttribute("rowData");
          i = (java.lang.Integer) _jspx_page_context.findAttribute("i");
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_logic_005fiterate_005f5 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_logic_005fiterate_005f5.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_logic_005fiterate_005f5.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_005fiterate_005f5);
        return;
      }
      _jspx_th_logic_005fiterate_005f5.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_005fiterate_005f5);
      out.write("\n\t\t\t\t</table>\n\t\t\t</div>\n\t\t\t</td>\n\t\t  </tr>\n\t\t</table>\n\t\t");

}
} else{ // identical files

      // The two empty half-width cells keep the table's two-column layout under the centred
      // message.
      out.write("\n\t\t  <table border=\"0\" align=\"center\" cellpadding=\"5\" cellspacing=\"0\" style=\"background-color: #ffffff;\" valign=\"middle\" width=\"100%\">\n\t\t  <tr><td colspan=\"2\" style=\"text-align:center;font-size: 18px; font-weight: bold;\">");
      out.print(I18N.getMsg("jsp.configuration.ViewDiff.NoDiffAvailable"));
      out.write("</td></tr><tr><td><div style=\"overflow:auto;height:330;width:50%;\">&nbsp;<div></td><td><div style=\"overflow:auto;height:330;width:50%;\">&nbsp;<div></td></tr></table>\n\t\t");

}

      // The scroll-lock checkbox starts checked. The total printed below is diffArraySize, the
      // count of lines where either code is not "0".
      out.write("\n\t\t</div>\n    </td>\n  </tr>\n  <tr>\n    <td colspan=\"2\">\n      <table border=\"0\" align=\"left\">\n        <tr>\n          <td align=\"left\">\n           <input type=\"checkbox\" checked name=\"scrolllockcheckbox\" id=\"scrolllockcheckbox\"  >\n \t\t  </td>\n\t\t  <td>\n           <label class=\"pointerhand\" for=\"scrolllockcheckbox\">");
      out.print(I18N.getMsg("jsp.configuration.ViewDiff.SyncScroll"));
      out.write("</label></td>\n        </tr>\n      </table>\n      <div align=\"right\" style=\"margin-right:20px;margin-top:3px;font-size:12px;\">");
      out.print(I18N.getMsg("jsp.configuration.ViewDiff.TotalNumber"));
      out.write(':');
      out.write(' ');
      out.print(diffArraySize);
      // adjustTableContentHeights runs after all tables are written, so it can size the panes that
      // now exist.
      out.write("</div>\n    </td>\n  </tr>\n</table>\n\n<script>\nadjustTableContentHeights(true);\n</script>\n\n");
}else{//large diff handling 
      // In the large-diff toolbar, the Show select is disabled and only the disabled navigation
      // images are shown. generatePdf therefore always reads SHOW_DIFF_ALONE and sends
      // SHOW_ALL=false.
      out.write(" \n<table width='100%' border='0' align='center' cellpadding='0' cellspacing='0' class=\"diffdetails\">\n  <tr>\n     <td colspan=\"2\" align='left' valign='top'  class=\"emboss\">\n       <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\" >\n           <tr height=\"20\">\n               <td width=\"25%\" valign=\"middle\" nowrap class=\"level_font\">&nbsp;&nbsp;<strong>");
      out.print(I18N.getMsg("jsp.commonstr.Show"));
      out.write(" :&nbsp;</strong>\n                   <select class=\"textfield\" name=\"SHOW_TYPE\" id=\"SHOW_TYPE\"  onChange=\"showDiffContents(this);\" disabled=\"true\" style=\"width:100px;margin-right:15px;\">\n                       <option value=\"SHOW_DIFF_ALONE\" selected>");
      out.print(I18N.getMsg("jsp.configuration.ViewDiff.AllDiff"));
      out.write("</option>\n                       <option value=\"SHOW_ALL\">");
      out.print(I18N.getMsg("jsp.configuration.ViewDiff.AllLines"));
      out.write("</option></select>\n          <img src=\"");
      out.print(request.getContextPath());
      out.write("/images/separator.gif\" >\n               </td>\n\n               <td width=\"25%\" align=\"center\" valign=\"middle\" nowrap class=\"level_font\"><strong>");
      out.print(I18N.getMsg("jsp.configuration.ViewDiff.ViewDiffLines"));
      out.write(" :&nbsp;</strong>\n                   \n                   <img src=\"");
      out.print(request.getContextPath());
      out.write("/images/prev_diff_disabled.gif\" align=\"middle\" id=\"PREV_DISABLED\" style=\"margin-left:3px;margin-right:3px;\">\n                   \n                   <img src=\"");
      out.print(request.getContextPath());
      out.write("/images/next_diff_disabled.gif\" align=\"middle\" id=\"NEXT_DISABLED\" style=\"margin-right:3px;\">\n                   <img src=\"");
      out.print(request.getContextPath());
      out.write("/images/separator.gif\" style=\"margin-right:10px; \">\n               </td>\n               <td width=\"25%\" align=\"center\" valign=\"middle\" nowrap>\n                   <img src=\"");
      out.print(request.getContextPath());
      out.write("/images/legend_diff.gif\" />\n          <img src=\"");
      out.print(request.getContextPath());
      out.write("/images/separator.gif\" >\n               </td>\n\n               <td  width=\"22%\" align=\"right\" >\n                   <img   src=\"");
      out.print(request.getContextPath());
      out.write("/images/icon_pdf.gif\"  id=\"pdf_Link\" onclick=\"openURL(generatePdf())\" onMouseOver=\"showCustomMessage('");
      out.print(I18N.getMsg("jsp.commonstr.ExportToPdf"));
      out.write("',document.getElementById('pdf_Link'),'completeMessage')\" onMouseOut=\"hideCustomMessage();return false;\">\n     </td>\n               <td width=\"3%\"></td>\n\n  </tr>\n       </table>\n    </td>\n\n\n\n  </tr>\n <tr>\n    <td colspan=\"2\" align='left' valign='top' style=\"background:#FFFFFF;\">\n       \n\t\n\t\t\t<div id=\"large_diff\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:100%; border:0px solid #FFFFFF;\" >\n\t\t\t\t<table id=\"FirstTable_ShowAll\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n                               ");

                                for(int i=0; i<file1Contents.size(); i++) {

                                        String val = (String)firstDiff.elementAt(i);
                                        String val1 = (String)secondDiff.elementAt(i);
                                        if(val.equals("0") && val1.equals("0")) {continue;}
					String styleClass = getStyleClass(val);
					String rowData = (String)file1Contents.get(i);
					rowData = (rowData != null && rowData.equals("")) ? "&nbsp;" : rowData;
					boolean populateScript = (!styleClass.equals("diffNormalLine")) ? true : false;
	      			val = (String)secondDiff.elementAt(i);
	      			// Each side is styled by its own code: val gives the left cells' class and
	      			// val1 gives the right cells' class.
	      			String styleClass1 = getStyleClass(val1);
					String rowData1 = (String)file2Contents.get(i);
					rowData1 = (rowData1 != null && rowData1.equals("")) ? "&nbsp;" : rowData1;

          out.write("\n\t\t\t\t  <tr>\n\t\t\t\t\t<td width=\"5%\"  class=\"");
          out.print(styleClass);
          out.write('"');
          out.write('>');
          out.print(i+1);
          out.write("</td>\n                                        <td width=\"44%\" class=\"");
          out.print(styleClass);
          out.write('"');
          out.write(' ');
          out.write('>');
          out.print(rowData);
          out.write("</td>\n                                        <td width=\"1%\"></td>\n\t\t\t\t\t<td width=\"5%\" class=\"");
          out.print(styleClass1);
          out.write('"');
          out.write('>');
          out.print(i+1);
          out.write("</td>\n\t\t\t\t\t<td width=\"44%\" class=\"");
          out.print(styleClass1);
          out.write('"');
          out.write('>');
          out.print(rowData1);
          out.write("</td>\n\t\t\t\t  \n\t\t\t\t  </tr>\n\t\t\t\t");
 } 
          // The flat table reports the same diffArraySize total as the interactive view.
          out.write("\n                                \n                                </table>\n                        </div>\n                        \n               \n    </td>\n </tr>\n</table>\n                                 <div align=\"right\" style=\"margin-right:20px;margin-top:3px;font-size:12px;\">");
      out.print(I18N.getMsg("jsp.configuration.ViewDiff.TotalNumber"));
      out.write(':');
      out.write(' ');
      out.print(diffArraySize);
      out.write("</div>\n");
}

      out.write('\n');
      out.write("\n                  </td>\n                </tr>\n");
}

      out.write("\n</table>\n\n");
    } catch (Throwable t) {
      // SkipPageException only ends rendering. Other errors discard the buffered output and go to
      // the page context's error handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // The page context is released in every outcome, including the early returns after
      // SKIP_PAGE.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
