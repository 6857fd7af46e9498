/*
 * Binds IStaffService to StaffService inside a private Guice module. Raw and wildcard interface
 * lookups are linked through the private direct key to the implementation, and only those two
 * interface keys are exposed.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.server.StaffService;
import za.co.pelbeto.server.services.IStaffService;

/**
 * Guice bindings for the {@link za.co.pelbeto.server.StaffService} and {@link IStaffService}.
 */
public class StaffBinder
		extends PrivateModule
		implements IGuiceModule<StaffBinder> {
	@Override
	protected void configure() {
		Key<IStaffService<?>> serviceKey = Key.get(new TypeLiteral<IStaffService<?>>() {});
		Key<IStaffService<StaffService>> serviceKeyDirect = Key.get(new TypeLiteral<IStaffService<StaffService>>() {});
		
		bind(serviceKey).to(serviceKeyDirect);
		bind(serviceKeyDirect).to(StaffService.class);
		
		// The raw class links to the wildcard key, so both injection forms share one chain.
		bind(IStaffService.class).to(serviceKey);
		expose(serviceKey);
		expose(IStaffService.class);
	}
}
