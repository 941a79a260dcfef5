// Stand-in for the security filter's uploaded-file holder: one file of a multipart request, saved
// to a temporary file, with the name the client gave it. The request attribute
// "MULTIPART_FORM_REQUEST" holds a list of these.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {
    private final String fileName;
    private final File uploadedFile;

    public UploadedFileItem(String fileName, File uploadedFile) {
        this.fileName = fileName;
        this.uploadedFile = uploadedFile;
    }

    public String getFileName() {
        return fileName;
    }

    public File getUploadedFile() {
        return uploadedFile;
    }
}
