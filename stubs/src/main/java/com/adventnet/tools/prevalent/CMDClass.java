// Stand-in for the host product's licence file reader. It reads no licence format, so a licence
// file yields no users.
package com.adventnet.tools.prevalent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

public class CMDClass {

    public Vector getUserList(String licenseFile) throws FileNotFoundException {
        if (!new File(licenseFile).isFile()) {
            throw new FileNotFoundException(licenseFile);
        }
        return new Vector();
    }
}
