/*
 * Mutable pair of two Integer values, either of which may be null.
 */
package com.jalnedex.mobson.view;

public class IntegerPair {
    public Integer first;
    public Integer second;

    public IntegerPair (Integer first, Integer second) {
        this.first = first;
        this.second = second;
    }
}
