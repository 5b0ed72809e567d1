/*
 * Checks that Reflector picks methods from the runtime classes of its arguments, matching a boxed
 * Integer to charAt(int) and a null to add(Object), and that it throws NoSuchMethodException for
 * an unknown method.
 */
package com.daltetra.hproxy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ReflectorTest {
	private final Reflector reflect = new Reflector(getClass().getClassLoader());

	@Test
	public void picksMembersByTheirArgumentsAndThrowsWhenOneIsMissing() throws Exception {
		assertEquals('b', reflect.call("abc", "charAt", 1));
		List<Object> list = new ArrayList<>();
		reflect.call(list, "add", (Object) null);
		assertEquals(Collections.singletonList(null), list);
		try {
			reflect.callStatic("java.util.Collections", "noSuchMethod");
			fail();
		} catch (NoSuchMethodException expected) {
		}
	}
}
