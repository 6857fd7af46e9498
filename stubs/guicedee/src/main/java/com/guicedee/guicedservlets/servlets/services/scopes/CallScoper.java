// Stand-in for GuicedEE's call scope: one instance per key for each call on a thread.
package com.guicedee.guicedservlets.servlets.services.scopes;

import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scope;

import java.util.HashMap;
import java.util.Map;

/**
 * The Scope bound to {@link CallScope}. A call runs between enter() and exit() on one thread (each
 * event-bus message is one call); outside a call every request gets a fresh instance.
 */
public class CallScoper implements Scope {
	private static final ThreadLocal<Map<Key<?>, Object>> CALL = new ThreadLocal<>();

	public static void enter() {
		CALL.set(new HashMap<>());
	}

	public static void exit() {
		CALL.remove();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> Provider<T> scope(Key<T> key, Provider<T> unscoped) {
		return () -> {
			Map<Key<?>, Object> call = CALL.get();
			if (call == null)
				return unscoped.get();
			if (!call.containsKey(key))
				call.put(key, unscoped.get());
			return (T) call.get(key);
		};
	}

	@Override
	public String toString() {
		return "CallScope";
	}
}
