/*
 * Binds IPackInstructionService to PackInstructionService in a private Guice module. Requests by
 * the raw interface or by IPackInstructionService<?> pass through linked bindings and reach the
 * concrete class, and only those two interface keys leave the module.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.server.PackInstructionService;
import za.co.pelbeto.server.services.IPackInstructionService;

/**
 * Guice bindings for the {@link za.co.pelbeto.server.PackInstructionService} and {@link IPackInstructionService}.
 */
public class PackInstructionsBinder
		extends PrivateModule
		implements IGuiceModule<PackInstructionsBinder> {
	@Override
	protected void configure() {
		Key<IPackInstructionService<?>> serviceKey = Key.get(new TypeLiteral<IPackInstructionService<?>>() {});
		Key<IPackInstructionService<PackInstructionService>> serviceKeyDirect = Key.get(new TypeLiteral<IPackInstructionService<PackInstructionService>>() {});
		
		// The direct key forwards to the concrete class with no scope given here, so any scope
		// annotation on PackInstructionService applies.
		bind(serviceKey).to(serviceKeyDirect);
		bind(serviceKeyDirect).to(PackInstructionService.class);
		
		bind(IPackInstructionService.class).to(serviceKey);
		expose(serviceKey);
		expose(IPackInstructionService.class);
	}
}
