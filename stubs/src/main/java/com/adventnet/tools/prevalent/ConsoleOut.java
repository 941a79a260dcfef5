// Stand-in for the host product's console writer used by the command-line tools.
package com.adventnet.tools.prevalent;

public class ConsoleOut {

    public static void println(String text) {
        System.out.println(text);
    }

    public static void print(String text) {
        System.out.print(text);
        System.out.flush();
    }
}
