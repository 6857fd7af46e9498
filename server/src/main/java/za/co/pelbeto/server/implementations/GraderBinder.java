/*
 * Binds IGraderService to GraderService inside a private Guice module. The raw interface class and
 * the wildcard key are linked through the private direct key to the concrete class, and only the
 * first two are exposed.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.server.GraderService;
import za.co.pelbeto.server.services.IGraderService;

/**
 * Guice bindings for the {@link za.co.pelbeto.server.GraderService} and {@link IGraderService}.
 */
public class GraderBinder
		extends PrivateModule
		implements IGuiceModule<GraderBinder> {
	@Override
	protected void configure() {
		Key<IGraderService<?>> serviceKey = Key.get(new TypeLiteral<IGraderService<?>>() {});
		Key<IGraderService<GraderService>> serviceKeyDirect = Key.get(new TypeLiteral<IGraderService<GraderService>>() {});
		
		bind(serviceKey).to(serviceKeyDirect);
		bind(serviceKeyDirect).to(GraderService.class);
		
		// IGuiceContext.get(IGraderService.class) resolves through this raw binding. The tests
		// cast that result to GraderService, and the cast holds because the chain ends at
		// GraderService.
		bind(IGraderService.class).to(serviceKey);
		expose(serviceKey);
		expose(IGraderService.class);
	}
}
