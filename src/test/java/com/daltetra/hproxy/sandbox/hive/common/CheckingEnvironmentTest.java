/*
 * Exercises the checking environment on the local file system: its own hivechk_ warehouse and
 * Derby metastore, a session that starts on first use, compiling and running statements with
 * errors and log captured, and removal of both folders on close. Also checks that aux jars reach
 * the class loader and that passing true keeps the configured metastore.
 */
package com.daltetra.hproxy.sandbox.hive.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.daltetra.hproxy.model.hive.HiveConfEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckingEnvironmentTest {
	private static final List<HiveConfEntry> NO_EXTRA_CONF = Collections.emptyList();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void checksQueriesInAPrivateEnvironmentAndRemovesIt() throws Exception {
		FileSystem fs = FileSystem.getLocal(new Configuration());
		HiveLoaderImpl loader = HiveLoaderImpl.initTunedHiveForChecking(fs, NO_EXTRA_CONF, false);
		Path warehouse = new Path(loader.getWarehouse());
		assertTrue(warehouse.getName().startsWith("hivechk_"));
		String url = loader.getConf().get("javax.jdo.option.ConnectionURL");
		// The Derby folder is the URL part between the jdbc:derby: prefix and /metastore;, so
		// jdbc:derby:/tmp/x/metastore;create=true gives /tmp/x.
		File derby = new File(url.substring("jdbc:derby:".length(), url.indexOf("/metastore;")));
		assertTrue(fs.exists(warehouse) && derby.isDirectory());

		HiveSessionImpl session = new HiveSessionImpl(loader);
		// Before the first getSession the identifier reads not started, and the session is
		// inactive; afterwards it equals the Hive session id.
		assertEquals("not started", session.getIdentifier());
		assertFalse(session.isActive());
		HiveSession hs = session.getSession();
		assertTrue(session.isActive());
		assertEquals(hs.getConf().getVar(HiveConf.ConfVars.HIVESESSIONID), session.getIdentifier());

		assertEquals(0, hs.newDriver().run("CREATE TABLE t (a INT)").getResponseCode());
		// compile returns a bare code, zero for a valid statement; the unknown column zzz makes it
		// nonzero and its message reaches the session's error stream.
		assertEquals(0, hs.newDriver().compile("SELECT a FROM t"));
		assertNotEquals(0, hs.newDriver().compile("SELECT zzz FROM t"));
		assertTrue(hs.getErrorStreamAsString().contains("'zzz'"));
		hs.injectLogMessage("processing failed");
		assertTrue(hs.getLogTail().endsWith("processing failed"));

		session.destroy();
		assertFalse(session.isActive());
		// After destroy, getSession hands back the same HiveSession instead of starting a new one.
		assertEquals(hs, session.getSession());
		loader.close(false);
		assertFalse(fs.exists(warehouse));
		assertFalse(derby.exists());
	}

	@Test
	public void putsTheAuxJarsOnTheClassLoader() throws Exception {
		File jar = tmp.newFile("aux.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("hivechk-aux.txt"));
		}
		HiveConfEntry auxJars = new HiveConfEntry();
		auxJars.key = "hive.aux.jars.path";
		auxJars.value = jar.toURI().toString();
		HiveLoaderImpl loader = HiveLoaderImpl.initTunedHiveForChecking(
				FileSystem.getLocal(new Configuration()), Collections.singletonList(auxJars), false);
		try {
			// The jar's single entry is looked up as a resource to show that the aux jar path
			// reached the loader's class path.
			assertNotNull(loader.getClassLoader().getResource("hivechk-aux.txt"));
		} finally {
			loader.close(false);
		}
	}

	@Test
	public void keepsTheConfiguredMetastore() throws Exception {
		File derbyFolders = new File(System.getenv("DIP_HOME"), "tmp/hive-validation-metastore");
		// Counting the folders under DIP_HOME's tmp/hive-validation-metastore before and after
		// shows that no new Derby metastore is made when the last argument is true.
		int before = derbyFolders.exists() ? derbyFolders.list().length : 0;
		HiveLoaderImpl loader = HiveLoaderImpl.initTunedHiveForChecking(FileSystem.getLocal(new Configuration()), NO_EXTRA_CONF, true);
		try {
			assertEquals(new HiveConf().get("javax.jdo.option.ConnectionURL"), loader.getConf().get("javax.jdo.option.ConnectionURL"));
			assertEquals(before, derbyFolders.exists() ? derbyFolders.list().length : 0);
		} finally {
			loader.close(false);
		}
	}
}
