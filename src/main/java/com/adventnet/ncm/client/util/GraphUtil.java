/*
 * Builds the pie and bar datasets of the report graphs and colours the charts drawn from them.
 * Labels are localized through msg, and colourOf maps the same localized texts to a state colour.
 * A dataset label and its colour key therefore agree as long as both are made in the same locale.
 * The process methods take a chart built from such a dataset and colour each pie section or bar
 * series whose label names a known state. Every other one gets a colour of the SERIES palette by
 * its position.
 */
package com.adventnet.ncm.client.util;

import com.adventnet.i18n.I18N;
import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.DefaultCategoryDataset;
import org.jfree.data.DefaultPieDataset;

/**
 * The datasets of the report graphs, keyed by their shown (localized) labels, and the chart
 * post-processing that colours them: good states green, bad ones red, unknown ones grey.
 */
public class GraphUtil {

    private static final Color GOOD = new Color(0x5CB85C);
    private static final Color BAD = new Color(0xD9534F);
    private static final Color WARN = new Color(0xF0AD4E);
    private static final Color UNKNOWN = new Color(0xAAAAAA);
    /**
     * The fallback palette is used by index modulo its length, so the seventh unknown series gets
     * the first colour again.
     */
    private static final Color[] SERIES = {new Color(0x0A4687), new Color(0xF26522), GOOD, BAD, WARN, UNKNOWN};

    private static String msg(String key) {
        try {
            // A key with no message, or any lookup error, yields the key itself, so charts still
            // get a label.
            return I18N.getMsg(key, new Object[0]);
        } catch (Exception e) {
            return key;
        }
    }

    private static DefaultPieDataset pie(Object[][] slices) {
        DefaultPieDataset dataset = new DefaultPieDataset();
        for (Object[] slice : slices) {
            // Slices keep the order given, and each value is stored as a double, so any Number
            // type is accepted.
            dataset.setValue(msg((String) slice[0]), Double.valueOf(((Number) slice[1]).doubleValue()));
        }
        return dataset;
    }

    public DefaultPieDataset getChangedDevicePieDataSet(long total, long changed) {
        // Unchanged is derived as total minus changed, so 10 devices with 3 changed give slices of
        // 3 and 7.
        return pie(new Object[][]{{"ncm.Util.GraphUtil.Changed", changed}, {"ncm.Util.GraphUtil.Unchanged", total - changed}});
    }

    public DefaultPieDataset getBackupStatusPieDataSet(long backedUp, long notBackedUp) {
        return pie(new Object[][]{{"ncm.Util.GraphUtil.Backup_success", backedUp}, {"ncm.Util.GraphUtil.Backup_failure", notBackedUp}});
    }

    public DefaultPieDataset getConflictPieDataSet(long noConflict, long conflict, long notBackedUp) {
        return pie(new Object[][]{{"ncm.Util.GraphUtil.No_Conflict", noConflict}, {"ncm.Util.GraphUtil.Conflict", conflict}, {"ncm.Util.GraphUtil.Not_Backed_Up", notBackedUp}});
    }

    public DefaultPieDataset getEolNotEolPieDataSet(long eol, long notEol, long toBeEol) {
        return pie(new Object[][]{{"ncm.ReportUtil.MarkedEOL", eol}, {"ncm.ReportUtil.NotMarkedEOL1", notEol}, {"ncm.ReportUtil.ToBeEOLDevice", toBeEol}});
    }

    public DefaultPieDataset getPolicyCompPieDataSet(int compliant, int violation, int dataNotAvailable) {
        return pie(new Object[][]{{"ncm.Util.GraphUtil.Compliant", compliant}, {"ncm.Util.GraphUtil.Violation", violation}, {"ncm.Util.GraphUtil.Data_Not_Available", dataNotAvailable}});
    }

