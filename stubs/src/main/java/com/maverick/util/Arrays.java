// Stand-in for the SSH library's array helper: a list view of an array (hands on to java.util.Arrays).
package com.maverick.util;

import java.util.List;

public class Arrays {

    @SafeVarargs
    public static <T> List<T> asList(T... values) {
        return java.util.Arrays.asList(values);
    }
}
