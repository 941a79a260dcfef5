/*
 * Renders a page that compares a saved configuration version with a draft: a header table of file
 * type, draft name, version number, annotations, authors and times read from the request's
 * DataObject, then a line-by-line diff built from the request's DiffContents map. The map's two
 * line vectors are escaped by escapeLines, and its two parallel status vectors are turned into row
 * classes by getStyleClass, so all four must share the same line positions. When the count of
 * differing lines is below the diffLimit system property (default 2500), Struts iterate loops
 * write two all-lines panes and, when any line differs, two diff-only panes that also fill the
 * client-side diff_array used for previous and next navigation. Otherwise one compact table of
 * changed positions is written instead. getPdfParams supplies the query of the PDF export link
 * according to the view's unique id.
 */
package org.apache.jsp.jsp.configuration;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.report.NCMConfigDiffPdfViewer;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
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
 * Page servlet whose per-request entry point is _jspService; the private helpers declared first
 * keep no state of their own, and the instance fields are written only in _jspInit.
 */
public final class ViewDraftBaseVersionDiff_jsp extends HttpJspBase
    implements JspSourceDependent {

	// URL-encodes a request value so it can be embedded safely in the PDF link script
	private String encodeParam( String value ) {
		// String.valueOf turns a null parameter into the text null before encoding, so a missing
		// value still yields a non-null result; UTF-8 form encoding turns a space into + and &
		// into %26, which keeps one value from splitting into extra query parameters of the link.
		try {
			return URLEncoder.encode( String.valueOf( value ), "UTF-8" );
		}
		catch ( UnsupportedEncodingException e ) {
			// The Java platform is required to support UTF-8, so this fallback of returning the
			// unencoded text is not reached in practice.
			return String.valueOf( value );
		}
	}

	/**
	 * Builds the query string of the PDF export link from the request, choosing the diff type by
	 * the view's unique id; an id matching none of the three branches leaves the result as the
	 * initial single space. Free-text request values are URL-encoded, while the compare-with-any
	 * branch parses its ids as numbers before joining them.
	 */
	private String getPdfParams( String uniqueId, HttpServletRequest request ) {
		String params = " ";
		String firstVersion = " ";
                String secondVersion = " ";
		// Exactly two VERSION_ID values take precedence; any other count, including one or three
		// values, falls back to the FIRST_VERSION_ID and SECOND_VERSION_ID parameters.
		if ( uniqueId.equals( "NCMConfigFileDiffView" ) ) {
		if( request.getParameterValues("VERSION_ID")!=null && request.getParameterValues("VERSION_ID").length==2) {
				
                        	String versionIds[] = request.getParameterValues( "VERSION_ID" );
                                firstVersion = new String( versionIds[0] );
				secondVersion = new String( versionIds[1] );
			}
                        else	{
                        firstVersion = request.getParameter( "FIRST_VERSION_ID" );
                        secondVersion = request.getParameter( "SECOND_VERSION_ID" );
                       }
			// With VERSION_ID=11 and VERSION_ID=12 this yields DIFF_TYPE= followed by the
			// version-to-version constant, then &FIRST_VERSION_ID=11&SECOND_VERSION_ID=12.
			params = "DIFF_TYPE=" + NCMConfigDiffPdfViewer.confDIFF_VERSION_VERSION + "&FIRST_VERSION_ID=" + encodeParam( firstVersion ) + "&SECOND_VERSION_ID=" + encodeParam( secondVersion );
			}
		else if ( uniqueId.equals( "NCMDiffWithBaseVersionView" ) ) {
			// Draft-to-baseline export carries only the draft id in the query.
			String draftId = request.getParameter( "DRAFT_ID" );
			params = "DIFF_TYPE=" + NCMConfigDiffPdfViewer.confDIFF_DRAFT_BASELINE + "&DRAFT_ID=" + encodeParam( draftId );
		}
		else if ( uniqueId.equals( "NCMDiffWithAnyResultView" ) ) {
			// Each DIFF_ID parameter is read as NAME=value: the value is the text after the first
			// '=', so VERSION_ID=42 gives 42, and text with no '=' is taken whole because indexOf
			// returns -1 and the substring starts at 0. Both parameters are required here; a null
			// one throws before any branch is chosen.
			String diff_id_1 = request.getParameter( "DIFF_ID_1" );
			String diff_id_2 = request.getParameter("DIFF_ID_2" );
			String diff_id_1_value = diff_id_1.substring( diff_id_1.indexOf("=")+1, diff_id_1.length() );
			String diff_id_2_value = diff_id_2.substring( diff_id_2.indexOf("=")+1, diff_id_2.length() );
			// Whether a side is a version or a draft depends on VERSION_ID appearing anywhere in
			// the whole parameter text, not only in its name part.
			boolean version_id_1_boo = (diff_id_1.indexOf( "VERSION_ID" ) > -1);
			boolean version_id_2_boo = (diff_id_2.indexOf( "VERSION_ID" ) > -1);
			// The four tests below cover every pairing of the two flags, so params is always
			// replaced once this branch is entered.
			if ( version_id_1_boo && version_id_2_boo ) {
				// Version ids are parsed as Long and draft ids as Integer, so non-numeric text
				// throws NumberFormatException; a value that parses is written back as plain
				// digits, which is why these branches need no URL encoding.
				Long version_id_1 = new Long( diff_id_1_value );
				Long version_id_2 = new Long( diff_id_2_value );
				params = "DIFF_TYPE=" + NCMConfigDiffPdfViewer.confDIFF_VERSION_VERSION + "&FIRST_VERSION_ID=" + version_id_1 + "&SECOND_VERSION_ID=" + version_id_2;
			}
			else if ( version_id_1_boo && !version_id_2_boo ) {
				// Example: DIFF_ID_1=VERSION_ID=5 and DIFF_ID_2=DRAFT_ID=7 take this version-draft
				// case and give the version-draft type followed by &VERSION_ID=5&DRAFT_ID=7.
				Long version_id_1 = new Long( diff_id_1_value );
				Integer draft_id_2 = new Integer( diff_id_2_value );
				params = "DIFF_TYPE=" + NCMConfigDiffPdfViewer.confDIFF_VERSION_DRAFT + "&VERSION_ID=" + version_id_1 + "&DRAFT_ID=" + draft_id_2;
			}
			else if ( !version_id_1_boo && version_id_2_boo ) {
				Integer draft_id_1 = new Integer( diff_id_1_value );
				Long version_id_2 = new Long( diff_id_2_value );
				params = "DIFF_TYPE=" + NCMConfigDiffPdfViewer.confDIFF_DRAFT_VERSION + "&DRAFT_ID=" + draft_id_1 + "&VERSION_ID=" + version_id_2;
			}
			else if ( !version_id_1_boo && !version_id_2_boo ) {
				Integer draft_id_1 = new Integer( diff_id_1_value );
				Integer draft_id_2 = new Integer( diff_id_2_value );
				params = "DIFF_TYPE=" + NCMConfigDiffPdfViewer.confDIFF_DRAFT_DRAFT + "&DRAFT_ID1=" + draft_id_1 + "&DRAFT_ID2=" + draft_id_2;
			}
		}
		return params;
	}

	/**
	 * Maps a per-line status code to the CSS class of its row: "3" modified, "2" deleted, "1" new;
	 * "0" and any other text fall through to the normal-line class, which callers also use as
	 * their test for an unchanged line.
	 */
	private String getStyleClass( String val ){
		String styleClass = "diffNormalLine";
		if( val.equals("3") )  {
			styleClass = "diffModifiedLine";
		} 
		else if( val.equals("2") ) {
			styleClass = "diffDeletedLine";
		} 
		else if( val.equals("1") ){ 
			styleClass = "diffNewLine";
		}
		return styleClass;
	}

	// Converts a plain text value into HTML text
	private String escapeHtml( Object value ) {
		// A null value stays null, and JspWriter.print writes a null String as the text null.
		if ( value == null ) {
			return null;
		}
		String text = value.toString();
		StringBuilder sb = new StringBuilder( text.length() );
		// Each character is replaced once, so nothing is escaped twice: "a<b & 'c'" becomes
		// "a&lt;b &amp; &#39;c&#39;".
		for ( int k = 0; k < text.length(); k++ ) {
			char c = text.charAt( k );
			switch ( c ) {
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}

	// Converts every line of a configuration file into HTML text
	private Vector escapeLines( Vector lines ) {
		// The result keeps the input's size and order, so entry k still matches entry k of the
		// firstDiff and secondDiff status vectors; null input gives null, null elements stay null,
		// and every other element becomes a String, as the iterate loops' casts expect.
		if ( lines == null ) {
			return null;
		}
		Vector escaped = new Vector( lines.size() );
		for ( int k = 0; k < lines.size(); k++ ) {
			escaped.add( escapeHtml( lines.get( k ) ) );
		}
		return escaped;
	}

  /**
   * One factory shared by all instances; it hands out and takes back the PageContext of each
   * request.
   */
  private static final JspFactory _jspxFactory = JspFactory.getDefaultFactory();

  /**
   * Fragments included by this page, reported through getDependants so the container can tell when
   * either of them has changed.
   */
  private static List _jspx_dependants;

  /**
   * Set once in _jspInit from the servlet context before requests are served; the annotation
   * processor is passed to AnnotationHelper around the life of each tag.
   */
  private ExpressionFactory _el_expressionfactory;
  private AnnotationProcessor _jsp_annotationprocessor;

  static {
    _jspx_dependants = new ArrayList(2);
    _jspx_dependants.add("/components/jsp/CommonIncludes.jspf");
    _jspx_dependants.add("/jsp/configuration/ViewDiff.jspf");
  }

  public Object getDependants() {
    return _jspx_dependants;
  }

  public void _jspInit() {
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    // Looked up by class name as a context attribute; it is null when the context holds no such
    // attribute.
    _jsp_annotationprocessor = (AnnotationProcessor) getServletConfig().getServletContext().getAttribute(AnnotationProcessor.class.getName());
  }

  public void _jspDestroy() {
  }

  /**
   * Handles each request in one pass: reads the view context, personalization flag, DataObject and
   * diff map from the request, writes the header table, then one of the two diff layouts chosen by
   * the limit; failures are routed to the page context, which is released in finally.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    // _jspx_out keeps the page's top-level writer because out is swapped for a BodyContent inside
    // the tag loops; the catch block restores it before clearing buffered output.
    JspWriter _jspx_out = null;
    PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html");
      // Arguments mean no error page URL, a session is needed so session below is non-null, an
      // 8192-character buffer, and auto-flush when that buffer fills.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write('\n');

// The view context must be set as request attribute VIEW_CTX; its unique id later chooses the PDF
// link parameters in getPdfParams.
ViewContext viewContext  = (ViewContext)request.getAttribute( "VIEW_CTX" );
String uniqueId  = viewContext.getUniqueId(); 
// The theme directory becomes part of the annotation icon's image path.
String themeDir = (String)(request.getAttribute("THEME_DIR"));
viewContext.getReferenceId();
// Only the exact, case-sensitive values TRUE and FALSE change the session flag; a missing or
// different value keeps whatever the session already holds.
if ( (request.getParameter( "PERSONALIZE" ) != null) && ( request.getParameter( "PERSONALIZE" ).equals( "TRUE" ) ) ) {
  session.setAttribute( "PERSONALIZE", "TRUE" );
}
if (( (request.getParameter( "PERSONALIZE" ) != null) && ( request.getParameter( "PERSONALIZE" ).equals( "FALSE" ) ) )) {
  session.setAttribute( "PERSONALIZE", "FALSE" );
}


      out.write("\n\n\n\n\n\n\n\n\n\n\n");

// The DataObject request attribute carries the rows of the version, draft and config-file tables
// for this comparison; the code below reads the first row of each and expects each of them to be
// present.
DataObject dobj = (DataObject)request.getAttribute("DataObject");
Row versionRow = dobj.getFirstRow("NCMVersion");
dobj.getFirstRow("Resources");
Row draftRow = dobj.getFirstRow("NCMDraft");
Row configFileRow = dobj.getFirstRow("NCMConfigFile");
String annotation1 = (String)versionRow.get("ANNOTATION");
// Replaces the raw annotation with an empty span and a script call; the annotation passes through
// WebClientUtil.getEscapedString because it lands inside a single-quoted script string argument.
annotation1 = "<span id='annotation1'></span>"+ "<Script>showMessageOnTextMouseOver(\"<img style='margin-left:10px;' src='"+themeDir+"/images/show_annotation.gif'>"+"\",'"+WebClientUtil.getEscapedString(annotation1)+"','annotation1','" + "null" + "',document)</Script>";
// Both timestamps go through getTime to epoch milliseconds and are formatted by the same client
// utility, so captured and modified times share one date format.
Timestamp timestampDate = (Timestamp)dobj.getFirstValue("NCMVersion","TIMESTAMP");
long dateValue = timestampDate.getTime();
String capturedTime =NCMClientUtil.getInstance().getFormatedDateString(dateValue);
Timestamp timestampDate1 = (Timestamp)dobj.getFirstValue("NCMDraft","MODIFIED_TIME");
long dateValue1 = timestampDate1.getTime();
String modifiedTime =NCMClientUtil.getInstance().getFormatedDateString(dateValue1);
String annotation2 = (String)dobj.getFirstValue("NCMDraft","ANNOTATION");
// Same markup as the version annotation but with its own span id annotation2, so the two hover
// targets stay distinct.
annotation2 = "<span id='annotation2'></span>"+ "<Script>showMessageOnTextMouseOver(\"<img style='margin-left:10px;' src='"+themeDir+"/images/show_annotation.gif'>"+"\",'"+WebClientUtil.getEscapedString(annotation2)+"','annotation2','" + "null" + "',document)</Script>";
String fileType = (String)configFileRow.get("FILE_TYPE");
String changedBy = (String)versionRow.get("CHANGED_BY");
// Names up to 23 characters are shown in full after escapeHtml; a longer name shows its first 21
// characters plus "..." with the full name on hover, so a 30-character name displays as 24
// characters.
int stringLength = 23;

if(changedBy.length()<=stringLength){
	changedBy = escapeHtml(changedBy);
}
else {
	// Both the shortened and the full name are script-string arguments here, so they go through
	// getEscapedString rather than escapeHtml.
	changedBy = "<span id='changedBy_span'></span>"+ "<Script>showMessageOnTextMouseOver('"+WebClientUtil.getEscapedString(changedBy.substring(0,stringLength-2))+"...','"+WebClientUtil.getEscapedString(changedBy)+"','changedBy_span','" + "null" + "',document)</Script>";

}



      // Header table of label and value pairs in four columns: file type and draft name, version
      // number with annotation, changed and created by, captured and modified times.
      out.write("\n\n\n<table width=\"100%\" border=\"0\" align=\"center\" cellpadding=\"4\" cellspacing=\"0\" style=\"width:100%;\">\n    <tr>\n\t    <td width=\"15%\">");
      out.print(I18N.getMsg("jsp.commonstr.FileType"));
      out.write("</td>\n\t    <td width=\"35%\">: ");
      out.print(escapeHtml(fileType) );
      out.write(' ');
      out.print(I18N.getMsg("jsp.commonstr.Configuration"));
      out.write("</strong></td>\n    <td width=\"15%\">");
      out.print(I18N.getMsg("jsp.commonstr.DraftName"));
      out.write("&nbsp;&nbsp;&nbsp;</td>\n    <td width=\"35%\">: ");
      // Row.get returns an Object; escapeHtml turns it into text with toString before escaping.
      out.print( escapeHtml(draftRow.get("DRAFT_NAME")) );
      out.write("</strong></td>\n  </tr>\n  <tr>\n    <td>");
      out.print(I18N.getMsg("jsp.commonstr.VersionNo"));
      out.write("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>\n    <td>\n\t  <table width=\"100%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">\n\t    <tr>\n\t\t  <td>: ");
      out.print( versionRow.get("VERSION_NO") );
      out.write("</td>\n\t\t  <td>");
      // Printed without escapeHtml because the value is the markup built above, whose user text
      // was already escaped for the script.
      out.print(annotation1);
      out.write("</td>\n    \t</tr>\n   \t  </table>\n    </td>\n    <td>");
      out.print(I18N.getMsg("jsp.commonstr.Annotation"));
      out.write("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>\n    <td>\n\t  <table width=\"100%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">\n\t    <tr>\n            <td>:&nbsp;</td>\n\t\t  <td>");
      out.print(annotation2);
      out.write("</td>\n    \t</tr>\n   \t  </table>\n\t</td>\n</tr>\n\n\n<tr>\n\t<td>");
      out.print(I18N.getMsg("jsp.commonstr.ChangedBy"));
      out.write("</td>\n    <td>: ");
      out.print(changedBy);
      out.write("</td>\n    <td>");
      out.print(I18N.getMsg("jsp.commonstr.CreatedBy"));
      out.write("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>\n    <td>: ");
      out.print(escapeHtml(draftRow.get("OWNER_NAME")));
      out.write("</td>\n</tr>\n\n\n<tr>   \n\t<td>");
      out.print(I18N.getMsg("jsp.commonstr.CapturedOn"));
      out.write("</td>\n    <td>: ");
      out.print(capturedTime);
      out.write("</td>\n    <td>");
      out.print(I18N.getMsg("jsp.commonstr.LastModifiedOn"));
      out.write("</td>\n    <td>: ");
      out.print(modifiedTime);
      out.write("</td>\n  \n</tr>\n\n  \n\n\n\n\n\n  <tr>\n    <td colspan=\"4\"></td>\n  </tr>\n  <tr>\n    <td colspan=\"4\" style=\"padding:0px;\">");
      out.write("\n\n\n\n\n\n\n\n\n");
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write('\n');

 
   
           DataObject DO = (DataObject) request.getAttribute("DataObject");
           // DiffContents holds the two files' lines under firstFile and secondFile, their
           // parallel status codes under firstDiff and secondDiff and, on the same-personality
           // path, a showStatus vector; all are indexed by the same line position.
           HashMap diffMap = (HashMap) request.getAttribute("DiffContents");
			
       
           // The diff is narrowed with VersionUtils.getContextSpecificDiff only when both
           // personality attributes are present and equal; with one missing or the two different,
           // the full diff map is used and the layout without personality is drawn.
           String personality_1 = (String)request.getAttribute("PERSONALITY_1");
           String personality_2 = (String)request.getAttribute("PERSONALITY_2");
           boolean isSamePersonality = false;
           if( personality_1!= null && personality_2 !=null )   {
	   	 isSamePersonality = personality_1.equals(personality_2);
           }
           if ( isSamePersonality )  {
        	    diffMap  = VersionUtils.getContextSpecificDiff(diffMap, personality_1);
	   }
           
           // Escaping happens once here, so every later print of a line writes HTML text; the
           // status vectors stay raw because they are only compared against the codes.
           Vector file_1_Contents = escapeLines((Vector) diffMap.get("firstFile"));
           Vector file_2_Contents = escapeLines((Vector) diffMap.get("secondFile"));
           Vector firstDiff = (Vector) diffMap.get("firstDiff");
           Vector secondDiff = (Vector) diffMap.get("secondDiff");
           boolean isFilesDiffers = false;
           
           String diff1 = null;
           String diff2 = null;
           // counter numbers the diff_array entries written by the diff-only panes, while
           // diffArraySize counts differing lines for the array size, the limit test and the total
           // shown to the user.
           int counter = 0;
           int diffArraySize = 0;
           // Walks firstDiff by index and reads secondDiff at the same index, so secondDiff must
           // be at least as long.
           for(int i=0;i<firstDiff.size();i++) {
		    diff1 =(String)firstDiff.get(i);
		    diff2 =(String)secondDiff.get(i);
  		    // True unless both codes are "0": first "0" with second "2" counts, both "0" does not,
  		    // and "3" with "3" counts because equal non-zero codes still mark a change.
  		    if(!(diff1.equals(diff2) && diff1.equals(new String("0")))) { 
              	    	isFilesDiffers = true;
			diffArraySize += 1;
            	    }
           }
           // The diffLimit system property overrides the default of 2500 differing lines; a
           // non-numeric value makes Integer.valueOf throw and ends the page in the catch block.
           String diffLimit = System.getProperty("diffLimit");
           int limit = 2500;
	   if( diffLimit != null )  {
	       limit = Integer.valueOf(diffLimit).intValue();
	   }
           String showType = "SHOW_DIFF_ALONE";
	      
      // Client-side state for the navigation buttons: diff_array gets one slot per differing line,
      // and current_diff_index starts at -1 so no line is selected yet.
      out.write("\n\n<script>\nvar diff_array = new Array(");
      out.print(diffArraySize );
      out.write(");\nvar current_diff_index = -1;\nvar isAlreadyViewed = false;\n</script>\n         ");

           // The link is the context path, a fixed viewer path and the query from getPdfParams;
           // generatePdf below appends SHOW_ALL=true when the all-lines option is selected and
           // SHOW_ALL=false otherwise.
           String pdfLink = request.getContextPath()+"/viewpdf/NCMConfigFileDiffView.pdf?";  
           String params = getPdfParams( uniqueId, request );
           pdfLink += params;

      out.write("\n         <script>\n      function generatePdf()\n      {\n      var selectobj=document.getElementById(\"SHOW_TYPE\");\n      var value = selectobj.options[selectobj.selectedIndex].value;\n      if(value==\"SHOW_ALL\") {value=\"true\";}\n      else{value=\"false\"}\n\n      var pdfLink=\"");
      out.print(pdfLink);
      out.write("\"+\"&SHOW_ALL=\"+value;//No I18N\n      return pdfLink;\n       }\n  </script>\n");

      // Fewer differing lines than the limit get the interactive layout with paired panes and
      // navigation; at or above it, for example exactly 2500 with the default limit, the compact
      // single table is written instead.
      if(  diffArraySize < limit ) { 

      // Toolbar: the view select, previous and next images whose enabled variants start with class
      // hide while the disabled ones show, the legend, and the PDF icon that opens generatePdf's
      // link.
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
      // The all-lines panes start hidden while the diff-only panes below are visible, matching the
      // select's default option; each pane of a pair calls handleScroll with the other's id.
      out.write("',document.getElementById('pdf_Link'),'completeMessage')\" onMouseOut=\"hideCustomMessage();return false;\">\n     </td>\n               <td width=\"3%\"></td>\n\n  </tr>\n       </table>\n    </td>\n\n\n\n  </tr>\n  <tr>\n    <td colspan=\"2\" align='left' valign='top'>\n\t\t<div id=\"SHOW_ALL_DISPLAY\" name=\"SHOW_ALL_DISPLAY\" class=\"hide\">\n\t\t<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"background:#FFFFFF;\">\n\t\t  <tr>\n\t\t\t<td colspan=\"2\">\n\t\t\t<div id=\"first\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:450px; border:0px solid #FFFFFF;\" onScroll=\"handleScroll('first','second');\" >\n\t\t\t\t<table id=\"FirstTable_ShowAll\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n\t\t\t\t");

      // Struts iterate over the first file's escaped lines, exposing each element as page
      // attribute rowData and its zero-based position as i; the body reads both back with
      // findAttribute before the first pass and after every doAfterBody.
      IterateTag _jspx_th_logic_iterate_009 = new IterateTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_iterate_009);
      _jspx_th_logic_iterate_009.setPageContext(_jspx_page_context);
      _jspx_th_logic_iterate_009.setParent((javax.servlet.jsp.tagext.Tag) null);
      _jspx_th_logic_iterate_009.setCollection(file_1_Contents);
      _jspx_th_logic_iterate_009.setId("rowData");
      _jspx_th_logic_iterate_009.setType("String");
      _jspx_th_logic_iterate_009.setIndexId("i");
      int _jspx_eval_logic_iterate_009 = _jspx_th_logic_iterate_009.doStartTag();
      // SKIP_BODY, returned for an empty collection, writes no rows at all.
      if (_jspx_eval_logic_iterate_009 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        String rowData = null;
        Integer i = null;
        // When the tag asks for a buffered body, output goes into a BodyContent pushed here and
        // popped after the loop, and the tag writes that content out itself.
        if (_jspx_eval_logic_iterate_009 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_logic_iterate_009.setBodyContent((BodyContent) out);
          _jspx_th_logic_iterate_009.doInitBody();
        }
        rowData = (String) _jspx_page_context.findAttribute("rowData");
        i = (Integer) _jspx_page_context.findAttribute("i");
        do {
          out.write("\n\t\t\t\t");
  	// The same index i picks the status code, so firstDiff must have an entry for every line of
  	// the first file.
  	String val =(String)firstDiff.elementAt(i);
 	   
           	String styleClass = getStyleClass( val ); 
           	// An empty line becomes &nbsp; so the cell keeps its height and both scroll panes keep
           	// matching row positions.
           	rowData =( (rowData!=null) & rowData.equals("")) ? "&nbsp;" : rowData;                                   
      out.write("\n\t\t\t\t  <tr id=\"DIFF1_");
      // Row ids number lines from one, so index 0 becomes DIFF1_1; the second pane uses DIFF2_
      // with the same numbers, so a line position has one id on each side.
      out.print(i+1);
      out.write("\" class=\"");
      out.print(styleClass );
      out.write("\">\n\t\t\t\t\t<td width=\"6%\" class=\"");
      out.print(styleClass );
      out.write('"');
      out.write('>');
      out.print(i+1);
      out.write("</td>\n\t\t\t\t\t<td width=\"94%\" class=\"");
      out.print(styleClass );
      out.write('"');
      out.write('>');
      out.print(rowData );
      out.write("</td>\n\t\t\t\t  </tr>\n\t\t\t\t");
          // doAfterBody returns EVAL_BODY_AGAIN while elements remain and updates rowData and i in
          // the page context, so both are re-read before the next pass.
          int evalDoAfterBody = _jspx_th_logic_iterate_009.doAfterBody();
          rowData = (String) _jspx_page_context.findAttribute("rowData");
          i = (Integer) _jspx_page_context.findAttribute("i");
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_logic_iterate_009 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      // SKIP_PAGE from doEndTag stops the page here; the tag is still released and passed to
      // preDestroy before returning.
      if (_jspx_th_logic_iterate_009.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_logic_iterate_009.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_009);
        return;
      }
      // Each tag instance serves one loop only: it is released and passed to preDestroy right
      // after its end tag.
      _jspx_th_logic_iterate_009.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_009);

      out.write("\n\t\t\t\t</table>\n\t\t\t</div>\n\t\t\t</td>\n\t\t\t<td width=\"50%\" colspan=\"2\">\n\t\t\t<div id=\"second\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:450px; border:0px solid #FFFFFF;\" onScroll=\"handleScroll('second','first');\" >\n\t\t\t\t<table id=\"SecondTable_ShowAll\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n\t\t\t\t");

      IterateTag _jspx_th_logic_iterate_010 = new IterateTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_iterate_010);
      _jspx_th_logic_iterate_010.setPageContext(_jspx_page_context);
      _jspx_th_logic_iterate_010.setParent((javax.servlet.jsp.tagext.Tag) null);
      // Second all-lines pane: the same loop over the second file's lines, colored from
      // secondDiff.
      _jspx_th_logic_iterate_010.setCollection(file_2_Contents);
      _jspx_th_logic_iterate_010.setId("rowData");
      _jspx_th_logic_iterate_010.setType("String");
      _jspx_th_logic_iterate_010.setIndexId("i");
      int _jspx_eval_logic_iterate_010 = _jspx_th_logic_iterate_010.doStartTag();
      if (_jspx_eval_logic_iterate_010 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        String rowData = null;
        Integer i = null;
        if (_jspx_eval_logic_iterate_010 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_logic_iterate_010.setBodyContent((BodyContent) out);
          _jspx_th_logic_iterate_010.doInitBody();
        }
        rowData = (String) _jspx_page_context.findAttribute("rowData");
        i = (Integer) _jspx_page_context.findAttribute("i");
        do {
          out.write("\n\t\t\t\t");
  String val =(String)secondDiff.elementAt(i);
                String styleClass = getStyleClass( val );
            	rowData =( (rowData!=null) & rowData.equals("")) ? "&nbsp;" : rowData;                                 
      out.write("\n\t\t\t\t  <tr id=\"DIFF2_");
      out.print(i+1);
      out.write("\" class=\"");
      out.print(styleClass );
      out.write("\">\n\t\t\t\t\t<td width=\"6%\" class=\"");
      out.print(styleClass );
      out.write('"');
      out.write('>');
      out.print(i+1 );
      out.write("</td>\n\t\t\t\t\t<td width=\"94%\" class=\"");
      out.print(styleClass );
      out.write('"');
      out.write('>');
      out.print(rowData );
      out.write("</td>\n\t\t\t\t  </tr>\n\t\t\t\t");
          int evalDoAfterBody = _jspx_th_logic_iterate_010.doAfterBody();
          rowData = (String) _jspx_page_context.findAttribute("rowData");
          i = (Integer) _jspx_page_context.findAttribute("i");
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_logic_iterate_010 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_logic_iterate_010.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_logic_iterate_010.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_010);
        return;
      }
      _jspx_th_logic_iterate_010.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_010);

      out.write("\n\t\t\t\t</table>\n\t\t\t  </div>\n\t\t\t  </td>\n\t\t\t</tr>\n\t\t</table>\n\t\t</div>\n\n\t\t<div id=\"SHOW_DIFF_ALONE_DISPLAY\" name=\"SHOW_DIFF_ALONE_DISPLAY\">\n\t\t");

		// When every line pair is "0", the no-difference message replaces the diff-only panes; the
		// all-lines panes above are still written.
		if ( isFilesDiffers ) {
			// Diff alone
			if ( isSamePersonality ) {
				// both files have the same personality

				Vector showStatus = (Vector)diffMap.get("showStatus");
	
      out.write("\n\t\t<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"background:#FFFFFF;\">\n\t\t  <tr>\n\t\t\t<td colspan=\"2\">\n\t\t\t<div id=\"first_da\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:450px; border:0px solid #FFFFFF;\" onScroll=\"handleScroll('first_da','second_da');\">\n\t\t\t\t<table id=\"FirstTable_DiffAlone\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n\t\t\t\t");

      IterateTag _jspx_th_logic_iterate_011 = new IterateTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_iterate_011);
      _jspx_th_logic_iterate_011.setPageContext(_jspx_page_context);
      _jspx_th_logic_iterate_011.setParent((javax.servlet.jsp.tagext.Tag) null);
      // showStatus comes from the context-specific diff map and drives this loop, while i also
      // indexes firstDiff and file_1_Contents, so the three vectors must line up position by
      // position.
      _jspx_th_logic_iterate_011.setCollection(showStatus);
      _jspx_th_logic_iterate_011.setId("showData");
      _jspx_th_logic_iterate_011.setType("String");
      _jspx_th_logic_iterate_011.setIndexId("i");
      int _jspx_eval_logic_iterate_011 = _jspx_th_logic_iterate_011.doStartTag();
      if (_jspx_eval_logic_iterate_011 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        String showData = null;
        Integer i = null;
        if (_jspx_eval_logic_iterate_011 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_logic_iterate_011.setBodyContent((BodyContent) out);
          _jspx_th_logic_iterate_011.doInitBody();
        }
        showData = (String) _jspx_page_context.findAttribute("showData");
        i = (Integer) _jspx_page_context.findAttribute("i");
        do {
          out.write("\n\t\t\t\t");
// Only showStatus entries longer than two characters draw a row; shorter ones leave no row and no
// diff_array entry for that position.
if ( showData.length() > 2 ) { 	
  String val =(String)firstDiff.elementAt(i);
		String styleClass = getStyleClass(val);      
            	String rowData =(String)(file_1_Contents.get(i));
            	rowData =( (rowData!=null) & rowData.equals("")) ? "&nbsp;" : rowData;                                   
            	// A line is recorded for navigation when either side's code is 1, 2 or 3, even if
            	// only the second file changed there, so the left pane holds every navigation
            	// target.
            	boolean populateScript = (styleClass.equals("diffNormalLine"))? false : true;
                val =(String)secondDiff.elementAt(i);
                populateScript = (populateScript || (val.equals("3") || val.equals("2") || val.equals("1")));
                if( populateScript ) { 

      out.write("\n\t\t\t\t  <script>\n\t\t\t\t\tdiff_array[");
      out.print(counter++ );
      out.write("] = \"");
      out.print(i+1 );
      out.write("\";\n\t\t\t\t  </script>\n\t\t\t\t");
} 
      out.write("\n\t\t\t\t  <tr class=\"");
      out.print(styleClass );
      out.write("\">\n\t\t\t\t\t<td width=\"6%\" class=\"");
      out.print(styleClass );
      out.write('"');
      out.write('>');
      out.print(i+1 );
      out.write("</td>\n\t\t\t\t\t<td width=\"94%\" class=\"");
      out.print(styleClass );
      out.write('"');
      out.write('>');
      out.print(rowData );
      out.write("</td>\n\t\t\t\t  </tr>\n\t\t\t\t");
 }
      out.write("\n\t\t\t\t");
          int evalDoAfterBody = _jspx_th_logic_iterate_011.doAfterBody();
          showData = (String) _jspx_page_context.findAttribute("showData");
          i = (Integer) _jspx_page_context.findAttribute("i");
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_logic_iterate_011 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_logic_iterate_011.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_logic_iterate_011.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_011);
        return;
      }
      _jspx_th_logic_iterate_011.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_011);

      out.write("\n\t\t\t\t</table>\n\t\t\t</div>\n\t\t\t</td>\n\t\t\t<td width=\"50%\" colspan=\"2\">\n\t\t\t<div id=\"second_da\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:450px; border:0px solid #FFFFFF;\" onScroll=\"handleScroll('second_da','first_da');\" >\n\t\t\t\t<table id=\"SecondTable_DiffAlone\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n\t\t\t\t");

      IterateTag _jspx_th_logic_iterate_012 = new IterateTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_iterate_012);
      _jspx_th_logic_iterate_012.setPageContext(_jspx_page_context);
      _jspx_th_logic_iterate_012.setParent((javax.servlet.jsp.tagext.Tag) null);
      // Right pane of the same-personality view walks the same showStatus vector, so both panes
      // skip the same positions and their rows stay aligned for synced scrolling.
      _jspx_th_logic_iterate_012.setCollection(showStatus);
      _jspx_th_logic_iterate_012.setId("showData");
      _jspx_th_logic_iterate_012.setType("String");
      _jspx_th_logic_iterate_012.setIndexId("i");
      int _jspx_eval_logic_iterate_012 = _jspx_th_logic_iterate_012.doStartTag();
      if (_jspx_eval_logic_iterate_012 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        String showData = null;
        Integer i = null;
        if (_jspx_eval_logic_iterate_012 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_logic_iterate_012.setBodyContent((BodyContent) out);
          _jspx_th_logic_iterate_012.doInitBody();
        }
        showData = (String) _jspx_page_context.findAttribute("showData");
        i = (Integer) _jspx_page_context.findAttribute("i");
        do {
          out.write("\n\t\t\t\t");
if ( showData.length() > 2 ) {
  String val =(String)secondDiff.elementAt(i);
                String styleClass = getStyleClass( val );
            	String rowData = (String)(file_2_Contents.get(i)); 
            	rowData =( (rowData!=null) & rowData.equals("")) ? "&nbsp;" : rowData;                                   
      out.write("\n\t\t\t\t  <tr class=\"");
      out.print(styleClass );
      out.write("\">\n\t\t\t\t\t<td width=\"6%\" class=\"");
      out.print(styleClass );
      out.write('"');
      out.write('>');
      out.print(i+1 );
      out.write("</td>\n\t\t\t\t\t<td width=\"94%\" class=\"");
      out.print(styleClass );
      out.write('"');
      out.write('>');
      out.print(rowData );
      out.write("</td>\n\t\t\t\t  </tr>\n\t\t\t\t");
 } 
      out.write("\n\t\t\t\t");
          int evalDoAfterBody = _jspx_th_logic_iterate_012.doAfterBody();
          showData = (String) _jspx_page_context.findAttribute("showData");
          i = (Integer) _jspx_page_context.findAttribute("i");
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_logic_iterate_012 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_logic_iterate_012.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_logic_iterate_012.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_012);
        return;
      }
      _jspx_th_logic_iterate_012.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_012);

      out.write("\n\t\t\t\t</table>\n\t\t\t</div>\n\t\t\t</td>\n\t\t  </tr>\n\t\t</table>\n\t\t");
	
			}
			else {
				// files with different or no personality
	
      out.write("\n\t\t<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"background:#FFFFFF;\">\n\t\t  <tr>\n\t\t\t<td colspan=\"2\">\n\t\t\t<div id=\"first_da\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:450px; border:0px solid #FFFFFF;\" onScroll=\"handleScroll('first_da','second_da');\">\n\t\t\t\t<table id=\"FirstTable_DiffAlone\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n\t\t\t\t");

      // Without a shared personality, rows are filtered by the status codes alone: a position
      // appears in both panes when either side's code is 1, 2 or 3.
      IterateTag _jspx_th_logic_iterate_013 = new IterateTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_iterate_013);
      _jspx_th_logic_iterate_013.setPageContext(_jspx_page_context);
      _jspx_th_logic_iterate_013.setParent((javax.servlet.jsp.tagext.Tag) null);
      _jspx_th_logic_iterate_013.setCollection(file_1_Contents);
      _jspx_th_logic_iterate_013.setId("rowData");
      _jspx_th_logic_iterate_013.setType("String");
      _jspx_th_logic_iterate_013.setIndexId("i");
      int _jspx_eval_logic_iterate_013 = _jspx_th_logic_iterate_013.doStartTag();
      if (_jspx_eval_logic_iterate_013 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        String rowData = null;
        Integer i = null;
        if (_jspx_eval_logic_iterate_013 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_logic_iterate_013.setBodyContent((BodyContent) out);
          _jspx_th_logic_iterate_013.doInitBody();
        }
        rowData = (String) _jspx_page_context.findAttribute("rowData");
        i = (Integer) _jspx_page_context.findAttribute("i");
        do {
          out.write("\n\t\t\t\t");
String val =(String)firstDiff.elementAt(i);
		String styleClass = getStyleClass(val);
		boolean showContent = (styleClass.equals("diffNormalLine"))? false : true;
               	val = (String)secondDiff.elementAt(i); 
               	rowData =( (rowData!=null) & rowData.equals("")) ? "&nbsp;" : rowData;                                   
               	// showContent is true when the left code maps to a changed class or the right code
               	// is 1, 2 or 3; with left "0" and right "2" the row is shown, in the normal style.
               	showContent = ( showContent || val.equals("3") || val.equals("2") || val.equals("1") ) ? true : false;
               	if ( showContent ) {
                                         
      out.write("\n\t\t\t\t  <script>\n\t\t\t\t\tdiff_array[");
      // This left pane fills diff_array in line order, as in the same-personality view; the right
      // pane below adds no entries.
      out.print(counter++ );
      out.write("] = \"");
      out.print(i+1 );
      out.write("\";\n\t\t\t\t  </script>\n\t\t\t\t  <tr class=\"");
      out.print(styleClass );
      out.write("\">\n\t\t\t\t\t<td width=\"6%\" class=\"");
      out.print(styleClass );
      out.write('"');
      out.write('>');
      out.print(i+1 );
      out.write("</td>\n\t\t\t\t\t<td width=\"94%\" class=\"");
      out.print(styleClass );
      out.write('"');
      out.write('>');
      out.print(rowData );
      out.write("</td>\n\t\t\t\t  </tr>\n\t\t\t\t");
 }
      out.write("\n\t\t\t\t");
          int evalDoAfterBody = _jspx_th_logic_iterate_013.doAfterBody();
          rowData = (String) _jspx_page_context.findAttribute("rowData");
          i = (Integer) _jspx_page_context.findAttribute("i");
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_logic_iterate_013 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_logic_iterate_013.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_logic_iterate_013.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_013);
        return;
      }
      _jspx_th_logic_iterate_013.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_013);

      out.write("\n\t\t\t\t</table>\n\t\t\t</div>\n\t\t\t</td>\n\t\t\t<td width=\"50%\" colspan=\"2\">\n\t\t\t<div id=\"second_da\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:450px; border:0px solid #FFFFFF;\" onScroll=\"handleScroll('second_da','first_da');\" >\n\t\t\t\t<table id=\"SecondTable_DiffAlone\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n\t\t\t\t");

      IterateTag _jspx_th_logic_iterate_014 = new IterateTag();
      AnnotationHelper.postConstruct(_jsp_annotationprocessor, _jspx_th_logic_iterate_014);
      _jspx_th_logic_iterate_014.setPageContext(_jspx_page_context);
      _jspx_th_logic_iterate_014.setParent((javax.servlet.jsp.tagext.Tag) null);
      _jspx_th_logic_iterate_014.setCollection(file_2_Contents);
      _jspx_th_logic_iterate_014.setId("rowData");
      _jspx_th_logic_iterate_014.setType("String");
      _jspx_th_logic_iterate_014.setIndexId("i");
      int _jspx_eval_logic_iterate_014 = _jspx_th_logic_iterate_014.doStartTag();
      if (_jspx_eval_logic_iterate_014 != javax.servlet.jsp.tagext.Tag.SKIP_BODY) {
        String rowData = null;
        Integer i = null;
        if (_jspx_eval_logic_iterate_014 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.pushBody();
          _jspx_th_logic_iterate_014.setBodyContent((BodyContent) out);
          _jspx_th_logic_iterate_014.doInitBody();
        }
        rowData = (String) _jspx_page_context.findAttribute("rowData");
        i = (Integer) _jspx_page_context.findAttribute("i");
        do {
          out.write("\n\t\t\t\t");
String val =(String)secondDiff.elementAt(i);
		String styleClass = getStyleClass(val);
		// The right pane swaps the roles of the two codes; because the test accepts a change on
		// either side, both panes show exactly the same positions.
		boolean showContent = (styleClass.equals("diffNormalLine"))? false : true;
               	val = (String)firstDiff.elementAt(i); 
               	rowData =( (rowData!=null) & rowData.equals("")) ? "&nbsp;" : rowData;                                   
               	showContent = ( showContent || val.equals("3") || val.equals("2") || val.equals("1") ) ? true : false;
               	if ( showContent ) {                                          
      out.write("\n\t\t\t\t  <tr class=\"");
      out.print(styleClass );
      out.write("\">\n\t\t\t\t\t<td width=\"6%\" class=\"");
      out.print(styleClass );
      out.write('"');
      out.write('>');
      out.print(i+1 );
      out.write("</td>\n\t\t\t\t\t<td width=\"94%\" class=\"");
      out.print(styleClass );
      out.write('"');
      out.write('>');
      out.print(rowData );
      out.write("</td>\n\t\t\t\t  </tr>\n\t\t\t\t");
 }
      out.write("\n\t\t\t\t");
          int evalDoAfterBody = _jspx_th_logic_iterate_014.doAfterBody();
          rowData = (String) _jspx_page_context.findAttribute("rowData");
          i = (Integer) _jspx_page_context.findAttribute("i");
          if (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN)
            break;
        } while (true);
        if (_jspx_eval_logic_iterate_014 != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {
          out = _jspx_page_context.popBody();
        }
      }
      if (_jspx_th_logic_iterate_014.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        _jspx_th_logic_iterate_014.release();
        AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_014);
        return;
      }
      _jspx_th_logic_iterate_014.release();
      AnnotationHelper.preDestroy(_jsp_annotationprocessor, _jspx_th_logic_iterate_014);

      out.write("\n\t\t\t\t</table>\n\t\t\t</div>\n\t\t\t</td>\n\t\t  </tr>\n\t\t</table>\n\t\t");
	
			}
		} else {
	
      // Shown when no line pair differs; the two empty divs keep the area's height.
      out.write("\n\t\t  <table border=\"0\" align=\"center\" cellpadding=\"5\" cellspacing=\"0\" style=\"background-color: #ffffff;\" valign=\"middle\" width=\"100%\">\n\t\t  <tr><td colspan=\"2\" style=\"text-align:center;font-size: 18px; font-weight: bold;\">");
      out.print(I18N.getMsg("jsp.configuration.ViewDiff.NoDiffAvailable"));
      out.write("</td></tr><tr><td><div style=\"overflow:auto;height:330;width:50%;\">&nbsp;<div></td><td><div style=\"overflow:auto;height:330;width:50%;\">&nbsp;<div></td></tr></table>\n\t\t");
	
		}	
      // The sync-scroll checkbox starts checked; the total below repeats diffArraySize, which
      // counts all lines rather than the rows drawn.
      out.write("\n\t\t</div>\n    </td>\n  </tr>\n  <tr>\n    <td colspan=\"2\">\n      <table border=\"0\" align=\"left\">\n        <tr>\n          <td align=\"left\">\n           <input type=\"checkbox\" checked name=\"scrolllockcheckbox\" id=\"scrolllockcheckbox\"  >\n \t\t  </td>\n\t\t  <td>\n           <label class=\"pointerhand\" for=\"scrolllockcheckbox\">");
      out.print(I18N.getMsg("jsp.configuration.ViewDiff.SyncScroll"));
      out.write("</label></td>\n        </tr>\n      </table>\n      <div align=\"right\" style=\"margin-right:20px;margin-top:3px;font-size:12px;\">");
      out.print(I18N.getMsg("jsp.configuration.ViewDiff.TotalNumber"));
      out.write(':');
      out.write(' ');
      out.print(diffArraySize );
      // Placed after every pane so that the call finds them all in the document.
      out.write("</div>\n    </td>\n  </tr>\n</table>\n\n<script>\nadjustTableContentHeights(true);\n</script>\n\n");
 }
	      else { 
      // Compact layout for large diffs: the select is disabled, only the disabled navigation
      // images appear and diff_array gets no entries, leaving the combined table and the PDF
      // export.
      out.write(" \n<table width='100%' border='0' align='center' cellpadding='0' cellspacing='0' class=\"diffdetails\">\n  <tr>\n     <td colspan=\"2\" align='left' valign='top'  class=\"emboss\">\n       <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\" >\n           <tr height=\"20\">\n               <td width=\"25%\" valign=\"middle\" nowrap class=\"level_font\">&nbsp;&nbsp;<strong>");
      out.print(I18N.getMsg("jsp.commonstr.Show") );
      out.write(" :&nbsp;</strong>\n                   <select class=\"textfield\" name=\"SHOW_TYPE\" id=\"SHOW_TYPE\"  onChange=\"showDiffContents(this);\" disabled=\"true\" style=\"width:100px;margin-right:15px;\">\n                       <option value=\"SHOW_DIFF_ALONE\" selected>");
      out.print(I18N.getMsg("jsp.configuration.ViewDiff.AllDiff") );
      out.write("</option>\n                       <option value=\"SHOW_ALL\">");
      out.print(I18N.getMsg("jsp.configuration.ViewDiff.AllLines") );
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
      out.print(I18N.getMsg("jsp.commonstr.ExportToPdf") );
      out.write("',document.getElementById('pdf_Link'),'completeMessage')\" onMouseOut=\"hideCustomMessage();return false;\">\n     </td>\n               <td width=\"3%\"></td>\n\n  </tr>\n       </table>\n    </td>\n\n\n\n  </tr>\n <tr>\n    <td colspan=\"2\" align='left' valign='top' style=\"background:#FFFFFF;\">\n       \n\t\n\t\t\t<div id=\"large_diff\" style=\"background:#FFFFFF;overflow:scroll;height:370px;width:100%; border:0px solid #FFFFFF;\" >\n\t\t\t\t<table id=\"FirstTable_ShowAll\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" class=\"config_details\">\n                               ");
String val;
String val1;
String styleClass1;
String rowData1;
// One table row holds both sides of a line position, so no scroll syncing is needed; the loop runs
// over the first file's length and reads the second file and both code vectors at the same index.
for(int i=0; i<file_1_Contents.size() ; i++ ) {
        val =(String)firstDiff.elementAt(i);
 	val1 =(String)secondDiff.elementAt(i);
                // A row is dropped only when both codes are exactly "0"; any other code keeps the
                // row, even one that getStyleClass shows as a normal line.
                if ( val.equals("0") && val1.equals("0"))
			continue;
        String styleClass = getStyleClass( val );
        String rowData = (String)file_1_Contents.get(i);
        rowData =( (rowData!=null) & rowData.equals("")) ? "&nbsp;" : rowData;
        boolean populateScript = (styleClass.equals("diffNormalLine"))? false : true;
        val =(String)secondDiff.elementAt(i);
        // Each side gets its own class from its own code, so a row can show the left half deleted
        // and the right half new.
        styleClass1 = getStyleClass( val1 );
        rowData1 = (String)file_2_Contents.get(i);
        rowData1 =( (rowData1!=null) & rowData1.equals("")) ? "&nbsp;" : rowData1;
      out.write("\n\t\t\t\t  <tr>\n\t\t\t\t\t<td width=\"5%\"  class=\"");
      out.print(styleClass );
      out.write('"');
      out.write('>');
      out.print( i+1 );
      out.write("</td>\n                                        <td width=\"44%\" class=\"");
      out.print(styleClass );
      out.write('"');
      out.write(' ');
      out.write('>');
      out.print(rowData );
      out.write("</td>\n                                        <td width=\"1%\"></td>\n\t\t\t\t\t<td width=\"5%\" class=\"");
      out.print(styleClass1 );
      out.write('"');
      out.write('>');
      out.print( i+1 );
      out.write("</td>\n\t\t\t\t\t<td width=\"44%\" class=\"");
      out.print(styleClass1 );
      out.write('"');
      out.write('>');
      out.print(rowData1 );
      out.write("</td>\n\t\t\t\t  \n\t\t\t\t  </tr>\n\t\t\t\t");
}
                             
      // The total repeats diffArraySize, the same count that was compared with the limit.
      out.write("\n                                \n                                </table>\n                        </div>\n                        \n               \n    </td>\n </tr>\n</table>\n                                 <div align=\"right\" style=\"margin-right:20px;margin-top:3px;font-size:12px;\">");
      out.print(I18N.getMsg("jsp.configuration.ViewDiff.TotalNumber"));
      out.write(':');
      out.write(' ');
      out.print(diffArraySize );
      out.write("</div>\n");
 }             
      out.write('\n');
      out.write("</td>\n  </tr>\n</table>\n");
    } catch (Throwable t) {
      // SkipPageException ends the page without further handling; other errors discard buffered
      // output where a buffer exists and go to the page context's exception handling.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try { out.clearBuffer(); } catch (IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
      }
    } finally {
      // Runs on every path, including the early returns after SKIP_PAGE, so the page context
      // always goes back to the factory.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }
}
