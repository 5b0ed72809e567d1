package com.daltetra.hproxy.server.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An output stream that keeps everything written to it.
 */
public class LogCollector extends ByteArrayOutputStream {

	/** What was written, read as UTF-8 text. */
	@Override
	public synchronized String toString() {
		// Only the first count bytes are decoded, since buf may have spare capacity beyond them.
		return new String(buf, 0, count, StandardCharsets.UTF_8);
	}
}
