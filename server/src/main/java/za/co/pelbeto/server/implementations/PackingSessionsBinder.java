/*
 * Wires the packing session service in a private module along the chain raw
 * IPackingSessionService, IPackingSessionService<?>,
 * IPackingSessionService<PackingSessionService>, then PackingSessionService. Unlike the farm
 * binder, all four keys are exposed, including the concrete class and the fully typed key.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.server.PackingSessionService;
import za.co.pelbeto.server.services.IPackingSessionService;

/**
 * Guice bindings for the {@link PackingSessionService} and {@link IPackingSessionService}.
 */
public class PackingSessionsBinder
		extends PrivateModule
		implements IGuiceModule<PackingSessionsBinder> {
	@Override
	protected void configure() {
		Key<IPackingSessionService<?>> serviceKey = Key.get(new TypeLiteral<IPackingSessionService<?>>() {});
		Key<IPackingSessionService<PackingSessionService>> serviceKeyDirect = Key.get(new TypeLiteral<IPackingSessionService<PackingSessionService>>() {});
		
		bind(serviceKey).to(serviceKeyDirect);
		bind(serviceKeyDirect).to(PackingSessionService.class);
		
		bind(IPackingSessionService.class).to(serviceKey);
		// Untargeted binding that gives the concrete class an explicit binding in this private
		// module, which the expose call below requires.
		bind(PackingSessionService.class);
		expose(serviceKey);
		expose(serviceKeyDirect);
		expose(IPackingSessionService.class);
		expose(PackingSessionService.class);
 	}
}
