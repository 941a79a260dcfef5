package com.adventnet.ncm.api.impl;

import com.adventnet.ncm.api.ApiRequestParams;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the REST API modules. A call names one of the module's public methods: one that takes
 * (ApiRequestParams, HttpServletRequest, HttpServletResponse) and writes its own answer, or one
 * that takes the ApiRequestParams and returns the Map that is answered.
 */
public class DefaultApiHandler {

    /** Runs the named method of this module; false when the module has no such call. */
    public boolean handle(String methodName, ApiRequestParams params) throws Exception {
        try {
            try {
                Method m = getClass().getMethod(methodName, ApiRequestParams.class, HttpServletRequest.class, HttpServletResponse.class);
                m.invoke(this, params, params.request, params.response);
                return true;
            } catch (NoSuchMethodException e) {
                Method m = getClass().getMethod(methodName, ApiRequestParams.class);
                Object result = m.invoke(this, params);
                if (result instanceof Map) {
                    params.resp.sendMapResponse(params, (Map) result);
                }
                return true;
            }
        } catch (NoSuchMethodException e) {
            return false;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof Exception ? (Exception) cause : new Exception(cause);
        }
    }
}
