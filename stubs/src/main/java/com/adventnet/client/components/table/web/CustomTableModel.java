/*
 * Stand-in for the view framework's custom table model: rows a renderer computed itself,
 * either as "a||b||c" strings under a "A||B||C" header or as a String[][] under a String[].
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomTableModel extends TableViewModel {

    public CustomTableModel(List rowData, String header, ViewContext viewCtx) {
        this(split(rowData), header.split("\\|\\|"), viewCtx);
    }

    public CustomTableModel(String[][] rowData, String[] header, ViewContext viewCtx) {
        super(header == null ? new Object[0] : header, header == null ? new String[0] : header, rows(rowData, header));
    }

    private static String[][] split(List rowData) {
        String[][] rows = new String[rowData.size()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((String) rowData.get(i)).split("\\|\\|", -1);
        }
        return rows;
    }

    private static List rows(String[][] rowData, String[] header) {
        List rows = new ArrayList();
        for (int i = 0; rowData != null && i < rowData.length; i++) {
            HashMap row = new HashMap();
            for (int c = 0; c < header.length && c < rowData[i].length; c++) {
                row.put(header[c], rowData[i][c]);
            }
            rows.add(row);
        }
        return rows;
    }
}
