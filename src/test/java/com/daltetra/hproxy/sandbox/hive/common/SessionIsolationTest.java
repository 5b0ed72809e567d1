/*
 * Checks that MR job kills and interrupt callbacks registered while one session is in use reach
 * only that session. Each of two sessions registers a fake job and an interrupt callback after
 * useMe, and killing or interrupting one runs just its own. A second interrupt of the same session
 * runs nothing more.
 */
package com.daltetra.hproxy.sandbox.hive.common;

import static org.junit.Assert.assertEquals;

import com.daltetra.hproxy.model.hive.HiveConfEntry;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hive.common.HiveInterruptUtils;
import org.apache.hadoop.hive.ql.exec.mr.HadoopJobExecHelper;
import org.apache.hadoop.mapred.RunningJob;
import org.junit.Test;

public class SessionIsolationTest {
	private final List<String> done = new ArrayList<>();

	@Test
	public void killsAndInterruptsOneSessionOnly() throws Exception {
		HiveLoaderImpl loader = HiveLoaderImpl.initTunedHiveForChecking(
				FileSystem.getLocal(new Configuration()), Collections.<HiveConfEntry>emptyList(), false);
		HiveSessionImpl a = new HiveSessionImpl(loader);
		HiveSessionImpl b = new HiveSessionImpl(loader);
		try {
			for (HiveSessionImpl s : Arrays.asList(a, b)) {
				// After useMe, the job and callback added next belong to s, as the assertions
				// below require.
				s.getSession().useMe();
				String name = s == a ? "A" : "B";
				HadoopJobExecHelper.runningJobs.add(job(name));
				HiveInterruptUtils.add(() -> done.add("interrupted " + name));
			}

			a.getSession().killMRJobs();
			assertEquals(Arrays.asList("killed A"), done);
			b.getSession().killMRJobs();
			assertEquals(Arrays.asList("killed A", "killed B"), done);

			done.clear();
			a.getSession().triggerInterruptions();
			assertEquals(Arrays.asList("interrupted A"), done);
			// The second trigger on A adds nothing, so A's callbacks do not run twice.
			a.getSession().triggerInterruptions();
			assertEquals(Arrays.asList("interrupted A"), done);
			b.getSession().triggerInterruptions();
			assertEquals(Arrays.asList("interrupted A", "interrupted B"), done);
		} finally {
			a.destroy();
			b.destroy();
			loader.close(false);
		}
	}

	/** A job that records its kill. */
	private RunningJob job(String name) {
		// Every call on the proxy returns null, and only killJob leaves a trace in done.
		return (RunningJob) Proxy.newProxyInstance(RunningJob.class.getClassLoader(), new Class<?>[] { RunningJob.class },
				(proxy, method, args) -> {
					if (method.getName().equals("killJob")) {
						done.add("killed " + name);
					}
					return null;
				});
	}
}
