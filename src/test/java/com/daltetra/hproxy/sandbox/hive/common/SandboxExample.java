package com.daltetra.hproxy.sandbox.hive.common;

import com.daltetra.hproxy.model.hive.HiveConfEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.processors.CommandProcessorResponse;

/**
 * Does the proxy server's part: sets up a Hive environment, runs statements in one session,
 * then destroys the session and closes the environment.
 * Arguments: check|notebook, then the statements, one argument each.
 */
public class SandboxExample {

	public static void main(String[] args) throws Exception {
		// With no known mode, only the usage line is printed and no environment is set up.
		if (args.length == 0 || !Arrays.asList("check", "notebook").contains(args[0])) {
			System.out.println("Arguments: check|notebook STATEMENT...");
			return;
		}
		FileSystem fs = FileSystem.getLocal(new Configuration());
		HiveLoaderImpl loader = args[0].equals("check")
				? HiveLoaderImpl.initTunedHiveForChecking(fs, Collections.<HiveConfEntry>emptyList(), false)
				: HiveLoaderImpl.initTunedHiveForNotebook(fs, true, notebookConf(new File("target/notebook")));
		HiveSessionImpl session = new HiveSessionImpl(loader);
		// The statements are the arguments after the mode; with none, only setup and teardown run.
		for (String statement : Arrays.asList(args).subList(1, args.length)) {
			System.out.println("> " + statement);
			// Each statement gets a new Driver in the same session, so tables made earlier stay
			// visible.
			Driver driver = session.getSession().newDriver();
			CommandProcessorResponse response = driver.run(statement);
			// A failure is printed, and the remaining statements still run.
			if (response.getResponseCode() != 0) {
				System.out.println("FAILED " + response.getResponseCode() + ": " + response.getErrorMessage());
			}
			for (String row : fetch(driver)) {
				System.out.println(row);
			}
			driver.close();
		}
		System.out.println("Session console:\n" + session.getSession().getErrorStreamAsString());
		// The session is destroyed before its loader is closed, in the same order as the tests.
		session.destroy();
		loader.close(false);
		// Hive leaves a thread pool of its own running, which would keep exec:java waiting.
		System.exit(0);
	}

	/** The rows a statement that ran gives back. */
	static List<String> fetch(Driver driver) throws Exception {
		List<String> rows = new ArrayList<>();
		List<String> batch = new ArrayList<>();
		// getResults adds to batch, so batch is cleared each round to keep rows from being added
		// twice.
		while (driver.getResults(batch)) {
			rows.addAll(batch);
			batch.clear();
		}
		return rows;
	}

	/**
	 * Stands in for a cluster's settings: a Derby metastore, created when missing, and a
	 * warehouse, both under one local folder, so that tables last from one run to the next.
	 */
	static List<HiveConfEntry> notebookConf(File folder) {
		String[][] settings = {
				{ "javax.jdo.option.ConnectionURL", "jdbc:derby:" + new File(folder, "metastore").getAbsolutePath() + ";create=true" },
				{ "hive.metastore.warehouse.dir", new File(folder, "warehouse").toURI().toString() },
				{ "hive.metastore.uris", "" },
				{ "datanucleus.schema.autoCreateAll", "true" },
				{ "hive.metastore.schema.verification", "false" } };
		List<HiveConfEntry> conf = new ArrayList<>();
		for (String[] setting : settings) {
			HiveConfEntry entry = new HiveConfEntry();
			entry.key = setting[0];
			entry.value = setting[1];
			conf.add(entry);
		}
		return conf;
	}
}
