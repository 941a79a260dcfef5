package com.adventnet.ncm.client.util;

import de.laures.cewolf.taglib.CewolfChartFactory;
import de.laures.cewolf.taglib.IncompatibleDatasetException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;

/**
 * The chart type "stackedhorizontalbar3d" of the change trend page (ChangeTrendBarGraph.jsp), which
 * the charting tag library knows only as the vertical stacked 3D bar: the same chart laid out
 * horizontally. Registered with the tag library when the web application starts.
 */
public class StackedHorizontalBar3DChartFactory extends CewolfChartFactory {

    public StackedHorizontalBar3DChartFactory() {
        super("stackedhorizontalbar3d");
    }

    public JFreeChart getChartInstance(String title, String xAxisLabel, String yAxisLabel, Dataset data) throws IncompatibleDatasetException {
        check(data, CategoryDataset.class, chartType);
        return ChartFactory.createStackedBarChart3D(title, xAxisLabel, yAxisLabel, (CategoryDataset) data, PlotOrientation.HORIZONTAL, true, false, false);
    }
}
