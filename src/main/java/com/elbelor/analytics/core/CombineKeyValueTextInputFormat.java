/*
 * Groups many input files into combined splits and reads each file in them as key/value text
 * lines, with the key taken from before the first separator. For each file,
 * CombineFileRecordReader builds one FileReader by reflection. It passes the combined split, the
 * context and the file's index. FileReader turns that index into its own single-file split and
 * reads only that file.
 */
package com.elbelor.analytics.core;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.CombineFileRecordReader;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.KeyValueLineRecordReader;

public class CombineKeyValueTextInputFormat extends CombineFileInputFormat<Text,Text> {
    @Override
    public RecordReader<Text,Text> createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException {
        // The cast holds only for splits made by this format's getSplits, which are always
        // CombineFileSplit instances.
        return new CombineFileRecordReader<Text,Text>((CombineFileSplit) split, context, FileReader.class);
    }

    // Reads its own file of the combined split.
    static class FileReader extends KeyValueLineRecordReader {
        private final FileSplit fileSplit;

        /**
         * CombineFileRecordReader finds this constructor by reflection, so its exact parameter
         * types (CombineFileSplit, TaskAttemptContext, Integer) must stay as they are.
         */
        FileReader(CombineFileSplit split, TaskAttemptContext context, Integer index) throws IOException {
            super(context.getConfiguration());
            // Hosts are null because placement was already decided when the combined split was
            // made.
            fileSplit = new FileSplit(split.getPath(index), split.getOffset(index), split.getLength(index), null);
        }

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
            // The split passed in is the whole combined split, so it is swapped for this reader's
            // one-file split.
            super.initialize(fileSplit, context);
        }
    }
}
