package com.daltetra.hproxy.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Setting names that differ between Hive builds.
 */
public class HiveEMRUtils {

	/** The names under which a Hive build reads the metastore client factory class. */
	public static List<String> metastoreClientFactoryClassVariants() {
		// This list is fixed-size, so add or remove throws UnsupportedOperationException.
		return Arrays.asList("hive.metastore.client.factory.class", "metastore.client.factory.class");
	}
}
