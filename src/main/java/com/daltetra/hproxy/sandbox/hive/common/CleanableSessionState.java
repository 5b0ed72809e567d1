/*
 * A Hive SessionState built from the given HiveConf, which the constructor passes straight to the
 * base class.
 */
package com.daltetra.hproxy.sandbox.hive.common;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.session.SessionState;

/**
 * The SessionState of one HiveSession.
 */
public class CleanableSessionState extends SessionState {

	public CleanableSessionState(HiveConf conf) {
		super(conf);
	}
}
