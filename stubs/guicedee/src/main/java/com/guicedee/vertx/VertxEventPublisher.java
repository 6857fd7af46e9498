// Stand-in for GuicedEE's VertxEventPublisher: publishes on the address named by its @Named injection point.
package com.guicedee.vertx;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import io.vertx.core.Vertx;
import lombok.RequiredArgsConstructor;

import java.io.UncheckedIOException;

@RequiredArgsConstructor
public class VertxEventPublisher<T> {
	private final String address;
	private final Vertx vertx;

	/** Publishes the body, as the JSON text that the default ObjectMapper writes at the call, to every consumer of the address. */
	public void publish(T body) {
		try {
			vertx.eventBus().publish(address, IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).writeValueAsString(body));
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}
}
