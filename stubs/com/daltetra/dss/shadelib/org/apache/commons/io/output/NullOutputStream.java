/*
 * Stand-in for the maker's shaded copy of Apache commons-io: hands on to the real
 * org.apache.commons.io.output.NullOutputStream.
 */
package com.daltetra.dss.shadelib.org.apache.commons.io.output;

/** Discards everything written to it. */
@SuppressWarnings("deprecation")
public class NullOutputStream extends org.apache.commons.io.output.NullOutputStream {
}
