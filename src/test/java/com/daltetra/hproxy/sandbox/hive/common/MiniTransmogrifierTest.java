/*
 * Checks that transmogrify hands out each name once: a, then a_1 and a_2 for repeats, and a_1_1
 * for a_1, since a_1 was already given.
 */
package com.daltetra.hproxy.sandbox.hive.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MiniTransmogrifierTest {

	@Test
	public void handsOutEachNameOnce() {
		MiniTransmogrifier names = new MiniTransmogrifier();
		assertEquals("a", names.transmogrify("a"));
		assertEquals("a_1", names.transmogrify("a"));
		assertEquals("a_2", names.transmogrify("a"));
		assertEquals("a_1_1", names.transmogrify("a_1"));
	}
}
