/*
 * Declares an empty class with no fields or methods.
 */
package com.adventnet.ncm.client.graph;

public class GLinkGenerator {
}
