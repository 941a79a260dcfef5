/*
 * Stand-in for the JFreeChart 0.9 name org.jfree.data.DefaultCategoryDataset: the JFreeChart 1.0 class
 * org.jfree.data.category.DefaultCategoryDataset under its old name.
 */
package org.jfree.data;

public class DefaultCategoryDataset extends org.jfree.data.category.DefaultCategoryDataset {
}
