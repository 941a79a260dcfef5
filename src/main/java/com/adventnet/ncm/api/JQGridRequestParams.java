package com.adventnet.ncm.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An API call from a paged grid: the page asked for (page, from 1), the rows a page holds (rows),
 * and the sort column and order (sidx, sord) as the grid sends them.
 */
public class JQGridRequestParams extends ApiRequestParams {

    public final PagingContext ctx = new PagingContext();

    public JQGridRequestParams(HttpServletRequest request, HttpServletResponse response, long userId, String userName) {
        super(request, response, userId, userName);
        ctx.pageNumber = parse(request.getParameter("page"), 1);
        ctx.rowsPerPage = parse(request.getParameter("rows"), 25);
        ctx.sortColumn = request.getParameter("sidx");
        ctx.sortOrder = request.getParameter("sord");
    }

    private static int parse(String value, int defaultValue) {
        try {
            return value == null ? defaultValue : Math.max(1, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static class PagingContext {
        public int pageNumber;
        public int rowsPerPage;
        public String sortColumn;
        public String sortOrder;
    }
}
