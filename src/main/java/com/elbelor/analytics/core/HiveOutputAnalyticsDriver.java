/*
 * Builds and runs a MapReduce job that writes HCatalog records into a Hive table. run checks the
 * arguments and the base date, then calls the subclass's four-argument prepareJob. That method can
 * delegate to the protected helper, passing its own input format, mapper, reducer and schema. run
 * then waits for the job and commits the HCatalog output.
 */
package com.elbelor.analytics.core;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hive.shims.ShimLoader;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hcatalog.data.DefaultHCatRecord;
import org.apache.hcatalog.data.schema.HCatSchema;
import org.apache.hcatalog.mapreduce.HCatOutputFormat;
import org.apache.hcatalog.mapreduce.OutputJobInfo;

public abstract class HiveOutputAnalyticsDriver extends Configured implements Tool {
    public abstract Job prepareJob(Configuration conf, String input, String database, String table) throws IOException;

    protected Job prepareJob(Configuration conf, String name, String input, String database, String table,
            Class<? extends InputFormat> inputFormatClass, Class<? extends Mapper> mapperClass,
            Class<?> mapOutputKeyClass, Class<?> mapOutputValueClass,
            Class<? extends Reducer> reducerClass, HCatSchema schema) throws IOException {
        Job job = new Job(conf, name);
        job.setJarByClass(getClass());
        // The input string may list several paths separated by commas.
        FileInputFormat.setInputPaths(job, input);
        job.setInputFormatClass(inputFormatClass);
        job.setMapperClass(mapperClass);
        job.setMapOutputKeyClass(mapOutputKeyClass);
        job.setMapOutputValueClass(mapOutputValueClass);
        job.setReducerClass(reducerClass);
        job.setOutputKeyClass(WritableComparable.class);
        job.setOutputValueClass(DefaultHCatRecord.class);
        job.setOutputFormatClass(HCatOutputFormat.class);
        // No static partition values are given.
        HCatOutputFormat.setOutput(job, OutputJobInfo.create(database, table, null));
        // setSchema depends on the output info that setOutput has just stored in the job, so these
        // two calls must stay in this order.
        HCatOutputFormat.setSchema(job, schema);
        return job;
    }

    @Override
    public int run(String[] args) throws Exception {
        // ToolRunner has already removed the -D options, so args holds only positional values. For
        // example, "<input> default" gives a length of 2, prints the usage line and returns 1
        // without building a job.
        if (args.length < 3 || new LineDataTool(getConf()).baseDate() == null) {
            System.err.println("usage: " + getClass().getName() + " -D elbelor.analytics.basedate=YYYY-MM-DD <input> <database> <table>");
            return 1;
        }
        // Any arguments after the third are ignored.
        Job job = prepareJob(getConf(), args[0], args[1], args[2]);
        // Passing true prints job progress; a failed job returns 1 and skips the commit.
        if (!job.waitForCompletion(true)) {
            return 1;
        }
        // Hadoop's local runner skips HCatalog's committer; on a cluster this does nothing.
        ShimLoader.getHadoopShims().getHCatShim().commitJob(new HCatOutputFormat(), job);
        return 0;
    }
}
