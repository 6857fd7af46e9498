/*
 * Binds IPackingShedService to PackingShedService in a private Guice module. The raw interface
 * class and IPackingShedService<?> both resolve through the private direct key to the one concrete
 * binding, and only the two interface keys are exposed.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.server.PackingShedService;
import za.co.pelbeto.server.services.IPackingShedService;

/**
 * Guice bindings for the {@link za.co.pelbeto.server.PackingShedService} and {@link IPackingShedService}.
 */
public class PackingShedsBinder
		extends PrivateModule
		implements IGuiceModule<PackingShedsBinder> {
	@Override
	protected void configure() {
		Key<IPackingShedService<?>> serviceKey = Key.get(new TypeLiteral<IPackingShedService<?>>() {});
		Key<IPackingShedService<PackingShedService>> serviceKeyDirect = Key.get(new TypeLiteral<IPackingShedService<PackingShedService>>() {});
		
		bind(serviceKey).to(serviceKeyDirect);
		bind(serviceKeyDirect).to(PackingShedService.class);
		
		// Linking the raw class to the wildcard key, not straight to the implementation, keeps
		// every lookup form on the same single chain.
		bind(IPackingShedService.class).to(serviceKey);
		expose(serviceKey);
		expose(IPackingShedService.class);
	}
}
