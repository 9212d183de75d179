/*
 * Gives jobs the base date from the configuration and splits comma-separated lines into fields.
 */
package com.elbelor.analytics.core;

import org.apache.hadoop.conf.Configuration;

public class LineDataTool {
    private final String baseDate;

    public LineDataTool(Configuration conf) {
        baseDate = conf.get("elbelor.analytics.basedate");
    }

    public static String[] asFields(String line) {
        // A limit of -1 keeps trailing empty fields, so "a,," gives three fields.
        return line.split(",", -1);
    }

    public String baseDate() {
        return baseDate;
    }
}
