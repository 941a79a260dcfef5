// Stand-in for the host product's update installer extractor: extracts a jar or zip archive.
package com.adventnet.tools.update.installer;

import com.zoho.clustering.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class JarExtractor {

    public static void extract(File archive, File destDir) throws IOException {
        FileUtil.unzip(archive, destDir);
    }
}
