/*
 * Module with an empty configure, so installing it adds no bindings.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.AbstractModule;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

public class UWEServerBindings
		extends AbstractModule
		implements IGuiceModule<UWEServerBindings> {
	
	@Override
	protected void configure() {
	
	}
}
