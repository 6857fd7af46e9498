/*
 * Binds IBlockService to BlockService inside a private Guice module and exposes only the interface
 * keys. A lookup by the raw IBlockService class or by IBlockService<?> follows a chain of linked
 * bindings and ends at the one BlockService binding.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.server.BlockService;
import za.co.pelbeto.server.services.IBlockService;

/**
 * Guice bindings for the {@link za.co.pelbeto.server.BlockService} and {@link IBlockService}.
 */
public class BlocksBinder
		extends PrivateModule
		implements IGuiceModule<BlocksBinder> {
	@Override
	protected void configure() {
		Key<IBlockService<?>> serviceKey = Key.get(new TypeLiteral<IBlockService<?>>() {});
		Key<IBlockService<BlockService>> serviceKeyDirect = Key.get(new TypeLiteral<IBlockService<BlockService>>() {});
		
		// The direct key stays private, so only the two keys exposed below are visible to other
		// modules.
		bind(serviceKey).to(serviceKeyDirect);
		bind(serviceKeyDirect).to(BlockService.class);
		
		bind(IBlockService.class).to(serviceKey);
		expose(serviceKey);
		expose(IBlockService.class);
	}
}
