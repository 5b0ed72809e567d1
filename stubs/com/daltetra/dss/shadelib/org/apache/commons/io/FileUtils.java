/*
 * Stand-in for the maker's shaded copy of Apache commons-io: hands on to the real
 * org.apache.commons.io.FileUtils.
 */
package com.daltetra.dss.shadelib.org.apache.commons.io;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	/** Deletes a file, or a directory and all it holds. */
	public static void forceDelete(File file) throws IOException {
		org.apache.commons.io.FileUtils.forceDelete(file);
	}
}
