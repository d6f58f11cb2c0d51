package com.jalnedex.mobson.view;

/**
 * A row of the subway "line" table. stations lists the station indexes, comma-separated, and isin
 * is 1 while the line is enabled.
 */
public class SubwayLine {
    public String name;
    public int idx;
    public int grou;
    public int isin;
    public String stations;

    public SubwayLine(String name, int idx, int grou, int isin, String stations) {
        this.name = name;
        this.idx = idx;
        this.grou = grou;
        this.isin = isin;
        this.stations = stations;
    }
}
