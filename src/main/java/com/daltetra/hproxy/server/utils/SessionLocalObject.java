package com.daltetra.hproxy.server.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * A value of which each session has a copy of its own. A thread acts for the session it last
 * entered, and the threads it starts inherit that session; threads that entered none share one
 * copy.
 */
public class SessionLocalObject<T> {
	/**
	 * Threads that entered no session all use this key, so they share one copy.
	 */
	private static final String NO_SESSION = "";
	/**
	 * Inheritable: a new thread takes its parent's session when created, and its parent's later
	 * enterSession calls don't reach it.
	 */
	private static final InheritableThreadLocal<String> currentSession = new InheritableThreadLocal<String>() {
		@Override
		protected String initialValue() {
			return NO_SESSION;
		}
	};

	private final String name;
	private final Supplier<T> initialValue;
	private final Map<String, T> values = new ConcurrentHashMap<>();

	/**
	 * @param name what the value is, for whoever inspects it
	 * @param initialValue makes a session's copy on that session's first use
	 */
	public SessionLocalObject(String name, Supplier<T> initialValue) {
		this.name = name;
		this.initialValue = initialValue;
	}

	/** Makes sessionId the calling thread's current session. */
	public static void enterSession(String sessionId) {
		currentSession.set(sessionId);
	}

	/** The current session's copy. */
	public T get() {
		// computeIfAbsent makes at most one copy per session, even when its threads first use it
		// at once.
		return values.computeIfAbsent(currentSession.get(), k -> initialValue.get());
	}

	/** Drops the current session's copy. */
	public void removeFromSession() {
		values.remove(currentSession.get());
	}

	@Override
	public String toString() {
		return name;
	}
}
