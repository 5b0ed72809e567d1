package com.daltetra.hproxy.sandbox.hive.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NotebookEnvironmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadsAndFetchesRowsOnTheConfiguredMetastore() throws Exception {
		File data = tmp.newFile("rows.csv");
		Files.write(data.toPath(), "1,one\n2,two\n".getBytes(StandardCharsets.UTF_8));
		HiveLoaderImpl loader = HiveLoaderImpl.initTunedHiveForNotebook(FileSystem.getLocal(new Configuration()), true,
				SandboxExample.notebookConf(tmp.newFolder("notebook")));
		HiveSessionImpl session = new HiveSessionImpl(loader);
		try {
			assertEquals("mr", loader.getConf().get("hive.execution.engine"));
			assertEquals(LazySimpleSerDe.class.getName(), loader.getConf().getVar(HiveConf.ConfVars.HIVEFETCHOUTPUTSERDE));
			HiveSession hs = session.getSession();
			assertEquals(0, hs.newDriver().run("CREATE TABLE t (id INT, name STRING) ROW FORMAT DELIMITED FIELDS TERMINATED BY ','").getResponseCode());
			assertEquals(0, hs.newDriver().run("LOAD DATA LOCAL INPATH '" + data.getAbsolutePath() + "' INTO TABLE t").getResponseCode());
			Driver select = hs.newDriver();
			assertEquals(0, select.run("SELECT id, name FROM t").getResponseCode());
			assertEquals(Arrays.asList("1\u0001one", "2\u0001two"), SandboxExample.fetch(select));
		} finally {
			session.destroy();
			loader.close(false);
		}
	}
}
