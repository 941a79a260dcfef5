package com.adventnet.ncm.start;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.RequestProcessor;
import org.apache.struts.upload.MultipartRequestWrapper;

/**
 * The Struts request processor of the web host (struts-config.xml): an action reads the fields of
 * an uploaded form as parameters, and the page it forwards to gets the request as it came, as the
 * product's host hands it on, so a forwarded page reads the action's attributes rather than the
 * form's fields (the template values preview).
 */
public class NCMRequestProcessor extends RequestProcessor {

    @Override
    protected void doForward(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        super.doForward(uri, request instanceof MultipartRequestWrapper ? (HttpServletRequest) ((MultipartRequestWrapper) request).getRequest() : request, response);
    }
}
