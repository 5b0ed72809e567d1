/*
 * A List view whose every call reads or changes the calling session's own list, held in a
 * SessionLocalObject. Each session's list starts as a new synchronized ArrayList on first use, so
 * one session's adds never show in another's. AbstractList builds the remaining list operations on
 * the five overridden here.
 */
package com.daltetra.hproxy.server.utils;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of which each session sees its own, empty at first.
 */
public class SessionLocalList<T> extends AbstractList<T> {
	private final SessionLocalObject<List<T>> lists;

	public SessionLocalList(String name) {
		lists = new SessionLocalObject<>(name, () -> Collections.synchronizedList(new ArrayList<T>()));
	}

	@Override
	public T get(int index) {
		return lists.get().get(index);
	}

	@Override
	public int size() {
		return lists.get().size();
	}

	@Override
	public void add(int index, T element) {
		lists.get().add(index, element);
	}

	@Override
	public T set(int index, T element) {
		return lists.get().set(index, element);
	}

	@Override
	public T remove(int index) {
		return lists.get().remove(index);
	}

	/** Drops the current session's list. */
	public void removeFromSession() {
		// The session's next call then gets a fresh empty list from the supplier.
		lists.removeFromSession();
	}
}
