/*
 * Turns per-device churn-probability lines into lifecycle rows in a Hive table through HCatalog.
 * prepareJob builds a five-column schema and a job whose plain Mapper passes key/value text pairs
 * straight to LoadToHiveReducer. For each value, the reducer places the previous and current
 * period in a PHASE using tenure and probability, then writes the resulting state and whether the
 * phase changed. The record's five positions must stay in the same order as the schema columns.
 */
package com.elbelor.analytics.lifecycle;

import com.elbelor.analytics.core.CombineKeyValueTextInputFormat;
import com.elbelor.analytics.core.HiveAnalyticsReducer;
import com.elbelor.analytics.core.HiveOutputAnalyticsDriver;
import com.elbelor.analytics.core.LineDataTool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hcatalog.data.DefaultHCatRecord;
import org.apache.hcatalog.data.HCatRecord;
import org.apache.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hcatalog.data.schema.HCatSchema;

public class LoadToHive extends HiveOutputAnalyticsDriver {
    static class LoadToHiveReducer extends HiveAnalyticsReducer<Text,Text,WritableComparable,HCatRecord> {
        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            // The key's first two fields fill the clientid and deviceid columns, and fields 2 to 4
            // of each value are tenure, old probability and new probability.
            String[] keyFields = LineDataTool.asFields(key.toString());

            for(Text value : values) {
                HCatRecord record = new DefaultHCatRecord(5);
                String[] fields = LineDataTool.asFields(value.toString());

                int tenure = Integer.parseInt(fields[2]);
                double oldProb = Double.parseDouble(fields[3]);
                double newProb = Double.parseDouble(fields[4]);

                // The old phase uses tenure minus one, so a device with tenure 1 goes from NONE to
                // NEW and is written as transitioned with state 1.
                PHASE oldPhase = PHASE.get(tenure-1, oldProb);
                PHASE newPhase = PHASE.get(tenure, newProb);

                int state = 0;
                boolean transitioned = false;

                if(oldPhase == newPhase){
                    state = newPhase.getState();
                } else {
                    // For example, tenure 3 with old probability 0.03 and new probability 0.7
                    // gives LOST then ACTIVE, so the state becomes 5 rather than 2.
                    transitioned = true;
                    // leaving the LOST phase counts as a win-back
                    switch(oldPhase){
                        case LOST:
                            state = PHASE.WINBACK.getState();
                            break;
                        default:
                            state = newPhase.getState();
                    }
                }

                record.set(0, dataTool.baseDate());
                record.set(1, keyFields[0]);
                record.set(2, keyFields[1]);
                record.set(3, state);
                record.set(4, transitioned);

                // Only the record carries data, so the key is null.
                context.write(null, record);
            }
        }

    }

    enum PHASE {
        NONE(0),
        NEW(1),
        ACTIVE(2),
        AT_RISK(3),
        LOST(4),
        WINBACK(5);

        private int state;

        PHASE(int state){
            this.state = state;
        }

        public int getState(){
            return state;
        }

        /**
         * Tenure is checked before probability. Above 0.5 is ACTIVE, above 0.05 up to 0.5 is
         * AT_RISK, and 0.05 or less is LOST. WINBACK is never returned here and only comes from
         * the reducer's transition rule.
         */
        static PHASE get(int tenure, double probability){
            if(tenure < 1){
                return NONE;
            }
            if(tenure == 1){
                return NEW;
            }
            if(probability > 0.5){
                return ACTIVE;
            }
            if(probability > 0.05){
                return AT_RISK;
            }
            return LOST;
        }
    }

    public static void main(String[] args) throws Exception {
        // ToolRunner strips the generic Hadoop options before passing the remaining arguments to
        // the driver.
        ToolRunner.run(new LoadToHive(), args);
    }

    @Override
    public Job prepareJob(Configuration conf, String input, String database, String table) throws IOException {
        List<HCatFieldSchema> columns = new ArrayList<HCatFieldSchema>(5);
        columns.add(new HCatFieldSchema("basedate", HCatFieldSchema.Type.STRING, ""));
        columns.add(new HCatFieldSchema("clientid", HCatFieldSchema.Type.STRING, ""));
        columns.add(new HCatFieldSchema("deviceid", HCatFieldSchema.Type.STRING, ""));
        columns.add(new HCatFieldSchema("state", HCatFieldSchema.Type.INT, ""));
        // This column receives the reducer's transitioned flag from record position 4.
        columns.add(new HCatFieldSchema("new", HCatFieldSchema.Type.BOOLEAN, ""));

        HCatSchema schema = new HCatSchema(columns);

        // Because the identity Mapper is used, the reducer sees the input format's own text keys
        // and values unchanged.
        return prepareJob(conf, "elbelor.analytics.lifecycle.load-to-hive",
                input, database, table,
                CombineKeyValueTextInputFormat.class,
                Mapper.class, Text.class, Text.class,
                LoadToHiveReducer.class,
                schema);
    }

}
