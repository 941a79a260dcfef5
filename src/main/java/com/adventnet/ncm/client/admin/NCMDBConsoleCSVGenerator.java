/*
 * Writes the result of a database console query as a Report.csv download, working from request
 * attributes named task, hash, message and rowsAffected. An empty message means the query
 * succeeded: select, desc and show tasks write a header line and data rows from the Vectors in
 * hash, while insert, update and delete write one localized rows-affected line. A non-empty
 * message is written out as-is instead. All text is encoded as UTF-8 into the response stream.
 */
package com.adventnet.ncm.client.admin;

import com.adventnet.client.components.table.csv.TableCSVRenderer;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMDBConsoleCSVGenerator extends TableCSVRenderer {
	
	
	public void generateCSV(String origView, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ViewContext vc = ViewContext.getViewContext(origView,origView,request);
		TableViewModel viewModel = (TableViewModel) vc.createViewModel(false);
		vc.getRequest();
		OutputStream os = response.getOutputStream();
		// The attachment header is set before any data is written, so the browser saves the output
		// as a file.
		response.setHeader("Content-Disposition", "attachment; filename=Report.csv");
		String task = (String) request.getAttribute("task");				
		Hashtable hash = (Hashtable) request.getAttribute("hash");
		String message =   (String)request.getAttribute("message");
		String query = (String)request.getAttribute("query");
		String rowsAffected = (String) request.getAttribute("rowsAffected");
		Vector header = null;
		Vector tabular = null;
		// A null message writes nothing at all, and a non-empty one skips this block and is
		// written by the check below.
		if(message!=null && message.equals("")){
			// desc and show are matched by their first four characters, so "describe t" counts as
			// desc; a task that is not "select" and is shorter than four characters makes
			// substring throw.
			if (task.equalsIgnoreCase("select") || task.substring(0,4).equalsIgnoreCase("desc") || task.substring(0,4).equalsIgnoreCase("show")) {
				if(hash!=null) {
					header = (Vector) hash.get("header");
					tabular = (Vector) hash.get("tabular");
					generateHeader(header, os);
					generateRows(tabular,os);
				}
			}
			else if (task.equalsIgnoreCase("insert") || task.equalsIgnoreCase("update") || task.equalsIgnoreCase("delete") ){
				String s=I18N.getMsg("ncm.admin.queryAffected", new Object[]{rowsAffected,message});
				writeData(os, s);
			}	
		}
		if(message!=null && !message.equals("")){
			writeData(os, message);
		}
	}
	
	/**
	 * Header names are joined with commas without quoteCSV, so a name containing a comma would
	 * shift the columns; for example ["ID","NAME"] gives "ID,NAME\n".
	 */
	private void generateHeader(Vector header, OutputStream os) throws IOException{
		
		StringBuilder sb = new StringBuilder();
		
		if (header != null) {
			for (int i=0; i < header.size(); i++) {
				String columnName = (String) header.get(i);
				sb.append(columnName);
				if(i != header.size() - 1)
					sb.append(",");
				else
					sb.append("\n");
				
			}
			writeData(os, sb.toString());
		}
		
	}
	
	/**
	 * Builds the whole body in memory and writes it once; null row Vectors are skipped, and an
	 * empty row adds nothing, not even a newline.
	 */
	private void generateRows(Vector tabular, OutputStream os) throws Exception {
		StringBuilder sb = new StringBuilder();
		
		if(tabular != null) {
			for (int j=0; j < tabular.size(); j++) {
				Vector oneRow = (Vector) tabular.get(j);
				if (oneRow != null) {
					for (int k=0; k < oneRow.size(); k++) {
						String value = (String) oneRow.get(k);
						sb.append(quoteCSV(value));					
						if(k != oneRow.size() - 1)
							sb.append(",");
						else
							sb.append("\n");
					}
				}
			}
		}
		
		writeData(os, sb.toString());
		
	}
	
	
	private void writeData(OutputStream os, String sb) throws IOException{
		os.write(sb.getBytes("UTF-8"));		
	}
	
	/**
	 * Wraps a value in quotes and doubles its inner quotes only when it contains a comma, quote,
	 * CR or LF: a"b,c becomes "a""b,c". A null is returned as is, which StringBuilder appends as
	 * the text "null".
	 */
	private String quoteCSV(String value) {
		if (value != null && (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

}