    /** The authorized and unauthorized changes of each date of the map (date to "Authorized"/"Unauthorized" counts). */
    public DefaultCategoryDataset getChangeTrendReportBarDataSet(LinkedHashMap dateMap) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        String auth = msg("ncm.Util.GraphUtil.Auth_Changes");
        String unauth = msg("ncm.Util.GraphUtil.Unauth_Changes");
        for (Iterator it = dateMap.keySet().iterator(); it.hasNext(); ) {
            Object date = it.next();
            // Each date is one category with two series. A count missing from its map is added as
            // null.
            Map counts = (Map) dateMap.get(date);
            dataset.addValue((Number) counts.get("Authorized"), auth, date.toString());
            dataset.addValue((Number) counts.get("Unauthorized"), unauth, date.toString());
        }
        return dataset;
    }

    private static final Map<String, Color> STATE_COLOURS = new HashMap<String, Color>();

    private static synchronized Color colourOf(Object label) {
        // The map is filled once, on the first call and under the class lock, because its keys are
        // localized texts that only msg can supply.
        if (STATE_COLOURS.isEmpty()) {
            for (String key : new String[]{"Unchanged", "Backed_Up", "No_Conflict", "Compliant", "Backup_success"}) {
                STATE_COLOURS.put(msg("ncm.Util.GraphUtil." + key), GOOD);
            }
            for (String key : new String[]{"Changed", "Not_Backed_Up", "Conflict", "Violation", "Backup_failure"}) {
                STATE_COLOURS.put(msg("ncm.Util.GraphUtil." + key), BAD);
            }
            STATE_COLOURS.put(msg("ncm.Util.GraphUtil.Data_Not_Available"), UNKNOWN);
            STATE_COLOURS.put(msg("ncm.ReportUtil.MarkedEOL"), BAD);
            STATE_COLOURS.put(msg("ncm.ReportUtil.NotMarkedEOL1"), GOOD);
            STATE_COLOURS.put(msg("ncm.ReportUtil.ToBeEOLDevice"), WARN);
        }
        // A label with no state colour gives null, and callers then fall back to the palette.
        return STATE_COLOURS.get(String.valueOf(label));
    }

    private static Plot plot(Object chart) {
        return ((JFreeChart) chart).getPlot();
    }

    /** Colours the slices of a pie chart by their state. */
    public void processPieChart(Object chart, Map params, String graphType) {
        PiePlot plot = (PiePlot) plot(chart);
        List keys = plot.getDataset().getKeys();
        for (int i = 0; i < keys.size(); i++) {
            Comparable key = (Comparable) keys.get(i);
            Color colour = colourOf(key);
            // A known state keeps its colour wherever it sits. Otherwise the index picks the
            // palette entry, so an unknown third slice gets SERIES[2].
            plot.setSectionPaint(key, colour != null ? colour : SERIES[i % SERIES.length]);
        }
    }

    public void processCompliancePieChart(Object chart, Map params) {
        processPieChart(chart, params, "COMPLIANCE");
    }

    /** Colours the series of a bar chart by their state (else in series order). */
    private void colourBars(Object chart) {
        CategoryPlot plot = (CategoryPlot) plot(chart);
        CategoryItemRenderer renderer = plot.getRenderer();
        List rows = plot.getDataset().getRowKeys();
        for (int i = 0; i < rows.size(); i++) {
            Color colour = colourOf(rows.get(i));
            // Series are matched by row key, so each bar series takes the colour of its label.
            renderer.setSeriesPaint(i, colour != null ? colour : SERIES[i % SERIES.length]);
        }
    }

    public void processComplianceBarChart(Object chart, Map params) {
        colourBars(chart);
    }

    public void processChangeTrendBarChart(Object chart, Map params) {
        colourBars(chart);
    }

    public void processSwitchportBarChart(Object chart, Map params) {
        colourBars(chart);
    }

    /** Lays the bars (rowCount series) out horizontally and colours them. */
    public void process2dHorizontalBarChart(Object chart, Map params, int rowCount) {
        ((CategoryPlot) plot(chart)).setOrientation(PlotOrientation.HORIZONTAL);
        // The bars are coloured after turning horizontal, by the same rules as the other bar
        // charts.
        colourBars(chart);
    }
}
