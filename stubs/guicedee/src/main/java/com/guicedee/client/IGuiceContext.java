// Stand-in for GuicedEE's IGuiceContext: one lazily built Guice injector for the whole process.
package com.guicedee.client;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;
import com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;
import com.guicedee.guicedservlets.servlets.services.scopes.CallScoper;
import com.guicedee.vertx.VertxEventDefinition;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;
import lombok.extern.log4j.Log4j2;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.module.ModuleReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Supplier;

@Log4j2
public final class IGuiceContext {
	/** Set once the injector is complete; read without a lock. */
	private static volatile Injector injector;
	/** The injector while it is being created, for the creating thread (it holds the lock). */
	private static Injector starting;

	private IGuiceContext() {
	}

	public static <T> T get(Class<T> type) {
		return getContext().getInstance(type);
	}

	public static <T> T get(Key<T> key) {
		return getContext().getInstance(key);
	}

	/**
	 * The injector. The first call builds it from every ServiceLoader IGuiceModule plus the stand-in's
	 * bindings, then registers the @VertxEventDefinition consumers of the scanned modules.
	 */
	public static Injector getContext() {
		Injector done = injector;
		if (done != null)
			return done;
		synchronized (IGuiceContext.class) {
			if (injector != null)
				return injector;
			if (starting != null)
				return starting;
			List<Class<?>> scanned = scannedClasses();
			List<Module> modules = new ArrayList<>();
			modules.add(new GuicedModule(scanned));
			for (IGuiceModule<?> module : ServiceLoader.load(IGuiceModule.class))
				modules.add(module);
			try {
				Injector built = Guice.createInjector(modules);
				registerConsumers(built.getInstance(Vertx.class), scanned);
				injector = built;
			} finally {
				starting = null;
			}
			return injector;
		}
	}

	@Inject
	static void starting(Injector injector) {
		starting = injector;
	}

	/** The classes of the modules named by every IGuiceScanModuleInclusions (boot layer). */
	private static List<Class<?>> scannedClasses() {
		List<Class<?>> classes = new ArrayList<>();
		for (IGuiceScanModuleInclusions<?> inclusion : ServiceLoader.load(IGuiceScanModuleInclusions.class)) {
			for (String name : inclusion.includeModules()) {
				java.lang.Module module = ModuleLayer.boot().findModule(name).orElse(null);
				if (module == null) {
					log.warn("Scanned module {} is not in the boot layer", name);
					continue;
				}
				try (ModuleReader reader = module.getLayer().configuration().findModule(name).orElseThrow().reference().open()) {
					reader.list()
					      .filter(entry -> entry.endsWith(".class") && !entry.startsWith("META-INF") && !entry.endsWith("module-info.class"))
					      .forEach(entry -> {
						      Class<?>[] type = declared(() -> new Class<?>[]{Class.forName(module, entry.substring(0, entry.length() - 6).replace('/', '.'))}, new Class<?>[]{null});
						      if (type[0] != null)
							      classes.add(type[0]);
					      });
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
		return classes;
	}

	/** Each @VertxEventDefinition method consumes its address; each message is one call of the call scope. */
	private static void registerConsumers(Vertx vertx, List<Class<?>> scanned) {
		for (Class<?> type : scanned) {
			for (Method method : declared(type::getDeclaredMethods, new Method[0])) {
				VertxEventDefinition event = method.getAnnotation(VertxEventDefinition.class);
				if (event == null)
					continue;
				method.trySetAccessible();
				vertx.eventBus().consumer(event.value(), message -> {
					CallScoper.enter();
					try {
						if (method.invoke(get(type), message) instanceof Uni<?> uni)
							uni.subscribe().with(item -> {}, error -> log.error("Event {} failed", event.value(), error));
					} catch (InvocationTargetException | IllegalAccessException | RuntimeException e) {
						Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
						log.error("Event {} failed", event.value(), cause);
						message.fail(500, event.value() + " - " + cause);
					} finally {
						CallScoper.exit();
					}
				});
				log.debug("Consumer {}.{} registered on {}", type.getName(), method.getName(), event.value());
			}
		}
	}

	/** Reflected members (or the class) of a scanned class; one that cannot be linked gives none. */
	static <T> T[] declared(Supplier<T[]> members, T[] none) {
		try {
			return members.get();
		} catch (LinkageError e) {
			log.debug("Skipped a scanned class: {}", e.toString());
			return none;
		}
	}
}
