/*
 * Checks that session B reads the original value while A keeps its own write, and that after
 * removeFromSession, A starts again from a copy of the original.
 */
package com.daltetra.hproxy.server.utils;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class SessionLocalMapTest {

	@Test
	public void eachSessionStartsFromTheOriginalAndKeepsItsWrites() {
		SessionLocalMap<String, String> map = new SessionLocalMap<>("test", Collections.singletonMap("k", "original"));
		SessionLocalObject.enterSession("A");
		map.put("k", "A");
		SessionLocalObject.enterSession("B");
		assertEquals("original", map.get("k"));
		SessionLocalObject.enterSession("A");
		assertEquals("A", map.get("k"));
		map.removeFromSession();
		assertEquals("original", map.get("k"));
	}
}
