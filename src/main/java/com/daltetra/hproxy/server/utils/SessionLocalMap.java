package com.daltetra.hproxy.server.utils;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map of which each session sees its own, a copy of the original one at first: what a session
 * writes stays in that session.
 */
public class SessionLocalMap<K, V> extends AbstractMap<K, V> {
	private final SessionLocalObject<Map<K, V>> maps;

	public SessionLocalMap(String name) {
		// Sessions start with an empty map.
		this(name, Collections.<K, V>emptyMap());
	}

	public SessionLocalMap(String name, Map<K, V> original) {
		// The copy is taken at a session's first use, so changes to original before then reach
		// that session.
		maps = new SessionLocalObject<>(name, () -> Collections.synchronizedMap(new HashMap<K, V>(original)));
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return maps.get().entrySet();
	}

	@Override
	public V get(Object key) {
		return maps.get().get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return maps.get().containsKey(key);
	}

	@Override
	public V put(K key, V value) {
		return maps.get().put(key, value);
	}

	@Override
	public V remove(Object key) {
		return maps.get().remove(key);
	}

	/** Drops the current session's map. */
	public void removeFromSession() {
		// The next use in that session copies original again.
		maps.removeFromSession();
	}
}
