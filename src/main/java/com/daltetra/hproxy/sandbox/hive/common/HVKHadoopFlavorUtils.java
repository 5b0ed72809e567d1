package com.daltetra.hproxy.sandbox.hive.common;

import org.apache.hive.common.util.HiveVersionInfo;

/**
 * Tells which Hive is on the class path.
 */
public class HVKHadoopFlavorUtils {

	/**
	 * Matches on the version prefix: "3.1.3" gives true, "2.3.9" false.
	 */
	public static boolean isHive3() {
		return HiveVersionInfo.getVersion().startsWith("3.");
	}
}
