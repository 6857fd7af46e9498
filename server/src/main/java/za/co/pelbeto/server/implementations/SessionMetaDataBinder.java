/*
 * Binds ISessionMetaDataService to SimpleSessionMetaDataService in a private module and exposes
 * both the interface and the implementation class. The untargeted bind of the class gives it an
 * explicit binding in this module, which expose requires.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.server.SimpleSessionMetaDataService;
import za.co.pelbeto.server.services.ISessionMetaDataService;

public class SessionMetaDataBinder
		extends PrivateModule
		implements IGuiceModule<SessionMetaDataBinder> {
	
	@Override
	protected void configure() {
		Key<ISessionMetaDataService> serviceKey = Key.get(ISessionMetaDataService.class);
		
		bind(serviceKey).to(SimpleSessionMetaDataService.class);
		
		bind(SimpleSessionMetaDataService.class);
		expose(serviceKey);
		expose(SimpleSessionMetaDataService.class);
		
		bind(ISessionMetaDataService.class).to(SimpleSessionMetaDataService.class);
		expose(ISessionMetaDataService.class);
	}
}
