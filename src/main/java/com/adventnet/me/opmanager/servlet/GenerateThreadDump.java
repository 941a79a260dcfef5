/*
 * Handles a GET by generating a thread dump through the diagnostics GenerateThreadDump singleton
 * and replying with a plain-text line, unless the Java version is below 1.5.
 */
package com.adventnet.me.opmanager.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GenerateThreadDump extends HttpServlet {
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		String strJavaVersion = System.getProperty("java.version");
		System.out.println("JAVA Version == "+strJavaVersion);
		PrintWriter out = res.getWriter();
		// For 1.4.2 the character at index 2 is 4, which is below 5 and refused; a version without
		// the 1. prefix, such as 11, always generates.
		if( strJavaVersion.startsWith("1.") && Integer.parseInt(strJavaVersion.substring(2,3)) < 5 ){
		    out.println("Unable to generate Thread Dump as the Java Version is "+strJavaVersion);
		}else{
		   com.calvodex.opmanager.server.diagnostics.GenerateThreadDump.getInstance().generate();
		   out.println("ThreadDump Generated under logs/supportAnalysis/ThreadDump/.....");
		}
	}
}
