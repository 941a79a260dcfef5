package com.adventnet.ncm.client.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.activation.DataSource;

/**
 * The body of a multipart form upload, read once from the request, as a mail data source so that
 * MimeMultipart can split it into its parts.
 */
public class FormDataSource implements DataSource {

    private final InputStream in;

    private final String contentType;

    public FormDataSource(InputStream in, String contentType) {
        this.in = in;
        this.contentType = contentType;
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() throws IOException {
        throw new IOException("A form upload is read only");
    }

    public String getContentType() {
        return contentType;
    }

    public String getName() {
        return "form";
    }
}
