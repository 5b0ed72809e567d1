/*
 * Returns the input unchanged the first time, otherwise appends _1, _2 and so on until unused; for
 * example "a" three times gives a, a_1, a_2.
 */
package com.daltetra.hproxy.sandbox.hive.common;

import java.util.HashSet;
import java.util.Set;

public class MiniTransmogrifier {
	private Set<String> assigned = new HashSet<>();
	
	public String transmogrify(String input) {
		String cur = input;
		int i = 0;
		while (assigned.contains(cur))  {
			++i;
			cur = input + "_" + i;
		}
		assigned.add(cur);
		return cur;
	}
	
}
