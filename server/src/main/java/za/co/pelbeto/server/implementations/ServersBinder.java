/*
 * Binds IServerService to ServerService through linked bindings in a private Guice module. It
 * exposes the raw interface class and IServerService<?> while keeping the direct key private.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.server.ServerService;
import za.co.pelbeto.server.services.IServerService;

/**
 * Guice bindings for the {@link za.co.pelbeto.server.ServerService} and {@link IServerService}.
 */
public class ServersBinder
		extends PrivateModule
		implements IGuiceModule<ServersBinder> {
	@Override
	protected void configure() {
		Key<IServerService<?>> serviceKey = Key.get(new TypeLiteral<IServerService<?>>() {});
		Key<IServerService<ServerService>> serviceKeyDirect = Key.get(new TypeLiteral<IServerService<ServerService>>() {});
		
		// Wildcard key to direct key: both name the same chain, which ends at ServerService on the
		// next line.
		bind(serviceKey).to(serviceKeyDirect);
		bind(serviceKeyDirect).to(ServerService.class);
		
		bind(IServerService.class).to(serviceKey);
		expose(serviceKey);
		expose(IServerService.class);
	}
}
