// Stand-in for the framework's query constants: comparator codes of Criteria and join types.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int LIKE = 2;
    int NOT_LIKE = 3;
    int GREATER_EQUAL = 4;
    int GREATER_THAN = 5;
    int LESS_EQUAL = 6;
    int LESS_THAN = 7;
    int IN = 8;
    int NOT_IN = 9;
    int CONTAINS = 10;
    int NOT_CONTAINS = 11;
    int STARTS_WITH = 12;
    int ENDS_WITH = 13;
}
