// Stand-in for GuicedEE's own bindings: Vert.x, the default ObjectMapper, the call scope and the publishers.
package com.guicedee.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.guicedservlets.servlets.services.scopes.CallScope;
import com.guicedee.guicedservlets.servlets.services.scopes.CallScoper;
import com.guicedee.vertx.VertxEventPublisher;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;
import lombok.RequiredArgsConstructor;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RequiredArgsConstructor
class GuicedModule extends AbstractModule {
	/** The classes of the scanned modules, searched for {@code @Named VertxEventPublisher} fields. */
	private final List<Class<?>> scanned;

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void configure() {
		requestStaticInjection(IGuiceContext.class);
		bindScope(CallScope.class, new CallScoper());
		bind(Vertx.class).toProvider((Provider<Vertx>) () -> {
			Vertx vertx = Vertx.vertx();
			// Every plain object (not a String, Buffer, JsonObject, boxed primitive ...) goes by reference.
			vertx.eventBus().registerCodec(new LocalCodec()).codecSelector(body -> LocalCodec.NAME);
			return vertx;
		}).in(Singleton.class);
		// Stored JSON carries read-only and older properties, so unknown ones are skipped.
		bind(ObjectBinderKeys.DefaultObjectMapper).toInstance(new ObjectMapper()
				.registerModule(new JavaTimeModule())
				.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
				.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
				.disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE));
		Provider<Vertx> vertx = getProvider(Vertx.class);
		Set<Key<?>> bound = new HashSet<>();
		for (Class<?> type : scanned) {
			for (Field field : IGuiceContext.declared(type::getDeclaredFields, new Field[0])) {
				Named named = field.getAnnotation(Named.class);
				if (named == null || field.getType() != VertxEventPublisher.class)
					continue;
				Key key = Key.get(field.getGenericType(), named);
				if (bound.add(key))
					bind(key).toProvider((Provider) () -> new VertxEventPublisher<>(named.value(), vertx.get()));
			}
		}
	}

	/** Hands a body over by reference inside this JVM; it never goes on a wire. */
	private static final class LocalCodec implements MessageCodec<Object, Object> {
		static final String NAME = "guicedee-local";

		@Override
		public void encodeToWire(Buffer buffer, Object body) {
			throw new UnsupportedOperationException("The local codec does not cross the JVM");
		}

		@Override
		public Object decodeFromWire(int pos, Buffer buffer) {
			throw new UnsupportedOperationException("The local codec does not cross the JVM");
		}

		@Override
		public Object transform(Object body) {
			return body;
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public byte systemCodecID() {
			return -1;
		}
	}
}
