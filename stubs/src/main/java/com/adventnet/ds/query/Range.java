// Stand-in for the framework's range of a select: start index (1-based) and number of rows.
package com.adventnet.ds.query;

public class Range implements java.io.Serializable {
    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public int getStartIndex() { return startIndex; }

    public int getNumberOfObjects() { return numOfObjects; }
}
