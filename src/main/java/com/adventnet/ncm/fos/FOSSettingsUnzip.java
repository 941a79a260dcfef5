/*
 * Command-line entry point that extracts a settings zip into the server home directory, then runs
 * the GUI helper's wrapper-edit, reinstall and FOS-install steps in that order, logging progress
 * to a file under the logs folder.
 */
package com.adventnet.ncm.fos;

import com.zoho.clustering.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class FOSSettingsUnzip {

	private static String separator = File.separator;
	/**
	 * The server.home system property must be set, or class initialization fails here.
	 */
	private static String serverhome = System.getProperty("server.home").toString();

	private static String logfile = serverhome+separator+"logs"+separator+"unzipFOSsettings.log";

	private static PrintWriter log = null;

	public static void main(String[] args) {

		NCMFOSSettingsGUI fosGUI = new NCMFOSSettingsGUI();

		if (args.length <= 0) {
			System.out.println("\n\nCorrect Usage is :: UnzipFOSSettings.bat zipfile\n\n");
			System.exit(1);
		}

		try {
			// Autoflush writes each logged line immediately; standard output is used if the file
			// cannot be opened.
			log = new PrintWriter(new FileOutputStream(logfile), true);
		} catch (Exception exp) {
			System.out.append("Exception is " + exp);
			log = new PrintWriter(System.out, true);
		}

		log.println("Unzipping Settings [started]");
		log.println("\nUnzipping Settings [started]");
		String zipFile = args[0];	

		log.println("Unzipping Settings  "+zipFile +" to the productHome "+serverhome);

		try {
			// The install steps run only after a successful unzip; any exception is logged, not
			// rethrown.
			FileUtil.unzip(new File(zipFile), new File(serverhome));
	    	log.println("Unzipping completed successfully.");
			log.println("Unzipping Settings [completed]");

            fosGUI.editWrappers();
			fosGUI.reinstallDE(); 
            fosGUI.installFOS();

		} catch (Exception exp) {
			log.println("Exception when installing FOS. The exception is " + exp);
		}
	}
}
