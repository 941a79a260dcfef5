package com.adventnet.ncm.api;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reading a text file and deleting a folder with its contents. */
public class FileUtil {

    private static FileUtil instance = null;

    public static synchronized FileUtil getInstance() {
        if (instance == null) {
            instance = new FileUtil();
        }
        return instance;
    }

    /** The file's text, or null when it cannot be read (FortiOSSchemaUtil treats that as empty). */
    public String readFile(String fileName) {
        try {
            return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** Deletes the folder and all it holds; false when something stays. */
    public boolean deleteDir(String path) {
        return deleteDir(new File(path));
    }

    private boolean deleteDir(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
