package com.daltetra.hproxy.server.hive.executor;

/**
 * A Hive session of a Hive environment.
 */
public interface IHiveSession {
	/**
	 * HiveSessionImpl gives "not started" until its session is first fetched.
	 */
	String getIdentifier();

	boolean isActive();
}
