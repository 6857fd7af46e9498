/*
 * Registers the farm service with Guice inside a private module by chaining keys: raw IFarmService
 * to IFarmService<?>, then IFarmService<FarmService>, then the FarmService class, so every key
 * ends at FarmService. Only the raw and wildcard keys are exposed; the FarmService-typed key stays
 * private to this module.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.server.FarmService;
import za.co.pelbeto.server.services.IFarmService;

/**
 * Guice bindings for the {@link za.co.pelbeto.server.FarmService} and {@link IFarmService}.
 */
public class FarmsBinder
		extends PrivateModule
		implements IGuiceModule<FarmsBinder> {
	@Override
	protected void configure() {
		Key<IFarmService<?>> farmServiceKey = Key.get(new TypeLiteral<IFarmService<?>>() {});
		Key<IFarmService<FarmService>> farmServiceKeyDirect = Key.get(new TypeLiteral<IFarmService<FarmService>>() {});
		
		bind(farmServiceKey).to(farmServiceKeyDirect);
		bind(farmServiceKeyDirect).to(FarmService.class);
		
		bind(IFarmService.class).to(farmServiceKey);
		expose(farmServiceKey);
		expose(IFarmService.class);
 	}
}
