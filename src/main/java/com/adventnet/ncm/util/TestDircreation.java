/*
 * Command-line check that a storage directory exists or can be created and that a file can be
 * written into it, printing true or false.
 */
package com.adventnet.ncm.util;

import java.io.File;
import java.io.FileOutputStream;

public class TestDircreation{

	public static void main(String args[]){
		// Expects the directory path as the first argument.
		System.out.println(checkAndCreateDirectory(args[0]));
	}
	/**
	 *Checks whether the given directory exists, creates it if required
	 *and writes a test file into it
	 */

	public static boolean checkAndCreateDirectory(String storageLocation) {
		// An existing directory gives true; otherwise the result is that of mkdir, which creates
		// only the last path element. Null, empty input, or a failed write gives false.
		boolean result = false;
		try {
			if (storageLocation != null && storageLocation.length() > 0) {
				File dir = new File(storageLocation);
				if (dir.exists() && dir.isDirectory()) {
					System.out.println(storageLocation + " EXISTS ");
					result = true;
					writeToFile(storageLocation);
				} else {
					System.out
							.println("creating storage directory "
									+ storageLocation);
					result = dir.mkdir();
					writeToFile(storageLocation);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}
		return result;
	}
	/**
	 * Writes the path text into testing.txt in the directory, replacing any earlier content, and
	 * rethrows failures so the caller reports false.
	 */
	private static void writeToFile(String storageLocation){
		FileOutputStream fos = null;
		try {
			File configFile = new File(storageLocation
					+ File.separator + "testing.txt");
			fos = new FileOutputStream(configFile
					.getAbsolutePath());
			fos.write(storageLocation.getBytes());
		} catch (Exception e) {
			System.out.println("Exception while writing config file");
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
}
