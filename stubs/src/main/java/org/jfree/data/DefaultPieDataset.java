/*
 * Stand-in for the JFreeChart 0.9 name org.jfree.data.DefaultPieDataset: the JFreeChart 1.0 class
 * org.jfree.data.general.DefaultPieDataset under its old name.
 */
package org.jfree.data;

public class DefaultPieDataset extends org.jfree.data.general.DefaultPieDataset {
}
