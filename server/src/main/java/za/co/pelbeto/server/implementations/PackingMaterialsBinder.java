/*
 * Binds IPackingMaterialService to PackingMaterialService through a chain of linked bindings in a
 * private Guice module. The raw class links to the wildcard key, which links to the direct key and
 * then to the implementation. Only the raw and wildcard keys are exposed.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.server.PackingMaterialService;
import za.co.pelbeto.server.services.IPackingMaterialService;

/**
 * Guice bindings for the {@link za.co.pelbeto.server.PackingMaterialService} and {@link IPackingMaterialService}.
 */
public class PackingMaterialsBinder
		extends PrivateModule
		implements IGuiceModule<PackingMaterialsBinder> {
	@Override
	protected void configure() {
		Key<IPackingMaterialService<?>> serviceKey = Key.get(new TypeLiteral<IPackingMaterialService<?>>() {});
		Key<IPackingMaterialService<PackingMaterialService>> serviceKeyDirect = Key.get(new TypeLiteral<IPackingMaterialService<PackingMaterialService>>() {});
		
		bind(serviceKey).to(serviceKeyDirect);
		// Without the expose calls below, bindings made in a PrivateModule stay invisible to the
		// rest of the injector.
		bind(serviceKeyDirect).to(PackingMaterialService.class);
		
		bind(IPackingMaterialService.class).to(serviceKey);
		expose(serviceKey);
		expose(IPackingMaterialService.class);
	}
}
