/*
 * Gives listener subclasses shared access to the application's services and the reactive session
 * factory. Guice calls the @Inject method after building a subclass. That method fills each
 * protected field by looking the service up in the global IGuiceContext by raw class, which
 * matches the raw interface keys that binders such as FarmsBinder expose.
 */
package za.co.pelbeto.server.services;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.IUWESystem;

public abstract class DefaultListener<J extends DefaultListener<J>>
		implements IUWESystem {
	
	protected IFarmService<?> farmService;
	protected IPackingSessionService<?> packingSessionService;
	protected IEnterpriseService<?> enterpriseService;
	protected IMaterialsService<?> materialsService;
	protected IPackInstructionService<?> packInstructionService;
	protected IPackingMaterialService<?> packingMaterialService;
	protected IPackingShedService<?> packingShedService;
	protected Mutiny.SessionFactory sessionFactory;
	
	/**
	 * Guice runs this no-argument method only on instances it builds or injects; on an instance
	 * made with new, every field below stays null.
	 */
	@Inject
	void configureListener() {
		
		farmService = IGuiceContext.get(IFarmService.class);
		packingSessionService = IGuiceContext.get(IPackingSessionService.class);
		materialsService = IGuiceContext.get(IMaterialsService.class);
		packInstructionService = IGuiceContext.get(IPackInstructionService.class);
		packingMaterialService = IGuiceContext.get(IPackingMaterialService.class);
		packingShedService = IGuiceContext.get(IPackingShedService.class);
		enterpriseService = IGuiceContext.get(IEnterpriseService.class);
		sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
		
	}
	
}
