package com.daltetra.hproxy.server.utils;

import java.util.UUID;

/**
 * Makes identifiers that can be used in folder names.
 */
public class IdGenerator {

	/** A new unique identifier on each call. */
	public static String generate() {
		// A random UUID is 36 characters of hex digits and hyphens.
		return UUID.randomUUID().toString();
	}
}
