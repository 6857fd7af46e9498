/*
 * Binds ISessionLineService to SessionLineService in a private Guice module. The raw interface and
 * ISessionLineService<?> both forward through a private direct key to the concrete class, and only
 * those two interface keys are exposed for injection elsewhere.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.server.SessionLineService;
import za.co.pelbeto.server.services.ISessionLineService;

/**
 * Guice bindings for the {@link za.co.pelbeto.server.SessionLineService} and {@link ISessionLineService}.
 */
public class SessionsLineBinder
		extends PrivateModule
		implements IGuiceModule<SessionsLineBinder> {
	@Override
	protected void configure() {
		Key<ISessionLineService<?>> serviceKey = Key.get(new TypeLiteral<ISessionLineService<?>>() {});
		Key<ISessionLineService<SessionLineService>> serviceKeyDirect = Key.get(new TypeLiteral<ISessionLineService<SessionLineService>>() {});
		
		bind(serviceKey).to(serviceKeyDirect);
		// Only this binding names the concrete class, so swapping the implementation means
		// changing this one line.
		bind(serviceKeyDirect).to(SessionLineService.class);
		
		bind(ISessionLineService.class).to(serviceKey);
		expose(serviceKey);
		expose(ISessionLineService.class);
	}
}
