package com.daltetra.hproxy.server.hive.executor;

/**
 * A Hive environment set up in this process.
 */
public interface IHiveLoader {
	/** The class loader through which Hive and its aux jars are resolved. */
	ClassLoader getClassLoader();
}
