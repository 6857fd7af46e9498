/*
 * Links IMaterialsService, in both its raw form and as IMaterialsService<?>, through a private
 * direct key to MaterialsService. It exposes only the two interface keys, so other modules can
 * inject the service but not the direct key.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.server.MaterialsService;
import za.co.pelbeto.server.services.IMaterialsService;

/**
 * Guice bindings for the {@link za.co.pelbeto.server.MaterialsService} and {@link IMaterialsService}.
 */
public class MaterialsBinder
		extends PrivateModule
		implements IGuiceModule<MaterialsBinder> {
	@Override
	protected void configure() {
		// An anonymous TypeLiteral subclass captures the generic type, which a plain Class object
		// cannot express.
		Key<IMaterialsService<?>> serviceKey = Key.get(new TypeLiteral<IMaterialsService<?>>() {});
		Key<IMaterialsService<MaterialsService>> serviceKeyDirect = Key.get(new TypeLiteral<IMaterialsService<MaterialsService>>() {});
		
		bind(serviceKey).to(serviceKeyDirect);
		bind(serviceKeyDirect).to(MaterialsService.class);
		
		bind(IMaterialsService.class).to(serviceKey);
		expose(serviceKey);
		expose(IMaterialsService.class);
	}
}
