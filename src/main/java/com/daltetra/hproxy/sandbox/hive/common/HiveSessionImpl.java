/*
 * Lazily creates a HiveSession on the first getSession call and tracks whether it was destroyed.
 * isActive is true only between that first call and destroy(), and getIdentifier returns "not
 * started" before the session exists.
 */
package com.daltetra.hproxy.sandbox.hive.common;

import com.daltetra.hproxy.server.hive.executor.IHiveLoader;
import com.daltetra.hproxy.server.hive.executor.IHiveSession;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.log4j.Logger;

public class HiveSessionImpl implements IHiveSession {
	private final HiveLoaderImpl hiveLoaderImpl;
	private HiveSession session;
	private boolean destroyed = false;
	
	public HiveSessionImpl(IHiveLoader hiveLoader) {
		this.hiveLoaderImpl = (HiveLoaderImpl) hiveLoader;
	}

	public HiveSession getSession() {
		if (session == null) {
			session = HiveSession.initSession(hiveLoaderImpl);
		}
		return session;
	}
	
	/**
	 * Does nothing if no session was ever started; otherwise it logs the session id and identity
	 * hashes before delegating.
	 */
	public void destroy() {
		if (session != null) {
			logger.info("Destroy Hive session");
			logger.info("The end session ID is " + session.getConf().getVar(HiveConf.ConfVars.HIVESESSIONID) 
					+ " for session object " + System.identityHashCode(session) + " and configuration object "
					+ System.identityHashCode(session.getConf()));
			session.destroy();
			destroyed = true;
		}
	}
	@Override
	public String getIdentifier() {
		if (session == null) {
			return "not started";
		} else {
			return session.sessionState.getSessionId();
		}
	}
	@Override
	public boolean isActive() {
		if (session == null) {
			return false;
		} else {
			return  !destroyed;
		}
	}
	private static Logger logger = Logger.getLogger(HiveSessionImpl.class);
}
