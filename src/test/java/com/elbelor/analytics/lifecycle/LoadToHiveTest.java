/*
 * Checks LoadToHive end to end against a local Hive. The lifecycle table is dropped and recreated
 * once for the class from the DDL file. Each test writes its input strings as files in a temporary
 * folder and runs the tool through ToolRunner. It then checks either the table rows or a nonzero
 * exit code.
 */
package com.elbelor.analytics.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadToHiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Driver hive;

    @BeforeClass
    public static void createTable() throws Exception {
        HiveConf conf = new HiveConf();
        SessionState.start(conf);
        hive = new Driver(conf);
        assertEquals(0, hive.run("DROP TABLE IF EXISTS lifecycle").getResponseCode());
        String ddl = new String(Files.readAllBytes(Paths.get("src/main/hive/lifecycle.sql")));
        // Every semicolon is removed, so the DDL file must hold a single statement.
        assertEquals(0, hive.run(ddl.replace(";", "")).getResponseCode());
    }

    private String input(String... files) throws Exception {
        File folder = tmp.newFolder();
        for (int i = 0; i < files.length; i++) {
            // Each string becomes its own file (part0, part1, ...), so the input spans several
            // files.
            Files.write(new File(folder, "part" + i).toPath(), files[i].getBytes());
        }
        return folder.getPath();
    }

    private int load(String... args) throws Exception {
        // Each run starts from a fresh Configuration, so only the -D option given here sets the
        // base date.
        return ToolRunner.run(new Configuration(), new LoadToHive(), args);
    }

    @Test
    public void loadsEveryLineWithItsPhase() throws Exception {
        String input = input("c1,d1\tx,y,1,0.9,0.9\nc1,d2\tx,y,5,0.9,0.8\n",
                "c2,d3\tx,y,5,0.9,0.5\nc2,d4\tx,y,5,0.05,0.05\nc2,d5\tx,y,5,0.01,0.7\n");
        assertEquals(0, load("-D", "elbelor.analytics.basedate=2026-12-01", input, "default", "lifecycle"));

        hive.run("SELECT * FROM lifecycle");
        List<String> rows = new ArrayList<String>();
        hive.getResults(rows);
        // The expected rows show the key split into its two parts and the base date as the last
        // column. The rows must also come back in input order.
        assertEquals(Arrays.asList(
                "c1\td1\t1\ttrue\t2026-12-01",
                "c1\td2\t2\tfalse\t2026-12-01",
                "c2\td3\t3\ttrue\t2026-12-01",
                "c2\td4\t4\tfalse\t2026-12-01",
                "c2\td5\t5\ttrue\t2026-12-01"), rows);
    }

    @Test
    public void failsOnBadProbabilityOrMissingTable() throws Exception {
        String input = input("c1,d1\tx,y,5,0.9,high\n");
        // The last field, "high", is not a number, so the job is expected to fail.
        assertNotEquals(0, load("-D", "elbelor.analytics.basedate=2026-12-02", input, "default", "lifecycle"));
        // Without the table argument, run returns 1 at its argument check.
        assertNotEquals(0, load("-D", "elbelor.analytics.basedate=2026-12-02", input, "default"));
    }
}
