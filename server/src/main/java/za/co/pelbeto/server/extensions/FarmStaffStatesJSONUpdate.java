/*
 * Registers the StaffSessionState classification under FarmClassifications for the GraderSystem
 * system, then a resource type of the same name with a fixed description. The two creates run in
 * that order on one session, using the system and token looked up at the start. The caller gets
 * true on success; on failure the error is reported and then propagated.
 */
package za.co.pelbeto.server.extensions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.guicedinjection.pairing.Pair;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.FarmClassifications;

/**
 * Farm Staff States Information System Update
 */
@SortedUpdate(sortOrder = 711, taskCount = 1)
@Log4j2
public class FarmStaffStatesJSONUpdate implements ISystemUpdate,
		IUWESystem
{

	@Inject
	private IResourceItemService<?> resourceItemService;

	@Inject
	private IClassificationService<?> classificationService;

	@SuppressWarnings("unchecked")
	@Override
	public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
	{
		logProgress("Farm Staff States JSON", "Starting update with session: " + session.hashCode());

		// The system name literal is repeated in the getISystemToken call, so both must change
		// together.
		return Uni.createFrom().item(() -> "GraderSystem")
				.chain(systemName -> IActivityMasterService.getISystem(session, systemName, enterprise))
				.chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
						.map(identityToken -> new Pair<>(system, identityToken)))
				.chain(pair -> {
					ISystems<?, ?> system = pair.getKey();
					UUID identityToken = pair.getValue();

					logProgress("Farms System", "Creating Farm State Information");

					// The resource type is created only after the classification succeeds. Its
					// name comes from the same enum constant, but its description is the literal
					// below rather than the constant's own.
					return classificationService.create(
							session,
							FarmClassifications.StaffSessionState, system,
							FarmClassifications.FarmClassifications,
							identityToken
					).chain(() -> resourceItemService.createType(session,
								FarmClassifications.StaffSessionState.name(),
								"The current state of a staff for a given session in exported format",
								system,
								identityToken));
				})
				.onItem().invoke(() -> logProgress("Farm Staff States JSON", "✅ Update completed successfully"))
				.onFailure().invoke(error -> {
					// invoke only observes the failure: it reports progress and prints the stack
					// trace, and the failure still reaches the caller instead of being replaced by
					// true.
					logProgress("Farm Staff States JSON", "❌ Error in update");
					error.printStackTrace();
				})
				.replaceWith(true);
	}
}
