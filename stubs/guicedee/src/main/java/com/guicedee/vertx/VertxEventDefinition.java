// Stand-in for GuicedEE's VertxEventDefinition: marks a method as the consumer of an event-bus address.
package com.guicedee.vertx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method taking a {@code Message<T>} in a scanned module; it is invoked on the Guice instance of its
 * class for each message on the address, and a returned Uni is subscribed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface VertxEventDefinition {
	/** The event-bus address. */
	String value();
}
