/*
 * Base reducer that builds a LineDataTool from the job configuration in setup, so reduce calls can
 * use it.
 */
package com.elbelor.analytics.core;

import org.apache.hadoop.mapreduce.Reducer;

public abstract class HiveAnalyticsReducer<KEYIN,VALUEIN,KEYOUT,VALUEOUT> extends Reducer<KEYIN,VALUEIN,KEYOUT,VALUEOUT> {
    protected LineDataTool dataTool;

    @Override
    protected void setup(Context context) {
        dataTool = new LineDataTool(context.getConfiguration());
    }
}
