// Stand-in for GuicedEE's VertxEventPublisher: publishes on the address named by its @Named injection point.
package com.guicedee.vertx;

import io.vertx.core.Vertx;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class VertxEventPublisher<T> {
	private final String address;
	private final Vertx vertx;

	/** Publishes the body to every consumer of the address; plain objects travel by the local codec. */
	public void publish(T body) {
		vertx.eventBus().publish(address, body);
	}
}
