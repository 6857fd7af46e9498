/*
 * Binds IStaffTimesheetService to StaffTimesheetService in a private Guice module. The raw
 * interface class and IStaffTimesheetService<?> are exposed, while
 * IStaffTimesheetService<StaffTimesheetService> stays private as the middle link to the concrete
 * class.
 */
package za.co.pelbeto.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.server.StaffTimesheetService;
import za.co.pelbeto.server.services.IStaffTimesheetService;

/**
 * Guice bindings for the {@link za.co.pelbeto.server.StaffTimesheetService} and {@link IStaffTimesheetService}.
 */
public class StaffTimesheetBinder
		extends PrivateModule
		implements IGuiceModule<StaffTimesheetBinder> {
	@Override
	protected void configure() {
		Key<IStaffTimesheetService<?>> serviceKey = Key.get(new TypeLiteral<IStaffTimesheetService<?>>() {});
		Key<IStaffTimesheetService<StaffTimesheetService>> serviceKeyDirect = Key.get(new TypeLiteral<IStaffTimesheetService<StaffTimesheetService>>() {});
		
		// The wildcard key forwards to the direct key, and the direct key forwards to the concrete
		// class on the next line.
		bind(serviceKey).to(serviceKeyDirect);
		bind(serviceKeyDirect).to(StaffTimesheetService.class);
		
		bind(IStaffTimesheetService.class).to(serviceKey);
		expose(serviceKey);
		expose(IStaffTimesheetService.class);
	}
}
