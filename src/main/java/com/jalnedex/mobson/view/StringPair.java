package com.jalnedex.mobson.view;

/**
 * A pair of strings, such as a city and its download url.
 */
public class StringPair {
    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
