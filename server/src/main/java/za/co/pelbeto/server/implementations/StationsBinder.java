/*
 * Binds IStationService to StationService through linked bindings in a private Guice module. Other
 * modules can inject the service by its raw interface or by IStationService<?>, and the direct key
 * stays hidden.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.server.StationService;
import za.co.pelbeto.server.services.IStationService;

/**
 * Guice bindings for the {@link za.co.pelbeto.server.StationService} and {@link IStationService}.
 */
public class StationsBinder
		extends PrivateModule
		implements IGuiceModule<StationsBinder> {
	@Override
	protected void configure() {
		Key<IStationService<?>> serviceKey = Key.get(new TypeLiteral<IStationService<?>>() {});
		Key<IStationService<StationService>> serviceKeyDirect = Key.get(new TypeLiteral<IStationService<StationService>>() {});
		
		bind(serviceKey).to(serviceKeyDirect);
		bind(serviceKeyDirect).to(StationService.class);
		
		bind(IStationService.class).to(serviceKey);
		// Only exposed keys can be seen outside a PrivateModule, so the raw class needs its own
		// expose call next to the wildcard key.
		expose(serviceKey);
		expose(IStationService.class);
	}
}
