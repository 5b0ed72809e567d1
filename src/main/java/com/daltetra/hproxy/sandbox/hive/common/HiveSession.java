/*
 * Wraps one Hive SessionState built from a loader's configuration. It gives the session its own
 * session id, discards standard output, and collects standard error into a LogCollector that the
 * log-reading methods return. useMe binds the calling thread to this session's id, so the
 * session-local structures injected by HiveLoaderImpl resolve to this session's entries. Kill and
 * interrupt operations call it first, and destroy removes the session's kill-registry entries
 * after closing the SessionState.
 */
package com.daltetra.hproxy.sandbox.hive.common;

import com.daltetra.dss.shadelib.org.apache.commons.io.output.NullOutputStream;
import com.daltetra.hproxy.server.hive.executor.IHiveLoader;
import com.daltetra.hproxy.server.utils.IdGenerator;
import com.daltetra.hproxy.server.utils.LogCollector;
import com.daltetra.hproxy.server.utils.SessionLocalObject;
import com.daltetra.hproxy.utils.Reflector;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;

import org.apache.hadoop.hive.common.HiveInterruptUtils;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.log4j.Logger;

public class HiveSession {
	
	private static Logger logger = Logger.getLogger(HiveSession.class);
	private HiveLoaderImpl loader;
	private HiveConf conf;
	private String sessionId;
	/**
	 * Package-private so HiveSessionImpl can read the session id directly.
	 */
	CleanableSessionState sessionState;
	private LogCollector errStream;
	private NullOutputStream outStream;
	
	/**
	 * Both print streams are flushed before reading so buffered output reaches errStream. The err
	 * flush is skipped on Hive builds where that field is absent.
	 */
	public String getErrorStreamAsString() {
		try {
			sessionState.err.flush();
		} catch (NoSuchFieldError e) {
			// err field not available in this Hive version
		}
		sessionState.childErr.flush();
		return errStream.toString();
	}
	
	private HiveSession() {}
	
	/**
	 * Enters this session first so the session-local job registries resolve to its jobs. The kill
	 * is tried at both HadoopJobExecHelper package locations and counts as done if either
	 * succeeds. It ends with release(), which also closes any Tez session.
	 */
	public void killMRJobs() {
		useMe();
		logger.info("Kill MR jobs");
		Reflector reflect = new Reflector(loader.getClassLoader());
	    boolean ok = false;
	    Exception error1 = null;
	    Exception error2 = null;

	    try {
			reflect.callStatic("org.apache.hadoop.hive.ql.exec.HadoopJobExecHelper", "killRunningJobs");
			ok = true;
	    } catch (Exception e) {
	    	error1 = e;
	    }
	    
		try {
			reflect.callStatic("org.apache.hadoop.hive.ql.exec.mr.HadoopJobExecHelper", "killRunningJobs");
			ok = true;
	    } catch (Exception e) {
	    	error2 = e;
	    }
		
		if (ok) {
	    	logger.info("Killed Hive MR jobs successfully");
	    } else {
	    	if (error1 != null) {
	    		logger.error("Failed to kill Hive MR jobs, method 1 failed", error1);
	    	}
	    	if (error2 != null) {
	    		logger.error("Failed to kill Hive MR jobs, method 2 failed", error2);
	    	}
	    }
		release();
	}
		
	public Driver newDriver() {
		// Uses the session's own conf copy, which carries the session id set in initSession.
		return new Driver(conf);
	}

	public void triggerInterruptions() {
		logger.info("Execute Hive interruption handlers");
		// Entering the session makes interrupt() run only this session's callbacks, and this
		// session's list entry is then dropped.
		useMe();
		HiveInterruptUtils.interrupt();
		loader.getInterruptionList().removeFromSession();
	}
		
	public static HiveSession initSession(IHiveLoader hl) {
		HiveSession hs = new HiveSession();
		hs.loader = (HiveLoaderImpl) hl;
		// The thread context loader is switched to the loader's before the conf and SessionState
		// are created, so aux-jar classes resolve during setup.
		Thread.currentThread().setContextClassLoader(hs.loader.getClassLoader());
		
		hs.sessionId = IdGenerator.generate();
		// Copying the conf keeps the session id change from affecting the loader's shared conf.
		hs.conf = new HiveConf(hs.loader.getConf());
		hs.conf.set("hive.session.id", hs.sessionId);
		hs.sessionState = new CleanableSessionState(hs.conf);
		SessionState.start(hs.sessionState);

		// Make the session configuration use the loader's class loader
		hs.sessionState.getConf().setClassLoader(hs.loader.getClassLoader());
		
		hs.errStream = new LogCollector();
		hs.outStream = new NullOutputStream();

		try {
			// The child streams wrap out and err, so child output also ends in the null stream and
			// in errStream. Where out and err do not exist, the child streams wrap the raw streams
			// directly.
			hs.sessionState.out = new PrintStream(hs.outStream);
			hs.sessionState.err = new PrintStream(hs.errStream);
			hs.sessionState.childOut = new PrintStream(hs.sessionState.out);
			hs.sessionState.childErr = new PrintStream(hs.sessionState.err);
		} catch (NoSuchFieldError e) {
			// out/err fields not available, only set the child streams
			hs.sessionState.childOut = new PrintStream(hs.outStream);
			hs.sessionState.childErr = new PrintStream(hs.errStream);
		}

		// Leaves the calling thread bound to this session's id.
		hs.useMe();
		return hs;
	}
	
	public void useMe() {
		SessionLocalObject.enterSession(sessionId);
	}
	

	public HiveConf getConf() {
		return conf;
	}
	
	public SessionState getSessionState() {
		return sessionState;
	}

	/**
	 * Deletes the temp output file, closes the SessionState, then removes this session's kill map
	 * and list entries. A close failure is logged and does not block the removals.
	 */
	public void destroy() {
		if (sessionState.getTmpOutputFile() !=null) {
			sessionState.getTmpOutputFile().delete();
		}
		
		try {
			sessionState.close();
		} catch (Exception e) {
			logger.error("Unable to close sessionstate", e);
		}
		
		loader.getInjectedKillJobMap().removeFromSession();
		loader.getInjectedKillJobList().removeFromSession();
	}

	public String getLogTail() {
		return errStream.toString();
	}
	
	/**
	 * Inject log messages (processing fail tags, etc.)
	 */
	public void injectLogMessage(String msg) throws IOException {
		// Encoded as UTF-8 so the injected text shares errStream with the Hive log output.
		byte[] bytes = msg.getBytes(Charset.forName("UTF-8"));
		errStream.write(bytes);
	} 
	
	/**
	 * Tez is reached only by reflection. If getTezSession does not exist, the outer catch ends
	 * quietly. If closing fails, the failure is logged and the Tez session stays set.
	 */
	public void release() {
		logger.info("Force hive to release resources");
		Reflector reflect = new Reflector(loader.getClassLoader());
		
		// Force destruction of the Tez session if defined
		try {
			Object tezSession = reflect.call(sessionState, "getTezSession");
			if (tezSession != null) {
				logger.info("Found a Tez session, closing it");
				try {
					reflect.call(tezSession , "close", false);
					reflect.call(sessionState, "setTezSession", (Object) null);
				} catch (Exception e) {
					logger.info("Error while closing a Tez session", e);
				}
			}
		} catch (Exception e) {
			// Tez not supported, so nothing to do
		}
	}
	
}
